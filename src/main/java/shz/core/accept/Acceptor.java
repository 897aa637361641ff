/*
 * Base for background consumers: each constructor starts a daemon thread that sleeps 100 ms, then
 * calls execute for as long as acceptable returns true, and repeats.
 */
package shz.core.accept;

import java.util.concurrent.TimeUnit;

/**
 * 数据接收器，创建时启动一个后台线程消费数据
 */
public abstract class Acceptor<T> {
    protected Acceptor(String threadName) {
        start(threadName);
    }

    protected Acceptor() {
        start(getClass().getSimpleName());
    }

    private void start(String threadName) {
        Thread thread = new Thread(this::run, threadName);
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (true) {
            // 先等待，子类构造完成后再开始消费
            try {
                TimeUnit.MILLISECONDS.sleep(100L);
            } catch (InterruptedException e) {
                return;
            }
            try {
                while (acceptable())
                    execute();
            } catch (Throwable cause) {
                log(cause);
            }
        }
    }

    /**
     * 是否有可消费的数据
     */
    protected abstract boolean acceptable();

    /**
     * 消费一条数据
     */
    protected abstract void execute();

    protected abstract void log(Throwable cause);
}
