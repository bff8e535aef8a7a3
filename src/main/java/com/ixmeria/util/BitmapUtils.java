/*
 * Writes an Android Bitmap as a one-bit-per-pixel BMP file, and reads such a file back as raw
 * pixel bytes. saveBmp works out the padded row size. It then writes the 14-byte file header, the
 * 40-byte info header and a two-entry palette through the little-endian helpers, and packs the
 * pixels bottom row first. readBmp1 loads the whole file through readFileByBytes and drops the
 * first 62 bytes, which matches the layout saveBmp writes.
 */
package com.ixmeria.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

public class BitmapUtils
{

    /**
     * A null bitmap writes nothing. I/O exceptions are printed and not rethrown, so the caller
     * gets no signal that the file is missing or partial.
     */
    public static void saveBmp(Bitmap bitmap, String sPath) {
        if (bitmap == null) {
            return;
        }

        int nBmpWidth = bitmap.getWidth();
        int nBmpHeight = bitmap.getHeight();
        // Each row is padded to a multiple of 32 bits and then converted to bytes. For width 100,
        // 100 % 32 = 4, so (100 + 32 - 4) / 8 = 16 bytes per row, and 50 rows give 800 bytes.
        int bufferSize = nBmpHeight *(nBmpWidth % 32 ==0 ?nBmpWidth / 8 :(nBmpWidth+32-nBmpWidth % 32)/8);
        LoggerUtils.d(MessageFormat.format("nBmpWidth = {0}, nBmpHeight = {1}, bufferSize = {2}", nBmpWidth, nBmpHeight, bufferSize));
        try {
            File file = new File(sPath);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream (sPath);

            int bfType = 0x4d42;
            long bfSize = 14 + 40 + 8 + bufferSize;
            int bfReserved1 = 0;
            int bfReserved2 = 0;
            // Pixel data starts after 14 file-header bytes, 40 info-header bytes and 8 palette
            // bytes, at offset 62, which readBmp1 relies on.
            long bfOffBits = 14 + 40 + 8;

            writeWord(fos, bfType);
            writeDword(fos, bfSize);
            writeWord(fos, bfReserved1);
            writeWord(fos, bfReserved2);
            writeDword(fos, bfOffBits);

            long biSize = 40L;
            long biWidth = nBmpWidth;
            long biHeight = nBmpHeight;
            int biPlanes = 1;
            // One bit per pixel with no compression, so the two palette entries written below
            // define every colour in the image.
            int biBitCount = 1;
            long biCompression = 0L;
            long biSizeImage = bufferSize;
            long biXpelsPerMeter = 0L;
            long biYPelsPerMeter = 0L;
            long biClrUsed = 0L;
            long biClrImportant = 0L;

            writeDword(fos, biSize);
            writeLong(fos, biWidth);
            writeLong(fos, biHeight);
            writeWord(fos, biPlanes);
            writeWord(fos, biBitCount);
            writeDword(fos, biCompression);
            writeDword(fos, biSizeImage);
            writeLong(fos, biXpelsPerMeter);
            writeLong(fos, biYPelsPerMeter);
            writeDword(fos, biClrUsed);
            writeDword(fos, biClrImportant);

            // Palette index 0 is black and index 1 is white, so a set bit means a white pixel.
            long colorBlack = 0L;
            long colorWhite = 0xFFFFFF;

            writeDword(fos, colorBlack);
            writeDword(fos, colorWhite);

            byte[] bmpData = new byte[bufferSize];
            // wWidth is the padded row stride in bytes, from the same formula as bufferSize.
            // dWidth is the number of bytes that actually hold pixels. Width 100 gives 16 and 13.
            int wWidth = (nBmpWidth % 32 ==0 ?nBmpWidth / 8 :(nBmpWidth+32-nBmpWidth % 32)/8);
            int dWidth = (nBmpWidth % 8 ==0 ?nBmpWidth / 8 :(nBmpWidth+8-nBmpWidth % 8)/8);
            LoggerUtils.d("{wWidth}"+wWidth);

            int index = 0;
            int bitInByte = 0;

            // i counts output rows while row walks the bitmap from its last line upward, because a
            // BMP with a positive height stores the bottom row first.
            for (int i = 0, row = nBmpHeight - 1; i < nBmpHeight; i++,row--) {
                for (int j = 0; j < nBmpWidth; j++) {

                    // Only the blue channel is tested. A pixel becomes 1 (white) only when its
                    // blue value is exactly 255; any other value gives 0 (black).
                    byte value = (byte)Color.blue(bitmap.getPixel(j, row));
                    if (value == (byte)0xFF) {
                        value = 1;
                    } else {
                        value = 0;
                    }

                    // Bits are packed most significant first. Pixel j lands in byte j / 8 of its
                    // row at bit 7 - j % 8, and is ORed into the buffer, which starts zeroed.
                    index = i * wWidth + j / 8;
                    bitInByte = j % 8;

                    int shift = 7 - bitInByte;
                    int bit = value << shift;
                    bmpData[index] = (byte) (bmpData[index] | bit);
                }


                // 补齐到32位整数倍的字节 补1
                for (int k = 0; k < (wWidth - dWidth); k++) {
                    // Row bytes after the pixel bytes are filled with 0xFF. For width 100 these
                    // are bytes 13 to 15 of each row.
                    int m = i * wWidth + dWidth + k;
                    bmpData [m] = (byte)0xFF;
                }
            }

            fos.write(bmpData);
            fos.flush();
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file into memory in 100-byte chunks. Any exception, including a missing
     * file, is printed and gives null.
     */
    private static byte[] readFileByBytes(File file) {
        byte[] buffer = new byte[100];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (BufferedInputStream in = new BufferedInputStream(
                    new FileInputStream(file))) {

            int readcount = 0;
            while ((readcount = in.read(buffer)) != -1) {
                bos.write(buffer, 0, readcount);

            }
            return bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] readBmp1(File file) {

        byte[] fileBytes = readFileByBytes(file);
        if (fileBytes == null) {
            return null;
        }

        // Drops the 62 header and palette bytes and keeps the rest as pixel data, so the file must
        // be at least 62 bytes long.
        byte[] result = new byte [fileBytes.length - 14 - 40 - 8];
        System.arraycopy(fileBytes, 62, result, 0, result.length);
        return result;
    }

    /**
     * Writes the low 16 bits of value in little-endian order, as BMP header fields use.
     */
    private static void writeWord(FileOutputStream stream, int value) throws IOException {
        byte[] b = new byte[2];

        b[0] = (byte) (value & 0xff);
        b[1] = (byte) (value >> 8 & 0xff);

        stream.write(b);
    }

    /**
     * Writes the low 32 bits in little-endian order; any higher bits of the long are dropped.
     */
    private static void writeDword(FileOutputStream stream, long value) throws IOException {
        byte[] b = new byte[4];

        b[0] = (byte) (value & 0xff);
        b[1] = (byte) (value >> 8 & 0xff);
        b[2] = (byte) (value >> 16 & 0xff);
        b[3] = (byte) (value >> 24 & 0xff);

        stream.write(b);
    }

    /**
     * Same byte layout as writeDword, used here for the width, height and resolution fields.
     */
    private static void writeLong(FileOutputStream stream, long value) throws IOException {
        byte[] b = new byte[4];

        b[0] = (byte) (value & 0xff);
        b[1] = (byte) (value >> 8 & 0xff);
        b[2] = (byte) (value >> 16 & 0xff);
        b[3] = (byte) (value >> 24 & 0xff);

        stream.write(b);
    }
}
