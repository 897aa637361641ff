/*
 * Key and submitted-value pair that AbstractVerifyManager saves and checks.
 */
package shz.core.verify;

/**
 * 可校验的键值
 */
public interface Verifiable<K, V> {
    K getKey();

    V getValue();
}
