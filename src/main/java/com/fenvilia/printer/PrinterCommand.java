package com.fenvilia.printer;

/**
 * Printer status values that ReadDataDispatchforBLE compares against.
 */
public final class PrinterCommand {

    private PrinterCommand() {
    }

    /** The four automatic status bytes with no condition (cover, paper, drawer) set. */
    public static final byte[] AUTOMATIC_STATUS_BACK_INITIAL_VALUE = {0x10, 0x00, 0x00, 0x0F};
}
