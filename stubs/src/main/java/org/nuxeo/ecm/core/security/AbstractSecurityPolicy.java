// Stand-in for Nuxeo's AbstractSecurityPolicy.
package org.nuxeo.ecm.core.security;

public abstract class AbstractSecurityPolicy implements SecurityPolicy {
}
