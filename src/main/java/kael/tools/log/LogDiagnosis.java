/*
 * Appends timestamped diagnostic lines to one file per day and process, kept under the external
 * cache directory when external storage is mounted and otherwise under the internal cache. The
 * static writer is shared by both methods: i writes nothing until enable has opened it, and
 * nothing at all if opening failed.
 */
package kael.tools.log;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogDiagnosis {
    private static Writer writer;

    public synchronized static void enable(Context context) {
        // A second call keeps the file already open, so a later context is ignored.
        if (writer != null) return;
        try {
            int pid = android.os.Process.myPid();
            String date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
            File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                    context.getExternalCacheDir() : context.getCacheDir();
            File dir = new File(base, "kael-log-diagnosis");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            // Append mode lets a repeated open in the same process and day continue the existing
            // file.
            writer = new FileWriter(new File(dir, "debug-" + date + '-' + pid + ".log"), true);
        } catch (IOException e) {
            writer = null;
        }
    }

    public static void i(String tag, String message) {
        if (writer != null) {
            String ts = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ", Locale.getDefault()).format(new Date());
            String record = ts + tag + ": " + message + '\n';
            try {
                writer.write(record);
                // Flushing after each record puts it on disk without anything ever closing the
                // writer.
                writer.flush();
            } catch (IOException ignored) {
            }
        }
    }
}
