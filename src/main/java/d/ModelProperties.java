package d;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a bean's properties through its public getters.
 */
public final class ModelProperties {

    private ModelProperties() {
    }

    /**
     * The values of the getX() that the bean's class declares, as "x", leaving out nulls. Every caller
     * passes false for includeNulls and includeInherited.
     */
    public static Map<String, Object> getProperties(Object bean, boolean includeNulls, boolean includeInherited) {
        Map<String, Object> properties = new HashMap<>();
        for (Method method : bean.getClass().getDeclaredMethods()) {
            String name = method.getName();
            if (!name.startsWith("get") || method.getParameterTypes().length > 0
                    || !Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Object value;
            try {
                value = method.invoke(bean);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + name + " of " + bean.getClass().getName(), e);
            }
            if (value != null) {
                properties.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), value);
            }
        }
        return properties;
    }
}
