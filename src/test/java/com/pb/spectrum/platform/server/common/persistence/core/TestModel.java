package com.pb.spectrum.platform.server.common.persistence.core;

import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.persistence.CompositeId;
import com.pb.spectrum.api.persistence.FieldConverter;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;
import com.pb.spectrum.api.persistence.model.DataBean;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entity classes the tests persist.
 */
public class TestModel {

    @NodeEntity(name = "Owner")
    public static class Owner {
        @Id(autoGenerate = true) @Property public String id;
        @Property public int age;
        @Property public boolean active;
        /**
         * ReverseConverter runs on this value both ways, so "abc" is stored as "cba" and read back
         * as "abc".
         */
        @Property(converter = ReverseConverter.class) public String secret;
        @Property public Map<String, Integer> scores;
        @Property public List<String> tags;
        @Property public Set<String> nicknames;
        @Property public Date birthday;
        @Property public DateTime lastSeen;
        @Property public DataBean extra;
        /**
         * Only HOME is EMBEDDED; PET, PETS and FRIEND take the default REFERENCED lifecycle.
         */
        @Relationship(type = "HOME", lifecycle = Relationship.Lifecycle.EMBEDDED) public Address home;
        @Relationship(type = "PET") public Animal pet;
        @Relationship(type = "PETS") public List<Animal> pets;
        /**
         * The target type is Owner itself, so one Owner can refer to another.
         */
        @Relationship(type = "FRIEND") public Owner friend;
    }

    @NodeEntity(name = "Address")
    public static class Address {
        @Property public String street;
        @Property public String city;
    }

    @NodeEntity(name = "Animal")
    public static class Animal {
        @Id @Property public String name;
        @Property public int legs;
    }

    @NodeEntity(name = "Dog")
    public static class Dog extends Animal {
        @Property public boolean goodBoy;
    }

    @CompositeId
    public static class OrderKey implements java.io.Serializable {
        @Property public String orderNo;
        /**
         * The field is named line, but it is stored under the property name "lineNo".
         */
        @Property(name = "lineNo") public int line;
    }

    @NodeEntity(name = "OrderLine")
    public static class OrderLine {
        /**
         * The id is a whole OrderKey object, and its two properties together form the key.
         * OrderKey is Serializable, which matches the Serializable key parameters of
         * RelationshipManager.
         */
        @Id public OrderKey key;
        @Property public int quantity;
    }

    @NodeEntity(name = "Note")
    public static class Note {
        @Property public String text;
    }

    @NodeEntity(name = "Legacy", readOnly = true)
    public static class Legacy {
        @Id @Property public String code;
    }

    /**
     * Plain has no persistence annotations at all.
     */
    public static class Plain {
        public String value;
    }

    /**
     * Stores text reversed.
     */
    public static class ReverseConverter implements FieldConverter<Object, Object> {
        @Override
        public Object marshal(Object value) {
            // A null value passes through unchanged; a value that is not a String throws
            // ClassCastException.
            return value == null ? null : new StringBuilder((String) value).reverse().toString();
        }

        @Override
        public Object unmarshal(Object value) {
            // Reversing twice restores the text ("cba" gives "abc"), so unmarshal simply reuses
            // marshal.
            return marshal(value);
        }
    }

    /**
     * Always builds a plain Animal, never a Dog.
     */
    static Animal animal(String name, int legs) {
        Animal animal = new Animal();
        animal.name = name;
        animal.legs = legs;
        return animal;
    }

    static OrderKey orderKey(String orderNo, int line) {
        OrderKey key = new OrderKey();
        key.orderNo = orderNo;
        key.line = line;
        return key;
    }
}
