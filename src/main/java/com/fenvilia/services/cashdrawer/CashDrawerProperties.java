/*
 * Holds whether the cash drawer is open; it starts false, meaning closed.
 */
package com.fenvilia.services.cashdrawer;

public class CashDrawerProperties {

    private boolean drawerOpened;

    public boolean isDrawerOpened() {
        return drawerOpened;
    }

    public void setDrawerOpened(boolean drawerOpened) {
        this.drawerOpened = drawerOpened;
    }
}
