package io.embrace.android.gradle.swazzler.compile.swazzler;

import java.io.Serializable;
import java.util.List;

/**
 * Classes whose names start with an entry of the skip list are not swazzled.
 */
public class SwazzleClassFilter implements Serializable {
    private final List<String> skipList;

    public SwazzleClassFilter(List<String> skipList) {
        this.skipList = skipList;
    }

    public List<String> getSkipList() {
        return skipList;
    }
}
