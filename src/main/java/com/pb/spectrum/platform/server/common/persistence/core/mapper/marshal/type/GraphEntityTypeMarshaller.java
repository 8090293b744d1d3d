/*
 * Converts entity objects to vertices and back, handing each field to a FieldMarshaller built by
 * the factory. Both directions first look for a more specific child type and, if one matches,
 * delegate to that type's marshaller from the TypeMarshallerManager. When writing, the match is by
 * the value's NodeEntity annotation name; when reading, it is by the vertex labels. The identity
 * maps passed in are shared across one whole traversal. An object is registered in them before its
 * fields are processed, so shared references and cycles resolve to a single vertex or object.
 */
package com.pb.spectrum.platform.server.common.persistence.core.mapper.marshal.type;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.Graph;
import com.pb.spectrum.api.persistence.graph.Vertex;
import com.pb.spectrum.api.persistence.graph.VertexFactory;
import com.pb.spectrum.platform.server.common.persistence.core.GraphUtil;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.FieldMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshaller;
import com.pb.spectrum.platform.server.common.persistence.core.mapper.TypeMarshallerManager;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;

import java.util.List;
import java.util.Map;

/**
 * Maps Entity instances to and from graph {@link Vertex}s
 */
class GraphEntityTypeMarshaller implements TypeMarshaller<Object, Vertex> {

    private NodeEntityPersistentType persistentType;
    /**
     * Same list instance the factory fills after construction, key field first, so its contents
     * are complete only once create returns.
     */
    private List<FieldMarshaller> fieldMarshallers;
    private VertexFactory vertexFactory;
    /**
     * Looks up or builds marshallers for child types during dispatch.
     */
    private TypeMarshallerManager typeMarshallerManager;
    
    GraphEntityTypeMarshaller(NodeEntityPersistentType persistentType, List<FieldMarshaller> fieldMarshallers, VertexFactory vertexFactory, TypeMarshallerManager typeMarshallerManager) {
        this.persistentType = persistentType;
        this.fieldMarshallers = fieldMarshallers;
        this.vertexFactory = vertexFactory;
        this.typeMarshallerManager = typeMarshallerManager;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Vertex marshal(Object value, Graph graph, Map<Object, Vertex> objectVertexMap) {
        if (value == null) {
            return null;
        }

        //Special handling for NodeEntity derived types
        NodeEntity nodeEntityAnnotation = value.getClass().getAnnotation(NodeEntity.class);
        if (nodeEntityAnnotation != null) {
            for (NodeEntityPersistentType childType : persistentType.getChildTypesRecursive()) {
                if (childType.getTypeName().equals(nodeEntityAnnotation.name())) {
                    GraphEntityTypeMarshaller typeMarshaller = (GraphEntityTypeMarshaller)typeMarshallerManager.create(childType);
                    if (typeMarshaller != null) {
                        return typeMarshaller.marshal(value, graph, objectVertexMap);
                    }
                }
            }
        }

        List<String> labels = GraphUtil.createLabels(persistentType);

        // A value already mapped returns its existing vertex without writing its fields again, so
        // an object referenced twice gets one vertex.
        Vertex vertex = objectVertexMap.get(value);
        if (vertex == null) {
            vertex = vertexFactory.vertex(labels.toArray(new String[labels.size()]));
            // The object is recorded before its fields are marshalled, so a cycle back to it
            // during field marshalling is caught by this lookup.
            objectVertexMap.put(value, vertex);

            for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                fieldMarshaller.marshal(value, vertex, objectVertexMap, graph);
            }
        }

        return vertex;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object unmarshal(Vertex value, Map<Vertex, Object> vertexObjectMap, Graph graph) {
        if (value == null) {
            return null;
        }

        try {
            Object entity = vertexObjectMap.get(value);
            // An entity already read, or still being read (a cycle back to it), is returned as it
            // is; filling its fields again would follow the cycle without end.
            if (entity != null) {
                return entity;
            }
            // Only vertices with more than one label are tested for a child type; the first
            // descendant whose schema-and-type label is on the vertex takes over. Unlike marshal,
            // the child marshaller is used without a null check.
            if (value.getLabels().size() > 1) {
                for (NodeEntityPersistentType childType : persistentType.getChildTypesRecursive()) {
                    if (value.getLabels().contains(GraphUtil.createLabel(childType.getSchema(), childType.getTypeName()))) {
                        GraphEntityTypeMarshaller typeMarshaller = (GraphEntityTypeMarshaller)typeMarshallerManager.create(childType);
                        return typeMarshaller.unmarshal(value, vertexObjectMap, graph);
                    }
                }
            }
            // Needs an accessible no-argument constructor; reflection failures and any exception
            // thrown by field marshallers are wrapped below.
            entity = persistentType.getType().newInstance();
            vertexObjectMap.put(value, entity);

            for (FieldMarshaller fieldMarshaller : fieldMarshallers) {
                fieldMarshaller.unmarshal(value, entity, vertexObjectMap, graph);
            }

            return entity;
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }
}
