/*
 * Mutable settings for one cached operation: its type, key, keys to invalidate, expiry, and how
 * long a null marker lasts. CacheManager reads time and unit together, which is why setTime sets
 * both; unit defaults to seconds.
 */
package shz.core.cache;

import java.util.concurrent.TimeUnit;

/**
 * 缓存参数
 */
public class CacheParam {
    /**
     * 操作类型
     */
    protected Object operate;
    protected String key;
    /**
     * 写操作时一并失效的键的匹配模式
     */
    protected String[] keys;
    /**
     * 写入缓存的过期时间，小于等于0则不过期
     */
    protected long time;
    protected TimeUnit unit = TimeUnit.SECONDS;
    /**
     * 空对象标记的有效秒数
     */
    protected long nullKeySeconds;

    public Object getOperate() {
        return operate;
    }

    public void setOperate(Object operate) {
        this.operate = operate;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String[] getKeys() {
        return keys;
    }

    /**
     * The varargs array itself is stored, not a copy, and setKeys() with no arguments stores an
     * empty array.
     */
    public void setKeys(String... keys) {
        this.keys = keys;
    }

    public long getTime() {
        return time;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    /**
     * The refresh check in CacheManager converts time with this unit, so the two must describe one
     * duration.
     */
    public void setTime(long time, TimeUnit unit) {
        this.time = time;
        this.unit = unit;
    }

    public long getNullKeySeconds() {
        return nullKeySeconds;
    }

    public void setNullKeySeconds(long nullKeySeconds) {
        this.nullKeySeconds = nullKeySeconds;
    }
}
