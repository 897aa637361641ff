/*
 * Write operation types, passed as a CacheParam operate, named after Redis delete commands.
 */
package shz.spring.redis;

/**
 * 写操作，执行后使缓存失效
 */
public enum DelJco {
    DEL, HDEL
}
