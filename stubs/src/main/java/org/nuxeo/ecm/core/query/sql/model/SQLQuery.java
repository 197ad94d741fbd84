// Stand-in for Nuxeo's SQLQuery: renders select, from and where as NXQL.
package org.nuxeo.ecm.core.query.sql.model;

import org.nuxeo.ecm.core.api.NuxeoPrincipal;

public class SQLQuery {
    /**
     * These clauses are plain strings in this stub, whereas Nuxeo's SQLQuery holds clause objects.
     */
    public final String select;
    public final String from;
    public final WhereClause where;
    public final String groupBy;
    public final String having;
    public final String orderBy;
    public final long limit;
    public final long offset;

    public SQLQuery(String select, String from, WhereClause where, String groupBy, String having, String orderBy, long limit, long offset) {
        this.select = select;
        this.from = from;
        this.where = where;
        this.groupBy = groupBy;
        this.having = having;
        this.orderBy = orderBy;
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public String toString() {
        return "SELECT " + this.select + " FROM " + this.from
                + (this.where == null || this.where.predicate == null ? "" : " WHERE " + this.where.predicate);
    }

    public interface Transformer {
        SQLQuery transform(NuxeoPrincipal principal, SQLQuery query);
    }
}
