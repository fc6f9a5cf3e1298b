/*
 * Converts an Image into the bytes of a PNG or BMP file. encodePng reads each pixel row with
 * getRGB, packs it as RGBA bytes behind a zero filter byte and deflates it. It then wraps the
 * result in header, data and end chunks built by makeChunk and writeChunk, whose checksums come
 * from updateCrc and its lazily built shared table. encodeBmp writes a fixed 54-byte little-endian
 * header using reverseInt and reverseShort, then 24-bit rows bottom-up. Both call
 * Cleanup.finishJob once the pixels are written, and both pass any failure out unchecked through
 * rethrow.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Image;

public final class ImageEncoder {
   /**
    * CRC-32 lookup table, built on first use in updateCrc and cleared at the end of encodePng, so
    * it is held only while a PNG is being encoded.
    */
   private static int[] crcTable = null;

   public static byte[] encodePng(Image image, boolean showStatus) {
      try {
         int width = image.getWidth();
         int height = image.getHeight();
         int compressionLevel = Settings.compressionLevel;
         if(showStatus) {
            Browser.statusView.update(true, Browser.statusView.workingStatus);
         }

         int pos = 0;
         int[] row = new int[width];
         ByteArrayOutputStream compressed = new ByteArrayOutputStream(2048);
         DeflaterOutputStream deflater = new DeflaterOutputStream(compressed, new Deflater(compressionLevel));
         // Staging area for raw scanline bytes; it is handed to the deflater whenever it runs low,
         // so memory stays bounded whatever the image height.
         byte[] buffer = new byte[32768];

         for(int y = 0; y < height; ++y) {
            // filter type "none" for each scanline
            buffer[pos++] = 0;
            image.getRGB(row, 0, width, 0, y, width, 1);
            // Flushes before the row is copied when the space left is no more than the row's
            // 4*width bytes; e.g. width 100 needs 400 bytes, so once pos reaches 32368 the buffer,
            // including the filter byte just written, is emptied.
            if(buffer.length - pos <= width << 2) {
               deflater.write(buffer, 0, pos);
               pos = 0;
            }

            // ARGB pixels become RGBA bytes
            for(int x = 0; x < width; ++x) {
               buffer[pos++] = (byte)(row[x] >> 16);
               buffer[pos++] = (byte)(row[x] >> 8);
               buffer[pos++] = (byte)row[x];
               // Alpha, the top byte of the ARGB int, goes last, matching colour type 6 in the
               // header.
               buffer[pos++] = (byte)(row[x] >> 24);
            }
         }

         if(pos > 1) {
            deflater.write(buffer, 0, pos);
         }

         deflater.finish();
         deflater.close();
         Cleanup.finishJob();
         byte[] imageData = compressed.toByteArray();
         System.gc();
         byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
         ByteArrayOutputStream headerBytes = new ByteArrayOutputStream(13);
         DataOutputStream header = new DataOutputStream(headerBytes);
         // Header fields per the PNG standard: dimensions, 8 bits per sample, colour type 6
         // (RGBA), then default compression, filter method and no interlace.
         header.writeInt(width);
         header.writeInt(height);
         header.writeByte(8);
         header.writeByte(6);
         header.writeByte(0);
         header.writeByte(0);
         header.writeByte(0);
         byte[] headerChunk = makeChunk("IHDR", headerBytes.toByteArray());
         byte[] endChunk = makeChunk("IEND", new byte[0]);
         // Sized to the exact total; the extra 12 bytes are the data chunk's length, type and CRC
         // fields.
         ExposedByteStream result = new ExposedByteStream(signature.length + headerChunk.length + imageData.length + 12 + endChunk.length);
         DataOutputStream out = new DataOutputStream(result);
         out.write(signature);
         out.write(headerChunk);
         writeChunk("IDAT", imageData, out);
         out.write(endChunk);
         crcTable = null;
         byte[] png = result.getBuffer();
         System.gc();
         return png;
      } catch(Throwable thrown) {
         // rethrow's return type lets this be written as a throw, so the compiler sees no
         // fall-through while the original exception, checked or not, reaches the caller.
         throw rethrow(thrown);
      }
   }

   private static byte[] makeChunk(String type, byte[] data) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length + 12);
      writeChunk(type, data, new DataOutputStream(bytes));
      byte[] chunk = bytes.toByteArray();
      System.gc();
      return chunk;
   }

   /**
    * Chunk layout is a big-endian length, a 4-byte type, the data, then the CRC over type and
    * data, started from -1 and inverted at the end. Only the low byte of each of the type's first
    * 4 characters is used.
    */
   private static void writeChunk(String type, byte[] data, DataOutputStream out) throws IOException {
      out.writeInt(data.length);
      byte[] typeBytes = new byte[4];

      for(int i = 0; i < 4; ++i) {
         typeBytes[i] = (byte)type.charAt(i);
      }

      out.write(typeBytes);
      out.write(data);
      out.writeInt(~updateCrc(updateCrc(-1, typeBytes), data));
   }

   private static int updateCrc(int crc, byte[] data) {
      if(crcTable == null) {
         crcTable = new int[256];

         for(int n = 0; n < 256; ++n) {
            int value = n;

            for(int bit = 0; bit < 8; ++bit) {
               // Each of the 8 steps shifts right and XORs in the reflected polynomial when the
               // bit shifted out was 1.
               value = (value & 1) > 0 ? 0xedb88320 ^ value >>> 1 : value >>> 1;
            }

            crcTable[n] = value;
         }
      }

      for(int i = 0; i < data.length; ++i) {
         // The low 8 bits of crc XOR the byte pick a table entry, which is combined with the
         // remaining high bits; masking with 255 also drops the sign extension of negative bytes.
         crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
      }

      return crc;
   }

   public static byte[] encodeBmp(Image image, boolean showStatus) {
      try {
         if(showStatus) {
            Browser.statusView.update(true, Browser.statusView.workingStatus);
         }

         int width = image.getWidth();
         int height = image.getHeight();
         // each row is padded to a multiple of 4 bytes
         int padding = (4 - width * 3 % 4) % 4;
         // 54 is the 14-byte file header plus the 40-byte info header; e.g. width 5 gives 15 pixel
         // bytes plus 1 padding byte, so a 5x2 image totals 54 + 2*16 = 86 bytes.
         int fileSize = 54 + height * (padding + width * 3);
         ExposedByteStream bytes = new ExposedByteStream(fileSize);
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(66);
         out.writeByte(77);
         // BMP fields are little-endian while DataOutputStream writes big-endian, so each
         // multi-byte value is byte-reversed first.
         out.writeInt(reverseInt(fileSize));
         out.writeInt(0);
         out.writeInt(reverseInt(54));
         out.writeInt(reverseInt(40));
         out.writeInt(reverseInt(width));
         out.writeInt(reverseInt(height));
         out.writeShort(reverseShort((short)1));
         out.writeShort(reverseShort((short)24));
         // Six zero fields follow: compression, image size, two resolutions and two palette
         // counts.
         out.writeInt(0);
         out.writeInt(0);
         out.writeInt(0);
         out.writeInt(0);
         out.writeInt(0);
         out.writeInt(0);
         int[] row = new int[width];
         --height;

         // rows are stored bottom-up
         for(; height >= 0; --height) {
            image.getRGB(row, 0, width, 0, height, width, 1);

            for(int x = 0; x < width; ++x) {
               int pixel = row[x];
               // Bytes go out blue, green, red; alpha is dropped.
               out.writeByte(pixel & 255);
               out.writeByte(pixel >>> 8 & 255);
               out.writeByte(pixel >>> 16 & 255);
            }

            for(int x = 0; x < padding; ++x) {
               out.writeByte(0);
            }
         }

         Cleanup.finishJob();
         byte[] bmp = bytes.getBuffer();
         bytes.close();
         // Checks that the bytes written match the precomputed size recorded in the header.
         if(bmp.length != fileSize) {
            throw new RuntimeException("bad math");
         }

         return bmp;
      } catch(Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private static int reverseInt(int value) {
      // Example: 54 is 0x00000036 and becomes 0x36000000, so writeInt emits 36 00 00 00; the
      // unsigned shift keeps the sign bit from spreading.
      return (value & 255) << 24 | (value >> 8 & 255) << 16 | (value >> 16 & 255) << 8 | value >>> 24;
   }

   private static short reverseShort(short value) {
      return (short)((value & 255) << 8 | value >> 8 & 255);
   }

   // rethrows any throwable unchanged without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
