package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.model.DataBean;

import java.util.Map;

/**
 * Type of a DataBean: stored as a vertex holding its schema and data.
 */
public class DataBeanPersistentType extends PersistentType {

    public DataBeanPersistentType(Class<?> type) {
        super(type);
    }

    @Override
    public String getName() {
        return "dataBeanType";
    }

    /**
     * Builds a new DataBean from the given schema and data maps.
     */
    public Object newInstance(Map<String, String> schema, Map<String, Object> data) {
        return new DataBean(schema, data);
    }
}
