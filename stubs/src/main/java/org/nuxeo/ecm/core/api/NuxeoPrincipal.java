// Stand-in for Nuxeo's NuxeoPrincipal: a user name and the user's model.
package org.nuxeo.ecm.core.api;

/**
 * Nuxeo's NuxeoPrincipal is an interface.
 */
public class NuxeoPrincipal {
    private final String actingUser;
    private final DocumentModel model;

    public NuxeoPrincipal(String actingUser, DocumentModel model) {
        this.actingUser = actingUser;
        this.model = model;
    }

    public String getActingUser() {
        return this.actingUser;
    }

    public DocumentModel getModel() {
        return this.model;
    }
}
