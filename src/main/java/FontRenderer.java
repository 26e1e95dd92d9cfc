/*
 * Loads a bitmap font and paged text from resources, then draws text, a crosshair with a selection
 * panel, and two HUD images through one shared Graphics. loadFont reads each page's line offsets
 * and code bytes plus the glyph atlas, and must run before any text call; setGraphics must supply
 * the target before any draw. Text is held as byte codes: 0 to 127 and -8 downward are glyphs, -1
 * a space, -2 a line break. wrapText inserts -2 breaks to fit a width, and the row-based draw
 * methods replay that wrapped sequence, with computeLineWidths supplying each row's width. Each
 * glyph draw narrows the clip, so the public text draw methods end by restoring the full-screen
 * clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {
    private static final String[] fontPaths = new String[]{"t", "/f.def", "/f.map"};
    private static final String[] versionInfo = new String[]{"Demo", "1.1.0"};
    // Shift per alignment mode: 0 keeps the position, 1 centres, 2 aligns to the far edge
    private static final byte[] alignShifts = new byte[]{31, 1, 0};
    /**
     * Glyph atlas; a glyph is shown by clipping to its cell and drawing the whole image shifted by
     * glyphX and glyphY.
     */
    private static Image fontImage;
    /**
     * Atlas position of each glyph's top-left corner, indexed by glyph number; read as unsigned
     * bytes, so 0 to 255.
     */
    private static int[] glyphX;
    private static int[] glyphY;
    /**
     * Pixel width of each glyph; the gap after it is letterSpacing, added separately.
     */
    private static byte[] glyphWidths;
    private static byte lineHeight;
    private static byte spaceWidth;
    private static byte letterSpacing;
    /**
     * Text of /f.map; encodeText derives a character's glyph number from its position here.
     */
    private static String charMap;
    /**
     * Page read by measureLine, wrapText and the line draw methods; setPage changes it without a
     * range check.
     */
    private static int currentPage = 0;
    private static int pageCount = 0;
    public static Graphics graphics;
    /**
     * Per page, the code bytes of every line laid end to end.
     */
    private static byte[][] glyphData;
    /**
     * Per page, line n spans glyphData[page] from lineOffsets[n] up to but not including
     * lineOffsets[n + 1], so each line needs the entry after it.
     */
    private static short[][] lineOffsets;
    private static Image frameImage = null;
    private static Image panelImage = null;
    /**
     * Eight groups of four ints (source x, source y, width, height) copied by initImages: groups 0
     * to 3 are crosshair pieces, 4 the panel, 5 its tab, 6 and 7 selection icons.
     */
    private static final int[] layoutTable;
    private static boolean mirrored;
    /**
     * -1 when nothing is selected, otherwise the layoutTable index where the selected icon's group
     * starts.
     */
    private static int selectedIndex;
    private static Image hudImage;
    private static Image hudOverlayImage;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudX;
    private static int hudY;
    private static int offsetX;
    private static int offsetY;
    /**
     * Overlay centre relative to the HUD image's top-left corner.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Picture number whose image is in hudImage; starts at -1 so the first load is not skipped.
     */
    private static int weaponPicture;
    private static boolean visible;
    private static int overlayHalfWidth;
    private static int overlayHalfHeight;
    private static boolean overlayShown;
    private static Image statusImage;
    private static int statusWidth;
    private static int statusHeight;
    private static int statusOffsetX;
    private static int statusOffsetY;
    private static int statusX;
    private static int statusY;
    private static boolean statusVisible;

    public FontRenderer() {
    }

    /**
     * Fills every page, the font metrics, atlas and character map, then splices text into each
     * page and loads the crosshair images.
     */
    public static final void loadFont() {
        try {
            pageCount = 0;
            currentPage = 0;
            StringBuffer path;
            (path = new StringBuffer("/t")).append(pageCount);

            // Pages are numbered from 0 without gaps: counting stops at the first missing /tN, so
            // with /t0, /t1 and /t3 present only two pages load.
            while(DataStore.resourceExists(path.toString())) {
                ++pageCount;
                // setLength(2) keeps the "/t" prefix so the page number is replaced rather than
                // appended.
                path.setLength(2);
                path.append(pageCount);
            }

            lineOffsets = new short[pageCount][];
            glyphData = new byte[pageCount][];

            for(int page = 0; page < pageCount; ++page) {
                path.setLength(2);
                path.append(String.valueOf(page));
                DataStore.openResource(path.toString());
                // Each page file holds a count-prefixed array of shorts (line offsets) followed by
                // a count-prefixed array of bytes (codes).
                lineOffsets[page] = DataStore.readShorts(DataStore.readShort());
                glyphData[page] = DataStore.readBytes(DataStore.readShort());
                DataStore.closeInput();
            }

            DataStore.openResource(fontPaths[1]);
            // /f.def holds a glyph count, then that many x, y and width values, then line height,
            // space width and letter spacing.
            int glyphCount = DataStore.readUnsignedByte();
            glyphX = DataStore.readUnsignedBytes(glyphCount);
            glyphY = DataStore.readUnsignedBytes(glyphCount);
            glyphWidths = DataStore.readBytes(glyphCount);
            lineHeight = DataStore.readByte();
            spaceWidth = DataStore.readByte();
            letterSpacing = DataStore.readByte();
            // Narrow screens get one unit less between glyphs, which changes every measured and
            // wrapped width.
            if (GameConfig.screenWidth < 176) {
                --letterSpacing;
            }

            DataStore.closeInput();
            fontImage = loadImage("/f");
            loadCharMap();

            // Runs after loadCharMap because replaceGlyph encodes its text through charMap.
            for(int page = 0; page < pageCount; ++page) {
                replaceGlyph(page, 31, (short)-3, versionInfo[1]);
            }

            initImages(GameConfig.crosshairRegions);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static final void setGraphics(Graphics g) {
        graphics = g;
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static final void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public static final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static final void fillRect(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Returns null when the resource is missing or the rebuilt bytes fail to read or decode.
     */
    public static final Image loadImage(String path) {
        if (DataStore.resourceExists(path)) {
            try {
                DataStore.openResource(path);
                // Stored images lack the PNG signature and the closing IEND chunk; rebuild the file in memory
                DataStore.beginWrite();
                DataStore.writeInt(-1991225785);
                DataStore.writeInt(218765834);
                byte[] body;
                // available() is taken as the whole remaining body, so it must report the full
                // rest of the resource.
                DataStore.readFully(body = new byte[DataStore.available()]);
                DataStore.writeBytes(body);
                DataStore.writeInt(0);
                DataStore.writeInt(1229278788);
                DataStore.writeInt(-1371381630);
                DataStore.closeInput();
                byte[] png = DataStore.takeWritten();
                return Image.createImage(png, 0, png.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static final void setPage(int page) {
        currentPage = page;
    }

    public static final int getPageCount() {
        return pageCount;
    }

    /**
     * Sums width plus letterSpacing per code and drops the final gap: widths 5 and 6 with spacing
     * 1 give 6 + 7 - 1 = 12. Every negative code counts as spaceWidth here, and an empty line
     * returns -letterSpacing.
     */
    public static int measureLine(int line) {
        int width = 0;

        for(int pos = lineOffsets[currentPage][line]; pos < lineOffsets[currentPage][line + 1]; ++pos) {
            width += (glyphData[currentPage][pos] < 0 ? spaceWidth : glyphWidths[glyphData[currentPage][pos]]) + letterSpacing;
        }

        return width - letterSpacing;
    }

    /**
     * Same sum as measureLine, for any code array.
     */
    public static int measureText(byte[] text) {
        int width = 0;
        int length = text.length;

        for(int i = 0; i < length; ++i) {
            width += (text[i] < 0 ? spaceWidth : glyphWidths[text[i]]) + letterSpacing;
        }

        return width - letterSpacing;
    }

    public static byte getLineHeight() {
        return lineHeight;
    }

    /**
     * Rows after wrapping: one plus each -2 in wrapText's result, so an empty line still counts as
     * one row.
     */
    public static final int countLines(int line, int maxWidth) {
        int count = 1;
        byte[] wrapped;
        int length = (wrapped = wrapText(line, maxWidth)).length;

        for(int i = 0; i < length; ++i) {
            if (wrapped[i] == -2) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Copies the line's codes into a new array, adding -2 wherever the next word would overflow
     * maxWidth; explicit -2 codes are kept and reset the row width. Words are measured by
     * measureGlyphRun, whose width includes the trailing space.
     */
    public static byte[] wrapText(int line, int maxWidth) {
        byte[] result = new byte[0];
        int lineWidth = 0;

        nextGlyph:
        for(int pos = lineOffsets[currentPage][line]; pos < lineOffsets[currentPage][line + 1]; ++pos) {
            if (glyphData[currentPage][pos] == -2) {
                lineWidth = 0;
                result = MathUtil.append(result, (byte)-2);
            } else {
                short end = lineOffsets[currentPage][line + 1];
                int[] run = measureGlyphRun(pos, end);
                // The condition adds the word's width first; a break happens only if the row
                // already held something (lineWidth differs from run[0]). pos steps back so the
                // loop retries the same word on the new row. With maxWidth 50 and 30-wide words,
                // the first fits, and the second pushes the row past 50 and moves down.
                if ((lineWidth += run[0]) > maxWidth && lineWidth != run[0]) {
                    --pos;
                    lineWidth = 0;
                    result = MathUtil.append(result, (byte)-2);
                } else {
                    // The allowance of one space gap matches the trailing space that run[0]
                    // includes.
                    if (lineWidth > maxWidth + spaceWidth + letterSpacing && lineWidth == run[0]) {
                        // A single word wider than the line is broken inside the word
                        int wordWidth = 0;
                        int split = pos;

                        while(true) {
                            if (split >= end) {
                                continue nextGlyph;
                            }

                            int glyph;
                            if ((glyph = glyphData[currentPage][split]) <= -8) {
                                glyph = 128 - (glyph - -8);
                            }

                            // Glyphs are taken until their summed width passes maxWidth; those
                            // before split fill the row, and pos = split - 1 makes the loop resume
                            // at split.
                            if (glyph >= 0 && (wordWidth += glyphWidths[glyph] + letterSpacing) > maxWidth) {
                                for(int k = pos; k < split; ++k) {
                                    result = MathUtil.append(result, glyphData[currentPage][k]);
                                }

                                result = MathUtil.append(result, (byte)-2);
                                lineWidth = 0;
                                pos = split - 1;
                                continue nextGlyph;
                            }

                            ++split;
                        }
                    }

                    // Copies the word; when no space ends the run, run[1] is the line's last code,
                    // so the word's final glyph is added by the append below instead.
                    for(int k = pos; k < run[1]; ++k) {
                        result = MathUtil.append(result, glyphData[currentPage][k]);
                    }

                    lineWidth += spaceWidth + letterSpacing;
                    pos = run[1];
                    // Appends the code that ended the run (space, break or last code); the loop's
                    // ++pos then moves past it.
                    result = MathUtil.append(result, glyphData[currentPage][pos]);
                    if (glyphData[currentPage][pos] == -2) {
                        lineWidth = 0;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Aligns one glyph by its own width and the line height; glyph must be a non-negative glyph
     * number since it indexes glyphWidths directly.
     */
    public static void drawGlyph(int glyph, int x, int y, int anchor) {
        int drawX = x + alignOffset(anchor & 3, glyphWidths[glyph]);
        int drawY = y + alignOffset(anchor >>> 2, lineHeight);
        drawGlyphAt(graphics, glyph, drawX, drawY);
        setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * The anchor's low two bits pick the horizontal mode and anchor >>> 2 the vertical one (see
     * alignShifts); anchor 1 centres a 40-wide line by starting it at x - 20. The pen advances by
     * each code's drawGlyphAt return.
     */
    public static final void drawLine(int line, int x, int y, int anchor) {
        if ((anchor & 3) != 0) {
            x += alignOffset(anchor & 3, measureLine(line));
        }

        if (anchor > 3) {
            y += alignOffset(anchor >>> 2, lineHeight);
        }

        for(int pos = lineOffsets[currentPage][line]; pos < lineOffsets[currentPage][line + 1]; ++pos) {
            x += drawGlyphAt(graphics, glyphData[currentPage][pos], x, y);
        }

        setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Splits value into decimal digits, most significant first: 305 gives {3, 0, 5}. Zero gives
     * {0} because the array defaults to zero, and a negative value gives an empty array since the
     * counting loop never runs.
     */
    public static final byte[] intToDigits(int value) {
        int digitCount = 0;

        for(int rest = value; rest > 0; ++digitCount) {
            rest /= 10;
        }

        int remaining = value;
        byte[] digits = new byte[value == 0 ? 1 : digitCount];

        for(int index = digitCount; --index >= 0; remaining /= 10) {
            digits[index] = (byte)(remaining % 10);
        }

        return digits;
    }

    /**
     * Encodes text through charMap and draws it with the same anchor modes as drawLine. Characters
     * absent from the map keep code 0 and draw as glyph 0.
     */
    public static final void drawString(String text, int x, int y, int anchor) {
        byte[] codes;
        int length = (codes = encodeText(text)).length;
        if ((anchor & 3) != 0) {
            int width = 0;

            for(int i = 0; i < length; ++i) {
                width += (codes[i] < 0 ? spaceWidth : glyphWidths[codes[i]]) + letterSpacing;
            }

            x += alignOffset(anchor & 3, width - letterSpacing);
        }

        if (anchor > 3) {
            y += alignOffset(anchor >>> 2, lineHeight);
        }

        for(int i = 0; i < length; ++i) {
            x += drawGlyphAt(graphics, codes[i], x, y);
        }

        setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Wraps the line to maxWidth, centres each row on x, and draws only rows firstRow to firstRow
     * + rowCount - 1, counted from 1. Skipped earlier rows take no vertical space, so the first
     * shown row is drawn at y.
     */
    public static final void drawColoredLine(int line, int firstRow, int rowCount, int maxWidth, int x, int y, int color) {
        int endRow = firstRow + rowCount;
        int row = 1;
        byte[] codes;
        int length = (codes = wrapText(line, maxWidth)).length;
        int[] rowX;
        int rows = (rowX = computeLineWidths(codes, line, maxWidth)).length;

        for(int i = 0; i < rows; ++i) {
            // Mode 1 turns a row width into -width / 2, so a 60-wide row starts at x - 30.
            rowX[i] = x + alignOffset(1, rowX[i]);
        }

        int penX = rowX[0];
        int penY = y;

        for(int i = 0; i < length; ++i) {
            if (row >= firstRow && row < endRow) {
                int advance;
                // drawGlyphAt returns -8 only for a -2 code; that moves the pen to the next row's
                // start, one line lower.
                if ((advance = drawGlyphAt(graphics, codes[i], penX, penY)) != -8) {
                    penX += advance;
                } else {
                    // row is 1-based while rowX is 0-based, hence the increment followed by - 1.
                    penX = rowX[++row - 1];
                    penY += lineHeight;
                }
            } else if (row < firstRow && codes[i] == -2) {
                penX = rowX[++row - 1];
            } else if (row >= endRow) {
                break;
            }
        }

        setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Draws text left-aligned at x, showing at most maxChars codes (breaks included) from the
     * visible rows. rowX only supplies the row count, so text must break at the same places as
     * wrapText(line, maxWidth) or computeLineWidths indexes past its rows.
     */
    public static final void drawTypedText(int line, byte[] text, int maxChars, int firstRow, int rowCount, int maxWidth, int x, int y, boolean showCursor, int flags) {
        int endRow = firstRow + rowCount;
        int row = 1;
        int length = text.length;
        int[] rowX;
        int rows = (rowX = computeLineWidths(text, line, maxWidth)).length;

        for(int i = 0; i < rows; ++i) {
            rowX[i] = x;
        }

        int penX = rowX[0];
        int penY = y;
        int drawn = 0;

        for(int i = 0; i < length; ++i) {
            if (row >= firstRow && row < endRow) {
                // The cursor code -97 is drawn only when the limit is reached inside the visible
                // rows, not when the text ends first.
                if (drawn >= maxChars) {
                    if (showCursor) {
                        drawGlyphAt(graphics, -97, penX, penY);
                    }
                    break;
                }

                int advance;
                if ((advance = drawGlyphAt(graphics, text[i], penX, penY)) != -8) {
                    penX += advance;
                } else {
                    penX = rowX[++row - 1];
                    penY += lineHeight;
                }

                ++drawn;
            } else if (row < firstRow && text[i] == -2) {
                penX = rowX[++row - 1];
            } else if (row >= endRow) {
                break;
            }
        }

        setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Draws every wrapped row centred on x, with the block placed to end at y; rows are counted
     * from 0 here.
     */
    public static void drawSpacedLine(int line, int maxWidth, int x, int y, int color) {
        int row = 0;
        byte[] codes;
        int length = (codes = wrapText(line, maxWidth)).length;
        int[] rowX;
        int rows = (rowX = computeLineWidths(codes, line, maxWidth)).length;

        for(int i = 0; i < rows; ++i) {
            rowX[i] = x + alignOffset(1, rowX[i]);
        }

        int penY = y;

        // Each row raises the start by one line height: 3 rows of height 10 with y = 100 put the
        // rows at 70, 80 and 90.
        for(int i = 0; i < rows; ++i) {
            penY += alignOffset(2, lineHeight);
        }

        int penX = rowX[0];

        for(int i = 0; i < length; ++i) {
            int advance;
            if ((advance = drawGlyphAt(graphics, codes[i], penX, penY)) != -8) {
                penX += advance;
            } else {
                penX = rowX[++row];
                penY += lineHeight;
            }
        }

        setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Returns one line's codes from any page, not only currentPage, taken between offsets line and
     * line + 1.
     */
    public static final byte[] getGlyphBytes(int page, int line) {
        int length = lineOffsets[page][line + 1] - lineOffsets[page][line];
        return MathUtil.subArray(glyphData[page], lineOffsets[page][line], length);
    }

    /**
     * Draws a code array aligned by its measureText width, using the same anchor modes as
     * drawLine.
     */
    public static final void drawBytes(byte[] text, int x, int y, int anchor) {
        Graphics g = graphics;
        byte spacing = letterSpacing;
        int length = text.length;
        int width = measureText(text);
        if ((anchor & 3) != 0) {
            x += alignOffset(anchor & 3, width);
        }

        if (anchor > 3) {
            y += alignOffset(anchor >>> 2, lineHeight);
        }

        for(int i = 0; i < length; ++i) {
            x += drawGlyphAt(g, text[i], x, y) - letterSpacing + spacing;
        }

        setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Gives each wrapped row's width with a letterSpacing gap after every code, one gap more than
     * measureLine's figure; -2 codes add nothing and advance the row. The row count comes from
     * re-wrapping line, so text is expected to be that wrapping.
     */
    private static final int[] computeLineWidths(byte[] text, int line, int maxWidth) {
        int length = text.length;
        int rows = countLines(line, maxWidth);
        int row = 0;
        int[] widths = new int[rows];

        for(int i = 0; i < rows; ++i) {
            widths[i] = 0;
        }

        for(int i = 0; i < length; ++i) {
            if (text[i] != -2) {
                widths[row] += (text[i] < 0 ? spaceWidth : glyphWidths[text[i]]) + letterSpacing;
            } else {
                ++row;
            }
        }

        return widths;
    }

    /**
     * Measures a word from start: sums glyph width plus letterSpacing until the first code that
     * decodes negative (space, break or other control), adds one space gap for it, and returns
     * {width, index of that code}. With no such code the index is end - 1. An exception ends the
     * sum with the width so far.
     */
    private static int[] measureGlyphRun(int start, int end) {
        int width = 0;
        int last = end - 1;
        int[] result = new int[2];

        try {
            for(int pos = start; pos < end; ++pos) {
                int glyph;
                if ((glyph = glyphData[currentPage][pos]) <= -8) {
                    glyph = 128 - (glyph - -8);
                }

                if (glyph < 0) {
                    width += spaceWidth + letterSpacing;
                    last = pos;
                    break;
                }

                width += glyphWidths[glyph] + letterSpacing;
            }
        } catch (Exception e) {
        }

        result[0] = width;
        result[1] = last;
        return result;
    }

    /**
     * Counts codes in rows firstRow to lastRow inclusive, 1-based, including the -2 ending each
     * row; drawTypedText counts drawn codes the same way, so the result can serve as its maxChars
     * to show those rows fully.
     */
    public static final int countVisibleChars(byte[] text, int firstRow, int lastRow) {
        int count = 0;
        int row = 1;
        int length = text.length;

        for(int i = 0; i < length; ++i) {
            if (row >= firstRow && row <= lastRow) {
                ++count;
                if (text[i] == -2) {
                    ++row;
                }
            } else if (row < firstRow && text[i] == -2) {
                ++row;
            } else if (row > lastRow) {
                break;
            }
        }

        return count;
    }

    /**
     * Draws one code and returns the pen advance: glyph width plus letterSpacing for glyphs,
     * spaceWidth alone for -1, -8 as a row-break signal for -2, and 0 for -3 to -7. The clip is
     * left on the glyph cell for callers to reset.
     */
    private static final int drawGlyphAt(Graphics g, int glyph, int x, int y) {
        // Glyph numbers from 128 up are stored as -8 and below
        if (glyph <= -8) {
            // -8 maps to 128 and -9 to 129, reversing encodeText.
            glyph = 128 - (glyph - -8);
        }

        if (glyph >= 0) {
            // Clipping to the glyph cell and shifting the whole atlas by the glyph's atlas
            // position shows only that glyph at x, y; anchor 0 means top-left in MIDP.
            g.setClip(x, y, glyphWidths[glyph], lineHeight);
            g.drawImage(fontImage, x - glyphX[glyph], y - glyphY[glyph], 0);
        }

        if (glyph >= 0) {
            return glyphWidths[glyph] + letterSpacing;
        } else if (glyph > -2) {
            return spaceWidth;
        } else {
            return glyph == -2 ? -8 : 0;
        }
    }

    /**
     * Size 40 gives 0, -20 and -40 for modes 0, 1 and 2. Mode 0 yields 0 only for non-negative
     * sizes, since a negative size shifted by 31 leaves 1.
     */
    private static int alignOffset(int mode, int size) {
        return -(size >>> alignShifts[mode]);
    }

    /**
     * Reads /f.map after skipping its first two bytes and concatenates each line returned by
     * readLine into charMap.
     */
    private static void loadCharMap() {
        try {
            DataStore.openResource(fontPaths[2]);
            DataStore.skipBytes(2L);
            StringBuffer map = new StringBuffer();

            while(!DataStore.atEnd()) {
                map.append(DataStore.readLine());
            }

            charMap = map.toString();
            DataStore.closeInput();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Space becomes -1, newline -2, mapped characters their glyph number. Glyph numbers from 128
     * are stored as -(8 + n - 128), so 130 becomes -10.
     */
    private static byte[] encodeText(String text) {
        int length = text.length();
        byte[] codes = new byte[length];

        for(int i = 0; i < length; ++i) {
            if (text.charAt(i) == ' ') {
                codes[i] = -1;
            } else if (text.charAt(i) == '\n') {
                codes[i] = -2;
            } else {
                short glyph = 0;
                int index;
                if ((index = charMap.indexOf(text.charAt(i))) != -1) {
                    // The glyph number is the count of line breaks before the character in the map
                    for(int k = index; k > 0; --k) {
                        if (charMap.charAt(k) == '\n') {
                            ++glyph;
                        }
                    }

                    codes[i] = (byte)(glyph < 128 ? glyph : -(8 + (glyph - 128)));
                }
            }
        }

        byte[] copy = new byte[length];
        System.arraycopy(codes, 0, copy, 0, length);
        return copy;
    }

    // Replaces the placeholder glyph in line 31 of the page with the given text
    private static void replaceGlyph(int page, int line, short marker, String text) {
        try {
            byte[] codes;
            int codeCount = (codes = encodeText(text)).length;
            int lineLength = lineOffsets[page][32] - lineOffsets[page][31];
            byte[] lineBytes = new byte[lineLength];
            System.arraycopy(glyphData[page], lineOffsets[page][31], lineBytes, 0, lineLength);

            int pos;
            for(pos = 0; pos < lineLength; ++pos) {
                // Only the first -3 is replaced; the line grows by the text's code count minus
                // one.
                if (lineBytes[pos] == -3) {
                    byte[] replaced = new byte[lineLength + codeCount - 1];
                    System.arraycopy(lineBytes, 0, replaced, 0, pos);
                    System.arraycopy(codes, 0, replaced, pos, codeCount);
                    System.arraycopy(lineBytes, pos + 1, replaced, pos + codeCount, lineLength - pos - 1);
                    lineBytes = replaced;
                    break;
                }
            }

            // pos equals lineLength only when no -3 was found, and then the page is left
            // unchanged.
            if (pos != lineLength) {
                byte[] data = new byte[glyphData[page].length - 1 + codeCount];
                short lineStart = lineOffsets[page][31];
                System.arraycopy(glyphData[page], 0, data, 0, lineStart);
                System.arraycopy(lineBytes, 0, data, lineOffsets[page][31], lineBytes.length);
                short lineEnd = lineOffsets[page][32];
                int tailStart = lineOffsets[page][31] + lineBytes.length;
                int tailLength = glyphData[page].length - lineOffsets[page][32];
                System.arraycopy(glyphData[page], lineEnd, data, tailStart, tailLength);
                glyphData[page] = data;
                int offsetCount = lineOffsets[page].length;

                // Offsets from index 32 on shift by the growth so later lines still bound their
                // own codes: a 5-code text grows the page by 4.
                for(int k = 32; k < offsetCount; ++k) {
                    lineOffsets[page][k] += (short)(codeCount - 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the crosshair and panel atlases and copies the first 32 values of layout, which must
     * hold at least that many.
     */
    private static void initImages(int[] layout) {
        frameImage = loadImage("/ch");
        panelImage = loadImage("/gui2");

        for(int i = 0; i < 32; ++i) {
            layoutTable[i] = layout[i];
        }

    }

    /**
     * Activating while a selection exists is ignored, so the first index and mirroring stay until
     * a call with active false clears them. Index 0 selects layoutTable entries 24 to 27; only -6
     * to 1 keep the icon's four reads inside the table.
     */
    public static final void setSelection(boolean active, int index, boolean mirror) {
        if (active && selectedIndex == -1) {
            selectedIndex = 4 * (index + 6);
            mirrored = mirror;
        } else if (!active) {
            selectedIndex = -1;
        }
    }

    /**
     * Inverts setSelection's formula; with no selection, -1 / 4 truncates to 0 and the result is
     * -6.
     */
    public static final int getSelectedIndex() {
        return selectedIndex / 4 - 6;
    }

    /**
     * Draws four arms around the screen centre, each a row of pieces starting spread pixels out,
     * then the selection panel if one is set. onTarget switches to layout groups 2 and 3.
     */
    public static final void drawCrosshair(int spread, boolean onTarget, int count) {
        int set = onTarget ? 2 : 0;
        // set + 1 << 2 parses as (set + 1) << 2 because + binds tighter, giving group 1 or 3 for
        // the side pieces.
        int sideSrcX = layoutTable[set + 1 << 2];
        int sideSrcY = layoutTable[(set + 1 << 2) + 1];
        int sideHeight = layoutTable[(set + 1 << 2) + 3];
        int leftX = GameConfig.halfWidth - spread - GameConfig.crosshairSize;
        int rightX = GameConfig.halfWidth + spread;
        setClip(leftX, GameConfig.halfHeight, GameConfig.crosshairSize, sideHeight);
        // Each piece clips to its cell and shifts the whole frame atlas by the piece's source
        // position, as drawGlyphAt does for glyphs.
        drawImage(frameImage, leftX - sideSrcX, GameConfig.halfHeight - sideSrcY, 0);
        setClip(rightX, GameConfig.halfHeight, GameConfig.crosshairSize, sideHeight);
        drawImage(frameImage, rightX - sideSrcX, GameConfig.halfHeight - sideSrcY, 0);
        // Further pieces extend outward by crosshairSize each.
        if (count > 1) {
            for(int i = 1; i < count; ++i) {
                leftX -= GameConfig.crosshairSize;
                setClip(leftX, GameConfig.halfHeight, GameConfig.crosshairSize, sideHeight);
                drawImage(frameImage, leftX - sideSrcX, GameConfig.halfHeight - sideSrcY, 0);
                rightX += GameConfig.crosshairSize;
                setClip(rightX, GameConfig.halfHeight, GameConfig.crosshairSize, sideHeight);
                drawImage(frameImage, rightX - sideSrcX, GameConfig.halfHeight - sideSrcY, 0);
            }
        }

        int edgeSrcX = layoutTable[set << 2];
        int edgeSrcY = layoutTable[(set << 2) + 1];
        int edgeWidth = layoutTable[(set << 2) + 2];
        int lowerY = GameConfig.halfHeight + spread;
        int edgeX;
        // Top and bottom arms sit at halfWidth - edgeWidth, so their right edge meets the centre
        // column.
        setClip(edgeX = GameConfig.halfWidth - edgeWidth, lowerY, edgeWidth, GameConfig.crosshairSize);
        drawImage(frameImage, edgeX - edgeSrcX, lowerY - edgeSrcY, 0);
        if (count > 1) {
            for(int i = 1; i < count; ++i) {
                lowerY += GameConfig.crosshairSize;
                setClip(edgeX, lowerY, edgeWidth, GameConfig.crosshairSize);
                drawImage(frameImage, edgeX - edgeSrcX, lowerY - edgeSrcY, 0);
            }
        }

        int upperY = GameConfig.halfHeight - spread;

        // The upper arm starts one piece above halfHeight - spread and stacks count pieces upward.
        for(int i = 0; i < count; ++i) {
            upperY -= GameConfig.crosshairSize;
            setClip(edgeX, upperY, edgeWidth, GameConfig.crosshairSize);
            drawImage(frameImage, edgeX - edgeSrcX, upperY - edgeSrcY, 0);
        }

        setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (selectedIndex != -1) {
            int panelWidth = layoutTable[18];
            int panelHeight = layoutTable[19];
            int panelSrcX = layoutTable[16];
            int panelSrcY = layoutTable[17];
            // Unmirrored, the panel sits up and right of centre; mirrored, down and left.
            int panelX = mirrored ? GameConfig.halfWidth - panelWidth : GameConfig.halfWidth;
            int panelY = mirrored ? GameConfig.halfHeight : GameConfig.halfHeight - panelHeight;
            drawRegion(panelImage, panelSrcX, panelSrcY, panelWidth, panelHeight, 0, panelX, panelY, 0);
            int tabWidth = layoutTable[22];
            int tabHeight = layoutTable[23];
            int tabSrcX = layoutTable[20];
            int tabSrcY = layoutTable[21];
            // The tab sits beside the panel on its outer side, and the icon is drawn directly
            // above the tab.
            int tabX = panelX + (mirrored ? -tabWidth : layoutTable[18]);
            int tabY = panelY + (mirrored ? layoutTable[19] - tabHeight : 0);
            drawRegion(panelImage, tabSrcX, tabSrcY, tabWidth, tabHeight, 0, tabX, tabY, 0);
            int iconWidth = layoutTable[selectedIndex + 2];
            int iconHeight = layoutTable[selectedIndex + 3];
            int iconSrcX = layoutTable[selectedIndex];
            int iconSrcY = layoutTable[selectedIndex + 1];
            drawRegion(panelImage, iconSrcX, iconSrcY, iconWidth, iconHeight, 0, tabX, tabY - iconHeight, 0);
        }

    }

    /**
     * Loads /hud0 plus picture + 2 only when picture changes (picture 1 reads /hud03), loads the
     * overlay /hud07 once, and takes the overlay centre from the flashOffsets pair at 2 * picture.
     * It ends with the HUD visible and the offset cleared.
     */
    public static final void setWeaponPicture(int picture) {
        if (weaponPicture != picture) {
            StringBuffer path;
            (path = new StringBuffer("/hud0")).append(picture + 2);
            hudImage = loadImage(path.toString());
            hudWidth = hudImage.getWidth();
            hudHeight = hudImage.getHeight();
            weaponPicture = picture;
        }

        targetX = 0;
        targetY = 0;
        updateHudPosition();
        int markerX = GameConfig.flashOffsets[picture << 1];
        int markerY = GameConfig.flashOffsets[(picture << 1) + 1];
        if (hudOverlayImage == null) {
            StringBuffer path;
            (path = new StringBuffer("/hud0")).append(7);
            hudOverlayImage = loadImage(path.toString());
            overlayHalfWidth = hudOverlayImage.getWidth() / 2;
            overlayHalfHeight = hudOverlayImage.getHeight() / 2;
        }

        targetX = markerX;
        targetY = markerY;
        visible = true;
        resetOffset();
    }

    /**
     * Moves the HUD by an offset from its bottom-right placement and recomputes the clamped
     * position.
     */
    public static final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        updateHudPosition();
    }

    public static final void setVisible(boolean shown) {
        if (visible != shown) {
            visible = shown;
        }

    }

    /**
     * Anchor 20 is TOP | LEFT; the overlay is centred on hudX + targetX, hudY + targetY and drawn
     * beneath the HUD image.
     */
    public static final void drawHud() {
        if (visible) {
            if (overlayShown) {
                drawImage(hudOverlayImage, hudX + targetX - overlayHalfWidth, hudY + targetY - overlayHalfHeight, 20);
            }

            drawImage(hudImage, hudX, hudY, 20);
        }

    }

    public static final void resetOffset() {
        offsetX = 0;
        offsetY = 0;
        updateHudPosition();
    }

    public static final void setOverlayShown(boolean shown) {
        overlayShown = shown;
    }

    /**
     * Puts the HUD's bottom-right corner at the screen's bottom-right plus the offset, but never
     * left of or above the centre: with screenWidth 176, halfWidth 88 and a 100-wide image, x
     * becomes 76 and is raised to 88.
     */
    private static final void updateHudPosition() {
        hudX = GameConfig.screenWidth + offsetX - hudWidth;
        hudY = GameConfig.screenHeight + offsetY - hudHeight;
        if (hudX < GameConfig.halfWidth) {
            hudX = GameConfig.halfWidth;
        }

        if (hudY < GameConfig.halfHeight) {
            hudY = GameConfig.halfHeight;
        }

    }

    /**
     * Loads /hud01 once; drawStatus and updateStatusPosition rely on it for the image and its
     * size.
     */
    public static final void loadStatus() {
        if (statusImage == null) {
            StringBuffer path;
            (path = new StringBuffer("/hud0")).append(1);
            statusImage = loadImage(path.toString());
            statusWidth = statusImage.getWidth();
            statusHeight = statusImage.getHeight();
        }

    }

    public static final void setStatusVisible(boolean shown) {
        statusVisible = shown;
        statusOffsetX = 0;
        statusOffsetY = 0;
        updateStatusPosition();
    }

    /**
     * Anchor 24 is TOP | RIGHT, so statusX is the image's right edge.
     */
    public static final void drawStatus() {
        if (statusVisible) {
            drawImage(statusImage, statusX, statusY, 24);
        }

    }

    public static final void resetStatus() {
        statusOffsetY = 0;
        statusOffsetY = 0;
        updateStatusPosition();
    }

    /**
     * statusX = statusWidth puts the left edge at 0 unless that passes halfWidth; the top sits
     * statusHeight above the screen bottom but not above halfHeight.
     */
    private static final void updateStatusPosition() {
        statusX = statusWidth;
        statusY = GameConfig.screenHeight - statusHeight;
        if (statusY < GameConfig.halfHeight) {
            statusY = GameConfig.halfHeight;
        }

        if (statusX > GameConfig.halfWidth) {
            statusX = GameConfig.halfWidth;
        }

    }

    static {
        // weaponPicture -1 makes the first setWeaponPicture load an image, selectedIndex -1 means
        // no selection, the HUD starts visible and the status hidden.
        fontImage = null;
        lineHeight = spaceWidth = letterSpacing = 0;
        graphics = null;
        layoutTable = new int[32];
        mirrored = false;
        selectedIndex = -1;
        hudImage = null;
        hudOverlayImage = null;
        hudWidth = hudHeight = hudX = hudY = offsetX = offsetY = targetX = targetY = 0;
        weaponPicture = -1;
        visible = true;
        overlayHalfWidth = overlayHalfHeight = 0;
        overlayShown = false;
        statusImage = null;
        statusWidth = statusHeight = 0;
        statusOffsetX = statusOffsetY = 0;
        statusX = statusY = 0;
        statusVisible = false;
    }
}
