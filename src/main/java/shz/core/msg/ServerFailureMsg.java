/*
 * Guard helper that throws a PRException with a String.format message when a condition holds.
 */
package shz.core.msg;

import shz.core.PRException;

public final class ServerFailureMsg {
    /**
     * 条件成立时抛出异常，消息为格式化后的msg
     */
    public static void requireNon(boolean condition, String msg, Object... args) {
        if (condition)
            throw new PRException(String.format(msg, args));
    }
}
