/*
 * Static string helper that converts camel case to upper-case words joined by underscores.
 */
package shz.core;

public final class Help {
    /**
     * 驼峰转大写下划线，如OrderAcceptor转为ORDER_ACCEPTOR
     */
    public static String humpToUnderlineUpperCase(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Skipping index 0 avoids a leading underscore, so "OrderAcceptor" yields
            // "ORDER_ACCEPTOR"; consecutive capitals each get one, so "ABc" yields "A_BC".
            if (i > 0 && Character.isUpperCase(c))
                sb.append('_');
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }
}
