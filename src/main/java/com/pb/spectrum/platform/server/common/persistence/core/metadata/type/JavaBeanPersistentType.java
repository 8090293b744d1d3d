/*
 * Node entity type for a plain Java class; it adds nothing to NodeEntityPersistentType and passes
 * every argument straight through to it.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.util.List;

/**
 * Node entity type read from a Java bean's annotated fields.
 */
public class JavaBeanPersistentType extends NodeEntityPersistentType {

    public JavaBeanPersistentType(Class<?> type, String schema, String typeName, List<String> parentTypeNames, List<PersistentField> fields) {
        super(type, schema, typeName, parentTypeNames, fields);
    }
}
