/* Stand-in for the Confluence host API: the entity layer the plug-ins use; written from the plug-ins' calls. */
package com.atlassian.activeobjects.external;

import com.atlassian.activeobjects.tx.Transactional;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ClassUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Wraps each bean that has a {@link Transactional} interface in a proxy of its interfaces whose
 * transactional methods run in {@link ActiveObjects#executeInTransaction}.
 */
public class TransactionalAnnotationProcessor implements BeanPostProcessor {
    private final ActiveObjects ao;

    public TransactionalAnnotationProcessor(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        Class<?>[] interfaces = ClassUtils.getAllInterfacesForClass(bean.getClass());
        boolean transactional = Arrays.stream(interfaces).anyMatch(type -> type.isAnnotationPresent(Transactional.class)
                || Arrays.stream(type.getMethods()).anyMatch(m -> m.isAnnotationPresent(Transactional.class)));
        if (!transactional) {
            return bean;
        }
        return Proxy.newProxyInstance(bean.getClass().getClassLoader(), interfaces, (proxy, method, args) -> {
            if (!isTransactional(method)) {
                return call(bean, method, args);
            }
            try {
                return ao.executeInTransaction(() -> {
                    try {
                        return call(bean, method, args);
                    } catch (Throwable t) {
                        throw new Failure(t);
                    }
                });
            } catch (Failure f) {
                throw f.getCause();
            }
        });
    }

    private static boolean isTransactional(Method method) {
        return method.isAnnotationPresent(Transactional.class)
                || method.getDeclaringClass().isAnnotationPresent(Transactional.class);
    }

    private static Object call(Object bean, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(bean, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Carries the method's own exception out of the transaction, which it rolls back. */
    private static final class Failure extends RuntimeException {
        Failure(Throwable cause) {
            super(cause);
        }
    }
}
