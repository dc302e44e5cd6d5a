package io.embrace.android.gradle.swazzler.config;

import java.util.Map;

public interface IConfigStoreSource {
    Map<String, Object> getConfig();
}
