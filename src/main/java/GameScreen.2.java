import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {

    /**
     * Returns the pixel width of s, with charWidth added between characters.
     */
    final public int stringWidth(String s, int charWidth, boolean isLargeFont) {
        int len = s.length();
        int w = (len - 1) * charWidth;
        if (isLargeFont) {
            for (int li = 0; li < len; li++) {
                w += largeFontAdvance[s.charAt(li) & 0xff];
            }
        } else {
            for (int i = 0; i < len; i++) {
                w += charWidths[s.charAt(i) & 0xff];
            }
        }
        return w;
    }

    /**
     * Returns the characters of s, from the point where index is no longer negative,
     * that fit in width, using the character widths of font fontId.
     */
    private String clipText(String s, int index, int charWidth, int fontId, int width) {
        int len;
        String s2 = "";
        byte[] widths = charWidths;

        if ((len = s.length()) <= 0) {
            return "";
        }
        if (fontId <= 4) {
            widths = largeFontAdvance;
        }
        for (int i = 0; i < len; i++) {
            char ch;
            int w = widths[(ch = s.charAt(i)) & 0xff] + charWidth;
            if (index >= 0) {
                if ((width -= w) < 0) {
                    return s2;
                }
                s2 = new StringBuffer().append(s2).append(ch).toString();
            }
            index += w;
        }
        return s2;
    }

    /**
     * Find the width of the longest string
     */
    private int maxWidth(String[] strings, int charWidth, boolean noSpaceOnLast) {
        int maxWidth = 0;
        int lastGood = 0;
        int msg;

        for (int i = 0; i < strings.length; i++) {
            if (strings[i] != null && strings[i] != "") {
                if ((msg = stringWidth(strings[i], 1, true)) > maxWidth) {
                    maxWidth = msg;
                }
            }
        }
        return maxWidth;
    }

    /**
     * Returns x as soon as it is not negative, advancing it by the width of each
     * character of str; returns 0 if str is empty or x stays negative.
     */
    private int charIndexAt(String str, int x, int charWidth, int fontId) {
        int cw;
        int len;
        byte[] widths = charWidths;
        char ch;
        if ((len = str.length()) <= 0) {
            return 0;
        }
        if (fontId <= 4) {
            widths = largeFontAdvance;
        }
        for (int i = 0; i < len; i++) {
            ch = str.charAt(i);
            cw = widths[ch & 0xff] + charWidth;
            if (x >= 0) {
                return x;
            }
            x += cw;
        }
        return 0;
    }

    /**
     * Loads the saved slots and initializes the board.
     * @param myImage images for the board, or null to keep the board's current values
     */
    private void initLayout(Image[] myImage) {
        int i;
        int settingPos;
        int gh = 0;
        int aa = 0;
        int gw = 0;
        int dx = 0;
        int dxMax = 0;
        int hMax = 0;
        int in = 0;
        boolean myMirror;
        settingPos = currentState == 42 ? 11 : 16;
        mapTiles = new int[5];
        backup = new int[5];
        for (i = 0; i < 5; i++) {
            mapTiles[i] = settings[settingPos + i];
            backup[i] = mapTiles[i];
        }
        activeSlot = settings[settingPos = currentState == 42 ? 21 : 22];

        settingPos = 3 * 34;
        myMirror = settings[settingPos] == 1;
        if (currentState == 43) {
            if (myImage == null) {
                in = settings[99];
                if ((in & 1) != 0) {
                    myMirror = true;
                }

                //------ Keep the values already on the board
                gh = board.level;
                aa = board.minHeight;
                gw = board.maxHeight;
                dx = board.slideFrequency;
                dxMax = board.dxMax;
                hMax = board.hMax;
            } else {
                in = settings[99];
                gh = 1 + random(4);
                aa = 60 + random(40);
                gw = 105 + random(40);
                dx = random(5);
                dxMax = 1 + (random(100) & 0x1);
                hMax = 60 + random(20) * dxMax;
            }
        }
        board.init(width, height, true, 0, myImage, defaults, myMirror);

        if (currentState == 43) {

            board.moveCount = 0;
            board.presetMode = settings[97];

            board.level = gh;
            board.minHeight = aa;
            board.maxHeight = gw;
            board.slideFrequency = dx;
            board.dxMax = dxMax;
            board.hMax = hMax;

            board.bonusType = settings[100];
            board.bonusCount = (this.board.bonusType == 0) ? 0 : 1 + random(4);

            board.configure(settings[101], settings[98], in, 51);
            board.currentValue = board.startValue;

            setCursor(-1, 19, -1, false);
            if (settings[98] == 8) {
                board.cursor.setSize(1, false);
                board.repeatDelay = 20L;
            }
        }
    }
    private boolean active;
    private int cursorRow;
    private MenuPanel dialog;
    private int barWidth;
    public int activeSlot;
    private boolean hasTitle;
    private boolean needsRepaint;
    private int areaHeight;
    public byte largeFontLineHeight;
    private int labelX;
    private int labelY;
    private Image markerImage;
    private String[] labels;
    private Image arrowImage;
    private int inputMode;
    private Board board;
    public int currentState;
    public Image[] images;
    private int[] defaults;
    private int[] backup;
    public int[] mapTiles;

    private void syncState(boolean keepAlf, boolean keepGravity, boolean resetGravity) {
        int settingPos;
        int i;
        for (i = resetGravity ? 0 : 59; i < 67; i++) {
            settings[30 + i] = defaults[i]; //------ Restore defaults
        }
        if (keepAlf) { //-------  Saved slots
            settingPos = currentState == 42 ? 11 : 16;
            for (i = 0; i < 5; i++) {
                settings[settingPos + i] = mapTiles[i];
            }
        }
        //------ Active slot
        if (keepGravity) {
            settingPos = currentState == 42 ? 21 : 22;
            settings[settingPos] = activeSlot;
        }
        saveSettings();
    }

    private void showStatus(int screen) {
        markerImage = null;
        inputMode = 11;
        resetView();
        int l = board.viewHeight - (Board.cellSize << 2) - 16;
        int t = board.viewHeight - l >> 1;
        int w = Board.borderWidth + Board.padding;
        int L = board.viewWidth - (w << 1);
        String s = labels[screen == 2 ? 185 : 6];
        textY = t;
        textX = board.viewWidth - stringWidth(s, 1, true) >> 1;
        t += (largeFontLineHeight + 10);
        l -= (largeFontLineHeight + 10);
        if (screen == 2) {
            //------ Find labelWidth of boxes
            markerImage = loadImage("ALF");
            barWidth = L >> 1;
            areaHeight = l / 3;
            int labelWidth = stringWidth("75/75", 1, true);
            int aw;
            if ((aw = stringWidth("X 9", 1, true)) > labelWidth) {
                labelWidth = aw;
            }

            labelX = w + (barWidth - (labelWidth + (Board.iconWidth + Board.padding)) >> 1);
            labelY = t + (areaHeight - Board.iconHeight >> 1);

            setCursor(-1, 5, -1, false);
            page = 34;
        } else { // menu
            if (screen == 0) {
                board.setMode(5);
                board.scrollOffset = 0;
            }

            boolean leFlagMap = (currentState == 42);

            String[] options = new String[leFlagMap ? 7 : 6];
            int leNumOptions = 0;

            options[0] = labels[7]; optionIds[0] = 11; leNumOptions++;
            options[1] = labels[184]; optionIds[1] = 31; leNumOptions++;
            options[2] = labels[185]; optionIds[2] = 34; leNumOptions++;
            if (currentState == 42) {
                options[3] = labels[28]; optionIds[3] = 54; leNumOptions++;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(labels[11]);
            sb.append(": ");
            int leWord;
            if (active) {
                leWord = cursorRow == 1 ? 12 : 13;
            } else {
                leWord = 14;
            }
            sb.append(labels[leWord]);
            options[leNumOptions] = sb.toString();
            optionIds[leNumOptions] = 6; leNumOptions++;
            options[leNumOptions] = labels[15]; optionIds[leNumOptions] = 14; leNumOptions++;
            options[leNumOptions] = labels[186]; optionIds[leNumOptions] = 8;
            findOptionIndex(idx_dialog);
            setupMenu(left, t, board.viewWidth - (left << 1), l, options, 2, 1, 0, 0, 1,
                    idx_dialog, 0, 1);

            setCursor(3, 5, -1, false);
            page = 19;
        }
    }


///////////// Dialog screens ///////////////////////////////////////////////////////////

    private void showPage(int screen) {
        String s; // main text
        if (screen == 14) {
            String[] menu = new String[8];
            for (int i = 0; i < menu.length; i++) {
                menu[i] = labels[197 + i];
                optionIds[i] = 46 + i;
            }

            findOptionIndex(idx_dialog);
            if (inputMode == 8) {
                delay = 600;
                int mw = maxWidth(menu, 1, true) + (stringWidth("<  ", 1, true) << 1);
                if (mw > width - left) { mw = width - left; }
                setupMenu(width - mw >> 1, height - largeFontLineHeight * 3, mw, largeFontLineHeight, menu, 2, 1, 0, 0, 1, idx_dialog, 0, 0);
            } else {
                //------ Initialize panel
                int l = board.viewHeight - (Board.cellSize << 2) - 16;
                int w = Board.borderWidth + Board.padding;
                textY = board.viewHeight - l >> 1;
                int L = board.viewWidth - (w << 1);
                int labelWidth = stringWidth(labels[15], 1, true);
                textX = w + (L - labelWidth >> 1);

                int t = textY + largeFontLineHeight + 10;

                setupMenu(left, t, board.viewWidth - (left << 1), l - largeFontLineHeight - 10, menu, 2, 1, 0, 0, 1, idx_dialog, 0, 1);
            }

        } else {
            if (screen == 49) {
                s = "";
                for (int i = 0; i < 8; ++i) {
                    if (i != 5) { s = s + "-" + labels[163 + i] + "-\\N" + labels[97 + i] + (i == 7 ? "" : "\\N\\N"); }
                }
            } else {
                if (screen == 53) {
                    s = ""; s = s + labels[222]; s = s + labels[223]; s = s + labels[224];
                } else {
                    s = labels[205 + screen - 46];
                } if (screen == 50) {
                    if (hasPurchaseSetup()) {
                        String msg = labels[214];
                        int at = msg.indexOf('*');
                        String alt = msg.substring(demoMode ? at + 1 : 0, demoMode ? msg.length() : at);
                        s = replaceToken(replaceToken(s, "<B>", getLabel()), "<V>", alt);
                    } else {
                        s = replaceToken(s, "\\N\\N<B>\\N<V>.", "");
                    }
                } else if (screen == 46 || screen == 47 || screen == 48) {
                    // these pages keep the current option ids
                } else {
                    //------ Reset remapper
                    optionIds[0] = 33; optionIds[1] = 32; optionIds[2] = 35; optionIds[3] = 36; optionIds[4] = 20; optionIds[5] = 19; optionIds[6] = 24; optionIds[7] = 21; optionIds[8] = 27; optionIds[9] = 18; optionIds[10] = 17;
                    optionIds[14] = 16; optionIds[11] = 14; optionIds[12] = 2; optionIds[13] = 4;
                    if (inputMode == 8) {
                        images = new Image[99];
                        if (screen == 52) {
                            images[33] = loadImage("AEN"); images[32] = loadImage("AEX");
                            images[35] = loadImage("EXN");  images[36] = loadImage("SUP");
                        } else if (screen == 51) {
                            images[20] = loadImage("AB"); images[19] = loadImage("CB");
                            images[24] = loadImage("DB"); images[21] = loadImage("NB");
                            images[27] = loadImage("SPB"); images[18] = loadImage("SD");
                            images[17] = loadImage("TBL"); images[16] = loadImage("TB");
                        } else {
                            images[14] = loadImage("MLL"); images[2] = loadImage("10T"); images[4] = loadImage("MR1L");
                        }
                    }
                }
            }

            //------ Initialize dialog box
            int t = largeFontLineHeight + 10;
            dialog.showText(s, left, t, width - (left << 1), height - t - bottomMargin2 - 2, 16, 1, 1, 0);
        }
        setCursor(screen == 14 ? 3 : -1, 5, -1, false);
        page = screen;
    }

    private void resetSettings() {
        settings[21] = 3;
        settings[31] = 0;
        for (byte i = 0; i < 5; i++) {
            settings[i + 11] = 0;
            if (previousState != 8 && previousState != 42) {
                settings[i + 16] = 0;
            }
        }
        if (previousState != 42) {
            settings[30] = -1;
            settings[23] = -1;
            settings[24] = -1;
            settings[4] = 0;
        }
        if (previousState != 8) {
            settings[22] = 3;
        }
        saveSettings();
    }

    public int[] optionIds;
    private byte[] charWidths;
    private byte[] largeFontAdvance;
    private short[] charYOffsets;
    private int left;
    public int bottomMargin2;
    public int delay;
    private int previousState;
    private int textX;
    private int textY;
    private boolean demoMode;
    private int scrollX;
    private int scrollY;
    protected int idx_dialog;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int colorIndex;
}
