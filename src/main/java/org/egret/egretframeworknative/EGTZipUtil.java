/*
 * Extracts every entry of a zip archive into an output directory and reports each entry step, byte
 * progress and a final result to an optional listener. The static unzipFile starts a new thread
 * running UnzipRunnable and returns at once, while NativeUnzipListener passes step and result
 * events on to native code. Each target path goes through fileInside, which rejects any path that
 * resolves outside the output folder. unzip clears the listener when it ends, so setListener has
 * to be called again before each run that should report.
 */
package org.egret.egretframeworknative;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EGTZipUtil {
    /**
     * Cleared right after onResult and again in unzip's finally block, so each run reports its
     * result at most once and a later run reports nothing unless a listener is set again.
     */
    private UnzipListener listener = null;

    public interface UnzipListener {
        public void onProgress(long total, long complete);
        public void onStep(String fileName, String stepContent);
        public void onResult(String fileName, boolean result, boolean finishState);
    }

    /**
     * Progress events are dropped here; only step and result events reach native code.
     */
    public static class NativeUnzipListener implements UnzipListener {
        @Override
        public void onProgress(long total, long complete) {

        }

        @Override
        public void onStep(String fileName, String stepContent) {
            nativeNotifyUnzipStep(fileName, stepContent);
        }

        @Override
        public void onResult(String fileName, boolean result, boolean finishState) {
            nativeNotifyUnzipResult(fileName, result, finishState);
        }
    }

    /**
     * Returns as soon as the thread starts, so the caller gets no exception and no result from
     * this call.
     */
    public static void unzipFile(String zipFileName, String outDirString){
        new Thread(new UnzipRunnable(zipFileName, outDirString)).start();
        return;
    }

    /**
     * Makes two passes over the entries: the first sums entry sizes into a total, and the second
     * extracts each entry and reports progress against that total.
     */
    public void unzip(String zipFileName, String outputDirectory) throws IOException {
        EgretContext.info("EGTZipUtil","unzip zipFileName = " + zipFileName + "; outputDirectory = " + outputDirectory);
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipFileName);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            File outputFolder = new File(outputDirectory);
            outputFolder.mkdirs();
            long totalFileSize = 0;
            long currentFileSize = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry1 = entries.nextElement();
                // ZipEntry.getSize returns -1 when the archive does not record a size, so such an
                // entry lowers the total by one.
                totalFileSize += entry1.getSize();
            }

            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                // The size is added before the entry is written, so progress for an entry already
                // counts it: entries of 100 and 300 bytes report (400, 100) and then (400, 400).
                currentFileSize += entry.getSize();
                String entryName = entry.getName();

                EgretContext.info("EGTZipUtil", "unzip entryName = " + outputDirectory + File.separator + entry.getName());
                if (listener != null) {
                    listener.onStep(zipFileName, entryName);
                    listener.onProgress(totalFileSize, currentFileSize);
                }

                InputStream in = null;
                FileOutputStream out = null;
                try {
                    if (entry.isDirectory()) {
                        String name = entry.getName();
                        // Directory entry names end with a slash, and removing the last character
                        // gives the folder, so "assets/img/" becomes "assets/img".
                        name = name.substring(0, name.length() - 1);
                        File f = fileInside(outputFolder, outputDirectory + File.separator + name);
                        f.mkdirs();
                    } else {
                        // The parent folders are made for a backslash and also for a forward
                        // slash, so "a/b/c.png" creates the folder a/b inside the output directory
                        // before the file is opened.
                        int index = entryName.lastIndexOf("\\");
                        if (index != -1) {
                            File df = fileInside(outputFolder, outputDirectory + File.separator
                                    + entryName.substring(0, index));
                            df.mkdirs();
                        }
                        index = entryName.lastIndexOf("/");
                        if (index != -1) {
                            File df = fileInside(outputFolder, outputDirectory + File.separator
                                    + entryName.substring(0, index));
                            df.mkdirs();
                        }
                        // A name such as "../x" resolves outside the output folder, so fileInside
                        // throws here and the inner catch reports the failure.
                        File f1 = fileInside(outputFolder, outputDirectory + File.separator
                                + entry.getName());
                        in = zipFile.getInputStream(entry);
                        out = new FileOutputStream(f1);
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = in.read(buffer)) != -1)
                            out.write(buffer, 0, len);
                        out.flush();
                        out.close();
                        // test log whether file is unzipped successfully
                        EgretContext.info("EGTZipUtil", f1 + " ： isExists="
                                + f1.exists());
                    }

                } catch (IOException ioe) {
                    // The listener is cleared before the exception is rethrown, so the outer catch
                    // finds it null and does not report a second result.
                    if(listener != null) {
                        listener.onResult(zipFileName, true, false);
                        listener = null;
                    }
                    ioe.printStackTrace();
                    throw new IOException("unzip fails" + ioe.toString());

                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {

                        }
                    }

                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {

                        }
                    }
                }
            }

            // finishState is true only on this path, which is reached after every entry has been
            // written.
            if(listener != null) {
                listener.onResult(zipFileName, true, true);
                listener = null;
            }

            EgretContext.info("EGTZipUtil", "unzipped file = " + zipFileName);
        }
        catch (IOException ioe) {
            if( listener != null) {
                listener.onResult(zipFileName, true, false);
                listener = null;
            }

            ioe.printStackTrace();
            throw new IOException("unzip fails" + ioe.toString());
        }
        finally{
            listener = null;
            if(zipFile != null) {
                try {
                    zipFile.close();
                }
                catch (IOException e) {

                }
            }
        }
    }

    public void setListener(UnzipListener listener) {
        this.listener = listener;
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check.
     * Adding a trailing separator to the base stops "/data/out2/x" from matching base "/data/out",
     * while the base itself is still accepted.
     */
    private static File fileInside(File baseDir, String path) throws IOException {
        File f = new File(path);
        String basePath = baseDir.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("entry outside target directory: " + path);
        }
        return f;
    }

    public static native void nativeNotifyUnzipStep(String zipFileName, String step);
    public static native void nativeNotifyUnzipResult(String zipFileName, boolean result, boolean finishState);
}
