/*
 * Looks up a class through this class's own loader, returning null when it is absent or fails to
 * link; initialize controls whether static initializers run.
 */
package shz.core.cl;

public final class ClassLoaderHelp {
    /**
     * 加载类，不存在时返回null
     */
    public static Class<?> load(String className, boolean initialize) {
        try {
            return Class.forName(className, initialize, ClassLoaderHelp.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
