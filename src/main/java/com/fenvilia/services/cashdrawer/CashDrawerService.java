package com.fenvilia.services.cashdrawer;

/**
 * The cash drawer service that the JavaPOS loader creates for a CashDrawer entry.
 */
public class CashDrawerService extends CashDrawerBaseService {
}
