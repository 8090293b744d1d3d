package com.pb.spectrum.platform.server.common.persistence.core.schema.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of a seed data file: each child element is an entity of the type the file sits beside,
 * such as &lt;seedData&gt;&lt;person&gt;...&lt;/person&gt;&lt;/seedData&gt;.
 */
@XmlRootElement(name = "seedData")
public class SeedDataList {

    private List<Object> entries = new ArrayList<>();

    /**
     * With lax on, elements whose names match a known root class become objects; the rest stay DOM
     * elements.
     */
    @XmlAnyElement(lax = true)
    public List<Object> getEntries() {
        return entries;
    }
}
