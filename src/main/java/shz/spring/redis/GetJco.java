/*
 * Read operation types, passed as a CacheParam operate, named after Redis read commands.
 */
package shz.spring.redis;

/**
 * 读操作
 */
public enum GetJco {
    GET, HGET, LRANGE, SMEMBERS
}
