/*
 * Mutable printer status fields that the status replies set. Cover, paper-empty and near-end flags
 * start false, and the state starts idle.
 */
package com.fenvilia.services.posprinter;

/**
 * The printer's state as the status replies report it. State follows JavaPOS: 2 idle, 4 error.
 */
public class POSPrinterProperties {

    private boolean coverOpen;
    private boolean recEmpty;
    private boolean recNearEnd;
    /**
     * In the dispatcher test, a cover-open frame (0x30) moves this to 4, and the initial status
     * value moves it back to 2.
     */
    private int state = 2;

    public boolean isCoverOpen() {
        return coverOpen;
    }

    public void setCoverOpen(boolean coverOpen) {
        this.coverOpen = coverOpen;
    }

    public boolean isRecEmpty() {
        return recEmpty;
    }

    public void setRecEmpty(boolean recEmpty) {
        this.recEmpty = recEmpty;
    }

    public boolean isRecNearEnd() {
        return recNearEnd;
    }

    public void setRecNearEnd(boolean recNearEnd) {
        this.recNearEnd = recNearEnd;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
