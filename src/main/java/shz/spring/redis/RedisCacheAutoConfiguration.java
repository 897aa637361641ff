/*
 * Spring Boot configuration that binds RedisProperties and registers a RedisCacheManager and a
 * BeanContainer, each only when the application has not defined its own bean of that type.
 */
package shz.spring.redis;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import shz.spring.BeanContainer;

/**
 * 由spring.redis.*配置创建RedisCacheManager，并登记BeanContainer
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(RedisProperties.class)
public class RedisCacheAutoConfiguration {
    @Bean
    @ConditionalOnMissingBean
    public RedisCacheManager redisCacheManager(RedisProperties properties) {
        return new RedisCacheManager(properties);
    }

    @Bean
    @ConditionalOnMissingBean
    public BeanContainer beanContainer() {
        return new BeanContainer();
    }
}
