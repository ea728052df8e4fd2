/*
 * Breaks a string into lines that fit a pixel width with a BitmapFont, then draws a range of them
 * left, centred or right aligned. wrap feeds each word to addWord, which builds the current line
 * in currentLine and currentLineWidth and pushes finished lines into a Vector; wrap then copies
 * them out, strips <hl> markers and caches each line's width. Until wrap runs, font and lineWidths
 * are unset, so getHeight and paint need wrap called first.
 */
package fentetra;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedText {

    private String text;
    String[] lines;
    private int padding = 2, width = 0;
    private BitmapFont font;
    private String currentLine = "";
    private int currentLineWidth = 0;
    private int[] lineWidths;
    private int maxLineWidth;
    private boolean[] highlighted;

    public WrappedText(String text, int padding) {
        this.text = text;
        lines = new String[1];
        lines[0] = text;
        this.padding = padding;
    }

    /**
     * Appends the word to the running line when it fits and no line break precedes it. Otherwise
     * it either hyphen-splits a word too wide for a whole line, or emits the running line and
     * starts a new one with the word. A split emits the first part and recurses on the rest with
     * an empty line, so one word may span several lines.
     */
    private void addWord(final String word, final int width, final BitmapFont font, final int spaceWidth, final boolean toNewline, Vector lines) {
        int wordWidth;
        // spaceWidth is counted even on an empty line, so the fit test is slightly strict.
        if ((wordWidth = font.measureText(word)) + spaceWidth + currentLineWidth < width && !toNewline) {
            currentLine += " " + word;
            currentLineWidth += spaceWidth + wordWidth + font.getSpacing();
            return;
        }

        // Words ending with the closing marker are never split, so the tag stays whole for wrap to
        // strip.
        if (wordWidth >= width && !word.endsWith("</hl>")) {
            // Find char index that results in fitting string length
            int charWidth, i;
            // Stops at the first prefix that, with a hyphen, reaches width, so i - 1 characters
            // fit; if none does, i ends at length + 1, the whole word gets the hyphen and the
            // remainder is empty.
            for (i = 1; i <= word.length(); i++) {
                String avail = word.substring(0, i);
                charWidth = (avail.length() == 1) ? font.charWidth(avail.charAt(0)) + font.getSpacing() : font.measureText(avail);
                if (currentLineWidth + spaceWidth + charWidth + font.charWidth('-') >= width) {
                    // Reached width, leaving i - 1
                    break;
                }
            }

            // Split the word with a hyphen
            String a = word.substring(0, i - 1);
            // An empty first part means nothing fit beside the running line, so that line is
            // emitted alone and the whole word moves on.
            if (!a.equals("")) {
                a += "-";
            }
            String b = word.substring(i - 1);
            lines.addElement((currentLine + " " + a).trim());

            currentLine = "";
            currentLineWidth = 0;

            addWord(b, width, font, spaceWidth, false, lines);
            return;
        }

        String temp;
        if (!(temp = currentLine.trim()).equals("")) {
            lines.addElement(temp);
        }
        currentLine = word;
        currentLineWidth = wordWidth + font.getSpacing();
    }

    public final void wrap(int width, BitmapFont font, boolean markers) {
        this.font = font;
        this.width = width;

        // Width of a space including spacing
        final int spaceWidth = font.charWidth(' ') + font.getSpacing();

        // Words wrap inside both paddings while this.width keeps the full width for paint; width
        // 100 and padding 2 wrap at 96.
        width -= padding << 1;

        Vector lines = new Vector();

        int start = 0;
        // A line break puts the word after it, not the one before it, on a new line.
        boolean newline = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // Add word into running line, checking word break and text fit
            if (c == ' ' || c == '\n') {
                addWord(text.substring(start, i), width, font, spaceWidth, newline, lines);
                newline = (c == '\n');
                start = i + 1;
            } else if (i == text.length() - 1) {
                addWord(text.substring(start), width, font, spaceWidth, newline, lines);
                break;
            }
        }

        if (!currentLine.trim().equals("")) {
            lines.addElement(currentLine.trim());
        }

        String s;
        this.lines = new String[lines.size()];
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = (String) lines.elementAt(i);
        }

        currentLine = "";
        currentLineWidth = 0;

        maxLineWidth = 0;
        int lineWidth, lineHigh = 0;

        lineWidths = new int[this.lines.length];
        highlighted = markers ? new boolean[this.lines.length] : null;
        for(int i = 0; i < this.lines.length; i++) {
            s = this.lines[i];
            if (highlighted != null) {
                // A line starting with <hl> opens a highlighted run and one ending with </hl>
                // closes it, with lines between also highlighted; markers are removed before
                // measuring so widths match the drawn text.
                boolean newHigh = s.startsWith("<hl>");
                
                if (lineHigh == 0 && !newHigh) {
                    highlighted[i] = false;
                } else {
                    if (newHigh) {
                        s = s.substring("<hl>".length()).trim();
                        lineHigh = 1;
                    }
                    
                    if (s.endsWith("</hl>")) {
                        s = s.substring(0, s.length() - "</hl>".length()).trim();
                        lineHigh = 0;
                    }
                    
                    highlighted[i] = true;
                }
            }
            
            lineWidths[i] = lineWidth = font.measureText(s);
            if (lineWidth > maxLineWidth) maxLineWidth = lineWidth;
            
            this.lines[i] = s;
        }
    }

    public final int getHeight() {
        return lines.length * font.getLineHeight();
    }

    public final void paint(Graphics g, int x, int y, int justify, int color, int hlColor, int firstLine, int numLines) {
        String s;
        if (firstLine + numLines > lines.length) {
            numLines = lines.length - firstLine;
        }

        int line, lineWidth, lineX, lineY;
        for (int i = 0; i < numLines; i++) {
            s = lines[(line = i + firstLine)];
            lineWidth = lineWidths[line];
            lineY = y + (i * font.getLineHeight());

            // 1 = left, 2 = centered, 3 = right
            switch (justify) {
                case 1:
                    lineX = x + padding;
                    break;
                case 2:
                    // Centring uses the full width, so width 100 and a 40-pixel line start at x +
                    // 30.
                    lineX = x + ((width - lineWidth) / 2);
                    break;
                case 3:
                    lineX = x + (width - lineWidth) - padding;
                    break;
                default:
                    lineX = 0;
                    break;
            }
            
            // Both colors go to drawText as its style, which indexes the font's color pages, so
            // they must be page indexes, not RGB values.
            font.drawText(g, s, lineX, lineY, (highlighted != null && highlighted[line]) ? hlColor : color);
        }
    }
}
