package com.fenvilia.services.msr;

import com.fenvilia.services.CommonService;

/**
 * The magnetic stripe reader service; swipes read from the printer link fill its properties.
 */
public class MSRBaseService extends CommonService {

    public MSRBaseService() {
        super(new MSRProperties());
    }
}
