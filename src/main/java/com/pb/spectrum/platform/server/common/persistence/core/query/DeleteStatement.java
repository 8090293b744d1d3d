package com.pb.spectrum.platform.server.common.persistence.core.query;

import java.util.Map;

/**
 * Deletes the entities of one class in a schema whose fields equal the where values.
 */
public class DeleteStatement extends SelectStatement {

    /**
     * Reuses the select's schema, class and where map and adds nothing of its own.
     */
    public DeleteStatement(String schema, Class<?> entityClass, Map<String, Object> where) {
        super(schema, entityClass, where);
    }
}
