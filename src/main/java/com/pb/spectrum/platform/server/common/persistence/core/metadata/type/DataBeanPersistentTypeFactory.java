/*
 * Accepts DataBean or any subclass of it and wraps that class in a DataBeanPersistentType; the
 * schema is ignored.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.model.DataBean;

import java.lang.reflect.Type;

/**
 * Builds the type of DataBean fields.
 */
public class DataBeanPersistentTypeFactory implements PersistentTypeFactory {

    @Override
    public PersistentType create(String schema, Type type) {
        return new DataBeanPersistentType((Class<?>) type);
    }

    @Override
    public boolean accepts(Type type) {
        // Parameterized and other non-Class types are rejected, so the cast in create holds when
        // accepts was checked first.
        return type instanceof Class && DataBean.class.isAssignableFrom((Class<?>) type);
    }
}
