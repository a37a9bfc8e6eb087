/*
 * setText measures the line height, the rows that fit and the wrapped lines once. update(), called
 * each frame, moves the visible window top and sets finished. paint() draws the rows from top to
 * top + rows - 1. In mode 3 it is paint() that advances current when the screen reports a line
 * fully drawn, so update() and paint() must alternate for the text to progress. The screen's
 * shared charIndex is set to 0 with each new text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's one text box: wraps a text into a box and draws its lines centred. Mode 0 shows it at once
// (up/down scroll it), mode 1 shows it at once and rolls it up a line every 16 frames, mode 3 reveals it
// a character a frame through GameScreen.drawTextChunk, a line at a time, then rolls like mode 1; "{" and "}" mark hidden lines. A line that starts with "#" and a letter 'A' + k
// is drawn after the icon screen.images[screen.optionIds[k]] (the help pages).
public final class MenuPanel {
    private GameScreen screen;
    private String[] lines;
    private int[] icons;
    private int x;
    private int y;
    private int width;
    private int height;
    private int style;
    private int spacing;
    private int lineGap;
    private int mode;
    private int lineHeight;
    /**
     * Whole lines that fit in the box height, never fewer than 1.
     */
    private int rows;
    private int top;
    /**
     * Index of the line being revealed; lines.length means every line is shown.
     */
    private int current;
    private int ticks;
    /**
     * Space kept free on each side for the "{" and "}" scroll marks.
     */
    private int markWidth;
    public boolean finished;

    public MenuPanel(GameScreen screen) {
        this.screen = screen;
    }

    public void setText(String text, int x, int y, int width, int height, int style, int spacing, int lineGap, int mode) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.style = style;
        this.spacing = spacing;
        this.lineGap = lineGap;
        this.mode = mode;
        setText(text);
    }

    /**
     * Uses the box, style and mode stored by the longer overload, so that one sets them first.
     */
    public void setText(String text) {
        GameScreen s = screen;
        lineHeight = (style <= 4 ? s.largeFontLineHeight : s.smallFontLineHeight) + lineGap;
        rows = height / lineHeight;
        if (rows < 1) {
            rows = 1;
        }
        markWidth = s.stringWidth("{", 0, false) + 1;
        lines = s.wrapText(text, width - (markWidth << 1), style, spacing);
        icons = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            icons[i] = -1;
            // "#Bhelp" becomes icon 1 and text "help"; a lone "#" stays as text.
            if (line.length() > 1 && line.charAt(0) == '#' && line.charAt(1) >= 'A' && line.charAt(1) <= 'Z') {
                icons[i] = line.charAt(1) - 'A';
                lines[i] = line.substring(2);
            }
        }
        // Only mode 3 starts with nothing revealed.
        current = mode == 3 ? 0 : lines.length;
        s.charIndex = 0;
        top = 0;
        ticks = 0;
        finished = false;
    }

    public void update() {
        if (mode == 0) {
            if (screen.upPressed && top > 0) {
                // Clearing the flag makes each press scroll one line even while the arrow stays
                // held.
                screen.upPressed = false;
                --top;
            }
            if (screen.downPressed && top + rows < lines.length) {
                screen.downPressed = false;
                ++top;
            }
            finished = true;
        } else if (!finished) {
            if (current < lines.length) {
                // the line being revealed stays in view
                if (current >= top + rows) {
                    top = current - rows + 1;
                }
            } else if (top + rows < lines.length) {
                // The window moves on every 16th frame: ticks 1 to 15 wait, 16 moves.
                if ((++ticks & 15) == 0) {
                    ++top;
                }
            } else {
                // The text counts as done only once its last line is in view.
                finished = true;
            }
        }
    }

    public void paint(Graphics g) {
        GameScreen s = screen;
        int lineY = y;
        for (int i = 0; i < lines.length && i < top + rows; i++) {
            String line = lines[i];
            if (i >= top) {
                // During a reveal, lines after current are not drawn yet.
                if (finished || i <= current) {
                    Image icon = null;
                    if (icons[i] >= 0 && s.images != null && icons[i] < s.optionIds.length) {
                        icon = s.images[s.optionIds[icons[i]]];
                    }
                    int iconWidth = icon == null ? 0 : icon.getWidth() + 2;
                    // Centres text and icon together: width 100, text 40 and icon 18 give lineX =
                    // x + 21.
                    int lineX = x + (width - s.stringWidth(line, spacing, style <= 4) - iconWidth >> 1);
                    if (icon != null) {
                        // Clips to the box so a tall icon cannot spill out; the full-screen clip
                        // is restored after the loop.
                        g.setClip(x, y, width, height);
                        g.drawImage(icon, lineX, lineY + (lineHeight - icon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                    if (finished || i < current) {
                        s.drawString(g, line, lineX + iconWidth, lineY, spacing, style, 0, 0, 0);
                    } else if (s.drawTextChunk(g, line, lineX + iconWidth, lineY, spacing, style, 0, 0, 0)) {
                        ++current;
                    }
                }
                lineY += lineHeight;
            }
        }
        if (top > 0) {
            s.drawString(g, "{", x + width - markWidth, y, 0, 8, 0, 0, 0);
        }
        if (top + rows < lines.length) {
            s.drawString(g, "}", x + width - markWidth, y + (rows - 1) * lineHeight, 0, 8, 0, 0, 0);
        }
        g.setClip(0, 0, s.screenWidth, s.screenHeight);
    }

    public int getHeight(boolean boxTop) {
        // With boxTop false, gives the height of the shown lines: 3 lines in a 5-row box at 14
        // pixels each gives 42.
        return boxTop ? y : Math.min(lines.length, rows) * lineHeight;
    }
}
