package com.fenvilia.services.cashdrawer;

import com.fenvilia.services.CommonService;

/**
 * The cash drawer service; the printer's status replies tell whether the drawer is open.
 */
public class CashDrawerBaseService extends CommonService {

    public CashDrawerBaseService() {
        super(new CashDrawerProperties());
    }
}
