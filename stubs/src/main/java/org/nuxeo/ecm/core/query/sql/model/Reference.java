// Stand-in for Nuxeo's Reference: a property name.
package org.nuxeo.ecm.core.query.sql.model;

public class Reference implements Operand {
    private final String name;

    public Reference(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
