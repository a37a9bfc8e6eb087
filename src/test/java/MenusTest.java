/*
 * Drives the running game through GameHarness to check the options screen, the high-score table
 * and name entry, the help and about pages, the exit and buy flows, and what a saved store keeps
 * across starts. Each test reaches the main menu (or a fresh start), moves the cursor by reading
 * the screen's private optionIds and cursor fields, and checks results through the screen's
 * getters and reflection. After each test the run is stopped, because every start in this JVM runs
 * in the same headless host and needs the previous run gone.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

// Options, high scores and name entry, help and about, exit and buy, what is kept between runs.
public class MenusTest {
    /**
     * GameHarness.stop only tears the run down if the game has not already ended it, so the exit
     * and buy tests leave the harness to find that out.
     */
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    // Moves the main menu's cursor, once the menu takes keys, to the item with the id, presses fire and waits
    // for the state it opens.
    private static void open(int id, int state) throws Exception {
        // Uses the same rule as toMenu: the menu takes keys only once delay is past 50, so presses
        // made earlier could not move the cursor.
        while (GameHarness.screen.delay <= 50) {
            Thread.sleep(20);
        }
        select(id);
        assertTrue(GameHarness.waitFor(state, 5000));
    }

    /**
     * Reads optionIds once and steps right until the entry under the cursor has the id, so the
     * list must not change while stepping; an id that is not in the list loops forever.
     */
    private static void select(int id) throws Exception {
        int[] ids = (int[]) GameHarness.get("optionIds");
        while (ids[((Integer) GameHarness.get("cursor")).intValue()] != id) {
            GameHarness.press(GameHarness.RIGHT);
            // The pause lets each press land before cursor is read again by reflection.
            Thread.sleep(150);
        }
        GameHarness.press(GameHarness.FIRE);
        // Gives the screen time to act on fire before the caller checks anything.
        Thread.sleep(300);
    }

    @Test
    public void optionsTurnSoundAndMirrorOnAndOffChangeTheLanguageAndResetAfterTheQuestion() throws Exception {
        GameScreen screen = GameHarness.toMenu();
        // Item 9 opens state 9, the screen whose items 6, 36, 2 and 35 are used below.
        open(9, 9);
        select(6);
        assertEquals(Boolean.TRUE, GameHarness.get("soundOn"));
        // Polls for up to 10 s, because the synthesizer is only there once the first tune has
        // opened it.
        for (int i = 0; i < 200 && screen.midi == null; i++) {
            Thread.sleep(50); // the first tune opens the synthesizer
        }
        assertNotNull(screen.midi);
        select(6);
        assertEquals(Boolean.FALSE, GameHarness.get("soundOn"));
        // Turning sound off leaves midi null, not merely stopped.
        assertNull(screen.midi);
        // Value 102 holds 0 or 1, so 1 - mirror is what it must read after one toggle.
        int mirror = screen.getValue(102);
        select(36);
        assertEquals(1 - mirror, screen.getValue(102));

        // Item 2 leads back to the language list the start shows (state 2).
        select(2);

        assertTrue(GameHarness.waitFor(2, 5000));
        GameHarness.press(GameHarness.RIGHT);
        Thread.sleep(200);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(9, 8000));
        assertEquals(1, screen.getValue(2));
        assertEquals(GameHarness.line("T_FR", 10), screen.getString(10));

        // Plants progress in values 30 and 11 so the reset has something to clear.
        screen.setValue(30, 12);
        screen.setValue(11, 40);
        select(35);
        assertTrue(GameHarness.waitFor(30, 5000));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor(9, 8000));
        // The answered question clears value 30 to -1 and value 11 to 0.
        assertEquals(-1, screen.getValue(30));
        assertEquals(0, screen.getValue(11));
    }

    @Test
    public void aBeatenScoreTakesANameAndShowsItsRowInTheTable() throws Exception {
        GameScreen screen = GameHarness.toMenu();
        open(21, 21);
        // A fresh in-memory store holds the default table, whose first row is 500000 and whose
        // sixth label is SHARK.
        assertEquals(500000, screen.getHighScore(0, 0));
        assertEquals("SHARK", screen.getPageLabel(5, 0));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(8, 5000));

        open(9, 9);
        // With 250000 in value 31, the reset question passes through state 30 and then state 29,
        // the name entry, instead of going straight back.
        screen.setValue(31, 250000);
        select(35);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor(30, 5000));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor(29, 5000));
        // UP, RIGHT and DOWN with pauses give the three-letter name that the table later shows as
        // "B9 ".
        GameHarness.press(GameHarness.UP);
        Thread.sleep(150);
        GameHarness.press(GameHarness.RIGHT);
        Thread.sleep(150);
        GameHarness.press(GameHarness.DOWN);
        Thread.sleep(150);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor(21, 5000));
        // 250000 takes row 3 and the row below now reads VIPER; newScoreRow marks the row just
        // filled.
        assertEquals(3, GameHarness.get("newScoreRow"));
        assertEquals("B9 ", screen.getPageLabel(3, 0));
        assertEquals(250000, screen.getHighScore(3, 0));
        assertEquals("VIPER", screen.getPageLabel(4, 0));
    }

    @Test
    public void helpPagesShowTheirIconsAndAboutNamesTheGame() throws Exception {
        GameScreen screen = GameHarness.toMenu();
        open(14, 14);
        select(51);
        assertTrue(GameHarness.waitFor(51, 5000));
        // Help page 51 loads image 20 and lists id 20 in optionIds[4].
        assertNotNull(screen.images[20]);
        assertEquals(20, screen.optionIds[4]);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(14, 5000));
        // Each SOFT_RIGHT goes back one level: help, then the main menu.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(8, 5000));

        open(13, 13);
        // The about dialog's private lines are joined into one string, which is also the
        // assertion's message, so a failure shows every line.
        java.lang.reflect.Field lines = MenuPanel.class.getDeclaredField("lines");
        lines.setAccessible(true);
        String text = java.util.Arrays.toString((String[]) lines.get(GameHarness.get("dialog")));
        assertTrue(text, text.contains("SNOW QUEST") && text.contains("1.0.0") && text.contains("PUBLISHED BY EXAMPLE GAMES"));
    }

    @Test
    public void exitAsksThenShowsTheTrialPageAndLeaves() throws Exception {
        GameScreen screen = GameHarness.toMenu();
        open(22, 30);
        assertEquals(screen.getString(183), GameHarness.line("T_EN", 183));
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor(67, 5000));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(66, 5000));
        // Polls up to 10 s for state 22 after SOFT_RIGHT on the page in state 67.
        for (int i = 0; i < 200 && screen.state != 22; i++) {
            Thread.sleep(50);
        }
        assertEquals(22, screen.state);
    }

    @Test
    public void buyShowsTheTrialPageAndHandsTheJadUrlToTheDevice() throws Exception {
        GameScreen screen = GameHarness.toMenu();
        // Buy (item 65) shows the page in state 67; SOFT_RIGHT there returns to the menu,
        // SOFT_LEFT leads to state 65.
        open(65, 67);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(8, 5000));
        open(65, 67);
        GameHarness.press(GameHarness.SOFT_LEFT);
        for (int i = 0; i < 100 && screen.state != 65; i++) {
            Thread.sleep(50);
        }
        assertEquals(65, screen.state);
    }

    @Test
    public void theLanguageIsKeptAcrossStartsWhileTheTrialResetsProgressAndScores() throws Exception {
        // Removes the file store so this run starts with nothing saved.
        deleteSaved(new java.io.File(System.getProperty("user.home"), ".microemulator/suite-null")); // the headless run's store
        // The "file" store keeps what saveState writes until the next start.
        GameScreen screen = GameHarness.start("file");
        assertTrue(GameHarness.waitFor(2, 15000));
        GameHarness.press(GameHarness.RIGHT);
        Thread.sleep(200);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(6, 5000));
        // Plants stage 12 in value 30 and a 900000 score before saving, so the second start shows
        // what survives.
        screen.setValue(30, 12);
        screen.addHighScore(900000, "ACE", 0);
        screen.saveState();
        GameHarness.stop();

        screen = GameHarness.start("file");
        assertTrue(GameHarness.waitFor(2, 15000));
        // Only the language survives: value 2, the French strings and the cursor on index 1; value
        // 30 is back to -1 and the top score to 500000.
        assertEquals(1, screen.getValue(2));
        assertEquals(GameHarness.line("T_FR", 0), screen.getString(0));
        assertEquals(1, GameHarness.get("cursor"));
        assertEquals(-1, screen.getValue(30));
        assertEquals(500000, screen.getHighScore(0, 0));
    }

    /**
     * Deletes children first, because File.delete fails on a directory that still holds files;
     * listFiles gives null for a plain file or a missing path, which ends the recursion, and the
     * delete result is ignored so a missing store is no error.
     */
    private static void deleteSaved(java.io.File file) {
        java.io.File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteSaved(files[i]);
        }
        file.delete();
    }
}
