/*
 * Robolectric tests drive loggers from LoggerProvider and Logger.Factory and check two outputs:
 * Logcat entries captured by ShadowLog, and .log files written under a TemporaryFolder or the
 * app's own folders. Each test sets its own config and uses its own module name, then asserts on
 * the level gate, the line format, file rotation and pruning, directory resolution, diagnosis
 * records and config validation. Files are sorted by name, which for the logger's stamped names is
 * the order they were started, so the last entry is the newest.
 */
package kael.tools.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /**
     * Milliseconds in a day, 86,400,000; used as the expiry and to age a file past it.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sorted by name, which for the logger's stamped names is start order; throws if dir does not
     * exist, since listFiles then gives null.
     */
    private static File[] logFiles(File dir) {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".log"));
        Arrays.sort(files);
        return files;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void defaultConfigLogsInfoAndAboveToLogcat() {
        // The default config is expected to pass INFO and above to Logcat and drop DEBUG.
        Logger logger = LoggerProvider.get("console");
        logger.d("Tag", "dropped");
        logger.i("Tag", "hello");
        // Logs an empty message, so the check goes through the attached throwable.
        logger.e("Tag", new IllegalStateException("boom"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tag");
        assertEquals(2, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("hello", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        // Only two entries: the debug record was dropped by the gate.
        assertEquals("boom", logs.get(1).throwable.getMessage());
    }

    @Test
    public void bothModeWritesLinesToFileAndLogcat() throws IOException {
        File root = tmp.newFolder();
        Logger logger = LoggerProvider.get("both");
        logger.setConfig(new LogConfig.Builder().setLogFileDirectory(root)
                .setLogMode(LogConfig.LOG_BOTH).setReleaseMode(false).build());
        logger.d("Tag", "first");
        logger.w("Tag", "second", new RuntimeException("boom"));

        assertEquals(new File(root, "both"), logger.getResolvedLogFileDirectory());
        File[] files = logFiles(new File(root, "both"));
        assertEquals(1, files.length);
        String[] lines = read(files[0]).split("\n");
        assertTrue(lines[0], lines[0].matches(
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} D Tag: first"));
        assertTrue(lines[1], lines[1].endsWith(" W Tag: second"));
        // The first stack-trace line is the exception's toString.
        assertEquals("java.lang.RuntimeException: boom", lines[2]);
        assertEquals(2, ShadowLog.getLogsForTag("Tag").size());
    }

    @Test
    public void rotationKeepsCountAndDeletesExpiredFiles() throws IOException {
        File root = tmp.newFolder();
        File moduleDir = new File(root, "rotation");
        assertTrue(moduleDir.mkdirs());
        File stale = new File(moduleDir, "stale.log");
        assertTrue(stale.createNewFile());
        // Two days old, so past the one-day expiry set below.
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 2 * DAY));

        Logger logger = LoggerProvider.get("rotation");
        logger.setConfig(new LogConfig.Builder().setLogFileDirectory(root)
                .setLogMode(LogConfig.LOG_BOTH).setReleaseMode(false)
                .setMaxLogFileSize(1024).setMaxLogFileCount(3).setLogFileExpireTime(DAY).build());
        logger.v("Rotation", "line 0");
        // The first record starts a file, and the pruning that follows deletes stale.log by age
        // alone, since the count gives 1 + 1 - 3 = -1.
        assertFalse(stale.exists());
        for (int i = 1; i < 300; i++) {
            logger.v("Rotation", "line " + i);
        }

        File[] files = logFiles(moduleDir);
        assertEquals(3, files.length);
        for (File file : files) {
            // Rolling happens before a write would pass the limit, so no file ends up over 1024
            // bytes.
            assertTrue(file + " is " + file.length(), file.length() <= 1024);
        }
        // The last file by name is the newest, so it ends with the last record.
        assertTrue(read(files[2]).endsWith(" V Rotation: line 299\n"));
        // File rotation does not affect Logcat: every record reaches it.
        assertEquals(300, ShadowLog.getLogsForTag("Rotation").size());

        // A record larger than the limit is still written, alone in its own file.
        char[] big = new char[2000];
        Arrays.fill(big, 'x');
        logger.i("Rotation", new String(big));
        files = logFiles(moduleDir);
        // The big record opens a fourth file and pruning removes the oldest, leaving three.
        assertEquals(3, files.length);
        // The single match shows the oversized record sits alone in the newest file.
        assertTrue(read(files[2]).matches("[^\n]+ I Rotation: x{2000}\n"));
    }

    @Test
    public void contextOnlyWritesUnderAppFilesDir() throws IOException {
        Logger logger = LoggerProvider.get("app");
        logger.setConfig(new LogConfig.Builder().setContext(context)
                .setLogMode(LogConfig.LOG_FILE).build());
        logger.i("Tag", "to file");

        File dir = new File(new File(context.getFilesDir(), "kael-log"), "app");
        // Resolved under getFilesDir, so external storage is not reported mounted at this point.
        assertEquals(dir, logger.getResolvedLogFileDirectory());
        assertTrue(read(logFiles(dir)[0]).endsWith(" I Tag: to file\n"));
        // LOG_FILE sends nothing to Logcat.
        assertTrue(ShadowLog.getLogsForTag("Tag").isEmpty());

        // With external storage reported mounted, the same config resolves under
        // getExternalFilesDir instead.
        ShadowEnvironment.setExternalStorageState("mounted");
        assertEquals(new File(new File(context.getExternalFilesDir(null), "kael-log"), "app"),
                logger.getResolvedLogFileDirectory());
        logger.setConfig(new LogConfig.Builder().build());
        // With neither a directory nor a context there is no folder to resolve.
        assertNull(logger.getResolvedLogFileDirectory());
    }

    @Test
    public void diagnosisRecordsFileEventsAndWriteErrors() throws IOException {
        // Enabled so file events and write errors are recorded under the cache folder read below.
        LogDiagnosis.enable(context);
        File root = tmp.newFolder();
        Logger logger = LoggerProvider.get("diagnosed");
        logger.setConfig(new LogConfig.Builder().setLogFileDirectory(root)
                .setLogMode(LogConfig.LOG_FILE).setMaxLogFileSize(10).setMaxLogFileCount(1)
                .build());
        logger.i("Tag", "one");
        logger.i("Tag", "two");
        // The module folder can no longer be made: the error is recorded, not thrown.
        File moduleDir = new File(root, "diagnosed");
        for (File file : logFiles(moduleDir)) {
            assertTrue(file.delete());
        }
        // A regular file now takes the folder's place, so mkdirs fails on the next record.
        assertTrue(moduleDir.delete() && moduleDir.createNewFile());
        // The failure is recorded rather than thrown to the caller.
        logger.i("Tag", "three");

        File[] records = new File(context.getCacheDir(), "kael-log-diagnosis").listFiles();
        // Reads only the first diagnosis file found.
        String diagnosis = read(records[0]);
        // File paths begin with the module folder's path, so contains matches these messages.
        assertTrue(diagnosis, diagnosis.contains("New log file: " + moduleDir));
        assertTrue(diagnosis, diagnosis.contains("Deleted log file: " + moduleDir));
        assertTrue(diagnosis, diagnosis.contains("Cannot create directory: " + moduleDir));
    }

    @Test
    public void newConfigIsFollowedFromTheNextRecord() throws IOException {
        File first = tmp.newFolder();
        File second = tmp.newFolder();
        Logger logger = LoggerProvider.get("moving");
        logger.setConfig(new LogConfig.Builder().setLogFileDirectory(first)
                .setLogMode(LogConfig.LOG_FILE).build());
        logger.i("Tag", "one");
        // buildUpon keeps the other settings; only the folder changes, so the next record opens a
        // file under second.
        logger.setConfig(logger.getConfig().buildUpon().setLogFileDirectory(second).build());
        logger.i("Tag", "two");
        logger.setConfig(logger.getConfig().buildUpon().setLogMode(LogConfig.LOG_CONSOLE).build());
        // Console only now: "three" goes just to Logcat, and the earlier file-only records never
        // did, so one entry is expected.
        logger.i("Tag", "three");

        assertTrue(read(logFiles(new File(first, "moving"))[0]).endsWith(" I Tag: one\n"));
        assertTrue(read(logFiles(new File(second, "moving"))[0]).endsWith(" I Tag: two\n"));
        assertEquals(1, ShadowLog.getLogsForTag("Tag").size());
    }

    @Test
    public void levelGateFollowsModeAndReleaseLevel() {
        // Factory.create gives a fresh logger each time, unlike LoggerProvider.get.
        Logger logger = Logger.Factory.create("gate");
        // Release mode is on by default here: INFO (4) is below WARN (5) and dropped, while WARN
        // and ASSERT pass.
        logger.setConfig(new LogConfig.Builder().setReleaseLogLevel(Log.WARN).build());
        logger.i("Gate", "dropped");
        logger.w("Gate", "warn");
        logger.wtf("Gate", "assert");
        // Outside release mode the release level is ignored, so even VERBOSE passes under ASSERT.
        logger.setConfig(new LogConfig.Builder().setReleaseMode(false)
                .setReleaseLogLevel(Log.ASSERT).build());
        logger.v("Gate", "verbose");
        logger.setConfig(new LogConfig.Builder().setLogMode(LogConfig.LOG_NONE).build());
        // LOG_NONE drops everything, even an assert.
        logger.wtf("Gate", "none");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Gate");
        assertEquals(3, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals(Log.ASSERT, logs.get(1).type);
        assertEquals(Log.VERBOSE, logs.get(2).type);
    }

    @Test
    public void builderRejectsInvalidValues() throws IOException {
        File regularFile = tmp.newFile();
        // Each builder breaks one rule: a mode or level out of range, a zero size, a negative
        // count or expiry, file mode with no place to write, or a directory that is a regular
        // file.
        List<LogConfig.Builder> invalid = Arrays.asList(
                new LogConfig.Builder().setLogMode(LogConfig.LOG_BOTH + 1),
                new LogConfig.Builder().setLogMode(LogConfig.LOG_NONE - 1),
                new LogConfig.Builder().setReleaseLogLevel(Log.VERBOSE - 1),
                new LogConfig.Builder().setReleaseLogLevel(Log.ASSERT + 1),
                new LogConfig.Builder().setMaxLogFileSize(0),
                new LogConfig.Builder().setMaxLogFileCount(-1),
                new LogConfig.Builder().setLogFileExpireTime(-1),
                new LogConfig.Builder().setLogMode(LogConfig.LOG_FILE),
                new LogConfig.Builder().setLogMode(LogConfig.LOG_BOTH)
                        .setLogFileDirectory(regularFile));
        for (LogConfig.Builder builder : invalid) {
            assertThrows(IllegalArgumentException.class, builder::build);
        }
        File created = new File(tmp.getRoot(), "made/here");
        // Building is expected to create the missing folder, parents included.
        new LogConfig.Builder().setLogMode(LogConfig.LOG_FILE).setLogFileDirectory(created).build();
        assertTrue(created.isDirectory());
    }

    @Test
    public void moduleNamesAreChecked() {
        // The common logger and any other name give one shared instance per name.
        assertSame(LoggerProvider.getCommon(), LoggerProvider.get(LoggerProvider.MODULE_COMMON));
        assertSame(LoggerProvider.get("net-io_2"), LoggerProvider.get("net-io_2"));
        char[] longName = new char[129];
        Arrays.fill(longName, 'a');
        // A dot, an empty name and a 129-character name are all expected to be rejected.
        for (String module : Arrays.asList("a.b", "", new String(longName))) {
            assertThrows(IllegalArgumentException.class, () -> LoggerProvider.get(module));
        }
        assertThrows(NullPointerException.class, () -> LoggerProvider.get(null));
        // Factory.create accepts a name get rejects and returns a new instance each call.
        assertNotSame(Logger.Factory.create("a.b"), Logger.Factory.create("a.b"));
    }
}
