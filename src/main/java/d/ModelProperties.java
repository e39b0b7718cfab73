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
     * The values of the bean's getX() and isX() as "x"; null values only with includeNulls, and the
     * getters of superclasses only with includeInherited.
     */
    public static Map<String, Object> getProperties(Object bean, boolean includeNulls, boolean includeInherited) {
        Map<String, Object> properties = new HashMap<>();
        Class<?> type = bean.getClass();
        for (Method method : includeInherited ? type.getMethods() : type.getDeclaredMethods()) {
            String name = method.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || name.equals("getClass") || method.isSynthetic()
                    || method.getParameterTypes().length > 0
                    || !Modifier.isPublic(method.getModifiers()) || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Object value;
            try {
                value = method.invoke(bean);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read " + name + " of " + type.getName(), e);
            }
            if (value != null || includeNulls) {
                properties.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), value);
            }
        }
        return properties;
    }
}
