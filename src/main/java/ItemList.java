/*
 * Splits a string into lines and pages that fit a box, using the fixed character width of
 * GameCanvas.largeFont, then draws one page centred in the box. setText fills lineRanges and
 * pageStarts, and draw reads those two tables back. setSize and setFont rerun the layout for the
 * current text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ItemList {

    private String text;
    private int textLength;
    int width;
    int boxHeight;
    private static Font font;
    /**
     * Lines per page, not characters: with boxHeight 22 and a charHeight of 8, (22 - 2) / 10 gives
     * 2.
     */
    private int charsPerLine;
    private int maxLineWidth;
    private int pageCount;
    /**
     * pageStarts[k] is the index of the first line on page k, so pageStarts[k + 1] - pageStarts[k]
     * is that page's line count.
     */
    private int[] pageStarts;
    /**
     * Pairs per line: lineRanges[2n] is the first and lineRanges[2n + 1] the last character index
     * of line n, both inclusive.
     */
    private int[] lineRanges;
    private int lineWidth;
    private int wordLength;
    private int wordWidth;
    private int cursor;
    private int linesInPage;
    private int lineCount;
    private int rangeCount;
    private int pageIndex;

    public ItemList() {
        font = Font.getFont(64, 0, 0);
        setSize(24, 22);
    }

    public void reset() {
        text = null;
        pageStarts = null;
        lineRanges = null;
    }

    private void layoutText() {
        // The constructor's 24 x 22 is the smallest size accepted; below it the previous layout
        // values stay.
        if (width < 24 || boxHeight < 22) {
            System.out.println("TextBox create failed: size too small.");
            return;
        }
        maxLineWidth = width - 4;
        charsPerLine = (boxHeight - 2) / (GameCanvas.largeFont.charHeight + 2);
        if (text != null) {
            setText(text);
        }
    }

    /**
     * Ends the current line at cursor - 2 * trimExtra and starts the next at cursor + 1; trimExtra
     * 1 drops the two-character marker ending at cursor. Once linesInPage reaches charsPerLine the
     * page closes.
     */
    private void breakLine(int trimExtra) {
        linesInPage++;
        lineWidth = 0;
        lineRanges[++rangeCount] = cursor - (trimExtra << 1);
        lineRanges[++rangeCount] = cursor + 1;

        if (linesInPage == charsPerLine) {
            pageCount++;
            lineCount += linesInPage;
            pageStarts[++pageIndex] = lineCount;
            linesInPage = 0;
        }
    }

    public void setText(final String txt) {
        text = txt;
        textLength = text.length();
        if (textLength == 0) {
            pageCount = 0;
            lineCount = 0;
            return;
        }

        // Empty text keeps the arrays from the previous text while textLength becomes 0, which
        // draw then rejects.
        pageStarts = new int[textLength + 1];
        lineRanges = new int[textLength << 1];
        cursor = 0;
        wordLength = 0;
        wordWidth = 0;
        lineWidth = 0;
        linesInPage = 0;
        lineCount = 0;
        rangeCount = 0;
        pageIndex = 0;
        pageStarts[pageIndex] = 0;
        lineRanges[rangeCount] = 0;
        pageCount = 0;

        while (cursor < textLength) {
            String ch = text.substring(cursor, cursor + 1);

            // A slash starts a marker: /n or /N ends the line, /p or /P ends the page; a slash
            // before anything else is laid out as a plain character.
            if (ch.equals(" ") || ch.equals("/")) {
                if (ch.equals("/")) {
                    cursor++;
                    if (cursor < textLength) {
                        String next = text.substring(cursor, cursor + 1);

                        if (next.equals("n") | next.equals("N")) {
                            // A marker as the last two characters is dropped: cursor goes back to
                            // the slash and the final block ends the line just before it.
                            if (cursor == textLength - 1) {
                                cursor--;
                                break;
                            }
                            breakLine(1);
                        } else if (next.equals("p") | next.equals("P")) {
                            if (cursor == textLength - 1) {
                                cursor--;
                                break;
                            }
                            linesInPage++;
                            lineWidth = 0;
                            lineRanges[++rangeCount] = cursor - 2;
                            lineRanges[++rangeCount] = cursor + 1;
                            pageCount++;
                            lineCount += linesInPage;
                            pageStarts[++pageIndex] = lineCount;
                            linesInPage = 0;
                        } else {
                            cursor--;
                            lineWidth += GameCanvas.largeFont.charWidth;
                            if (lineWidth >= maxLineWidth) {
                                // At exactly maxLineWidth the character ends this line; past it,
                                // cursor steps back so the line ends before it and the character
                                // is laid out again on the next line.
                                if (lineWidth > maxLineWidth) cursor--;
                                breakLine(0);
                            }
                        }

                        cursor++;
                    }
                } else {
                    lineWidth += GameCanvas.largeFont.charWidth * ch.length();
                    if (lineWidth >= maxLineWidth) {
                        if (lineWidth > maxLineWidth) cursor--;
                        breakLine(0);
                    }
                    cursor++;
                }
            } else {
                wordLength = 1;
                // Measures the word up to the next space or slash; with charWidth 8 and
                // maxLineWidth 40, a 7-character word is 56 wide and is split character by
                // character.
                while (cursor + wordLength < textLength
                        && !text.substring(cursor + wordLength, cursor + wordLength + 1).equals(" ")
                        && !text.substring(cursor + wordLength, cursor + wordLength + 1).equals("/")) {
                    wordLength++;
                }

                wordWidth = GameCanvas.largeFont.charWidth * wordLength;

                if (wordWidth > maxLineWidth) {
                    for (int i = 0; i < wordLength; i++) {
                        String current = text.substring(cursor, cursor + 1);
                        wordWidth = GameCanvas.largeFont.charWidth * current.length();
                        if (lineWidth + wordWidth > maxLineWidth) {
                            cursor--;
                            breakLine(0);
                            cursor++;
                            lineWidth = wordWidth;
                        } else {
                            lineWidth += wordWidth;
                        }
                        cursor++;
                    }
                } else if (lineWidth + wordWidth > maxLineWidth) {
                    // The word moves to a new line: the line ends at the character before the
                    // word, the next starts at the word, and the -1 and +1 cancel, leaving cursor
                    // just past the word.
                    cursor--;
                    breakLine(0);
                    cursor += wordLength + 1;
                    lineWidth = wordWidth;
                } else {
                    cursor += wordLength;
                    lineWidth += wordWidth;
                }
            }
        }

        // Closes the last, unfinished line: its end is the last character read, and the +1 counts
        // it since breakLine never did.
        if (linesInPage != 0 || lineWidth != 0) {
            pageCount++;
            lineCount += linesInPage + 1;
            lineRanges[++rangeCount] = cursor - 1;
            pageStarts[++pageIndex] = lineCount;
        }
    }

    public static int textWidth(String str) {
        return str.length() * GameCanvas.largeFont.charWidth;
    }

    public static int measureSpan(String str, int start, int len) {
        return GameCanvas.largeFont.charWidth * len;
    }

    public static int fontHeight() {
        return GameCanvas.largeFont.charHeight;
    }

    public void setFont(Font f) {
        font = f;
        layoutText();
    }

    public void setSize(int w, int h) {
        width = w;
        boxHeight = h;
        layoutText();
    }

    public int pageCount() {
        // At least 1, so empty text still reports one page.
        return Math.max(1, pageCount);
    }

    public void draw(final Graphics g, final int x, final int y, final int color, final int page) {
        if (text == null) return;
        if (textLength == 0) return;

        if (page >= pageCount) {
            System.out.println(new StringBuffer().append("TextBox page over flow:").append(page + 1).append("/").append(pageCount).toString());
            return;
        }

        g.setColor(color);
        g.setFont(font);

        // The line index is i + pageStarts[page]; << binds looser than +, so the shift doubles
        // that sum to reach the line's start and end pair.
        for (int i = 0; i < pageStarts[page + 1] - pageStarts[page]; i++) {
            String line = text.substring(lineRanges[i + pageStarts[page] << 1], lineRanges[(i + pageStarts[page] << 1) + 1] + 1);
            // Lines are centred on the box's middle column (anchor 17 is HCENTER | TOP) and the
            // block is centred vertically: for boxHeight 22, 2 lines and charHeight 8, the top is
            // y + (22 - 20) / 2 = y + 1.
            GameCanvas.largeFont.drawString(g,
                    line,
                    x + (width >> 1),
                    y + (boxHeight - (pageStarts[page + 1] - pageStarts[page]) * (GameCanvas.largeFont.charHeight+2) >> 1) + i * (GameCanvas.largeFont.charHeight+2),
                    17);
        }
    }

    public int textHeight() {
        return lineCount * (GameCanvas.largeFont.charHeight+2);
    }
}
