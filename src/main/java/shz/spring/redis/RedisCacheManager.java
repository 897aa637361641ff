/*
 * Manages Redis-backed caching for the CacheManager hooks. The constructor turns Spring Boot
 * RedisProperties into one shared Jedis client configuration, and service(db) then lazily builds
 * one RedisTemplate and RedisService per database index. Reads dispatch on the GetJco operation.
 * after() writes non-empty read results back, while writes either shorten the affected keys'
 * lifetime to delaySeconds or delete them. Keys known to be empty are kept in a sorted set scored
 * by insertion time, and possibly empty keys are claimed in a hash.
 */
package shz.spring.redis;

import com.alibaba.fastjson.support.spring.GenericFastJsonRedisSerializer;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.cache.CacheManager;
import shz.core.cache.CacheParam;
import shz.core.cl.ClassLoaderHelp;
import shz.core.msg.ServerFailureMsg;
import shz.spring.BeanContainer;

/**
 * redis缓存管理器
 */
public class RedisCacheManager extends CacheManager {
    /**
     * Services keyed by database index; entries are created once in service(int) and never removed
     * here.
     */
    protected final Map<Integer, RedisService> services;

    protected final RedisProperties properties;

    protected final JedisClientConfiguration clientConfiguration;

    protected final RedisService service;

    public RedisCacheManager(RedisProperties properties) {
        services = new ConcurrentHashMap<>();
        this.properties = properties;

        JedisClientConfiguration.JedisClientConfigurationBuilder builder = JedisClientConfiguration.builder();
        // SSL is enabled if either this flag is set or the url uses the rediss scheme, which is
        // checked further down.
        if (properties.isSsl())
            builder.useSsl();
        if (properties.getTimeout() != null) {
            Duration timeout = properties.getTimeout();
            builder.readTimeout(timeout).connectTimeout(timeout);
        }
        if (NullHelp.nonBlank(properties.getClientName()))
            builder.clientName(properties.getClientName());
        // 仅在存在commons-pool2时启用连接池
        Class<?> cls = ClassLoaderHelp.load("org.apache.commons.pool2.impl.GenericObjectPoolConfig", true);
        if (cls != null) {
            RedisProperties.Jedis jedis = properties.getJedis();
            // Without a Jedis section no pooling is configured at all; with a Jedis section but no
            // pool block, defaultPoolConfig supplies the settings.
            if (jedis != null) {
                RedisProperties.Pool pool = jedis.getPool();
                JedisPoolConfig poolConfig;
                if (pool != null) {
                    poolConfig = new JedisPoolConfig();
                    // Only these settings are copied from the properties, and the two durations
                    // only when set; everything else keeps JedisPoolConfig's own defaults.
                    poolConfig.setMaxTotal(pool.getMaxActive());
                    poolConfig.setMaxIdle(pool.getMaxIdle());
                    poolConfig.setMinIdle(pool.getMinIdle());
                    if (pool.getTimeBetweenEvictionRuns() != null)
                        poolConfig.setTimeBetweenEvictionRunsMillis(pool.getTimeBetweenEvictionRuns().toMillis());
                    if (pool.getMaxWait() != null)
                        poolConfig.setMaxWaitMillis(pool.getMaxWait().toMillis());
                } else {
                    poolConfig = defaultPoolConfig();
                }
                builder.usePooling().poolConfig(poolConfig);
            }
        }
        // The url is parsed here only for its scheme; its host, port and password are applied per
        // database in service(int).
        if (NullHelp.nonBlank(properties.getUrl())) {
            ConnectionInfo connectionInfo = parseUrl(properties.getUrl());
            if (connectionInfo.isUseSsl())
                builder.useSsl();
        }
        clientConfiguration = builder.build();
        // Must come last, because service(int) reads clientConfiguration, which is assigned just
        // above.
        service = service(properties.getDatabase());
    }

    /**
     * At most 18 connections, 8 idle and 1 kept. Borrowers wait without limit when the pool is
     * exhausted. Every 60 s an evictor tests 3 idle connections and evicts any connection idle for
     * 30 minutes, or for 15 minutes while more than the minimum are idle.
     */
    protected JedisPoolConfig defaultPoolConfig() {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMinEvictableIdleTimeMillis(1800000L);
        poolConfig.setNumTestsPerEvictionRun(3);
        poolConfig.setBlockWhenExhausted(true);
        poolConfig.setFairness(false);
        poolConfig.setLifo(true);
        poolConfig.setMaxIdle(8);
        poolConfig.setMaxTotal(18);
        poolConfig.setMaxWaitMillis(-1L);
        poolConfig.setMinIdle(1);
        poolConfig.setSoftMinEvictableIdleTimeMillis(900000L);
        poolConfig.setTestOnBorrow(false);
        poolConfig.setTestOnCreate(false);
        poolConfig.setTestOnReturn(false);
        poolConfig.setTestWhileIdle(true);
        poolConfig.setTimeBetweenEvictionRunsMillis(60000L);
        poolConfig.setJmxEnabled(true);
        return poolConfig;
    }

    protected final ConnectionInfo parseUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            ServerFailureMsg.requireNon(!"redis".equals(scheme) && !"rediss".equals(scheme), "非法url:%s", url);
            boolean useSsl = "rediss".equals(scheme);
            String password = null;
            if (uri.getUserInfo() != null) {
                password = uri.getUserInfo();
                int index = password.indexOf(':');
                if (index >= 0)
                    password = password.substring(index + 1);
            }
            return new ConnectionInfo(uri, useSsl, password);
        } catch (URISyntaxException e) {
            throw PRException.of(e);
        }
    }

    /**
     * getPort() is the standard port 6379 when the URL has no port.
     */
    protected static final class ConnectionInfo {
        private final URI uri;
        private final boolean useSsl;
        private final String password;

        ConnectionInfo(URI uri, boolean useSsl, String password) {
            this.uri = uri;
            this.useSsl = useSsl;
            this.password = password;
        }

        public boolean isUseSsl() {
            return useSsl;
        }

        public String getHostName() {
            return uri.getHost();
        }

        public int getPort() {
            return uri.getPort() < 0 ? Protocol.DEFAULT_PORT : uri.getPort();
        }

        public String getPassword() {
            return password;
        }
    }

    protected final static StringRedisSerializer stringRedisSerializer = new StringRedisSerializer();
    protected final static GenericFastJsonRedisSerializer genericFastJsonRedisSerializer = new GenericFastJsonRedisSerializer();
    /**
     * 空对象key，使用ZSet实现
     */
    private final static String ZSET_NULL_CACHE = "ZSET_NULL_CACHE";
    /**
     * 可能为空对象key，使用Hash实现
     */
    private final static String HASH_POSSIBLE_CACHE = "HASH_POSSIBLE_CACHE";

    /**
     * A negative db means the configured default. The lock-free lookup serves existing entries.
     * The second lookup under the lock keeps two threads asking for a new db from each building a
     * template, so each db gets one connection factory.
     */
    public RedisService service(int db) {
        if (db < 0)
            db = properties.getDatabase();
        RedisService service = services.get(db);
        if (service == null)
            synchronized (this) {
                service = services.get(db);
                if (service == null) {
                    RedisTemplate<String, Object> template = new RedisTemplate<>();
                    RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
                    // A url overrides host, port and password; otherwise the separate properties
                    // are used. The database always comes from db, never from the url path.
                    if (NullHelp.nonBlank(properties.getUrl())) {
                        ConnectionInfo connectionInfo = parseUrl(properties.getUrl());
                        config.setHostName(connectionInfo.getHostName());
                        config.setPort(connectionInfo.getPort());
                        config.setPassword(RedisPassword.of(connectionInfo.getPassword()));
                    } else {
                        config.setHostName(properties.getHost());
                        config.setPort(properties.getPort());
                        config.setPassword(RedisPassword.of(properties.getPassword()));
                    }
                    config.setDatabase(db);

                    JedisConnectionFactory factory = new JedisConnectionFactory(config, clientConfiguration);
                    // The factory and the template are created directly rather than as container
                    // beans, so each needs afterPropertiesSet before use.
                    factory.afterPropertiesSet();
                    template.setConnectionFactory(factory);
                    template.setExposeConnection(true);
                    // Shared by every template: keys and hash keys are stored as plain strings,
                    // values and hash values as fastjson JSON.
                    template.setStringSerializer(stringRedisSerializer);
                    template.setKeySerializer(stringRedisSerializer);
                    template.setValueSerializer(genericFastJsonRedisSerializer);
                    template.setHashKeySerializer(stringRedisSerializer);
                    template.setHashValueSerializer(genericFastJsonRedisSerializer);
                    template.afterPropertiesSet();
                    service = new RedisService(template);
                    services.put(db, service);
                }
            }
        return service;
    }

    public final RedisService service() {
        return service;
    }

    /**
     * Both static lookups return null when BeanContainer holds no RedisCacheManager, and the
     * getTemplate variants pass that null on.
     */
    public static RedisService getService(int db) {
        RedisCacheManager redisCacheManager = BeanContainer.get(RedisCacheManager.class);
        return redisCacheManager == null ? null : redisCacheManager.service(db);
    }

    public static RedisService getService() {
        RedisCacheManager redisCacheManager = BeanContainer.get(RedisCacheManager.class);
        return redisCacheManager == null ? null : redisCacheManager.service;
    }

    public static RedisTemplate<String, Object> getTemplate(int db) {
        RedisService service = getService(db);
        return service == null ? null : service.template;
    }

    public static RedisTemplate<String, Object> getTemplate() {
        RedisService service = getService();
        return service == null ? null : service.template;
    }

    /**
     * Seconds that keys touched by a write are kept before expiring; a value below 2 makes after()
     * delete them at once instead.
     */
    protected int delaySeconds() {
        return 6;
    }

    @Override
    protected final boolean isGet(CacheParam param) {
        return param.getOperate() instanceof GetJco;
    }

    @Override
    protected final boolean isNull(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        RedisTemplate<String, Object> template = service(rcp.db).template;

        // Scores are insertion times in milliseconds, so markers older than getNullKeySeconds are
        // purged first. For example, with 60 seconds at now = 1,000,000 ms, markers scored up to
        // 940,000 are removed. The remaining members are then scanned one by one for an exact
        // match.
        double max = System.currentTimeMillis() - rcp.getNullKeySeconds() * 1000;
        template.opsForZSet().removeRangeByScore(ZSET_NULL_CACHE, 0, max);
        String key = getNullKey(rcp);
        try (Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(ZSET_NULL_CACHE, ScanOptions.NONE)) {
            while (cursor.hasNext())
                if (key.equals(cursor.next().getValue()))
                    return true;
        }
        return false;
    }

    /**
     * Hash entries are tracked per field: key "user" with hashKey "7" gives "user:7", while a
     * blank hashKey gives just the key.
     */
    protected final String getNullKey(RedisCacheParam rcp) {
        return NullHelp.nonBlank(rcp.hashKey) ? rcp.getKey() + ":" + rcp.hashKey : rcp.getKey();
    }

    @Override
    protected final Object get(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        RedisTemplate<String, Object> template = service(rcp.db).template;
        Object response = null;
        // LRANGE 0..-1 and SMEMBERS return the whole list or set; a GetJco constant not listed
        // leaves the result null.
        switch ((GetJco) param.getOperate()) {
            case GET:
                response = template.opsForValue().get(rcp.getKey());
                break;
            case HGET:
                response = template.opsForHash().get(rcp.getKey(), rcp.hashKey);
                break;
            case LRANGE:
                response = template.opsForList().range(rcp.getKey(), 0, -1);
                break;
            case SMEMBERS:
                response = template.opsForSet().members(rcp.getKey());
                break;
        }
        return response;
    }

    @Override
    protected boolean notMatch(CacheParam param) {
        return false;
    }

    @Override
    protected final long ttlMillis(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        return service(rcp.db).ttlMills(param.getKey());
    }

    @Override
    protected final void refresh(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        service(rcp.db).template.expire(rcp.getKey(), rcp.getTime(), rcp.getUnit());
    }

    @Override
    protected final boolean setPossibleNull(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        // putIfAbsent is true only for the call that created the field, so among callers racing on
        // one key just one gets true.
        return service(rcp.db).template.opsForHash().putIfAbsent(HASH_POSSIBLE_CACHE, getNullKey(rcp), 0);
    }

    @Override
    protected final void setNull(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        // Adding an existing member replaces its score, so marking a key again restarts its age
        // for the purge in isNull.
        service(rcp.db).template.opsForZSet().add(ZSET_NULL_CACHE, getNullKey(rcp), System.currentTimeMillis());
    }

    @Override
    protected final void removePossibleNull(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        service(rcp.db).template.opsForHash().delete(HASH_POSSIBLE_CACHE, getNullKey(rcp));
    }

    @Override
    protected final void after(CacheParam param, Object response) {
        if (isGet(param)) {
            // Responses that NullHelp.isEmpty flags are not written back, so nothing is cached for
            // them here.
            if (NullHelp.isEmpty(response))
                return;
            RedisCacheParam rcp = (RedisCacheParam) param;
            RedisTemplate<String, Object> template = service(rcp.db).template;
            switch ((GetJco) rcp.getOperate()) {
                case GET:
                    template.opsForValue().set(rcp.getKey(), response);
                    break;
                case HGET:
                    template.opsForHash().put(rcp.getKey(), rcp.hashKey, response);
                    break;
                case LRANGE:
                    // The old key is deleted first because rightPushAll appends and set add
                    // merges, which would otherwise mix stale elements with fresh ones.
                    template.delete(rcp.getKey());
                    template.opsForList().rightPushAll(rcp.getKey(), ((Collection<?>) response).toArray());
                    break;
                case SMEMBERS:
                    template.delete(rcp.getKey());
                    template.opsForSet().add(rcp.getKey(), ((Collection<?>) response).parallelStream().toArray());
                    break;
                default:
                    return;
            }
            // With a non-positive time no expiry is set; for GET the plain set also drops any
            // earlier expiry, so the value stays until removed.
            if (rcp.getTime() > 0)
                template.expire(rcp.getKey(), rcp.getTime(), rcp.getUnit());
        } else {
            RedisCacheParam rcp = (RedisCacheParam) param;
            int delaySeconds = delaySeconds();
            // With the default 6, the written key and every key found for each non-blank pattern
            // in getKeys expire in 6 seconds instead of being removed now. For a hash operation
            // the whole key expires, not just the field.
            if (delaySeconds >= 2) {
                RedisService service = service(rcp.db);
                RedisTemplate<String, Object> template = service.template;
                template.expire(rcp.getKey(), delaySeconds, TimeUnit.SECONDS);
                if (NullHelp.nonEmpty(rcp.getKeys()))
                    Arrays.stream(rcp.getKeys())
                            .filter(NullHelp::nonBlank)
                            .map(regex -> service.scanKeys(regex, 10))
                            .filter(NullHelp::nonEmpty)
                            .flatMap(Collection::stream)
                            .forEach(key -> template.expire(key, delaySeconds, TimeUnit.SECONDS));
            } else {
                delete(rcp);
            }
        }
    }

    /**
     * Removes the key (DEL) or one hash field (HDEL), then deletes keys matching getKeys via
     * delByRegex; any other DelJco constant returns before that pattern step.
     */
    private void delete(RedisCacheParam rcp) {
        RedisTemplate<String, Object> template = service(rcp.db).template;
        switch ((DelJco) rcp.getOperate()) {
            case DEL:
                template.delete(rcp.getKey());
                break;
            case HDEL:
                template.opsForHash().delete(rcp.getKey(), rcp.hashKey);
                break;
            default:
                return;
        }
        if (NullHelp.nonEmpty(rcp.getKeys()))
            service(rcp.db).delByRegex(rcp.getKeys());
    }
}
