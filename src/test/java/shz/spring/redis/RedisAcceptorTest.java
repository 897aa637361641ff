/*
 * Integration test for RedisAcceptor using a subclass that records delivered items and logged
 * errors. It checks the list key built from the class name, the named consumer thread, refusal of
 * null and empty offers, and in-order delivery of single and batch offers. It also checks that a
 * failing item is logged without blocking later items.
 */
package shz.spring.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestApplication.class)
class RedisAcceptorTest {
    /**
     * Registered as a bean by TestApplication, so a single instance and consumer thread serve the
     * test.
     */
    static class OrderAcceptor extends RedisAcceptor<String> {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final List<Throwable> logged = new CopyOnWriteArrayList<>();

        OrderAcceptor() {
            super("order-acceptor");
        }

        @Override
        protected void execute(String data) {
            if ("fail".equals(data))
                throw new IllegalStateException("fail");
            received.add(data);
        }

        @Override
        protected void log(Throwable cause) {
            logged.add(cause);
            super.log(cause);
        }
    }

    @Autowired
    OrderAcceptor acceptor;

    @Test
    void offeredItemsReachExecuteInOrderAndFailuresAreLogged() throws InterruptedException {
        // The expected key is "LIST:" followed by what Help.humpToUnderlineUpperCase gives for
        // "OrderAcceptor".
        assertEquals("LIST:ORDER_ACCEPTOR", acceptor.redisKey);
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "order-acceptor".equals(t.getName())));
        assertFalse(acceptor.offer((String) null));
        assertFalse(acceptor.offer(Collections.emptyList()));

        assertTrue(acceptor.offer("a"));
        // "fail" throws inside execute, so "c" arriving afterwards shows the consumer carries on
        // past a failure.
        assertTrue(acceptor.offer(Arrays.asList("b", "fail", "c")));
        for (String expected : Arrays.asList("a", "b", "c"))
            assertEquals(expected, acceptor.received.poll(10, TimeUnit.SECONDS));
        assertTrue(acceptor.logged.stream().anyMatch(t -> "fail".equals(t.getMessage())));
        // An empty queue after 300 ms shows that no item was delivered a second time.
        Thread.sleep(300);
        assertTrue(acceptor.received.isEmpty());
    }
}
