// Stand-in for Nuxeo's Predicates.
package org.nuxeo.ecm.core.query.sql.model;

public class Predicates {
    public static Predicate isnull(String name) {
        return new Predicate(new Reference(name), Operator.ISNULL, null);
    }

    public static Predicate eq(String name, String value) {
        return new Predicate(new Reference(name), Operator.EQ, new StringLiteral(value));
    }

    public static Predicate or(Predicate left, Predicate right) {
        return new Predicate(left, Operator.OR, right);
    }

    public static Predicate and(Predicate left, Predicate right) {
        return new Predicate(left, Operator.AND, right);
    }
}
