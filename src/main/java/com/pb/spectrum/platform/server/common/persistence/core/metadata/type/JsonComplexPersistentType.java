/*
 * A PersistentType for a given class whose reported name is fixed to jsonComplexType whatever the
 * class.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

public class JsonComplexPersistentType extends PersistentType {

    public static final String TYPE_NAME = "jsonComplexType";

    public JsonComplexPersistentType(Class<?> type) {
        super(type);
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }

}
