package fentetra;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads an SPP resource made of a byte prefix shared by all frames plus a tail per frame. Each
 * prefix and tail together form a complete PNG file that render() can recolor and decode.
 */
public class SppImages {

    private static byte[] SIGNATURE = { 'S', 'P', 'P' };

    private String resourcePath;
    protected byte[] metadata;
    private short frameCount;
    private byte[] pngBytes;
    private int[] tailLengths;
    private int[] frameOffsets;
    private int paletteOffset, paletteSize, regionCount;
    private int[] regionStarts;
    private int[] regionLengths;
    private int prefixLength;

    private byte[] prefix;
    private boolean[] frameRendered;

    private boolean[] overlayDirty;
    private int overlayOffset = 0, overlayLength = 0;

    private int[] renderedColors;
    private int[] overlayValues;

    /**
     * CRC-32 lookup table for the reflected polynomial 0xEDB88320, the checksum PNG chunks carry.
     */
    private static int[] CRC_TABLE;

    static {
        CRC_TABLE = new int[256];
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int j = 0; j < 8; j++) {
                crc = ((crc & 0x1) == 1) ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
            }
            CRC_TABLE[i] = crc;
        }
    }

    /**
     * Static accumulator shared by all instances. It must be set to all ones before each chunk and
     * inverted at the end.
     */
    private static int crc = -1;

    public SppImages(String resourcePath) throws IOException {
        this.resourcePath = resourcePath;

        // Read file header
        load();
    }

    private void load() throws IOException {
        InputStream file;
        if ((file = this.getClass().getResourceAsStream(resourcePath)) == null) {
            throw new IOException("File not found: " + resourcePath);
        }

        DataInputStream in = new DataInputStream(file);

        // Read and check signature
        for (int i = 0; i < SIGNATURE.length; i++) {
            if (in.readUnsignedByte() != SIGNATURE[i]) {
                throw new IOException("Bad SPP file signature: " + resourcePath);
            }
        }

        short metaLen;
        // A length of zero or less leaves metadata null, which BitmapFont rejects.
        if ((metaLen = in.readShort()) > 0) {
            metadata = new byte[metaLen];
            in.readFully(metadata);
        }

        // Temporary variables
        int totalSize = 0;

        // Read header parameters
        frameCount = in.readShort();
        in.readShort(); // skipped
        in.readShort(); // skipped
        in.readShort(); // skipped

        tailLengths = new int[frameCount];
        frameOffsets = new int[frameCount];
        frameRendered = new boolean[frameCount];
        overlayDirty = new boolean[frameCount];
        renderedColors = new int[frameCount];
        overlayValues = new int[frameCount];

        // Length of the PNG prefix every frame shares.
        prefixLength = in.readShort();

        // Read frame sizes
        for (int i = 0; i < frameCount; i++) {
            frameOffsets[i] = totalSize;
            int tailLength = tailLengths[i] = in.readShort();

            // Each frame takes a copy of the prefix plus its own tail, so offsets are running
            // sums. For example, prefix 300 and heights 40 and 55 give offsets 0 and 340 and a
            // total of 695.
            totalSize += tailLength + prefixLength;

            // Mark as unrendered, as well as overlay as not dirty
            frameRendered[i] = false;
            overlayDirty[i] = false;
        }

        // Read rest of the header
        paletteOffset = in.readShort();
        paletteSize = in.readShort();
        regionCount = in.readShort();

        regionLengths = new int[regionCount];
        regionStarts = new int[regionCount];

        // Read table with starting indices of regions, and their length
        for (int i = 0; i < regionCount; i++) {
            regionStarts[i] = in.readShort();
            regionLengths[i] = in.readShort();
        }

        overlayOffset = in.readInt();
        overlayLength = in.readInt();

        // Read the shared prefix
        prefix = new byte[prefixLength];
        in.readFully(prefix);
        
        // PNG bytes of all the frames, one after another
        pngBytes = new byte[totalSize];

        // Copy over the PNG-specific bytes
        int chunkOffset = 0;
        // Every frame gets its own copy of the prefix, so recoloring one frame leaves the others
        // untouched.
        for (int frame = 0; frame < frameCount; frame++) {
            // First fill up with the known region
            for (int i = 0; i < prefixLength; i++) {
                pngBytes[i + chunkOffset] = prefix[i];
            }

            // Then read the frame's tail as is, unadjusted
            in.readFully(pngBytes, chunkOffset + prefixLength, tailLengths[frame]);
            chunkOffset += prefixLength + tailLengths[frame];
        }

        file.close();
    }

    public final Image render(int frame, int color, boolean adjust, int overlay) {
        int chunkOffset = frameOffsets[frame];
        int frameSize = tailLengths[frame] + prefixLength;

        // Recolors only on first use or when the color differs from the last one used.
        // renderedColors means nothing while frameRendered is false.
        if (!frameRendered[frame] || (frameRendered[frame] && color != renderedColors[frame])) {
            // A nonzero top byte selects tinting, scaled by that byte
            boolean alpha;
            // With a zero top byte, every entry gets the plain base color and the source bytes are
            // ignored. With a nonzero top byte, it scales the base color and the later division by
            // 100 makes 100 roughly full strength.
            int sourceAlpha = (alpha = (color & 0xFF000000) != 0) ? (color >>> 24) : 1;

            // And RGB values of base color pixel...
            int basePixelR = ((color >>> 16) & 0xFF) * sourceAlpha;
            int basePixelG = ((color >>> 8) & 0xFF) * sourceAlpha;
            int basePixelB = (color & 0xFF) * sourceAlpha;

            int offsetIndex = 0;

            for (int i = 0; i < regionCount; i++) {
                // Regions count 3-byte RGB entries from paletteOffset. They must lie inside the
                // shared prefix, since prefix only holds that.
                offsetIndex = paletteOffset + (regionStarts[i] * 3);
                int pixelIndex = chunkOffset + offsetIndex;

                // Recolor each pixel of the region
                for (int j = 0; j < regionLengths[i]; j++) {

                    // Tint based on the source pixel, or fill with the base color
                    if (alpha) {
                        // Get source R, G and B values
                        int r = prefix[offsetIndex++] & 0xFF;
                        int g = prefix[offsetIndex++] & 0xFF;
                        int b = prefix[offsetIndex++] & 0xFF;

                        // Saturation is min(R, B) minus G, clamped at zero
                        int minRB = Math.min(r, b);

                        int saturation;
                        if ((saturation = minRB - g) < 0)
                            saturation = 0;

                        // Pixel is now ready to be colored, first by using its saturation...
                        int colorR = (r - saturation) * (256 - saturation);
                        int colorG = g * (256 - saturation);
                        int colorB = (b - saturation) * (256 - saturation);

                        // Add the base color, weighted by the saturation...
                        colorR = (colorR >>> 8) + (((basePixelR * saturation) / 100) >>> 8);
                        colorG = (colorG >>> 8) + (((basePixelG * saturation) / 100) >>> 8);
                        colorB = (colorB >>> 8) + (((basePixelB * saturation) / 100) >>> 8);

                        // Clip the values from 0 to 255
                        if (colorR > 255) colorR = 255;
                        if (colorR < 0) colorR = 0;
                        if (colorG > 255) colorG = 255;
                        if (colorG < 0) colorG = 0;
                        if (colorB > 255) colorB = 255;
                        if (colorB < 0) colorB = 0;

                        // Store the result
                        pngBytes[pixelIndex++] = (byte) colorR;
                        pngBytes[pixelIndex++] = (byte) colorG;
                        pngBytes[pixelIndex++] = (byte) colorB;
                    } else {
                        // On this path the base values were multiplied by 1, so the raw color
                        // bytes are stored.
                        pngBytes[pixelIndex++] = (byte) basePixelR;
                        pngBytes[pixelIndex++] = (byte) basePixelG;
                        pngBytes[pixelIndex++] = (byte) basePixelB;
                    }
                }
            }

            // Recalculate CRC value
            crc = 0xFFFFFFFF;
            // A PNG chunk CRC covers the 4-byte type just before the data but not the length,
            // hence the -4 start and +4 length.
            updateCrc(pngBytes, chunkOffset + paletteOffset - 4, paletteSize * 3 + 4);

            // Update it in the PNG buffer
            int bufferOffset = chunkOffset + paletteOffset + paletteSize * 3;
            int chunkCrc = ~crc;
            pngBytes[bufferOffset++] = (byte) (chunkCrc >> 24);
            pngBytes[bufferOffset++] = (byte) (chunkCrc >>> 16);
            pngBytes[bufferOffset++] = (byte) (chunkCrc >>> 8);
            pngBytes[bufferOffset] = (byte) chunkCrc;

            // Mark frame rendered in this color, so we don't have to do this again
            frameRendered[frame] = true;
            renderedColors[frame] = color;
        }

        // Update overlay if it is dirty
        if (overlayLength > 0 && overlayDirty[frame]) {
            int index = overlayOffset;

            // Clear the overlay bytes
            for (int i = 0; i < overlayLength; i++) {
                pngBytes[chunkOffset + index++] = 0;
            }

            // Recalculate CRC value
            crc = 0xFFFFFFFF;
            updateCrc(pngBytes, chunkOffset + overlayOffset - 4, overlayLength + 4);

            // Update it in the PNG buffer
            int bufferOffset = chunkOffset + overlayOffset + overlayLength;
            int chunkCrc = ~crc;
            pngBytes[bufferOffset++] = (byte) (chunkCrc >> 24);
            pngBytes[bufferOffset++] = (byte) (chunkCrc >>> 16);
            pngBytes[bufferOffset++] = (byte) (chunkCrc >>> 8);
            pngBytes[bufferOffset] = (byte) chunkCrc;

            // Done with it, unmark
            overlayDirty[frame] = false;
            overlayValues[frame] = 0;
        }

        // Decodes this frame's bytes into a new Image on every call, even when nothing was
        // recolored.
        return Image.createImage(pngBytes, chunkOffset, frameSize);
    }

    /**
     * Folds bytes into the static crc. The caller sets the start value and inverts the result.
     */
    private static void updateCrc(byte[] bytes, int offset, int length) {
        for (int i = 0; i < length; i++) {
            crc = CRC_TABLE[(crc ^ bytes[offset + i]) & 0xFF] ^ (crc >>> 8);
        }
    }
}
