/*
 * Tests for EpsPropertiesEditor, a singleton that fills a JposEntry for a device category and bus,
 * and for EpsServiceInstanceFactory, which the filled entry names so the JavaPOS loader builds the
 * device service. register walks the whole path: the static initialize checks the logical name,
 * the entry is built with the editor's populator, filled with category and product name, then bus,
 * address and secure flag, added to the loader's registry and connected through findService.
 * Errors are seen through ActionLogger's logger, whose messages begin with a three-character code.
 * The collecting handler is attached before each test and detached after it, so codes from one
 * test don't reach another.
 */
package mellavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvilia.config.simple.editor.JposEntryManager;
import com.fenvilia.services.CommonService;
import com.fenvilia.services.cashdrawer.CashDrawerService;
import com.fenvilia.services.msr.MSRService;
import com.fenvilia.services.smartcardrw.SmartCardRWService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.config.simple.xml.XercesRegPopulator;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EpsPropertiesEditorTest {

    private final EpsPropertiesEditor editor = EpsPropertiesEditor.getInstance();
    private final List<String> errors = new ArrayList<>();
    private final Logger logger = Logger.getLogger(ActionLogger.class.getName());
    private final Handler collector = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // INFO is 800, so only WARNING and SEVERE records are kept.
            if (record.getLevel().intValue() > 800) {
                // Keeps the leading code only; a message shorter than three characters would throw
                // here.
                errors.add(record.getMessage().substring(0, 3));
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void collectErrors() {
        logger.addHandler(collector);
    }

    @After
    public void stopCollecting() {
        logger.removeHandler(collector);
    }

    /** Fills and registers an entry as the example does, then connects it through the loader. */
    private JposServiceConnection register(String logicalName, int category) throws Exception {
        EpsPropertiesEditor.initialize(new JposEntryManager(), logicalName);
        JposEntry entry = new SimpleEntry(logicalName, editor.getJposRegPopulator());
        editor.initialize(entry, category, logicalName);
        // Bus 5 is the one bus for which the secure flag is written, so false is stored here.
        editor.initialize(entry, 5, "00:11:22:33:44:55", false);
        JposServiceLoader.getManager().getEntryRegistry().addJposEntry(entry);
        // findService looks the entry up by logical name, so it must already be in the loader's
        // registry.
        JposServiceConnection connection = JposServiceLoader.findService(logicalName);
        connection.connect();
        return connection;
    }

    @Test
    public void printerEntryIsFilledAndConnectedThroughTheFactory() throws Exception {
        assertTrue(editor.getJposRegPopulator() instanceof XercesRegPopulator);
        // Category 2 is the printer; this product name gives the description asserted below.
        JposServiceConnection connection = register("SPP-R200III", 2);

        CommonService service = (CommonService) connection.getService();
        assertTrue(service instanceof EpsPOSPrinterService);
        JposEntry entry = service.getJposEntry();
        assertSame(JposServiceLoader.getManager().getEntryRegistry().getJposEntry("SPP-R200III"), entry);
        assertEquals(EpsServiceInstanceFactory.class.getName(), entry.getPropertyValue("serviceInstanceFactoryClass"));
        assertEquals("POSPrinter", entry.getPropertyValue("deviceCategory"));
        assertEquals("1.14", entry.getPropertyValue("jposVersion"));
        assertEquals("Compact yet Rugged 2 inch Thermal Mobile Printer", entry.getPropertyValue("productDescription"));
        // deviceBus is stored as an Integer, whereas secure is stored as the string "false".
        assertEquals(5, entry.getPropertyValue("deviceBus"));
        assertEquals("00:11:22:33:44:55", entry.getPropertyValue("address"));
        assertEquals("false", entry.getPropertyValue("secure"));
        assertEquals(List.of(), errors);
        connection.disconnect();
    }

    @Test
    public void everyCategoryLoadsItsService() throws Exception {
        Class<?>[] services = {CashDrawerService.class, MSRService.class, EpsPOSPrinterService.class, SmartCardRWService.class};
        for (int category = 0; category < services.length; category++) {
            // Category indexes 0 to 3 map in order to the four service classes; each device gets
            // its own name, since a repeated name is rejected with 105.
            assertSame(services[category], register("device-" + category, category).getService().getClass());
        }
    }

    @Test
    public void duplicateAndEmptyLogicalNamesAreRejected() throws Exception {
        register("CashDrawer", 0);
        EpsPropertiesEditor.initialize(new JposEntryManager(), "CashDrawer");
        EpsPropertiesEditor.initialize(new JposEntryManager(), "");
        EpsPropertiesEditor.initialize(new JposEntryManager(), null);
        // Reusing the registered name logs 105; empty and null names each log 104.
        assertEquals(List.of("105", "104", "104"), errors);
    }

    @Test
    public void badCategoryAndMissingProductNameLeaveTheEntryUnfilled() {
        JposEntry entry = new SimpleEntry();
        // Category 4 is out of range: error 100 and no property written.
        editor.initialize(entry, 4, "MSR");
        assertEquals(0, entry.getPropertyCount());
        editor.initialize(entry, 1, null);
        // With category 1 and a null product name, error 102: deviceCategory and vendorName are
        // written, the product fields are not.
        assertEquals(List.of("100", "102"), errors);
        assertEquals("MSR", entry.getPropertyValue("deviceCategory"));
        assertTrue(entry.hasPropertyWithName("vendorName"));
        assertFalse(entry.hasPropertyWithName("productName"));
        assertFalse(entry.hasPropertyWithName("productDescription"));
    }

    @Test
    public void secureFlagIsWrittenForBluetoothLowEnergyOnly() {
        JposEntry ble = new SimpleEntry();
        editor.initialize(ble, 5, "addr", true);
        assertEquals("true", ble.getPropertyValue("secure"));
        JposEntry ethernet = new SimpleEntry();
        // Bus 1 gets no secure property even when secure is true.
        editor.initialize(ethernet, 1, "addr", true);
        assertFalse(ethernet.hasPropertyWithName("secure"));
    }

    @Test
    public void factoryRefusesIncompleteEntriesAndUnknownServices() {
        JposEntry entry = new SimpleEntry();
        editor.initialize(entry, 2, "SRP-350III");
        EpsServiceInstanceFactory factory = new EpsServiceInstanceFactory();
        assertNull(factory.createInstance("SRP-350III", entry));
        editor.initialize(entry, 1, "addr", false);
        entry.modifyPropertyValue("serviceClass", "mellavan.NoSuchService");
        assertNull(factory.createInstance("SRP-350III", entry));
        // An entry with only its category properties yields null and 123; once bus properties are
        // added, a serviceClass that cannot be loaded yields null and 122.
        assertEquals(List.of("123", "122"), errors);
    }
}
