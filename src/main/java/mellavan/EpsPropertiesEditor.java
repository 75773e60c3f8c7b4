/*
 * Fills JavaPOS registry entries (JposEntry) with the properties a device needs. A caller checks a
 * new logical name with the manager-based initialize, then calls the three-argument initialize for
 * service class, instance factory, category, version, vendor and product fields. It then calls the
 * four-argument initialize for bus, address and, on Bluetooth buses, the secure flag. The
 * non-private initialize methods report bad input through ActionLogger instead of throwing, while
 * the private helpers repeat parts of the same mapping but throw IllegalArgumentException.
 * getJposRegPopulator looks up the XML registry populator from the service loader's manager.
 */
package mellavan;

import com.fenvilia.config.simple.editor.JposEntryManager;

import java.util.Enumeration;
import java.util.Iterator;

import jpos.config.CompositeRegPopulator;
import jpos.config.JposEntry;
import jpos.config.JposRegPopulator;
import jpos.config.simple.xml.XercesRegPopulator;
import jpos.loader.JposServiceLoader;

public class EpsPropertiesEditor {

    /**
     * Eagerly created when the class loads, so every getInstance call returns this same object.
     */
    private static final EpsPropertiesEditor instance = new EpsPropertiesEditor();
    
    static EpsPropertiesEditor getInstance() {
        return instance;
    }
    
    /**
     * Returns null when the manager's populator is not composite. For a composite one it returns
     * the first XercesRegPopulator in iteration order, or the last populator the iterator yields
     * if none of them is a XercesRegPopulator.
     */
    final JposRegPopulator getJposRegPopulator() {
        JposRegPopulator regPopulator = JposServiceLoader.getManager().getRegPopulator();
        JposRegPopulator populator = null;
        if (regPopulator.isComposite()) {
            Iterator populators = ((CompositeRegPopulator) regPopulator).getPopulators();
            // Walk the composite's populators until the XML (Xerces) one is found
            populator = (JposRegPopulator) populators.next();
            while (populators.hasNext() && !(populator instanceof XercesRegPopulator)) {
                populator = (JposRegPopulator) populators.next();
            }
        }
        return populator;
    }
    
    /**
     * Only reports, never returns a result. A null or empty name logs error 104. A name equal
     * (exact, case-sensitive) to an existing entry's logical name logs error 105. A fresh name
     * returns with nothing logged, so callers can learn the outcome only through ActionLogger.
     */
    static void initialize(JposEntryManager jposEntryManager, String logicalName) {
        if (logicalName != null && logicalName.length() != 0) {
            // A logical name already used by another entry is rejected
            Enumeration<JposEntry> enumeration = jposEntryManager.getJposEntryList().getEntries();
            while (enumeration.hasMoreElements()) {
                JposEntry entry = enumeration.nextElement();
                if (!entry.getLogicalName().equals(logicalName)) continue;
                ActionLogger.AddError("105. Invalid logical name");
                // Stops at the first duplicate, so at most one 105 error is logged per call.
                return;
            }
            return;
        }
        ActionLogger.AddError("104. Invalid logical name");
    }

     /**
      * Category codes are 0 cash drawer, 1 MSR, 2 POS printer and 3 smart card reader/writer. Any
      * other value throws. This variant registers com.fenvilia.loader.ServiceInstanceFactory, not
      * EpsServiceInstanceFactory.
      */
     private static void initialize(JposEntry jposEntry, int deviceCategory) {
        switch (deviceCategory) {
            case 0: {
                jposEntry.addProperty("serviceClass", "com.fenvilia.services.cashdrawer.CashDrawerService");
                break;
            }
            case 1: {
                jposEntry.addProperty("serviceClass", "com.fenvilia.services.msr.MSRService");
                break;
            }
            case 2: {
				// Category 2 maps to POSPrinterService1000 here, while the three-argument
				// initialize maps it to EpsPOSPrinterService.
				jposEntry.addProperty("serviceClass", "mellavan.POSPrinterService1000");
                break;
            }
            case 3: {
                jposEntry.addProperty("serviceClass", "com.fenvilia.services.smartcardrw.SmartCardRWService");
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid device category.");
            }
        }
        // Writes no deviceCategory or jposVersion; addDeviceCategory writes those.
        jposEntry.addProperty("serviceInstanceFactoryClass", "com.fenvilia.loader.ServiceInstanceFactory");
    }  
     
    /**
     * Writes properties in a fixed order: serviceClass, serviceInstanceFactoryClass,
     * deviceCategory, jposVersion, vendor fields, then productName, productURL and
     * productDescription. Problems are logged, not thrown, and each early return leaves whatever
     * was already written on the entry. logicalName is stored as productName and also selects the
     * description.
     */
    final void initialize(JposEntry jposEntry, int deviceCategory,String logicalName) {
        switch (deviceCategory) {
            case 0: {
                jposEntry.addProperty("serviceClass", "com.fenvilia.services.cashdrawer.CashDrawerService");
                break;
            }
            case 1: {
                jposEntry.addProperty("serviceClass", "com.fenvilia.services.msr.MSRService");
                break;
            }
            case 2: {
				jposEntry.addProperty("serviceClass", "mellavan.EpsPOSPrinterService");
                                ActionLogger.AddLog("1000. Register ServiceClass : mellavan.EpsPOSPrinterService");
                break;
            }
            case 3: {
                jposEntry.addProperty("serviceClass", "com.fenvilia.services.smartcardrw.SmartCardRWService");
                break;
            }
            default: {
                  // An unknown category returns here before any property is written, so the entry
                  // is left unchanged apart from the logged error 100.
                  ActionLogger.AddError("100. Invalid device category");
                return;
            }
        }
        // The factory named here is EpsServiceInstanceFactory, whose createInstance later reads
        // serviceClass back from this same entry.
        jposEntry.addProperty("serviceInstanceFactoryClass", "mellavan.EpsServiceInstanceFactory");
        ActionLogger.AddLog("1001. Service Instance Factory : mellavan.EpsServiceInstanceFactory");
        // deviceCategory has not changed since the first switch, so this one takes the matching
        // case. For example, category 2 yields serviceClass mellavan.EpsPOSPrinterService and
        // deviceCategory POSPrinter.
        switch (deviceCategory) {
            case 0: {
                jposEntry.addProperty("deviceCategory", "CashDrawer");
                break;
            }
            case 1: {
                jposEntry.addProperty("deviceCategory", "MSR");
                break;
            }
            case 2: {
                jposEntry.addProperty("deviceCategory", "POSPrinter");
                                    ActionLogger.AddLog("1002. Device Category : POSPrinter");
                break;
            }
            case 3: {
                jposEntry.addProperty("deviceCategory", "SmartCardRW");
                break;
            }
            default: {   
                 ActionLogger.AddError("101. Invalid device category");
                return;
            }
        }
        jposEntry.addProperty("jposVersion", "1.14");
        setVendorProperties(jposEntry);
        // A null logicalName stops here after serviceClass, factory, category, jposVersion and
        // vendor fields are set, leaving the entry without any product fields.
        if (logicalName == null) {
              ActionLogger.AddError("102. Invalid product name");
            return;
        }
        jposEntry.addProperty("productName", logicalName);
        jposEntry.addProperty("productURL", "http://www.bixolon.com");
        String productDescription = null;
			// Matching is exact and case-sensitive, and the table matches getProductDescription.
			// For example, SRP-380 gives More Flexibility 3 inch Thermal POS Printer, while
			// srp-380 or any unlisted name falls through to the generic POS Printers Products.
			if (logicalName.equals("SmartCardRW")) {
            productDescription = "Optional integrated card reader (SCR)";
        } else if (logicalName.equals("MSR")) {
            productDescription = "Optional integrated card reader (MSR)";
        } else if (logicalName.equals("CashDrawer")) {
            productDescription = "Cost-effective and Durable Cash Drawer";
        } else if (logicalName.equals("SRP-275III")) {
            productDescription = "Drop-in 3 inch Impact Dot POS Printer";
        } else if (logicalName.equals("STP-103III")) {
            productDescription = "2 inch Thermal POS Printer";
        } else if (logicalName.equals("SRP-F313") || logicalName.equals("SRP-F312II") || logicalName.equals("SRP-F310II")) {
            productDescription = "First Real Waterproof 3 inch Thermal POS Printer";
        } else if (logicalName.equals("SRP-352plusIII") || logicalName.equals("SRP-350plusIII")) {
            productDescription = "Seamless Mobility 3 inch Thermal POS Printer";
        } else if (logicalName.equals("SRP-342II") || logicalName.equals("SRP-340II") || logicalName.equals("SRP-S300") || logicalName.equals("SRP-Q302") || logicalName.equals("SRP-Q300") || logicalName.equals("SRP-382") || logicalName.equals("SRP-380") || logicalName.equals("SRP-352III") || logicalName.equals("SRP-350III")) {
            productDescription = "More Flexibility 3 inch Thermal POS Printer";
        } else if (logicalName.equals("SPP-R410") || logicalName.equals("SPP-R400")) {
            productDescription = "Robust and Powerful 4 inch Thermal Mobile Printer";
        } else if (logicalName.equals("SPP-R300") || logicalName.equals("SPP-R310")) {
            productDescription = "Handy yet Rugged 3 inch Thermal Mobile Printer";
        } else if (logicalName.equals("SPP-R200II") || logicalName.equals("SPP-R200III") || logicalName.equals("SPP-R200")) {
            productDescription = "Compact yet Rugged 2 inch Thermal Mobile Printer";
        } else if (logicalName.equals("SPP-R210") || logicalName.equals("SPP-R215")) {
            productDescription = "Slim yet Rugged 2 inch Thermal Mobile Portable Printer";
        } else {
            productDescription = "POS Printers Products";
        }
        jposEntry.addProperty("productDescription", productDescription);
    }
    
    /**
     * Writes the connection properties. deviceBus is stored as the int value itself, not as the
     * text getDeviceBusString would give, and address is stored as passed.
     */
    final void initialize(JposEntry jposEntry, int deviceBus, String address, boolean secure) {
        jposEntry.addProperty("deviceBus", deviceBus);
        // secure is written only for bus codes 0 and 5, which getDeviceBusString names Bluetooth
        // and Bluetooth Low Energy. Bus 1 (Ethernet), for example, never gets a secure property,
        // whatever the flag.
        if (deviceBus == 0 || deviceBus == 5) {
            // Stored as the string true or false, not as a Boolean object.
            jposEntry.addProperty("secure", Boolean.toString(secure));
        }
        jposEntry.addProperty("address", address);
    }
    
    /**
     * Throwing counterpart of the second switch in the three-argument initialize. It maps 0 to 3
     * to CashDrawer, MSR, POSPrinter and SmartCardRW, then adds jposVersion 1.14. Any other code
     * throws before jposVersion is written.
     */
    private static void addDeviceCategory(JposEntry jposEntry, int deviceCategory) {
        switch (deviceCategory) {
            case 0: {
                jposEntry.addProperty("deviceCategory", "CashDrawer");
                break;
            }
            case 1: {
                jposEntry.addProperty("deviceCategory", "MSR");
                break;
            }
            case 2: {
                jposEntry.addProperty("deviceCategory", "POSPrinter");
                break;
            }
            case 3: {
                jposEntry.addProperty("deviceCategory", "SmartCardRW");
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid device category.");
            }            
        }
        jposEntry.addProperty("jposVersion", "1.14");
    }
    
    /**
     * Called by the three-argument initialize after jposVersion; both values are fixed and do not
     * depend on the device.
     */
    private void setVendorProperties(JposEntry jposEntry) {
        jposEntry.addProperty("vendorName", "BIXOLON");
        jposEntry.addProperty("vendorURL", "http://www.bixolon.com");
    }   
    
    /**
     * Throwing counterpart of the productName step: null throws IllegalArgumentException before
     * anything is added, otherwise productName and the fixed productURL are written.
     */
    private void addProductName(JposEntry jposEntry, String productName) {
        if (productName == null) {
            throw new IllegalArgumentException("Invalid product name.");
        }
        jposEntry.addProperty("productName", productName);
        jposEntry.addProperty("productURL", "http://www.bixolon.com");
    }
    
    /**
     * Uses the same exact, case-sensitive table as the chain in the three-argument initialize,
     * checking one name at a time. Unlisted names return POS Printers Products. A null productName
     * throws NullPointerException at the first equals call.
     */
    private static String getProductDescription(String productName) {
        if (productName.equals("CashDrawer")) {
            return "Cost-effective and Durable Cash Drawer";
        }
        if (productName.equals("MSR")) {
            return "Optional integrated card reader (MSR)";
        }
        if (productName.equals("SmartCardRW")) {
            return "Optional integrated card reader (SCR)";
        }
        if (productName.equals("SRP-275III")) {
            return "Drop-in 3 inch Impact Dot POS Printer";
        }
        if (productName.equals("STP-103III")) {
            return "2 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-F313")) {
            return "First Real Waterproof 3 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-F312II")) {
            return "First Real Waterproof 3 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-F310II")) {
            return "First Real Waterproof 3 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-352plusIII")) {
            return "Seamless Mobility 3 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-350plusIII")) {
            return "Seamless Mobility 3 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-342II")) {
            return "More Flexibility 3 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-340II")) {
            return "More Flexibility 3 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-S300")) {
            return "More Flexibility 3 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-Q302")) {
            return "More Flexibility 3 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-Q300")) {
            return "More Flexibility 3 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-382")) {
            return "More Flexibility 3 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-380")) {
            return "More Flexibility 3 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-352III")) {
            return "More Flexibility 3 inch Thermal POS Printer";
        }
        if (productName.equals("SRP-350III")) {
            return "More Flexibility 3 inch Thermal POS Printer";
        }
        if (productName.equals("SPP-R410")) {
            return "Robust and Powerful 4 inch Thermal Mobile Printer";
        }
        if (productName.equals("SPP-R400")) {
            return "Robust and Powerful 4 inch Thermal Mobile Printer";
        }
        if (productName.equals("SPP-R300")) {
            return "Handy yet Rugged 3 inch Thermal Mobile Printer";
        }
        if (productName.equals("SPP-R310")) {
            return "Handy yet Rugged 3 inch Thermal Mobile Printer";
        }
        if (productName.equals("SPP-R200II")) {
            return "Compact yet Rugged 2 inch Thermal Mobile Printer";
        }
        if (productName.equals("SPP-R200III")) {
            return "Compact yet Rugged 2 inch Thermal Mobile Printer";
        }
        if (productName.equals("SPP-R200")) {
            return "Compact yet Rugged 2 inch Thermal Mobile Printer";
        }
        if (productName.equals("SPP-R210")) {
            return "Slim yet Rugged 2 inch Thermal Mobile Portable Printer";
        }
        if (productName.equals("SPP-R215")) {
            return "Slim yet Rugged 2 inch Thermal Mobile Portable Printer";
        }
        return "POS Printers Products";
    } 
    
    /**
     * Maps bus codes 0 to 5 to display names; any other code, such as -1 or 6, leaves the switch
     * and returns null.
     */
    private String getDeviceBusString(int deviceBus) {
        switch (deviceBus) {
            case 0: {
                return "Bluetooth";
            }
            case 1: {
                return "Ethernet";
            }
            case 2: {
                return "USB";
            }
            case 3: {
                return "Wi-Fi";
            }
            case 4: {
                return "Wi-Fi Direct";
            }
            case 5: {
                return "Bluetooth Low Energy";
            }
        }
        return null;
    }   
}
