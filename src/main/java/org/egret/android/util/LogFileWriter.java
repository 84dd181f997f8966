package org.egret.android.util;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * EgretContext's log file: one line per message, started anew in the directory set with
 * setDirectory. Lines written before a directory is set are not kept.
 */
public class LogFileWriter {

    private static final String TAG = "LogFileWriter";

    public static final String LOG_FILE_NAME = "egret.log";

    // Indexed by EgretContext's level ordinal: All, Debug, Info, Warn, Error, Off.
    private static final String[] LEVEL_NAMES = {"A", "D", "I", "W", "E", "O"};

    private File logFile;

    private BufferedWriter writer;

    private int lineCount = 0;

    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public synchronized void setDirectory(File dir) {
        close();
        dir.mkdirs();
        logFile = new File(dir, LOG_FILE_NAME);
        lineCount = 0;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, false), "UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + logFile.getAbsolutePath() + ": " + e.getMessage());
        }
    }

    public synchronized void write(String msg, int level) {
        if (writer == null) {
            return;
        }
        String levelName = level >= 0 && level < LEVEL_NAMES.length ? LEVEL_NAMES[level] : String.valueOf(level);
        try {
            writer.write(timeFormat.format(new Date()) + " " + levelName + " " + msg);
            writer.newLine();
            lineCount++;
        } catch (IOException e) {
            Log.e(TAG, "write failed: " + e.getMessage());
        }
    }

    /**
     * Everything written to the log file so far, or null when there is no log file.
     */
    public synchronized String getLogContent() {
        if (logFile == null || !logFile.exists()) {
            return null;
        }
        flush();
        FileInputStream in = null;
        try {
            in = new FileInputStream(logFile);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            FileUtil.copyStream(in, content);
            return content.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "read failed: " + e.getMessage());
            return null;
        } finally {
            FileUtil.closeQuietly(in);
        }
    }

    /**
     * Where in the log an error of this tag stands: the number of lines written before it.
     */
    public synchronized String getTagInfo(String tag) {
        return "line " + lineCount;
    }

    public synchronized void flush() {
        if (writer == null) {
            return;
        }
        try {
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "flush failed: " + e.getMessage());
        }
    }

    public synchronized void close() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed: " + e.getMessage());
        }
        writer = null;
    }
}
