/*
 * Derives the vertex labels for persistent types. GraphStatementFactory and GraphSupport match
 * vertices on createLabel, so a change here changes what they find.
 */
package com.pb.spectrum.platform.server.common.persistence.core;

import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Vertex labels of persistent types: a node entity is labelled "schema_TypeName".
 */
public final class GraphUtil {

    /**
     * The class holds only static helpers; the private constructor stops instances.
     */
    private GraphUtil() {
    }

    public static String createLabel(String schema, String typeName) {
        // Plain concatenation: schema "default" and type "Person" give "default_Person".
        return schema + "_" + typeName;
    }

    public static String createLabel(NodeEntityPersistentType nodeEntityPersistentType) {
        return createLabel(nodeEntityPersistentType.getSchema(), nodeEntityPersistentType.getTypeName());
    }

    /**
     * A node entity's own label, then its ancestors'; any other type one label, its class simple
     * name.
     */
    public static List<String> createLabels(PersistentType persistentType) {
        // Non-entity types get no schema prefix, so the same class gets the same label in every
        // schema.
        if (!(persistentType instanceof NodeEntityPersistentType)) {
            return Collections.singletonList(persistentType.getType().getSimpleName());
        }
        NodeEntityPersistentType nodeEntityPersistentType = (NodeEntityPersistentType) persistentType;
        List<String> labels = new ArrayList<>();
        labels.add(createLabel(nodeEntityPersistentType));
        // Parent labels follow in the order getParentTypeNames returns them, all under the child's
        // schema.
        for (String parentTypeName : nodeEntityPersistentType.getParentTypeNames()) {
            labels.add(createLabel(nodeEntityPersistentType.getSchema(), parentTypeName));
        }
        return labels;
    }
}
