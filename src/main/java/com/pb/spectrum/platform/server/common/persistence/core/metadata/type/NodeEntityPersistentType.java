/*
 * Describes how one NodeEntity class is persisted: its schema, type name, ancestor type names,
 * fields and key field. The key field is set after construction, and child types are added one at
 * a time through addChildType, so getGraphSchema and getChildTypesRecursive see only what was set
 * or added before they are called. getGraphSchema pairs the label that GraphUtil builds from this
 * type with the key's column names, or with no columns when no key field is set.
 */
package com.pb.spectrum.platform.server.common.persistence.core.metadata.type;

import com.pb.spectrum.api.persistence.GraphSchema;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Type of a class marked NodeEntity: stored as a vertex labelled by schema and type name.
 */
public class NodeEntityPersistentType extends PersistentType {

    public static final String TYPE_NAME = "entityType";

    private String schema;
    private String typeName;
    private List<String> parentTypeNames;
    private List<PersistentField> fields;
    private KeyPersistentField keyPersistentField;
    /**
     * Starts empty and only grows through addChildType; nothing here removes entries or checks for
     * duplicates, so adding the same child twice lists it twice.
     */
    private List<NodeEntityPersistentType> childTypes = new ArrayList<>();

    public NodeEntityPersistentType(Class<?> type, String schema, String typeName, List<String> parentTypeNames, List<PersistentField> fields) {
        super(type);
        this.schema = schema;
        this.typeName = typeName;
        this.parentTypeNames = parentTypeNames;
        this.fields = fields;
    }

    @Override
    public String getName() {
        return TYPE_NAME;
    }

    public String getSchema() {
        return schema;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getClassName() {
        return getType().getName();
    }

    /**
     * Type names of the annotated ancestors, nearest first.
     */
    public List<String> getParentTypeNames() {
        return parentTypeNames;
    }

    public List<PersistentField> getFields() {
        return fields;
    }

    public void addPersistentField(PersistentField persistentField) {
        // Adds to the list given to the constructor, so that list has to be mutable; an immutable
        // list would throw here.
        fields.add(persistentField);
    }

    public KeyPersistentField getKeyPersistentField() {
        return keyPersistentField;
    }

    public void setKeyPersistentField(KeyPersistentField keyPersistentField) {
        this.keyPersistentField = keyPersistentField;
    }

    public boolean isReadOnly() {
        // A class on which getAnnotation finds no NodeEntity counts as writable.
        NodeEntity nodeEntity = getType().getAnnotation(NodeEntity.class);
        return nodeEntity != null && nodeEntity.readOnly();
    }

    public GraphSchema getGraphSchema() {
        return new GraphSchema(GraphUtil.createLabel(this),
                keyPersistentField == null ? Collections.emptyList() : keyPersistentField.getColumnNames());
    }

    public void addChildType(NodeEntityPersistentType childType) {
        childTypes.add(childType);
    }

    /**
     * Every descendant type, each before its parent, so the most specific type is found first.
     */
    public List<NodeEntityPersistentType> getChildTypesRecursive() {
        List<NodeEntityPersistentType> result = new ArrayList<>();
        for (NodeEntityPersistentType childType : childTypes) {
            // Depth-first, with descendants ahead of the child: if child B has its own child C,
            // the result is [C, B].
            result.addAll(childType.getChildTypesRecursive());
            result.add(childType);
        }
        return result;
    }
}
