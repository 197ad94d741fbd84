// Stand-in for Nuxeo's Framework: properties are the JVM's system properties.
package org.nuxeo.runtime.api;

public class Framework {
    public static String getProperty(String key, String defValue) {
        return System.getProperty(key, defValue);
    }
}
