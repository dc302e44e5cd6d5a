package io.embrace.android.gradle.swazzler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

public final class GradleHost {
    private static boolean booted;

    public static synchronized void boot() {
        if (booted) return;
        try {
            Path api = Paths.get(Project.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path dir = Files.createDirectories(Paths.get("target/gradle-modules").toAbsolutePath());
            Set<String> names = new TreeSet<>();
            try (JarFile jar = new JarFile(api.toFile())) {
                for (JarEntry e : Collections.list(jar.entries())) {
                    String n = e.getName();
                    if (n.contains("/") || !n.endsWith("-classpath.properties")) continue;
                    names.add(n.substring(0, n.length() - 21) + "-7.6.jar");
                    Properties p = new Properties();
                    try (InputStream in = jar.getInputStream(e)) {
                        p.load(in);
                    }
                    for (String r : p.getProperty("runtime", "").split(",")) if (!r.isBlank()) names.add(r.trim());
                }
            }
            StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
            for (String n : names) {
                Path link = dir.resolve(n);
                if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) Files.createSymbolicLink(link, api);
                cp.append(File.pathSeparator).append(link);
            }
            System.setProperty("java.class.path", cp.toString());
            booted = true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static Project project(File dir) {
        boot();
        try {
            Path local = dir.toPath().resolve("local.properties");
            if (!Files.exists(local)) {
                Path sdk = Files.createDirectories(Paths.get("target/android-sdk").toAbsolutePath());
                Files.writeString(local, "sdk.dir=" + sdk + "\n");
            }
            Project p = ProjectBuilder.builder().withProjectDir(dir).withName(dir.getName())
                .withGradleUserHomeDir(new File("target/gradle-user-home").getAbsoluteFile()).build();
            Path gp = dir.toPath().resolve("gradle.properties");
            if (Files.exists(gp)) {
                Properties props = new Properties();
                try (Reader r = Files.newBufferedReader(gp)) {
                    props.load(r);
                }
                props.forEach((k, v) -> p.getExtensions().getExtraProperties().set((String) k, v));
            }
            return p;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Project evaluate(Project p) {
        ((ProjectInternal) p).evaluate();
        return p;
    }

    public static void run(Project p, String... taskNames) {
        for (String n : taskNames) {
            Task t = p.getTasks().getByName(n);
            t.getActions().forEach(a -> a.execute(t));
        }
    }

    public static File copyOf(File dir, File target) {
        Path from = dir.toPath();
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                Path relative = from.relativize(f);
                // What a run of the example left there is not copied.
                if (relative.startsWith("build") || relative.endsWith("local.properties")) continue;
                Path to = target.toPath().resolve(relative.toString());
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return target;
    }
}
