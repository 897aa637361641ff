package shz.spring.redis;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * An application that only adds the library; the auto-configuration does the rest.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApplication {
    @Bean
    RedisAcceptorTest.OrderAcceptor orderAcceptor() {
        return new RedisAcceptorTest.OrderAcceptor();
    }

    @Bean
    RedisVerifyManagerTest.CodeVerifyManager codeVerifyManager() {
        return new RedisVerifyManagerTest.CodeVerifyManager();
    }
}
