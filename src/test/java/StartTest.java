/*
 * Checks the game's opening in the headless host: loading and the vendor logo, the language list,
 * the sound prompt, the six intro scenes and the main menu with its items and cursor. Each test
 * starts a run through GameHarness, presses keys, waits for the screen to settle in a state, then
 * reads values, strings and private fields; the run is stopped after each test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

// The start, the language choice, the sound prompt, the intro and the main menu.
public class StartTest {
    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void startLoadsFontsStringsAndMusicThenShowsTheVendorLogo() throws Exception {
        GameScreen screen = GameHarness.start();
        // Right after start the screen is in state 1; by state 3 the font image, tune 14 and
        // string 38 from T_EN are loaded, and state 2 follows.
        assertEquals(1, screen.state);
        assertTrue(GameHarness.waitFor(3, 10000));
        assertNotNull(GameHarness.get("fontImage"));
        assertNotNull(((MidiPlayer[]) GameHarness.get("tunes"))[14]);
        assertEquals(GameHarness.line("T_EN", 38), screen.getString(38));
        assertTrue(GameHarness.waitFor(2, 10000));
    }

    @Test
    public void theSecondLanguageIsChosenSavedAndShown() throws Exception {
        GameScreen screen = GameHarness.start();
        assertTrue(GameHarness.waitFor(2, 15000));
        // A short pause lets the list take keys; RIGHT and FIRE pick fr-FR, index 1 of the
        // harness's list.
        Thread.sleep(200);
        GameHarness.press(GameHarness.RIGHT);
        Thread.sleep(200);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(6, 5000));
        assertEquals(1, screen.getValue(2));
        assertEquals(1, screen.getValue(1));
        assertEquals(GameHarness.line("T_FR", 0), screen.getString(0));
    }

    @Test
    public void leftSoftKeyTurnsMusicOnAndRightLeavesItOff() throws Exception {
        assertTrue(GameHarness.toSoundPrompt());
        GameScreen screen = GameHarness.screen;
        // Waits for the prompt text to finish before pressing; the first run is stopped so the
        // second test case gets a fresh start.
        GameHarness.pressWhenShown(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitFor(40, 5000));
        assertEquals(Boolean.TRUE, GameHarness.get("soundOn"));
        assertEquals(1, screen.getValue(3));
        GameHarness.stop();

        GameHarness.toSoundPrompt();
        GameHarness.pressWhenShown(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(40, 5000));
        assertEquals(Boolean.FALSE, GameHarness.get("soundOn"));
    }

    @Test
    public void fireSkipsThroughTheSixIntroScenesToTheTitleAndTheMenu() throws Exception {
        GameHarness.toSoundPrompt();
        GameScreen screen = GameHarness.screen;
        GameHarness.pressWhenShown(GameHarness.SOFT_RIGHT);
        assertTrue(GameHarness.waitFor(40, 5000));
        // Each fire moves to the next scene; the 600 ms lets it replace the last before
        // sceneNumber is read.
        for (int scene = 1; scene <= 6; scene++) {
            assertEquals(40, screen.state);
            assertEquals(scene, GameHarness.get("sceneNumber"));
            GameHarness.pressWhenShown(GameHarness.FIRE);
            Thread.sleep(600);
        }
        assertTrue(GameHarness.waitFor(41, 5000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(8, 15000));
    }

    @Test
    public void theMainMenuListsItsItemsAndMovesOneItemAPress() throws Exception {
        GameHarness.toMenu();
        GameScreen screen = GameHarness.screen;
        String[] options = (String[]) GameHarness.get("optionTexts");
        // The sixth item is literal text, not a table string.
        String[] expected = {screen.getString(38), screen.getString(9), screen.getString(10), screen.getString(15),
            screen.getString(16), "BUY FULL GAME", screen.getString(4)};
        assertArrayEquals(expected, options);
        // Gives the menu time before it takes keys; each RIGHT then moves the cursor by one.
        Thread.sleep(3000);
        assertEquals(0, GameHarness.get("cursor"));
        GameHarness.press(GameHarness.RIGHT);
        Thread.sleep(300);
        assertEquals(1, GameHarness.get("cursor"));
        GameHarness.press(GameHarness.RIGHT);
        Thread.sleep(300);
        assertEquals(2, GameHarness.get("cursor"));
    }
}
