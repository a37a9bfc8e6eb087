import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The game: a stack of tiles of five kinds rises in a grid (cols x rows from the view size).
 * - Start: each column holds minHeight..maxHeight percent of three tenths of the rows; 2 + level
 *   kinds (at most 5) are dealt; bonusCount tiles of the bottom row are bonus tiles.
 * - The cursor is a bar of size cells (across, or upright), moved by the arrows or 2/4/6/8; a held
 *   key repeats after repeatDelay frames. Mirror (init's mirror, flags 1) turns the board, its text
 *   and its arrows by 180 degrees.
 * - Fire or 5 collects each group under the cursor of at least minGroup joined tiles of one kind:
 *   one per tile into screen.tilesCollected[kind]; score += 10 * tiles * streak, where streak counts the
 *   collecting fires in a row (a miss resets it); the tiles above fall (flags 2: new tiles take the
 *   place instead); a bonus tile adds 50 * bonusType to bonusScore. moveCount counts the fires.
 * - Every 160 - 16 * presetMode frames (half with flags 32) a new row rises from below; every
 *   slideFrequency-th rise the rows slide dxMax cells sideways, odd rows the other way, and fall
 *   (flags 8: no slide).
 *   A tile above hMax percent of the rows after a rise loses a life (result 6).
 * - The quota (startValue = 20 + size % limit, counted down in currentValue) done ends the stage
 *   (result 13) with 10 bonus points for each tile of quota left over moves.
 * - Type: cursor size 2 + (type & 1), upright with type & 2, minGroup 2 + (type >> 2 & 1), tiles
 *   joined at corners too with type & 8. Flags 4: a lesson, the left soft key skips it.
 * - Story stage i (snap[0]): type levelTypes[snap[2 + i] & 255]; map position p as the map counts
 *   it; world p / 9 sets level and presetMode, stage p % 9 the other values; 0 and 2 are lessons.
 * States: 0 play, 5 pause menu, 6 life lost, 13 done (mode counts its last frames), 100 and 200 wait
 * (ticks jumps past 10000 once the message has been shown), 200 draws the stage overview.
 * Drawing takes x, y in the view and the view's place (ax, ay), size (aw, ah) and turn (ad: 0, 180);
 * draw also clears the soft-key bar below the view. drawBoardRow opens the pause panel, panelHeight
 * tall (where the screen places its messages), over eight calls and then gives its top; drawTile draws frame
 * `frame` of a strip of w-wide frames, or fills the rect in `color` where the image lacks it.
 */
public final class Board {
    public static final int cellSize = 18, cellWidth = 16, cellHeight = 16, cellGap = 4, borderWidth = 3,
            padding = 3, iconWidth = 16, iconHeight = 16, marginX = 6, panelGap = 6, arrowShake = 2,
            maxSpan = 100, baseSpan = 25;
    public static final int[] levelTypes = {2, 0, 2, 1, 0, 3, 1, 2, 3, 0, 8, 4, 0, 5, 1, 4, 3, 5, 2, 9,
            6, 4, 1, 6, 5, 2, 6, 3, 10, 7, 0, 6, 7, 4, 1, 7, 5, 11, 12, 3, 7, 12, 6, 2, 12, 4, 13,
            5, 12, 7, 6, 12, 4, 7, 3, 13, 13};
    private static final int[] COLORS = {0xe03030, 0x3870f0, 0x30c030, 0xe8d020, 0xc040c0};
    /**
     * The first four entries are the side neighbours and the last four the corners. flood uses
     * four or all eight depending on type & 8.
     */
    private static final int[] DX = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] DY = {0, 0, 1, -1, 1, -1, 1, -1};

    public Board cursor = this, popups = this, textRenderer = this, tiles = this;
    public int level, minHeight, maxHeight, slideFrequency, dxMax, hMax, moveCount, presetMode, bonusType,
            bonusCount, currentValue, startValue;
    public long repeatDelay;
    public int mode, savedState, ticks, flags, stage, streak, score, bonusScore, scrollOffset;
    public boolean resumed, mirror;
    public int rotation, viewWidth, viewHeight, panelWidth, panelHeight, scrollX, areaX, areaY, areaWidth,
            areaHeight, areaRotation;
    public Image[] tileImages = new Image[2];

    private GameScreen screen;
    private int state, type, minGroup, cols, rows, top, cursorX, cursorY, cursorSize, held, timer, rises;
    private boolean vertical;
    private byte[] grid;
    private int[] stack, snap;
    private String message;
    private int messageTime, popSlot;
    private String[] popText = new String[4];
    private int[] popX = new int[4], popY = new int[4], popColor = new int[4], popTime = new int[4];

    public Board(GameScreen screen) {
        this.screen = screen;
    }

    public void init(int width, int height, boolean bar, int y, Image[] images, int[] snapshot, boolean mirror) {
        if (images != null) {
            // tileImages[0] is drawn as the strip of tile frames, and tileImages[1] as the icon
            // beside the lives.
            tileImages = new Image[] {images[2], images[95]};
        }
        viewWidth = panelWidth = areaWidth = width;
        // When bar is set, the soft-key bar (a small line plus 4) is taken off the view height.
        viewHeight = panelHeight = areaHeight = height - y - (bar ? screen.smallFontLineHeight + 4 : 0);
        areaY = y;
        this.mirror = mirror;
        rotation = areaRotation = mirror ? 180 : 0;
        // This is the header band above the grid: a padded large line plus panelGap.
        top = screen.largeFontLineHeight + (padding << 1) + panelGap;
        // For example, width 176 gives (176 - 12) / 18 = 9 columns, and the leftover is centred by
        // scrollX: (176 - 162) / 2 = 7.
        cols = (width - (marginX << 1)) / cellSize;
        rows = (viewHeight - top - borderWidth) / cellSize;
        scrollX = width - cols * cellSize >> 1;
        snap = new int[67];
        if (snapshot != null) {
            System.arraycopy(snapshot, 0, snap, 0, 67);
        } else {
            for (int i = 2; i < 67; i++) {
                // On a fresh run snap[2..58] = 0..56, so stage i uses levelTypes[i]. snap[59..66]
                // come from settings 89..96, and snap[0] (the stage) and snap[1] (the carried
                // score) stay 0.
                snap[i] = i < 59 ? i - 2 : screen.getValue(30 + i);
            }
        }
        int i = snap[0];
        // Stages 0 and 1 share map position 0, stages 2 and 3 share 1, and stages 55 and 56 share
        // 53. For example, stage 20 gives p 18, which is world 2, stage 0.
        int p = i > 0 ? i - 1 : 0;
        if (p >= 2) p--;
        if (p == 54) p--;
        stage = p % 9;
        presetMode = p / 9;
        level = presetMode + 1;
        minHeight = 60 + 4 * stage;
        maxHeight = 110 + 4 * stage;
        // Rows slide every 5th rise in world 1, down to every rise in world 5. Worlds 0 and 6
        // never slide.
        slideFrequency = (6 - presetMode) % 6;
        dxMax = 1 + (i & 1);
        hMax = 90 - 3 * stage;
        bonusType = stage == 8 ? level : 0;
        bonusCount = bonusType > 0 ? 3 : 0;
        repeatDelay = 6;
        // (i & ~2) == 0 holds only for stages 0 and 2, the lessons, which get quota 20 and flags
        // 4. For other stages, e.g. stage 10 gives 20 + 35 % 100 = 55.
        configure((i & ~2) == 0 ? 0 : baseSpan + i, levelTypes[snap[2 + i] & 255], (i & ~2) == 0 ? 4 : 0, maxSpan);
        state = mode = score = bonusScore = streak = ticks = timer = rises = held = moveCount = 0;
        message = null;
        grid = null;
        screen.setSoftKeys((flags & 4) != 0 ? 140 : -1, 19, -1, false);
    }

    public void configure(int size, int type, int flags, int limit) {
        this.type = type;
        this.flags = flags;
        startValue = currentValue = 20 + size % limit;
        minGroup = 2 + (type >> 2 & 1);
        setSize(2 + (type & 1), (type & 2) != 0);
        // Flags 1 turns the board even when init was not asked to mirror, and nothing here turns
        // it back.
        if ((flags & 1) != 0) {
            mirror = true;
            rotation = areaRotation = 180;
        }
    }

    public void setSize(int size, boolean vertical) {
        cursorSize = size;
        this.vertical = vertical;
        // This clamps the cursor to the grid for the new bar size.
        moveCursor(0, 0);
    }

    public void release() {
        grid = null;
        stack = null;
    }

    public void setState(int n) {
        state = n;
        ticks = 0;
    }

    public void setMode(int n) {
        savedState = state;
        setState(n);
        scrollOffset = 0;
    }

    public int getResult() {
        int r = state;
        // A lost life is reported once; after that the board waits in state 100.
        if (r == 6) state = 100;
        return r;
    }

    public int[] getSnapshot() {
        int[] s = new int[67];
        System.arraycopy(snap, 0, s, 0, 67);
        if (state == 13) {
            s[0]++;
            // Only a finished stage moves on and banks its score.
            s[1] += score + bonusScore;
        }
        return s;
    }

    public void show(String text, int x, int y, int color) {
        for (int k = 0; k < 4; k++) {
            // Each popup still in its first 10 of 40 frames pushes the new one down a label
            // height, so fresh popups stack instead of overlapping.
            if (popTime[k] > 30) y += screen.largeFontLineHeight + (padding << 1);
        }
        // The four slots form a ring, so a fifth popup replaces the oldest.
        popSlot = popSlot + 1 & 3;
        popText[popSlot] = text;
        popX[popSlot] = x;
        popY[popSlot] = y;
        popColor[popSlot] = color;
        popTime[popSlot] = 40;
    }

    public void post(String text, int time) {
        message = text;
        messageTime = time;
    }

    public boolean update(boolean left, boolean right, boolean up, boolean down, boolean fire, boolean key1,
            boolean key2, boolean key3, boolean key4, boolean key5, boolean key6, boolean key7, boolean key8,
            boolean key9, boolean key0, boolean star, boolean pound, boolean softLeft, boolean softRight) {
        // The grid is built on the first update so that cols, rows and the stage values from init
        // are already in place.
        if (grid == null) build();
        for (int k = 0; k < 4; k++) {
            if (popTime[k] > 0) popTime[k]--;
        }
        if (messageTime > 0 && --messageTime == 0) message = null;
        // ticks must reach 30 before a wait state counts the message as shown.
        if (++ticks == 30 && state >= 100) ticks = 10001;
        if (state == 13 && mode > 0) mode--;
        if (state != 0) return false;
        if (resumed) {
            resumed = false;
            // The rise timer restarts after a pause, so no row rises straight away.
            timer = 0;
        }
        if (softLeft && (flags & 4) != 0) {
            state = 13;
            return true;
        }
        // A fire frame neither moves the cursor nor advances the rise timer.
        if (fire | key5) {
            collect();
            return true;
        }
        int dx = (left | key4 ? -1 : 0) + (right | key6 ? 1 : 0);
        int dy = (up | key2 ? -1 : 0) + (down | key8 ? 1 : 0);
        // When mirrored, the arrows are turned too, so they move the bar the way it goes on
        // screen.
        if (rotation == 180) {
            dx = -dx;
            dy = -dy;
        }
        if (dx == 0 && dy == 0) {
            held = 0;
        } else if (held++ == 0 || held > repeatDelay) {
            moveCursor(dx, dy);
        }
        // Shift binds looser than minus, so this is (160 - 16 * presetMode) >> bit. For example,
        // world 2 gives 128 frames, or 64 with flags 32.
        if (++timer >= 160 - 16 * presetMode >> (flags >> 5 & 1)) {
            timer = 0;
            rise();
        }
        return false;
    }

    private void build() {
        grid = new byte[cols * rows];
        stack = new int[cols * rows];
        for (int c = 0; c < cols; c++) {
            // The division comes first: rows 8 gives 8 * 3 / 10 = 2, then 2 * 60 / 100 = 1 up to 2
            // * 110 / 100 = 2 tiles.
            int h = rows * 3 / 10 * (minHeight + screen.random(maxHeight - minHeight + 1)) / 100;
            for (int r = 0; r < rows; r++) {
                // Cell byte: -1 is empty; otherwise bits 0-2 hold the kind, bit 3 the bonus, 16
                // marks the current flood and 32 marks a tile to be collected.
                grid[r * cols + c] = r < rows - h ? -1 : newTile();
            }
        }
        for (int k = 0; k < bonusCount; k++) {
            // The same bottom cell can be picked twice, so there may be fewer bonus tiles than
            // bonusCount.
            grid[grid.length - 1 - screen.random(cols)] |= 8;
        }
        cursorX = cols >> 1;
        cursorY = rows - 2;
        moveCursor(0, 0);
    }

    private byte newTile() {
        return (byte) screen.random(Math.min(5, 2 + level));
    }

    private void moveCursor(int dx, int dy) {
        cursorX = Math.max(0, Math.min(cols - (vertical ? 1 : cursorSize), cursorX + dx));
        cursorY = Math.max(0, Math.min(rows - (vertical ? cursorSize : 1), cursorY + dy));
    }

    private void collect() {
        moveCount++;
        int n = 0;
        for (int k = 0; k < cursorSize; k++) {
            int i = (cursorY + (vertical ? k : 0)) * cols + cursorX + (vertical ? 0 : k);
            // Cells already taken by an earlier cursor cell's group are 32 or more and are
            // skipped, so each group is counted once.
            if (grid[i] >= 0 && grid[i] < 16) {
                int size = flood(i);
                for (int j = 0; j < grid.length; j++) {
                    // A group that is too small drops back to plain tiles; a big enough one moves
                    // from 16 to 32 to await removal.
                    if (grid[j] >= 16 && grid[j] < 32) grid[j] += size < minGroup ? -16 : 16;
                }
                if (size >= minGroup) n += size;
            }
        }
        for (int j = 0; j < grid.length; j++) {
            if (grid[j] >= 32) {
                screen.tilesCollected[grid[j] & 7]++;
                if ((grid[j] & 8) != 0) bonusScore += 50 * bonusType;
                // With flags 2 the new tile fills the cell, so fall() finds no gap there.
                grid[j] = (flags & 2) != 0 ? newTile() : -1;
            }
        }
        // A miss still counts in moveCount.
        if (n == 0) {
            streak = 0;
            return;
        }
        // snap[59] keeps the best streak, which the overview shows after "X".
        if (++streak > snap[59]) snap[59] = streak;
        // For example, 4 tiles on the third collecting fire in a row score 10 * 4 * 3 = 120.
        score += 10 * n * streak;
        if (streak > 1) show("X" + streak, scrollX + cursorX * cellSize, top + cursorY * cellSize, 0x806000);
        fall();
        if ((currentValue -= n) <= 0) {
            currentValue = 0;
            state = 13;
            mode = 30;
            // For example, a quota of 55 met in 30 fires gives (55 - 30) * 10 = 250 bonus points.
            n = Math.max(0, startValue - moveCount) * 10;
            bonusScore += n;
            show(n + "!", viewWidth >> 1, viewHeight >> 1, 0x008000);
        }
    }

    private int flood(int start) {
        int kind = grid[start] & 7, n = 0, sp = 0;
        stack[sp++] = start;
        // Each cell is marked before it is pushed, as each neighbour is, so no cell enters the
        // stack twice and cols * rows entries are enough.
        grid[start] |= 16;
        while (sp > 0) {
            int i = stack[--sp];
            n++;
            for (int d = (type & 8) != 0 ? 8 : 4; --d >= 0; ) {
                // j is used only after the bounds checks pass. The column check keeps a side step
                // from wrapping into the next row.
                int c = i % cols + DX[d], r = i / cols + DY[d], j = r * cols + c;
                if (c >= 0 && r >= 0 && c < cols && r < rows && grid[j] >= 0 && grid[j] < 16 && (grid[j] & 7) == kind) {
                    grid[j] |= 16;
                    stack[sp++] = j;
                }
            }
        }
        return n;
    }

    private void fall() {
        for (int c = 0; c < cols; c++) {
            // w is the next free cell from the bottom, so tiles keep their order as they drop.
            int w = rows - 1;
            for (int r = rows - 1; r >= 0; r--) {
                byte v = grid[r * cols + c];
                if (v >= 0) {
                    grid[r * cols + c] = -1;
                    grid[w-- * cols + c] = v;
                }
            }
        }
    }

    private void rise() {
        int n = grid.length - cols;
        // Every row moves up one, and the top row's contents are dropped.
        System.arraycopy(grid, cols, grid, 0, n);
        for (int c = 0; c < cols; c++) {
            grid[n + c] = newTile();
        }
        // The bar moves up with the tiles it was on, and stays at row 0 when it reaches the top.
        moveCursor(0, -1);
        if (slideFrequency > 0 && (flags & 8) == 0 && ++rises % slideFrequency == 0) {
            for (int r = 0; r < rows; r++) {
                // cols - dxMax moves the row left by dxMax: with 9 columns and dxMax 2, s = 7.
                int s = (r & 1) == 0 ? dxMax : cols - dxMax;
                for (int c = 0; c < cols; c++) {
                    // stack serves as a one-row buffer here.
                    stack[c] = grid[r * cols + c];
                }
                for (int c = 0; c < cols; c++) {
                    grid[r * cols + (c + s) % cols] = (byte) stack[c];
                }
            }
            fall();
        }
        // These are the cells above the red line. Rows 8 and hMax 90 give 8 - 7 = 1 row; hMax 66
        // gives 3.
        for (int i = (rows - rows * hMax / 100) * cols; --i >= 0; ) {
            if (grid[i] >= 0) state = 6;
        }
    }

    public void draw(Graphics g) {
        fill(g, 0, 0, viewWidth, viewHeight, 0x101830 + presetMode * 0x140a00);
        AnimatedSprite.fillGradient(g, 0, areaY + viewHeight, viewWidth, screen.screenHeight - areaY - viewHeight,
                1053000, 2245686, true);
        // The score shown includes what earlier stages carried in snap[1].
        label(g, String.valueOf(snap[1] + score + bonusScore), viewWidth / 6, 0, -1);
        label(g, currentValue + "/" + startValue, viewWidth * 5 / 6, 0, -1);
        drawTile(g, (viewWidth >> 1) - iconWidth - cellGap, padding, iconWidth, iconHeight, tileImages[1], 0,
                0xffffff, areaX, areaY, areaWidth, areaHeight, areaRotation);
        drawText(g, "X " + screen.lives, viewWidth >> 1, padding, 1, 0, 0, 0, areaX, areaY, areaWidth,
                areaHeight, areaRotation);
        if (grid == null) return;
        // o centres a 16-pixel tile in an 18-pixel cell: 1.
        int w = cols * cellSize, x, y, o = cellSize - cellWidth >> 1;
        fill(g, scrollX - borderWidth, top - borderWidth, w + (borderWidth << 1), rows * cellSize + (borderWidth << 1),
                0x8080a0);
        fill(g, scrollX, top, w, rows * cellSize, 0);
        for (int i = 0; i < grid.length; i++) {
            if (grid[i] >= 0) {
                x = scrollX + i % cols * cellSize + o;
                y = top + i / cols * cellSize + o;
                drawTile(g, x, y, cellWidth, cellHeight, tileImages[0], grid[i] & 7, 0x404040, areaX, areaY,
                        areaWidth, areaHeight, areaRotation);
                // All mark bits are cleared by this point, so a value of 8 or more means a bonus
                // tile.
                if (grid[i] >= 8) fill(g, x + 1, y + 1, 4, 4, 0xffffff);
            }
        }
        fill(g, scrollX, top + (rows - rows * hMax / 100) * cellSize, w, 1, 0xff4040);
        // The bar grows by 2 pixels on each side for 8 ticks, then shrinks back for 8.
        o = (ticks >> 3 & 1) * arrowShake;
        x = scrollX + cursorX * cellSize - o;
        y = top + cursorY * cellSize - o;
        w = (vertical ? 1 : cursorSize) * cellSize + (o << 1);
        int h = (vertical ? cursorSize : 1) * cellSize + (o << 1);
        fill(g, x, y, w, 2, 0xffffff);
        fill(g, x, y + h - 2, w, 2, 0xffffff);
        fill(g, x, y, 2, h, 0xffffff);
        fill(g, x + w - 2, y, 2, h, 0xffffff);
    }

    public void paint(Graphics g) {
        draw(g);
        for (int k = 0; k < 4; k++) {
            if (popTime[k] > 0) label(g, popText[k], popX[k], popY[k] - 40 + popTime[k], popColor[k]);
        }
        if (message != null) label(g, message, viewWidth >> 1, viewHeight / 3, 0x800000);
        // The overview text waits until the panel has fully opened.
        if (state == 200 && drawBoardRow(g, scrollX - (arrowShake << 2), areaX, areaY, areaWidth, areaHeight,
                areaRotation) >= 0) {
            int line = screen.largeFontLineHeight + (padding << 2), y = viewHeight >> 2;
            label(g, (presetMode + 1) + "-" + (stage + 1), viewWidth >> 1, y, -1);
            label(g, currentValue + "/" + startValue, viewWidth >> 1, y += line, -1);
            label(g, "X " + snap[59], viewWidth >> 1, y += line, -1);
            int kinds = Math.min(5, 2 + level);
            for (int k = 0; k < kinds; k++) {
                drawTile(g, (viewWidth - kinds * (cellWidth + cellGap) >> 1) + k * (cellWidth + cellGap), y + line,
                        cellWidth, cellHeight, tileImages[0], k, 0x404040, areaX, areaY, areaWidth, areaHeight,
                        areaRotation);
            }
        }
    }

    public int drawBoardRow(Graphics g, int offset, int ax, int ay, int aw, int ah, int ad) {
        if (scrollOffset < 8) scrollOffset++;
        // For example, panelHeight 160 after three calls gives 160 * 3 / 8 = 60, centred in ah.
        int h = panelHeight * scrollOffset >> 3;
        int y = ah - h >> 1;
        drawTile(g, offset, y, aw - (offset << 1), h, null, -1, 0xc0c0e0, ax, ay, aw, ah, ad);
        drawTile(g, offset + borderWidth, y + borderWidth, aw - (offset + borderWidth << 1), h - (borderWidth << 1),
                null, -1, 0x182050, ax, ay, aw, ah, ad);
        return scrollOffset < 8 ? -1 : y;
    }

    public void drawText(Graphics g, String text, int x, int y, int spacing, int style, int align, int width,
            int ax, int ay, int aw, int ah, int ad) {
        // align 1 centres the text in width; align 2 right-aligns it.
        if (align > 0) x += (width - screen.stringWidth(text, spacing, style < 8)) * align >> 1;
        if (ad == 180) {
            x = aw - x;
            // When turned, the text's top edge is reflected and moved up a line height so the line
            // lands inside the turned box.
            y = ah - y - (style <= 4 ? screen.largeFontLineHeight : screen.smallFontLineHeight);
        }
        screen.drawBitmapString(g, text, ax + x, ay + y, spacing, style, 0, 0, ad);
    }

    public void drawTile(Graphics g, int x, int y, int w, int h, Image img, int frame, int color,
            int ax, int ay, int aw, int ah, int ad) {
        if (ad == 180) {
            // The whole rect is reflected about the view, so its far corner becomes the new top
            // left.
            x = aw - x - w;
            y = ah - y - h;
        }
        x += ax;
        y += ay;
        // A frame outside the strip, or an image that is too short, falls back to the fill.
        if (img != null && (frame + 1) * w <= img.getWidth() && h <= img.getHeight()) {
            // Transform 3 is Sprite.TRANS_ROT180, which matches the 180-degree turn.
            g.drawRegion(img, frame * w, 0, w, h, ad == 180 ? 3 : 0, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
        // Tile frames always get a square of the kind's colour, so kinds can be told apart even
        // when the image is missing.
        if (frame >= 0 && img == tileImages[0]) {
            g.setColor(COLORS[frame]);
            g.fillRect(x + (w >> 2), y + (h >> 2), w >> 1, h >> 1);
        }
    }

    private void fill(Graphics g, int x, int y, int w, int h, int color) {
        drawTile(g, x, y, w, h, null, -1, color, areaX, areaY, areaWidth, areaHeight, areaRotation);
    }

    private void label(Graphics g, String s, int x, int y, int color) {
        int w = screen.stringWidth(s, 1, true) + (padding << 1);
        x -= w >> 1;
        // A negative color leaves the label without a background.
        if (color >= 0) fill(g, x, y, w, screen.largeFontLineHeight + (padding << 1), color);
        drawText(g, s, x + padding, y + padding, 1, 0, 0, 0, areaX, areaY, areaWidth, areaHeight, areaRotation);
    }
}
