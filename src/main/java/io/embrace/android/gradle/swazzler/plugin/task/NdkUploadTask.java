/*
 * Chooses a library folder by ndkType, collects the .so files inside its ABI subfolders, and posts
 * each file in its own JSON request with its ABI, name, SHA-1 and Base64 content. UNITY reads
 * unityLibrary/symbols under the root project, and NATIVE reads the variant's merged_native_libs
 * output. UNDEFINED, the value until setNdkType is called, uploads nothing.
 * isUnitySymbolsFilePresent uses the same folder and scan, so it is true exactly when a UNITY run
 * would find a library to send.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.api.ApplicationVariant;
import com.google.gson.JsonObject;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Uploads the variant's shared libraries (Unity symbols or merged native libraries) to the NDK
 * symbols endpoint, one request per file.
 */
public abstract class NdkUploadTask extends GradleTask {
    public enum NdkType { UNDEFINED, UNITY, NATIVE }

    private static final Logger logger = Logger.newLogger(NdkUploadTask.class);

    private NdkType ndkType = NdkType.UNDEFINED;

    /**
     * The variant argument is not read; the Unity folder is the same for every variant.
     */
    public static boolean isUnitySymbolsFilePresent(Context context, ApplicationVariant variant) {
        return !sharedLibraries(unitySymbolsDir(context)).isEmpty();
    }

    public void setNdkType(NdkType ndkType) {
        this.ndkType = ndkType;
    }

    @Override
    protected void onRun() throws IOException {
        File libDir;
        if (ndkType == NdkType.UNITY) {
            libDir = unitySymbolsDir(context);
        } else if (ndkType == NdkType.NATIVE) {
            libDir = new File(getProject().getBuildDir(),
                    String.format("intermediates/merged_native_libs/%s/out/lib", variant.getName()));
        } else {
            logger.warn("NDK type is undefined. There are no symbols to upload.");
            return;
        }
        List<File> libraries = sharedLibraries(libDir);
        if (libraries.isEmpty()) {
            logger.warn(String.format("No shared libraries found in %s. No NDK symbols were uploaded.", libDir));
            return;
        }

        for (File library : libraries) {
            // Each file is read whole into memory, and its Base64 text adds about a third more on
            // top.
            byte[] content = Files.readAllBytes(library.toPath());
            JsonObject body = new JsonObject();
            // The parent folder name is the ABI, e.g. lib/arm64-v8a/libfoo.so gives arch
            // "arm64-v8a" and file_name "libfoo.so".
            body.addProperty("arch", library.getParentFile().getName());
            body.addProperty("file_name", library.getName());
            body.addProperty("sha1", sha1(content));
            body.addProperty("content", Base64.getEncoder().encodeToString(content));

            logger.info(String.format("Uploading NDK symbols of %s", library));
            // upload throws on a failed request, so libraries after that one in the list are not
            // sent.
            upload(EmbraceEndpoint.NDK_SYMBOLS, body, "the NDK symbols of " + library);
        }
    }

    private static File unitySymbolsDir(Context context) {
        return new File(context.getProject().getRootDir(), "unityLibrary/symbols");
    }

    /**
     * The .so files in the ABI folders directly under libDir.
     */
    private static List<File> sharedLibraries(File libDir) {
        List<File> libraries = new ArrayList<>();
        // listFiles returns null when libDir does not exist or is not a folder, which yields an
        // empty list instead of an error.
        File[] abiDirs = libDir.listFiles(File::isDirectory);
        if (abiDirs == null) {
            return libraries;
        }
        for (File abiDir : abiDirs) {
            File[] files = abiDir.listFiles(file -> file.isFile() && file.getName().endsWith(".so"));
            if (files != null) {
                // Only files inside subfolders are collected, not files lying directly in libDir;
                // the order is whatever listFiles returns, unsorted.
                libraries.addAll(List.of(files));
            }
        }
        return libraries;
    }

    private static String sha1(byte[] content) {
        try {
            // Signum 1 makes the digest a positive number, and %040x pads it to 40 hex digits so
            // leading zero bytes survive, e.g. a digest starting 0x00 0x1a prints as "001a...".
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(content)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
