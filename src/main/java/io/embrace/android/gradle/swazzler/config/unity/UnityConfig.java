package io.embrace.android.gradle.swazzler.config.unity;

import java.io.Serializable;

/**
 * The unity block of embrace-config.json. It travels with the variant's configuration; no value
 * in it is read by the plugin.
 */
public class UnityConfig implements Serializable {
}
