package kael.tools.log;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * 日志系统全局配置类（链式调用构建）
 *
 * <p>通过 {@link Builder} 构建配置实例，支持以下配置项：
 * <ul>
 *   <li>日志输出模式：不输出、仅控制台、仅文件或两者同时输出</li>
 *   <li>Release 模式及 Release 日志级别</li>
 *   <li>日志文件大小限制、数量限制及过期时间</li>
 *   <li>自定义日志文件输出目录</li>
 * </ul>
 *
 * <p>示例用法：
 * <pre>{@code
 * LogConfig config = new LogConfig.Builder()
 *     .setContext(context)
 *     .setLogMode(LogConfig.LOG_BOTH)
 *     .setReleaseLogLevel(Log.WARN)
 *     .setMaxLogFileSize(16 * 1024 * 1024)   // 16 MB
 *     .setMaxLogFileCount(10)
 *     .setLogFileExpireTime(7 * 24 * 60 * 60 * 1000L) // 7 天
 *     .build();
 * logger.setConfig(config);
 * }</pre>
 *
 * 通过 {@link #buildUpon()} 可基于已有配置创建新的 Builder 并调整参数。
 */
public class LogConfig {

    /** 不输出任何日志 */
    public static final int LOG_NONE = 0;
    /** 仅输出到控制台（Logcat） */
    public static final int LOG_CONSOLE = 1;
    /** 仅输出到文件（需要 Context 或日志目录） */
    public static final int LOG_FILE = 2;
    /** 同时输出到控制台和文件 */
    public static final int LOG_BOTH = 3;

    /** 日志文件数量不受限制 */
    public static final int LOG_FILE_COUNT_INFINITE = 0;
    /** 日志文件永不过期 */
    public static final long LOG_FILE_EXPIRATION_NEVER = 0L;

    private final File logFileDirectory;
    /**
     * Application context, or null when none was set.
     */
    private final Context context;

    private final int logMode;
    private final boolean releaseMode;
    private final int releaseLogLevel;
    private final int maxLogFileSize;
    private final int maxLogFileCount;
    private final long logFileExpireTime;

    /**
     * Only Builder.build() calls this, so every instance has passed validation.
     */
    private LogConfig(File logFileDirectory,
                      Context context,
                      int logMode,
                      boolean releaseMode,
                      int releaseLogLevel,
                      int maxLogFileSize,
                      int maxLogFileCount,
                      long logFileExpireTime) {
        this.logFileDirectory = logFileDirectory;
        this.context = context;
        this.logMode = logMode;
        this.releaseMode = releaseMode;
        this.releaseLogLevel = releaseLogLevel;
        this.maxLogFileSize = maxLogFileSize;
        this.maxLogFileCount = maxLogFileCount;
        this.logFileExpireTime = logFileExpireTime;
    }

    public File getLogFileDirectory() {
        return logFileDirectory;
    }

    public Context getContext() {
        return context;
    }

    public int getLogMode() {
        return logMode;
    }

    public boolean isReleaseMode() {
        return releaseMode;
    }

    public int getReleaseLogLevel() {
        return releaseLogLevel;
    }

    public int getMaxLogFileSize() {
        return maxLogFileSize;
    }

    public int getMaxLogFileCount() {
        return maxLogFileCount;
    }

    public long getLogFileExpireTime() {
        return logFileExpireTime;
    }

    /**
     * 基于当前配置创建新的 {@link Builder}，复制所有属性值，便于增量修改。
     *
     * @return 预填充当前配置值的新 Builder 实例
     */
    public Builder buildUpon() {
        // The copied values are already normalized: the context is the application context and the
        // directory is absolute. Calling build() on the result runs every check again, including
        // directory creation.
        return new Builder()
                .setLogFileDirectory(logFileDirectory)
                .setContext(context)
                .setLogMode(logMode)
                .setReleaseMode(releaseMode)
                .setReleaseLogLevel(releaseLogLevel)
                .setMaxLogFileSize(maxLogFileSize)
                .setMaxLogFileCount(maxLogFileCount)
                .setLogFileExpireTime(logFileExpireTime);
    }

    @NonNull
    @Override
    public String toString() {
        // Field labels keep an m prefix that the field names do not have. The context appears
        // through its own toString.
        return "LogConfig{" +
                "mLogFileDirectory=" + logFileDirectory +
                ", mContext=" + context +
                ", mLogMode=" + logMode +
                ", mReleaseMode=" + releaseMode +
                ", mReleaseLogLevel=" + releaseLogLevel +
                ", mMaxLogFileSize=" + maxLogFileSize +
                ", mMaxLogFileCount=" + maxLogFileCount +
                ", mLogFileExpireTime=" + logFileExpireTime +
                '}';
    }

    // ==================== Builder ====================

    /**
     * {@link LogConfig} 的链式构建器。
     * <p>所有 setter 方法返回 Builder 自身以支持链式调用。
     * 调用 {@link #build()} 时会执行参数校验并返回不可变的 LogConfig 实例。
     *
     * <p>默认值：
     * <ul>
     *   <li>logMode = {@link #LOG_CONSOLE}</li>
     *   <li>releaseMode = {@code true}</li>
     *   <li>releaseLogLevel = {@link Log#INFO}</li>
     *   <li>maxLogFileSize = 8 MB</li>
     *   <li>maxLogFileCount = {@link #LOG_FILE_COUNT_INFINITE}（不限制）</li>
     *   <li>logFileExpireTime = {@link #LOG_FILE_EXPIRATION_NEVER}（不过期）</li>
     * </ul>
     */
    public static class Builder {
        /**
         * Builder fields are plain mutable state with no locking.
         */
        private File logFileDirectory = null;
        private Context context = null;

        private int logMode = LOG_CONSOLE;
        private boolean releaseMode = true; // 默认Release模式
        private int releaseLogLevel = Log.INFO;
        /**
         * 8 * 1024 * 1024 = 8,388,608 bytes.
         */
        private int maxLogFileSize = 1024 * 1024 * 8;
        private int maxLogFileCount = LOG_FILE_COUNT_INFINITE;
        private long logFileExpireTime = LOG_FILE_EXPIRATION_NEVER;

        /**
         * 设置自定义日志文件根目录（仅文件日志模式下使用）。
         *
         * @param dir 日志文件目录
         * @return 当前 Builder 实例，支持链式调用
         */
        public Builder setLogFileDirectory(File dir) {
            this.logFileDirectory = dir;
            return this;
        }

        /**
         * 设置应用 Context（日志输出到文件且未设置目录时需要）。
         *
         * @param context 应用 Context 或 Activity Context
         * @return 当前 Builder 实例，支持链式调用
         */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /**
         * 设置日志输出模式。
         * <ul>
         *   <li>{@link #LOG_NONE} — 不输出</li>
         *   <li>{@link #LOG_CONSOLE} — 仅控制台</li>
         *   <li>{@link #LOG_FILE} — 仅文件</li>
         *   <li>{@link #LOG_BOTH} — 两者同时</li>
         * </ul>
         *
         * @param mode 日志输出模式（0 ~ 3）
         * @return 当前 Builder 实例，支持链式调用
         */
        public Builder setLogMode(int mode) {
            this.logMode = mode;
            return this;
        }

        /**
         * 设置是否为 Release 模式。
         *
         * @param releaseMode {@code true} 为 Release 模式，{@code false} 为 Debug 模式
         * @return 当前 Builder 实例，支持链式调用
         */
        public Builder setReleaseMode(boolean releaseMode) {
            this.releaseMode = releaseMode;
            return this;
        }

        /**
         * 设置 Release 模式下的最低日志级别。
         *
         * @param level 最低日志级别（2=VERBOSE, 3=DEBUG, 4=INFO, 5=WARN, 6=ERROR, 7=ASSERT）
         * @return 当前 Builder 实例，支持链式调用
         */
        public Builder setReleaseLogLevel(int level) {
            this.releaseLogLevel = level;
            return this;
        }

        /**
         * 设置单个日志文件的最大大小。
         * <p>默认值为 8 MB，可通过此方法自定义。
         *
         * @param maxFileSize 单个日志文件最大字节数，必须大于 0
         * @return 当前 Builder 实例，支持链式调用
         */
        public Builder setMaxLogFileSize(int maxFileSize) {
            this.maxLogFileSize = maxFileSize;
            return this;
        }

        /**
         * 设置最大日志文件数量。
         * <p>传入 {@link #LOG_FILE_COUNT_INFINITE}（0）表示不限制文件数量。
         *
         * @param maxFileCount 最大日志文件数量，0 表示不限制
         * @return 当前 Builder 实例，支持链式调用
         */
        public Builder setMaxLogFileCount(int maxFileCount) {
            this.maxLogFileCount = maxFileCount;
            return this;
        }

        /**
         * 设置日志文件过期时间（毫秒）。
         * <p>传入 {@link #LOG_FILE_EXPIRATION_NEVER}（0）表示日志文件永不过期。
         *
         * @param expirationTimeInMillis 过期时间（毫秒），0 表示永不过期
         * @return 当前 Builder 实例，支持链式调用
         */
        public Builder setLogFileExpireTime(long expirationTimeInMillis) {
            this.logFileExpireTime = expirationTimeInMillis;
            return this;
        }

        /**
         * 构建不可变的 {@link LogConfig} 实例。
         * <p>构建前会对所有参数进行有效性校验：
         * <ul>
         *   <li>若 logMode 为 {@link #LOG_FILE} 或 {@link #LOG_BOTH}，需要设置日志目录或 Context</li>
         *   <li>创建日志目录并检查可写性</li>
         *   <li>log mode 需要在 LOG_NONE ~ LOG_BOTH 范围内</li>
         *   <li>releaseLogLevel 需要在 Log.Verbose ~ Log.Assert 范围内</li>
         * </ul>
         *
         * @return 不可变的 {@link LogConfig} 实例
         * @throws IllegalArgumentException 如果参数校验失败
         */
        @NonNull
        public LogConfig build() {
            // Only the application context is kept, so a config built from an Activity does not
            // hold that Activity. It is stored even when file logging is off.
            final Context appContext =
                    context != null ? context.getApplicationContext() : null;
            // A relative path is resolved against the working directory once, here, so the stored
            // directory is always absolute or null.
            final File logFileDirectory =
                    this.logFileDirectory != null
                            ? this.logFileDirectory.getAbsoluteFile() : null;

            // File checks run before the mode range check and have side effects: building with
            // LOG_FILE or LOG_BOTH creates the directory on disk. A set directory makes the
            // context optional; with no directory, only a non-null context is required and nothing
            // is created here.
            if (logMode == LOG_FILE || logMode == LOG_BOTH) {
                if (logFileDirectory != null) {
                    // isDirectory comes first because mkdirs returns false for a directory that
                    // already exists. A path that exists as a regular file fails both tests and is
                    // rejected.
                    if (!logFileDirectory.isDirectory() && !logFileDirectory.mkdirs()) {
                        throw new IllegalArgumentException(
                                "Cannot create directory: " + logFileDirectory);
                    }
                    if (!logFileDirectory.canWrite()) {
                        throw new IllegalArgumentException(
                                "Directory not writable: " + logFileDirectory);
                    }
                } else if (appContext == null) {
                    throw new IllegalArgumentException(
                            "Context is required when file logging is enabled");
                }
            }

            if (logMode < LOG_NONE || logMode > LOG_BOTH) {
                throw new IllegalArgumentException("Invalid LogMode: " + logMode);
            }

            // Bounds are Log.VERBOSE (2) and Log.ASSERT (7). The level is checked even when
            // releaseMode is false.
            if (releaseLogLevel < Log.VERBOSE || releaseLogLevel > Log.ASSERT) {
                throw new IllegalArgumentException(
                        "Invalid ReleaseLogLevel: " + releaseLogLevel);
            }

            // Size is an int byte count, so the largest accepted value is Integer.MAX_VALUE, just
            // under 2 GB.
            if (maxLogFileSize <= 0) {
                throw new IllegalArgumentException(
                        "Invalid MaxLogFileSize: " + maxLogFileSize);
            }

            // 0 means unlimited, so only negative counts are rejected.
            if (maxLogFileCount < LOG_FILE_COUNT_INFINITE) {
                throw new IllegalArgumentException(
                        "Invalid MaxLogFileCount: " + maxLogFileCount);
            }

            // The value is a long in milliseconds. For example, 30 days is 30*24*60*60*1000L =
            // 2,592,000,000, which needs the L suffix because it exceeds Integer.MAX_VALUE.
            if (logFileExpireTime < LOG_FILE_EXPIRATION_NEVER) {
                throw new IllegalArgumentException(
                        "Invalid LogFileExpireTime: " + logFileExpireTime);
            }

            return new LogConfig(
                    logFileDirectory, appContext, logMode, releaseMode,
                    releaseLogLevel, maxLogFileSize, maxLogFileCount, logFileExpireTime);
        }

    }
}
