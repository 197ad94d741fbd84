// Stand-in for Nuxeo's Operator.
package org.nuxeo.ecm.core.query.sql.model;

public enum Operator {
    /**
     * Only four of Nuxeo's operators exist in this stub.
     */
    EQ("="), ISNULL("IS NULL"), AND("AND"), OR("OR");

    private final String nxql;

    Operator(String nxql) {
        this.nxql = nxql;
    }

    @Override
    public String toString() {
        return this.nxql;
    }
}
