package mellavan;

import com.fenvilia.config.simple.editor.JposEntryManager;

import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;

/**
 * Example: checks a logical name, fills a POS printer entry on Bluetooth, registers it with the
 * JavaPOS loader and connects it through EpsServiceInstanceFactory.
 */
public final class EntryExample {

    public static void main(String[] args) throws Exception {
        String logicalName = args.length > 0 ? args[0] : "SPP-R200III";
        EpsPropertiesEditor editor = EpsPropertiesEditor.getInstance();
        EpsPropertiesEditor.initialize(new JposEntryManager(), logicalName);

        JposEntry entry = new SimpleEntry(logicalName, editor.getJposRegPopulator());
        editor.initialize(entry, 2, logicalName);
        editor.initialize(entry, 0, "00:11:22:33:44:55", true);
        JposServiceLoader.getManager().getEntryRegistry().addJposEntry(entry);

        JposServiceConnection connection = JposServiceLoader.findService(logicalName);
        connection.connect();
        System.out.println("Connected " + logicalName + " to " + connection.getService().getClass().getName());
        connection.disconnect();
    }
}
