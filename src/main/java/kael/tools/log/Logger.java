/*
 * Defines the logging contract: a config setter and getter, and per-level methods that take a tag
 * plus a message, a throwable or both. Loggers come from LoggerProvider, which the deprecated
 * Factory also calls.
 */
package kael.tools.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public interface Logger {

    /**
     * The getter below returns the config set here.
     */
    void setConfig(@NonNull LogConfig config);

    /**
     * 获取当前日志配置（不可变的配置记录）。
     * <p>可用于调试或展示当前日志系统的配置状态。
     *
     * @return 当前配置，非空
     */
    @NonNull
    LogConfig getConfig();

    /**
     * Nullable, so callers must handle the case where no directory was resolved.
     */
    @Nullable
    File getResolvedLogFileDirectory();

    void v(String tag, String msg);

    void v(String tag, String msg, Throwable t);

    void d(String tag, String msg);

    void d(String tag, String msg, Throwable t);

    void i(String tag, String msg);

    void i(String tag, String msg, Throwable t);

    void w(String tag, String msg);

    /**
     * w, e and wtf also accept a throwable with no message; v, d and i do not.
     */
    void w(String tag, Throwable t);

    void w(String tag, String msg, Throwable t);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable t);

    void e(String tag, Throwable t);

    void wtf(String tag, String msg);

    void wtf(String tag, Throwable t);

    void wtf(String tag, String msg, Throwable t);

    /**
     * Logger 实例的工厂类。
     * <p>提供创建特定模块日志记录器的方法。
     *
     * @deprecated 请使用统一入口 {@link LoggerProvider}
     */
    @Deprecated
    class Factory {

        /**
         * 为指定模块创建新的 Logger 实例。
         * <p>每次调用都会创建新实例，不做缓存，也不校验模块名。
         *
         * @param module 日志模块名称
         * @return 模块专属的 Logger 实例，非空
         */
        public static Logger create(@NonNull String module) {
            // Calls createLogger directly, unlike LoggerProvider.get, so each module name gets a
            // new instance every time.
            return LoggerProvider.createLogger(module);
        }
    }

}
