package com.fenvilia.services;

import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;

/**
 * A device service created by the JavaPOS loader: it keeps its registry entry and its device's
 * properties.
 */
public abstract class CommonService implements JposServiceInstance {

    private final Object properties;
    private JposEntry jposEntry;

    protected CommonService(Object properties) {
        this.properties = properties;
    }

    public void setJposEntry(JposEntry jposEntry) {
        this.jposEntry = jposEntry;
    }

    public JposEntry getJposEntry() {
        return jposEntry;
    }

    public Object getProperties() {
        return properties;
    }

    @Override
    public void deleteInstance() {
    }
}
