// Stand-in for Nuxeo's Operand.
package org.nuxeo.ecm.core.query.sql.model;

public interface Operand {
}
