/*
 * Builds and drives reflective bridges to other modules and checks feature flags against the build
 * type. createInvocationHandler wraps a module object in DelegatingHandler, and newProxy turns
 * that handler into an instance of an interface. Each call on the proxy goes to resolveMethod,
 * which finds a same-named method through the module's own class loader, and that method is then
 * invoked on the module.
 */
package app.reflect;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

public class ReflectionUtils {

    /**
     * A null handler yields null instead of a proxy. The proxy is defined in ReflectionUtils'
     * class loader, so interfaceType must be visible there.
     */
    public static <T> T newProxy(Class<T> interfaceType, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }

        return interfaceType.cast(
                Proxy.newProxyInstance(
                        ReflectionUtils.class.getClassLoader(),
                        new Class[]{interfaceType},
                        handler));
    }

    /**
     * A plain name always counts. A "name:dev" entry counts only on eng or userdebug builds, so
     * with only "x:dev" listed, isEnabled(set, "x") is false on a user build.
     */
    public static boolean isEnabled(Collection<String> enabledFeatures, String featureName) {
        return enabledFeatures.contains(featureName)
                || (isDebuggable() && enabledFeatures.contains(featureName + ":dev"));
    }

    public static InvocationHandler createInvocationHandler(Object module) {
        if (module == null) {
            return null;
        }
        return new DelegatingHandler(module);
    }

    /**
     * Loads the declaring class by name through the given loader, running its static initialisers,
     * and looks up the declared method with the same name and parameter Class objects. Inherited
     * methods are not found by getDeclaredMethod.
     */
    public static Method resolveMethod(Method method, ClassLoader loader)
            throws ClassNotFoundException, NoSuchMethodException {

        Class<?> targetClass =
                Class.forName(method.getDeclaringClass().getName(), true, loader);

        Class<?>[] parameterTypes = method.getParameterTypes();

        return targetClass.getDeclaredMethod(method.getName(), parameterTypes);
    }

    private static boolean isDebuggable() {
        String type = Build.TYPE;
        return ("eng".equals(type) || "userdebug".equals(type));
    }

    private static class DelegatingHandler implements InvocationHandler {
        private final Object target;

        public DelegatingHandler(Object target) {
            this.target = target;
        }

        /**
         * The lookup is repeated on every call, against the target's class loader.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            ClassLoader loader = target.getClass().getClassLoader();

            try {
                Method impl = resolveMethod(method, loader);
                return impl.invoke(target, args);
            } catch (InvocationTargetException e) {
                // The exception thrown by the target method is rethrown unwrapped, so callers of
                // the proxy see it directly.
                throw e.getTargetException();
            } catch (ReflectiveOperationException e) {
                // Lookup or access failures surface as an unchecked exception naming the method.
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }
}
