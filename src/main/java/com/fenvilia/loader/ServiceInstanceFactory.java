/*
 * Builds a device service for a registry entry by reflection. The entry's serviceClass property
 * names the class, which needs an accessible no-argument constructor. The new instance is given
 * the entry before it is returned to the JavaPOS loader.
 */
package com.fenvilia.loader;

import com.fenvilia.services.CommonService;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Creates the service named by the entry's serviceClass property and hands it the entry.
 */
public class ServiceInstanceFactory implements JposServiceInstanceFactory {

    @Override
    public JposServiceInstance createInstance(String logicalName, JposEntry jposEntry) throws JposException {
        String serviceClass = (String) jposEntry.getPropertyValue("serviceClass");
        try {
            CommonService service = (CommonService) Class.forName(serviceClass).getDeclaredConstructor().newInstance();
            service.setJposEntry(jposEntry);
            return service;
        } catch (ReflectiveOperationException e) {
            // A missing class, constructor or failing constructor becomes JPOS_E_NOSERVICE; a
            // wrong type fails at the cast instead.
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create " + serviceClass + " for " + logicalName, e);
        }
    }
}
