package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

/**
 * Describes how a Java type is persisted; the name tells the marshaller factories which kind it is.
 */
public abstract class PersistentType {

    /**
     * toString calls getName on this, so a null type makes toString throw.
     */
    private Class<?> type;

    protected PersistentType(Class<?> type) {
        this.type = type;
    }

    public Class<?> getType() {
        return type;
    }

    public abstract String getName();

    @Override
    public String toString() {
        // For a String simple type this gives simpleType{java.lang.String}.
        return getName() + "{" + type.getName() + "}";
    }
}
