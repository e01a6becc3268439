/*
 * Calls a service of the AI cloud's aicc app through the platform's service dispatch.
 */
package kd.bos.gptas.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

public class AIServiceProxy {
    public static Object invokeAICCServiceMethod(String serviceName, String methodName, Object... args) {
        return DispatchServiceHelper.invokeBizService("ai", "aicc", serviceName, methodName, args);
    }
}
