/*
 * Keeps verification values as Redis string keys through the default-database template from
 * RedisCacheManager, which is assigned only once BeanContainer runs the constructor's callback.
 */
package shz.spring.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

import shz.core.verify.AbstractVerifyManager;
import shz.core.verify.Verifiable;
import shz.spring.BeanContainer;

public abstract class RedisVerifyManager<T extends Verifiable<String, Object>> extends AbstractVerifyManager<String, Object, T> {
    protected RedisTemplate<String, Object> template;

    protected RedisVerifyManager() {
        BeanContainer.set(unused -> template = RedisCacheManager.getTemplate());
    }

    @Override
    protected final void put(String key, Object value, int expireSeconds) {
        // Value and expiry are written together, so each stored value lapses expireSeconds after
        // its latest put.
        template.opsForValue().set(key, value, expireSeconds, TimeUnit.SECONDS);
    }

    @Override
    protected final Object get(String key) {
        return template.opsForValue().get(key);
    }

    @Override
    protected final void delete(String key) {
        template.delete(key);
    }
}
