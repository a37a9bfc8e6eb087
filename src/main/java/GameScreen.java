/*
 * Runs a state-machine game screen: the inherited int state picks what update() advances each tick
 * and what paint() draws, and changeScreen() is where state switches, the previous screen's images
 * are freed and the next screen's are loaded. Text comes from two bitmap fonts built by
 * loadFonts() and from label tables read by loadStrings(); drawBitmapString(), wrapText() and
 * stringWidth() all index the same per-character width and offset arrays. Menus share one layout
 * kept in fields: initLayout() fills it, moveSelection() moves the cursor each tick and
 * paintOptions() draws it, with optionIds mapping each row to the state or action it starts.
 * During play the Board receives the keys and returns result codes, which update() turns into
 * saved slots, lives and screen changes through the inherited settings array and saveState().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas: holds the screen state, loads the bitmap fonts and localized strings,
// and draws and wraps text.
public final class GameScreen extends BaseScreen {
    private int previousItem;
    /**
     * Index into tunes of the tune that is playing, or -1 when none is; stopTune() and playTune()
     * keep it in step with the players.
     */
    private int currentTune;
    private boolean musicEnabled;
    private int tickCount;
    private boolean loaded;
    private Image fontImage;
    private Image selectedFontImage;
    /**
     * Advance in pixels of each byte value in the small font, filled by loadFonts(); characters
     * the font resource does not list stay at 0 and take no space.
     */
    private byte[] charWidths;
    /**
     * Height of one small-font glyph row; also the line step used for the bottom bar and for
     * dialog boxes.
     */
    public byte smallFontLineHeight;
    /**
     * Y of each glyph's row in the small font image. The space gets 8000, so drawBitmapString()
     * skips drawing it on any image shorter than that but still moves the pen by its width.
     */
    private short[] charYOffsets;
    private Image largeFontImage;
    /**
     * Large-font advance per byte value, used by stringWidth(), wrapText() and clipText() whenever
     * the large font is selected.
     */
    private byte[] largeFontAdvance;
    /**
     * Y of each large-font glyph within its column of the font image; reset to 0 at the top of
     * each new column.
     */
    private short[] largeFontOffsets;
    public byte largeFontLineHeight;
    /**
     * X of the image column holding each large-font glyph; glyphs fill a column top to bottom,
     * then move right by largeFontRowsPerImage.
     */
    private short[] largeFontColumns;
    /**
     * Horizontal step between columns of the large font image; drawTextChunk() also uses it as the
     * clip width of one glyph.
     */
    private byte largeFontRowsPerImage;
    /**
     * The 225 strings of the current language, read in order by loadStrings(); the rest of the
     * code reaches them by fixed index.
     */
    private String[] labels;
    /**
     * Thirty strings read once from resource "L", five per language: entry lang*5 names the
     * language in the picker, +1 is its title, +2 and +3 the left and right key texts, +4 the text
     * shown while switching.
     */
    private String[] languageTexts;
    /**
     * -1 until a language has been chosen once in this run; while -1 the picker leads on to the
     * sound question (state 6), otherwise back to the options menu.
     */
    private int previousLanguage;
    /**
     * Index into languageCodes of the language in use; also picks the string table and the JAD
     * properties HO-Label-, HO-URL-.
     */
    private int languageIndex;

    /**
     * Language codes used to build JAD property names; state 1 sets entries to null for languages
     * the JAD does not list, always clears entry 4 and may turn entry 0 into "en-US".
     */
    private static String[] languageCodes = new String[] {
        "en-GB"
        , "fr-FR"
        , "de-DE"
        , "es-ES"
        , "pt-PT"
        , "it-IT"
    };
    /**
     * Reader over the string table of the current language; loadStrings() opens a new one and
     * reads it from the start on each call.
     */
    private ByteReader stringTable;

    private Image backgroundImage;
    private Image fillTile;
    private Image mapImage;
    /**
     * The six map piece images MAP1 to MAP6, drawn at the offsets in mapPieceOffsets relative to
     * the map image.
     */
    private Image[] mapPieces;
    private Image bottomCap;
    private Image flyerImageB;
    private Image creatureImage;
    private Image flashImage;
    private Image groundImage;
    private Image markerImage;
    /**
     * Image table of the game, 99 slots, filled a few at a time in state 31 and handed to
     * board.init; changeScreen() drops it on any state but 11.
     */
    public Image[] images;
    /**
     * First high-score row shown; drawHighScores() moves it with the up and down keys.
     */
    private int firstScoreRow;
    /**
     * Frame counter: update() adds one each tick and changeScreen() sets it to 0, so most screens
     * use it as a timer since they opened. Menus set it to 600 to skip their slide-in, since their
     * input waits for delay above 50.
     */
    public int delay;
    /**
     * Step counter of the multi-frame sequences: the loading phases of states 1 and 31, the finish
     * count in state 33, the shape count in state 32.
     */
    private int phase;
    /**
     * Height of the bottom key bar, set to smallFontLineHeight + 4 in startup phase 3.
     */
    public int barHeight;
    private int groundHeight;
    /**
     * Side margin of dialogs and lists, set to 16 in startup phase 3.
     */
    private int left;
    /**
     * Key bar texts. An empty text is tested with != "" by reference, so to hide a key these must
     * hold the literal "" and not an empty string built at run time.
     */
    private String leftKeyText;
    private String rightKeyText;
    private String centerKeyText;
    /**
     * Whether paint() draws the key bar texts at all; setSoftKeys() sets it only when at least one
     * label index is not -1.
     */
    private boolean softKeysShown;
    /**
     * Row of the score just entered into the high-score table, or -1; drawHighScores() flashes
     * that row.
     */
    private int newScoreRow;
    /**
     * Set when the table opens on a new score, so drawHighScores() backs firstScoreRow off by one
     * page the first time it draws.
     */
    private boolean scrollToNewScore;
    /**
     * Sixteen ids, one per row of the current menu; update() switches on optionIds[cursor] to
     * decide what a row does. Help pages also fill it with image slot numbers.
     */
    public int[] optionIds;
    /**
     * Holds an option id to restore before a menu opens; findOptionIndex() then overwrites it with
     * that id's row, which initLayout() takes as the starting cursor.
     */
    protected int selectedOption;
    /**
     * State that was active before the last changeScreen(), not counting the loading state 7;
     * states 42 and 43 check it for 44 to avoid reloading the ground.
     */
    private int priorState;
    /**
     * The mode the player came from (8, 42, 43, 35, ...): it picks the settings slots for tiles
     * and lives, and where several screens return to.
     */
    public int currentState;
    /**
     * 8 when the help list or a help page is opened from the main menu, 11 when opened over the
     * board; drawing and the way back differ between the two.
     */
    private int hostScreen;
    /**
     * State to go back to after a sequence ends; resetSettings() also reads it to decide which
     * saved slots survive.
     */
    private int returnState;

    private MenuPanel dialog;
    /**
     * Soft key arguments as last passed to setSoftKeys(); a cancelled dialog (state 30) passes
     * them back in so the keys under the dialog reappear.
     */
    private int savedLeftKey;
    private int savedRightKey;
    private int savedCenterKey;
    private boolean savedAnimating;
    /**
     * State entered by the left key in the message dialog, -1 for none; a value of 42 is turned
     * into 35 there.
     */
    private int confirmState;
    /**
     * State the right key leads to from the message dialog, -1 for none.
     */
    private int cancelState;
    /**
     * When true, the right key in the dialog goes through changeScreen() to cancelState; when
     * false it only sets state back, keeping the screen below loaded.
     */
    private boolean confirmed;

    private boolean animating;
    private Board board;

    /**
     * Score checked against the high-score table in state 35 and stored by name entry in state 29.
     */
    private int finalScore;
    /**
     * Name last entered, five characters with '_' padding in startup; name entry starts from it.
     */
    private String playerName;
    private Image[] iconImages;
    private int iconCount;
    private int[] itemX;
    private int[] itemY;
    private int[] itemWidth;
    private int[] itemHeight;
    private byte[] levelData;
    private byte[] saveData;
    private int[] slotValues;
    private int[] slotTargets;
    private int[] slotTimers;
    private int[] slotColors;
    private boolean[] unlocked;
    private int unlockedCount;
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
    /**
     * Set in startup unless the JAD property HO-Demo holds the fixed unlock code; it changes the
     * buy texts, the exit path and when progress is saved.
     */
    private boolean demoMode;
    private MIDlet midlet;
    /**
     * When set, the next update() calls clearInput() first.
     */
    private boolean clearInputPending;
    /**
     * 0 lays out one item at a time with arrows, changed by left and right; any other value gives
     * a vertical, scrolling list.
     */
    private int layoutMode;
    /**
     * Left edge of the option area; showStatus() reuses labelX, labelY, barWidth and areaHeight
     * for its tile tally.
     */
    private int labelX;
    private int labelY;
    private int barWidth;
    /**
     * Row under the cursor; 255 in state 43 tells buildMenu() to start on the type saved in
     * settings[98].
     */
    private int cursor;
    /**
     * First row drawn of a list longer than visibleCount.
     */
    private int firstVisible;
    /**
     * Y of the first drawn row.
     */
    private int listY;
    private int lineHeight;
    /**
     * Set to 1 by initLayout() and passed on as the gap between characters.
     */
    private int fontId;
    private int colorIndex;
    private int fontStyle;
    private int lineGap;
    private int alignment;
    private int optionFontHeight;
    private int areaHeight;
    /**
     * Number of rows drawn at once, worked out by initLayout().
     */
    private int visibleCount;
    /**
     * Full pixel width of each row's text; moveSelection() scrolls the selected row when it is
     * wider than barWidth.
     */
    private int[] itemWidths;
    /**
     * X of each row's text after centering, measured on the shortened text when a row does not
     * fit.
     */
    private int[] itemXs;
    private String[] optionTexts;
    /**
     * Ticks since the last reversal of the scrolling text; scrolling starts only after scrollDelay
     * ticks.
     */
    private int scrollTicks;
    /**
     * Pixels per tick the scrolling text moves; its sign flips at each end.
     */
    private int scrollStep;
    /**
     * Current offset of the scrolling text, 0 down to about minus the overflow.
     */
    private int scrollOffset;
    private int defaultScrollSpeed = 2;
    private int scrollDelay = 12;
    /**
     * Number of characters drawTextChunk() reveals; it grows by one per call and goes back to 0
     * once the whole text is shown.
     */
    public int charIndex;
    /**
     * Character classes of the name editor: 'd' digits, 'c' letters, 'l' letters then digits; any
     * other class character marks a fixed position.
     */
    private String charClasses = "dcl";
    /**
     * Name editor lines in pairs: even entries hold the values, odd entries one class character
     * per position.
     */
    private StringBuffer[] lineBuffers;
    private int gap;
    private int charFont;
    private boolean smallFont;
    private int[] sequence;
    private int sequenceLength;
    private boolean sequenceDone;
    /**
     * Whether music may play; playTune() also needs soundMode 1.
     */
    private boolean soundOn;
    private int soundMode;
    /**
     * Lives left in the current mode; it goes up to 9 by collecting tiles.
     */
    public int lives;
    private boolean needsRepaint;
    private Image stageIcons;
    /**
     * 67 values matching settings[30] to settings[96]; entry 0 tells the kind of level and entry 1
     * the running score. saveProgress() writes it back.
     */
    private int[] snapshot;
    /**
     * Tile counts as they were on the last tick, so update() can spot the count that has just
     * reached 75.
     */
    private int[] lastCollected;
    /**
     * Tiles collected of each of five kinds in the current mode; all five at 75 gives a life.
     */
    public int[] tilesCollected;
    /**
     * Title position on the pause panels; on map screens drawMap() also keeps the eased map
     * position in textX and textY.
     */
    private int textX;
    private int textY;
    private int scrollX;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
	private ImageSet loader;
	private boolean finished;
	/**
	 * State the loading state 7 moves to; also handed to board.savedState when a level is paused.
	 */
	private int nextState;
	/**
	 * When set, the next changeScreen() shows the loading state 7 for a few frames and then goes
	 * on to the state asked for.
	 */
	private boolean showLoading;
	private Image goalMarker;
	/**
	 * Cutscene number in state 40, page number in state 33, shape stage in state 32.
	 */
	private int sceneNumber;
	private Image[] sceneImages;
	/**
	 * Answer picked in cutscene 11: 0 or 1, toggled with left and right.
	 */
	private int choice;
	/**
	 * Per-particle arrays shared by the rising streaks (y in 8-bit fixed point) and the cutscene
	 * sprites; which one they hold depends on the state that allocated them.
	 */
	private int[] columnX;
	private int[] columnY;
	private int[] columnSpeed;
	private int[] columnLength;
	private Image backgroundImage2;
	/**
	 * Animation frame of each state 32 particle, a row of the icon strip in sceneImages[0].
	 */
	private byte[] frameIndex;
	/**
	 * Heading of each state 32 particle: 0 up, 1 right, 2 down, 3 left; it also picks the icon
	 * image.
	 */
	private byte[] direction;
	/**
	 * Particle position in 8-bit fixed point; shift right by 8 for pixels.
	 */
	private int[] particleX;
	private int[] particleY;
	/**
	 * Pixel target of each particle; set to the particle's own position once it arrives.
	 */
	private int[] targetX;
	private int[] targetY;
	/**
	 * Whether the particle is moving on x for now; it moves one axis at a time.
	 */
	private boolean[] horizontal;
	private int particleCount;
	/**
	 * Whether the particle has reached its target; arrived particles then circle a small square.
	 */
	private boolean[] arrived;
	private AnimatedSprite animatedSprite;
	/**
	 * Frames left for the map sparkle; drawMap() draws it while above 0.
	 */
	private int sparkleTimer;
	/**
	 * Creature countdown: the creature is hidden while this is 0 or more and drawn while it counts
	 * from -1 to -15.
	 */
	private int creatureTimer;
	/**
	 * Map region in play, 0 to 5; in state 32 it counts shapes instead.
	 */
	private int level;
	private boolean restrictedMode;
	// X position of the sparkle
	private int flashX;
	// Y position of the sparkle (moves up each frame)
	private int flashY;
	private int creatureX;
	private int creatureY;
	// Random frame of the creature: -1, 1 or 2
	private int creatureFrame;
	/**
	 * Step reached inside the region: on the story map 0 to 8, in state 43 0 while picking the
	 * type and 1 while picking options.
	 */
	private int mapStep;
	/**
	 * Fifteen tunes: menu, game, stage-8-on tune, ten INT tunes at 3 to 12, then 13 and 14.
	 */
	private MidiPlayer[] tunes;
  /**
   * Whether paint() fills the gradient bar behind the key texts.
   */
  private boolean barShown;
  /**
   * Set once an edit is done, in the language picker and in name entry.
   */
  private boolean completed;
  /**
   * Number of particles that make up the current shape; only those count toward "all arrived".
   */
  private int shapeCount;
  /**
   * Game type of the next level, from the saved story position or from settings[98].
   */
  private int gameType;

  /**
   * X,y offset pairs of the six map pieces inside the map image: piece f is drawn at (offsets[2f],
   * offsets[2f+1]).
   */
  private static final int[] mapPieceOffsets = {27, 0, 173, 40, 165, 150,
          6, 170, 0, 105, 120, 97};
    private boolean altTitle;
  /**
   * Cursor per name line pair; only entry 0 is used.
   */
  private int[] cursorPositions;
  /**
   * Number of editable positions that must not be '_' for editName() to report the name done.
   */
  private int completionCount;
  /**
   * While true, the right key cannot move past a '_' and a character can be blanked only when the
   * next position is blank.
   */
  private boolean keyPressed;


    /**
     * The midlet supplies the JAD properties and platformRequest(); it must be set before startup
     * phase 0 reads them.
     */
    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }


    /**
     * Drops the tune index without releasing the player and enters state 1, which reloads
     * everything phase by phase.
     */
    public final void resetSelection() {
        currentTune = -1;
        changeScreen(1);
    }


    // Label from the JAD file for the current language, or the built-in default.
    private String getBuyLabel() {
        // Built-in default for a missing or empty property: label 213 holds both variants split by
        // '*'; for "AAA*BBB" the full build shows "AAA" and the demo "BBB".
        String label;
        // The label is taken from the JAD only when present and not empty; it is then decoded, cut
        // to 16 characters and uppercased.
        if ((label = midlet.getAppProperty("HO-Label-" + languageCodes[languageIndex])) != null && label.length() != 0) {
            if (label.indexOf("\\u") != -1) {
                ByteReader reader;
                // low 16 bits: source char, bits 16 and up: replacement char
                int[] translationTable = new int[(reader = openReader("CH")).readByte()];
                for (int i = 0; i < translationTable.length; ++i) {
                    int low = reader.data[reader.pos++] & 0xff;
                    int mid = reader.data[reader.pos++] & 0xff;
                    int high = reader.data[reader.pos++] & 0xff;
                    translationTable[i] = high << 16 | mid << 8 | low;
                }

                StringBuffer stringBuilder = new StringBuffer(label);
                int i = 0;
                char[] sample = new char[4];
                do {
                    if (stringBuilder.charAt(i++) == '\\' && stringBuilder.charAt(i) == 'u') {
                        stringBuilder.getChars(i + 1, i + 5, sample, 0);
                        // Uppercasing happens before the lookup, so table entries must list
                        // uppercase source characters.
                        int l = Character.toUpperCase((char) Integer.parseInt(new String(sample), 16));
                        System.out.println("Wartosc znaku: " + l + " znak: " + (char) l);
                        // The first entry whose low 16 bits match wins; the rest are not checked.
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
            // At most 16 characters are kept, then the label is uppercased.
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


    /**
     * True when the JAD's HO-BuySetup names the current context, "exit" on the exit screens (state
     * 66, or 67 not reached from the menu) and "menu" elsewhere, and an HO-URL for the current
     * language is present and not empty.
     */
    private boolean hasPurchaseSetup() {
        String setup;
        if ((setup = midlet.getAppProperty("HO-BuySetup")) != null && setup.indexOf(state == 67 && currentState != 8 || state == 66 ? "exit" : "menu") != -1) {
            String url;
            if ((url = midlet.getAppProperty("HO-URL-" + languageCodes[languageIndex])) != null && url.length() != 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * "\\N" in the source is a backslash and 'N', the two characters wrapText() treats as a line
     * break. The text is the midlet name, label 218 with the version, a blank line, and label 182
     * with <V> set to the vendor.
     */
    private String buildAboutText() {
        StringBuffer text = new StringBuffer(midlet.getAppProperty("MIDlet-Name").toUpperCase());
        text.append("\\N").append(labels[218]).append(" ").append(version).append("\\N\\N");
        text.append(replaceToken(labels[182], "<V>", midlet.getAppProperty("MIDlet-Vendor").toUpperCase()));
        return text.toString();
    }


    /**
     * Replaces only the first match. For "A_B_C" with "_" to " " the result is "A B_C"; text
     * without the token comes back as is.
     */
    private static String replaceToken(String source, String token, String replacement) {
        int index;
        if ((index = source.indexOf(token)) != -1) {
            String replaced = source.substring(0, index);
            replaced = replaced + replacement;
            // When the token ends the source there is no tail to append.
            if ((index += token.length()) < source.length()) {
                replaced = replaced + source.substring(index);
            }
            source = replaced;
        }
        return source;
    }


    /**
     * Arguments are label indices or -1. A center label shows alone and hides both sides; with no
     * center, any side not -1 is shown and the other set to ""; with all three -1 the bar stays
     * hidden.
     */
    public final void setSoftKeys(int x, int y, int z, boolean anim) {
        animating = anim;
        softKeysShown = false;
        savedLeftKey = x;
        savedRightKey = y;
        savedCenterKey = z;
        // Stored so a cancelled message dialog can call this again with the same arguments.
        savedAnimating = animating;
        if (z == -1) {
            if (x != -1 || y != -1) {
                centerKeyText = "";
                softKeysShown = true;
                if (x == -1) {
                    leftKeyText = "";
                } else {
                    leftKeyText = labels[x];
                }
                if (y == -1) {
                    rightKeyText = "";
                } else {
                    rightKeyText = labels[y];
                }
            }
        } else {
            centerKeyText = labels[z];
            leftKeyText = "";
            rightKeyText = "";
            softKeysShown = true;
        }
    }


    // Opens the message dialog; on the board screen it is sized to the board's panel.
    private void showMessage(String msg, String header, String footer, int kind, int code, boolean allow) {
        if (header != "" || footer != "") {
            leftKeyText = header;
            rightKeyText = footer;
            centerKeyText = "";
            softKeysShown = true;
        }

        // On the pause menu the box fits inside the board panel, starting one pixel inside
        // Board.marginX; elsewhere it spans the screen between the margins and the bars.
        int dialogX = state == 19 ? Board.marginX + 1 : left;
        dialog.setText(msg, dialogX, barHeight, (state == 19 ? board.panelWidth : screenWidth) - (dialogX << 1),
                (state == 19 ? board.panelHeight : screenHeight) - (barHeight << 1), kind == 22 ? 0 : 16, 1, 1, 0);
        // 600 places delay above the 50-frame gate the menus use, so input is read at once after
        // the dialog.
        delay = 600;
        confirmed = allow;
        confirmState = kind;
        cancelState = code;
        // State changes without changeScreen(), so the screen below keeps its images and paint()
        // can draw its background behind the dialog.
        state = 30;
    }


    /**
     * Reads both fonts; must run before any text is measured, which startup does in phase 1 before
     * the strings and layout.
     */
    private void loadFonts() {
        fontImage = loadImage("FS1");
        // Second copy of the small font, picked by styles 12 and 20 in drawBitmapString() and
        // drawTextChunk().
        selectedFontImage = super.loadImageVariant("FS1", "FS2", 0, null);

        // small font; entry 32 is the space
        ByteReader r = openReader("FS");
        // Every entry is zeroed so characters the resource does not list measure 0 wide.
        charWidths = new byte[256];
        charYOffsets = new short[256];
        for (int i = 0; i < 256; ++i) {
            charWidths[i] = 0;
        }

        // Resource "FS": space width, line height, then pairs of character code and width until a
        // -1 byte.
        charWidths[32] = r.readByte();
        charYOffsets[32] = 8000;
        smallFontLineHeight = r.readByte();
        int ny = 0;
        // Glyphs are stacked one row each: with line height 9 the first listed glyph sits at y 0,
        // the second at 9, the third at 18.
        for (int n = 0, c = 0; c != -1 && ((n = r.readByte()) != -1); ny += smallFontLineHeight) {
            charWidths[c = (n & 255)] = r.readByte();
            charYOffsets[c] = (short) ny;
        }

        // large font, laid out in columns
        largeFontImage = loadImage("FB1");
        // Resource "FB": space width, line height, column step, then code and width pairs until
        // -1.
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
        // Glyphs fill a column downward and wrap to the next column when y reaches the image
        // height: with a 40-pixel image and line height 10, the fifth glyph goes to x = step, y =
        // 0.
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


    /**
     * With loadLabels true (startup) the 225-entry label array and the 30 language texts are
     * allocated and read; with false only the label strings are read again for the new
     * languageIndex.
     */
    private void loadStrings(boolean loadLabels) {
        int count;
        if (loadLabels) {
            count = 225;
            labels = new String[count];

            count = 30;
            languageTexts = new String[count];
            ByteReader r = openReader("L");
            for (int i = 0; i < count; ++i) {
                languageTexts[i] = r.readString();
            }
        } else {
            stringTable = null;
        }

        // Each code picks its own table resource; the table is read in order, so labels[i] is the
        // i-th string in it.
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


    /**
     * Index into the 225 labels; no range check.
     */
    public final String getString(int index) {
        return labels[index];
    }


    // Board-related screens draw text with the board's own renderer.
    public final void drawString(Graphics graphics, String text, int x, int y, int spacing, int style, int align, int width, int rotation) {
        if (state != 19 && state != 34 && !(state == 30 && cancelState == 19) && (state != 14 || hostScreen != 11)) {
            drawBitmapString(graphics, text, x, y, spacing, style, 0, 0, 0);
            return;
        }
        board.textRenderer.drawText(graphics, text, x, y, spacing, style, 0, 0, board.areaX, board.areaY, board.areaWidth, board.areaHeight, board.areaRotation);
    }


    // Positions are kept in 20.12 fixed point; rotation is 0, 90, 180 or 270 degrees.
    public final void drawBitmapString(Graphics graphics, String text, int x, int y, int spacing, int style, int align, int width, int rotation) {
        Image font = this.fontImage;
        byte glyphHeight = this.smallFontLineHeight;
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
        // Spacing is moved to 20.12 fixed point so justified text can add a fraction of a pixel
        // per gap.
        int step = spacing << 12;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int transform;
        int dx;
        int dy;
        // Transforms 5, 3 and 6 are the MIDP Sprite rotations by 90, 180 and 270; dx and dy give
        // the pen direction.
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
        // Align 1 centers within width, 2 right-aligns, 3 justifies by spreading width over the
        // gaps: width 30 with 4 characters adds (30<<12)/3, 10 pixels per gap; a negative result
        // drops the spacing to 0.
        if (align == 1) {
            x += (width >> 1) * dx;
            y += (width >> 1) * dy;
        } else if (align == 2) {
            x += width * dx;
            y += width * dy;
        } else if (align == 3 && length > 1 && (step += (width << 12) / (length - 1)) < 0) {
            step = 0;
        }
        // Going left or up, the start is moved back by the text's width and characters are taken
        // from last to first, so the pen still moves forward on its axis.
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
            // Glyphs whose row lies past the image height, such as the space at 8000, are skipped
            // but still advance the pen.
            if (rows[ch] < font.getHeight()) {
                graphics.drawRegion(font, style <= 4 ? columns[ch] : 0, rows[ch], widths[ch], glyphHeight, transform, penX >> 12,
                        penY >> 12, Graphics.TOP | Graphics.LEFT);
            }
            // Math.abs keeps the advance positive on the axis in use and zero on the other.
            penX += ((widths[ch] << 12) + step) * Math.abs(dx);
            penY += ((widths[ch] << 12) + step) * Math.abs(dy);
        }
    }


    // Splits text into lines no wider than maxWidth, breaking at spaces; "\N" forces a break.
    public final String[] wrapText(String text, int maxWidth, int style, int spacing) {
        // Resets the high-score scroll row as a side effect.
        firstScoreRow = 0;
        int letterGap = spacing;
        byte[] widths = this.charWidths;
        // Styles below 8 measure with the large font.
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
            // A space before '?', '!' or ':' is not a break point, so those marks stay on the line
            // of the word before them.
            if (ch == ' ') {
                isSpace = true;
                if (i + 1 < length) {
                    char next = text.charAt(i + 1);
                    isSpace = next != '?' && next != '!' && next != ':';
                }
            }
            // Breaks are decided only at the next space, the last character or "\N": when the
            // width so far exceeds maxWidth and an earlier space exists, i goes back to that space
            // and the line ends there.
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
            // Otherwise the character counts into the line; the width then grows by the gap, so
            // each line is measured with one trailing gap.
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
                        // The line text was built past the break; it is cut back to the characters
                        // before lastSpace, counted from the line's start in the text.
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
                    // After "\N" the next line starts two characters on, past the backslash and
                    // the 'N'.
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
                // A line ending at the last character takes that character; one ending at a break
                // does not, as the break character is not part of either line.
                if (!breakLine) {
                    line = line + ch;
                }
                lines[lineIndex] = line;
                lineIndex++;
                nextWidth = 0;
                breakLine = false;
                // The next line starts after the space or "\N" found by the break.
                lineStart = nextStart;
                line = "";
            }
            lineWidth = nextWidth + letterGap;
        }
        return lines;
    }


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
        String clipped = "";
        byte[] widths = charWidths;

        if ((len = s.length()) <= 0) {
            return "";
        }
        // Font ids of 4 or below measure with the large font.
        if (fontId <= 4) {
            widths = largeFontAdvance;
        }
        for (int i = 0; i < len; i++) {
            char ch;
            int w = widths[(ch = s.charAt(i)) & 0xff] + charWidth;
            if (index >= 0) {
                if ((width -= w) < 0) {
                    return clipped;
                }
                clipped = new StringBuffer().append(clipped).append(ch).toString();
            }
            index += w;
        }
        return clipped;
    }


    /**
     * Find the width of the longest string
     */
    private int maxWidth(String[] strings, int charWidth, boolean noSpaceOnLast) {
        int maxWidth = 0;
        int width;

        for (int i = 0; i < strings.length; i++) {
            if (strings[i] != null && strings[i] != "") {
                if ((width = stringWidth(strings[i], 1, true)) > maxWidth) {
                    maxWidth = width;
                }
            }
        }
        return maxWidth;
    }


    /**
     * Returns x as soon as it is not negative, advancing it by the width of each
     * character of str; returns 0 if str is empty or x stays negative.
     */
    private int clippedTextX(String str, int x, int charWidth, int fontId) {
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
     * @param tileImages images for the board, or null to keep the board's current values
     */
    private void initBoard(Image[] tileImages) {
        int i;
        int settingPos;
        int boardLevel = 0;
        int minHeight = 0;
        int maxHeight = 0;
        int slideFrequency = 0;
        int dxMax = 0;
        int hMax = 0;
        int flags = 0;
        boolean mirror;
        // settingPos picks the tile slots for the current mode.
        settingPos = currentState == 42 ? 11 : 16;
        tilesCollected = new int[5];
        lastCollected = new int[5];
        for (i = 0; i < 5; i++) {
            tilesCollected[i] = settings[settingPos + i];
            lastCollected[i] = tilesCollected[i];
        }
        lives = settings[settingPos = currentState == 42 ? 21 : 22];

        settingPos = 102;
        // Mirroring comes from settings[102] being 1, or in mode 43 from bit 1 of the flags in
        // settings[99].
        mirror = settings[settingPos] == 1;
        if (currentState == 43) {
            // With null images (a retry after a lost life) the board's current parameters are
            // kept, so the retried level is the same one.
            if (tileImages == null) {
                flags = settings[99];
                if ((flags & 1) != 0) {
                    mirror = true;
                }

                //------ Keep the values already on the board
                boardLevel = board.level;
                minHeight = board.minHeight;
                maxHeight = board.maxHeight;
                slideFrequency = board.slideFrequency;
                dxMax = board.dxMax;
                hMax = board.hMax;
            } else {
                flags = settings[99];
                // Fresh parameters for a new level: dxMax is 1 or 2, as only the low bit of the
                // random value is kept, and hMax grows with it.
                boardLevel = 1 + random(4);
                minHeight = 60 + random(40);
                maxHeight = 105 + random(40);
                slideFrequency = random(5);
                dxMax = 1 + (random(100) & 0x1);
                hMax = 60 + random(20) * dxMax;
            }
        }
        // The parameters are read before board.init and written to the board after it.
        board.init(screenWidth, screenHeight, true, 0, tileImages, snapshot, mirror);

        if (currentState == 43) {

            board.moveCount = 0;
            board.presetMode = settings[97];

            board.level = boardLevel;
            board.minHeight = minHeight;
            board.maxHeight = maxHeight;
            board.slideFrequency = slideFrequency;
            board.dxMax = dxMax;
            board.hMax = hMax;

            board.bonusType = settings[100];
            // A bonus type of 0 means no bonus items.
            board.bonusCount = (board.bonusType == 0) ? 0 : 1 + random(4);

            board.configure(settings[101], settings[98], flags, 51);
            board.currentValue = board.startValue;

            setSoftKeys(-1, 19, -1, false);
            // Type 8 gets a one-cell cursor and a key repeat delay of 20.
            if (settings[98] == 8) {
                board.cursor.setSize(1, false);
                board.repeatDelay = 20L;
            }
        }
    }


    /**
     * Writes the snapshot back into settings[30] on: all 67 entries when resetSnapshot is set,
     * otherwise only entries 59 to 66 (settings 89 to 96).
     */
    private void saveProgress(boolean saveTiles, boolean saveLives, boolean resetSnapshot) {
        int settingPos;
        int i;
        for (i = resetSnapshot ? 0 : 59; i < 67; i++) {
            settings[30 + i] = snapshot[i]; //------ Restore snapshot
        }
        // Tiles and lives go to the slots of the current mode, 42 or the others, and saveState()
        // then stores the settings.
        if (saveTiles) { //-------  Saved slots
            settingPos = currentState == 42 ? 11 : 16;
            for (i = 0; i < 5; i++) {
                settings[settingPos + i] = tilesCollected[i];
            }
        }
        //------ Active slot
        if (saveLives) {
            settingPos = currentState == 42 ? 21 : 22;
            settings[settingPos] = lives;
        }
        saveState();
    }


    /**
     * Screen 2 shows the tile tally (state 34); 0 and 1 open the pause menu (state 19), with 0
     * also setting board mode 5 and scroll 0.
     */
    private void showStatus(int screen) {
        markerImage = null;
        hostScreen = 11;
        resetView();
        // The panel is the board view less four cells and 16 pixels, centered vertically; the
        // title sits on top, the content below.
        int l = board.viewHeight - (Board.cellSize << 2) - 16;
        int t = board.viewHeight - l >> 1;
        int w = Board.borderWidth + Board.padding;
        int L = board.viewWidth - (w << 1);
        String s = labels[screen == 2 ? 185 : 6];
        textY = t;
        textX = board.viewWidth - stringWidth(s, 1, true) >> 1;
        t += (largeFontLineHeight + 10);
        l -= (largeFontLineHeight + 10);
        // Tally layout: two columns, each half the panel wide, three rows of a third of the
        // height; labels are sized to fit the wider of "75/75" and "X 9".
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

            setSoftKeys(-1, 5, -1, false);
            // State is set here, not by changeScreen(), so the board stays loaded and is drawn
            // behind the panel.
            state = 34;
        } else { // menu
            if (screen == 0) {
                board.setMode(5);
                board.scrollOffset = 0;
            }

            // Story mode gets one more row (id 54), so the array has 7 rows instead of 6.
            boolean storyGame = (currentState == 42);

            String[] options = new String[storyGame ? 7 : 6];
            int optionCount = 0;

            options[0] = labels[7]; optionIds[0] = 11; optionCount++;
            options[1] = labels[184]; optionIds[1] = 31; optionCount++;
            options[2] = labels[185]; optionIds[2] = 34; optionCount++;
            if (currentState == 42) {
                options[3] = labels[28]; optionIds[3] = 54; optionCount++;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(labels[11]);
            sb.append(": ");
            int soundLabel;
            if (soundOn) {
                soundLabel = soundMode == 1 ? 12 : 13;
            } else {
                soundLabel = 14;
            }
            sb.append(labels[soundLabel]);
            options[optionCount] = sb.toString();
            optionIds[optionCount] = 6; optionCount++;
            options[optionCount] = labels[15]; optionIds[optionCount] = 14; optionCount++;
            // The last row uses optionCount without counting up, so it lands on the array's last
            // slot.
            options[optionCount] = labels[186]; optionIds[optionCount] = 8;
            // Turns the id stored in selectedOption into its row, which initLayout() takes as the
            // starting cursor.
            findOptionIndex(selectedOption);
            initLayout(left, t, board.viewWidth - (left << 1), l, options, 2, 1, 0, 0, 1,
                    selectedOption, 0, 1);

            setSoftKeys(3, 5, -1, false);
            state = 19;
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

            findOptionIndex(selectedOption);
            // From the main menu the list is one item wide with arrows above the map; over the
            // board it is a vertical list inside the panel.
            if (hostScreen == 8) {
                delay = 600;
                // Width of the widest topic plus room for "<  " on each side, capped at the screen
                // width less the margin.
                int listWidth = maxWidth(menu, 1, true) + (stringWidth("<  ", 1, true) << 1);
                if (listWidth > screenWidth - left) { listWidth = screenWidth - left; }
                initLayout(screenWidth - listWidth >> 1, screenHeight - largeFontLineHeight * 3, listWidth, largeFontLineHeight, menu, 2, 1, 0, 0, 1, selectedOption, 0, 0);
            } else {
                //------ Initialize panel
                int l = board.viewHeight - (Board.cellSize << 2) - 16;
                int w = Board.borderWidth + Board.padding;
                textY = board.viewHeight - l >> 1;
                int L = board.viewWidth - (w << 1);
                int labelWidth = stringWidth(labels[15], 1, true);
                textX = w + (L - labelWidth >> 1);

                int t = textY + largeFontLineHeight + 10;

                initLayout(left, t, board.viewWidth - (left << 1), l - largeFontLineHeight - 10, menu, 2, 1, 0, 0, 1, selectedOption, 0, 1);
            }

        } else {
            // Page 49 is built from label pairs, a heading from 163+i and a text from 97+i, for i
            // 0 to 7 except 5.
            if (screen == 49) {
                s = "";
                for (int i = 0; i < 8; ++i) {
                    if (i != 5) { s = s + "-" + labels[163 + i] + "-\\N" + labels[97 + i] + (i == 7 ? "" : "\\N\\N"); }
                }
            } else {
                if (screen == 53) {
                    s = ""; s = s + labels[222]; s = s + labels[223]; s = s + labels[224];
                } else {
                    // Other pages map to label 205 + screen - 46, so 46 gives 205.
                    s = labels[205 + screen - 46];
                } if (screen == 50) {
                    // Page 50 fills in the buy label and the variant before or after '*' in label
                    // 214, or removes the whole "\N\N<B>\N<V>." fragment when buying is not set
                    // up.
                    if (hasPurchaseSetup()) {
                        String msg = labels[214];
                        int at = msg.indexOf('*');
                        String alt = msg.substring(demoMode ? at + 1 : 0, demoMode ? msg.length() : at);
                        s = replaceToken(replaceToken(s, "<B>", getBuyLabel()), "<V>", alt);
                    } else {
                        s = replaceToken(s, "\\N\\N<B>\\N<V>.", "");
                    }
                } else if (screen == 46 || screen == 47 || screen == 48) {
                    // these pages keep the current option ids
                } else {
                    //------ Reset remapper
                    optionIds[0] = 33; optionIds[1] = 32; optionIds[2] = 35; optionIds[3] = 36; optionIds[4] = 20; optionIds[5] = 19; optionIds[6] = 24; optionIds[7] = 21; optionIds[8] = 27; optionIds[9] = 18; optionIds[10] = 17;
                    // The ids listed are the same numbers as the image slots loaded below and in
                    // state 31.
                    optionIds[14] = 16; optionIds[11] = 14; optionIds[12] = 2; optionIds[13] = 4;
                    // From the main menu the game's image table is gone (changeScreen() drops it
                    // outside state 11), so a fresh 99-slot table gets only this page's pictures,
                    // at the same slots as in play.
                    if (hostScreen == 8) {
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
            dialog.setText(s, left, t, screenWidth - (left << 1), screenHeight - t - barHeight - 2, 16, 1, 1, 0);
        }
        // Only the help list has a left key.
        setSoftKeys(screen == 14 ? 3 : -1, 5, -1, false);
        state = screen;
    }


    /**
     * Clears saved progress before the settings are stored: lives of mode 42 back to 3, score 0,
     * tiles 11 to 15. returnState 42 keeps the story position (30, 23, 24, 4); 8 or 42 keeps tiles
     * 16 to 20; only 8 keeps settings[22].
     */
    private void resetSettings() {
        settings[21] = 3;
        settings[31] = 0;
        for (byte i = 0; i < 5; i++) {
            settings[i + 11] = 0;
            if (returnState != 8 && returnState != 42) {
                settings[i + 16] = 0;
            }
        }
        if (returnState != 42) {
            settings[30] = -1;
            settings[23] = -1;
            settings[24] = -1;
            settings[4] = 0;
        }
        if (returnState != 8) {
            settings[22] = 3;
        }
        saveState();
    }


	/** Switches to the given screen state, releasing old resources and loading the new ones. */
	private void changeScreen(int i) {
		// paintReady stays false until the new screen is set up, as the second nested state may be
		// entered before this one returns.
		paintReady = false;
		try {
			Thread.sleep(200L);
		} catch (Throwable ignored) {
		}
		// Entering from the loading state leaves priorState on the screen before the loading
		// state.
		if (state != 7)
			priorState = state;
		state = i;
		// State 31 keeps the map images, as the loading strip is drawn over the story or custom
		// map.
		if (state != 31) {
			fillTile = null;
			mapImage = null;
			mapPieces = null;
			stageIcons = null;
			goalMarker = null;
			markerImage = null;
			bottomCap = null;
			flyerImageB = null;
			creatureImage = null;
			flashImage = null;
		}
		backgroundImage = null;
		sceneImages = null;
		// Streak arrays are dropped for the intro (41) and, once settings[25] is not 0, on every
		// state but 31.
		if (state == 41
				|| (settings[25] != 0 && state != 31)) {
			columnX = null;
			columnY = null;
			columnSpeed = null;
			columnLength = null;
		}
		animatedSprite = null;
		// Board images are kept only when going into play, where the loading state has just built
		// them.
		if (state != 11) {
			tilesCollected = null;
			lastCollected = null;
		}
		if (state != 11) {
			images = null;
			if (board != null)
				board.release();
		}
		// Images are dropped and the collector run twice with a pause in between before the next
		// screen loads its own.
		freeResources();
		System.gc();
		try {
			Thread.sleep(100L);
		} catch (Throwable ignored) {
		}
		System.gc();
		delay = 0;
		phase = 0;
		firstScoreRow = 0;
		// Play keeps the keys set by the previous screen; other screens start clean, with the
		// animated center label while loading.
		if (state != 11)
			setSoftKeys(-1, -1, showLoading ? 8 : -1, showLoading);
		// The loading state runs first; state 7 calls changeScreen(nextState) after 5 frames, and
		// the rest of this method then runs for the real state.
		if (showLoading) {
			showLoading = false;
			nextState = i;
			state = 7;
			paintReady = true;
			return;
		}
		// && binds tighter than ||, so state 2 loads the map only when the picker was opened from
		// the options (previousLanguage not -1).
		if (state == 8
				|| state == 42
				|| state == 43
				|| state == 9
				|| state == 14
				|| state == 32
				|| state == 2
				&& previousLanguage != -1) {
			mapImage = loadImage("MAPD");
			mapPieces = new Image[6];
			for (int j = 0; j < 6; j++) {
				mapPieces[j] = loadImage("MAP" + (j + 1));
			}

			if (state != 32) {
				if (state != 42 && state != 43)
					backgroundImage = loadImage("S4_B");
				bottomCap = loadImage("MP1");
				flyerImageB = loadImage("MP2");
				creatureImage = loadImage("MOCZY");
				flashImage = loadImage("MLAWA");
			}
		}
		// Game over: the score is taken from settings[31] before resetSettings() clears it; a
		// score above sixth place leads to name entry, any other to returnState.
		if (state == 35) {
			if (returnState == 9)
				settings[25] = -1;
			int j;
			j = settings[31];
			finalScore = j;
			resetSettings();
			// currentState is set to 35 before the prompt, so entering 35 again from the same game
			// skips the prompt.
			if (currentState != state && finalScore > getHighScore(5, 0)) {
				currentState = state;
				showMessage(labels[20], labels[1], labels[2], 29, returnState, true);
			} else {
				// Nested call: it runs its own full setup, and only the last lines here run after
				// it returns.
				changeScreen(returnState);
			}
		} else if (state == 33) {
			currentState = state;
			// Page 0 of the ending shows the about text; update() advances sceneNumber page by
			// page.
			dialog.setText(buildAboutText(), left, barHeight, screenWidth - (left << 1), (screenHeight - (barHeight << 1)), 16,
				1, 1, 1);
			phase = 0;
			if (settings[25] == 1)
				mapImage = loadImage("MAPD");
			sceneNumber = 0;
			playTune(0);
		} else if (state == 40) {
			returnState = state;
			sceneImages = new Image[4];
			int j;
			// Picture per scene: 8 uses 6, 14 and 15 use 4, 16 uses 10, 17 uses 2, 18 uses 1, the
			// rest their own number; scene 16 loads "S10_B".
			switch (sceneNumber) {
			case 8:
				j = 6;
				break;

			case 14:
			case 15:
				j = 4;
				break;

			case 16:
				j = 10;
				break;

			case 17:
				j = 2;
				break;

			case 18:
				j = 1;
				break;

			default:
				j = sceneNumber;
				break;
			}
			sceneImages[0] = loadImage("S" + j + "_B");
			choice = 0;
			if (sceneNumber == 1 || sceneNumber == 18) {
				sceneImages[1] = loadImage("S1_BU");
				sceneImages[2] = loadImage("S1_F");
				sceneImages[3] = loadImage("S1_R");
				columnX = new int[6];
				columnY = new int[6];
				columnSpeed = new int[6];
				// Scenes 1 and 18 start each sprite left of the screen, farther for faster ones,
				// and at a random height inside the picture.
				for (int flake = 0; flake < columnX.length; flake++) {
					columnSpeed[flake] = 8 + random(12);
					columnX[flake] = -(columnSpeed[flake] * 24) - random(screenWidth / 2);
					columnY[flake] = random(sceneImages[0].getHeight() - 10 - sceneImages[1].getHeight());
				}

			}
			if (sceneNumber == 2 || sceneNumber == 17) {
				sceneImages[1] = loadImage("S2_BL");
				sceneImages[2] = loadImage("S2_L");
				sceneImages[3] = loadImage("S2_R");
				columnX = new int[10];
				columnY = new int[10];
				columnSpeed = new int[10];
				columnLength = new int[10];
				// Scenes 2 and 17 place half the rays near the right edge and half near the left;
				// columnLength picks one of six frames of the ray strip.
				for (int flake = 0; flake < columnX.length; flake++) {
					columnSpeed[flake] = -8 - random(6);
					columnX[flake] = random(sceneImages[0].getWidth() >> 4);
					if (flake < columnX.length / 2)
						columnX[flake] = sceneImages[0].getWidth() - columnX[flake]
						                                            - sceneImages[1].getWidth() / 6;
					columnY[flake] = sceneNumber == 17 ? 0 : random(sceneImages[0].getHeight());
					columnLength[flake] = random(6);
				}

			}
			if (sceneNumber == 3) {
				sceneImages[1] = loadImage("S3_R");
				sceneImages[2] = loadImage("S3_W");
				sceneImages[3] = loadImage("S3_RB");
			}
			if (sceneNumber == 5) {
				sceneImages[1] = loadImage("S5_F");
				sceneImages[2] = loadImage("S5_M");
				sceneImages[3] = loadImage("S5_R");
				columnX = new int[3];
				columnY = new int[3];
				columnSpeed = new int[3];
				for (int flake = 0; flake < columnX.length; flake++) {
					columnSpeed[flake] = 4 + random(6);
					columnX[flake] = 30 * columnSpeed[flake] + random(sceneImages[0].getWidth());
					columnY[flake] = 15 * columnSpeed[flake]
					                              + random(sceneImages[0].getHeight() - 10 - sceneImages[2].getHeight());
				}

			}
			if (sceneNumber == 6) {
				sceneImages[1] = loadImage("S6_NA");
				sceneImages[2] = loadImage("S6_N");
				sceneImages[3] = loadImage("S6_R");
			}
			// Scenes 3, 7 and 9 use a single animated sprite whose timer and frame updateScene()
			// picks at random.
			if (sceneNumber == 3 || sceneNumber == 7 || sceneNumber == 9) {
				columnX = new int[1];
				columnY = new int[1];
				columnSpeed = new int[1];
				columnLength = new int[1];
			}
			if (sceneNumber == 8) {
				sceneImages[1] = loadImage("S3_R");
				sceneImages[2] = loadImage("S3_RB");
			}
			if (sceneNumber == 7 || sceneNumber == 9) {
				sceneImages[1] = loadImage("S5_R");
				sceneImages[2] = loadImage("S3_W");
			}
			if (sceneNumber == 10 || sceneNumber == 16) {
				sceneImages[1] = loadImage("S10_O");
				creatureImage = loadImage("MOCZY");
				creatureTimer = -10000;
			}
			// The text box starts at 97, just below the picture that paint() draws at y 20 with
			// height 77, and is cut to end 10 pixels above the bottom.
			int boxY = 97 + screenHeight / 10;
			int boxHeight = screenHeight >> 1;
			if (boxY + boxHeight >= screenHeight - 10)
				boxHeight = screenHeight - 10 - boxY;
			dialog.setText(labels[145 + sceneNumber - 1], 5, boxY + 5,
				screenWidth - 10, boxHeight - 10 - smallFontLineHeight, 8, 1, 1, 3);
			// Scenes 10 to 14 show no keys and cannot be skipped.
			if (sceneNumber >= 10 && sceneNumber <= 14)
				softKeysShown = false;
			else
				setSoftKeys(140, -1, -1, false);
			int tune;
			// Scene 14 uses tune 6, scenes 15 to 18 tune 14, others tune 3 + scene - 1, so scene 1
			// plays tunes[3], INT1.
			switch (sceneNumber) {
			case 14:
				tune = 6;
				break;

			case 15:
			case 16:
			case 17:
			case 18:
				tune = 14;
				break;

			default:
				tune = 3 + sceneNumber - 1;
				break;
			}
			playTune(tune);
		} else if (state == 41) {
			backgroundImage = loadImage("T");
			backgroundImage2 = loadImage("S4_B");
			bottomCap = loadImage("L2");
			softKeysShown = false;
			delay = 75;
			playTune(0);
		} else if (state == 32) {
			setSoftKeys(140, -1, -1, false);
			sceneImages = new Image[6];
			sceneImages[0] = loadImage("MLU");
			sceneImages[1] = loadImage("MLR");
			sceneImages[2] = loadImage("MLD");
			sceneImages[3] = loadImage("MLL");
			sceneImages[4] = loadImage("B_S");
			sceneImages[5] = loadImage("S2_R");
			// Grid step of the particle shapes: icon width plus 5, or 10 when the icon image is
			// missing.
			int cellStep = (sceneImages[0] != null ? sceneImages[0].getWidth() : 5) + 5;
			sceneNumber = 0;
			particleCount = sceneImages[5] != null ? (sceneImages[5].getWidth() / cellStep + 1)
					* (sceneImages[5].getHeight() / cellStep + 1) : 0;
			level = 0;
			// One streak per 8 pixels of width, all placed far above the screen so updateSnow()
			// respawns them on its first pass.
			int snowCount = screenWidth >> 3;
			columnSpeed = new int[snowCount];
			columnLength = new int[snowCount];
			columnX = new int[snowCount];
			columnY = new int[snowCount];
			for (int p = 0; p < snowCount; p++) {
				columnY[p] = -screenHeight << 16;
				columnLength[p] = 0;
			}

			delay = 1;
			// particleCount is the largest grid any shape needs, so every shape can be formed from
			// the same particles.
			for (int p = 0; p < 6; p++) {
				int tiles = (mapPieces[p].getWidth() / cellStep + 1)
				* (mapPieces[p].getHeight() / cellStep + 1);
				if (tiles > particleCount)
					particleCount = tiles;
			}

			textX = screenWidth - mapImage.getWidth() >> 1;
			direction = new byte[particleCount];
			frameIndex = new byte[particleCount];
			particleX = new int[particleCount];
			particleY = new int[particleCount];
			targetX = new int[particleCount];
			targetY = new int[particleCount];
			horizontal = new boolean[particleCount];
			arrived = new boolean[particleCount];
			// Bit 0 of direction picks the side: clear places x across the screen and y above
			// (value>>1 is 0) or below; set places y across and x right or left. Direction 1
			// starts right of the screen, direction 2 below it.
			for (int p = 0; p < particleCount; p++) {
				direction[p] = (byte) ((random(100) & 0x3) + (random(100) & 0x3));
				int travel = (cellStep << 1) + (random(100) & 0x1f);
				targetX[p] = (direction[p] & 0x1) == 0 ? random(screenWidth) : direction[p] >> 1 == 0 ? (screenWidth + travel)
						: (-travel);
				targetY[p] = (direction[p] & 0x1) != 0 ? random(screenHeight) : direction[p] >> 1 != 0 ? (screenHeight + travel)
						: (-travel);
				particleX[p] = targetX[p];
				particleY[p] = targetY[p];
				// Positions go to 8-bit fixed point; targets stay in pixels.
				particleX[p] <<= 8;
				particleY[p] <<= 8;
				horizontal[p] = random(100) > 50;
				arrived[p] = true;
			}

			// phase starts at 10 so the first frame with every particle arrived assigns the first
			// shape at once.
			phase = 10;
			playTune(13);
		} else if (state == 31) {
			backgroundImage = loadImage("BOX");
			phase = 0;
			setSoftKeys(-1, -1, 8, true);
		} else if (state == 11) {
			// From board stage 8 on, tune 2 plays instead of tune 1.
			playTune(board.stage >= 8 ? 2 : 1);
		} else if (state == 1) {
			flyerImageB = loadImage("HOM");
			backgroundImage = loadImage("BOX");
		} else if (state == 2) {
			completed = false;
			delay = 600;
			int languageCount = 0;
			// Languages 0 to 3 and 5 are counted; entry 4 is always cleared in startup.
			for (int lang = 0; lang < 4; lang++)
				if (languageCodes[lang] != null)
					languageCount++;

			if (languageCodes[5] != null)
				languageCount++;
			String names[] = new String[languageCount];
			int languageSlot = 0;
			// Each kept language takes the next row and its name from languageTexts[lang*5];
			// optionIds holds its language index.
			if (languageCodes[0] != null) {
				this.optionIds[0] = 0;
				languageSlot++;
				names[0] = languageTexts[0];
			}
			if (languageCodes[1] != null) {
				this.optionIds[languageSlot] = 1;
				names[languageSlot++] = languageTexts[5];
			}
			if (languageCodes[2] != null) {
				this.optionIds[languageSlot] = 2;
				names[languageSlot++] = languageTexts[10];
			}
			if (languageCodes[3] != null) {
				this.optionIds[languageSlot] = 3;
				names[languageSlot++] = languageTexts[15];
			}
			if (languageCodes[5] != null) {
				this.optionIds[languageSlot] = 5;
				names[languageSlot] = languageTexts[25];
			}
			findOptionIndex(languageIndex);
			int listWidth;
			if ((listWidth = maxWidth(names, 1, true)
					+ (stringWidth("<  ", 1, true) << 1)) > screenWidth
					- left)
				listWidth = screenWidth - left;
			// On first run the picker sits mid-screen; from the options it sits above the map like
			// the other menus.
			int listTop = previousLanguage == -1 ? screenHeight - largeFontLineHeight >> 1
					: screenHeight - largeFontLineHeight * 3;
			initLayout(screenWidth - listWidth >> 1, listTop, listWidth, largeFontLineHeight, names,
				2, 1, 0, 0, 1, selectedOption, 1, 0);
			setSoftKeys(3, previousLanguage != -1 ? 5 : -1, -1, false);
		} else if (state == 3) {
			softKeysShown = false;
			loader = createLoader("VG", 0, 0, screenWidth, screenHeight, 4);
			loader.image = loadImage("VG");
			loader.setVisible(true);
			finished = false;
		} else if (state == 6) {
			// First run stores soundMode 1 in settings[3]; later runs take it from there.
			if (settings[3] == 0) {
				soundMode = 1;
				settings[3] = soundMode;
			} else {
				soundMode = settings[3];
			}
			setSoftKeys(1, 2, -1, false);
			softKeysShown = false;
			dialog.setText(labels[0],
				screenWidth / 10, screenHeight >> 1, screenWidth - screenWidth / 5, screenHeight >> 1, 8,
				1, 1, 3);
			animatedSprite = new AnimatedSprite(this);
			animatedSprite.load("ESOUND", loadImage("ESB"));
		}
else if (state == 8) {
			currentState = state;
			hostScreen = 8;
			// Streaks are created only the first time the menu opens before the story is over;
			// otherwise delay 600 skips the slide-in.
			if (settings[25] == 0 && columnX == null) {
				int snowCount = screenWidth >> 3;
				columnSpeed = new int[snowCount];
				columnLength = new int[snowCount];
				columnX = new int[snowCount];
				columnY = new int[snowCount];
				for (int flake = 0; flake < snowCount; flake++) {
					columnY[flake] = -screenHeight << 16;
					columnLength[flake] = 0;
				}

			} else {
				delay = 600;
			}
			textX = screenWidth - mapImage.getWidth() >> 1;
			textY = screenHeight - mapImage.getHeight();
			playTune(0);
			int optionCount = 0;
			// Rows are counted first to size the array, then filled in the same order; the two
			// blocks must change together.
			optionCount++;
			if (!restrictedMode && settings[27] != 0)
				optionCount++;
			optionCount++;
			optionCount++;
			optionCount++;
			optionCount++;
			boolean canBuy = hasPurchaseSetup();
			if (canBuy)
				optionCount++;
			optionCount++;
			String as[] = new String[optionCount];
			int optionSlot = 0;
			as[0] = labels[38];
			this.optionIds[optionSlot++] = 42;
			if (!restrictedMode && settings[27] != 0) {
				as[1] = labels[39];
				this.optionIds[optionSlot++] = 43;
			}
			as[optionSlot] = labels[9];
			this.optionIds[optionSlot++] = 21;
			as[optionSlot] = labels[10];
			this.optionIds[optionSlot++] = 9;
			as[optionSlot] = labels[15];
			this.optionIds[optionSlot++] = 14;
			as[optionSlot] = labels[16];
			this.optionIds[optionSlot++] = 13;
			if (canBuy) {
				as[optionSlot] = getBuyLabel();
				this.optionIds[optionSlot++] = 65;
			}
			as[optionSlot] = labels[4];
			this.optionIds[optionSlot] = 22;
			findOptionIndex(selectedOption);
			int listWidth;
			if ((listWidth = maxWidth(as, 1, true)
					+ (stringWidth("<  ", 1, true) << 1)) > screenWidth
					- left)
				listWidth = screenWidth - left;
			initLayout(screenWidth - listWidth >> 1, screenHeight - largeFontLineHeight * 3, listWidth,
				largeFontLineHeight, as, 2, 1, 0, 0, 1, selectedOption, 0, 0);
			setSoftKeys(3, -1, -1, false);
			softKeysShown = false;
			sparkleTimer = -10;
			creatureTimer = -10000;
		} else if (state == 42) {
			returnState = state;
			currentState = state;
			stageIcons = loadImage("GIC");
			goalMarker = loadImage("GAIC");
			markerImage = loadImage("OGOIC");
			// Story position: -1 becomes 0, then 1 is taken off once more when above 0 and again
			// from 2 on, and 54 is lowered to 53. With 12: 11, then 10, so level 1, step 1.
			int savedStage = settings[30];
			if (savedStage == -1)
				savedStage = 0;
			if (savedStage > 0)
				savedStage--;
			if (savedStage >= 2)
				savedStage--;
			if (savedStage == 54)
				savedStage--;
			mapStep = savedStage % 9;
			level = savedStage / 9;
			// Coming from transition state 44 the ground is already loaded and its height set.
			if (priorState != 44) {
				loadGround();
				textY = screenHeight - groundHeight - mapImage.getHeight();
			}
			setSoftKeys(3, 5, -1, false);
			playTune(0);
		} else if (state == 43) {
			returnState = state;
			currentState = state;
			mapStep = 0;
			level = settings[97];
			if (priorState != 44) {
				loadGround();
				textY = screenHeight - groundHeight - mapImage.getHeight();
			}
			// 255 tells buildMenu() to start on the type saved in settings[98].
			cursor = 255;
			int dialogHeight = smallFontLineHeight + 4;
			// The dialog grows one line when label 40 or 41 does not fit the screen width.
			if (stringWidth(labels[40], 1, false) >= screenWidth
					|| stringWidth(labels[41], 1, false) >= screenWidth)
				dialogHeight += smallFontLineHeight + 2;
			dialog.setText(labels[40], 0, screenHeight - groundHeight + 1, screenWidth,
				dialogHeight, 12, 1, 1, 3);
			buildMenu();
			setSoftKeys(3, 5, -1, false);
			playTune(0);
		} else if (state == 21) {
			finalScore = 0;
			if (newScoreRow != -1) {
				firstScoreRow = newScoreRow;
				scrollToNewScore = true;
			} else {
				scrollToNewScore = false;
			}
			setSoftKeys(-1, 5, -1, false);
		} else if (state == 29) {
			completed = false;
			String nameEntry[] = new String[2];
			// Only the first space in the name is turned back into '_'.
			nameEntry[0] = replaceToken(playerName, " ", "_");
			for (int pad = playerName.length(); pad < 5; pad++)
				nameEntry[0] += "_";

			nameEntry[1] = "";
			for (int letter = 0; letter < 5; letter++)
				nameEntry[1] = nameEntry[1] + "l";

			initNameEntry(nameEntry, 16, 1, 1, true);
			setSoftKeys(3, -1, -1, false);
		} else if (state == 9) {
			returnState = state;
			delay = 600;
			int optionCount = 0;
			optionCount++;
			// The language row appears only after a language has been chosen in this run.
			if (previousLanguage != -1)
				optionCount++;
			optionCount++;
			optionCount++;
			String menuTexts[] = new String[optionCount];
			int optionSlot = 0;
			menuTexts[0] = new StringBuffer()
			.append(labels[11]).append(": ")
			.append(labels[soundOn ? soundMode != 1 ? 13 : 12 : 14])
			.toString();
			this.optionIds[optionSlot++] = 6;
			if (previousLanguage != -1) {
				menuTexts[1] = languageTexts[languageIndex * 5 + 1];
				this.optionIds[optionSlot++] = 2;
			}
			menuTexts[optionSlot] = new StringBuffer()
			.append(labels[29]).append(": ")
			.append(labels[settings[102] != 1 ? 14 : 27]).toString();
			this.optionIds[optionSlot++] = 36;
			menuTexts[optionSlot] = labels[189];
			this.optionIds[optionSlot] = 35;
			findOptionIndex(selectedOption);
			int listWidth = screenWidth - left;
			initLayout(screenWidth - listWidth >> 1, screenHeight - largeFontLineHeight * 3,
				listWidth, largeFontLineHeight, menuTexts, 2, 1, 0, 0, 1, selectedOption,
				0, 0);
			setSoftKeys(3, 5, -1, false);
		} else if (state == 13) {
			int boxY = largeFontLineHeight + 10;
			dialog.setText(buildAboutText(), left, boxY, screenWidth - (left << 1),
				(screenHeight - boxY) - (screenHeight == 65 ? 2 : barHeight - 2), 16, 1, 1, 0);
			setSoftKeys(-1, 5, -1, false);
		} else if (state == 14 || state >= 46 && state <= 53) {
			showPage(state);
		} else if (state == 65) {
			try {
				// Opens the buy link for the current language and then closes the application; any
				// error shows a message whose right key leads to exit (22).
				midlet.platformRequest(midlet.getAppProperty(new StringBuffer()
						.append("HO-URL-").append(languageCodes[languageIndex])
						.toString()));
				((MIDlet) application).notifyDestroyed();
			} catch (Throwable ignored) {
				selectedOption = 65;
				showMessage(labels[220], "", labels[4], -1, 22, true);
			}

		} else if (state == 67) {
			int starAt;

			// Label 215 holds "common*buy#nobuy": with "A*B#C" the shown text is "AB" when buying
			// is set up and "AC" otherwise.
			starAt = labels[215].indexOf('*');
			String fullText = labels[215];
			int hashAt = fullText.indexOf('#');
			boolean canBuy = hasPurchaseSetup();
			String shownText = fullText.substring(0, starAt);
			shownText += fullText.substring((canBuy ? starAt : hashAt) + 1, canBuy ? hashAt
					: fullText.length());
			dialog.setText(shownText, left, 2, screenWidth - (left << 1), screenHeight - 2 - barHeight, 16, 1, 1, 0);
			// The left key is shown only when buying is set up; the right key label depends on
			// whether the screen was reached from the main menu.
			setSoftKeys(canBuy ? 217 : -1, currentState == 8 ? 5 : 4, -1, false);
			stopTune();
		} else if (state == 66) {
			flyerImageB = loadImage("HOM");
			dialog.setText("c 2008 EXAMPLE GAMES, INC\\NWWW.GAMES.EXAMPLE", 1, flyerImageB.getHeight() + 1, screenWidth - 2,
					screenHeight - flyerImageB.getHeight() - barHeight, 8, 1, 1, 0);
			softKeysShown = false;
			// The left key shows the buy label when buying is set up and restricted mode is off.
			if (!restrictedMode && hasPurchaseSetup()) {
				setSoftKeys(-1, 4, -1, false);
				leftKeyText = getBuyLabel();
			}
			stopTune();
		} else if (state == 22) {
			((MIDlet) application).notifyDestroyed();
		}
		// Runs also after a nested changeScreen() has returned.
		needsRepaint = true;
		paintReady = true;
	}


	/**
	 * Releases the playing tune; calling it with no tune playing does nothing.
	 */
	private void stopTune()
	{
		if(currentTune != -1)
		{
			tunes[currentTune].release();
			currentTune = -1;
		}
	}


	// Switch to the given tune (tune 6 if it is missing); it plays only while the sound is on
	private void playTune(int pos)
	{
		// Checked before the comparison, so a missing tune and tune 6 count as the same.
		if(tunes[pos] == null)
			pos = 6;

		if(pos == currentTune)
			return;

		stopTune();

		// After stopTune() currentTune is -1, so this depends on sound being on with soundMode 1.
		if(currentTune == -1 && soundMode == 1 && pos != -1 && soundOn)
		{
			tunes[pos].play(-1);
			currentTune = pos;
		}
	}


	/**
	 * Input is cleared so a key held when hiding is not read on return; only the pause menu stops
	 * its tune.
	 */
	public final void onHide()
	{
		clearInput();
		if(state == 19)
			stopTune();
	}


	// Stop the tune; in play (state 11) also open the pause menu
	public final void handleCancel()
	{
		// In the pause menu the tune stops but the state stays.
		if(state == 19)
		{
			stopTune();
			return;
		}
		if(state != 11)
			return;
		stopTune();
		// 11 is the id of the continue row, so the pause menu opens on it.
		selectedOption = 11;
		showStatus(0);
	}


	// Advance the sparkle and the randomly placed creature by one frame
	private void updateMapEffects()
	{
		// The sparkle rises one pixel per frame from y 106 and restarts at a new x when it passes
		// 70 or its timer drops below -5.
		sparkleTimer--;

		if(sparkleTimer < -5 || flashY < 70)
		{
			sparkleTimer = 10 + random(15);
			flashX = 66 + random(12);
			flashY = 106;
		} else
			flashY--;

		creatureTimer--;

		// After a reset the creature stays hidden for 20 to 54 frames, then shows while the timer
		// runs from -1 to -15 and moves at -16.
		if(creatureTimer < -15)
		{
			creatureTimer = 20 + random(35);
			creatureX = 138 + random(16);
			creatureY = 116 + random(16);
			creatureFrame = random(1000) % 3;

			if(creatureFrame == 0)
				creatureFrame = -1;
		}
	}


	// Fill optionIds[] and the matching labels, then lay out the option list
	private void buildMenu()
	{
		String menuText[];
		int checkMask;

		// Step 0 lists the game types unlocked in settings[27]: bits 0 to 7 except 5, the one bit
		// from 8 to 13 that matches the level, and bit 14 at level 5; each row's label is 163 +
		// id.
		if(mapStep == 0)
		{
			checkMask = super.settings[27];
			int itemCount = 0;

			for(int i = 0; i < 8; i++)
			{
				if(i == 5)
					continue;
				if((checkMask & (1 << i)) != 0)
					optionIds[itemCount++] = i;
			}
			for(int i = 8; i < 14; i++)
			{
				if((checkMask & (1 << i)) != 0 && level == i - 8)
					optionIds[itemCount++] = i;
			}
			if(level == 5 && (checkMask & 0x4000) != 0)
				optionIds[itemCount++] = 14;

			menuText = new String[itemCount];
			for(int i = 0; i < itemCount; i++)
				menuText[i] = labels[163 + optionIds[i]];

			// On first build the cursor starts on the type saved in settings[98].
			if(cursor == 255)
			{
				findOptionIndex(super.settings[98]);
				cursor = selectedOption;
			}

		} else
		{
			// Step 1 lists the options of the chosen type: id 2 always, 8 unless the type is 0, 5,
			// 6 or 7, 1 for types up to 2, 128 below 7.
			cursor = 0;
			checkMask = super.settings[98];
			int itemCount = 0;

			optionIds[itemCount++] = 2;

			if(checkMask != 0 && checkMask != 7 && checkMask != 6 && checkMask != 5)
				optionIds[itemCount++] = 8;
			if(checkMask <= 2)
				optionIds[itemCount++] = 1;
			if(checkMask < 7)
				optionIds[itemCount++] = 128;

			menuText = new String[itemCount];
			int textSlot = 0;
			// Rows start as "label: on" (label 27) except 128, which starts as "label: off" (label
			// 14); the start-level handler reads them back by that text.
			String item = ": " + labels[27];
			menuText[textSlot++] = labels[179] + item;

			if(checkMask != 0 && checkMask != 7 && checkMask != 6 && checkMask != 5)
				menuText[textSlot++] = labels[178] + item;
			if(checkMask <= 2)
				menuText[textSlot++] = labels[181] + item;
			if(checkMask < 7)
				menuText[textSlot++] = labels[180] + ": " + labels[14];
		}

		// The list starts two pixels below the dialog text.
		int dialogY = dialog.getHeight(true) + dialog.getHeight(false) + 2;
		initLayout(left, dialogY, screenWidth - (left << 1), (screenHeight - dialogY) - (barHeight >> 1) - 4, menuText, 2, 1, 8, 12, 1, cursor, 0, 1);
	}


	private void loadGround()
	{
		groundImage = loadImage((new StringBuffer()).append("BB").append(level).toString());
	}


  /***************************************************************************
   * functions
   ***************************************************************************/
  public final void update() {
    if (clearInputPending) {
      clearInputPending = false;
      clearInput();
    }
    // delay is counted here before any state, so every state timer sees it one higher.
    delay++;
    // Streaks rise behind the menus while settings[25] is 0, except in states that draw their own.
    if (getValue(25) == 0 && columnLength != null && state != 32 && state != 43) {
      updateSnow();
    }

    if (state == 11) {
      boolean quit = board.update(leftPressed, rightPressed, upPressed, downPressed, keyFire, key1, key2, key3,
              key4, key5, key6, key7, key8, key9, key0, keyStar, keyPound,
              softLeft, softRight);
      int result = board.getResult();
      // allCollected stays 1 only when all five counts are at 75 or more.
      int allCollected = 1;
      for (int index = 0; index < 5; ++index) {
        if (tilesCollected[index] < 75) {
          allCollected = 0;
        }
      }
      for (int index = 0; index < 5; ++index) {
        // A popup is shown once, on the tick a count first reaches 75.
        if (lastCollected[index] < 75 && tilesCollected[index] >= 75) {
          board.popups.show(getString(index + 191), board.viewWidth >> 1, board.viewHeight >> 1, 4095);
        }
        lastCollected[index] = tilesCollected[index];
      }
      // A full set gives a life up to 9 and clears the counts; at 9 lives the counts stay at 75.
      if (allCollected != 0 && lives < 9) {
        lives++;
        for (int index = 0; index < 5; ++index) {
          tilesCollected[index] = 0;
        }
        board.popups.show(getString(196), board.viewWidth >> 1, board.viewHeight >> 1, 4095);
      }
      if (result == 200) {
        if (keyFire | key5) {
          clearInput();
          // board.ticks above 10000 waits out the result screen before fire is taken.
          if (board.ticks > 10000) {
            board.mode = 0;
            selectedOption = 54;
            showStatus(1);
            board.setState(5);
            board.savedState = nextState;
            state = 19;
          }
        }
      } else if (result == 100) {
        if (board.ticks > 10000 && (keyFire | key5)) {
          clearInput();
          // Out of lives: lives and tiles of the mode are reset and saved; mode 43 starts over at
          // once, story mode asks whether to go on.
          if (lives <= 0) {
            lives = 3;
            setValue(currentState == 42 ? 21 : 22, lives);
            int base = currentState == 42 ? 11 : 16;
            for (byte offset = 0; offset < 5; ++offset) {
              setValue(base + offset, 0);
            }
            saveState();
            if (currentState == 43) {
              changeScreen(43);
              return;
            }
            returnState = 42;
            // Left (confirm 42) and right (cancel 35) both reach state 35, but right also sets
            // returnState 8, so the story position is cleared and the menu is shown.
            showMessage(getString(35), getString(1), getString(2), 42, 35, true);
            return;
          }
          // Lives remain: the same level is built again from the kept parameters.
          initBoard(null);
          return;
        }
      } else if (result == 13 && board.mode == 0) {
        // Level done: snapshot[0] tells its kind; demo mode saves only kinds below 3.
        int kind = snapshot != null ? snapshot[0] : 0;
        if (!demoMode || kind < 3) {
          snapshot = board.getSnapshot();
          saveProgress(true, true, currentState == 42);
        }
        showLoading = true;
        if (currentState == 42) {
          // Marks the region as done: (slot 30 - 2)/9 gives the region, so 20 gives bit 4. A bit
          // is added only when missing, which acts like OR.
          int levelBit = 1 << (getValue(30) - 2) / 9;
          if ((getValue(26) & levelBit) == 0) {
            setValue(26, getValue(26) + levelBit);
          }
          int unlocked = getValue(27);
          int variantBit = 1 << gameType;
          if ((unlocked & variantBit) == 0) {
            setValue(27, unlocked + variantBit);
          }
          // Kinds 55 and 56, and kind 3 in demo, end the story: the position is cleared and the
          // ending (32 or 40) or the demo screen 67 follows.
          if (kind == 55 || kind == 56 || (demoMode && kind == 3)) {
            sceneNumber = 15;
            setValue(30, -1);
            saveState();
            changeScreen(demoMode ? 67 : kind == 55 ? 32 : 40);
            return;
          }
          saveState();
        }
        changeScreen(currentState);
      } else if (result == 6) {
        snapshot = board.getSnapshot();
        // A life is lost: board state 100 later yields result 100 and its retry or game-over path.
        --lives;
        board.setState(100);
        board.popups.post(getString(144), 0);
        board.streak = 0;
        if (currentState == 42) {
          // Story score adds the level's score and bonus to the running total in snapshot[1] and
          // settings[31].
          snapshot[1] += board.score + board.bonusScore;
          setValue(31, snapshot[1]);
        }
        saveProgress(true, true, false);
        // Snapshot entries 2 to 58 are reloaded from the stored slots, so only entries 0, 1 and 59
        // to 66 carry the new values.
        if (getValue(30) != -1) {
          for (int index = 2; index < 59; ++index) {
            snapshot[index] = getValue(index + 30);
          }
        }
      } else if (softRight && board.mode == 0) {
        clearInput();
        selectedOption = 11;
        showStatus(0);
      }
      if (quit) {
        clearInput();
      }
    } else if (state == 34) {
      if (softRight) {
        selectedOption = 34;
        showStatus(1);
      }
    } else if (state == 19) {
      // resetView() sets ticks to 0; at 14 per tick they pass 48 on the fourth update, so a key
      // still held from play is not taken.
      board.ticks += 14;
      if (board.ticks < 48) {
        return;
      }
      moveSelection();
      if (keyFire | key5 | softLeft) {
        clearInput();
        switch (optionIds[cursor]) {
          case 6:
            // Sound toggle: on forces soundMode 1 and plays the game tune; off stops it. The row
            // text is rebuilt in place.
            if (!soundOn) {
              soundOn = true;
              soundMode = 1;
              playTune(board.stage >= 8 ? 2 : 1);
            } else {
              if (soundMode == 1) {
                stopTune();
                soundMode = 1;
              }
              soundOn = false;
            }
            setValue(3, soundMode);
            setItem(cursor, new StringBuffer().append(getString(11)).append(": ")
                    .append(getString(soundOn ? soundMode == 1 ? 12 : 13 : 14)).toString());
            break;
          case 11:
            // Continue sets the right key flag, so the resume block below runs on this same tick.
            softRight = true;
            break;
          case 14:
            selectedOption = 46;
            showPage(14);
            break;
          case 31:
          case 8:
            // Quit and restart save the board first; with no earlier snapshot the score is zeroed
            // and all 67 entries are written.
            boolean fresh = snapshot == null;
            snapshot = board.getSnapshot();
            if (fresh) {
              snapshot[1] = 0;
            }
            saveProgress(false, false, fresh);
            if (optionIds[cursor] == 8) {
              selectedOption = currentState;
              // Quit asks first; right returns to the pause menu (not confirmed), left goes to
              // currentState.
              showMessage(getString(187), getString(1), getString(2), 8, 19, false);
            } else {
              // Restart reloads the snapshot from the saved slots and builds the level again.
              for (int index = 0; index < 59; ++index) {
                snapshot[index] = getValue(index + 30);
              }
              initBoard(null);
              playTune(board.stage >= 8 ? 2 : 1);
              state = 11;
            }
            break;
          case 34:
            showStatus(2);
            break;
          case 54:
            selectedOption = 54;
            nextState = board.savedState;
            board.setState(200);
            board.resumed = true;
            state = 11;
            break;
        }
      }
      // Resumes play: key bar, board state and tune are restored.
      if (softRight) {
        clearInput();
        setSoftKeys((board.flags & 4) != 0 ? 140 : -1, board.mode == 0 ? 19 : -1, -1, false);
        board.setState(board.savedState);
        playTune(board.stage >= 8 ? 2 : 1);
        state = 11;
        return;
      }
    } else if (state == 33) {
      // phase counts frames after the text has fully appeared; fire or 100 such frames moves on.
      if (dialog.finished) ++phase;
      dialog.update();
      if (keyFire | key5 || phase > 100) {
        phase = 0;
        keyFire = false;
        ++sceneNumber;
        // Page 1 shows label 131 followed by label 133 or 132, chosen by settings[25].
        if (sceneNumber == 1) {
          String text = new StringBuffer().append(getString(131)).append(" ").toString();
          if (getValue(25) == 0) {
            text += getString(133);
          } else {
            text += getString(132);
          }
          dialog.setText(text, left,
                  barHeight, screenWidth - (left << 1),
                  screenHeight - (barHeight << 1), 0, 1, 1, 3);
          return;
        }
        // From page 1 on, a finished page leads to the game-over check (35) with the menu as
        // return.
        if (dialog.finished) {
          returnState = 8;
          selectedOption = 42;
          showLoading = true;
          changeScreen(35);
          return;
        }
      }
    } else if (state == 40) {
      // Growing scenes hold their text for 10 frames while paint() opens the box.
      if (!((sceneNumber == 1) | (sceneNumber == 7)) && sceneNumber != 10 && sceneNumber != 15 || delay >= 10) {
        dialog.update();
      }
      updateScene();
      // Skipping jumps to the last scene of the group (6, 9 or 18) and fakes a finished fire
      // press, so the code below moves to 7, 10 or 19: from scene 3, 6 becomes 7 and the intro
      // (41) starts.
      if ((sceneNumber < 10 || sceneNumber > 14) && softLeft) {
        paintReady = false;
        if (sceneNumber <= 6) sceneNumber = 6;
        else if (sceneNumber <= 9) sceneNumber = 9;
        else if (sceneNumber >= 15) sceneNumber = 18;
        keyFire = true;
        dialog.finished = true;
      }
      if (sceneNumber == 11) {
        if (leftPressed | rightPressed) {
          clearInput();
          ++choice;
          choice &= 1;
          return;
        }
        if (key5 | keyFire) {
          if (dialog.finished) {
            // Choice 1 leads to scene 12, choice 0 to 13; the box is set up for the new text
            // without reloading the scene.
            sceneNumber = choice == 1 ? 12 : 13;
            columnY = null;
            delay = 0;
            clearInput();
            int top = 97 + screenHeight / 10;
            int height = screenHeight >> 1;
            if (top + height >= screenHeight - 10) height = screenHeight - 10 - top;
            dialog.setText(getString(145 + sceneNumber - 1), 5, top + 5,
                    screenWidth - 10, height - 10 - smallFontLineHeight, 8, 1, 1, 3);
            return;
          }
        }
      } else if (key5 | keyFire) {
        if (dialog.finished) {
          ++sceneNumber;
          if (sceneNumber == 7) {
            showLoading = true;
            changeScreen(41);
            return;
          }
          // After scene 9 the first cutscene flag (settings[23]) is cleared and the level loads.
          if (sceneNumber == 10) {
            setValue(23, 0);
            saveState();
            changeScreen(31);
            return;
          }
          if (sceneNumber == 11) {
            delay = 0;
            clearInput();
            choice = 0;
            int top = 97 + screenHeight / 10;
            int height = screenHeight >> 1;
            if (top + height >= screenHeight - 10) height = screenHeight - 10 - top;
            dialog.setText(getString(145 + sceneNumber - 1), 5, top + 5,
                    screenWidth - 10, height - 10 - smallFontLineHeight, 8, 1, 1, 3);
            return;
          }
          // Reaching 13 or 15 starts a level with story position 55 or 56; reaching 19 marks the
          // story over and shows the ending pages; other scenes reload state 40.
          if (!(sceneNumber == 13 || sceneNumber == 15)) {
            if (sceneNumber == 19) {
              setValue(25, 1);
              saveState();
              showLoading = true;
              changeScreen(33);
              return;
            }
            changeScreen(40);
            return;
          }
          setValue(24, 0);
          setValue(30, sceneNumber == 13 ? 55 : 56);
          saveState();
          changeScreen(31);
          return;
        }
      }
    } else if (state == 41) {
      // While under 150 the intro holds: at 149 it goes back to 75, so frames 75 to 149 repeat
      // until fire jumps to 150.
      if (delay < 150) {
        if (keyFire | key5) delay = 150;
        else if (delay >= 149) delay = 75;
      } else {
        // After 150, delay rises by 6 per update (this plus the tick), showing the center key past
        // 293 and going to the menu past 315, about 28 updates later.
        delay += 5;
        if (delay > 293) {
          setSoftKeys(-1, -1, 8, true);
        }
        if (delay > 315) {
          changeScreen(8);
          delay = 0;
          return;
        }
      }
    } else if (state == 32) {
      if (softLeft) {
        setValue(25, 0);
        showLoading = true;
        changeScreen(33);
        saveState();
        return;
      }
      // Particles move in scene 0 once delay passes 32 and all the time in scene 1.
      int moving;
      if ((moving = (sceneNumber == 0 && delay >= 32) |
              (sceneNumber == 1) ? 1 : 0) != 0) {
        updateSnow();
      }
      int cell = sceneImages[0].getWidth()
              + 5;
      if (moving != 0) {
        boolean allArrived = true;
        // Speeds are 8-bit fixed point: 1024 is 4 pixels a frame, and the shapes that send
        // particles away (scene 0 level 6, scene 1 level 2) use 8.
        int speed = (sceneNumber == 0 && level == 6) |
                (sceneNumber == 1 && level == 2) ? 2048 : 1024;
        for (int index = 0; index < particleX.length; ++index) {
          int px = particleX[index] >> 8, py = particleY[index] >> 8;
          // Only the first shapeCount particles must arrive for the shape to count as done.
          if (index < shapeCount)
            allArrived &= arrived[index];
          int reach = speed >> 8;
          int move;
          // Arrived particles move 1 pixel a frame around a 5-pixel square from their target
          // corner: from top-left they head right or down, depending on horizontal.
          if (arrived[index]) {
            move = 256;
            if (px <= targetX[index]) {
              if (py <= targetY[index]) {
                direction[index] = (byte) (horizontal[index] ? 1 : 2);
              } else if (py >= targetY[index] + 5) {
                direction[index] = (byte) (horizontal[index] ? 0 : 1);
              }
            } else if (px >= targetX[index] + 5) {
              if (py <= targetY[index]) {
                direction[index] = (byte) (horizontal[index] ? 2 : 3);
              } else if (py >= targetY[index] + 5) {
                direction[index] = (byte) (horizontal[index] ? 3 : 0);
              }
            }
          } else {
            // Arrival is when the particle is inside the square widened by one step; its target
            // then becomes the spot where it stopped.
            if (px >= targetX[index] - reach &&
                    px <= targetX[index] + 5 + reach &&
                    py >= targetY[index] - reach &&
                    py <= targetY[index] + 5 + reach) {
              move = 256;
              arrived[index] = true;
              targetX[index] = px;
              targetY[index] = py;
            } else {
              move = speed;
              // Travelling particles close the gap on one axis, then switch to the other.
              if (horizontal[index]) {
                if (px >= targetX[index] - reach &&
                        px <= targetX[index] + 5 + reach) {
                  horizontal[index] = false;
                } else if (px < targetX[index]) {
                  direction[index] = 1;
                } else {
                  direction[index] = 3;
                }
              } else {
                if (py >= targetY[index] - reach &&
                        py <= targetY[index] + 5 + reach) {
                  horizontal[index] = true;
                } else if (py < targetY[index]) {
                  direction[index] = 2;
                } else {
                  direction[index] = 0;
                }
              }
            }
          }
          if (direction[index] == 0) particleY[index] -= move;
          else if (direction[index] == 2) particleY[index] += move;
          else if (direction[index] == 3) particleX[index] -= move;
          else if (direction[index] == 1) particleX[index] += move;
          // frameIndex cycles through the frames stacked down the icon image, height divided by
          // width of them.
          frameIndex[index]++;
          if (frameIndex[index] >= sceneImages[0].getHeight() / sceneImages[0].getWidth())
            frameIndex[index] = 0;
        }
        if (allArrived) {
          ++phase;
          // After 11 more frames with all arrived, the next shape is assigned and delay set to
          // 360.
          if (phase > 10) {
            ++level;
            phase = 0;
            delay = 360;
            int originX = 0, originY = 0;
            int width = -cell, height = -cell;
            if (sceneNumber == 0) {
              // Level 7 ends the map: scene 1 starts with the shape image and the map pieces are
              // dropped; without the shape it goes straight to level 2.
              if (level == 7) {
                paintReady = false;
                ++sceneNumber;
                mapImage = null;
                mapPieces = null;
                if (sceneImages[5] != null) {
                  level = 0;
                  shapeCount = (sceneImages[5].getWidth() / cell + 1) *
                          (sceneImages[5].getHeight() / cell + 1);
                } else level = 2;
                paintReady = true;
                return;
              }
              // Levels 0 to 5 form the map pieces at their offsets; level 6 keeps a zero-size
              // shape, which sends every particle away.
              if (level != 6) {
                originX = mapPieceOffsets[level << 1] + textX;
                originY = mapPieceOffsets[(level << 1) +
                        1] + (screenHeight - mapImage.getHeight());
                width = mapPieces[level].getWidth();
                height = mapPieces[level].getHeight();
              }
            } else {
              // Scene 1 ends at level 3 with the ending pages.
              if (level == 3) {
                setValue(25, 0);
                saveState();
                showLoading = true;
                changeScreen(33);
                return;
              }
              if (level != 2) {
                width = sceneImages[5].getWidth();
                height = sceneImages[5].getHeight();
                originX = (screenWidth - width) >> 1;
                originY = (screenHeight - height) >> 1;
              }
            }
            // A shape W by H gets (W/cell + 1) by (H/cell + 1) particles: with cell 12 and a 30 by
            // 20 piece, 3 by 2 at 12-pixel steps.
            int columns = width / cell + 1,
                    rows = height / cell + 1;
            shapeCount = columns * rows;
            // A zero-size shape counts all particles, so the next stage waits until every one has
            // left.
            if (shapeCount == 0) shapeCount = particleX.length;
            for (int row = 0; row < rows; ++row)
              for (int column = 0; column < columns; ++column) {
                targetX[column + columns * row] = originX + (column * cell);
                targetY[column + columns * row] = originY + (row * cell);
                arrived[column + columns * row] = false;
              }
            // particles left over are sent off-screen from a random side
            for (int index = columns * rows; index < particleX.length;
                 ++index) {
              // Particles already parked off-screen stay there; the rest get a new off-screen
              // target on a random side.
              if (targetX[index] < (-cell << 1) ||
                      targetX[index] > screenWidth + (cell << 1) ||
                      targetY[index] < (-cell << 1) ||
                      targetY[index] > screenHeight + (cell << 1)) continue;
              direction[index] = (byte) (random(100) & 3);
              int distance = (cell << 1) + 1;
              distance += (random(100) & 31);
              targetX[index] = (direction[index] & 1) == 0 ? random(screenWidth) :
                      direction[index] >> 1 == 0 ? screenWidth + distance : -distance;
              targetY[index] = (direction[index] & 1) != 0 ? random(screenHeight) :
                      (direction[index]) >> 1 != 0 ? screenHeight + distance : -distance;
              arrived[index] = false;
            }
          }
        }
      }
    } else if (state == 31) {
      // Each loading phase waits for delay above 2; phase 11 waits one frame per strip tile plus
      // 15 so the strip's wipe can finish.
      int limit = 2;
      if (phase == 11) {
        limit = screenWidth / backgroundImage.getWidth();
        limit += 15;
      }
      if (delay > limit) {
        delay = 0;
        if (phase == 0) {
          if (board == null) board = new Board(this);
          snapshot = null;
          // Story mode reads the 67 saved values and takes the game type from the level of the
          // saved position; with no position the type is 2.
          if (currentState == 42) {
            if (getValue(30) != -1) {
              snapshot = new int[67];
              for (int index = 0; index < 67; ++index) {
                snapshot[index] = getValue(index + 30);
              }
              gameType = Board.levelTypes[snapshot[2 + snapshot[0]] & 255];
            } else gameType = 2;
          } else {
            // Other modes start from a fresh snapshot, keeping only entries 59 to 66 from the
            // stored slots; the type comes from settings[98].
            snapshot = new int[67];
            snapshot[0] = 1;
            snapshot[1] = 0;
            snapshot[2] = 1;
            snapshot[3] = 1;
            for (int index = 59; index < 67; ++index) {
              snapshot[index] = getValue(index + 30);
            }
            gameType = getValue(98);
          }
          images = new Image[99];
        } else if (phase == 1) {
          // The BOX image loaded on entering state 31 goes to slot 0.
          images[0] = backgroundImage;
          images[1] = loadImage("EX1");
          images[68] = loadImage("EX2");
          images[2] = loadImage("10T");
          images[3] = loadImage("ST");
          images[4] = loadImage("MR1L");
          images[5] = loadImage("MR1R");
          images[6] = loadImage("MR2L");
          images[7] = loadImage("MR2R");
          images[8] = loadImage("MR3L");
          images[9] = loadImage("MR3R");
          images[10] = loadImage("MR4L");
          images[11] = loadImage("MR4R");
        } else if (phase == 2) {
          images[13] = loadImage("MLD");
          images[12] = loadImage("MLU");
          images[14] = loadImage("MLL");
          images[15] = loadImage("MLR");
          images[44] = loadImage("LN");
          images[47] = loadImage("MGL");
          images[48] = loadImage("MGR");
          images[45] = loadImage("SUL");
          images[46] = loadImage("SUR");
          images[63] = loadImage("TRD");
        } else if (phase == 3) {
          images[16] = loadImage("TB");
          images[17] = loadImage("TBL");
          images[18] = loadImage("SD");
          images[19] = loadImage("CB");
          images[20] = loadImage("AB");
          images[21] = loadImage("NB");
          images[22] = loadImage("BV");
          images[23] = loadImage("BH");
          images[24] = loadImage("DB");
          images[25] = loadImage("FB");
          images[26] = loadImage("SB");
          images[27] = loadImage("SPB");
          images[29] = loadImage("NBM");
          images[30] = loadImage(gameType == 11 ? "MN" : "APB");
          images[31] = loadImage("APBL");
        } else if (phase == 4) {
          images[32] = loadImage("AEX");
          images[33] = loadImage("AEN");
          images[35] = loadImage("EXN");
          images[36] = loadImage("SUP");
          images[37] = loadImage("SUPL");
        } else if (phase == 5) {
          images[40] = loadImage("I1");
          images[41] = loadImage("I2");
          images[42] = loadImage("I3");
          images[43] = loadImage("I4");
        } else if (phase == 6) {
          images[49] = loadImage("GBL");
          images[50] = loadImage("GBC");
          images[51] = loadImage("GBR");
          images[56] = loadImage("GTL");
          images[55] = loadImage("GTC");
          images[54] = loadImage("GTR");
          images[57] = loadImage("GTS");
          images[52] = loadImage("GL");
          images[53] = loadImage("GR");
        } else if (phase == 7) {
          images[64] = loadImage("CUR");
          images[65] = loadImage("GUN");
          images[66] = loadImage("RB");
          images[91] = loadImage("RF");
          images[67] = loadImage("RD");
          images[69] = loadImage("EML");
          images[70] = loadImage("EMR");
          images[71] = loadImage("FI");
          images[72] = loadImage("SM");
          images[73] = loadImage("MGC");
          images[74] = loadImage("WF");
          images[75] = loadImage("WFD");
        } else if (phase == 8) {
          images[77] = loadImage(new StringBuffer().append("BB").append(level).toString());
          images[78] = loadImage("B0");
          images[85] = loadImage("B1");
          images[83] = loadImage("B2");
          images[81] = loadImage("B3");
          images[76] = loadImage("B4");
          images[87] = loadImage("B5");
        } else if (phase == 9) {
          images[88] = loadImage("ICONDEST");
          images[90] = loadImage("BOXW");
          if (gameType == 13) {
            images[94] = loadImage("B5PU");
            images[93] = loadImage("B5PL");
            images[92] = loadImage("B5B");
          }
          images[95] = loadImage("LF");
          images[96] = loadImage("B_F");
          images[97] = loadImage("B_S");
        } else if (phase == 10) {
          images[98] = loadImage("S1_R");
          fillTile = images[1];
        } else if (phase == 11) {
          // The table is complete; initBoard() hands it to the board before play starts.
          initBoard(images);
          changeScreen(11);
        }
        ++phase;
        return;
      }
    } else if (state == 1) {
      int limit = 2;
      if (phase == 11) {
        limit = screenWidth / backgroundImage.getWidth();
        limit += 15;
      }
      // Startup phases run one per 3 frames, so the loading strip in paint() has time to grow.
      if (delay > limit) {
        delay = 0;
        if (phase == 0) {
          try {
            String demoKey = midlet.getAppProperty("HO-Demo");
            // Demo unless HO-Demo holds exactly the unlock code; an exception also falls back to
            // demo.
            demoMode = demoKey == null;
            if (!demoMode) demoMode = demoKey.compareTo("DEMO_UNLOCK_CODE") != 0;
          } catch (Throwable error) {
            demoMode = true;
          }

          String languageList;
          if ((languageList = midlet.getAppProperty("HO-LangList")) != null &&
                  languageList.length() != 0) {
            // A language is dropped when HO-LangList omits its code; entry 0 also stays when the
            // list names en-US.
            for (int index = 0; index < languageCodes.length; ++index)
              if (languageList.indexOf(languageCodes[index]) == -1 &&
                      (index > 0 || languageList.indexOf("en-US") == -1))
                languageCodes[index] = null;
          }
          // When no HO-URL is set for en-GB, entry 0 switches to en-US so the buy link is looked
          // up under that code.
          if (languageCodes[0] != null) {
            String url;
            if ((url = midlet.getAppProperty(new StringBuffer().append("HO-URL-")
                    .append(languageCodes[0]).toString())) == null ||
                    url.length() == 0)
              languageCodes[0] = "en-US";
          }
          languageCodes[4] = null;
          // Never chosen (slot 1 is 0): the first available language; otherwise the one stored in
          // slot 2.
          if (getValue(1) == 0) {
            for (languageIndex = 0; languageIndex < languageCodes.length;
                 ++languageIndex)
              if (languageCodes[languageIndex] != null) break;
          } else languageIndex = getValue(2);
          newScoreRow = -1;
          selectedOption = 42;
          playerName = "A";
          for (int index = 1; index < 5; ++index) playerName += "_";
          // First run, and every run in demo, seeds the high-score table, unlock bits and
          // defaults, then clears progress.
          if (getValue(0) == 0 || demoMode) {
            setValue(0, 1);
            clearSlot(-1);
            addHighScore(500000, "ROCKET", 0);
            addHighScore(400000, "TIGER", 0);
            addHighScore(300000, "COBRA", 0);
            addHighScore(200000, "VIPER", 0);
            addHighScore(150000, "EAGLE", 0);
            addHighScore(100000, "SHARK", 0);
            setValue(26, 1);
            setValue(27, 0);
            setValue(102, 1);
            setValue(25, -1);
            resetSettings();
          }
        }
        if (phase == 1) {
          loadFonts();
        }
        if (phase == 2) loadStrings(true);
        // Layout values depend on the small font's line height, so this runs after the fonts.
        if (phase == 3) {
          optionIds = new int[16];
          setSoftKeys(-1, -1, -1, true);
          barHeight = smallFontLineHeight + 4;
          left = 16;
        }
        if (phase == 4) {
          fillTile = loadImage("EX1");
          dialog = new MenuPanel(this);
        }
        if (phase == 5) {
          tunes = new MidiPlayer[15];
          tunes[0] = loadMidi("MMENU");
          tunes[1] = loadMidi("MGAME");
          tunes[2] = loadMidi("MBOSS");
          for (int index = 1; index <= 10; ++index) {
            tunes[index + 2] = loadMidi(new StringBuffer().append("INT").append(index).toString());
          }
          tunes[13] = loadMidi("BAD1");
          tunes[14] = loadMidi("GOOD1");
        }
        // Phases 6 to 11 load nothing; they let the strip finish before the splash.
        if (phase == 12) {
          changeScreen(3);
        }
        ++phase;
        return;
      }
    } else if (state == 2) {
      if (previousLanguage != -1) updateMapEffects();
      // After a pick delay is 606 and drops by one net per update (+1 then -2), so the switching
      // text shows for 7 updates before the strings reload.
      if (completed) {
        delay -= 2;
        if (delay < 600) {
          loadStrings(false);
          // The first run goes on to the sound question; from the options a right key press is
          // faked to return.
          if (previousLanguage == -1) changeScreen(6);
          else {
            softRight = true;
            completed = false;
          }
          // Set before the check below, so the faked right key returns with the new language kept;
          // a real right key puts back the language active when the picker opened.
          previousLanguage = languageIndex;
        }
      } else {
        int previousCursor = cursor;
        moveSelection();
        // Moving the cursor shows the key texts in the language under it.
        if (previousCursor != cursor) {
          int stringIndex = optionIds[cursor] * 5 + 2;
          leftKeyText = languageTexts[stringIndex];
          if (previousLanguage != -1) rightKeyText = languageTexts[stringIndex + 1];
        }
        if (softLeft || keyFire || key5) {
          languageIndex = optionIds[cursor];
          setValue(1, 1);
          setValue(2, languageIndex);
          saveState();
          delay = 606;
          completed = true;
          centerKeyText = languageTexts[languageIndex * 5 + 4];
          leftKeyText = "";
          rightKeyText = "";
        }
      }
      if (previousLanguage != -1 && softRight) {
        if (!completed) {
          showLoading = true;
          languageIndex = previousLanguage;
          selectedOption = 2;
          changeScreen(9);
        }
      }
    } else if (state == 3) {
      loader.update();
      if (delay > 50) {
        previousLanguage = -1;
        int available = 0;
        for (int index = 0; index < languageCodes.length; ++index)
          if (languageCodes[index] != null) ++available;
        // The picker is shown only when more than one language is available.
        if (available > 1) {
          changeScreen(2);
          return;
        }
        changeScreen(6);
      }
    } else if (state == 6) {
      dialog.update();
      if (dialog.finished) {
        barShown = true;
        if (softRight | softLeft) {
          // The left key turns sound on, the right key off.
          soundOn = !(softRight | keyFire);
          showLoading = true;
          sceneNumber = 1;
          changeScreen(40);
          return;
        }
      }
    } else if (state == 7) {
      if (delay > 4) {
        changeScreen(nextState);
      }
    } else if (state == 21) {
      if (softRight) {
        softRight = false;
        showLoading = true;
        // The menu cursor returns to the story row when the table was reached from the menu or the
        // story, and to the high-score row otherwise.
        selectedOption = returnState == 8 | returnState == 42 ? 42 : state;
        newScoreRow = -1;
        changeScreen(8);
        return;
      }
    } else if (state == 29) {
      completed = editName(0);
      if (softLeft && completed) {
        softLeft = false;
        // Only the first '_' is turned into a space; getNamePart() has already cut the name after
        // it.
        playerName = replaceToken(getNamePart(0), "_", " ");
        newScoreRow = addHighScore(finalScore, playerName, 0);
        saveState();
        changeScreen(21);
      }
    } else if (state == 45) {
      updateMapEffects();
      if (delay > 12) {
        showLoading = true;
        changeScreen(8);
      }
    } else if (state == 44) {
      updateMapEffects();
      if (delay > 10) {
        showLoading = true;
        changeScreen(optionIds[cursor]);
      }
    } else if (state == 8) {
      updateMapEffects();
      // Input waits for the map to finish sliding in.
      if (delay > 50) {
        barShown = true;
        moveSelection();
        if (softLeft || keyFire || key5) {
          clearInput();
          switch (optionIds[cursor]) {
            case 9:
              break;
            case 13:
              break;
            case 14:
              selectedOption = 46;
              break;
            // Story: the map region is found from the saved position as in state 42, then
            // transition 44 lowers the ground; delay counts from 0 for it.
            case 42:
              if (getValue(25) != -1) {
                setValue(25, -1);
                saveState();
              }
              int slot = getValue(30);
              if (slot == -1) slot = 0;
              if (slot > 0) --slot;
              if (slot >= 2) --slot;
              if (slot == 54) --slot;
              level = slot / 9;
              loadGround();
              groundHeight = screenHeight / 5;
              delay = 0;
              state = 44;
              barShown = false;
              return;
            case 43:
              level = getValue(97);
              // Custom game starts on the saved level, moving to the next unlocked one in
              // settings[26].
              while ((getValue(26) & (1 << level)) == 0) {
                ++level;
                if (level < 0) level = 5;
                if (level >= 6) level = 0;
              }
              mapStep = 0;
              loadGround();
              groundHeight = (screenHeight >> 2) + 3;
              delay = 0;
              state = 44;
              barShown = false;
              return;
            case 65:
              // Buying: demo shows the buy page; the full build asks first, with left leading to
              // the buy state 65.
              if (demoMode) {
                showLoading = true;
                currentState = 8;
                changeScreen(67);
              } else {
                showMessage(getString(219), getString(1), getString(2), 65, 8, false);
              }
              return;
            case 21:
              showLoading = true;
              newScoreRow = -1;
              returnState = 21;
              changeScreen(optionIds[cursor]);
              return;
            case 22:
              currentState = 22;
              // Exit asks first: left leads to the demo page 67 or the closing page 66.
              showMessage(getString(183), getString(1), getString(2), demoMode ? 67 : 66, state, false);
              return;
            default:
              return;
          }
          showLoading = true;
          changeScreen(optionIds[cursor]);
        }
      }
    } else if (state == 42) {
      updateMapEffects();
      if (softLeft | keyFire | key5) {
        showLoading = true;
        if (mapStep == 0) {
          // Cutscene 7 plays before the first level of region 1 and cutscene 10 before step 8 of
          // region 5, each while its flag (slots 23, 24) is -1.
          if (level == 1) {
            if (getValue(23) == -1) {
              sceneNumber = 7;
              changeScreen(40);
              return;
            }
          }
        }
        if (mapStep == 8) {
          if (level == 5) {
            if (getValue(24) == -1) {
              sceneNumber = 10;
              changeScreen(40);
              return;
            }
          }
        }
        // The level loads without the loading state, as state 31 draws its own strip over the map.
        showLoading = false;
        changeScreen(31);
      } else if (softRight) {
        selectedOption = state;
        backgroundImage = loadImage("S4_B");
        state = 45;
        barShown = false;
        delay = 0;
        return;
      }
    } else if (state == 43) {
      updateMapEffects();
      dialog.update();
      moveSelection();
      if (mapStep == 0) {
        int previousLevel = level;
        // Left or right cycles the region, wrapping 5 to 0 and skipping regions whose bit in
        // settings[26] is clear.
        if (leftPressed | key4 | rightPressed | key6) {
          do {
            level += leftPressed | key4 ? -1 : 1;
            if (level < 0) level = 5;
            if (level >= 6) level = 0;
          }
          while ((getValue(26) & (1 << level)) == 0);
          clearInput();
        } else if (softLeft | keyFire | key5) {
          clearInput();
          int type;
          // Type 6 is replaced by type 5 half of the time.
          if ((type = optionIds[cursor]) == 6) {
            if (random(100) < 50) {
              type = 5;
            }
          }
          setValue(98, type);
          setValue(97, level);
          ++mapStep;
          // Types 8 and up have no options, so a faked left key starts the level on the next pass.
          if (type >= 8) {
            softLeft = true;
          } else {
            dialog.setText(getString(41));
            buildMenu();
          }
        }
        // A new region reloads its ground and rebuilds the type list; delay 256 starts the blink
        // phase with the map piece shown.
        if (previousLevel != level) {
          loadGround();
          buildMenu();
          delay = 256;
        }
      }
      if (mapStep == 1) {
        if (keyFire | key5) {
          clearInput();
          // A row counts as on when its text holds ": " and label 27; fire toggles it between
          // labels 27 and 14.
          int enabled = optionTexts[cursor].indexOf(new StringBuffer().append(": ").append(getString(27)).toString()) != -1 ? 1 : 0;
          int labelId = 0;
          switch (optionIds[cursor]) {
            case 1:
              labelId = 181;
              break;
            case 2:
              labelId = 179;
              break;
            case 8:
              labelId = 178;
              break;
            case 128:
              labelId = 180;
              break;
          }
          setItem(cursor, new StringBuffer().append(getString(labelId)).append(": ")
                  .append(getString(enabled != 0 ? 14 : 27)).toString());
        } else if (softLeft) {
          int flags = 0, bonus = 0;
          if (getValue(98) < 8) {
            for (int index = 0; index < optionTexts.length; ++index) {
              // Rows 8 and 2 start on and add their id when switched off; rows 1 and 128 add
              // theirs when on, 128 as a bonus of level + 1.
              if (((optionTexts[index].indexOf(new StringBuffer().append(": ").append(getString(27)).toString()) != -1 ? 1 : 0) ^
                      (optionIds[index] != 8 && optionIds[index] != 2 ? 0 : 1)) != 0) {
                if (optionIds[index] == 128) bonus = level + 1;
                else flags |= optionIds[index];
              }
            }
          }
          int size = 0;
          // Packs the random size into one int whose layout depends on the type; type 1, for
          // instance, puts three random values in bytes 0, 1 and 2.
          switch (getValue(98)) {
            case 1:
              size = random(5) + 256 * random(15) + 65536 * (10 + random(30));
              break;
            case 2:
              size = 16 * (6 + random(20)) + random(15);
              break;
            case 5:
            case 6:
              size = 4 + random(12) + 256 * random(Board.maxSpan / 5);
              break;
            case 7:
              size = random(15) + 16 * (random(5) + 1);
              break;
            case 3:
            case 4:
              size = random(Board.maxSpan / 5) + 256 * (5 + random(15));
              break;
            case 9:
              flags |= 32;
              size = 5;
              break;
            case 12:
              flags |= 32;
              size = 17;
              break;
            case 13:
              flags |= 32;
              size = 16;
              break;
            case 11:
              size = 17;
              break;
            case 8:
              flags |= 32;
              size = 20;
              break;
            case 10:
              size = 30;
              break;
            default:
              size = Board.baseSpan + random(Board.baseSpan);
          }
          setValue(100, bonus);
          setValue(99, flags);
          setValue(101, size);
          changeScreen(31);
        }
      }
      // Right returns to the menu through transition state 45.
      if (softRight) {
        selectedOption = state;
        backgroundImage = loadImage("S4_B");
        state = 45;
        barShown = false;
        delay = 0;
        return;
      }
    } else if (state == 9) {
      updateMapEffects();
      moveSelection();
      if (softRight) {
        showLoading = true;
        selectedOption = 9;
        changeScreen(8);
      }
      if (softLeft || keyFire || key5) {
        clearInput();
        switch (optionIds[cursor]) {
          case 36:
            // Flips settings[102], which initBoard() reads as the mirror switch.
            int enabled = getValue(102) == 0 ? 1 : 0;
            setValue(102, enabled);
            setItem(cursor, new StringBuffer().append(getString(29)).append(": ")
                    .append(getString(enabled == 1 ? 27 : 14)).toString());
            return;
          case 6:
            if (!soundOn) {
              soundOn = true;
              soundMode = 1;
              playTune(0);
            } else {
              if (soundMode == 1) {
                stopTune();
                soundMode = 1;
              }
              soundOn = false;
            }
            setValue(3, soundMode);
            saveState();
            setItem(cursor, new StringBuffer().append(getString(11)).append(": ")
                    .append(getString(soundOn ? soundMode == 1 ? 12 : 13 : 14)).toString());
            return;
          case 2:
            showLoading = true;
            changeScreen(2);
            return;
          case 35:
            currentState = state;
            selectedOption = 35;
            // Reset asks first; left leads to state 35, which clears the progress through
            // resetSettings().
            showMessage(getString(190), getString(1), getString(2), 35, state, false);
            break;
        }
        return;
      }
    } else if (state == 13 || (state >= 46 && state <= 53)) {
      dialog.update();
      if (softRight) {
        selectedOption = state;
        // From the main menu, pages return to the help list and the about page to the menu,
        // through the loading state; over the board they reopen the help list in the panel.
        if (hostScreen == 8) {
          images = null;
          showLoading = true;
          changeScreen((state == 13) ? 8 : 14);
          return;
        }
        clearInput();
        showPage(14);
      }
    } else if (state == 14) {
      if (hostScreen == 8) updateMapEffects();
      moveSelection();
      if (softLeft | keyFire | key5) {
        clearInput();
        // From the main menu the topic's id is a state loaded through changeScreen(); over the
        // board showPage() keeps the board loaded.
        if (hostScreen == 8) {
          showLoading = true;
          changeScreen(optionIds[cursor]);
        } else {
          clearInput();
          showPage(optionIds[cursor]);
        }
        return;
      }
      if (softRight) {
        selectedOption = 14;
        if (hostScreen == 8) {
          showLoading = true;
          changeScreen(8);
        } else {
          clearInput();
          showStatus(1);
        }
        return;
      }
    } else if (state == 67) {
      dialog.update();
      // The right key, or 250 frames when not reached from the menu, leaves to the menu or the
      // closing page.
      if (softRight || (currentState != 8 && delay > 250)) {
        selectedOption = 65;
        showLoading = true;
        changeScreen(currentState == 8 ? 8 : 66);
        return;
      }
      if (softLeft) {
        clearInput();
        if (hasPurchaseSetup()) {
          changeScreen(65);
          return;
        }
      }
    } else if (state == 66) {
      dialog.update();
      // In demo keys are ignored for the first 50 frames; the page closes after 50 frames in demo
      // and 125 in the full build.
      if (!demoMode || delay > 50) {
        if ((softRight && hasPurchaseSetup()) || delay > (demoMode ? 50 : 125)) {
          changeScreen(22);
          return;
        }
        if (softLeft) {
          clearInput();
          if (hasPurchaseSetup()) {
            changeScreen(65);
          }
        }
      }
    } else if (state == 30) {
      // confirmed chooses between going to cancelState through changeScreen() and just restoring
      // the state kept loaded below.
      if (softRight && cancelState != -1) {
        if (confirmed) {
          if (confirmState == 42) returnState = 8;
          showLoading = true;
          changeScreen(cancelState);
          return;
        }
        clearInput();
        setSoftKeys(savedLeftKey, savedRightKey, savedCenterKey, savedAnimating);
        state = cancelState;
        return;
      } else if (softLeft && confirmState != -1) {
        showLoading = true;
        // Left on the continue question becomes 35 too, but keeps returnState 42, so the story
        // position survives the reset.
        if (confirmState == 42) confirmState = 35;
        changeScreen(confirmState);
        return;
      }
    }
  }


  /**
   * Draws the background of the menus and dialogs, then an optional title; over the board it draws
   * the board and its row instead.
   */
  private void drawScrollingTitle(Graphics g, String s)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    if (state == 19 || state == 34 || (state == 30 && cancelState == 19) || (state == 14 && hostScreen == 11))
    {
      board.draw(g);
      board.drawBoardRow(g, board.scrollX - (Board.arrowShake << 2), board.areaX, board.areaY, board.areaWidth, board.areaHeight, board.areaRotation);
    }
    else if (settings[25] == 0 && columnLength != null && state != 40)
    {
      AnimatedSprite.fillGradient(g, 0, 0, screenWidth, screenHeight, 0x28116b, 0x22114b, true);
      drawSnow(g);
    }
    else
      AnimatedSprite.fillGradient(g, 0, 0, screenWidth, screenHeight, 0x101148, 0x66aa66, true);

    // Callers pass the literal "" for no title; it is compared by reference.
    if (s == "")
      return;

    int textWidth = stringWidth(s, 1, true);
    int titleX = 0;
    int cx = 3;
    int cy = 4;
    int w = screenWidth - (cx * 2);
    // A title wider than the space ping-pongs: with w 122 and width 150 it moves 2 pixels per tick
    // from 0 to past -29, then back to 0, pausing scrollDelay ticks at each end.
    if (textWidth > w)
    {
      // scroll the string back and forth
      if (scrollTicks++ > scrollDelay)
      {
        scrollOffset -= scrollStep;
        if ((scrollStep > 0 && scrollOffset < -(textWidth - w + 1)) || (scrollStep < 0 && scrollOffset > 0))
        {
          scrollStep = -scrollStep;
          scrollTicks = 0;
        }
      }
      // The title is cut to the characters from the scroll offset on and drawn where the first of
      // them starts.
      titleX = clippedTextX(s, scrollOffset, 1, 0);
      titleX += cx;
      s = clipText(s, scrollOffset, 1, 0, w);
    }
    else
      titleX = cx + ((w - textWidth) >> 1);
    drawBitmapString(g, s, titleX, cy, 1, 0, 0, 0, 0);
  }


  /**
   * Keys are read here in paint: up and down move the first row shown and are then cleared.
   */
  private void drawHighScores(Graphics g, int page)
  {
    g.setClip(0, 0, screenWidth, screenHeight);

    // The header band is 60/320 of the screen height, at least both font heights plus 4.
    int titleHeight = (60 * screenHeight) / 320;
    if (titleHeight < smallFontLineHeight + largeFontLineHeight)
      titleHeight = smallFontLineHeight + largeFontLineHeight + 4;
    int dy = 4 + smallFontLineHeight;
    int bottom = screenHeight - 50;
    String s = labels[9];
    int w = stringWidth(s, 1, true);
    drawBitmapString(g, s, 0, smallFontLineHeight, 1, 0, 1, screenWidth - w, 0);

    int top = titleHeight + largeFontLineHeight;
    g.setClip(0, 30, screenWidth, screenHeight);
    int x = (screenWidth - 132) >> 1;

    // up scroll indicator
    if (firstScoreRow > 0)
    {
      if (upPressed)
      {
        upPressed = false;
        firstScoreRow--;
      }
      drawBitmapString(g, "{", 0, top, 0, 20, 1, screenWidth - stringWidth("{", 0, false), 0);
    }

    top += dy;
    x += 4;
    // jump back by one visible page
    if (firstScoreRow > 0 && scrollToNewScore)
    {
      scrollToNewScore = false;
      int index = (bottom - top) / dy;
      firstScoreRow -= index;
      if (firstScoreRow < 0)
        firstScoreRow = 0;
    }

    int i;
    for (i = firstScoreRow; i < 6; i++)
    {
      // A score of 0 ends the table; i goes to 6 so no down marker is drawn.
      if (getHighScore(i, 0) == 0)
      {
        i = 6;
        break;
      }

      String str = (i + 1) + ".";
      drawBitmapString(g, str, x + 10 - stringWidth(str, 1, false), top, 1, 16, 0, 0, 0);

      if (newScoreRow == i)
      {
        // The new row shows for 3 frames of every 8.
        if ((delay & 0x7) < 3) // flash
          drawBitmapString(g, getPageLabel(i, 0), x + 12, top, 1, 20, 0, 0, 0);
      }
      else
        drawBitmapString(g, getPageLabel(i, 0), x + 12, top, 1, 16, 0, 0, 0);

      str = "" + getHighScore(i, 0);
      drawBitmapString(g, str, screenWidth - x - stringWidth(str, 1, false), top, 1, 16, 0, 0, 0);

      top += dy;
      if (top >= bottom)
        break;
    }

    // down scroll indicator
    if (++i < 6)
    {
      if (downPressed)
      {
        downPressed = false;
        firstScoreRow++;
      }
      drawBitmapString(g, "}", 0, top, 0, 20, 1, screenWidth - stringWidth("}", 0, false), 0);
    }
  }


  /**
   * Streaks are vertical lines columnLength pixels long, y in 8-bit fixed point; those entirely
   * above the top are skipped.
   */
  private void drawSnow(Graphics g)
  {
    if (columnLength == null)
      return;

    g.setColor(0xffffff);
    for (int i = 0; i < columnLength.length; i++)
    {
      if (columnY[i] <= -(columnLength[i] << 8))
        continue;

      g.fillRect(columnX[i], columnY[i] >> 8, 1, columnLength[i]);
    }
  }


  /**
   * Streaks move up; once a streak's top is a quarter screen plus its length above the top, it
   * respawns below the screen with a new speed, x and length.
   */
  private void updateSnow()
  {
    for (int i = 0; i < columnLength.length; i++)
    {
      if (columnY[i] < -(screenHeight << 6) - (columnLength[i] << 8))
      {
        columnY[i] = (screenHeight + 1 + (random(screenHeight << 1))) << 8;
        // Base speed 5 to 20, shifted by 7: 5 gives 640, 2.5 pixels a frame, plus delay*4/256 so
        // streaks speed up as the screen stays open.
        columnSpeed[i] = (random(1000) & 0x0f) + 5;
        columnSpeed[i] <<= 7;
        columnX[i] = random(screenWidth - 2) + 1;
        columnLength[i] = (random(screenHeight >> 1)) + 10;
      }
      else
        columnY[i] -= columnSpeed[i] + (delay << 2);
    }
  }


  /**
   * The picture is drawn in the fixed area y 20, height 77 given by paint().
   */
  private void drawScene(Graphics g, int y, int h)
  {
    // these scenes open up vertically over the first frames
    if (sceneNumber == 1 || sceneNumber == 7 || sceneNumber == 10 || sceneNumber == 15)
    {
      // Scenes 1, 7, 10 and 15 open over 8 frames, centered: at delay 4 the height is 38 and y is
      // 39.
      int opened = (delay > 8)? 8: delay;
      h = opened * 77;
      h >>= 3;
      opened = 20 + ((77 - h) >> 1);
      y = opened;
    }

    g.setClip(0, y, screenWidth, h);
    int x = (screenWidth - sceneImages[0].getWidth()) >> 1;
    int imgY = y + ((h - sceneImages[0].getHeight()) >> 1);
    if (sceneNumber == 1 || sceneNumber == 18)
    {
      int i;
      g.drawImage(sceneImages[0], x, imgY, Graphics.TOP | Graphics.LEFT);

      for (i = 0; i < columnX.length; i++)
        g.drawImage(sceneImages[1], columnX[i], y + columnY[i], Graphics.TOP | Graphics.LEFT);

      // The sprite slides in from the right over 24 frames, then bobs.
      i = 24 - delay;
      if (i < 0)
        i = 0;
      int x2 = ((sceneImages[3].getWidth() * i) >> 4);
      x2 = screenWidth + x2 - sceneImages[3].getWidth();
      int y2 = y + ((h - sceneImages[3].getHeight()) >> 1) + (waveOffset(delay << 5) >> 6);
      g.drawImage(sceneImages[3], x2, y2, Graphics.TOP | Graphics.LEFT);
      if (delay > 30)
      {
        if (random(100) < 20)
          g.drawImage(sceneImages[2], x2 - sceneImages[2].getWidth() + (3), y2 + ((sceneImages[3].getHeight() - sceneImages[2].getHeight()) * 3 >> 2), Graphics.TOP | Graphics.LEFT);
      }
    }
    if (sceneNumber == 2 || sceneNumber == 17)
    {
      int i;
      int w = sceneImages[0].getHeight();
      // The background scrolls its own height every few frames; scene 17 scrolls the other way,
      // drawing a second copy to fill the gap.
      int step = ((delay << 4) % w);
      step *= (sceneNumber == 17) ? -1 : 1;
      g.drawImage(sceneImages[0], x, imgY - step, Graphics.TOP | Graphics.LEFT);
      g.drawImage(sceneImages[0], x, imgY - step + (sceneNumber == 17 ? -1 : 1) * w, Graphics.TOP | Graphics.LEFT);

      i = 42 - delay;
      if (i < 0)
        i = 0;
      int sy = h - sceneImages[3].getHeight();
      sy >>= 1;
      // The ship slides over 42 frames, down in scene 2 and up in scene 17; after 60 frames it
      // shakes, at times before 80 and always after.
      int y2 = (((sy + sceneImages[3].getHeight()) * i) >> 5);
      y2 = y + sy - (sceneNumber == 17 ? -1 : 1) * y2 + (sceneNumber == 17 ? (h - sceneImages[3].getHeight()) : 0);
      int x2 = (screenWidth - sceneImages[3].getWidth()) >> 1;
      if (delay > 60 && (random(100) < 20 | delay > 80))
      {
        // shake
        g.drawImage(sceneImages[3], x2 + random(12) - 6, y2 + random(12) - 6, Graphics.TOP | Graphics.LEFT);
        int xStar = x2 - ((sceneImages[2].getWidth() - sceneImages[3].getWidth()) / 3);
        g.drawImage(sceneImages[2], xStar + random(10) - 5, y2 + random(10) - 5, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.drawImage(sceneImages[3], x2, y2 + (waveOffset(delay << 3) >> 6), Graphics.TOP | Graphics.LEFT);
      }

      for (i = 0; i < columnX.length; i++)
      {
        int k = sceneImages[1].getWidth() / 6;
        int rayX = columnX[i];
        int rayY = y + columnY[i];
        // Each ray is clipped to one sixth of the strip and shifted to show the frame in
        // columnLength.
        g.setClip(rayX, y, k, h);
        g.drawImage(sceneImages[1], rayX - columnLength[i] * k, rayY, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (sceneNumber == 3)
    {
      g.drawImage(sceneImages[0], x, imgY, Graphics.TOP | Graphics.LEFT);

      int i = 42 - delay;
      if (i < 0)
        i = 0;
      // The ship rises from below over 42 frames.
      imgY = y + h - sceneImages[1].getHeight() + ((h * i) >> 5);
      x = (screenWidth - sceneImages[1].getWidth()) >> 1;
      g.drawImage(sceneImages[1], x, imgY, Graphics.TOP | Graphics.LEFT);

      if (delay > 40)
      {
        if (random(100) < 8)
          g.drawImage(sceneImages[3], x + 43, imgY + 23, Graphics.TOP | Graphics.LEFT);
      }

      if (delay > 50)
      {
        // The sprite strip holds 4 frames stacked vertically; columnLength[0] picks one.
        int rowHeight = (sceneImages[2].getHeight() >> 2);
        x += columnX[0] + (sceneImages[1].getWidth() / 3);
        imgY += columnY[0] - (6);
        if (imgY < (y + 3))
          imgY = (y + 3);
        g.setClip(x, imgY, sceneImages[2].getWidth(), rowHeight);
        g.drawImage(sceneImages[2], x, imgY - columnLength[0] * rowHeight, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (sceneNumber == 4 || sceneNumber == 14 || sceneNumber == 15)
    {
      g.setColor(0x28116b);
      g.fillRect(0, y, screenWidth, h);

      // The picture slides down from above over 34 frames on a plain fill.
      int i = 34 - delay;
      if (i < 0)
        i = 0;
      int shift = sceneImages[0].getHeight() * i >> 5;
      g.drawImage(sceneImages[0], x, y - shift, Graphics.TOP | Graphics.LEFT);
    }
    if (sceneNumber == 5)
    {
      int i;
      g.drawImage(sceneImages[0], x, imgY, Graphics.TOP | Graphics.LEFT);

      for (i = 0; i < columnX.length; i++)
        g.drawImage(sceneImages[2], columnX[i], y + columnY[i], Graphics.TOP | Graphics.LEFT);

      i = 24 - delay;
      if (i < 0)
        i = 0;
      // The sprite slides in from the left over 24 frames.
      int x2 = -(sceneImages[3].getWidth() * i) >> 4;
      int y2 = y + (h - sceneImages[3].getHeight()) / 2 + (waveOffset(delay << 5) >> 6);
      g.drawImage(sceneImages[3], x2, y2, Graphics.TOP | Graphics.LEFT);
      if (delay > 30 && random(100) < 20)
      {
        int x3 = x2 + (sceneImages[3].getWidth() - sceneImages[3].getWidth() / 10);
        int y3 = y2 + ((sceneImages[3].getHeight() - sceneImages[1].getHeight()) >> 1);
        g.drawImage(sceneImages[1], x3, y3, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (sceneNumber == 6)
    {
      g.setColor(0x3b3a3f);
      g.fillRect(0, y, screenWidth, h);

      // Three layers slide in over 32, 38 and 32 frames, two of them bobbing.
      int i = 32 - delay;
      if (i < 0)
        i = 0;
      int y2 = y - ((sceneImages[0].getHeight() * i) >> 5) + ((waveOffset(delay << 4) * ((h - sceneImages[0].getHeight()) >> 1)) >> 8)
          - ((sceneImages[0].getHeight() - h) >> 1);
      g.drawImage(sceneImages[0], x, y2, Graphics.TOP | Graphics.LEFT);

      i = 38 - delay;
      if (i < 0)
        i = 0;
      y2 = y + ((sceneImages[3].getHeight() * i) >> 5) + (waveOffset(delay << 6) >> 6);
      g.drawImage(sceneImages[3], (screenWidth - sceneImages[3].getWidth()) / 2, y2, Graphics.TOP | Graphics.LEFT);

      i = 32 - delay;
      if (i < 0)
        i = 0;
      y2 = y + ((sceneImages[2].getHeight() * i) >> 5);
      g.drawImage(sceneImages[2], (screenWidth - sceneImages[2].getWidth()) >> 1, y2, Graphics.TOP | Graphics.LEFT);
    }

    // vertical bobbing during the first frames
    int bob = delay < 30 ? waveOffset(delay << 5) >> 6 : 0;
    // Scenes 7 to 9 share the picture drawn here.
    if (sceneNumber >= 7 && sceneNumber <= 9)
      g.drawImage(sceneImages[0], x, imgY, Graphics.TOP | Graphics.LEFT);

    if (sceneNumber == 7)
    {
      int k = (delay > 24) ? 24 : delay;
      x = ((sceneImages[1].getWidth() * k) >> 5) - sceneImages[1].getWidth();
      imgY = y + ((h - sceneImages[1].getHeight()) >> 1) + bob;
      g.drawImage(sceneImages[1], x, imgY, Graphics.TOP | Graphics.LEFT);
    }
    if (sceneNumber == 8)
    {
      int k = 24 - delay;
      if (k < 0)
        k = 0;
      imgY = y + (h - sceneImages[1].getHeight()) + ((h * k) >> 5) + bob;
      x = (screenWidth - sceneImages[1].getWidth()) >> 1;
      g.drawImage(sceneImages[1], x, imgY, Graphics.TOP | Graphics.LEFT);

      if (delay > 40)
      {
        if (random(100) < 8)
          g.drawImage(sceneImages[2], x + 43, imgY + 23, Graphics.TOP | Graphics.LEFT);
      }

      int rect;
      if (delay > 40)
        rect = 40;
      else
        rect = delay;
      // Black side bars close from half the screen to a quarter over 40 frames.
      rect = (screenWidth >> 1) - (((screenWidth >> 2) * rect) / 40);
      g.setColor(0x000000);
      g.fillRect(0, y, rect, h);
      g.fillRect(screenWidth - rect, y, rect, h);
    }
    if (sceneNumber == 9)
    {
      int k = (delay > 30) ? 30 : delay;
      x = ((sceneImages[1].getWidth() * k) >> 5) - sceneImages[1].getWidth();
      imgY = y + ((h - sceneImages[1].getHeight()) >> 1) + bob;
      g.drawImage(sceneImages[1], x, imgY, Graphics.TOP | Graphics.LEFT);
    }
    if ((sceneNumber == 7 || sceneNumber == 9) && delay > 36)
    {
      int k = (sceneImages[2].getHeight() >> 2);
      x += columnX[0] + (sceneImages[1].getWidth() >> 1);
      imgY += columnY[0] + (sceneImages[1].getWidth() / 11);
      if (imgY < (y + 3))
        imgY = (y + 3);
      g.setClip(x, imgY, sceneImages[2].getWidth(), k);
      g.drawImage(sceneImages[2], x, imgY - columnLength[0] * k, Graphics.TOP | Graphics.LEFT);
    }
    if (sceneNumber == 10 || sceneNumber == 11 || sceneNumber == 12 || sceneNumber == 13 || sceneNumber == 16)
    {
      g.drawImage(sceneImages[0], x, imgY, Graphics.TOP | Graphics.LEFT);

      if (delay > 10)
      {
        x += 66;
        if (random(100) < 20)
          g.drawImage(sceneImages[1], x, imgY, Graphics.TOP | Graphics.LEFT);
      }

      if (creatureTimer < 0 && creatureImage != null)
      {
        // The creature strip holds 4 frames; frame -1 shows the first two at double width, frame 1
        // is offset 2 frames and frame 2 offset 3.
        int frameWidth = (creatureImage.getWidth() >> 2);
        if (creatureFrame == -1)
          frameWidth <<= 1;
        g.setClip(creatureX, y + creatureY, frameWidth, creatureImage.getHeight());
        g.drawImage(creatureImage, creatureX - ((creatureFrame + 1) * frameWidth), y + creatureY, Graphics.TOP | Graphics.LEFT);
      }
    }
    // The frame is a light outline over three black ones, drawn last over the picture.
    g.setClip(0, y, screenWidth, h);
    g.setColor(0xe7da9b);
    g.drawRect(0, y, screenWidth - 1, h - 1);
    g.setColor(0x000000);
    g.drawRect(1, y + 1, screenWidth - 3, h - 3);
    g.drawRect(2, y + 2, screenWidth - 5, h - 5);
    g.drawRect(3, y + 3, screenWidth - 7, h - 7);
  }


	/**
	 * Advances the sprites that drawScene() reads; it must run on the same scene number the
	 * sprites were set up for.
	 */
	private void updateScene() {
		if (sceneNumber == 1 || sceneNumber == 18) {
			for (int i = 0; i < columnX.length; i++) {
				columnX[i] += columnSpeed[i];
				// Sprites leaving on the right come back from the left at a new height and speed.
				if (columnX[i] > screenWidth) {
					columnX[i] = -sceneImages[1].getWidth();
					columnY[i] = random(sceneImages[0].getHeight() - 10 - sceneImages[1].getHeight());
					columnSpeed[i] = 8 + random(12);
				}
			}
		}
		if (sceneNumber == 2 || sceneNumber == 17) {
			for (int i = 0; i < columnX.length; i++) {
				columnY[i] += (sceneNumber == 17 ? -1 : 1) * columnSpeed[i];
				// Rays that leave the picture come back from the opposite edge with a new speed,
				// side and frame.
				if ((sceneNumber == 17 && columnY[i] > sceneImages[0].getHeight() + sceneImages[1].getHeight())
						|| ((sceneNumber == 2) && columnY[i] < -sceneImages[1].getHeight())) {
					columnSpeed[i] = -8 - random(6);
					columnX[i] = random(sceneImages[0].getWidth() >> 4);
					if (i < columnX.length / 2)
						columnX[i] = sceneImages[0].getWidth() - columnX[i] - sceneImages[1].getWidth() / 6;
					columnY[i] = (sceneNumber == 17) ? -sceneImages[1].getHeight() : sceneImages[0].getHeight();
					columnLength[i] = random(6);
				}
			}
		}
		if (sceneNumber == 5) {
			for (int i = 0; i < columnX.length; i++) {
				columnX[i] += columnSpeed[i];
				columnY[i] -= columnSpeed[i] >> 1;
				if (columnX[i] > screenWidth) {
					columnX[i] = (random(sceneImages[0].getWidth()) - sceneImages[0].getWidth() / 2);
					columnY[i] = sceneImages[0].getHeight() + random(sceneImages[0].getHeight() - 10 - sceneImages[2].getHeight());
					columnSpeed[i] = 4 + random(6);
				}
			}
		}
		if (sceneNumber == 3 || sceneNumber == 7 || sceneNumber == 9) {
			// The single sprite keeps its place and frame until its timer runs out, then takes a
			// new random spot and frame.
			columnSpeed[0]--;
			if (columnSpeed[0] < 0) {
				columnSpeed[0] = 3 + random(5);
				columnX[0] = random(1000) & 31;
				columnY[0] = random(1000) % 10;
				columnLength[0] = random(1000) & 3;
			}
		}

		if (creatureImage != null && (sceneNumber == 10 || sceneNumber == 11 || sceneNumber == 12 || sceneNumber == 13
				|| sceneNumber == 16)) {
			creatureTimer--;
			// The creature appears on the left or the right, in an area of 25 by 35 or 60 by 20
			// pixels.
			if (creatureTimer < -15) {
				creatureTimer = 20 + random(35);
				int rangeX, rangeY;
				if ((random(1000) & 1) == 0) {
					creatureX = 5;
					rangeX = 25;
					rangeY = 35;
				} else {
					rangeX = 60;
					rangeY = 20;
					creatureX = screenWidth - 60 - 5;
				}
				creatureX += random(rangeX - 5 - (creatureImage.getWidth() >> 2));
				creatureY = random(rangeY - creatureImage.getHeight());
				creatureFrame = random(1000) % 3;
				if (creatureFrame == 0)
					creatureFrame = -1;
			}
		}
	}


	/**
	 * Draws the map with its pieces and effects. Mode 0 fixes it in place; 1 centers it; 2 follows
	 * the story region; 3 shows only the current region; 4 draws the pieces the particles form.
	 */
	private void drawMap(Graphics graphics, int x, int y, int mode) {
		// Before the custom screens exist and while settings[25] is 0, only the streaks are drawn.
		if (state != 43 && currentState != 43 && state != 32 && super.settings[25] == 0) {
			drawSnow(graphics);
			return;
		}
		if (mode != 0 && mode != 4) {
			int width = (mapImage.getWidth());
			int height = (mapImage.getHeight());
			if (mode == 1) {

				x = screenWidth - width >> 1;

			} else {
				// Mode 2 shifts the map so the current region is on screen; y is kept from going
				// above the ground line.
				if (level == 0) {
					y = 0;
				}
				if (level == 1) {
					x = screenWidth - width;
					y = (-height >> 4);
				}
				if (level == 2) {
					x = screenWidth - width + ((width) >> 4);

				}
				if (level == 3) {
					x = (-width >> 4);

				}
				if (level == 4) {
					x = 0;
					y = (-height >> 2);
				}
				if (level == 5) {
					y = (-height) >> 2;
				}
				int minY = screenHeight - groundHeight - height;
				if (y < minY) {
					y = minY;
				}
				if (width <= screenWidth) {
					x = screenWidth - width >> 1;
				}
			}
			// ease the drawn position towards the target position
			textX = (textX * 12 + (x << 2)) >> 4;
			x = textX;
			textY = (textY * 12 + (y << 2)) >> 4;
			y = textY;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);

		if (mode == 2 || mode == 3 || (mode == 4 && level < 1)) {
			graphics.drawImage(mapImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (mapPieces != null) {
			if (mode != 3) {
				int last = level;
				// The current region's piece is left out for 8 frames of every 16, so it blinks.
				if ((delay & 15) >= 8) {
					last--;
				}
				if (mode != 2) {
					last = 5;
				}
				int first;
				// Mode 4 starts at the current level; its piece is left out 2 frames in 4 while
				// level is 0 or once two thirds of the shape's particles have arrived.
				if (mode == 4) {
					first = level;
					int budget = shapeCount * 2 / 3;
					for (int k = 0; k < shapeCount; k++) {
						if (budget <= 0) {
							break;
						}
						if (arrived[k]) {
							budget--;
						}
					}
					if ((delay & 3) >= 2) {
						if (first == 0 || (budget == 0 && first >= 1)) {
							first++;

						}

					}
				} else {
					first = 0;
				}
				for (int f = first; f <= last; f++) {

					int ox = mapPieceOffsets[f << 1];
					int oy = mapPieceOffsets[(f << 1) + 1];
					graphics.drawImage(mapPieces[f], ox + x, oy + y, Graphics.TOP | Graphics.LEFT);

					// The picture over piece 0 slides up by delay/10 of its height in state 44,
					// back down in 45, and stays in place in mode 0.
					if (f == 0 && (mode == 0 || state == 45 || state == 44)) {
						int shift;
						if (mode == 0) {
							shift = 0;
						} else {
							int frac;
							if (state == 45) {
								frac = 10 - delay;
							} else {
								frac = delay;
							}
							if (frac < 0) {
								frac = 0;
							}
							int scaled = frac * (backgroundImage.getHeight());
							shift = (scaled) / 10;
						}
						graphics.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, -shift, Graphics.TOP | Graphics.LEFT);
					}
				}

			} else {
				// Mode 3 draws only the current region's piece, blinking, with the same picture
				// sliding up in state 44.
				if ((delay & 15) < 8) {
					int ox = mapPieceOffsets[level << 1];
					int oy = mapPieceOffsets[(level << 1) + 1];
					graphics.drawImage(mapPieces[level], ox + x, oy + y, Graphics.TOP | Graphics.LEFT);
					if (state == 44) {
						int shiftY = (delay * (backgroundImage.getHeight())) / 10;
						graphics.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, -shiftY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		if (mode == 4) {
			return;
		}
		// Region effects are drawn everywhere in modes 0 and 1, in mode 2 for regions already
		// passed, and blinking for the current region.
		if ((level == 0 && (delay & 15) < 8) || mode <= 1 || (mode == 2 && level > 0)) {
			if (random(100) < 5 && bottomCap != null && flyerImageB != null) {
				graphics.drawImage((random(100) < 50 ? bottomCap : flyerImageB),
						x + 95 + random(70), y + 48 + random(15), Graphics.TOP | Graphics.LEFT);
			}

		}
		if ((level == 5 && (delay & 15) < 8) || mode <= 1 || (mode == 2 && level > 5)) {

			if (creatureTimer < 0 && creatureImage != null) {

				int cx = x + creatureX;
				int cy = y + creatureY;

				int cw = creatureImage.getWidth() >> 2;
				if (creatureFrame == -1) {
					cw <<= 1;
				}
				graphics.setClip(cx, cy, cw, creatureImage.getHeight());
				graphics.drawImage(creatureImage, cx - ((creatureFrame + 1) * cw), cy, Graphics.TOP | Graphics.LEFT);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The sparkle and ten random dots of region 4; the dots change place each frame.
		if ((level == 4 && (delay & 15) < 8) || mode <= 1 || (mode == 2 && level > 4)) {
			if (sparkleTimer > 0 && flashImage != null) {
				graphics.drawImage(flashImage, flashX + x, flashY + y, Graphics.TOP | Graphics.LEFT);
			}

			graphics.setColor(15606034);
			for (int i = 0; i < 10; i++) {
				graphics.fillRect(60 + random(26) + x, 103 + random(8) + y, 1, 1);

			}
		}
		if ((level == 3 && (delay & 15) < 8) || mode <= 1 || (mode == 2 && level > 3)) {
			graphics.setColor(11069938);
			for (int i = 0; i < 50; i++) {
				graphics.fillRect(39 + random(66) + x, 208 + random(10) + y, 1, 1);

			}
		}
		if ((level == 2 && (delay & 15) < 8) || mode <= 1 || (mode == 2 && level > 2)) {
			graphics.setColor(16047118);
			graphics.fillRect(227 + random(10) + x, 160 + random(10) + y, 1, 1);
			graphics.fillRect(227 + random(10) + x, 160 + random(10) + y, 1, 1);
			graphics.fillRect(227 + random(10) + x, 160 + random(10) + y, 1, 1);
		}

	}


	// tiles the ground image below the given y and draws a white line on top of it
	private void drawGround(Graphics graphics, int x, int y) {
		// Tiles the ground image across and down from y, clipped to groundHeight, stepping down by
		// the image width.
		int groundY = y;
		graphics.setClip(0, y, screenWidth, groundHeight);

		while (y < screenHeight) {
			while (x < screenWidth) {
				graphics.drawImage(groundImage, x, y, Graphics.TOP | Graphics.LEFT);
				x += groundImage.getWidth();
			}
			x = 0;
			y += groundImage.getWidth();
		}

		graphics.setColor(16777215);
		graphics.fillRect(0, groundY, screenWidth, 1);
	}


    public final void paint(Graphics g)
    {
        // Each branch draws a whole screen; the key bar is drawn last over all of them.
        g.setClip(0, 0, screenWidth, screenHeight);

        if (state == 11)
        {
            if (board != null)
            {
                board.paint(g);
            }
        }
        else if (state == 34)
        {
            drawScrollingTitle(g, "");

            // The panel content is drawn only when the board row call returns 0 or more.
            if (board.drawBoardRow(g, board.scrollX - (Board.arrowShake << 2), board.areaX, board.areaY,
                    board.areaWidth, board.areaHeight, board.areaRotation) >= 0)
            {
                drawString(g, labels[185], textX, textY, 1, 0, 0, 0, 0);

                int tileX = labelX;
                int tileY = labelY;

                // Counts are centered on the tile cells and placed right of them.
                int countOffsetY = (Board.cellHeight - largeFontLineHeight) >> 1;

                int countOffsetX = Board.cellWidth + Board.cellGap;

                for (int i = 0; i < 5; i++)
                {
                    board.tiles.drawTile(g, tileX, tileY, Board.cellWidth, Board.cellHeight, board.tileImages[0], i, 0,
                            board.areaX, board.areaY, board.areaWidth, board.areaHeight, board.areaRotation);

                    // A finished kind shows "75!", blinking for 8 frames of every 16.
                    if (tilesCollected[i] < 75)
                    {
                        drawString(g, tilesCollected[i] + "/" + 75, tileX + countOffsetX, tileY + countOffsetY,
                                1, 0, 0, 0, 0);
                    }
                    else if ((delay & 15) < 8)
                    {
                        drawString(g, "75!", tileX + countOffsetX, tileY + countOffsetY, 1, 0, 0, 0, 0);
                    }

                    // two columns: the third entry ends the first column
                    if (i == 2)
                    {
                        tileX += barWidth;
                        tileY = labelY;
                    }
                    else
                    {
                        tileY += areaHeight;
                    }
                }

                if (markerImage != null)
                {
                    board.tiles.drawTile(g, tileX, tileY, Board.cellWidth, Board.cellHeight, markerImage, 0, 0,
                            board.areaX, board.areaY, board.areaWidth, board.areaHeight, board.areaRotation);
                }

                drawString(g, "X " + lives, tileX + countOffsetX, tileY + countOffsetY, 1, 0, 0, 0, 0);
            }
        }
        else if (state == 19 || (state == 14 && hostScreen == 11))
        {
            drawScrollingTitle(g, "");

            if (board.drawBoardRow(g, board.scrollX - (Board.arrowShake << 2), board.areaX, board.areaY,
                    board.areaWidth, board.areaHeight, board.areaRotation) >= 0)
            {
                drawString(g, labels[state == 19 ? 6 : 15], textX, textY, 1, 0, 0, 0, 0);
                paintOptions(g);
            }
        }
        else if (state == 33)
        {
            AnimatedSprite.fillGradient(g, 0, 0, screenWidth, screenHeight, 2625899, 2232651, true);

            if (settings[25] == 0)
            {
                drawSnow(g);
            }
            else
            {
                g.drawImage(mapImage, (screenWidth - mapImage.getWidth()) >> 1,
                        screenHeight - mapImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }

            dialog.paint(g);

            // The continue label blinks 8 frames of every 16.
            if ((delay & 15) < 8)
            {
                String continueText = labels[80];
                drawBitmapString(g, continueText, (screenWidth - stringWidth(continueText, 1, false)) >> 1,
                        screenHeight - barHeight + ((barHeight - smallFontLineHeight) >> 1), 1, 8, 0, 0, 0);
            }
        }
        else if (state == 40)
        {
            drawScrollingTitle(g, "");

            // The picture area is fixed at y 20, height 77; the box below starts at 97.
            drawScene(g, 20, 77);

            int drawBoxY = 97 + screenHeight / 10;
            int drawBoxHeight = screenHeight >> 1;

            if (drawBoxY + drawBoxHeight >= screenHeight - 10)
            {
                drawBoxHeight = screenHeight - 10 - drawBoxY;
            }

            boolean growing = sceneNumber == 1 || sceneNumber == 7 || sceneNumber == 10 || sceneNumber == 15;

            // the box opens vertically over the first eight frames
            if (growing)
            {
                // The box grows from its middle over 8 frames, like the picture.
                int openFrames = (delay < 8 ? delay : 8);
                drawBoxY += drawBoxHeight - ((drawBoxHeight * openFrames) >> 3) >> 1;
                drawBoxHeight = (drawBoxHeight * openFrames) >> 3;
            }

            g.setClip(0, drawBoxY, screenWidth, drawBoxHeight);
            AnimatedSprite.fillGradient(g, 0, drawBoxY, screenWidth, drawBoxHeight, 1053000, 2245686, true);
            g.setColor(15194779);
            g.drawRect(0, drawBoxY, screenWidth - 1, drawBoxHeight - 1);
            g.setColor(0);
            g.drawRect(1, drawBoxY + 1, screenWidth - 3, drawBoxHeight - 3);
            g.drawRect(2, drawBoxY + 2, screenWidth - 5, drawBoxHeight - 5);
            g.drawRect(3, drawBoxY + 3, screenWidth - 7, drawBoxHeight - 7);

            if (!growing || delay >= 10)
            {
                dialog.paint(g);

                if (sceneNumber == 11 && dialog.finished)
                {
                    int choiceY = dialog.getHeight(true) + dialog.getHeight(false) + 8;

                    int firstWidth = stringWidth(labels[1] + "  ", 1, false);
                    int secondWidth = stringWidth(labels[2], 1, false);
                    int choiceX = (screenWidth - firstWidth - secondWidth) >> 1;

                    // Both answers are drawn and the chosen one blinks, off for 3 frames of every
                    // 8.
                    if (choice != 0 || (delay & 7) >= 3)
                    {
                        drawBitmapString(g, labels[1], choiceX, choiceY, 1, 8, 0, 0, 0);
                    }

                    if (choice != 1 || (delay & 7) >= 3)
                    {
                        drawBitmapString(g, labels[2], choiceX + firstWidth, choiceY, 1, 8, 0, 0, 0);
                    }
                }
                else if (dialog.finished && (delay & 15) < 8)
                {
                    String continueText = labels[80];
                    drawBitmapString(g, continueText, (screenWidth - stringWidth(continueText, 1, false)) >> 1,
                            drawBoxY + drawBoxHeight - 10 - smallFontLineHeight, 1, 8, 0, 0, 0);
                }
            }
        }
        else if (state == 41)
        {
            // The picture slides from the bottom to the top over the first 60 frames; after 150 it
            // slides back down over 150 frames. At delay 30 it is half down.
            int revealFrames = 60 - delay;
            if (revealFrames < 0)
            {
                revealFrames = 0;
            }

            int logoY = screenHeight;
            int backgroundY = (revealFrames * screenHeight) / 60;

            if (delay >= 150)
            {
                int relative = delay - 150;
                if (relative >= 150)
                {
                    relative = 150;
                }
                backgroundY = (relative * screenHeight) / 150;
            }

            // From 100 on the logo slides in from above over 150 frames.
            if (delay >= 100)
            {
                int relative = delay - 100;
                if (relative >= 150)
                {
                    relative = 150;
                }
                logoY = ((relative * screenHeight) / 150) - screenHeight;
            }

            // The gradient fills the part above the sliding picture, or the whole screen when
            // there is no picture.
            if (delay >= 100 || backgroundImage == null)
            {
                int fillHeight = (backgroundImage != null ? backgroundY : screenHeight);
                if (fillHeight > 0)
                {
                    AnimatedSprite.fillGradient(g, 0, 0, screenWidth, fillHeight, 2625899, 2232651, true);
                }
            }

            if (backgroundY < screenHeight)
            {
                if (backgroundImage != null)
                {
                    g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, backgroundY, Graphics.TOP | Graphics.LEFT);
                }
                g.drawImage(bottomCap, (screenWidth - bottomCap.getWidth()) >> 1, backgroundY + 1, Graphics.TOP | Graphics.LEFT);
            }

            if (logoY < screenHeight)
            {
                g.drawImage(backgroundImage2, (screenWidth - backgroundImage2.getWidth()) >> 1, logoY, Graphics.TOP | Graphics.LEFT);
            }

            if (delay < 150 && (delay & 15) < 8)
            {
                String continueText = labels[80];
                drawBitmapString(g, continueText, (screenWidth - stringWidth(continueText, 1, false)) >> 1,
                        screenHeight - barHeight + ((barHeight - smallFontLineHeight) >> 1), 1, 8, 0, 0, 0);
            }
        }
        else if (state == 32)
        {
            boolean showParticles = false;
            AnimatedSprite.fillGradient(g, 0, 0, screenWidth, screenHeight, 2625899, 2232651, true);

            drawSnow(g);

            if (sceneNumber == 0)
            {
                int shapeY = screenHeight - mapImage.getHeight() + 4;
                int wave = level >= 1 ? waveOffset(delay << 2) >> 6 : 0;

                // The map moves 4 pixels down and, from level 1 on, bobs while the particles form
                // it.
                drawMap(g, textX, shapeY + wave, 4);

                if (delay > 32)
                {
                    showParticles = true;
                }
            }
            else if (sceneNumber == 1 && sceneImages[5] != null)
            {
                // The shape image blinks at level 1 once two thirds of its particles have arrived,
                // and is hidden from level 2.
                int totalItems = ((shapeCount << 1) / 3);

                for (int i = 0; i < shapeCount && totalItems > 0; i++)
                {
                    if (arrived[i])
                    {
                        totalItems--;
                    }
                }

                boolean showShape = (level <= 1);

                int shapeY = ((screenHeight - sceneImages[5].getHeight()) >> 1) + (waveOffset(delay << 2) >> 5);
                if (level == 1 && totalItems <= 0 && (delay & 7) < 4)
                {
                    showShape = false;
                }

                if (showShape)
                {
                    g.drawImage(sceneImages[5], (screenWidth - sceneImages[5].getWidth()) >> 1, shapeY, Graphics.TOP | Graphics.LEFT);
                }

                showParticles = true;
            }

            if (showParticles)
            {
                int iconSize, iconWidth = (iconSize = sceneImages[0].getWidth());
                for (int i = 0; i < particleX.length; i++)
                {
                    // positions are kept in 8-bit fixed point
                    int x = particleX[i] >> 8;
                    int y = particleY[i] >> 8;

                    // Only particles at least partly on screen are drawn.
                    if (x > -iconWidth && x < screenWidth && y > -iconSize && y < screenHeight)
                    {
                        // Arrived particles throw two sparks a frame, from the spark strip or as
                        // grey squares when the strip is missing.
                        if (arrived[i])
                        {
                            int sparkImageHeight = sceneImages[4] == null ? iconSize : sceneImages[4].getHeight();
                            int sparkSize = sparkImageHeight >> 2;

                            for (int j = 0; j < 2; j++)
                            {
                                int sparkX = x - (sparkSize >> 1) + random(iconWidth + sparkSize);
                                int sparkY = y - (sparkSize >> 1) +
                                        random(iconSize + sparkSize);

                                if (sceneImages[4] != null)
                                {
                                    g.setClip(sparkX, sparkY, sparkSize, sparkSize);
                                    g.drawImage(sceneImages[4], sparkX, sparkY - sparkSize * (random(1000) & 3),
                                            Graphics.TOP | Graphics.LEFT);
                                }
                                else
                                {
                                    g.setClip(0, 0, screenWidth, screenHeight);
                                    int sparkColor = random(100) + 100;
                                    g.setColor(sparkColor + (sparkColor << 8) + (sparkColor << 16));
                                    g.fillRect(sparkX, sparkY, sparkSize, sparkSize);
                                }
                            }
                        }

                        g.setClip(x, y, iconWidth, iconSize);
                        // The heading picks the icon image and frameIndex the frame within it.
                        g.drawImage(sceneImages[direction[i]], x, y - frameIndex[i] * iconSize, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        else if (state == 2 && previousLanguage == -1)
        {
            // On first run the picker shows each language's title in that language.
            drawScrollingTitle(g, languageTexts[(optionIds[cursor] * 5) + 1]);
            paintOptions(g);
        }
        else if (state == 3)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);

            loader.draw(g, (screenWidth - loader.frameWidth) >> 1, (screenHeight - loader.frameHeight) >> 1);
        }
        else if (state == 6)
        {
            drawScrollingTitle(g, "");

            int logoX = (screenWidth - animatedSprite.getScaledWidth(0)) >> 1;
            int logoSlide = 16 - delay;
            if (logoSlide < 0)
            {
                logoSlide = 0;
            }

            // slides in from the right over sixteen frames
            logoSlide = (logoSlide * (screenWidth + (screenWidth - logoX) / 2)) >> 4;

            animatedSprite.drawFrame(g, logoSlide + logoX,
                    (screenHeight / 2 - animatedSprite.getScaledHeight(0)) >> 1, 0, 0, 0);

            dialog.paint(g);
        }
        else if (state == 45 || state == 44)
        {
            // The ground rises over 10 frames in 44 and sinks in 45, never above the map's bottom.
            int progress = state == 45 ? 10 - delay : delay;
            if (progress < 0)
            {
                progress = 0;
            }

            int groundOffset = (progress * groundHeight) / 10;
            AnimatedSprite.fillGradient(g, 0, 0, screenWidth, screenHeight, 2625899, 2232651, true);
            drawMap(g, (screenWidth - mapImage.getWidth()) >> 1, screenHeight - mapImage.getHeight(),
                    state == 45 ? 1 : optionIds[cursor] == 42 ? 2 : 3);

            int groundY = screenHeight - groundOffset;
            if (groundY > textY + mapImage.getHeight())
            {
                groundY = textY + mapImage.getHeight();
            }

            drawGround(g, 0, groundY);
        }
        else if (state == 8 || state == 9 || state == 14 || state == 2)
        {
            // The map slides up over the first 50 frames; paint adds 2 to delay meanwhile, so the
            // slide runs faster than one step per update.
            int slideTime = delay;
            if (slideTime > 50)
            {
                slideTime = 50;
            }

            int slideOffset = (slideTime * mapImage.getHeight()) / 50;
            int sceneY = screenHeight - slideOffset;
            AnimatedSprite.fillGradient(g, 0, 0, screenWidth, screenHeight, 2625899, 2232651, true);
            drawMap(g, (screenWidth - mapImage.getWidth()) >> 1, sceneY, 0);

            if (delay > 50)
            {
                g.setClip(0, 0, screenWidth, screenHeight);

                int titleIndex = -1;
                if (state == 14)
                {
                    titleIndex = 15;
                }
                else if (state == 9)
                {
                    titleIndex = 10;
                }
                else if (state == 8)
                {
                    titleIndex = altTitle ? 216 : 186;
                }

                String title;
                if (titleIndex != -1)
                {
                    title = labels[titleIndex];
                }
                else
                {
                    title = state == 2 ? languageTexts[(optionIds[cursor] * 5) + 1] : null;
                }

                // The band behind the options takes one title line when a title is shown.
                int panelY = labelY - (title != null ? largeFontLineHeight + 6 : 3);
                int panelHeight = areaHeight + (title != null ? largeFontLineHeight + 9 : 6);
                AnimatedSprite.fillGradient(g, 0, panelY, screenWidth, panelHeight, 1053000, 2245686, true);
                g.setColor(16777215);
                g.fillRect(0, panelY, screenWidth, 1);
                g.fillRect(0, panelY + panelHeight, screenWidth, 1);
                paintOptions(g);

                if (title != null)
                {
                    drawBitmapString(g, title, 0, panelY + 2, 1, 0, 1, screenWidth - stringWidth(title, 1, true), 0);
                }
            }
            else
            {
                delay += 2;
            }
        }
        else if (state == 42 || (state == 31 && returnState == 42))
        {
            int groundTop = screenHeight - groundHeight;
            AnimatedSprite.fillGradient(g, 0, 0, screenWidth, groundTop, 2625899, 2232651, true);

            drawMap(g, (screenWidth - mapImage.getWidth()) >> 1,
                    screenHeight - groundHeight - mapImage.getHeight(), 2);

            drawGround(g, 0, groundTop);

            groundTop += 5;

            int iconX = -1;
            int iconY = -1;
            // The text reads "region-name level-step"; the special stage (step 7, or 8 in region
            // 5) shows an icon in place of its number.
            int stage = mapStep;

            String stageText = labels[54 + level] + " " + (level + 1) + "-";
            if ((mapStep != 7 || level == 5) && (mapStep != 8 || level != 5))
            {
                stageText = stageText + "" + (stage + 1);
            }

            int stageTextWidth = stringWidth(stageText, 1, true);
            if (mapStep == 7 && level != 5 || mapStep == 8 && level == 5)
            {
                // the special stage shows an icon in place of its number
                stageTextWidth += stageIcons.getWidth() / 6;
                iconX = ((screenWidth + stageTextWidth) >> 1) + 1 - stageIcons.getWidth() / 6;
                iconY = groundTop + ((largeFontLineHeight - stageIcons.getHeight()) >> 1) + 2;
            }

            drawBitmapString(g, stageText, (screenWidth - stageTextWidth) >> 1, groundTop, 1, 0, 0, 0, 0);

            // Progress boxes stand a tenth of the width apart; up to 8 segments grow one per
            // frame, the passed ones filled in yellow.
            int step = screenWidth / 10;
            int barY = screenHeight - ((groundHeight - 6) >> 1) - 2;

            int shownSteps = delay;
            if (shownSteps > 8 || state == 31)
            {
                shownSteps = 8;
            }

            int barLength = ((step << 3) * shownSteps) >> 3;
            int doneLength = step * stage;
            g.setClip(step, barY, doneLength, 6);
            AnimatedSprite.fillGradient(g, step, barY, doneLength, 6, 16776960, 8355584, true);
            g.setClip(step + doneLength, barY, barLength - doneLength, 6);
            AnimatedSprite.fillGradient(g, step + doneLength, barY, barLength - doneLength, 6, 16777215, 8355711, true);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.drawRect(step, barY, barLength, 6);

            // Nine boxes in all; those up to the current step are bright.
            shownSteps++;
            barY--;

            int markerX = doneLength + step - 1 + ((8 - markerImage.getWidth()) >> 1);
            int markerY = barY + ((8 - markerImage.getWidth()) >> 1);
            int boxX = step - 1;

            for (int i = 0; i < shownSteps; i++)
            {
                g.setClip(boxX, barY, 8, 8);
                AnimatedSprite.fillGradient(g, boxX, barY, 8, 8, i <= stage ? 16777215 : 9474192,
                        i <= stage ? 6316128 : 2105376, true);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.drawRect(boxX, barY, 8, 8);
                boxX += step;
            }

            // The region icon is drawn in the last box, or two boxes back outside region 5.
            if (shownSteps > 8 && (level != 5 && mapStep != 8 || level == 5))
            {
                int iconBoxX = boxX - (step << (level == 5 ? 0 : 1));
                int frameWidth = stageIcons.getWidth() / 6;
                int drawX = iconBoxX + ((8 - frameWidth) >> 1);
                int drawY = barY + ((8 - stageIcons.getHeight()) >> 1);
                g.setClip(drawX, drawY, frameWidth, stageIcons.getHeight());
                g.drawImage(stageIcons, drawX - level * frameWidth, drawY, Graphics.TOP | Graphics.LEFT);
            }

            if (iconX != -1)
            {
                int frameWidth = stageIcons.getWidth() / 6;
                g.setClip(iconX, iconY, frameWidth, stageIcons.getHeight());
                g.drawImage(stageIcons, iconX - level * frameWidth, iconY, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            // Outside region 5 the goal marker sits on the last box.
            if (shownSteps > 8 && level != 5)
            {
                int goalX = boxX - step + ((8 - goalMarker.getWidth()) >> 1);
                g.drawImage(goalMarker, goalX, barY + ((8 - goalMarker.getHeight()) * 5 >> 3), Graphics.TOP | Graphics.LEFT);
            }

            // The player marker sits on the box of the current step once the boxes reach it.
            if (shownSteps > stage)
            {
                g.drawImage(markerImage, markerX, markerY, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (state == 43 || (state == 31 && returnState == 43))
        {
            int groundTop = screenHeight - groundHeight;
            AnimatedSprite.fillGradient(g, 0, 0, screenWidth, groundTop, 2625899, 2232651, true);
            drawMap(g, (screenWidth - mapImage.getWidth()) >> 1,
                    (screenHeight - groundHeight) - mapImage.getHeight(), 3);

            if ((delay & 7) < 4)
            {
                // Region arrows blink only while choosing the type and when more than region 0 is
                // unlocked.
                if (settings[26] != 1 && state == 43 && mapStep == 0)
                {
                    drawBitmapString(g, "<", 2, (groundTop - largeFontLineHeight) >> 1, 1, 0, 0, 0, 0);
                    drawBitmapString(g, ">", screenWidth - stringWidth(">", 1, true) - 2,
                            (groundTop - largeFontLineHeight) >> 1, 1, 0, 0, 0, 0);
                }
            }

            drawGround(g, 0, screenHeight - groundHeight);
            dialog.paint(g);

            paintOptions(g);
        }
        else if (state == 13 || (state >= 46 && state <= 53))
        {
            drawScrollingTitle(g, labels[state == 13 ? 16 : 197 + (state - 46)]);

            dialog.paint(g);
        }
        else if (state == 21)
        {
            drawScrollingTitle(g, "");
            drawHighScores(g, 0);
        }
        else if (state == 29)
        {
            drawScrollingTitle(g, labels[105]);

            int len = getNamePart(0).length();
            String tempString = "";

            // Centering uses "W" per character, the same cell width drawNameParts() uses.
            for (int i = 0; i < len; i++)
            {
                tempString += "W";
            }

            drawNameParts(g, 0, (screenWidth - stringWidth(tempString, gap, smallFont)) >> 1, screenHeight >> 1);

            // The left key appears once the name is complete.
            leftKeyText = (completed ? labels[3] : "");
        }
        else if (state == 66)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.drawImage(flyerImageB,
                    (screenWidth - flyerImageB.getWidth()) >> 1, (dialog.getHeight(true) - flyerImageB.getHeight()) >> 1,
                    Graphics.TOP | Graphics.LEFT);

            dialog.paint(g);
        }
        else if (state == 30 || state == 67)
        {
            drawScrollingTitle(g, "");
            dialog.paint(g);
        }

        // Loading strip of startup and level loading; in state 31 it sits on the ground, under the
        // cutscene or at the bottom.
        if (state == 1 || state == 31)
        {
            int tileSize;
            if (backgroundImage != null)
            {
                tileSize = backgroundImage.getWidth();
            }
            else
            {
                tileSize = 5;
            }

            int stripY;
            if (state == 1)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                stripY = screenHeight - tileSize - 1;
                g.drawImage(flyerImageB, (screenWidth - flyerImageB.getWidth()) >> 1,
                        (stripY - flyerImageB.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            }
            else if (returnState == 40)
            {
                drawScrollingTitle(g, "");
                stripY = (screenHeight - tileSize) >> 1;
            }
            else
            {
                stripY = screenHeight - groundHeight - tileSize - 1;
            }

            if (phase < 12)
            {
                int revealStart = -1;
                if (phase == 11)
                {
                    revealStart = delay - 6;
                    if (revealStart < 0)
                    {
                        revealStart = 0;
                    }
                }

                int tilesPerRow = screenWidth / tileSize;
                // Tiles appear as phases go by: tilesPerRow*(phase+1)/12 of them, so all show at
                // phase 11.
                int tileCount = tilesPerRow * (phase + 1) / 12;
                int startX = (screenWidth - tilesPerRow * tileSize) >> 1;

                int index = 0;
                g.setClip(0, stripY, screenWidth, tileSize);

                int endX = 12;
                if (phase == 11)
                {
                    endX = 0;
                }

                // Each tile takes a frame from the image's vertical strip, the index stepping by 2
                // modulo 5.
                for (int x = startX; x < screenWidth; x += tileSize)
                {
                    // In phase 11 a wipe runs left to right from delay 6: at delay 10 tiles 0 to 3
                    // show fade frames 4, 3, 2 and 1, and tiles past frame 5 are no longer drawn.
                    if (revealStart <= endX)
                    {
                        if (backgroundImage != null)
                        {
                            g.drawImage(backgroundImage, x, stripY - index * tileSize, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            g.fillRect(x, stripY, tileSize, tileSize);
                        }
                    }
                    else
                    {
                        int fadeFrame = delay - 6 - endX;
                        if (fadeFrame < 6)
                        {
                            g.drawImage(fillTile, x, stripY - fadeFrame * tileSize, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    if (--tileCount <= 0)
                    {
                        break;
                    }

                    index += 2;
                    if (index >= 5)
                    {
                        index -= 5;
                    }
                    endX++;
                }
            }
        }

        // Key texts over the board sit at the bottom, turned 180 degrees when the board is;
        // elsewhere they are centered in the bar.
        if (softKeysShown)
        {
            if (barShown)
            {
                g.setClip(0, 0, screenWidth, screenHeight);
                int barTop = screenHeight - barHeight;
                AnimatedSprite.fillGradient(g, 0, barTop, screenWidth, barHeight, 1053000, 2245686, true);
                g.setColor(16777215);
                g.fillRect(0, barTop, screenWidth, 1);
            }

            if (state == 11 || state == 19 || state == 34 || (state == 30 && cancelState == 19)
                    || (state == 14 && hostScreen == 11))
            {
                int keyMargin;
                int textRotation;

                // the board may be shown upside down for the second player
                if (board.rotation == 180)
                {
                    textRotation = 180;
                    keyMargin = 1;
                }
                else
                {
                    textRotation = 0;
                    keyMargin = Board.panelGap >> 1;
                }

                int drawTextY = screenHeight - smallFontLineHeight - 1;
                drawTextY -= 2;

                if (centerKeyText != "")
                {
                    drawBitmapString(g, centerKeyText, (screenWidth - stringWidth(centerKeyText, 1, false)) >> 1,
                            drawTextY, 1, 16, 0, 0, textRotation);
                }
                else
                {
                    if (leftKeyText != "")
                    {
                        drawBitmapString(g, leftKeyText,
                                keyMargin + (textRotation == 180 ? stringWidth(leftKeyText, 1, false) : 0),
                                drawTextY, 1, 16, 0, 0, textRotation);
                    }

                    if (rightKeyText != "")
                    {
                        // The right key text gets 2 pixels lower during play when the board is not
                        // turned.
                        drawBitmapString(g, rightKeyText, screenWidth - keyMargin -
                                (board.rotation != 180 ? stringWidth(rightKeyText, 1, false) : 0),
                                drawTextY + (state == 11 && board.rotation != 180 ? 2 : 0), 1, 16, 0, 0,
                                textRotation);
                    }
                }
            }
            else
            {
                int drawTextY = screenHeight - barHeight + ((barHeight - smallFontLineHeight) >> 1);

                if (centerKeyText == "")
                {
                    if (leftKeyText != "")
                    {
                        drawBitmapString(g, leftKeyText, 4, drawTextY, 1, 16, 0, 0, 0);
                    }

                    if (rightKeyText != "")
                    {
                        drawBitmapString(g, rightKeyText, -4, drawTextY, 1, 16, 2,
                                screenWidth - stringWidth(rightKeyText, 1, false), 0);
                    }
                }
                else
                {
                    drawBitmapString(g, centerKeyText, (screenWidth - stringWidth(centerKeyText, 1, false)) >> 1,
                            drawTextY, 1, 16, 0, 0, 0);
                }
            }
        }
    }

	
	/**
	 * Types out text: each call draws characters 0 to charIndex and adds one, returning true once
	 * the whole text is shown (charIndex goes back to 0) or the text is empty.
	 */
	public final boolean drawTextChunk(Graphics g, String text, int x, int y, int spacing, int fontId, int spacingMode, int curIndex, int selEndIndex)
	{
		Image fontImage     = this.fontImage;
	  byte rowHeight      = smallFontLineHeight;
		byte[] charWidths   = this.charWidths;
		short[] charYOffsets = this.charYOffsets;
		
	  int len = text.length();
	  
	  if (len <= 0)
	  {
	    return true;
	  }
		if(fontId > 4)
		{
			if(fontId == 12 || fontId == 20)
				fontImage = selectedFontImage;
		} else
		{
			fontImage     = largeFontImage;
			rowHeight     = largeFontLineHeight;
			charWidths   = largeFontAdvance;
			charYOffsets = largeFontOffsets;
		}
	  int spacingStep = spacing << 12;
	  
	  if(spacingMode != 1 && (spacingMode != 2 && (spacingMode == 3 && len > 1 && (spacingStep += 0 / (len - 1)) < 0)))
	  {
	  	spacingStep = 0;
	  }
	  
	  // pen position in 20.12 fixed point
	  int penX = x << 12;
	  
	  // Small glyphs are clipped to their line and drawn by shifting the whole font image up by
	  // the glyph's row.
	  if(fontId > 4)
	  	g.setClip(0, y, screenWidth, rowHeight);
	  
	  // the text is revealed one more character on each call
	  int shown = charIndex;
	  if(shown >= text.length())
	  	shown = text.length() - 1;
	  
	  for(int i = 0; i <= shown; i++)
	  {
	  	int ch = text.charAt(i) & 0xff;
	  	
	  	if(fontId <= 4)
	  	{
	  		// Large glyphs are clipped to one column cell and the image shifted by the glyph's
	  		// column and row.
	  		g.setClip(penX >> 12, y, largeFontRowsPerImage, largeFontLineHeight);
				g.drawImage(fontImage, (penX >> 12) - largeFontColumns[ch], y - charYOffsets[ch], Graphics.TOP | Graphics.LEFT);
	  	} else
	  	{
				g.drawImage(fontImage, penX >> 12, y - charYOffsets[ch], Graphics.TOP | Graphics.LEFT);
	  	}
			penX += (charWidths[ch] << 12) + spacingStep;
	  }
	  
	  if(++charIndex >= len)
		{
	  	charIndex = 0;
	  	return true;
	  }
	  
	  return false;
	}

	
	/**
	 * Sets up the shared list state read by moveSelection() and paintOptions(); text is always
	 * centered and spaced by 1.
	 */
	private void initLayout(int posX, int posY, int areaWidth, int areaHeight, String[] list, int width, int height, int fontStyle, int colorIndex, int unused, int selected, int alignment, int layoutMode)
	{
		this.layoutMode = layoutMode;
		labelX = posX;
		this.labelY = posY;
		barWidth = areaWidth;
		this.areaHeight = areaHeight;
		fontId = 1;
		this.fontStyle = fontStyle;
		this.colorIndex = colorIndex;
		lineGap = 2;
		optionTexts = list;
		this.alignment = 1;
		itemXs = null;
		itemWidths = null;
		
		// One-item mode leaves room for "< " and " >" on each side.
		if(layoutMode == 0)
		{
			this.labelX += stringWidth("< ", fontId, fontStyle <= 4);
			barWidth -= stringWidth("< ", fontId, fontStyle <= 4) + stringWidth(" >", fontId, fontStyle <= 4);
		}
		
		optionFontHeight = fontStyle < 8 ? largeFontLineHeight : smallFontLineHeight;
		lineHeight = optionFontHeight + lineGap;
		stringWidth("W", fontId, fontStyle <= 4);
		scrollStep = defaultScrollSpeed;
		scrollOffset = 0;
		scrollTicks = 0;
		cursor = selected;
		visibleCount = 0;
		firstVisible = 0;
		itemXs = new int[optionTexts.length];
		itemWidths = new int[optionTexts.length];
		// Rows that fit: (areaHeight - fontHeight)/lineHeight. With 60, 10 and 2 that is 4; with 5
		// items, 4 + 1 equals 5, so all 5 are shown.
		visibleCount = this.areaHeight - optionFontHeight;
		visibleCount /= lineHeight;
			
		visibleCount = visibleCount >= optionTexts.length ? optionTexts.length : visibleCount;
		
		if(visibleCount + 1 == optionTexts.length)
		{
			visibleCount = optionTexts.length;
		}
		
		// The list is centered in the area; one-item mode centers a single line.
		listY = this.labelY + (this.areaHeight - visibleCount * lineHeight + lineGap >> 1);
		
		if(layoutMode == 0)
			listY = this.labelY + (this.areaHeight - lineHeight >> 1);
		
		for(selected = 0; selected < optionTexts.length; selected++)
		{
			String item = optionTexts[selected];
			
			int endWidth = stringWidth("...", fontId, fontStyle <= 4);
			
			itemWidths[selected] = stringWidth(item, fontId, fontStyle < 8);
			
			// Rows wider than the area are cut with "..." for placement; itemWidths keeps the full
			// width for scrolling.
			if(itemWidths[selected] >= barWidth)
			{
				item = new StringBuffer().append(clipText(item, 0, fontId, fontStyle, barWidth - endWidth)).append("...").toString();
			}
			
			if(this.alignment == 1)
			{
				itemXs[selected] = this.labelX + (barWidth - stringWidth(item, fontId, fontStyle < 8) >> 1);
			} else if(this.alignment == 2)
			{
				itemXs[selected] = this.labelX + barWidth - stringWidth(item, fontId, fontStyle < 8);
			} else
			{
				itemXs[selected] = this.labelX;
			}
		}
		
		// A starting row past the end goes back to 0; a row below the first page becomes the top
		// row, as far down as a full page allows.
		if(cursor >= optionTexts.length)
			cursor = 0;
	
		if(cursor >= visibleCount)
		{
			firstVisible = cursor;
			
			if(firstVisible + visibleCount >= optionTexts.length)
				firstVisible = optionTexts.length - visibleCount;
		}
	}

	
	/**
	 * Rebuilds one row's text, width and x after its text has changed, such as a toggle.
	 */
	private void setItem(int index, String text)
	{
		if(index > optionTexts.length)
			return;
		
		optionTexts[index] = text;
		
		int endWidth = stringWidth("...", fontId, fontStyle <= 4);
		itemWidths[index] = stringWidth(text, fontId, fontStyle < 8);
		
		if(itemWidths[index] >= barWidth)
		{
			text = new StringBuffer().append(clipText(text, 0, fontId, fontStyle, barWidth - endWidth)).append("...").toString();
		}
		
		if(alignment == 1)
		{
			itemXs[index] = labelX + (barWidth - stringWidth(text, fontId, fontStyle < 8) >> 1);
		} else if(alignment == 2)
		{
			itemXs[index] = labelX + barWidth - stringWidth(text, fontId, fontStyle < 8);
		} else
		{
			itemXs[index] = labelX;
		}
	}

	
	private void moveSelection()
	{
		// One-item mode wraps at both ends on left and right.
		if(layoutMode == 0)
		{
			if(rightPressed | leftPressed)
			{
				cursor += leftPressed ? -1 : 1;
				scrollTicks = scrollOffset = 0;
				scrollStep = defaultScrollSpeed;
				
				if(cursor >= optionTexts.length)
					cursor = 0;
				
				if(cursor < 0)
					cursor = optionTexts.length - 1;
				
				clearInput();
			}
		} else
		{
			boolean up = this.upPressed;
			boolean down = this.downPressed;
			// the keys follow the board's rotation
			if(state == 19 || (state == 14 && hostScreen == 11))
			{
				switch(this.board.rotation)
				{
					default:
						break;
						
					case 90: 
						up = rightPressed;
						down = leftPressed;
						break;
						
					case 180: 
						up = this.downPressed;
						down = this.upPressed;
						break;
						
					case 270: 
						up = leftPressed;
						down = rightPressed;
						break;
				}
			}
			
			if(up | down)
			{
				clearInput();
				cursor += up ? -1 : 1;
				scrollTicks = scrollOffset = 0;
				scrollStep = defaultScrollSpeed;
				
				// The page moves by one row when the cursor leaves it; wrapping from the top shows
				// the last page, from the bottom the first. With 6 rows and 4 shown, moving down
				// from row 3 makes row 1 the top.
				if(cursor < firstVisible)
					firstVisible--;
					
				if(cursor - firstVisible >= visibleCount)
					firstVisible++;
				
				if(cursor < 0)
				{
					cursor = optionTexts.length - 1;
					firstVisible = optionTexts.length - visibleCount;
				}
				
				if(cursor < firstVisible)
					cursor = firstVisible;
					
				if(cursor >= optionTexts.length)
				{
					cursor = 0;
					firstVisible = 0;
				}
				
				if(cursor >= firstVisible + visibleCount)
					cursor = (firstVisible + visibleCount) - 1;
			}
		}
		
		// a selected item wider than the bar scrolls back and forth
		if(itemWidths[cursor] > barWidth && scrollTicks++ > scrollDelay)
		{
			scrollOffset -= scrollStep;
			
			if(scrollStep > 0 && scrollOffset < -(itemWidths[cursor] - barWidth + 1) || scrollStep < 0 && scrollOffset > 0)
			{
				scrollStep = -scrollStep;
				scrollTicks = 0;
			}
		}
	}

	
	private void paintOptions(Graphics g)
	{
		String text = null;
		
		// One-item mode shows the selected row with blinking arrows outside the area.
		if(layoutMode == 0)
		{
			String optionText = optionTexts[cursor];
			int stripOffset = 0;
			int paintY = listY;
			
			if(itemWidths[cursor] > barWidth)
			{
				stripOffset = clippedTextX(optionText, scrollOffset, fontId, fontStyle);
				optionText = clipText(optionText, scrollOffset, fontId, fontStyle, barWidth - 1);
			}
			
			drawBitmapString(g, optionText, itemXs[cursor] + stripOffset, paintY, fontId, colorIndex, 0, 0, 0);
			
			if(optionTexts.length > 1)
			{
				if((delay & 7) > 3)
				{
					drawBitmapString(g, "<", labelX - stringWidth("< ", fontId, fontStyle <= 4), listY, 0, fontStyle, 0, 0, 0);
				}
				
				if((delay & 7) > 3)
				{
					drawBitmapString(g, ">", labelX + barWidth + stringWidth(" ", fontId, fontStyle <= 4), listY, 0, fontStyle, 0, 0, 0);
				}
			}
		} else
		{
			int stripOffset = 0;
			int unclippedIndex = 0;
			
			for(int i = 0; i < visibleCount; i++)
			{
				int listIndex = firstVisible + i;
				int paintY = listY + (i * lineHeight);
				String optionText = optionTexts[listIndex];
				
				stripOffset = 0;
				
				// Rows too wide are cut with "..."; the selected one scrolls instead.
				if(itemWidths[listIndex] > barWidth)
				{
					if(listIndex == cursor)
					{
						stripOffset = clippedTextX(optionText, scrollOffset, fontId, fontStyle);
						optionText = clipText(optionTexts[listIndex], scrollOffset, fontId, fontStyle, barWidth - 1);
					} else
					{
						optionText = new StringBuffer().append(clipText(optionText, 0, fontId, fontStyle, barWidth - stringWidth("...", fontId, fontStyle <= 4))).append("...").toString();
					}
				}
				
				// The selected row blinks, shown for 4 frames of every 8.
				if(listIndex == cursor)
				{
					if((delay & 7) > 3)
						drawString(g, optionText, itemXs[listIndex] + stripOffset, paintY, fontId, colorIndex, 0, 0, 0);
				} else
				{
					drawString(g, optionText, itemXs[listIndex], paintY, fontId, fontStyle, 0, 0, 0);
				}
			}
			
			// The '{' and '}' characters mark rows above and below the page, blinking.
			if(firstVisible > 0)
			{
				if((delay & 7) > 3)
				{
					drawString(g, "{", labelX + (barWidth - stringWidth("{", 0, false) >> 1), listY - smallFontLineHeight, 0, 8, 0, 0, 0);
				}
			}
			
			if(firstVisible + visibleCount < optionTexts.length)
			{
				if((delay & 7) > 3)
				{
					drawString(g, "}", labelX + (barWidth - stringWidth("{", 0, false) >> 1), (listY + (lineHeight * visibleCount)) - (lineGap - 1), 0, 8, 0, 0, 0);
				}				
			}
		}
	}

	
	/**
	 * Scans all 16 ids, so ids left from an earlier menu past the current list can match;
	 * initLayout() then puts a row past the end back to 0. No match gives row 0.
	 */
	private void findOptionIndex(int id)
	{
		for(int i = 0; i < optionIds.length; i++)
		{
			if(optionIds[i] == id)
			{
				selectedOption = i;
				return;
			}
		}
		
		selectedOption = 0;
	}

	
	/**
	 * Copies the lines into edit buffers and puts the cursor on position 0; the name counts as
	 * done once its first position is filled.
	 */
	private void initNameEntry(String[] list, int width, int height, int firstInputId, boolean smallFont)
	{
		charFont = 16;
		gap = 1;
		completionCount = 1;
		keyPressed = true;
		this.smallFont = false;
		lineBuffers = new StringBuffer[list.length];
		cursorPositions = new int[list.length >> 1];
		
		for(int i = 0; i < list.length; i++)
		{
			lineBuffers[i] = new StringBuffer(list[i]);
			cursorPositions[i >> 1] = 0;
		}
	}

	
	private boolean editName(int lineStride)
	{
		StringBuffer classBuffer = lineBuffers[1];
		StringBuffer valueBuffer = lineBuffers[0];
		int index = cursorPositions[0] + 0;
		int blank = 1;
		
		// blank is 1 when the next editable position after the cursor is '_' (or there is none);
		// only then can this position cycle to '_', so the name never gets a gap.
		if(keyPressed)
		{
			for(int i = index + 1; i < classBuffer.length(); i++)
			{
				char c = classBuffer.charAt(i);
				
				for(int j = 0; j < charClasses.length(); j++)
				{
					if(c == charClasses.charAt(j))
					{
						blank = valueBuffer.charAt(i) == '_' ? 1 : 0;
						i = classBuffer.length();
						break;
					}
				}
			}
		}
		
		
		if(upPressed || downPressed)
		{
			char charClass = classBuffer.charAt(index);
			char charValue = valueBuffer.charAt(index);
			
			// 'd' digits, 'c' letters, 'l' letters then digits
			if(upPressed)
			{
				// Up cycles '_', 0 to 9 and back to '_' (or 0); 'c' runs A to Z; 'l' runs A to Z,
				// then 0 to 9, then '_' (or A).
				if(charClass == 'd')
				{
					if(charValue == '_')
					{
						charValue = '0';
					} else if(++charValue > '9')
					{
						charValue = blank != 0 ? '_' : '0';
					}
				} else if(charClass == 'c')
				{
					if(charValue == '_')
					{
						charValue = 'A';
					} else if(++charValue > 'Z')
					{
						charValue = blank != 0 ? '_' : 'A';
					}
				} else if(charClass == 'l')
				{
					if(charValue == '_')
					{
						charValue = 'A';
					} else if(charValue >= 'A' && charValue <= 'Z')
					{
						if(++charValue > 'Z')
						{
							charValue = '0';
						}
					} else if(++charValue > '9')
					{
						charValue = blank != 0 ? '_' : 'A';
					}
				}
			} else
			{
				// Down runs the other way: 'l' goes '_', 9 to 0, Z to A, then '_' (or 9).
				if(charClass == 'd')
				{
					if(charValue == '_')
					{
						charValue = '9';
					} else if(--charValue < '0')
					{
						charValue = blank != 0 ? '_' : '9';
					}
				} else if(charClass == 'c')
				{
					if(charValue == '_')
					{
						charValue = 'Z';
					} else if(--charValue < 'A')
					{
						charValue = blank != 0 ? '_' : 'Z';
					}
				} else if(charClass == 'l')
				{
					if(charValue == '_')
					{
						charValue = '9';
					} else if(charValue >= 'A' && charValue <= 'Z')
					{
						if(--charValue < 'A')
						{
							charValue = blank != 0 ? '_' : '9';
						}
					} else if(--charValue < '0')
					{
						charValue = 'Z';
					}
				}
			}
			
			valueBuffer.setCharAt(index, charValue);
			downPressed = upPressed = false;
		}
		
		if(leftPressed)
		{
			leftPressed = false;
			
			// Left moves to the previous editable position; at position 0 the cursor stays.
			index = cursorPositions[0];
			
			while(--index >= 0)
			{
				char c = classBuffer.charAt(index);
				
				for(int i = 0; i < charClasses.length(); i++)
				{
					if(c == charClasses.charAt(i))
					{
						cursorPositions[0] = index;
						index = 0;
						break;
					}
				}
				
				if(index <= 0)
					break;
			}
		}
		
		if(rightPressed)
		{
			rightPressed = false;
			index = cursorPositions[0];
			
			// Right moves to the next editable position, but not while the current one holds '_'.
			do
			{
				index++;
				
				if(index >= classBuffer.length())
					break;
					
				char c = classBuffer.charAt(index);
								
			
				for(int i = 0; i < charClasses.length(); i++)
				{
					if(c == charClasses.charAt(i))
					{
						if(!keyPressed || valueBuffer.charAt(cursorPositions[0]) != '_')
						{
							cursorPositions[0] = index;
						}
						
						index = classBuffer.length();
						break;
					}
				}
			} while(index < classBuffer.length());
		}
		// True when the first completionCount editable positions are filled; false at the first
		// '_' before that.
		int count = 0;
		
		for(int i = 0; i < classBuffer.length(); i++)
		{
			char c = classBuffer.charAt(i);
			
			for(int j = 0; j < charClasses.length(); j++)
			{
				if(c == charClasses.charAt(j))
				{
					if(valueBuffer.charAt(i) == '_')
						return false;
					
					count++;
					
					if(count >= completionCount)
						return true;
					
					break;
				}
			}
		}
		
		return false;
	}

	
	/**
	 * Returns the value line up to and including its first '_': "AB___" gives "AB_", "ABCDE" all
	 * of it.
	 */
	private String getNamePart(int index)
	{
		String source = lineBuffers[index << 1].toString();
		String ret = "";
		boolean include = true;
		
		for(int i = 0; i < source.length(); i++)
		{
			char c;
			
			if((c = source.charAt(i)) != '_' || include == true)
			{
				if(include == false)
					break;
					
				if(c == '_')
					include = false;
					
				ret = new StringBuffer().append(ret).append(c).toString();
			}
		}
		
		return ret;
	}

	
	private void drawNameParts(Graphics g, int lineIndex, int x, int y)
	{
		// The trailing '_' becomes a space, so the cursor can sit after the last letter.
		String source = replaceToken(getNamePart(0), "_", " ");
		String text;
		int cellWidth;
		int charWidth;
		int offset;
		
		// Each character is centered in a cell as wide as "W" plus 1; the one under the cursor
		// blinks with '{' above and '}' below.
		for(int l = 0, h = source.length(); l < h; l++)
		{
			text = new StringBuffer().append("").append(source.charAt(l)).toString();
			cellWidth = stringWidth("W", 0, smallFont) + 1;
			charWidth = stringWidth(text, 0, smallFont);
			
			if(l != cursorPositions[0] || (delay & 7) < 4)
			{
				drawBitmapString(g, text, x + ((cellWidth - charWidth) >> 1), y, 0, charFont, 0, 0, 0);
			}
			
			if(cursorPositions[0] == l)
			{
				text = "{";
				offset = x + ((cellWidth - stringWidth(text, 0, smallFont)) >> 1);
				drawBitmapString(g, text, offset, y - smallFontLineHeight, 0, charFont, 0, 0, 0);
				drawBitmapString(g, "}", offset, y + smallFontLineHeight, 0, charFont, 0, 0, 0);
			}
			
			x += cellWidth + gap;
		}
	}

    // The pause panels open on a fresh count: they take no key until board.ticks has grown again.
    private void resetView() {
        board.ticks = 0;
    }
}
