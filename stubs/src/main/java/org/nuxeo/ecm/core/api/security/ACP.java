// Stand-in for Nuxeo's ACP, only passed along.
package org.nuxeo.ecm.core.api.security;

public class ACP {
}
