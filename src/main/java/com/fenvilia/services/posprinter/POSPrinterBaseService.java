package com.fenvilia.services.posprinter;

import com.fenvilia.services.CommonService;

/**
 * The POS printer service. directIOCommand is the direct I/O command whose reply is awaited, 0
 * for none.
 */
public class POSPrinterBaseService extends CommonService {

    private volatile int directIOCommand;

    public POSPrinterBaseService() {
        super(new POSPrinterProperties());
    }

    public int getDirectIOCommand() {
        return directIOCommand;
    }

    public void setDirectIOCommand(int directIOCommand) {
        this.directIOCommand = directIOCommand;
    }
}
