// Stand-in for Nuxeo's DocumentModel: a holder of property values.
package org.nuxeo.ecm.core.api;

import java.io.Serializable;
import java.util.Map;

public class DocumentModel {
    private final Map<String, String> properties;

    public DocumentModel(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * Here an unknown name gives null, while Nuxeo throws PropertyNotFoundException.
     */
    public Serializable getPropertyValue(String name) {
        return this.properties.get(name);
    }
}
