/*
 * Redis-specific cache parameters that add a database index and a hash field used by hash
 * operations.
 */
package shz.spring.redis;

import shz.core.cache.CacheParam;

public class RedisCacheParam extends CacheParam {
    /**
     * 数据库，负数则为配置的数据库
     */
    protected int db = -1;
    protected String hashKey;

    public void setDb(int db) {
        this.db = db;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }
}
