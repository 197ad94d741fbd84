// Stand-in for Nuxeo's Document: a holder of property values.
package org.nuxeo.ecm.core.model;

import java.util.Map;

public class Document {
    private final Map<String, String> values;

    public Document(Map<String, String> values) {
        this.values = values;
    }

    public Object getValue(String xpath) {
        return this.values.get(xpath);
    }
}
