/*
 * Stand-in for the host platform's micro-service dispatch. invokeBizService(cloud, app, service,
 * method, args) calls the public method of that name and argument count on a singleton of
 * kd.<cloud>.<app>.service.<service> (no-arg constructor), or on the object registered for it.
 * A runtime exception or error thrown by the method comes out unwrapped; a checked one is wrapped in
 * a KDBizException.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(cloud + "." + app + ".service." + service, impl);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        String className = cloud + "." + app + ".service." + service;
        Object impl = SERVICES.computeIfAbsent(className, k -> {
            try {
                return Class.forName("kd." + k).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("Service not found: kd." + k);
            }
        });
        for (Method m : impl.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new KDBizException(cause, new ErrorCode("bos.dispatch", String.valueOf(cause.getMessage())));
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        throw new KDBizException("Method not found: kd." + className + "." + method + " with " + args.length + " arguments");
    }
}
