// Stand-in for Nuxeo's StringLiteral.
package org.nuxeo.ecm.core.query.sql.model;

public class StringLiteral implements Operand {
    private final String value;

    public StringLiteral(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "'" + this.value + "'";
    }
}
