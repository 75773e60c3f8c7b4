package mellavan;

import com.fenvilia.services.posprinter.POSPrinterBaseService;

/**
 * The POS printer service that EpsServiceInstanceFactory creates for a POSPrinter entry.
 */
public class EpsPOSPrinterService extends POSPrinterBaseService {
}
