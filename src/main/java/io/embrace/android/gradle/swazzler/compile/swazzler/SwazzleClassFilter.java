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

    /**
     * @param className a dotted class name, e.g. com.example.Foo; entries are compared as written
     */
    public boolean isSkipped(String className) {
        for (String prefix : skipList) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
