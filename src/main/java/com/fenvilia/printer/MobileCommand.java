package com.fenvilia.printer;

/**
 * Byte sequences of the mobile printer's replies that ReadDataDispatchforBLE recognises.
 */
public final class MobileCommand {

    private MobileCommand() {
    }

    // Card reader, normal (plain text) tracks: header, tracks split by 0x1C, end.
    public static final byte[] MSR_NORMAL_TRACK_1_HEADER = {0x02, 0x31};
    public static final byte[] MSR_NORMAL_TRACK_2_HEADER = {0x1B, 0x02, 0x32};
    public static final byte[] MSR_NORMAL_TRACK_3_HEADER = {0x1B, 0x02, 0x33};
    public static final byte[] MSR_NORMAL_TRACK_1_2_HEADER = {0x02, 0x31, 0x32};
    public static final byte[] MSR_NORMAL_TRACK_2_3_HEADER = {0x1B, 0x02, 0x32, 0x33};
    public static final byte[] MSR_NORMAL_TRACK_1_2_3_HEADER = {0x02, 0x31, 0x32, 0x33};
    public static final byte[] MSR_NORMAL_END = {0x03, 0x0D};

    // Card reader, encrypted tracks: each track between its own sentinel header and footer.
    public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK1_HEADER = {0x1B, 0x53, 0x31, 0x02};
    public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK1_FOOTER = {0x03, 0x1B, 0x45, 0x31};
    public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER = {0x1B, 0x53, 0x32, 0x02};
    public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER = {0x03, 0x1B, 0x45, 0x32};
    public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK3_HEADER = {0x1B, 0x53, 0x33, 0x02};
    public static final byte[] MSR_MULTI_BYTE_SENTINEL_TRACK3_FOOTER = {0x03, 0x1B, 0x45, 0x33};

    // Battery reply: this header, the status byte, then 0.
    public static final byte[] BATTERY_STATUS_RESPONSE_HEADER = {0x1B, 0x42};

    public static final byte[] MEMORY_SWITCH_START_SETTING_RESPONSE = {0x37, 0x20, 0x00};
}
