/*
 * Static file helpers. They resolve a content Uri to a filesystem path through the media store,
 * read and write whole text files, rename files, copy streams, and list every file under a
 * directory as a path relative to it. listRelativeFiles and the recursive collectFiles share one
 * static list, which the synchronized listRelativeFiles clears before each walk. Most helpers
 * report failure as null or false; copyStream throws its IOException instead.
 */
package org.egret.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.egret.egretframeworknative.EgretContext;

public class FileUtil {

    /**
     * Uses three lookups by API level: media-document Uris on KitKat and later, a CursorLoader on
     * Honeycomb through HONEYCOMB_MR2, and otherwise a direct query on the Uri for the DATA
     * column.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getPathFromUri(Context context, Uri uri) {
        int currentApiVersion;
        try {
           currentApiVersion = android.os.Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
            // With this fallback the level counts as older than Honeycomb, so the last branch
            // runs.
            currentApiVersion = Build.VERSION_CODES.CUPCAKE;
        }

        if(currentApiVersion >= Build.VERSION_CODES.KITKAT && "com.android.providers.media.documents".equals(uri.getAuthority()))
        {
            String wholeID = DocumentsContract.getDocumentId(uri);

            // Keeps the part after the first colon, so a document id "x:42" gives "42". An id with
            // no colon throws here.
            String id = wholeID.split(":")[1];

            String[] column = { MediaStore.Images.Media.DATA };

            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);
            // Stays empty when no image row matches the id.
            String filePath = "";
            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
            return filePath;
        }
        else if(currentApiVersion <= Build.VERSION_CODES.HONEYCOMB_MR2 && currentApiVersion >= Build.VERSION_CODES.HONEYCOMB){

            String[] projection = { MediaStore.Images.Media.DATA };
            String pathResult = null;
            CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
            // Called directly, loadInBackground runs the query on the current thread.
            Cursor pathCursor= loader.loadInBackground();

            if(pathCursor!=null){
                int column_index = pathCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                pathCursor.moveToFirst();
                pathResult = pathCursor.getString(column_index);
                pathCursor.close();
            }
            return pathResult;
        }
        else{
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String path = cursor.getString(column_index);
            cursor.close();
            return path;
        }

    }

    /**
     * Lines are joined with no separator, so a file holding "a" and "b" on two lines reads as
     * "ab". Any failure returns null.
     */
    public static String readFileText(File jsonFile) {
        FileReader reader = null;
        BufferedReader bufReader = null;
        String content = null;
        try {
            reader = new FileReader(jsonFile);
            bufReader = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();

            String cache;
            while ((cache = bufReader.readLine()) != null) {
                builder.append(cache);
            }
            content = builder.toString();
        } catch (Exception e) {
            // read failure yields null
        } finally {
            // Closing the buffered reader also closes the wrapped FileReader, so the second close
            // has nothing left to do.
            closeQuietly(bufReader);
            closeQuietly(reader);
        }
        return content;
    }

    /**
     * Failures are logged under the tag "FileUtil" and never rethrown.
     */
    public static void closeQuietly(Closeable closeable) {

        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            EgretContext.error("FileUtil", e.getMessage());
        }
    }

    public static boolean renameFile(File srcFile, File destFile) {

        if (srcFile == null || destFile == null) return false;

        // Returns false when either file is null or the platform rename fails.
        return srcFile.renameTo(destFile);
    }

    /**
     * Replaces any existing content. Returns false only on IOException.
     */
    public static boolean writeFileText(File jsonFile, String content) {
        FileWriter fileWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            fileWriter = new FileWriter(jsonFile);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(content);
            // The explicit close flushes inside the try, so a flush failure returns false. The
            // later closes are repeats.
            bufferedWriter.close();
        } catch (IOException exception) {
            exception.printStackTrace();
            return false;
        } finally {

            closeQuietly(bufferedWriter);
            closeQuietly(fileWriter);

        }

        return true;

    }

    /**
     * Neither stream is closed here. The method returns true whenever no exception escapes.
     */
    public static boolean copyStream(InputStream src, OutputStream dest) throws IOException {

        int len = 0;
        int buflen = 1024;
        byte[] buffer = new byte[buflen];

        // Stops at end of stream (-1) or at a zero-length read.
        while((len = src.read(buffer, 0 , buflen)) > 0) {

            dest.write(buffer,0,len);
        }

        return true;
    }

    /**
     * Holds File objects gathered by collectFiles. It is reused across calls, so only the
     * synchronized listRelativeFiles may touch it.
     */
    private static ArrayList collectedFiles = new ArrayList();
    public synchronized static String[] listRelativeFiles(String rootPath) {

        collectedFiles.clear();

        File rootDir = new File(rootPath);
        collectFiles(rootDir);


        String[] fileArray = new String[collectedFiles.size()];
        // The +1 skips the separator after the root. For root "/data/res" (length 9),
        // "/data/res/a.png" gives "a.png". rootPath must equal the absolute prefix with no
        // trailing separator.
        int rootPathLength = rootPath.length() + 1;
        for (int i = 0; i < collectedFiles.size(); i++) {

            File file = (File)collectedFiles.get(i);

            String s =  file.getAbsolutePath();

            String relpath = "";
            // A path no longer than the root plus one character, such as the root itself when it
            // is a file or an empty directory, becomes "".
            if (s.length() > rootPathLength) {
                relpath = s.substring(rootPathLength);
            }

            fileArray[i] = relpath;
        }

        return fileArray;
    }

    /**
     * Depth-first walk. Plain files, and directories whose listing is empty or null, are added as
     * leaves; non-empty directories add only their contents.
     */
    private static void collectFiles(File baseDir) {

        boolean isFile = true;
        if (baseDir.isDirectory()) {

            File[] files = baseDir.listFiles();
            if (files != null && files.length >0) {

                isFile = false;
                for (File file : files) {

                    collectFiles(file);
                }
            }

        }

        if (isFile) {

            collectedFiles.add(baseDir);
        }

    }
}
