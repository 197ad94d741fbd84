// Stand-in for Nuxeo's WhereClause.
package org.nuxeo.ecm.core.query.sql.model;

public class WhereClause {
    public final Predicate predicate;

    public WhereClause(Predicate predicate) {
        this.predicate = predicate;
    }
}
