/*
 * Drives ReadDataDispatchforBLE with hand-built reply frames, then checks the JavaPOS events it
 * queues and the properties of the printer, card reader and drawer services it is wired to. Each
 * frame sits in a 1024-byte buffer left positioned after its data. After dispatch, a position of 0
 * shows the frame was used, and any other position shows bytes kept for more input. The outputs
 * and commands queues hold pending output IDs and queued print commands. statusEvents negates
 * error codes so that status and error events fit in one list.
 */
package com.fenvilia.services.runnable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvilia.printer.MobileCommand;
import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.services.cashdrawer.CashDrawerProperties;
import com.fenvilia.services.cashdrawer.CashDrawerService;
import com.fenvilia.services.msr.MSRProperties;
import com.fenvilia.services.msr.MSRService;
import com.fenvilia.services.posprinter.POSPrinterProperties;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import mellavan.EpsPOSPrinterService;

import org.junit.Before;
import org.junit.Test;

public class ReadDataDispatchforBLETest {

    private static final int SEPARATOR = 0x1C;

    private final EpsPOSPrinterService printer = new EpsPOSPrinterService();
    private final MSRService msr = new MSRService();
    private final CashDrawerService drawer = new CashDrawerService();
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Object> outputs = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Object> commands = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Object> msrData = new LinkedBlockingQueue<>();
    /**
     * The printer service and the event, output and command queues are given up front; the card
     * reader and drawer are attached in attachDevices.
     */
    private final ReadDataDispatchforBLE dispatcher = new ReadDataDispatchforBLE(printer, events, outputs, commands);
    private final MSRProperties msrProperties = (MSRProperties) msr.getProperties();
    private final POSPrinterProperties printerProperties = (POSPrinterProperties) printer.getProperties();

    @Before
    public void attachDevices() {
        // Card reader replies that are not swipes go to msrData. Both enable flags are set for
        // every test, so swipes are expected to raise DataEvents.
        dispatcher.setMSRService(msr, msrData);
        dispatcher.setCashDrawerService(drawer);
        msrProperties.setDeviceEnabled(true);
        msrProperties.setDataEventEnabled(true);
    }

    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.US_ASCII));
            } else if (part instanceof byte[]) {
                out.writeBytes((byte[]) part);
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    private static ByteBuffer received(Object... parts) {
        // put leaves the position after the data and no flip is done, which is the state dispatch
        // is handed.
        return ByteBuffer.allocate(1024).put(bytes(parts));
    }

    private List<Object> drained() {
        List<Object> drained = new ArrayList<>();
        events.drainTo(drained);
        return drained;
    }

    private List<Integer> statusEvents() {
        List<Integer> statuses = new ArrayList<>();
        for (Object event : drained()) {
            // An error event becomes its negated extended code, e.g. 201 becomes -201, so it
            // cannot be confused with status codes such as 11.
            statuses.add(event instanceof ErrorEvent ? -((ErrorEvent) event).getErrorCodeExtended()
                    : ((StatusUpdateEvent) event).getStatus());
        }
        return statuses;
    }

    private boolean status(int byte0, int byte2) throws InterruptedException {
        // Byte 0 and byte 2 vary, byte 1 is 0 and byte 3 is 0x0F, as in
        // AUTOMATIC_STATUS_BACK_INITIAL_VALUE.
        return dispatcher.isAutomaticStatusBack(ByteBuffer.wrap(new byte[] {(byte) byte0, 0, (byte) byte2, 0x0F}), 4);
    }

    private int dataEventStatus() {
        List<Object> drained = drained();
        // The status packs the track lengths: track 1 in the low byte, track 2 in the next byte
        // and track 3 above that.
        assertEquals(1, drained.size());
        return ((DataEvent) drained.get(0)).getStatus();
    }

    @Test
    public void dispatchTurnsDirectIOAndCompletionRepliesIntoEvents() throws InterruptedException {
        ByteBuffer buffer = received("raw");
        // With direct I/O command 1 pending, the reply bytes are passed whole as the object of a
        // DirectIOEvent with event number 0.
        printer.setDirectIOCommand(1);
        dispatcher.dispatch(buffer);
        printer.setDirectIOCommand(2);
        // Command 2 waits for the battery reply: header, status byte 0x35, then 0. It arrives as
        // event 1 with data 0x35.
        dispatcher.dispatch(received(MobileCommand.BATTERY_STATUS_RESPONSE_HEADER, 0x35, 0));
        ByteBuffer memorySwitch = received(MobileCommand.MEMORY_SWITCH_START_SETTING_RESPONSE);
        // Command 3's memory switch reply raises no event, yet it is consumed, as its buffer's
        // position returns to 0.
        printer.setDirectIOCommand(3);
        dispatcher.dispatch(memorySwitch);
        // A queued output ID is paired with the completion text, which becomes OutputCompleteEvent
        // 7; the three replies give three events in all.
        outputs.put(7);
        dispatcher.dispatch(received("PRINTED_BIXOLON"));

        List<Object> drained = drained();
        assertEquals(3, drained.size());
        DirectIOEvent rawReply = (DirectIOEvent) drained.get(0);
        assertEquals(0, rawReply.getEventNumber());
        assertArrayEquals(bytes("raw"), (byte[]) rawReply.getObject());
        DirectIOEvent battery = (DirectIOEvent) drained.get(1);
        assertEquals(1, battery.getEventNumber());
        assertEquals(0x35, battery.getData());
        assertEquals(7, ((OutputCompleteEvent) drained.get(2)).getOutputID());
        assertEquals(0, buffer.position());
        assertEquals(0, memorySwitch.position());
    }

    @Test
    public void batteryReplyIsKeptWhilePartial() throws InterruptedException {
        ByteBuffer buffer = received(MobileCommand.BATTERY_STATUS_RESPONSE_HEADER);
        printer.setDirectIOCommand(2);
        dispatcher.dispatch(buffer);
        assertTrue(events.isEmpty());
        // The 2-byte header alone raises nothing and stays in the buffer, at position 2, until the
        // status byte and the 0 arrive.
        assertEquals(2, buffer.position());

        buffer.put((byte) 0x31).put((byte) 0);
        dispatcher.dispatch(buffer);
        assertEquals(0x31, ((DirectIOEvent) drained().get(0)).getData());
        // A completed battery reply resets the pending direct I/O command to 0.
        assertEquals(0, printer.getDirectIOCommand());
        assertEquals(0, buffer.position());
    }

    @Test
    public void completionAfterAnErrorWithQueuedCommandsIsSwallowedOnce() throws InterruptedException {
        commands.put("print");
        // A cover-open frame arrives while a command is queued; its events are drained before the
        // completion.
        assertTrue(status(0x30, 0));
        drained();
        outputs.put(9);
        dispatcher.dispatch(received("_BIXOLON"));
        // The first completion after that error is dropped and output ID 9 stays queued; the next
        // completion delivers it.
        assertTrue(events.isEmpty());
        assertEquals(1, outputs.size());

        dispatcher.dispatch(received("_BIXOLON"));
        assertEquals(9, ((OutputCompleteEvent) drained().get(0)).getOutputID());
    }

    @Test
    public void swipeFillsTheTracksAndRaisesADataEvent() throws InterruptedException {
        // A track 1-2-3 header arrives with only the first track and its separator; nothing is
        // raised until the end bytes come.
        ByteBuffer partial = received(MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER, "B4111", SEPARATOR);
        dispatcher.dispatch(partial);
        assertTrue(events.isEmpty());
        // The rest is appended to the same buffer, as a later read would add it.
        partial.put(bytes("41=25", SEPARATOR, "999", MobileCommand.MSR_NORMAL_END));
        dispatcher.dispatch(partial);

        // The lengths 5, 5 and 3 pack as 5 + 5·256 + 3·65536 = 197893.
        assertEquals(5 | 5 << 8 | 3 << 16, dataEventStatus());
        assertArrayEquals(bytes("B4111"), msrProperties.getTrack1Data());
        assertArrayEquals(bytes("41=25"), msrProperties.getTrack2Data());
        assertArrayEquals(bytes("999"), msrProperties.getTrack3Data());
        assertEquals(0, partial.position());

        ByteBuffer commandReply = received(0x37, 0x80, 0x42, 0);
        // dispatchForMSR hands a non-swipe reply to msrData whole and raises no event.
        dispatcher.dispatchForMSR(commandReply);
        assertArrayEquals(bytes(0x37, 0x80, 0x42, 0), (byte[]) msrData.take());
        assertTrue(events.isEmpty());
    }

    @Test
    public void everyNormalTrackFormGivesEachTrackItsOwnData() throws InterruptedException {
        Object[][] forms = {
            {1, MobileCommand.MSR_NORMAL_TRACK_1_HEADER, "AB", "", ""},
            {2, MobileCommand.MSR_NORMAL_TRACK_2_HEADER, "", "CDE", ""},
            {4, MobileCommand.MSR_NORMAL_TRACK_3_HEADER, "", "", "FGHI"},
            {3, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER, "AB", "CDE", ""},
            {6, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER, "", "CDE", "FGHI"},
            {7, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER, "AB", "CDE", "FGHI"},
        };
        for (Object[] form : forms) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Tracks 1 to 3 sit at form indexes 2 to 4, and mask bit track − 2 selects each. Every
            // track after the first gets a leading separator, so mask 6 gives "CDE", 0x1C, "FGHI".
            for (int track = 2; track < 5; track++) {
                if (((int) form[0] & 1 << track - 2) != 0) {
                    body.writeBytes(bytes(body.size() > 0 ? SEPARATOR : "", form[track]));
                }
            }
            // The mask is set to the same tracks the header announces.
            msrProperties.setTracksToRead((int) form[0]);
            dispatcher.dispatch(received(form[1], body.toByteArray(), MobileCommand.MSR_NORMAL_END));

            String name = "tracksToRead " + form[0];
            // For mask 6, the expected status is 0 | 3<<8 | 4<<16.
            assertEquals(name, ((String) form[2]).length() | ((String) form[3]).length() << 8
                    | ((String) form[4]).length() << 16, dataEventStatus());
            assertArrayEquals(name, bytes(form[2]), msrProperties.getTrack1Data());
            assertArrayEquals(name, bytes(form[3]), msrProperties.getTrack2Data());
            assertArrayEquals(name, bytes(form[4]), msrProperties.getTrack3Data());
        }
    }

    @Test
    public void tripleDesSwipeDecryptsEachTrackIntoItsOwnSlot() throws InterruptedException {
        // The encrypted tracks are 24 and 16 bytes, both multiples of the 8-byte block that
        // TripleDes requires.
        byte[] track2 = HexFormat.of().parseHex("7d0c3a0e4e1ad06684381f2608b0ffa4537da821739ea39b");
        byte[] track3 = HexFormat.of().parseHex("9c0f3bff793e528529ba2b9fb1fc020f");
        // Algorithm 2 with mask 6 reads only tracks 2 and 3, each framed by its own sentinel
        // header and footer.
        msrProperties.setDataEncryptionAlgorithm(2);
        msrProperties.setTracksToRead(6);
        dispatcher.dispatch(received(
                MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER, track2, MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER,
                MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_HEADER, track3, MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_FOOTER));

        // The status packs the encrypted lengths, 24 for track 2 and 16 for track 3; without
        // padding, each decrypted track has the same length.
        assertEquals(24 << 8 | 16 << 16, dataEventStatus());
        assertArrayEquals(new byte[0], msrProperties.getTrack1Data());
        assertArrayEquals(bytes("4111111111111111=2512101"), msrProperties.getTrack2Data());
        assertArrayEquals(bytes("0123456789012345"), msrProperties.getTrack3Data());
        // Track 1 was not read, so its length stays 0 and its data stays empty.
        assertEquals(0, msrProperties.getTrack1EncryptedDataLength());
        assertEquals(24, msrProperties.getTrack2EncryptedDataLength());
        assertEquals(16, msrProperties.getTrack3EncryptedDataLength());
    }

    @Test
    public void frameMissingItsSeparatorRaisesNothing() throws InterruptedException {
        // Mask 3 expects tracks 1 and 2 split by 0x1C, but this frame has none.
        msrProperties.setTracksToRead(3);
        ByteBuffer buffer = received(MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER, "ABCDE", MobileCommand.MSR_NORMAL_END);
        dispatcher.dispatch(buffer);
        assertTrue(events.isEmpty());
        // Nothing is raised, and all 10 bytes (3 header, 5 data, 2 end) stay in the buffer.
        assertEquals(10, buffer.position());
    }

    @Test
    public void statusFramesRaiseStatusUpdatesAndSetThePrinterState() throws InterruptedException {
        byte[] initial = PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE;
        // 0x30 in byte 0 reports the cover open and sets state 4; the initial value's 0x10 sets it
        // back to 2.
        assertTrue(status(0x30, 0));
        assertEquals(4, printerProperties.getState());
        assertTrue(status(initial[0], 0));
        assertEquals(2, printerProperties.getState());
        assertTrue(status(0x1C, 0));
        assertTrue(status(0x10, 0));
        // Byte 2 = 0x03 reports receipt near end, which also sets state 4.
        assertTrue(status(0x10, 0x03));
        assertEquals(4, printerProperties.getState());
        // These are JavaPOS printer status codes in call order: cover open 11, cover OK 12,
        // receipt empty 24, paper OK 26, near empty 25.
        assertEquals(List.of(11, 12, 24, 26, 25), statusEvents());
        // A frame with 0x00 in byte 0 is not recognised: it returns false and raises no event.
        assertFalse(status(0x00, 0));
        assertTrue(events.isEmpty());
    }

    @Test
    public void oneErrorEventPerFaultPeriodWhileCommandsAreQueued() throws InterruptedException {
        commands.put("print");
        status(0x30, 0);
        status(0x3C, 0);
        // With a command queued, the cover opening raises error 201 once. The later empty-paper
        // frame adds only status 24, with no second error.
        assertEquals(List.of(11, -201, 24), statusEvents());
        status(0x10, 0);
        status(0x1C, 0);
        // Once the cover is closed and the paper is back, a new empty-paper frame raises error 203
        // again.
        assertEquals(List.of(12, 26, 24, -203), statusEvents());
    }

    @Test
    public void nearEndWithTheCoverOpenRaisesNoErrorEvent() throws InterruptedException {
        status(0x30, 0);
        commands.put("print");
        // With the cover already open, near end raises status 25 but no error, even though a
        // command is queued.
        status(0x30, 0x03);
        assertEquals(List.of(11, 25), statusEvents());
        status(0x10, 0);
        status(0x10, 0x03);
        // After the cover closes, the same near-end frame raises 25 and error 203.
        assertEquals(List.of(12, 26, 25, -203), statusEvents());
    }

    @Test
    public void drawerFollowsBitTwoOfTheFirstByte() throws InterruptedException {
        CashDrawerProperties drawerProperties = (CashDrawerProperties) drawer.getProperties();
        // 0x14 is 0x10 plus bit 2, and it opens the drawer; 0x10 clears it, and neither call
        // raises an event.
        status(0x14, 0);
        assertTrue(drawerProperties.isDrawerOpened());
        status(0x10, 0);
        assertFalse(drawerProperties.isDrawerOpened());
        assertTrue(events.isEmpty());
    }
}
