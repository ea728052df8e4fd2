package fentetra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font whose glyphs are frames of an SPP file, with the font header and character ranges
 * stored in its metadata. Rendered glyph Images are cached per color in pages of 100 slots,
 * evicting the least recently used.
 */
public final class BitmapFont extends SppImages {

    private int glyphCount, cellWidth;
    private int lineHeight, spaceWidth, spacing;
    private char[] rangeStart, rangeEnd;
    private byte[] glyphWidths;
    private short[][] ranges;

    // Multi-page character cache
    private int pageCount;
    private Image[][] images;
    private short[][] slotGlyphs;
    private short[][] lastUsed;
    private byte[][] glyphSlots;
    private int counter = 0;
    private int[] colors;
    private int maxWidth = 0;

    /**
     * colorArray gives one cache page per color, and drawText's style argument indexes it.
     */
    public BitmapFont(String resPath, int[] colorArray) throws IOException {
        super(resPath);

        // Metadata didn't exist, bitmap font is unusable
        if (metadata == null) {
            throw new IOException("Font metadata not found");
        }

        // Load up metadata. First, read overall font header
        ByteArrayInputStream metaStream = new ByteArrayInputStream(metadata);
        DataInputStream in = new DataInputStream(metaStream);

        glyphCount = in.readShort();
        // glyphSlots[page][glyph] holds the cache slot for that glyph, or -1. slotGlyphs[page][slot]
        // is the reverse mapping, and the two must always be updated together.
        glyphSlots = new byte[(pageCount = (colors = colorArray).length)][glyphCount];
        in.readShort();
        in.readShort();
        cellWidth = in.readShort();
        lineHeight = in.readShort();
        // spaceWidth and spacing are read as signed bytes.
        spaceWidth = in.readByte();
        spacing = in.readByte();

        // Initialize cache and glyph chunks
        images = new Image[pageCount][100];
        lastUsed = new short[pageCount][100];
        slotGlyphs = new short[pageCount][100];

        int i, cid;
        for (i = 0; i < 100; i++) {
            for (cid = 0; cid < pageCount; cid++) {
                images[cid][i] = null;
                slotGlyphs[cid][i] = lastUsed[cid][i] = -1;
            }
        }

        // Read type information for the rest of file
        int rangeCount = in.readShort();
        rangeStart = new char[rangeCount];
        rangeEnd = new char[rangeCount];
        glyphWidths = new byte[glyphCount];
        ranges = new short[rangeCount][];
        cid = 0;
        maxWidth = 0;

        // Read the character ranges and their glyph widths
        for (i = 0; i < rangeCount; i++) {
            rangeStart[i] = in.readChar();
            rangeEnd[i] = in.readChar();

            // Assign each character its glyph index, reading its width as well
            int size = rangeEnd[i] - rangeStart[i] + 1;
            ranges[i] = new short[size];

            for (int j = 0; j < size; j++) {
                if ((glyphWidths[cid] = in.readByte()) > maxWidth) {
                    maxWidth = glyphWidths[cid];
                }

                // Initialize render slot
                for (int s = 0; s < pageCount; s++) {
                    glyphSlots[s][cid] = -1;
                }

                ranges[i][j] = (short) cid++;
            }
        }
    }

    // Return SPP frame index of a character
    private int findGlyph(char c) {
        // Linear scan in which the first range containing c wins. Characters outside every range
        // return -1 and are skipped when drawing and measuring.
        for (int i = 0; i < rangeStart.length; i++) {
            if (c >= rangeStart[i] && c <= rangeEnd[i]) {
                return ranges[i][c - rangeStart[i]];
            }
        }

        return -1;
    }

    /**
     * Returns the next usage stamp. Before the short counter would pass 32767, every stamp drops
     * to 0 and counting restarts at 1. Older order is lost, but new uses still rank newest.
     */
    private short nextStamp() {
        if (counter < 32767) {
            counter++;
        } else {
            // Reset all entries
            for (int cid = 0; cid < pageCount; cid++) {
                for (int i = 0; i < 100; i++) {
                    lastUsed[cid][i] = 0;
                }
            }
            counter = 1;
        }

        return (short) counter;
    }

    /**
     * style must be a valid page index, since it selects both the cache page and the color.
     */
    public final void drawText(Graphics g, String s, int x, int y, int style) {
        char c;
        int gIndex;
        byte gWidth;

        for (int i = 0; i < s.length(); i++) {
            if ((c = s.charAt(i)) == ' ') {
                x += spaceWidth + spacing;
            } else if ((gIndex = findGlyph(c)) != -1) {
                gWidth = glyphWidths[gIndex];

                // Retrieve image glyph from cache
                Image frame;
                byte cacheIndex;
                if ((cacheIndex = glyphSlots[style][gIndex]) == -1) {
                    // Try to find an unused chunk in the frame
                    int slot = -1;
                    short oldest = -1;
                    for (int j = 0; j < 100; j++) {
                        if (images[style][j] == null) {
                            slot = j;
                            break;
                        }

                        // Otherwise target the oldest entry
                        short frameVal = lastUsed[style][j];
                        if (slot == -1 || oldest > frameVal) {
                            slot = j;
                            oldest = frameVal;
                        }
                    }

                    // Drop current occupant, if any
                    short occupant;
                    if ((occupant = slotGlyphs[style][slot]) != -1) {
                        glyphSlots[style][occupant] = -1;
                    }

                    // Load new glyph image
                    lastUsed[style][slot] = nextStamp();
                    slotGlyphs[style][slot] = (short) gIndex;
                    frame = images[style][slot] = render(gIndex, colors[style], true, 0);

                    // A slot index always fits a byte, because pages hold 100 slots.
                    glyphSlots[style][gIndex] = (byte) slot;
                } else {
                    // Increment usage counter
                    lastUsed[style][cacheIndex] = nextStamp();
                    frame = images[style][cacheIndex];
                }

                if (frame != null) {
                    // Glyph images are cellWidth wide with the glyph centred, so drawing shifts
                    // left by half the spare width. For example, cellWidth 12 and width 6 draw at
                    // x - 3.
                    g.drawImage(frame, x - ((cellWidth - gWidth) / 2), y, Graphics.TOP | Graphics.LEFT);
                }

                x += gWidth + spacing;
            }
        }
    }

    // Width of a string in pixels
    public final int measureText(String s) {
        int x = 0, gIndex;
        byte glyphWidth;
        char c;

        for (int i = 0; i < s.length(); i++) {
            if ((c = s.charAt(i)) == ' ') {
                x += spaceWidth + spacing;
            } else if ((gIndex = findGlyph(c)) != -1) {
                glyphWidth = glyphWidths[gIndex];
                x += glyphWidth + spacing;
            }
        }
        // Remove padding after the last glyph
        if (x > spacing) {
            x -= spacing;
        }

        return x;
    }

    // Fast method to query character width
    public final int charWidth(char c) {
        int gIndex;
        // Unmapped characters report spaceWidth here, while measureText counts them as zero.
        return (c != ' ' && (gIndex = findGlyph(c)) != -1) ? glyphWidths[gIndex] : spaceWidth;
    }

    // Fast method to query font line height
    public final int getLineHeight() {
        return lineHeight;
    }

    // Clears the glyph caches of all colors except the given one
    public final void resetPagesExcept(final int page) {
        for (int cid = 0; cid < pageCount; cid++) {
            if (cid != page) {
                for (int i = 0; i < 100; i++) {
                    images[cid][i] = null;
                    slotGlyphs[cid][i] = lastUsed[cid][i] = -1;
                }
                for (int i = 0; i < glyphCount; i++) {
                    glyphSlots[cid][i] = -1;
                }
            }
        }
    }

    // Spacing between glyphs
    public final int getSpacing() {
        return spacing;
    }
}
