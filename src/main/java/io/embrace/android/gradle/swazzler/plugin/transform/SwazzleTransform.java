/*
 * Runs as a non-incremental Transform over the class content of the full project, copying each
 * directory input and jar input to the location the output provider gives it. Every file or jar
 * entry goes through process. process returns the bytes unchanged unless swazzling is on for the
 * variant, the name ends in .class and the class filter does not skip the class. Only then does
 * SwazzleClassVisitor rewrite them. Outputs are deleted first and every input is written again, so
 * each run rebuilds the whole output.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleClassFilter;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.instrumentation.SwazzleClassVisitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Swazzling through the legacy Transform API: every input is written to its output location, with
 * each class passed through {@link SwazzleClassVisitor} unless swazzling is off for the variant or
 * the class is skipped.
 */
public class SwazzleTransform extends Transform {
    private static final Logger logger = Logger.newLogger(SwazzleTransform.class);

    private final Context context;

    public SwazzleTransform(Context context, AppExtension androidExtension) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "Swazzle";
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        // False makes every invocation a full run, which matches clearing all outputs before
        // copying.
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation) throws IOException {
        SwazzlerConfiguration config = context.getSwazzlerConfiguration();
        String variantName = invocation.getContext().getVariantName();
        boolean disabled = config.isSwazzlingDisabledForVariant(variantName);
        logger.info("Swazzle transform for variant=" + variantName + (disabled ? ", swazzling disabled" : ""));
        SwazzleClassFilter filter = config.getSwazzleClassFilter();
        TransformOutputProvider outputProvider = invocation.getOutputProvider();
        // Clears earlier outputs, since a full run writes everything again and stale files would
        // otherwise remain.
        outputProvider.deleteAll();

        for (TransformInput input : invocation.getInputs()) {
            for (DirectoryInput directory : input.getDirectoryInputs()) {
                Path root = directory.getFile().toPath();
                Path out = outputProvider.getContentLocation(directory.getName(), directory.getContentTypes(),
                        directory.getScopes(), Format.DIRECTORY).toPath();
                try (Stream<Path> files = Files.walk(root)) {
                    // Only regular files are copied, and createDirectories below makes their
                    // folders. The cast to Iterable lets the stream drive a for loop, so
                    // IOException from reading or writing propagates, which a forEach lambda would
                    // not allow.
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                        // Gives a '/'-separated relative path on every platform, e.g.
                        // com\foo\Bar.class on Windows becomes com/foo/Bar.class, which process
                        // turns into a class name.
                        String path = root.relativize(file).toString().replace(File.separatorChar, '/');
                        Path target = out.resolve(path);
                        Files.createDirectories(target.getParent());
                        Files.write(target, process(path, Files.readAllBytes(file), disabled, filter));
                    }
                }
            }
            for (JarInput jar : input.getJarInputs()) {
                File out = outputProvider.getContentLocation(jar.getName(), jar.getContentTypes(), jar.getScopes(),
                        Format.JAR);
                Files.createDirectories(out.getParentFile().toPath());
                try (ZipInputStream in = new ZipInputStream(new FileInputStream(jar.getFile()));
                     ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(out))) {
                    // Every entry is copied, including directory entries, whose content reads as
                    // empty. Only the name carries over to the new entry, not the original times
                    // or extra fields.
                    for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                        zipOut.putNextEntry(new ZipEntry(entry.getName()));
                        zipOut.write(process(entry.getName(), in.readAllBytes(), disabled, filter));
                        zipOut.closeEntry();
                    }
                }
            }
        }
    }

    private static byte[] process(String path, byte[] bytes, boolean disabled, SwazzleClassFilter filter) {
        // Disabled variants and non-class files such as resources pass through byte for byte.
        if (disabled || !path.endsWith(".class")) {
            return bytes;
        }
        // E.g. "com/foo/Bar$Inner.class" becomes "com.foo.Bar$Inner", the form the skip filter is
        // asked about.
        String className = path.substring(0, path.length() - ".class".length()).replace('/', '.');
        return filter.isSkipped(className) ? bytes : SwazzleClassVisitor.swazzle(bytes);
    }
}
