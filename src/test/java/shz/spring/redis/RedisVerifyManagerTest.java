/*
 * Integration test for a RedisVerifyManager subclass. A wrong code fails and keeps the entry, the
 * right code passes once and is then gone, and a code saved for one second fails after it expires.
 */
package shz.spring.redis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import shz.core.verify.Verifiable;

@SpringBootTest(classes = TestApplication.class)
class RedisVerifyManagerTest {
    static class Code implements Verifiable<String, Object> {
        final String key;
        final Object value;

        Code(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Object getValue() {
            return value;
        }
    }

    /**
     * The body is empty because the storage hooks come from RedisVerifyManager; TestApplication
     * registers it as a bean.
     */
    static class CodeVerifyManager extends RedisVerifyManager<Code> {
    }

    @Autowired
    CodeVerifyManager manager;

    @Test
    void codesMatchOnceAndExpire() throws InterruptedException {
        manager.save(new Code("test:code", "1234"), 60);
        // A mismatch doesn't delete the entry, which is why the correct code still passes next.
        assertFalse(manager.verify(new Code("test:code", "0000")));
        assertTrue(manager.verify(new Code("test:code", "1234")));
        assertFalse(manager.verify(new Code("test:code", "1234")));

        manager.save(new Code("test:short", "5678"), 1);
        // 1.5 s exceeds the 1 s expiry, so nothing is left to match.
        Thread.sleep(1500);
        assertFalse(manager.verify(new Code("test:short", "5678")));
    }
}
