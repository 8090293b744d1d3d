/*
 * Maps a person entity whose name field, marked @Id, is its key. Age and skills are plain
 * properties, and the address hangs off a LIVES_AT edge. Field access lets JAXB bind seed XML
 * straight to the fields, and the no-argument constructor lets frameworks create instances
 * reflectively.
 */
package example;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A person, keyed by name, with an embedded address; seed entries come from PersonSeedData.xml.
 */
@NodeEntity(name = "Person")
@XmlRootElement(name = "person")
@XmlAccessorType(XmlAccessType.FIELD)
public class Person {

    @Id
    @Property
    private String name;

    @Property
    private int age;

    @Property
    private List<String> skills;

    /**
     * Embedded, so the address vertex belongs to its person and is dropped when the person is
     * saved again or removed.
     */
    @Relationship(type = "LIVES_AT", lifecycle = Relationship.Lifecycle.EMBEDDED)
    private Address address;

    public Person() {
    }

    public Person(String name, int age, List<String> skills, Address address) {
        this.name = name;
        this.age = age;
        this.skills = skills;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public String toString() {
        return name + " (" + age + ", skills " + skills + ", " + address + ")";
    }
}
