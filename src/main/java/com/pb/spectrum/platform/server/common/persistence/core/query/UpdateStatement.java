package com.pb.spectrum.platform.server.common.persistence.core.query;

import java.util.Map;

/**
 * Sets new field values on the entities of one class in a schema whose fields equal the where
 * values.
 */
public class UpdateStatement extends SelectStatement {

    private Map<String, Object> values;

    /**
     * The values map is keyed by entity field name; a null value removes the stored property.
     */
    public UpdateStatement(String schema, Class<?> entityClass, Map<String, Object> where,
                           Map<String, Object> values) {
        super(schema, entityClass, where);
        // Held without a copy, so changes to the map before the command runs take effect.
        this.values = values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        // The where part comes from the base text, followed by the new values.
        return super.toString() + " values=" + values;
    }
}
