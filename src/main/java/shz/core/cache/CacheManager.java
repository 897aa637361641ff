/*
 * Template method for cache-aside access that routes each execute call through subclass hooks.
 * Calls that don't match go straight to the loader, and writes run the loader and then after.
 * Reads serve a non-empty cached value or else load and cache a non-empty result. An empty load is
 * first marked as possibly null and marked null on a repeat, after which reads return null without
 * loading.
 */
package shz.core.cache;

import java.util.function.Supplier;

import shz.core.NullHelp;

/**
 * 缓存管理器，读操作先查缓存，写操作执行后使缓存失效
 */
public abstract class CacheManager {
    /**
     * 执行操作
     *
     * @param param  缓存参数
     * @param loader 实际的读或写，如查询数据库
     * @return 缓存或loader的结果
     */
    @SuppressWarnings("unchecked")
    public final <T> T execute(CacheParam param, Supplier<T> loader) {
        if (notMatch(param))
            return loader.get();
        // On writes, after receives the loader's result only once the loader has finished.
        if (!isGet(param)) {
            T result = loader.get();
            after(param, result);
            return result;
        }
        if (isNull(param))
            return null;
        Object cached = get(param);
        if (NullHelp.nonEmpty(cached)) {
            // 剩余时间不足配置时间的一半时刷新过期时间
            if (param.getTime() > 0 && ttlMillis(param) < param.getUnit().toMillis(param.getTime()) / 2)
                refresh(param);
            return (T) cached;
        }
        T result = loader.get();
        if (NullHelp.nonEmpty(result)) {
            removePossibleNull(param);
            after(param, result);
        } else if (!setPossibleNull(param)) {
            // 第二次得到空结果才标记为空对象
            setNull(param);
            removePossibleNull(param);
        }
        return result;
    }

    protected abstract boolean isGet(CacheParam param);

    protected abstract boolean isNull(CacheParam param);

    protected abstract Object get(CacheParam param);

    protected abstract boolean notMatch(CacheParam param);

    protected abstract long ttlMillis(CacheParam param);

    protected abstract void refresh(CacheParam param);

    protected abstract boolean setPossibleNull(CacheParam param);

    protected abstract void setNull(CacheParam param);

    protected abstract void removePossibleNull(CacheParam param);

    protected abstract void after(CacheParam param, Object response);
}
