package model;

import java.util.HashMap;
import java.util.Map;

/**
 * An object of the REST API, as its properties.
 */
public class Entity {

    private final Map<String, Object> properties = new HashMap<>();

    public Entity(Map<String, ?> properties) {
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
