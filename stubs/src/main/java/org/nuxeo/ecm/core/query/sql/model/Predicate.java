// Stand-in for Nuxeo's Predicate: renders itself as NXQL.
package org.nuxeo.ecm.core.query.sql.model;

public class Predicate implements Operand {
    private final Operand lvalue;
    private final Operator operator;
    private final Operand rvalue;

    public Predicate(Operand lvalue, Operator operator, Operand rvalue) {
        this.lvalue = lvalue;
        this.operator = operator;
        this.rvalue = rvalue;
    }

    @Override
    public String toString() {
        return this.operand(this.lvalue) + " " + this.operator + (this.rvalue == null ? "" : " " + this.operand(this.rvalue));
    }

    private String operand(Operand operand) {
        boolean logical = operand instanceof Predicate && ((Predicate) operand).rvalue instanceof Predicate;
        return logical ? "(" + operand + ")" : operand.toString();
    }
}
