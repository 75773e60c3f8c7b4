package com.fenvilia.services.smartcardrw;

import com.fenvilia.services.CommonService;

/**
 * The smart card reader/writer service that the JavaPOS loader creates for a SmartCardRW entry;
 * nothing on the printer link reports to it, so it keeps no properties.
 */
public class SmartCardRWService extends CommonService {

    public SmartCardRWService() {
        super(null);
    }
}
