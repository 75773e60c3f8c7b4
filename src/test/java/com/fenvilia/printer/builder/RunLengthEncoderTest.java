/*
 * Checks RunLengthEncoder by decoding its output with an independent reader and comparing the
 * result with the source image. Each encoded block is an 8-byte header, then width in bits and
 * line count, then run data, then a 5-byte footer. In the runs, 0x00 and 0xFF are each followed by
 * a repeat count, and every other byte stands alone. One test checks how a tall image is split
 * into bands. The other checks a width that is not a multiple of eight, and output written into a
 * caller's buffer.
 */
package com.fenvilia.printer.builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RunLengthEncoderTest {

    private static final byte[] HEADER = {8, 67, 82, 0, 0, 0, 0, 0};
    private static final byte[] FOOTER = {8, 67, 82, -1, 0};

    /** Decodes the encoder's blocks back to the image, noting each block's width and height. */
    private static byte[] decode(byte[] encoded, List<int[]> bands) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        int at = 0;
        while (at < encoded.length) {
            assertArrayEquals(HEADER, Arrays.copyOfRange(encoded, at, at + HEADER.length));
            at += HEADER.length;
            // Low byte first: 0x80, 0x01 gives 128 + 256 = 384.
            int widthBits = (encoded[at] & 255) | (encoded[at + 1] & 255) << 8;
            int lines = (encoded[at + 2] & 255) | (encoded[at + 3] & 255) << 8;
            at += 4;
            bands.add(new int[] {widthBits, lines});
            // A block is complete once widthBits/8 bytes per line times its lines are produced,
            // e.g. 384/8 × 597 = 28656 for the first band.
            for (int left = widthBits / 8 * lines; left > 0; ) {
                byte value = encoded[at++];
                // Only 0 and -1 (0xFF) carry a count byte, read unsigned, so one run holds at most
                // 255 bytes.
                int count = value == 0 || value == -1 ? encoded[at++] & 255 : 1;
                for (int i = 0; i < count; i++) {
                    image.write(value);
                }
                left -= count;
            }
            assertArrayEquals(FOOTER, Arrays.copyOfRange(encoded, at, at + FOOTER.length));
            at += FOOTER.length;
        }
        return image.toByteArray();
    }

    @Test
    public void tallReceiptDecodesBackBandByBand() {
        int rowBytes = 48;
        int height = 1500;
        // Printed from the first byte, and with a blank left margin: a row with any ink is no gap.
        for (int margin : new int[] {0, 8}) {
            byte[] image = new byte[rowBytes * height];
            for (int row = 0; row < height; row++) {
                // Rows 0 to 23 of every 30 carry ink and rows 24 to 29 are blank, so every 30-row
                // period holds a blank gap.
                if (row % 30 < 24) {
                    for (int column = margin; column < rowBytes; column++) {
                        image[row * rowBytes + column] = column % 2 == 0 ? (byte) 0x5A : (byte) 0xFF;
                    }
                }
            }

            List<int[]> bands = new ArrayList<>();
            assertArrayEquals(image, decode(RunLengthEncoder.encode(image, 384, height, null), bands));
            List<Integer> heights = new ArrayList<>();
            for (int[] band : bands) {
                assertEquals(384, band[0]);
                heights.add(band[1]);
            }
            // The expected heights sum to 1500, and each cut after the first falls 180 rows later,
            // six whole 30-row periods.
            assertEquals("margin " + margin, List.of(597, 180, 180, 180, 180, 183), heights);
        }
    }

    @Test
    public void oddWidthLongRunsAndTheCallersBuffer() {
        byte[] image = new byte[13 * 30];
        // Rows are 13 bytes wide, since 100 bits round up to 13 bytes: row 0 stays zero, the next
        // 300 bytes are 0xFF and the last 77 are zero.
        Arrays.fill(image, 13, 13 + 300, (byte) 0xFF);
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // Given a buffer, encode returns null and leaves its output in the buffer up to the
        // position.
        assertNull(RunLengthEncoder.encode(image, 100, 30, buffer));

        byte[] encoded = Arrays.copyOf(buffer.array(), buffer.position());
        List<int[]> bands = new ArrayList<>();
        assertArrayEquals(image, decode(encoded, bands));
        // The width is reported as 104 bits (13 bytes × 8), not the 100 requested.
        assertEquals(104, bands.get(0)[0]);
        assertEquals(30, bands.get(0)[1]);
        byte[] runs = Arrays.copyOfRange(encoded, HEADER.length + 4, encoded.length - FOOTER.length);
        // 0 count 13 for the blank first row; 0xFF counts 255 and 45 for the 300 inked bytes,
        // since one count byte stops at 255; then 0 count 77 for 390 − 313.
        assertArrayEquals(new byte[] {0, 13, -1, -1, -1, 45, 0, 77}, runs);
    }
}
