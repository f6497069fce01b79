/*
 * Hands out one Logger per module name, all built by createLogger. The static block creates the
 * common logger and seeds the map with it, so getCommon and get("common") share one instance. get
 * reads and fills the map under the class lock.
 */
package kael.tools.log;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kael.tools.log.files.ModuleLogger;

public class LoggerProvider {
    public static final String MODULE_COMMON = "common";


    private static final Logger defaultLogger;

    /**
     * HashMap is not thread-safe, which is why get only touches it inside the synchronized block.
     */
    private static final Map<String, Logger> loggers;
    /**
     * 1 to 128 ASCII letters, digits, underscores or hyphens: "net-io_2" passes, "net.io" fails.
     */
    private static final Pattern modulePattern = Pattern.compile("^[a-zA-Z0-9_-]{1,128}$");

    static {
        defaultLogger = createLogger(MODULE_COMMON);
        loggers = new HashMap<>();
        loggers.put(MODULE_COMMON, defaultLogger);
    }

    /**
     * 获取默认 Logger。
     * <p>此方法始终返回同一个默认实例，适用于不需要区分模块的简单场景。
     * 如需支持模块化日志配置，请使用 {@link #get(String)} 方法获取带模块标识的 Logger。
     *
     * @return 默认的 Logger 实例，非空
     */
    @NonNull
    public static Logger getCommon() {
        return defaultLogger;
    }

    /**
     * 为指定模块创建或获取已缓存的 Logger。
     * <p>同一模块名在应用生命周期内只返回同一个实例。使用的模块名长度需要在1-128之间，且只能包含字母，
     * 数字，-, _。推荐使用 this::getSimpleName 作为模块名。
     *
     * @param module 日志模块名称
     * @return 模块专属的 Logger 实例，非空
     */
    @NonNull
    public static Logger get(@NonNull String module) {
        synchronized (LoggerProvider.class) {
            Logger logger = loggers.get(module);
            if (logger == null) {
                // A null name is not in the map, so it reaches this check and throws
                // NullPointerException.
                Objects.requireNonNull(module);
                if (!modulePattern.matcher(module).matches()) {
                    throw new IllegalArgumentException("Invalid module: " + module);
                }
                // Caching happens only after the name check, so an invalid name never enters the
                // map and throws on every call.
                loggers.put(module, logger = createLogger(module));
            }
            return logger;
        }
    }

    static Logger createLogger(@NonNull String module) {
        return new ModuleLogger(module);
    }
}
