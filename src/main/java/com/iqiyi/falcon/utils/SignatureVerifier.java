/*
 * Checks a plugin directory before it is installed. `verifyApk` first requires `falcon.apk` inside
 * the directory to carry a signing certificate whose Base64 SHA-1 digest equals one fixed value.
 * It then reads `lib/MANIFEST.MF` from that APK. Every file the manifest lists must exist under
 * the directory with a matching recorded digest, and the directory must hold exactly as many files
 * as the manifest lists, not counting those whose names end in `falcon.apk`. Each step reports
 * through `RuntimeManager.InstallResult`: the no-argument form signals success, and failures carry
 * a negative code with the path, file name or exception message.
 */
package com.iqiyi.falcon.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

class SignatureVerifier {

    /**
     * Takes the signer certificates from the archive's package info and succeeds on the first one
     * whose digest matches, so with several signers only one needs to match. It returns -204 when
     * the archive cannot be parsed, -205 on any exception while hashing, and -206 when no
     * certificate matched.
     */
    public static RuntimeManager.InstallResult verifyPackageSignature(String path) {
        // Lets this thread read the archive from disk under StrictMode, keeping the previous
        // policy so the finally block can put it back.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        PackageManager pm = RuntimeManager.getApp().getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
        if (packageInfo == null) {
            return new RuntimeManager.InstallResult(-204, path);
        }
        try {
            for (Signature signature : packageInfo.signatures) {
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signatureBytes);
                // NO_WRAP leaves no trailing newline, which the exact string comparison below
                // would otherwise reject.
                String sha1 = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                if ("9QP/76pg3dT2DH839bIZVcMHdNY=".equals(sha1)) {
                    return new RuntimeManager.InstallResult();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new RuntimeManager.InstallResult(-205, e.getMessage());
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
        // no signature matched the expected certificate digest
        return new RuntimeManager.InstallResult(-206, path);
    }

    /**
     * Walks the tree depth-first and adds only plain files, as absolute paths. The filter applies
     * to directories too, so a directory whose name it rejects is skipped with everything inside.
     * A null listing, from a non-directory or a read error, or an empty one adds nothing.
     */
    private static void collectFiles(File root, Set<String> files, FilenameFilter filter) {
        File[] list = root.listFiles(filter);
        if (list == null || list.length <= 0) {
            return;
        }
        for (File file : list) {
            if (file.isDirectory()) {
                collectFiles(file, files, filter);
                continue;
            }
            files.add(file.getAbsolutePath());
        }
    }

    /**
     * Streams the file in 8 KiB chunks through SHA-1 and compares the Base64 form exactly with
     * `digest`. A missing or unreadable file yields false, and a null `digest` makes `equals`
     * false.
     */
    public static boolean verifyFileDigest(String path, String digest) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            InputStream is = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }
            is.close();

            // encode digest of binary content with base64
            String hex = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            boolean result = hex.equals(digest);
            Log.e("VERIFY", "Result:" + result);
            md.reset();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the expected file set from manifest sections that carry any attribute whose name
     * contains "-Digest". If one section has several such attributes, the last one iterated
     * overwrites the others in the map.
     */
    private static RuntimeManager.InstallResult verifyEntries(String path, Manifest manifest) {
        File root = new File(path);
        Map<String, String> fileDigests = new HashMap<>();
        Set<String> fileSet = new HashSet<>();
        Map<String, Attributes> attributesMap = manifest.getEntries();
        for (Map.Entry<String, Attributes> entry : attributesMap.entrySet()) {
            for (Object k : entry.getValue().keySet()) {
                if (k instanceof Attributes.Name) {
                    Attributes.Name attrName = (Attributes.Name)k;
                    if (attrName.toString().indexOf("-Digest") != -1) {
                        fileSet.add(entry.getKey());
                        fileDigests.put(entry.getKey(), entry.getValue().getValue(attrName));
                    }
                }
            }
        }

        final String apkName = "falcon.apk";
        Set<String> checkFiles = new HashSet<>();
        collectFiles(root, checkFiles, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return !name.endsWith(apkName);
            }
        });

        // Compares counts only. For example, 3 manifest entries against 4 collected files returns
        // -207. When the counts match but the names differ, a listed file that is absent fails its
        // digest check below instead.
        if (checkFiles.size() != fileSet.size()) {
            return new RuntimeManager.InstallResult(-207, "");
        }

        for (String jarPath : fileSet) {
            String digest = fileDigests.get(jarPath);
            // Manifest keys are paths relative to the directory, so they are joined with "/" onto
            // `path`.
            if (!SignatureVerifier.verifyFileDigest(path + "/" + jarPath, digest)) {
                Log.e("VERIFY", "error when verifyFile signature of " + jarPath);
                return new RuntimeManager.InstallResult(-208, jarPath);
            }
            Log.e("VERIFY", "Success when verifyFile signature of " + jarPath);
        }
        Log.e("VERIFY", "Completed");
        return new RuntimeManager.InstallResult();
    }

    /**
     * `path` is the directory holding `falcon.apk`. The manifest is read only after the
     * certificate check succeeds, and an IOException while opening or reading it gives -203.
     */
    public static RuntimeManager.InstallResult verifyApk(String path) {
        RuntimeManager.InstallResult result = SignatureVerifier.verifyPackageSignature(path + "/falcon.apk");
        if (result.isSuccess()) {
            try {
                JarFile jarFile = new JarFile(path + "/falcon.apk");
                ZipEntry entry = jarFile.getEntry("lib/MANIFEST.MF");

                InputStream in = jarFile.getInputStream(entry);
                Manifest manifest = new Manifest(in);
                in.close();
                jarFile.close();
                // Both streams are already closed here, because `verifyEntries` only needs the
                // parsed manifest.
                return verifyEntries(path, manifest);
            } catch (IOException e) {
                return new RuntimeManager.InstallResult(-203, e.getMessage());
            }
        }
        return result;
    }

}
