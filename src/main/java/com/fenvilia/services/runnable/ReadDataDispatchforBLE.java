/*
 * Interprets byte buffers received from the printer link and turns them into JavaPOS events on a
 * shared event queue. dispatch routes each buffer by the printer service's pending direct I/O
 * command: a set command produces a direct I/O reply, text lacking a marker string goes to the
 * card reader parser, and anything else completes the next queued output. isAutomaticStatusBack
 * decodes four-byte status frames into cover, paper and drawer properties. Its error handling sets
 * outputPending and errorReported, which dispatch and later frames read. Buffers are cleared where
 * their content was used, and an incomplete or unmatched reply is left in place; the card reader
 * and cash drawer services are optional and are attached later through the setters.
 */
package com.fenvilia.services.runnable;

import com.fenvilia.printer.MobileCommand;
import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.printer.builder.TripleDes;
import com.fenvilia.services.cashdrawer.CashDrawerBaseService;
import com.fenvilia.services.cashdrawer.CashDrawerProperties;
import com.fenvilia.services.msr.MSRBaseService;
import com.fenvilia.services.msr.MSRProperties;
import com.fenvilia.services.posprinter.POSPrinterBaseService;
import com.fenvilia.services.posprinter.POSPrinterProperties;
import com.fenvilia.util.BXLUtility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

import jpos.JposConst;
import jpos.MSRConst;
import jpos.POSPrinterConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;

public class ReadDataDispatchforBLE {

	/**
	 * Supplies the pending direct I/O command and the printer properties that status frames
	 * update, and is the source of every printer event created here.
	 */
	private final POSPrinterBaseService printerService;
	/**
	 * Receives every event this class creates; put blocks while the queue is full if it is
	 * bounded.
	 */
	private final BlockingQueue          eventQueue;
	/**
	 * Holds output IDs; each output-complete reply takes the next one, blocking until one is
	 * there.
	 */
	private final BlockingQueue          outputQueue;
	/**
	 * Only checked for emptiness: a status error raises an error event and defers output
	 * completion only while commands are waiting here.
	 */
	private final BlockingQueue          commandQueue;
	
	private final static int bufferSize = 1024;
	
	/**
	 * Sequence number for direct I/O events, incremented after each one is created; it starts at
	 * zero and is never reset.
	 */
	private int   directIOSequence;
	
	/**
	 * Limits error events to one per error spell; it is set when one is queued and cleared only by
	 * a status frame equal to the initial status value.
	 */
	private boolean errorReported = false;
	/**
	 * Set when a status error hits while commands are queued; the next output reply then produces
	 * no output-complete event and clears the flag.
	 */
	private boolean outputPending = false;
	/**
	 * Optional; when null, status frames skip the drawer state.
	 */
	private CashDrawerBaseService cashDrawerService;
	
	/**
	 * Optional; while null, dispatchForMSR ignores every buffer.
	 */
	private MSRBaseService msrService;
	/**
	 * Receives raw four-byte card reader command responses, kept apart from track data.
	 */
	private BlockingQueue msrDataQueue;

	//------------------------------------------------
	// MSR
    private static byte[][] parseMsrNormalTracks(final int tracksToRead, final byte[] data) {
        // Splits a plain track frame into three slots, for tracks 1 to 3, according to the
        // selected track mode. The frame must start with that mode's header and end with the
        // common end marker, and unselected tracks get empty arrays. Returns null for an unknown
        // mode or on any mismatch.
        byte[][] msrTracks = null;
        switch (tracksToRead) {
        case MSRConst.MSR_TR_1:
            if ( BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_HEADER, BXLUtility.copyOfRange(data, 0, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length) ) && 
                 BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(data, data.length - MobileCommand.MSR_NORMAL_END.length, data.length) ) ) {
                msrTracks = new byte[3][];
                // The track body is everything between the header and the end marker.
                msrTracks[0] = new byte[ data.length - MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length - MobileCommand.MSR_NORMAL_END.length ];
                System.arraycopy(data, MobileCommand.MSR_NORMAL_TRACK_1_HEADER.length, msrTracks[0], 0, msrTracks[0].length);
                msrTracks[1] = new byte[0];
                msrTracks[2] = new byte[0];
            }
            break;

        case MSRConst.MSR_TR_2:
            if ( BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_2_HEADER, BXLUtility.copyOfRange(data, 0, MobileCommand.MSR_NORMAL_TRACK_2_HEADER.length) ) && 
                 BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(data, data.length - MobileCommand.MSR_NORMAL_END.length, data.length) ) ) {
                msrTracks = new byte[3][];
                msrTracks[0] = new byte[0];
                msrTracks[1] = new byte[ data.length - MobileCommand.MSR_NORMAL_TRACK_2_HEADER.length - MobileCommand.MSR_NORMAL_END.length ];
                System.arraycopy(data, MobileCommand.MSR_NORMAL_TRACK_2_HEADER.length, msrTracks[1], 0, msrTracks[1].length);
                msrTracks[2] = new byte[0];
            }
            break;

        case MSRConst.MSR_TR_3:
            if ( BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_3_HEADER, BXLUtility.copyOfRange(data, 0, MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length) ) && 
                 BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(data, data.length - MobileCommand.MSR_NORMAL_END.length, data.length) ) ) {
                msrTracks = new byte[3][];
                msrTracks[0] = new byte[0];
                msrTracks[1] = new byte[0];
                msrTracks[2] = new byte[ data.length - MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length - MobileCommand.MSR_NORMAL_END.length ];
                System.arraycopy(data, MobileCommand.MSR_NORMAL_TRACK_3_HEADER.length, msrTracks[2], 0, msrTracks[2].length);
            }
            break;

        case MSRConst.MSR_TR_1_2:
            if ( BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER, BXLUtility.copyOfRange(data, 0, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length) ) && 
                 BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(data, data.length - MobileCommand.MSR_NORMAL_END.length, data.length) ) ) {
                // Tracks are separated by a 0x1C byte, searched only between header and end
                // marker. Example: with a 2-byte header, a 1-byte end, 20 bytes of data and the
                // separator at 8, track 1 is bytes 2 to 7 (length 6) and track 2 is bytes 9 to 18
                // (20 - 1 - 8 - 1 = 10).
                int index = BXLUtility.linearSearch(data, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length, data.length - MobileCommand.MSR_NORMAL_END.length, (byte)0x001C );
                if (index >= 0) {
                    msrTracks = new byte[3][];
                    msrTracks[0] = new byte[ index - MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length ];
                    System.arraycopy(data, MobileCommand.MSR_NORMAL_TRACK_1_2_HEADER.length, msrTracks[0], 0, msrTracks[0].length);
                    msrTracks[1] = new byte[ data.length - MobileCommand.MSR_NORMAL_END.length - index - 1 ];
                    System.arraycopy(data, index + 1, msrTracks[1], 0, msrTracks[1].length);
                    msrTracks[2] = new byte[0];
                }
            }
            break;

        case MSRConst.MSR_TR_2_3:
            if ( BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER, BXLUtility.copyOfRange(data, 0, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length) ) && 
                 BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(data, data.length - MobileCommand.MSR_NORMAL_END.length, data.length) ) ) {
                int index = BXLUtility.linearSearch(data, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length, data.length - MobileCommand.MSR_NORMAL_END.length, (byte)0x001C );
                if (index >= 0) {
                    msrTracks = new byte[3][];
                    msrTracks[0] = new byte[0];
                    msrTracks[1] = new byte[ index - MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length ];
                    System.arraycopy(data, MobileCommand.MSR_NORMAL_TRACK_2_3_HEADER.length, msrTracks[1], 0, msrTracks[1].length);
                    msrTracks[2] = new byte[ data.length - MobileCommand.MSR_NORMAL_END.length - index - 1 ];
                    System.arraycopy(data, index + 1, msrTracks[2], 0, msrTracks[2].length);
                }
            }
            break;

        case MSRConst.MSR_TR_1_2_3:
            if ( BXLUtility.equals(MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER, BXLUtility.copyOfRange(data, 0, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length) ) && 
                 BXLUtility.equals(MobileCommand.MSR_NORMAL_END, BXLUtility.copyOfRange(data, data.length - MobileCommand.MSR_NORMAL_END.length, data.length) ) ) {
                // Three tracks need two separators; the second search starts just past the first,
                // and if it fails the whole result is dropped.
                int index = BXLUtility.linearSearch(data, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length, data.length - MobileCommand.MSR_NORMAL_END.length, (byte)0x001C );
                if (index >= 0) {
                    msrTracks = new byte[3][];
                    msrTracks[0] = new byte[ index - MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length ];
                    System.arraycopy(data, MobileCommand.MSR_NORMAL_TRACK_1_2_3_HEADER.length, msrTracks[0], 0, msrTracks[0].length);

                    int index2 = BXLUtility.linearSearch(data, index+1, data.length - MobileCommand.MSR_NORMAL_END.length, (byte)0x001C );
                    if (index2 >= 0) {
                        msrTracks[1] = new byte[ index2 - index - 1 ];
                        System.arraycopy(data, index + 1, msrTracks[1], 0, msrTracks[1].length);
                        msrTracks[2] = new byte[ data.length - MobileCommand.MSR_NORMAL_END.length - index2 - 1 ];
                        System.arraycopy(data, index2 + 1, msrTracks[2], 0, msrTracks[2].length);
                    } else {
                        msrTracks = null;
                    }
                }
            }
            break;

        default:
            break;
        }
        
        return msrTracks;
    }
    
    /**
     * Extracts encrypted tracks framed by per-track header and footer sentinels. The mode sets how
     * many consecutive tracks to look for and which comes first; for example MSR_TR_2_3 gives
     * count 2 starting at index 1, so tracks 2 and 3. Returns null for an unknown mode or when no
     * track is found; otherwise every slot is non-null and tracks not found stay empty.
     */
    private static byte[][] parseMsrMultiByteTracks(final int tracksToRead, final byte[] data) {
    	int trackDataCount = 0;
    	int trackDataIndex = 0;
    	
        switch (tracksToRead) {
        case MSRConst.MSR_TR_1:
        	trackDataCount = 1;
        	trackDataIndex = 0;
            break;

        case MSRConst.MSR_TR_2:
        	trackDataCount = 1;
        	trackDataIndex = 1;
            break;

        case MSRConst.MSR_TR_3:
        	trackDataCount = 1;
        	trackDataIndex = 2;
            break;

        case MSRConst.MSR_TR_1_2:
        	trackDataCount = 2;
        	trackDataIndex = 0;
            break;

        case MSRConst.MSR_TR_2_3:
        	trackDataCount = 2;
        	trackDataIndex = 1;
            break;

        case MSRConst.MSR_TR_1_2_3:
        	trackDataCount = 3;
        	trackDataIndex = 0;
            break;

        default:
        	return null;
        }
        
        // Slots start empty so callers can read the length of every track without null checks.
        final byte[][] tracksData = new byte[3][];
        for (int i = 0; i < 3; ++i) {
        	tracksData[i] = new byte[0];
        }
        
        boolean trackDataFound = false;
        int startIndex = 0;
        int endIndex = 0;
        int foundIndex = -1;
        // startIndex carries over between tracks, so each track is searched only after the
        // previous track's footer; trackDataIndex advances with i even when a track is skipped.
        for (int i = 0; i < trackDataCount; ++i, ++trackDataIndex) {
        	byte[] trackHeader;
        	byte[] trackFooter;
        	switch (trackDataIndex) {
        	case 0: // track 1
        		trackHeader = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_HEADER;
        		trackFooter = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK1_FOOTER;
        		break;
        	case 1: // track 2
        		trackHeader = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_HEADER;
        		trackFooter = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK2_FOOTER;
        		break;
        	case 2: // track 3
        		trackHeader = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_HEADER;
        		trackFooter = MobileCommand.MSR_MULTI_BYTE_SENTINEL_TRACK3_FOOTER;
        		break;
        	default:
        		trackHeader = null;
        		trackFooter = null;
        		break;
        	}
        	
        	// A missing header skips only this track, and the search position stays where it was.
        	foundIndex = BXLUtility.linearSearch(data, startIndex, data.length, trackHeader);
        	if (foundIndex < 0) {
        		continue;
        	}
        	
        	startIndex = foundIndex;
        	// A header without a footer ends the scan; tracks already taken are kept.
        	foundIndex = BXLUtility.linearSearch(data, startIndex + trackFooter.length, data.length, trackFooter);
        	if (foundIndex < 0) {
        		break;
        	}
        	
        	endIndex = foundIndex;
        	// The body excludes both sentinels, and the scan then resumes after the footer.
        	tracksData[trackDataIndex] = BXLUtility.copyOfRange(data, startIndex + trackHeader.length, endIndex);
        	startIndex = endIndex + trackFooter.length;
        	
        	trackDataFound = true;
        }
        
        if (trackDataFound == false) {
        	return null;
        }
        
        return tracksData;
    }
    
	/**
	 * The card reader and cash drawer services are not given here; they stay null until the
	 * setters run.
	 */
	public ReadDataDispatchforBLE(final POSPrinterBaseService printerService,
    									final BlockingQueue eventQueue,
    									final BlockingQueue outputQueue,
    									final BlockingQueue commandQueue) {

       	this.printerService = printerService;
    	this.eventQueue = eventQueue;
    	this.outputQueue = outputQueue;
        this.commandQueue = commandQueue;
    }

    
    /**
     * Consumes one received buffer, whose filled part runs from 0 to its position. A pending
     * direct I/O command takes priority over all content checks; otherwise the buffer's text
     * decides between card reader data and output completion.
     */
    public void dispatch(ByteBuffer recvBuffer) throws InterruptedException {
    	
        int command = printerService.getDirectIOCommand();
        
        if (command > 0) { 	// Direct command
        	
        	// The pending command is reset before its reply is checked. A reply that is kept for its
        	// rest sets the command again, so the next dispatch goes down the same path.
        	printerService.setDirectIOCommand(0);
        	
        	switch (command) {
        	
	        	case 1: // pass the raw response on
	        	{
	        		// Any reply to command 1 is handed over whole as the event's data, and the
	        		// buffer is cleared at the end.
	        		DirectIOEvent directIOEvent = new DirectIOEvent(	printerService, 
	        															directIOSequence++, 
	        															0, 
	        															BXLUtility.copyOfRange(recvBuffer.array(), 0, recvBuffer.position()));
	        		eventQueue.put(directIOEvent);
	        		break;
	        	}
	        	case 2: // battery status
	        	{
	        		// A battery reply counts as complete only when it starts with the expected
	        		// header and its last received byte is 0; the status value is read from byte 2
	        		// and passed as the event's data number.
	        		if (BXLUtility.equals(recvBuffer.array(), MobileCommand.BATTERY_STATUS_RESPONSE_HEADER, MobileCommand.BATTERY_STATUS_RESPONSE_HEADER.length)
	        				&& recvBuffer.get(recvBuffer.position() - 1) == 0) {
	        			
		        		byte battStatus = recvBuffer.get(2);
		        		
		        		DirectIOEvent directIOEvent = new DirectIOEvent(printerService, directIOSequence++, battStatus, null);
		        		eventQueue.put(directIOEvent);
	        		} else {
	        			// The command is restored and the buffer is not cleared, so the next call
	        			// checks the same reply path again.
	        			printerService.setDirectIOCommand(command);
	        			return; // keep the receive buffer
	        		}
	        		
	        		break;
	        	}
	        	case 3: // memory switch start setting
	        	{
	        		// A matching reply is consumed silently; a mismatch keeps the buffer and the
	        		// command for the rest of the reply, and neither case raises an event.
	        		byte[] memSwitchStartSettingResArr = BXLUtility.copyOfRange(recvBuffer.array(), 0, recvBuffer.position());
	        		if (BXLUtility.equals(memSwitchStartSettingResArr, MobileCommand.MEMORY_SWITCH_START_SETTING_RESPONSE) == false) {
	        			printerService.setDirectIOCommand(command);
	        			return; // no event : if response data fail
	        		}
	        		else
	        			recvBuffer.clear(); // Clear receive buffer
	        		return;
	        	}
	        	// Unknown commands are dropped: the command stays reset and the buffer is not
	        	// cleared.
	        	default:
	        		return;
        	}
        	
        } else if (new String(recvBuffer.array(), 0, recvBuffer.position()).trim().indexOf("_BIXOLON") < 0) {
        	// Content whose trimmed text lacks the marker string is taken as card reader data; the
        	// text is built with the platform's default charset.
        	dispatchForMSR(recvBuffer);
        	return;
        }else {
        	// After a status error during printing, one output reply is passed over without taking
        	// an output ID; outputPending is cleared either way, so only one reply is skipped.
        	if (outputPending == false) {
	        	// take blocks until an output ID is queued.
	        	OutputCompleteEvent outputCompleteEvent = new OutputCompleteEvent(
	        			printerService,
	        			(Integer)outputQueue.take());
	        	
	        	eventQueue.put(outputCompleteEvent);
        	}
        	outputPending = false;
        }
    	
        // Reached only by the paths for direct I/O commands 1 and 2 and by the output path; the
        // other paths return earlier.
        recvBuffer.clear(); // Clear receive buffer
	}
	
	
	/**
	 * Parses the buffer as card data using the card reader service's current properties, stores
	 * the decoded tracks in them and raises a data event. The buffer is cleared only when a
	 * command response or a set of tracks is recognised, so partial data stays for a later call.
	 */
	public void dispatchForMSR(ByteBuffer recvbuffer) throws InterruptedException {
		
		if (this.msrService == null)return;
		
		// 4-byte MSR command response
		if (recvbuffer.position() == 4
				&& recvbuffer.get(0) == 0x37
				&& (recvbuffer.get(1) & 0xFF) == 0x80
				&& recvbuffer.get(2) >= 0x41
				&& recvbuffer.get(2) <= 0x48
				&& recvbuffer.get(3) == 0x00 ) {
			// The match is exact: four bytes, 0x37 and 0x80, a third byte from 0x41 to 0x48, and a
			// zero. The copy goes to the card reader data queue, not the event queue.
			msrDataQueue.put(BXLUtility.copyOfRange(recvbuffer.array(), 0, recvbuffer.position()));
			recvbuffer.clear(); // Clear receive buffer
		}
		
		final MSRProperties properties = (MSRProperties)msrService.getProperties();
		
		byte[][] tracks;
		
		// Under DUKPT encryption the frame uses per-track sentinels, and each track is stored both
		// encrypted and decrypted; otherwise the plain frame format applies.
		if (properties.getDataEncryptionAlgorithm() == MSRConst.MSR_DE_3DEA_DUKPT) {
			final int tracksToRead = properties.getTracksToRead();
			byte[] data = BXLUtility.copyOfRange(recvbuffer.array(), 0, recvbuffer.position());
			
            tracks = parseMsrMultiByteTracks(tracksToRead, data);
		
            if (tracks != null) {
                recvbuffer.clear();
				properties.setTrack1EncryptedDataLength(tracks[0].length);
				properties.setTrack2EncryptedDataLength(tracks[1].length);
				properties.setTrack3EncryptedDataLength(tracks[2].length);
				
				properties.setTrack1EncryptedData(tracks[0]);
				properties.setTrack2EncryptedData(tracks[1]);
				properties.setTrack3EncryptedData(tracks[2]);
				
				// Empty tracks skip decryption and are stored as the same empty array.
				if (tracks[0].length > 0) {
					properties.setTrack1Data(TripleDes.decrypt(tracks[0]));
				} else {
					properties.setTrack1Data(tracks[0]);
				}
				
				if (tracks[1].length > 0) {
					properties.setTrack2Data(TripleDes.decrypt(tracks[1]));
				} else {
					properties.setTrack2Data(tracks[1]);
				}
				
				if (tracks[2].length > 0) {
					properties.setTrack3Data(TripleDes.decrypt(tracks[2]));
				} else {
					properties.setTrack3Data(tracks[2]);
				}
			}
            
		} else {
			final int tracksToRead = properties.getTracksToRead();
            final byte[] data = BXLUtility.copyOfRange(recvbuffer.array(), 0, recvbuffer.position());
            
            tracks = parseMsrNormalTracks(tracksToRead, data);
            
            // Plain mode sets only the track data; the encrypted track properties keep whatever
            // they held before.
            if (tracks != null) {
                recvbuffer.clear();
				properties.setTrack1Data(tracks[0]);
				properties.setTrack2Data(tracks[1]);
				properties.setTrack3Data(tracks[2]);
			}
		}
		
		if (properties.isDataEventEnabled() == true && tracks != null) {
            // The status packs the three track lengths in little-endian order, one byte each, with
            // zero on top. Example: lengths 76, 37 and 0 give 76 + 37 * 256 = 9548. Each length is
            // cast to a byte, so only its low 8 bits are kept.
            final ByteBuffer dataBuffer = ByteBuffer.allocate(4);
            dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
            
			dataBuffer.put((byte)tracks[0].length);
			dataBuffer.put((byte)tracks[1].length);
			dataBuffer.put((byte)tracks[2].length);
			dataBuffer.put((byte)0x00);
			
			// check service is enable
			if (properties.isDeviceEnabled() == true && properties.isDataEventEnabled() == true) {				
				// The event goes out only while the device is enabled as well.
				eventQueue.put(new DataEvent(msrService,  dataBuffer.getInt(0)));
			}
		}
	}

	//------------------------------------------------

	public boolean isAutomaticStatusBack(ByteBuffer recvBuffer, int len) throws InterruptedException {
		
		// Checks whether the first len bytes form an automatic status frame. If so, it applies the
		// frame to the printer, error and drawer state and returns true; false means the bytes are
		// something else and nothing was changed. Bytes are read by absolute index, so the
		// buffer's position is untouched.
		byte[] input = new byte[len];
		
		for (int i = 0; i < len; i++)
			input[i] = recvBuffer.get(i);
		
		if (input.length >= 4) {
			
			// Frame shape: byte 0 has bit 4 set and bits 0, 1 and 7 clear, byte 1 has bits 0, 1
			// and 7 clear, byte 2 has bits 4 to 7 clear, and byte 3 is 0x0F. Only the first four
			// bytes are examined.
			if ((input[0] & 0x03) == 0x00 && (input[0] & 0x02) == 0x00 && (input[0] & 0x10) == 0x10 && (input[0] & 0x80) == 0x00 && // bits 0,1,4,7
    				(input[1] & 0x03) == 0x00 && (input[1] & 0x02) == 0x00 && (input[1] & 0x80) == 0x00 && // bits 0,1,7
    				(input[2] & 0x10) == 0x00 && (input[2] & 0x20) == 0x00 && (input[2] & 0x40) == 0x00 && (input[2] & 0x80) == 0x00 && // 7,6,5,4
    				input[3] == 0x0F) {
				
				// A frame equal to the initial status value ends the error spell, so the next
				// error may raise an error event again.
				if (input[0] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[0]
    						&& input[1] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[1] 
    						&& input[2] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[2]
    						&& input[3] == PrinterCommand.AUTOMATIC_STATUS_BACK_INITIAL_VALUE[3]) errorReported = false;
    				
    				
    			POSPrinterProperties properties = (POSPrinterProperties) printerService.getProperties();
    			
				// Each condition fires only on a change against the stored property, so repeated
				// frames with the same bits raise no more events. Cover open is bit 5 of byte 0.
				if (properties.isCoverOpen() == false && (input[0] & 0x20) == 0x20) { // Cover Open
					properties.setCoverOpen(true);
					properties.setState(JposConst.JPOS_S_ERROR);
					eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_COVER_OPEN));
					
					// The error event and the deferred completion apply only while commands are
					// queued; with an idle queue only a status event is sent.
					if (commandQueue.isEmpty() == false) {
						outputPending = true;
						
						if (errorReported == false) {
							errorReported = true;
							eventQueue.put(new ErrorEvent(	printerService,
															JposConst.JPOS_E_EXTENDED,
															POSPrinterConst.JPOS_EPTR_COVER_OPEN,
															0,
															JposConst.JPOS_ER_RETRY));
						}
					}
				} else {
					if (properties.isCoverOpen() == true && (input[0] & 0x20) != 0x20) { // Cover Close
						properties.setCoverOpen(false);
						properties.setState(JposConst.JPOS_S_IDLE);
						eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_COVER_OK));
					}
				}
				// Paper empty needs bits 2, 3 and 4 of byte 0 all set; bit 4 is already required
				// by the frame check, so in effect bits 2 and 3 decide.
				if (properties.isRecEmpty() == false && (input[0] & 0x1C) == 0x1C) {
					properties.setRecEmpty(true);
					properties.setState(JposConst.JPOS_S_ERROR);
					eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_EMPTY));
					
					if (commandQueue.isEmpty() == false) {
						outputPending = true;
						
						if (errorReported == false) {
							errorReported = true;
							eventQueue.put(new ErrorEvent(	printerService,
															JposConst.JPOS_E_EXTENDED,
															POSPrinterConst.JPOS_EPTR_REC_EMPTY,
															0,
															JposConst.JPOS_ER_RETRY));
						}
					}
				} else {
					if (properties.isRecEmpty() == true && (input[0] & 0x1C) != 0x1C) {
						properties.setRecEmpty(false);
						properties.setState(JposConst.JPOS_S_IDLE);
						eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_PAPEROK));
					}
				}
				
				// Near-end raises an error event only while the cover is closed
				
				if (properties.isCoverOpen() == true) { // In case cover open
					// The cover state here is the one just updated from this frame. Near-end means
					// both low bits of byte 2 are set; with the cover open only status events are
					// sent.
					if (properties.isRecNearEnd() == false && (input[2] & 0x03) == 0x03) { // Paper roll near-end
						properties.setRecNearEnd(true);
						properties.setState(JposConst.JPOS_S_ERROR);
						eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
					} else {
						if (properties.isRecNearEnd() == true && (input[2] & 0x03) != 0x03) {
							properties.setRecNearEnd(false);
							properties.setState(JposConst.JPOS_S_IDLE);
							eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_PAPEROK));
						}
					}
    			} else if (properties.isCoverOpen() == false) { // In case cover close
    				// With the cover closed, a near-end also raises an error event under the same
    				// queue and errorReported conditions as above.
    				if (properties.isRecNearEnd() == false && (input[2] & 0x03) == 0x03) { // Paper roll near-end
    					properties.setRecNearEnd(true);
    					properties.setState(JposConst.JPOS_S_ERROR);
    					eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
    					
    					if (commandQueue.isEmpty() == false) {
    						outputPending = true;
    						
    						if (errorReported == false) {
    							errorReported = true;
    							eventQueue.put(new ErrorEvent(	printerService,
    															JposConst.JPOS_E_EXTENDED,
    															POSPrinterConst.JPOS_EPTR_REC_EMPTY,
																0,
																JposConst.JPOS_ER_RETRY));
    						}
    					}
    				} else if (properties.isRecNearEnd() == true && (input[2] & 0x03) != 0x03) {
    					properties.setRecNearEnd(false);
    					properties.setState(JposConst.JPOS_S_IDLE);
    					eventQueue.put(new StatusUpdateEvent(printerService, POSPrinterConst.PTR_SUE_REC_PAPEROK));
    				}
    			}
				
    			// Drawer open is bit 2 of byte 0; only the property changes, and no event is sent.
    			if (cashDrawerService != null) {
					CashDrawerProperties cashDrawerProperties = (CashDrawerProperties) cashDrawerService.getProperties();
					
					if (cashDrawerProperties.isDrawerOpened() == false && (input[0] & 0x04) == 0x04) { // cash drawer open
						cashDrawerProperties.setDrawerOpened(true);
					} else if (cashDrawerProperties.isDrawerOpened() == true && (input[0] & 0x04) != 0x04) { // cash drawer close
						cashDrawerProperties.setDrawerOpened(false);
					}
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Attaches the cash drawer whose open state status frames track; passing null detaches it.
	 */
	public synchronized void setCashDrawerService(CashDrawerBaseService cashDrawerService) {
		this.cashDrawerService = cashDrawerService;
	}
	
	/**
	 * Attaching a service turns on card reader handling in dispatchForMSR; dataQueue receives the
	 * raw command responses.
	 */
	public synchronized void setMSRService(MSRBaseService service, BlockingQueue dataQueue) {
		this.msrService = service;
		this.msrDataQueue = dataQueue;
	}
}
