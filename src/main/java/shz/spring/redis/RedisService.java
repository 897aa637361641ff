/*
 * Thin wrapper over one RedisTemplate that reports remaining time-to-live, lists keys with SCAN,
 * and deletes keys by pattern using that listing.
 */
package shz.spring.redis;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;

import shz.core.NullHelp;

/**
 * 单个数据库的操作
 */
public class RedisService {
    protected final RedisTemplate<String, Object> template;

    public RedisService(RedisTemplate<String, Object> template) {
        this.template = template;
    }

    /**
     * 剩余毫秒数，同PTTL：不存在为-2，不过期为-1
     */
    public long ttlMills(String key) {
        return template.getExpire(key, TimeUnit.MILLISECONDS);
    }

    /**
     * 以SCAN MATCH获取匹配pattern的所有键
     */
    public Set<String> scanKeys(String pattern, int count) {
        Set<String> keys = new HashSet<>();
        // SCAN walks the keyspace in batches; the set absorbs keys SCAN may return more than once,
        // and try-with-resources closes the cursor.
        try (Cursor<String> cursor = template.scan(ScanOptions.scanOptions().match(pattern).count(count).build())) {
            cursor.forEachRemaining(keys::add);
        }
        return keys;
    }

    public void delByRegex(String... patterns) {
        for (String pattern : patterns)
            if (NullHelp.nonBlank(pattern))
                template.delete(scanKeys(pattern, 10));
    }
}
