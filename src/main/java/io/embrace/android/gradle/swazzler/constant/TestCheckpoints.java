/*
 * Records build-progress checkpoints as a JSON map written to a file in the project directory, or
 * discards them. init picks the shared implementation: a file writer when attaching is requested,
 * otherwise a no-op stub. The static helpers all route through that shared instance. They store
 * start and finish as the string "true" and append task names or exception text to lists. The
 * two-argument getInstance builds a separate writer over a caller-supplied map and does not touch
 * the shared instance.
 */
package io.embrace.android.gradle.swazzler.constant;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This class performs all the disk writes and reads required to know what happened while Swazzler plugin was being executed.
 */
@Deprecated
public abstract class TestCheckpoints {
    /**
     * Resolved against the given project directory both by init and by the two-argument
     * getInstance.
     */
    public static final String FILE_NAME = "test_checkpoints.txt";
    protected Logger logger = Logger.newLogger(TestCheckpointsFileWriter.class);

    /**
     * These are the keys of the results map and of the written JSON; STARTED and FINISHED hold
     * flags, while the other four hold lists of strings.
     */
    private static final String STARTED = "embrace_started";
    private static final String FINISHED = "embrace_finished";
    private static final String REGISTERED = "embrace_task_registered";
    private static final String CONFIGURED = "embrace_task_configured";
    private static final String EXECUTED = "embrace_task_executed";
    private static final String EXCEPTION = "embrace_exception";

    /**
     * Stays null until init or the no-argument getInstance assigns it.
     */
    private static TestCheckpoints instance;

    /**
     * A second call replaces the shared instance; entries recorded earlier stay in the old
     * writer's map, and the new writer's first write truncates the file.
     */
    public static void init(boolean shouldAttach, File projectDir) {
        if (shouldAttach) {
            File outputDestination = new File(projectDir, FILE_NAME);
            instance = new TestCheckpointsFileWriter(outputDestination);
        } else {
            instance = new Stub();
        }
    }

    /**
     * The returned writer works on the caller's map directly, so later recording calls mutate that
     * map and rewrite the file from it.
     */
    public static TestCheckpoints getInstance(Map<String, Object> results, File projectDir) {
        File outputDestination = new File(projectDir, FILE_NAME);
        return new TestCheckpointsFileWriter(results, outputDestination);
    }

    public static TestCheckpoints getInstance() {
        // Falling back to the stub makes the static helpers silent no-ops when init was never
        // called.
        if (instance == null) {
            instance = new Stub();
        }

        return instance;
    }

    public static void started() {
        getInstance().setProperty(STARTED, "true");
    }

    public static void finished() {
        getInstance().setProperty(FINISHED, "true");
    }

    public static void registered(String taskName) {
        getInstance().addPropertyItem(REGISTERED, taskName);
    }

    public static void configured(String taskName) {
        getInstance().addPropertyItem(CONFIGURED, taskName);
    }

    public static void executed(String taskName) {
        getInstance().addPropertyItem(EXECUTED, taskName);
    }

    public static void exception(Exception exception) {
        // toString gives the exception's class name plus its message, if any.
        getInstance().addPropertyItem(EXCEPTION, exception.toString());
    }

    // This is the instance methods
    public abstract void setProperty(String key, String value);

    public abstract void addPropertyItem(String key, String item);

    public abstract Boolean didStart();

    public abstract Boolean didFinish();

    public abstract List<String> getTasksRegistered();

    public abstract List<String> getTasksInitialized();

    public abstract List<String> getTasksRan();

    public abstract List<String> getExceptions();

    public abstract Map<String, Object> getResults();

    public abstract void clear();

    // No-op implementation used when test checkpoints are not enabled
    static class Stub extends TestCheckpoints {
        @Override
        public void setProperty(String key, String value) {
            // no op
        }

        @Override
        public void addPropertyItem(String key, String item) {
            // no op
        }

        /**
         * Every Stub getter returns null rather than false or an empty list, so callers must
         * handle null.
         */
        @Override
        public Boolean didStart() {
            return null;
        }

        @Override
        public Boolean didFinish() {
            return null;
        }

        @Override
        public List<String> getTasksRegistered() {
            return null;
        }

        @Override
        public List<String> getTasksInitialized() {
            return null;
        }

        @Override
        public List<String> getTasksRan() {
            return null;
        }

        @Override
        public List<String> getExceptions() {
            return null;
        }

        @Override
        public Map<String, Object> getResults() {
            return null;
        }

        @Override
        public void clear() {
            // no op
        }
    }

    // File writer implementation class
    static class TestCheckpointsFileWriter extends TestCheckpoints {
        private final File outputFile;
        private Map<String, Object> results = new HashMap<>();

        /**
         * Only this constructor logs the warning; the map-taking one below stays silent.
         */
        private TestCheckpointsFileWriter(File outputFile) {
            this.logger.warn("Recording Test Checkpoints");
            this.outputFile = outputFile;
        }

        private TestCheckpointsFileWriter(Map<String, Object> results, File outputFile) {
            this.results = results;
            this.outputFile = outputFile;
        }

        @Override
        public void setProperty(String key, String value) {
            results.put(key, value);
            // Each change rewrites the whole file from the full map, not just the new entry.
            writeToDisk();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void addPropertyItem(String key, String item) {
            // For example, registered("a") then registered("b") leaves ["a","b"] under
            // embrace_task_registered and writes {"embrace_task_registered":["a","b"]}.
            List<String> list = getList(key);
            // getList already defaults to an empty list, so this only triggers when the key is
            // present with a null value.
            if (list == null) {
                list = new ArrayList<>();
            }

            list.add(item);
            results.put(key, list);
            writeToDisk();
        }

        // Values are stored as the string "true", so they are parsed instead of cast
        @Override
        public Boolean didStart() {
            // For example, a stored "true" gives TRUE, while an absent key turns false into
            // "false" and gives FALSE; any other string also gives FALSE.
            return Boolean.valueOf(String.valueOf(results.getOrDefault(STARTED, false)));
        }

        @Override
        public Boolean didFinish() {
            return Boolean.valueOf(String.valueOf(results.getOrDefault(FINISHED, false)));
        }

        @Override
        public List<String> getTasksRegistered() {
            // When the key is absent, the returned list is a fresh one that is not stored, so
            // adding to it records nothing.
            return getList(REGISTERED);
        }

        @Override
        public List<String> getTasksInitialized() {
            return getList(CONFIGURED);
        }

        @Override
        public List<String> getTasksRan() {
            return getList(EXECUTED);
        }

        @Override
        public List<String> getExceptions() {
            return getList(EXCEPTION);
        }

        @Override
        public Map<String, Object> getResults() {
            return results;
        }

        @Override
        public void clear() {
            // After clear, a map passed to the two-argument getInstance is no longer read or
            // updated.
            results = new HashMap<>();
            if (outputFile.exists()) {
                outputFile.delete();
            }
        }

        @SuppressWarnings("unchecked")
        private List<String> getList(String key) {
            // Under a flag key holding a String, this cast throws ClassCastException.
            return (List<String>) results.getOrDefault(key, new ArrayList<>());
        }

        private void writeToDisk() {
            // List values become JSON arrays and string values become JSON strings.
            final JSONObject jsonResults = new JSONObject(results);
            final String content = jsonResults.toString();
            // The file is truncated and rewritten each time.
            try (FileWriter writer = new FileWriter(outputFile)) {
                writer.write(content);
            } catch (IOException e) {
                // The error is only printed; the in-memory map keeps the update, so the next
                // successful write includes it.
                System.err.println("Exception for file: " + outputFile.getAbsolutePath());
                e.printStackTrace();
            }
        }
    }
}
