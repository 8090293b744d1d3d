/*
 * Builds graph statements for the four statement kinds, all starting from one shared match step:
 * the vertex "a" carrying the entity type's label, optionally filtered by ANDed equalities. Field
 * names map to columns through the type's own fields first and then its key's fields. Values pass
 * through toGraphValue so dates and times compare as the text they are stored as. Both setters
 * must be called before any create method, since match and getType dereference the provider and
 * the type factory.
 */
package com.pb.spectrum.platform.server.common.persistence.core;

import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.api.persistence.graph.GraphProvider;
import com.pb.spectrum.api.persistence.graph.query.Criteria;
import com.pb.spectrum.api.persistence.graph.query.GraphStatement;
import com.pb.spectrum.api.persistence.graph.query.Match;
import com.pb.spectrum.api.persistence.graph.query.Operands;
import com.pb.spectrum.api.persistence.graph.query.Operator;
import com.pb.spectrum.api.persistence.graph.query.Operators;
import com.pb.spectrum.api.persistence.graph.query.Property;
import com.pb.spectrum.api.persistence.graph.query.Result;
import com.pb.spectrum.api.persistence.graph.query.Results;
import com.pb.spectrum.api.persistence.query.AggregateSelect;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.KeyPersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.field.PersistentField;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.NodeEntityPersistentType;
import com.pb.spectrum.platform.server.common.persistence.core.metadata.type.PersistentTypeFactory;
import com.pb.spectrum.platform.server.common.persistence.core.query.DeleteStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.SelectStatement;
import com.pb.spectrum.platform.server.common.persistence.core.query.UpdateStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns select, aggregate, delete and update statements into graph statements: match the entity's
 * label, where each named field equals its value, then return, aggregate, detach-delete or set.
 */
public class GraphStatementFactory {

    /**
     * One alias names the matched vertex in the match, the where clause, the returns and the set.
     */
    private static final String ALIAS = "a";

    private PersistentTypeFactory persistentTypeFactory;
    private GraphProvider graphProvider;

    public void setPersistentTypeFactory(PersistentTypeFactory persistentTypeFactory) {
        this.persistentTypeFactory = persistentTypeFactory;
    }

    public void setGraphProvider(GraphProvider graphProvider) {
        this.graphProvider = graphProvider;
    }

    /**
     * Returns the matched vertex itself; a null or empty where selects every vertex with the
     * type's label.
     */
    public GraphStatement create(SelectStatement select) {
        return match(getType(select.getSchema(), select.getEntityClass()), select.getWhere())
                .returnValue(Results.alias(ALIAS));
    }

    /**
     * A COUNT without a field counts the matched rows; every other aggregate is over a field's
     * column. Each is returned under its name.
     */
    public GraphStatement create(AggregateSelect select) {
        NodeEntityPersistentType type = getType(select.getSchema(), select.getEntityClass());
        List<Result> results = new ArrayList<>();
        for (AggregateSelect.Aggregate aggregate : select.getAggregates()) {
            // For example, COUNT with no field gives Results.count(), while AVG on "age" gives
            // aggregate "avg" over a's age column. A COUNT that names a field takes the second
            // branch, and any other function with a null field fails in getColumnName.
            Result result = aggregate.getFieldName() == null && aggregate.getFunction() == AggregateSelect.Function.COUNT
                    ? Results.count()
                    : Results.aggregate(aggregate.getFunction().name().toLowerCase(), ALIAS,
                    getColumnName(type, aggregate.getFieldName()));
            // An unnamed aggregate is returned as built, with no alias.
            results.add(aggregate.getName() == null ? result : result.as(aggregate.getName()));
        }
        return match(type, select.getWhere()).returnValue(results.toArray(new Result[results.size()]));
    }

    public GraphStatement create(DeleteStatement delete) {
        // As with select, an empty where matches and deletes every vertex of the type.
        return match(getType(delete.getSchema(), delete.getEntityClass()), delete.getWhere())
                .delete(true, Results.alias(ALIAS));
    }

    public GraphStatement create(UpdateStatement update) {
        NodeEntityPersistentType type = getType(update.getSchema(), update.getEntityClass());
        List<Property> properties = new ArrayList<>();
        for (Map.Entry<String, Object> entry : update.getValues().entrySet()) {
            // Each update value is converted like a where value, so a Date is set as its text.
            properties.add(Property.eq(getColumnName(type, entry.getKey()), toGraphValue(entry.getValue())));
        }
        return match(type, update.getWhere()).set(ALIAS, properties.toArray(new Property[properties.size()]));
    }

    /**
     * The value as it is stored: api.datetime values as their ISO text, anything else unchanged.
     */
    static Object toGraphValue(Object value) {
        // Only these three types are changed, to their toString text, which is how
        // TypeConverterFactory marshals them.
        if (value instanceof Date || value instanceof Time || value instanceof DateTime) {
            return value.toString();
        }
        return value;
    }

    private Match match(NodeEntityPersistentType type, Map<String, Object> where) {
        Match match = graphProvider.getGraphStatementBuilder().match(Criteria.match(ALIAS, GraphUtil.createLabel(type)));
        if (where == null || where.isEmpty()) {
            return match;
        }
        List<Operator> operators = new ArrayList<>();
        for (Map.Entry<String, Object> entry : where.entrySet()) {
            operators.add(Operators.eq(Operands.field(ALIAS, getColumnName(type, entry.getKey())),
                    Operands.value(toGraphValue(entry.getValue()))));
        }
        // Even a single condition is wrapped in an AND of one operand.
        return match.where(Operators.and(operators.toArray(new Operator[operators.size()])));
    }

    private NodeEntityPersistentType getType(String schema, Class<?> entityClass) {
        // A type that is not a node entity fails this cast with ClassCastException; a null type
        // becomes a PersistenceException.
        NodeEntityPersistentType type = (NodeEntityPersistentType) persistentTypeFactory.create(schema, entityClass);
        if (type == null) {
            throw new PersistenceException("Unable to create PersistentType for type: " + entityClass);
        }
        return type;
    }

    /**
     * A field of the type by its field name, else a field of its key; an unknown name fails.
     */
    private String getColumnName(NodeEntityPersistentType type, String fieldName) {
        // The first own field with that name wins, so an own field hides a key field of the same
        // name.
        for (PersistentField field : type.getFields()) {
            if (field.getFieldName().equals(fieldName)) {
                return field.getColumnName();
            }
        }
        KeyPersistentField keyField = type.getKeyPersistentField();
        // A null name, or a name not found when the type has no key, ends in the unknown-field
        // error below.
        PersistentField field = keyField == null || fieldName == null ? null : keyField.findField(fieldName);
        if (field == null) {
            throw new PersistenceException("Unknown field: " + fieldName + " for type: " + type.getTypeName());
        }
        return field.getColumnName();
    }
}
