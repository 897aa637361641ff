/*
 * One-time verification over an abstract key-value store: save stores a value with an expiry, and
 * verify compares a submission with the stored value and deletes it on success, so each stored
 * value passes at most once.
 */
package shz.core.verify;

/**
 * 校验管理器，如验证码
 */
public abstract class AbstractVerifyManager<K, V, T extends Verifiable<K, V>> {
    /**
     * 保存待校验的值
     *
     * @param verifiable    键值
     * @param expireSeconds 有效秒数
     */
    public final void save(T verifiable, int expireSeconds) {
        put(verifiable.getKey(), verifiable.getValue(), expireSeconds);
    }

    /**
     * 校验，成功后删除，只能使用一次
     *
     * @return 保存的值与提交的值相同则返回{@code true}
     */
    public final boolean verify(T verifiable) {
        V value = get(verifiable.getKey());
        // A null from get fails, and a mismatch leaves the entry in place for another try.
        if (value == null || !value.equals(verifiable.getValue()))
            return false;
        delete(verifiable.getKey());
        return true;
    }

    protected abstract void put(K key, V value, int expireSeconds);

    protected abstract V get(K key);

    protected abstract void delete(K key);
}
