/*
 * Draws text from per-character glyph images, and falls back to the device font for any character
 * without a glyph. load fills the glyph array and sets the starting index of each character group.
 * drawString maps each character to a glyph through those indices and the symbols table, so load
 * must run before any drawing. Letters take glyphs 0 to 25. The large font puts digits at 26 and
 * symbols at 36, while the small font has no digit glyphs and puts symbols right after the
 * letters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

    Image[] glyphs;
    public byte letterBase = 0;
    public byte digitBase = 26;
    public byte symbolBase = 36;
    public char[] symbols = new char[]{'.', ',', '/', '?', '!', '@', '[', ']', ':', '$', '-', ';'};
    public byte charWidth = 7;
    public byte charHeight = 10;

    public static final byte[] largeOffsets = new byte[]{0, 15, 6, 6, 8};
    public static final byte[] smallOffsets = new byte[]{0, 15, 6, 6, 7};

    public void load(ImageLoader loader, String prefix, int charset, int width, int height, boolean largeFont) {
        charWidth = (byte) width;
        charHeight = (byte) height;

        int baseGlyphs;
        byte[] extraCounts;

        if (largeFont) {
            baseGlyphs = 48;
            extraCounts = largeOffsets;
        } else {
            baseGlyphs = 26;
            extraCounts = smallOffsets;
            // Letters only: the extras follow them as symbols, and digits use the system font.
            digitBase = -1;
            symbolBase = 26;
        }

        // The glyph count is the base set plus the extras for the charset, so charset must index
        // the five-entry tables; a large font with charset 1 holds 48 + 15 = 63 images.
        glyphs = new Image[baseGlyphs + extraCounts[charset]];

        for (int i = 0; i < baseGlyphs + extraCounts[charset]; i++) {
            if (i < baseGlyphs) {
                // Base glyphs always load under the first language code, and only the extras past
                // them use the charset's code.
                glyphs[i] = loader.loadImage(new StringBuffer().append(TextStrings.languageCodes[0]).append("_").append(prefix).append("_").append(i).toString());
            } else {
                glyphs[i] = loader.loadImage(new StringBuffer().append(TextStrings.languageCodes[charset]).append("_").append(prefix).append("_").append(i).toString());
            }
        }
    }

    public void release() {
        glyphs = null;
    }

    public void setCharacters(char[] charList) {
        symbols = charList;
    }

    public void drawString(final Graphics g, final String str, int x, int y, final int mode) {
        int renderX = x;
        int renderY = y;

        // Bit 1 centers the string on x and bit 8 right-aligns it; a 4-character string at x 100
        // with width 7 starts at 100 - 14 = 86 when centered.
        if ((mode & 1) > 0) {
            renderX = x - str.length() * charWidth / 2;
        } else if ((mode & 8) > 0) {
            renderX = x - str.length() * charWidth;
        }

        if ((mode & 2) > 0) {
            renderY = y - str.length() * charHeight / 2;
        } else if ((mode & 0x20) > 0) {
            renderY = y - str.length() * charHeight / 2;
        }

        for (int c = 0; c < str.length(); ++c) {
            boolean isLetter = (str.charAt(c) >= 'a' && str.charAt(c) <= 'z')
                    || (str.charAt(c) >= 'A' && str.charAt(c) <= 'Z');

            if (isLetter && letterBase > -1) {
                // Upper and lower case share one glyph, picked by offset from 'a' or 'A'.
                if (str.charAt(c) >= 'a') {
                    g.drawImage(glyphs[letterBase + (str.charAt(c) - 'a')], renderX + charWidth * c, renderY, 0);
                } else {
                    g.drawImage(glyphs[letterBase + (str.charAt(c) - 'A')], renderX + charWidth * c, renderY, 0);
                }
            } else if (str.charAt(c) >= '0' && str.charAt(c) <= '9' && digitBase > -1) {
                g.drawImage(glyphs[digitBase + (str.charAt(c) - '0')], renderX + charWidth * c, renderY, 0);
            } else {
                // Symbols are found by linear search, so a glyph's index is symbolBase plus its
                // position in symbols; a list passed to setCharacters must keep the same order as
                // the loaded images.
                boolean drawn = false;
                for (int s = 0; s < symbols.length; s++) {
                    if (symbols[s] == str.charAt(c)) {
                        g.drawImage(glyphs[symbolBase + s], renderX + charWidth * c, renderY, 0);
                        drawn = true;
                        break;
                    }
                }
                if (!drawn) {
                    // Anchor 17 is HCENTER plus TOP, which centers the system-font character in
                    // its fixed-width cell.
                    g.drawString(new StringBuffer().append("").append(str.charAt(c)).toString(),
                            renderX + charWidth * c + charWidth / 2, renderY, 17);
                }
            }
        }
    }
}
