/*
 * Filters each record of one module through the config's mode and release-level gate, sends it to
 * the matching android.util.Log method, and in file modes appends a timestamped line to the
 * current file under the module's folder. The config is a volatile reference that setConfig
 * replaces whole, and each record reads it once, so one record never mixes two configs. The open
 * stream, its file, the bytes written and the last name stamp are touched only inside the
 * synchronized writeToFile and the helpers it calls. Those helpers roll to a new file when the
 * folder changes or the size limit would be passed, then prune older files by count and age. Write
 * failures go to LogDiagnosis and close the stream, so the next record tries a fresh file.
 */
package kael.tools.log.files;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kael.tools.log.LogConfig;
import kael.tools.log.LogDiagnosis;
import kael.tools.log.Logger;

/**
 * Logger of one module: writes each record that passes the config's level gate to Logcat and/or
 * to rotating files in the module's own folder.
 */
public class ModuleLogger implements Logger {
    private static final String TAG = "ModuleLogger";

    private final String module;
    /**
     * Used until setConfig is called; volatile so a config set on one thread is seen by log calls
     * on any other.
     */
    private volatile LogConfig config = new LogConfig.Builder().build();

    /**
     * File state, guarded by this.
     */
    private final SimpleDateFormat lineDate =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Fields run from year to millisecond at fixed width, so two different stamps never format to
     * the same name.
     */
    private final SimpleDateFormat nameDate =
            new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.getDefault());
    /**
     * Set together with out in startNewFile and kept after close, so it still names the last file
     * in close's message.
     */
    private File currentFile;
    private OutputStream out;
    /**
     * Bytes written to currentFile since it was opened; compared with the max size before each
     * write.
     */
    private long currentSize;
    /**
     * Last millisecond stamp used for a file name; startNewFile only ever raises it.
     */
    private long lastStamp;

    public ModuleLogger(String module) {
        this.module = module;
    }

    @Override
    public void setConfig(@NonNull LogConfig config) {
        this.config = config;
    }

    @NonNull
    @Override
    public LogConfig getConfig() {
        return config;
    }

    @Nullable
    @Override
    public File getResolvedLogFileDirectory() {
        // Read once so the null check and the use see the same config even if setConfig runs in
        // between.
        LogConfig config = this.config;
        if (config.getLogFileDirectory() != null) {
            // An explicit directory wins over the context; root /tmp/x for module "both" gives
            // /tmp/x/both.
            return new File(config.getLogFileDirectory(), module);
        }
        Context context = config.getContext();
        if (context == null) return null;
        // Same storage choice as LogDiagnosis makes for its cache.
        File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                context.getExternalFilesDir(null) : context.getFilesDir();
        return base != null ? new File(new File(base, "kael-log"), module) : null;
    }

    private void log(int level, String tag, String msg, Throwable t) {
        // One snapshot serves the gate, Logcat and the file write, so a concurrent setConfig takes
        // effect from the next record.
        LogConfig config = this.config;
        int mode = config.getLogMode();
        // The release level only gates in release mode: with level WARN, INFO (4) is below WARN
        // (5) and dropped; outside release mode every level passes.
        if (mode == LogConfig.LOG_NONE
                || (config.isReleaseMode() && level < config.getReleaseLogLevel())) {
            return;
        }
        if (mode == LogConfig.LOG_CONSOLE || mode == LogConfig.LOG_BOTH) {
            switch (level) {
                case Log.VERBOSE: Log.v(tag, msg, t); break;
                case Log.DEBUG: Log.d(tag, msg, t); break;
                case Log.INFO: Log.i(tag, msg, t); break;
                case Log.WARN: Log.w(tag, msg, t); break;
                case Log.ERROR: Log.e(tag, msg, t); break;
                // ASSERT and any other level fall through to wtf.
                default: Log.wtf(tag, msg, t); break;
            }
        }
        if (mode == LogConfig.LOG_FILE || mode == LogConfig.LOG_BOTH) {
            writeToFile(config, level, tag, msg, t);
        }
    }

    private synchronized void writeToFile(LogConfig config, int level, String tag, String msg,
                                          Throwable t) {
        // The letter index is level minus VERBOSE, so WARN 5 minus 2 gives 3, the 'W'. A throwable
        // adds its stack trace after the newline, so such a record spans several lines; the
        // Throwable-only overloads leave the text after "Tag: " empty.
        String record = lineDate.format(new Date()) + ' ' + "VDIWEA".charAt(level - Log.VERBOSE)
                + ' ' + tag + ": " + msg + '\n' + (t != null ? Log.getStackTraceString(t) : "");
        byte[] bytes = record.getBytes(StandardCharsets.UTF_8);
        // Resolved on every record, so a new directory in the config is picked up by the next
        // write.
        File dir = getResolvedLogFileDirectory();
        try {
            if (dir == null) throw new IOException("No log file directory for " + module);
            // A record larger than the limit on its own still goes, alone, into a new file.
            if (out == null || !dir.equals(currentFile.getParentFile())
                    || currentSize + bytes.length > config.getMaxLogFileSize()) {
                // Reached with no open stream (first record or after a failure), after a directory
                // change, or when the record would pass the limit: 1000 written plus 45 new
                // exceeds 1024.
                startNewFile(config, dir);
            }
            // If write throws, currentSize is not raised and the catch below closes the stream.
            out.write(bytes);
            currentSize += bytes.length;
        } catch (IOException e) {
            LogDiagnosis.i(TAG, "Cannot write log of module " + module + ": " + e);
            // The failed record is lost; dropping the stream makes the next record open a new file
            // instead of reusing a broken one.
            close();
        }
    }

    private void startNewFile(LogConfig config, File dir) throws IOException {
        // Closed first so at most one stream is open; if the folder cannot be made, out stays null
        // and the next record retries.
        close();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory: " + dir);
        }
        // A stamp later than the last one, and a name no file has yet, so names never collide
        // and order by when their files were started.
        File file;
        do {
            lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
            file = new File(dir, nameDate.format(new Date(lastStamp)) + ".log");
        } while (!file.createNewFile());
        currentFile = file;
        // Opened in append mode on a file createNewFile has just made empty, so counting from zero
        // is exact.
        out = new FileOutputStream(file, true);
        currentSize = 0;
        LogDiagnosis.i(TAG, "New log file: " + file);
        // Pruned only after the new file exists, so it is known as currentFile, skipped and
        // counted as one of the kept files.
        cleanUp(config, dir);
    }

    private void cleanUp(LogConfig config, File dir) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".log"));
        // listFiles gives null when the folder cannot be listed; pruning is then skipped.
        if (files == null) return;
        List<FileEntry> entries = new ArrayList<>();
        for (File file : files) {
            if (!file.equals(currentFile)) entries.add(new FileEntry(file, file.lastModified()));
        }
        // Oldest first; ties go by name because files started within one millisecond share a
        // modification time while their stamped names still order them.
        entries.sort(Comparator.<FileEntry>comparingLong(entry -> entry.lastModified)
                .thenComparing(entry -> entry.file.getName()));
        long now = System.currentTimeMillis();
        long expireTime = config.getLogFileExpireTime();
        int maxCount = config.getMaxLogFileCount();
        // The file being written counts as one of maxCount.
        int excess = maxCount == LogConfig.LOG_FILE_COUNT_INFINITE
                ? 0 : entries.size() + 1 - maxCount;
        for (FileEntry entry : entries) {
            // An expired file also lowers excess, so with excess 1 and the oldest file expired,
            // deleting it meets the count too.
            if (excess > 0 || (expireTime != LogConfig.LOG_FILE_EXPIRATION_NEVER
                    && now - entry.lastModified > expireTime)) {
                excess--;
                // A failed delete is only recorded; the file stays and is tried again on the next
                // roll.
                LogDiagnosis.i(TAG, (entry.file.delete() ? "Deleted log file: "
                        : "Cannot delete log file: ") + entry.file);
            }
        }
    }

    private void close() {
        // Safe to call repeatedly: after a close, out is null.
        if (out == null) return;
        try {
            out.close();
        } catch (IOException e) {
            LogDiagnosis.i(TAG, "Cannot close log file " + currentFile + ": " + e);
        }
        // Cleared even when close threw, so the next record never writes to this stream.
        out = null;
    }

    /**
     * Every public level method only picks the level and hands off to log.
     */
    @Override
    public void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    @Override
    public void v(String tag, String msg, Throwable t) {
        log(Log.VERBOSE, tag, msg, t);
    }

    @Override
    public void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    @Override
    public void d(String tag, String msg, Throwable t) {
        log(Log.DEBUG, tag, msg, t);
    }

    @Override
    public void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    @Override
    public void i(String tag, String msg, Throwable t) {
        log(Log.INFO, tag, msg, t);
    }

    @Override
    public void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    /**
     * Throwable-only overloads pass an empty message, not null.
     */
    @Override
    public void w(String tag, Throwable t) {
        log(Log.WARN, tag, "", t);
    }

    @Override
    public void w(String tag, String msg, Throwable t) {
        log(Log.WARN, tag, msg, t);
    }

    @Override
    public void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    @Override
    public void e(String tag, String msg, Throwable t) {
        log(Log.ERROR, tag, msg, t);
    }

    @Override
    public void e(String tag, Throwable t) {
        log(Log.ERROR, tag, "", t);
    }

    @Override
    public void wtf(String tag, String msg) {
        log(Log.ASSERT, tag, msg, null);
    }

    @Override
    public void wtf(String tag, Throwable t) {
        log(Log.ASSERT, tag, "", t);
    }

    @Override
    public void wtf(String tag, String msg, Throwable t) {
        log(Log.ASSERT, tag, msg, t);
    }
}
