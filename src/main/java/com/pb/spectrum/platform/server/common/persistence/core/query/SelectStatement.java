package com.pb.spectrum.platform.server.common.persistence.core.query;

import java.util.Map;

/**
 * Selects the entities of one class in a schema whose fields equal the where values.
 */
public class SelectStatement {

    private String schema;
    private Class<?> entityClass;
    private Map<String, Object> where;

    /**
     * The where map is keyed by entity field name (not column name); an empty map selects every
     * entity of the class.
     */
    public SelectStatement(String schema, Class<?> entityClass, Map<String, Object> where) {
        this.schema = schema;
        this.entityClass = entityClass;
        // The map is stored as given, so later changes to it change this statement.
        this.where = where;
    }

    public String getSchema() {
        return schema;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public Map<String, Object> getWhere() {
        return where;
    }

    @Override
    public String toString() {
        // Subclasses show their own simple name here, e.g. DeleteStatement{schema=...}.
        return getClass().getSimpleName() + "{schema=" + schema + ", entityClass=" + entityClass.getName()
                + ", where=" + where + '}';
    }
}
