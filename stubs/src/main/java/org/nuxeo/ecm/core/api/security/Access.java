// Stand-in for Nuxeo's Access.
package org.nuxeo.ecm.core.api.security;

public enum Access {
    GRANT, DENY, UNKNOWN
}
