package example;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.persistence.Relationship;

import java.util.List;

/**
 * A company that refers to the people it employs; they keep their own vertices.
 */
@NodeEntity(name = "Company")
public class Company {

    /**
     * The name is the key, so saving a company under a stored name updates that vertex instead of
     * adding one.
     */
    @Id
    @Property
    private String name;

    /**
     * Employees are keyed entities, so saving a company saves them too, while removing it drops
     * only the EMPLOYS edges and leaves the people stored.
     */
    @Relationship(type = "EMPLOYS")
    private List<Person> employees;

    public Company() {
    }

    public Company(String name, List<Person> employees) {
        this.name = name;
        this.employees = employees;
    }

    @Override
    public String toString() {
        return name + " employs " + employees;
    }
}
