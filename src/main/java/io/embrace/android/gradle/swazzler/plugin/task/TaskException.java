/*
 * An unchecked exception, so task code can throw it without declaring it; the cause may be null.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

public class TaskException extends RuntimeException {
    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
