/*
 * Uses a Redis list as a work queue for an Acceptor subclass. offer appends items at the tail.
 * acceptable reports whether the list holds anything, and execute pops the head and hands a
 * non-null item to the subclass's execute(T), so items leave in the order they were pushed. All
 * calls go through the default-database template from RedisCacheManager.
 */
package shz.spring.redis;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

import shz.core.Help;
import shz.core.NullHelp;
import shz.core.accept.Acceptor;
import shz.spring.BeanContainer;

/**
 * 基于Redis实现
 */
public abstract class RedisAcceptor<T> extends Acceptor<T> {
    /**
     * Assigned only inside the callback handed to BeanContainer.set, so every Redis call here
     * needs that callback to have run first.
     */
    protected RedisTemplate<String, Object> template;

    protected final String redisKey;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected RedisAcceptor(String threadName) {
        super(threadName);
        // getClass() yields the runtime subclass, so each concrete subclass gets its own list key;
        // subclasses with the same simple name in different packages share one list.
        redisKey = "LIST:" + Help.humpToUnderlineUpperCase(getClass().getSimpleName());
        BeanContainer.set(unused -> template = RedisCacheManager.getTemplate());
    }

    protected RedisAcceptor() {
        redisKey = "LIST:" + Help.humpToUnderlineUpperCase(getClass().getSimpleName());
        BeanContainer.set(unused -> template = RedisCacheManager.getTemplate());
    }

    @Override
    protected boolean acceptable() {
        Long size = template.opsForList().size(redisKey);
        return size != null && size > 0;
    }

    @Override
    protected void log(Throwable cause) {
        log.error(cause.getMessage(), cause);
    }

    @Override
    protected void execute() {
        // leftPop yields null when the list is empty, for instance if it emptied after acceptable
        // was checked, so that case is skipped.
        T t = (T) template.opsForList().leftPop(redisKey);
        if (t != null)
            execute(t);
    }

    /**
     * 数据执行
     *
     * @param data 数据
     */
    protected abstract void execute(T data);

    /**
     * 数据提供
     *
     * @param t 数据
     * @return 提供成功则返回{@code true}
     */
    protected boolean offer(T t) {
        if (t == null)
            return false;
        // rightPush returns the list length after the push, so any positive value means the item
        // was stored.
        Long n = template.opsForList().rightPush(redisKey, t);
        return n != null && n > 0;
    }

    /**
     * 数据提供
     *
     * @param dataset 数据
     * @return 提供成功则返回{@code true}
     */
    protected boolean offer(Collection<T> dataset) {
        if (NullHelp.isEmpty(dataset))
            return false;
        Long n = template.opsForList().rightPushAll(redisKey, dataset.toArray());
        return n != null && n > 0;
    }
}
