/*
 * Supplies GraphDateTimeTypeMarshaller instances for persistent types whose Java type is exactly
 * the platform Date, Time or DateTime class.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerFactory;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.util.HashSet;
import java.util.Set;

public class GraphDateTimeTypeMarshallerFactory implements TypeMarshallerFactory {

    /**
     * Matching uses set membership, so it is exact: a subclass of these three is not accepted.
     */
    private Set<Class<?>> dateTimeClasses = new HashSet<>();

    public GraphDateTimeTypeMarshallerFactory() {
        dateTimeClasses.add(Date.class);
        dateTimeClasses.add(Time.class);
        dateTimeClasses.add(DateTime.class);
    }

    @Override
    public TypeMarshaller create(PersistentType persistentType) {
        // Only the persistent type's Java class is passed on; none of its other metadata is used.
        return new GraphDateTimeTypeMarshaller(persistentType.getType());
    }

    @Override
    public boolean accepts(PersistentType persistentType) {
        return dateTimeClasses.contains(persistentType.getType());
    }
}
