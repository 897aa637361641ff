/*
 * Holds the Spring application context in static fields and defers callbacks until the context is
 * refreshed. Spring calls setApplicationContext, then onApplicationEvent marks ready and runs the
 * queued callbacks. Both set and the event handler hold the class lock, so a callback is either
 * queued before the flush or run directly.
 */
package shz.spring;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * 持有Spring容器，容器就绪后执行登记的回调
 */
public class BeanContainer implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {
    /**
     * volatile lets get read the context from any thread without locking.
     */
    private static volatile ApplicationContext context;
    private static final List<Consumer<ApplicationContext>> callbacks = new ArrayList<>();
    /**
     * Read and written only under the class lock, so it needs no volatile.
     */
    private static boolean ready;

    /**
     * 获取该类型的bean，不存在时返回null
     */
    public static <T> T get(Class<T> cls) {
        ApplicationContext ctx = context;
        // getIfAvailable gives null instead of throwing when no such bean is defined.
        return ctx == null ? null : ctx.getBeanProvider(cls).getIfAvailable();
    }

    /**
     * 容器就绪后执行回调，已就绪则立即执行
     */
    public static synchronized void set(Consumer<ApplicationContext> callback) {
        if (ready)
            callback.accept(context);
        else
            callbacks.add(callback);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        synchronized (BeanContainer.class) {
            ready = true;
            callbacks.forEach(callback -> callback.accept(context));
            callbacks.clear();
        }
    }
}
