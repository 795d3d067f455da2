/*
 * Turns an image file into printer bitmap bytes. decode checks its inputs, and decodeFile loads
 * the image with a format code chosen from its extension, scales it to the target width and
 * adjusts brightness and contrast. decodeFile then returns either grayscale bytes or packed rows
 * of one bit per pixel. decode puts an alignment command before that data, adding grayscale bytes
 * as they are and run-length encoding monochrome rows into a buffer that is then trimmed. The
 * monochrome row count passes from decodeFile to decode through a static field.
 */
package com.fenvilia.printer.builder;

import android.webkit.MimeTypeMap;

import com.fenvilia.cximage.CxImage;
import com.fenvilia.printer.PrinterCommand;
import com.fenvilia.util.BXLUtility;

import java.io.File;
import java.nio.ByteBuffer;

import jpos.POSPrinter;
import jpos.POSPrinterConst;

/**
 * Holds only static members, and decode is its public entry point.
 */
public final class CxImageFactory {

    private static final String TAG = CxImageFactory.class.getSimpleName();
    /**
     * Row count of the last monochrome image, written by decodeFile and read by decode right
     * after; the grayscale path leaves it unchanged.
     */
    private static int height;

    // Maps the file extension to the CxImage format type, -1 if unknown
    private static int getType(String fileName) {
        int type = -1;
        // The lookup is done on the text from the last dot onward, so the file's directory path
        // does not affect it; a name without a dot gives no extension.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName.substring(Math.max(fileName.lastIndexOf('.'), 0)));
        if (null == extension) {
            return type;
        }
        // Only the extensions below map to a code, so a name such as "photo.jpeg" gets -1 because
        // only "jpg" is listed.
        if (extension.equalsIgnoreCase("bmp")) {
            type = 1;
        }
        else if (extension.equalsIgnoreCase("gif")) {
            type = 2;
        }
        else if (extension.equalsIgnoreCase("ico")) {
            type = 5;
        }
        else if (extension.equalsIgnoreCase("tga")) {
            type = 7;
        }
        else if (extension.equalsIgnoreCase("jpg")) {
            type = 3;
        }
        else if (extension.equalsIgnoreCase("tiff") || extension.equalsIgnoreCase("tif")){
            type = 6;
        }
        else if (extension.equalsIgnoreCase("png")) {
            type = 4;
        }
        else if (extension.equalsIgnoreCase("wbmp")) {
            type = 9;
        }
        else if (extension.equalsIgnoreCase("pcx")) {
            type = 8;
        }
        else if (extension.equalsIgnoreCase("j2k") || extension.equalsIgnoreCase("jp2")) {
            type = 11;
        }
        else if (extension.equalsIgnoreCase("jpc")) {
            type = 12;
        }
        else if (extension.equalsIgnoreCase("pgx")) {
            type = 13;
        }
        else if (extension.equalsIgnoreCase("pnm")) {
            type = 14;
        }
        else if (extension.equalsIgnoreCase("ras")) {
            type = 15;
        }
        return type;
    }

    private static byte[] decodeFile(String fileName, int maxWidth, int alignment, POSPrinter.BitmapOptions options) throws IllegalArgumentException {

        byte[] data = null;
        CxImage bm = new CxImage();

        // If loading fails or the image is invalid, data stays null, which decode passes on as a
        // null result.
        if (bm.load(fileName, getType(fileName))) {

            if (bm.isValid()) {

                bm.flip();

                int srcWidth = bm.getWidth();
                int srcHeight = bm.getHeight();
                // Scaling keeps the aspect ratio, for example 800x600 with maxWidth 400 gives 400
                // by 400 / 800 * 600 = 300; the resize mode is checked only when a resample
                // actually happens.
                if (maxWidth != srcWidth) {
                    if (options.inResizeMode < 0 || options.inResizeMode > 2) {
                        throw new IllegalArgumentException("Invalid resize mode.");
                    }
                    bm.resample(maxWidth, (int) (maxWidth / (double) srcWidth * srcHeight), options.inResizeMode);
                }

                if (options.inBrightness < -255 || options.inBrightness > 255) {
                    throw new IllegalArgumentException("Invalid brightness value.");
                }
                if (options.inContrast < -100 || options.inContrast > 100) {
                    throw new IllegalArgumentException("Invalid contrast value.");
                }
                // Brightness must lie in -255..255 and contrast in -100..100, and both are checked
                // before light is called.
                bm.light(options.inBrightness, options.inContrast);

                if (!options.inGrayScale) {

                    bm.negative();
                    // A negative dither method means a plain reduction to 1 bit per pixel, which
                    // is skipped if the image already has 1 bit per pixel; 0 to 6 select a dither
                    // method, and anything higher throws.
                    if (options.inDitherMethod < 0) {
                        if (bm.getBpp() > 1) {
                            bm.decreaseBpp(1, false, null, 2);
                        }
                    }
                    else if (options.inDitherMethod < 7) {
                        bm.dither(options.inDitherMethod);
                    }
                    else {
                        throw new IllegalArgumentException("Invalid dither method.");
                    }

                    // Width and height are read again after resampling and bit reduction so that
                    // the row count matches the final image.
                    srcWidth = bm.getWidth();
                    srcHeight = bm.getHeight();
                    height = srcHeight;
                    // Bytes per row, rounded up to whole bytes, for example maxWidth 576 gives 72
                    // and maxWidth 100 gives 12 + 1 = 13.
                    int n = maxWidth / Byte.SIZE + (maxWidth % Byte.SIZE == 0 ? 0 : 1);

                    ByteBuffer bb = ByteBuffer.allocate(n * height);
                    // Each row's bits are copied in order into a buffer sized for n bytes times
                    // the row count.
                    for (int i=0; i<height; i++) {
                        bb.put(bm.getBits(i));
                    }

                    data = bb.array();

                }
                else {

                    data = bm.grayScale();
                }

            }
        }
        bm.destroy();

        return data;
    }

    public static synchronized byte[] decode(String fileName, int maxWidth, int alignment, POSPrinter.BitmapOptions options) throws ClassNotFoundException, IllegalArgumentException {

        try {
            // Makes sure the image class can be loaded and rethrows the failure to the caller
            // before any file checks run.
            Class.forName("com.fenvilia.cximage.CxImage");
        }
        catch (ClassNotFoundException e) {
            throw e;
        }

        // A null or empty name, or a path that does not exist, is rejected before any decoding.
        if (fileName == null || fileName.length() == 0 || !(new File(fileName)).exists()) {
            throw new IllegalArgumentException("Invalid file name.");
        }

        byte[] data = decodeFile(fileName, maxWidth, alignment, options);

        if (data == null) {
            return null;
        }

        // Grayscale output is the alignment command plus the raw data; monochrome output goes into
        // the encoder's fixed-size buffer, and an image too big for it throws.
        ByteBuffer bb = ByteBuffer.allocate(options.inGrayScale ?
                PrinterCommand.LEFT_ALIGNMENT.length + data.length :
                RunLengthEncoder.BUFFER_CAPACITY);

        // Only PTR_BM_LEFT, PTR_BM_CENTER and PTR_BM_RIGHT are accepted.
        switch (alignment) {
        case POSPrinterConst.PTR_BM_LEFT:
            bb.put(PrinterCommand.LEFT_ALIGNMENT);
            break;
        case POSPrinterConst.PTR_BM_CENTER:
            bb.put(PrinterCommand.CENTER_ALIGNMENT);
            break;
        case POSPrinterConst.PTR_BM_RIGHT:
            bb.put(PrinterCommand.RIGHT_ALIGNMENT);
            break;
        default:
            throw new IllegalArgumentException("Alignment is invalid or too big");
        }

        if (options.inGrayScale) {
            bb.put(data);
            return bb.array();
        }

        // The row count comes from the static height set by decodeFile; decode is synchronized, so
        // no other decode changes it in between.
        RunLengthEncoder.encode(data, maxWidth, height, bb);
        // Returns only the bytes written, from the start up to the buffer's current position, not
        // the whole fixed-size buffer.
        return BXLUtility.copyOfRange(bb.array(), 0, bb.position());
    }
}
