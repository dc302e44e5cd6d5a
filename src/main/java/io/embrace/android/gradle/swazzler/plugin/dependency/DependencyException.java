package io.embrace.android.gradle.swazzler.plugin.dependency;

public class DependencyException extends Exception {
}
