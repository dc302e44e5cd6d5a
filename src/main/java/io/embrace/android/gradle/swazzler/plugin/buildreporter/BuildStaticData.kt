package io.embrace.android.gradle.swazzler.plugin.buildreporter

class BuildStaticData
