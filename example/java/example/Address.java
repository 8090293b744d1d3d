package example;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * An address with no key of its own: it lives inside the person that holds it.
 */
@NodeEntity(name = "Address")
@XmlAccessorType(XmlAccessType.FIELD)
public class Address {

    /**
     * Stored as a property of the address vertex, which the embedding person owns, so it is saved
     * and removed with that person.
     */
    @Property
    private String street;

    @Property
    private String city;

    public Address() {
    }

    public Address(String street, String city) {
        this.street = street;
        this.city = city;
    }

    @Override
    public String toString() {
        // A field left null prints as "null".
        return street + ", " + city;
    }
}
