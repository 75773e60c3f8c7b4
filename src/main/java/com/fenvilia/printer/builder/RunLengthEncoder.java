/*
 * Compresses a 1-bit-per-pixel image, packed eight pixels per byte and row by row, into a series
 * of bands, each wrapped in the fixed block header and footer bytes. encode walks the image top to
 * bottom, choosing each band's height and then handing its bytes to writeRuns, which uses countRun
 * to collapse runs of 0x00 and 0xFF. The band sizes, header and footer are static fields set once
 * in the static block and shared by every call.
 */
package com.fenvilia.printer.builder;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class RunLengthEncoder {
   /**
    * Height tried for the first band, and the starting height for the later bands.
    */
   private static int firstBandHeight;
   private static int bandHeight;
   private static byte[] blockHeader;
   private static byte[] blockFooter;
   /**
    * Fixed headroom added to the output allocation when the caller passes no buffer.
    */
   static int bufferSize;

   // Counts equal bytes starting at start, stopping at end or after 255 bytes.
   private static int countRun(byte[] data, byte value, int start, int end) {
      int count = 0;

      for(; start < end && value == data[start]; start++) {
         if(++count == 255) {
            return count;
         }
      }

      return count;
   }

   /**
    * Repeats the gap search that encode performs inline, returning the chosen line count instead
    * of changing a local.
    */
   private static int findSplit(byte[] data, int rowBytes, int offset, int height, int end) {
      byte[] blankRuns = new byte[height + 1];

      for(int row = height; row >= height - 150; row--) {
         boolean blank = true;

         for(int column = rowBytes - 1; column >= 0; column--) {
            blank &= data[(row - 1) * rowBytes + offset + column] == 0;
         }

         if(row <= height) {
            if(blank) {
               blankRuns[row - 1] = (byte)(blankRuns[row] + 1);
               byte run = blankRuns[row];
               if(run >= 3) {
                  return row;
               }

               if(height > 250 && row < 250 && run >= 2) {
                  return row;
               }

               if(height > 200 && row < 200 && run > 0) {
                  return row;
               }
            } else {
               blankRuns[row] = -1;
            }
         }
      }

      return height;
   }

   public static byte[] encode(byte[] data, int width, int height, ByteBuffer buffer) {
      ByteBuffer output;
      if(buffer == null) {
         // A byte takes at most two bytes of output; bufferSize leaves room for the block headers.
         output = ByteBuffer.allocate(bufferSize + 2 * data.length);
      } else {
         output = buffer;
      }

      // Each row is padded to whole bytes, so a width of 100 gives 13 bytes per row.
      int remainder = width % 8;
      int rowBytes = width / 8;
      if(remainder != 0) {
         ++rowBytes;
      }

      int bandLines = firstBandHeight;
      int end = 0;
      int offset = 0;

      while(height > 0) {
         if(height > bandLines) {
            output.put(blockHeader);
            int widthBits = rowBytes << 3;
            // Width in bits as two bytes, low then high: 13 bytes give 104, written as 104 and 0.
            output.put((byte)(widthBits % 256)).put((byte)(widthBits / 256));

            // Look back up to 150 lines for a blank gap on which to end the band
            byte[] blankRuns = new byte[bandLines + 1];
            for(int row = bandLines; row >= bandLines - 150; row--) {
               boolean blank = true;

               for(int column = rowBytes - 1; column >= 0; column--) {
                  blank &= data[(row - 1) * rowBytes + offset + column] == 0;
               }

               if(row <= bandLines) {
                  if(blank) {
                     blankRuns[row - 1] = (byte)(blankRuns[row] + 1);
                     byte run = blankRuns[row];
                     if(run >= 3 || bandLines > 250 && row < 250 && run >= 2 || bandLines > 200 && row < 200 && run > 0) {
                        bandLines = row;
                        break;
                     }
                  } else {
                     blankRuns[row] = -1;
                  }
               }
            }

            output.put((byte)(bandLines % 256)).put((byte)(bandLines / 256));
            int length = rowBytes * bandLines;
            end += length;
            // writeRuns returns exactly length, so offset moves to the start of the next band.
            offset += writeRuns(data, output, length, offset, end);
            output.put(blockFooter);
            height -= bandLines;
            // Only the first band may reach 600 lines; every later band starts again from 200.
            bandLines = bandHeight;
         } else {
            output.put(blockHeader);
            int widthBits = rowBytes << 3;
            output.put((byte)(widthBits % 256)).put((byte)(widthBits / 256));
            // The last band takes all remaining lines, so no gap search is needed.
            output.put((byte)(height % 256)).put((byte)(height / 256));
            int length = height * rowBytes;
            end += length;
            offset += writeRuns(data, output, length, offset, end);
            output.put(blockFooter);
            height = 0;
         }
      }

      if(buffer == null) {
         // Trims the oversized allocation to the bytes written; when the caller supplied the
         // buffer the data stays in it and null is returned.
         return Arrays.copyOfRange(output.array(), 0, output.position());
      }

      return null;
   }

   // Writes runs of 0x00 and 0xFF as value/count pairs, other bytes as they are.
   private static int writeRuns(byte[] data, ByteBuffer buffer, int length, int offset, int end) {
      int index;

      for(index = 0; index < length; index++) {
         int position = index + offset;
         byte value = data[position];
         int run;
         if(value == 0) {
            run = countRun(data, (byte)0, position, end);
            buffer.put((byte)0);
         } else {
            if((value & 255) != 255) {
               buffer.put(value);
               continue;
            }

            run = countRun(data, (byte)-1, position, end);
            buffer.put((byte)-1);
         }

         buffer.put((byte)run);
         // Skips the bytes the run covered; a run of 300 zero bytes becomes 0, 255 and then 0, 45.
         index += run - 1;
      }

      return index;
   }

   static {
      bandHeight = 200;
      firstBandHeight = 600;
      bufferSize = 172032;
      blockHeader = new byte[]{(byte)8, (byte)67, (byte)82, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
      blockFooter = new byte[]{(byte)8, (byte)67, (byte)82, (byte)-1, (byte)0};
   }
}
