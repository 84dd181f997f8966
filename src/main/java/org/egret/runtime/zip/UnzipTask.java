/*
 * Extracts every entry of a zip archive into a destination directory and reports byte progress,
 * completion or one error to an UnzipListener. doUnzip first sums entry sizes, then validates and
 * extracts entries in order, polling the cancel lifecycle between entries and between 4 KiB
 * writes. Any exception, including cancellation, ends the run in a single reportError call with
 * code 2201. The static listEntries works independently, listing archive paths under a prefix.
 */
package org.egret.runtime.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.egret.android.util.FileUtil;
import org.egret.egretframeworknative.EgretContext;
import org.egret.runtime.executor.Lifecycle;
import org.egret.runtime.executor.Task;

public class UnzipTask implements Task {
    private static final String LOG_TAG = "f";

    private final String zipPath;
    private final String destDir;
    private final UnzipListener listener;

    /**
     * Running counts for onProgress; doUnzip never resets them, so reusing an instance continues
     * from earlier totals.
     */
    private int extractedBytes;
    private int totalBytes;

    /**
     * Polled by checkCancelled; run() swaps in the executor's lifecycle so cancelling the task
     * stops extraction at the next poll.
     */
    private Lifecycle canceler;

    public UnzipTask(String zipPath, String destDir, UnzipListener listener) {
        this.zipPath = zipPath;
        this.destDir = destDir;
        this.listener = listener;

        this.extractedBytes = 0;
        this.totalBytes = 0;
        // This default canceler lets doUnzip run when it is called directly. run() replaces it
        // with the executor's lifecycle.
        this.canceler = new UnzipCanceler(this);
    }

    /**
     * Returns entry paths under prefix with the prefix removed, an empty array when none match, or
     * null when the archive cannot be opened or read; e.g. prefix "assets" becomes "assets/", and
     * entry "assets\img\a.png" yields "img/a.png".
     */
    public static String[] listEntries(String archivePath, String prefix) {
        ArrayList<String> paths = new ArrayList<>();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(archivePath);

            if (!prefix.endsWith("/")) {
                prefix += "/";
            }
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Normalize backslashes to forward slashes.
                String normalized = normalizePath(entry.getName());
                if (normalized.startsWith(prefix)) {
                    paths.add(normalized.substring(prefix.length()));
                }
            }

            if (paths.size() == 0) {
                return new String[]{};
            }

            return paths.toArray(new String[paths.size()]);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    EgretContext.error(LOG_TAG, e.getMessage());
                }
            }
        }

        return null;
    }

    private void extractEntry(ZipFile zipFile, ZipEntry entry) throws Exception {
        InputStream is = null;
        FileOutputStream os = null;

        try {
            // Directory entries only create the directory; files first create their parent because
            // archives may omit directory entries.
            File newFile = new File(this.destDir, normalizePath(entry.getName()));
            if (entry.isDirectory()) {
                ensureDirectory(newFile);
            } else {
                ensureDirectory(newFile.getParentFile());

                is = zipFile.getInputStream(entry);
                os = new FileOutputStream(newFile);

                final int bufferSize = 4 * 1024;
                byte[] buff = new byte[bufferSize];
                int size;
                // Progress fires once per read, so a 10,000-byte file read in full chunks gives
                // three onProgress calls adding 4096, 4096 and 1808 bytes.
                while ((size = is.read(buff, 0, bufferSize)) != -1) {
                    checkCancelled();
                    os.write(buff, 0, size);
                    this.extractedBytes += size;
                    this.reportProgress();
                }
            }
        } finally {
            FileUtil.closeQuietly(is);
            FileUtil.closeQuietly(os);
        }
    }

    /**
     * Rejects any name containing "..", which also blocks names such as "a..b.txt", so entries
     * cannot resolve outside destDir through parent segments.
     */
    private void validateEntryName(String entryName) throws Exception {
        if (entryName.contains("..")) {
            throw new Exception("Illegal path: " + entryName);
        }
    }

    public void doUnzip() {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);

            // A first pass totals uncompressed sizes so progress has a denominator before any byte
            // is written; += narrows each long size into the int field.
            Enumeration<? extends ZipEntry> quickScan = zipFile.entries();
            while (quickScan.hasMoreElements()) {
                totalBytes += quickScan.nextElement().getSize();
            }

            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                checkCancelled();

                ZipEntry entry = entries.nextElement();
                final String entryName = entry.getName();
                validateEntryName(entryName);
                extractEntry(zipFile, entry);
            }

            // Reached only when every entry extracted without an exception.
            notifyComplete();
        } catch (Exception e) {
            reportError("2201", e.getMessage());
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    EgretContext.error(LOG_TAG, e.getMessage());
                }
            }
        }
    }

    private static String normalizePath(String path) {
        return path.replace('\\', '/');
    }

    private void ensureDirectory(File dir) throws Exception {
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new Exception("");
            }
        }
    }

    /**
     * Cancellation is an exception so it unwinds through extractEntry's finally blocks and lands
     * in doUnzip's catch as error 2201.
     */
    private void checkCancelled() throws Exception {
        if (canceler.isCancelled()) {
            throw new Exception("User cancells to unzip");
        }
    }

    private void reportProgress() {
        if (this.listener != null) {
            this.listener.onProgress(this.extractedBytes, this.totalBytes);
        }
    }

    private void notifyComplete() {
        if (this.listener != null) {
            this.listener.onComplete();
        }
    }

    private void reportError(String errorCode, String errorMessage) {
        // Logs the formatted error with source and destination, then hands the listener the same
        // text prefixed with LOG_TAG.
        String description = String.format("%s expected: unzip %s -> %s", EgretContext.formatError(errorCode, errorMessage), zipPath, destDir);
        String logMessage = String.format("error:%s", description);
        EgretContext.error(LOG_TAG, logMessage);
        if (listener != null) {
            listener.onError(LOG_TAG + ":" + logMessage);
        }
    }

    @Override
    public void run(Lifecycle canceler) {
        this.canceler = canceler;
        this.doUnzip();
    }
}
