import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas: holds the screen state, loads the bitmap fonts and localized strings,
// and draws and wraps text.
public final class GameScreen extends BaseScreen {
    private boolean ready;
    private int previousItem;
    private int currentItem;
    private Entity[] entities;
    private Animation animation;
    private boolean musicEnabled;
    private int tickCount;
    private boolean loaded;
    private Image fontImage;
    private Image selectedFontImage;
    private byte[] charWidths;
    public byte bottomMargin;
    private short[] charYOffsets;
    private Image largeFontImage;
    private byte[] largeFontAdvance;
    private short[] largeFontOffsets;
    public byte largeFontLineHeight;
    private short[] largeFontColumns;
    private byte largeFontRowsPerImage;
    private String[] labels;
    private String[] helpStrings;
    private int pendingState;
    private int languageIndex;

    private static String[] languageCodes = new String[] {
        "en-GB"
        , "fr-FR"
        , "de-DE"
        , "es-ES"
        , "pt-PT"
        , "it-IT"
    };
    private ByteReader stringTable;

    private Image backgroundImage;
    private Image fillTile;
    private Image anchorImage;
    private Image[] frameImages;
    private Image bottomCap;
    private Image flyerImageB;
    private Image cursorImage;
    private Image flashImage;
    private Image backImage;
    private Image arrowImage;
    private Image gaicImage;
    private Image markerImage;
    public Image[] images;
    private int scrollOffset2;
    public int delay;
    private int phase;
    public int bottomMargin2;
    private int footerHeight;
    private int left;
    private String headerText;
    private String footerText;
    private String centerText;
    private boolean hasTitle;
    private int selectedIndex;
    private boolean autoPlay;
    public int[] optionIds;
    protected int fontSize;
    private int offsetX;
    public int currentState;
    private int inputMode;
    private int lastKey;

    private MenuPanel dialog;
    private int cursorX2;
    private int cursorY2;
    private int cursorZ;
    private boolean titleShown;
    private int messageKind;
    private int lastCode;
    private boolean confirmed;

    private boolean dirty;
    private boolean animating;
    private Board board;

    private int countdown;
    private String playerName;
    private int frameIndex;
    private Image[] iconImages;
    private int iconCount;
    private int[] itemX;
    private int[] itemY;
    private int[] itemWidth;
    private int[] itemHeight;
    private Image overlayImage;
    private byte[] levelData;
    private byte[] saveData;
    private int[] slotValues;
    private int[] slotTargets;
    private int[] slotTimers;
    private int[] slotColors;
    private boolean[] unlocked;
    private int unlockedCount;
    private boolean[] completed;
    private Level level;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int rowHeight;
    private int visibleRows;
    private int firstRow;
    private int scrollY;
    private int scrollTarget;
    private int scrollSpeed;
    private int scrollTimer;
    private int[] rowWidths;
    public int[] values;
    private int[] rowOffsets;
    public int score;
    private int bestScore;
    private static final int[] codeBytes = new int[] {27, 0, 173, 40, 165, 150, 6, 170, 0, 105, 120, 97};
    private boolean demoMode;
    private MIDlet midlet;
    private boolean dirty2;
    private int layoutMode;
    private int labelX;
    private int labelY;
    private int barWidth;
    private int cursor;
    private int firstVisible;
    private int textY2;
    private int lineHeight;
    private int fontId;
    private int colorIndex;
    private int fontStyle;
    private int baseA;
    private int alignment;
    private int count;
    private int areaHeight;
    private int visibleCount;
    private int[] itemWidths;
    private int[] itemXs;
    private String[] items2;
    private int scrollTicks;
    private int rank;
    private int scrollOffset;
    private int defaultScrollSpeed = 2;
    private int scrollDelay = 12;
    public int charIndex;
    private String charClasses = "dcl";
    private StringBuffer[] lineBuffers;
    private int gap;
    private int charFont;
    private boolean smallFont;
    private int[] sequence;
    private int sequenceLength;
    private boolean sequenceDone;

    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    public final void resetSelection() {
        currentItem = -1;
        changeScreen(1);
    }

    // Label from the JAD file for the current language, or the built-in default.
    private String getLabel() {
        String label;
        if ((label = midlet.getAppProperty("HO-Label-" + languageCodes[languageIndex])) != null && label.length() != 0) {
            if (label.indexOf("\\u") != -1) {
                ByteReader reader;
                // low 16 bits: source char, bits 16 and up: replacement char
                int[] translationTable = new int[(reader = openReader("CH")).readByte()];
                for (int i = 0; i < translationTable.length; ++i) {
                    int low = reader.data[reader.position++] & 0xff;
                    int mid = reader.data[reader.position++] & 0xff;
                    int high = reader.data[reader.position++] & 0xff;
                    translationTable[i] = high << 16 | mid << 8 | low;
                }

                StringBuffer stringBuilder = new StringBuffer(label);
                int i = 0;
                char[] sample = new char[4];
                do {
                    if (stringBuilder.charAt(i++) == '\\' && stringBuilder.charAt(i) == 'u') {
                        stringBuilder.getChars(i + 1, i + 5, sample, 0);
                        int l = Character.toUpperCase((char) Integer.parseInt(new String(sample), 16));
                        System.out.println("Wartosc znaku: " + l + " znak: " + (char) l);
                        for (int j = 0; j < translationTable.length; ++j) {
                            if (l == (translationTable[j] & 65535)) {
                                l = translationTable[j] >>> 16;
                                break;
                            }
                        }
                        System.out.println("Po konwersji: " + l + " znak: " + (char) l);
                        // the escape's backslash becomes the decoded char, the rest is removed
                        stringBuilder.setCharAt(i - 1, (char) l);
                        stringBuilder.delete(i, (i + 5));
                    }
                } while (i < stringBuilder.length() - 1);
                label = stringBuilder.toString();
            }
            if (label.length() > 16) {
                label = label.substring(0, 16);
            }
            label = label.toUpperCase();
        } else {
            String sample = labels[213];
            int split = sample.indexOf('*');
            label = sample.substring(demoMode ? (split + 1) : 0, demoMode ? sample.length() : split);
        }
        return label;
    }

    private boolean hasPurchaseSetup() {
        String setup;
        if ((setup = midlet.getAppProperty("HO-BuySetup")) != null && setup.indexOf(screenId == 67 && currentState != 8 || screenId == 66 ? "exit" : "menu") != -1) {
            String url;
            if ((url = midlet.getAppProperty("HO-URL-" + languageCodes[languageIndex])) != null && url.length() != 0) {
                return true;
            }
        }
        return false;
    }

    private String buildAboutText() {
        StringBuffer text = new StringBuffer(midlet.getAppProperty("MIDlet-Name").toUpperCase());
        text.append("\\N").append(labels[218]).append(" ").append(version).append("\\N\\N");
        text.append(replaceToken(labels[182], "<V>", midlet.getAppProperty("MIDlet-Vendor").toUpperCase()));
        return text.toString();
    }

    private static String replaceToken(String source, String token, String replacement) {
        int index;
        if ((index = source.indexOf(token)) != -1) {
            String replaced = source.substring(0, index);
            replaced = replaced + replacement;
            if ((index += token.length()) < source.length()) {
                replaced = replaced + source.substring(index);
            }
            source = replaced;
        }
        return source;
    }

    public final void setCursor(int x, int y, int z, boolean anim) {
        animating = anim;
        hasTitle = false;
        cursorX2 = x;
        cursorY2 = y;
        cursorZ = z;
        titleShown = animating;
        if (z == -1) {
            if (x != -1 || y != -1) {
                centerText = "";
                hasTitle = true;
                if (x == -1) {
                    headerText = "";
                } else {
                    headerText = labels[x];
                }
                if (y == -1) {
                    footerText = "";
                } else {
                    footerText = labels[y];
                }
            }
        } else {
            centerText = labels[z];
            headerText = "";
            footerText = "";
            hasTitle = true;
        }
    }

    // Opens the message dialog; on the board screen it is sized to the board's panel.
    private void showMessage(String msg, String header, String footer, int kind, int code, boolean allow) {
        if (header != "" || footer != "") {
            headerText = header;
            footerText = footer;
            centerText = "";
            hasTitle = true;
        }

        int dialogX = screenId == 19 ? Board.marginX + 1 : left;
        dialog.show(msg, dialogX, bottomMargin2, (screenId == 19 ? board.panelWidth : screenWidth) - (dialogX << 1),
                (screenId == 19 ? board.panelHeight : screenHeight) - (bottomMargin2 << 1), kind == 22 ? 0 : 16, 1, 1, 0);
        delay = 600;
        confirmed = allow;
        messageKind = kind;
        lastCode = code;
        screenId = 30;
    }

    private void loadFonts() {
        fontImage = loadImage("FS1");
        selectedFontImage = super.loadImageVariant("FS1", "FS2", 0, null);

        // small font; entry 32 is the space
        ByteReader r = openReader("FS");
        charWidths = new byte[256];
        charYOffsets = new short[256];
        for (int i = 0; i < 256; ++i) {
            charWidths[i] = 0;
        }

        charWidths[32] = r.readByte();
        charYOffsets[32] = 8000;
        bottomMargin = r.readByte();
        int ny = 0;
        for (int n = 0, c = 0; c != -1 && ((n = r.readByte()) != -1); ny += bottomMargin) {
            charWidths[c = (n & 255)] = r.readByte();
            charYOffsets[c] = (short) ny;
        }

        // large font, laid out in columns
        largeFontImage = loadImage("FB1");
        r = openReader("FB");
        largeFontAdvance = new byte[256];
        largeFontOffsets = new short[256];
        for (int c = 0; c < 256; ++c) {
            largeFontAdvance[c] = 0;
        }

        largeFontAdvance[32] = r.readByte();
        largeFontOffsets[32] = 8000;

        largeFontLineHeight = r.readByte();
        largeFontRowsPerImage = r.readByte();

        largeFontColumns = new short[256];
        int x = 0;
        int y = 0;
        for (int n = 0, c = 0; c != -1 && (n = r.readByte()) != -1; ) {
            largeFontAdvance[c = (n & 255)] = r.readByte();
            largeFontOffsets[c] = (short) y;
            y = y + largeFontLineHeight;
            largeFontColumns[c] = (short) x;
            if (y >= largeFontImage.getHeight()) {
                y = 0;
                x = x + largeFontRowsPerImage;
            }
        }
    }

    private void loadStrings(boolean loadLabels) {
        int count;
        if (loadLabels) {
            count = 225;
            labels = new String[count];

            count = 30;
            helpStrings = new String[count];
            ByteReader r = openReader("L");
            for (int i = 0; i < count; ++i) {
                helpStrings[i] = r.readString();
            }
        } else {
            stringTable = null;
        }

        if (languageIndex == 0) {
            stringTable = openReader("T_EN");
        }
        if (languageIndex == 1) {
            stringTable = openReader("T_FR");
        }
        if (languageIndex == 2) {
            stringTable = openReader("T_DE");
        }
        if (languageIndex == 3) {
            stringTable = openReader("T_ES");
        }
        if (languageIndex == 5) {
            stringTable = openReader("T_IT");
        }

        count = 225;
        for (int i = 0; i < count; ++i) {
            labels[i] = stringTable.readString();
        }
    }

    public final String getString(int index) {
        return labels[index];
    }

    // Board-related screens draw text with the board's own renderer.
    public final void drawString(Graphics graphics, String text, int x, int y, int spacing, int style, int align, int width, int rotation) {
        if (screenId != 19 && screenId != 34 && !(screenId == 30 && lastCode == 19) && (screenId != 14 || inputMode != 11)) {
            drawBitmapString(graphics, text, x, y, spacing, style, 0, 0, 0);
            return;
        }
        board.textRenderer.drawText(graphics, text, x, y, spacing, style, 0, 0, board.textColor, board.clipLeft, board.clipTop, board.clipWidth, board.clipHeight);
    }

    // Positions are kept in 20.12 fixed point; rotation is 0, 90, 180 or 270 degrees.
    public final void drawBitmapString(Graphics graphics, String text, int x, int y, int spacing, int style, int align, int width, int rotation) {
        Image font = this.fontImage;
        byte glyphHeight = this.bottomMargin;
        byte[] widths = this.charWidths;
        short[] rows = this.charYOffsets;
        int length;
        if ((length = text.length()) <= 0) {
            return;
        }
        short[] columns = null;
        if (style > 4) {
            if (style == 12 || style == 20) {
                font = selectedFontImage;
            }
        } else {
            glyphHeight = largeFontLineHeight;
            widths = largeFontAdvance;
            rows = largeFontOffsets;
            font = largeFontImage;
            columns = largeFontColumns;
        }
        int step = spacing << 12;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int transform;
        int dx;
        int dy;
        switch (rotation) {
            case 90:
                transform = 5;
                dx = 0;
                dy = 1;
                break;
            case 180:
                transform = 3;
                dx = -1;
                dy = 0;
                break;
            case 270:
                transform = 6;
                dx = 0;
                dy = -1;
                break;
            default:
                transform = 0;
                dx = 1;
                dy = 0;
                break;
        }
        if (align == 1) {
            x += (width >> 1) * dx;
            y += (width >> 1) * dy;
        } else if (align == 2) {
            x += width * dx;
            y += width * dy;
        } else if (align == 3 && length > 1 && (step += (width << 12) / (length - 1)) < 0) {
            step = 0;
        }
        if (dx < 0) {
            x -= stringWidth(text, step >> 12, style < 8);
        }
        if (dy < 0) {
            y -= stringWidth(text, step >> 12, style < 8);
        }
        int penX = x << 12;
        int penY = y << 12;
        for (int i = 0; i < length; i++) {
            int index = i;
            if (dx < 0 || dy < 0) {
                index = length - 1 - i;
            }
            int ch = text.charAt(index) & 0xff;
            if (rows[ch] < font.getHeight()) {
                graphics.drawRegion(font, style <= 4 ? (int) columns[ch] : 0, rows[ch], widths[ch], glyphHeight, transform, penX >> 12,
                        penY >> 12, 20);
            }
            penX += ((widths[ch] << 12) + step) * Math.abs(dx);
            penY += ((widths[ch] << 12) + step) * Math.abs(dy);
        }
    }

    // Splits text into lines no wider than maxWidth, breaking at spaces; "\N" forces a break.
    public final String[] wrapText(String text, int maxWidth, int style, int spacing) {
        scrollOffset2 = 0;
        int letterGap = spacing;
        byte[] widths = this.charWidths;
        if (style < 8) {
            widths = largeFontAdvance;
            letterGap = spacing;
        }
        int length = text.length();

        // first pass: count the lines
        int width = 0;
        int breakAt = -1;
        int widthAtBreak = 0;
        int lineCount = 0;
        boolean wrap = false;
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            byte charWidth = widths[ch & 0xff];
            boolean isSpace = false;
            if (ch == ' ') {
                isSpace = true;
                if (i + 1 < length) {
                    char next = text.charAt(i + 1);
                    isSpace = next != '?' && next != '!' && next != ':';
                }
            }
            if (isSpace) {
                if (breakAt != -1) {
                    if (width > maxWidth) {
                        wrap = true;
                        i = breakAt;
                        width = widthAtBreak;
                        breakAt = -1;
                    } else {
                        breakAt = i;
                        widthAtBreak = width;
                    }
                } else {
                    breakAt = i;
                    widthAtBreak = width;
                }
            } else if (i == length - 1) {
                if (breakAt != -1 && width + charWidth > maxWidth) {
                    wrap = true;
                    i = breakAt;
                    width = widthAtBreak;
                    breakAt = -1;
                }
            } else if (ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {
                if (width > maxWidth && breakAt != -1) {
                    wrap = true;
                    i = breakAt;
                    width = widthAtBreak;
                    breakAt = -1;
                } else {
                    wrap = true;
                    i++;
                    breakAt = -1;
                }
            }
            int nextWidth;
            if (!wrap && i != length - 1) {
                nextWidth = width + charWidth;
            } else {
                lineCount++;
                nextWidth = 0;
                wrap = false;
            }
            width = nextWidth + letterGap;
        }

        // second pass: build the lines
        String[] lines = new String[lineCount];
        int lineWidth = 0;
        int lineStart = 0;
        int nextStart = 0;
        int lastSpace = -1;
        int widthAtSpace = 0;
        int lineIndex = 0;
        String line = "";
        boolean breakLine = false;
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            byte charWidth = widths[ch & 0xff];
            boolean isSpace = false;
            if (ch == ' ') {
                isSpace = true;
                if (i + 1 < length) {
                    char next = text.charAt(i + 1);
                    isSpace = next != '?' && next != '!' && next != ':';
                }
            }
            if (isSpace) {
                if (lastSpace != -1) {
                    if (lineWidth > maxWidth) {
                        breakLine = true;
                        int end = lastSpace - 1;
                        nextStart = lastSpace + 1;
                        i = lastSpace;
                        lineWidth = widthAtSpace;
                        lastSpace = -1;
                        line = line.substring(0, end - lineStart + 1);
                    } else {
                        lastSpace = i;
                        widthAtSpace = lineWidth;
                    }
                } else {
                    lastSpace = i;
                    widthAtSpace = lineWidth;
                }
            } else if (i == length - 1) {
                if (lastSpace != -1 && lineWidth + charWidth > maxWidth) {
                    breakLine = true;
                    int end = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, end - lineStart + 1);
                }
            } else if (ch == '\\' && i < length - 1 && text.charAt(i + 1) == 'N') {
                if (lineWidth > maxWidth && lastSpace != -1) {
                    breakLine = true;
                    int end = lastSpace - 1;
                    nextStart = lastSpace + 1;
                    i = lastSpace;
                    lineWidth = widthAtSpace;
                    lastSpace = -1;
                    line = line.substring(0, end - lineStart + 1);
                } else {
                    breakLine = true;
                    nextStart = i + 2;
                    i++;
                    lastSpace = -1;
                }
            }
            int nextWidth;
            if (!breakLine && i != length - 1) {
                line = line + ch;
                nextWidth = lineWidth + charWidth;
            } else {
                if (!breakLine) {
                    line = line + ch;
                }
                lines[lineIndex] = line;
                lineIndex++;
                nextWidth = 0;
                breakLine = false;
                lineStart = nextStart;
                line = "";
            }
            lineWidth = nextWidth + letterGap;
        }
        return lines;
    }
}
