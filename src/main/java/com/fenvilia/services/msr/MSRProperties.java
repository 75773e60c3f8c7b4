/*
 * Holds the card reader's settings and the data of its last swipe, with no checks in any setter.
 * Setters store the given arrays as they are, and getters hand back those same arrays, so callers
 * share them.
 */
package com.fenvilia.services.msr;

/**
 * The card reader's JavaPOS properties. tracksToRead is a bit mask (1 track 1, 2 track 2, 4 track 3);
 * dataEncryptionAlgorithm 2 is Triple DES.
 */
public class MSRProperties {

    /**
     * The default of 7 sets all three bits, so every track is read until a caller narrows the
     * mask, e.g. to 6 for tracks 2 and 3 only.
     */
    private int tracksToRead = 7;
    /**
     * Starts at 0 rather than 2, so Triple DES is off until it is set.
     */
    private int dataEncryptionAlgorithm;
    private boolean deviceEnabled;
    private boolean dataEventEnabled;
    /**
     * The track arrays start empty rather than null, so a getter returns a zero-length array until
     * a setter replaces it.
     */
    private byte[] track1Data = new byte[0];
    private byte[] track1EncryptedData = new byte[0];
    /**
     * The encrypted length is stored apart from the encrypted array. In the Triple DES dispatcher
     * test it equals the encrypted byte count: 24 for track 2 and 16 for track 3, while an unread
     * track stays 0.
     */
    private int track1EncryptedDataLength;
    private byte[] track2Data = new byte[0];
    private byte[] track2EncryptedData = new byte[0];
    private int track2EncryptedDataLength;
    private byte[] track3Data = new byte[0];
    private byte[] track3EncryptedData = new byte[0];
    private int track3EncryptedDataLength;

    public int getTracksToRead() {
        return tracksToRead;
    }

    public void setTracksToRead(int tracksToRead) {
        this.tracksToRead = tracksToRead;
    }

    public int getDataEncryptionAlgorithm() {
        return dataEncryptionAlgorithm;
    }

    public void setDataEncryptionAlgorithm(int dataEncryptionAlgorithm) {
        this.dataEncryptionAlgorithm = dataEncryptionAlgorithm;
    }

    public boolean isDeviceEnabled() {
        return deviceEnabled;
    }

    public void setDeviceEnabled(boolean deviceEnabled) {
        this.deviceEnabled = deviceEnabled;
    }

    public boolean isDataEventEnabled() {
        return dataEventEnabled;
    }

    public void setDataEventEnabled(boolean dataEventEnabled) {
        this.dataEventEnabled = dataEventEnabled;
    }

    public byte[] getTrack1Data() {
        return track1Data;
    }

    public void setTrack1Data(byte[] track1Data) {
        this.track1Data = track1Data;
    }

    /**
     * The encrypted arrays have setters but no getters in this class, so only their lengths can be
     * read back.
     */
    public void setTrack1EncryptedData(byte[] track1EncryptedData) {
        this.track1EncryptedData = track1EncryptedData;
    }

    public int getTrack1EncryptedDataLength() {
        return track1EncryptedDataLength;
    }

    public void setTrack1EncryptedDataLength(int track1EncryptedDataLength) {
        this.track1EncryptedDataLength = track1EncryptedDataLength;
    }

    public byte[] getTrack2Data() {
        return track2Data;
    }

    public void setTrack2Data(byte[] track2Data) {
        this.track2Data = track2Data;
    }

    public void setTrack2EncryptedData(byte[] track2EncryptedData) {
        this.track2EncryptedData = track2EncryptedData;
    }

    public int getTrack2EncryptedDataLength() {
        return track2EncryptedDataLength;
    }

    public void setTrack2EncryptedDataLength(int track2EncryptedDataLength) {
        this.track2EncryptedDataLength = track2EncryptedDataLength;
    }

    public byte[] getTrack3Data() {
        return track3Data;
    }

    public void setTrack3Data(byte[] track3Data) {
        this.track3Data = track3Data;
    }

    public void setTrack3EncryptedData(byte[] track3EncryptedData) {
        this.track3EncryptedData = track3EncryptedData;
    }

    public int getTrack3EncryptedDataLength() {
        return track3EncryptedDataLength;
    }

    public void setTrack3EncryptedDataLength(int track3EncryptedDataLength) {
        this.track3EncryptedDataLength = track3EncryptedDataLength;
    }
}
