package com.fenvilia.config.simple.editor;

import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

/**
 * Gives access to the entries registered with the JavaPOS loader.
 */
public class JposEntryManager {

    public JposEntryRegistry getJposEntryList() {
        return JposServiceLoader.getManager().getEntryRegistry();
    }
}
