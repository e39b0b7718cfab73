package model;

import java.util.Map;

/**
 * Builds the entities of one kind from their properties.
 */
public abstract class EntityRepository<T extends Entity> {
    public abstract T createObject(Map<String, ?> properties);
}
