/*
 * Integration tests for RedisCacheManager against a live Redis. They cover per-database templates
 * and services, connecting by URL, cache hits and expiry refresh, null markers, delayed and
 * immediate invalidation, and repeated reads. Each test first deletes the test: keys and the two
 * fixed keys so that results don't carry over between tests.
 */
package shz.spring.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

import shz.core.PRException;

@SpringBootTest(classes = TestApplication.class)
class RedisCacheManagerTest {
    @Autowired
    RedisCacheManager manager;

    @Autowired
    RedisProperties properties;

    RedisTemplate<String, Object> template;

    @BeforeEach
    void clean() {
        template = RedisCacheManager.getTemplate();
        template.delete(template.keys("test:*"));
        // Both fixed keys fall outside the test: pattern, so they are deleted by name.
        template.delete(Arrays.asList("ZSET_NULL_CACHE", "HASH_POSSIBLE_CACHE"));
    }

    /**
     * Only operate and key are set; time stays 0, so reads are cached without expiry unless a test
     * calls setTime.
     */
    static RedisCacheParam param(Object operate, String key) {
        RedisCacheParam param = new RedisCacheParam();
        param.setOperate(operate);
        param.setKey(key);
        return param;
    }

    @Test
    void templatesPerDatabase() {
        template.opsForValue().set("test:db", "zero");
        // Database 1 has its own template, so writing the same key there must leave database 0's
        // value intact.
        RedisTemplate<String, Object> other = RedisCacheManager.getTemplate(1);
        other.opsForValue().set("test:db", "one");
        assertEquals("zero", template.opsForValue().get("test:db"));
        assertEquals("one", other.opsForValue().get("test:db"));
        other.delete("test:db");
        // A negative index selects the configured database, so service() and service(-1) return
        // the same instance, and services for other indexes are reused as well.
        assertSame(manager.service(), manager.service(-1));
        assertSame(RedisCacheManager.getService(1), manager.service(1));
    }

    @Test
    void urlConnectsAndOtherSchemesAreRefused() {
        RedisProperties byUrl = new RedisProperties();
        byUrl.setUrl("redis://" + properties.getHost() + ":" + properties.getPort());
        // A URL built from the running server's host and port must reach the same data as the
        // autowired properties.
        new RedisCacheManager(byUrl).service().template.opsForValue().set("test:url", "u");
        assertEquals("u", template.opsForValue().get("test:url"));
        // Without a port the standard port 6379 is used.
        byUrl.setUrl("redis://" + properties.getHost());
        assertEquals("u", new RedisCacheManager(byUrl).service().template.opsForValue().get("test:url"));

        // An http URL is rejected with a PRException whose message ends with that URL.
        byUrl.setUrl("http://" + properties.getHost() + ":" + properties.getPort());
        PRException e = assertThrows(PRException.class, () -> new RedisCacheManager(byUrl));
        assertTrue(e.getMessage().endsWith(byUrl.getUrl()));
    }

    @Test
    void cachedReadsComeFromRedisAndRefreshTheirExpiry() {
        RedisCacheParam param = param(GetJco.GET, "test:get");
        // With a 60 s expiry, the refresh threshold is 30000 ms.
        param.setTime(60, TimeUnit.SECONDS);
        assertEquals("v", manager.execute(param, () -> "v"));
        assertTrue(manager.service().ttlMills("test:get") > 55000);
        // Cutting the TTL to 10 s puts it below half of 60 s, so the next hit must refresh it back
        // above 55 s without running the loader.
        template.expire("test:get", 10, TimeUnit.SECONDS);
        assertEquals("v", manager.execute(param, () -> fail("loader ran on a hit")));
        assertTrue(manager.service().ttlMills("test:get") > 55000);

        // Without setTime, time is 0, so the list is stored without expiry, the refresh check is
        // skipped, and PTTL reports -1.
        RedisCacheParam list = param(GetJco.LRANGE, "test:list");
        List<String> values = Arrays.asList("a", "b");
        assertEquals(values, manager.execute(list, () -> values));
        assertEquals(values, manager.execute(list, () -> fail("loader ran on a hit")));
        assertEquals(-1, manager.service().ttlMills("test:list"));
    }

    @Test
    void emptyResultsLeaveNullMarkersUntilTheyExpire() throws InterruptedException {
        // With nullKeySeconds 1, the first empty load sets the possibly-null mark, the second
        // finds it and sets the null marker, and the third returns null through isNull without
        // loading, hence 2 loads.
        RedisCacheParam param = param(GetJco.HGET, "test:user");
        param.setHashKey("name");
        param.setNullKeySeconds(1);
        AtomicInteger loads = new AtomicInteger();
        Supplier<String> loader = () -> {
            loads.incrementAndGet();
            return null;
        };
        for (int i = 0; i < 3; i++)
            assertNull(manager.execute(param, loader));
        assertEquals(2, loads.get());

        // After 1.1 s the one-second null marker has lapsed, so the next call runs the loader
        // again.
        Thread.sleep(1100);
        assertNull(manager.execute(param, loader));
        assertEquals(3, loads.get());
    }

    @Test
    void writesExpireTheKeyAndMatchingKeysAfterTheDelay() {
        template.opsForValue().set("test:del", "v");
        template.opsForValue().set("test:del:1", "v");
        RedisCacheParam param = param(DelJco.DEL, "test:del");
        param.setKeys("test:del:*");
        assertEquals("done", manager.execute(param, () -> "done"));
        for (String key : Arrays.asList("test:del", "test:del:1")) {
            long ttl = manager.service().ttlMills(key);
            assertTrue(ttl > 0 && ttl <= 6000, key + " ttl " + ttl);
        }
    }

    @Test
    void shortDelayDeletesAtOnceAndHdelOneField() {
        // Overriding delaySeconds to 0 makes invalidation delete keys immediately.
        RedisCacheManager immediate = new RedisCacheManager(properties) {
            @Override
            protected int delaySeconds() {
                return 0;
            }
        };
        template.opsForHash().put("test:hash", "a", 1);
        template.opsForHash().put("test:hash", "b", 2);
        template.opsForValue().set("test:hash:1", "v");
        // HDEL with a hash key removes only field a and leaves b, while keys matching the pattern
        // are deleted outright.
        RedisCacheParam param = param(DelJco.HDEL, "test:hash");
        param.setHashKey("a");
        param.setKeys("test:hash:*");
        immediate.execute(param, () -> null);
        assertFalse(template.opsForHash().hasKey("test:hash", "a"));
        assertTrue(template.opsForHash().hasKey("test:hash", "b"));
        assertFalse(template.hasKey("test:hash:1"));

        // DEL without a hash key removes the whole hash.
        immediate.execute(param(DelJco.DEL, "test:hash"), () -> null);
        assertFalse(template.hasKey("test:hash"));
    }

    @Test
    void readsPastThePoolSizeAllAnswer() {
        // Twenty reads in a row, the first loading and caching and the rest hitting, must each
        // return "v".
        RedisCacheParam param = param(GetJco.GET, "test:many");
        for (int i = 0; i < 20; i++)
            assertEquals("v", manager.execute(param, () -> "v"));
    }
}
