package io.embrace.android.gradle.swazzler;

import io.embrace.android.gradle.swazzler.plugin.task.GradleTask;
import java.io.File;
import java.util.Arrays;
import org.gradle.api.Project;

public final class ExampleRunner {
    public static void main(String[] args) {
        try {
            Project p = GradleHost.evaluate(GradleHost.project(new File(args[0]).getAbsoluteFile()));
            p.getTasks().withType(GradleTask.class).getNames().forEach(n -> System.out.println("plugin task: " + n));
            String[] tasks = Arrays.copyOfRange(args, 1, args.length);
            for (String t : tasks) {
                GradleHost.run(p, t);
                System.out.println("ran: " + t);
            }
        } catch (Throwable e) {
            for (Throwable c = e; c != null; c = c.getCause()) {
                StackTraceElement[] at = c.getStackTrace();
                System.err.println(c + (c.getCause() == null && at.length > 0 ? " at " + at[0] : ""));
            }
            System.exit(1);
        }
        System.exit(0);
    }
}
