/*
 * Plays the real game through Phone's key presses and reads the results from SantaCanvas's static
 * fields. The tests name its states by number: 1 the language menu, 3 the main menu, 5 about, 6
 * the high scores, 7 initials entry, 8 the in-game menu, 11 a round in play and 12 game over.
 * test01 must come first because only it calls start, and test99 last because it ends the MIDlet.
 * setBoard swaps in known boards so pushes and scores can be worked out exactly.
 */
package com.ixtenor.santa;

import static com.ixtenor.santa.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of the game, one test each, on the real GameMIDlet in MicroEmulator. The game is one
 * state machine that runs for the whole class, so the tests run in the order of their names, each
 * from the main menu back to it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest {

	//no two neighbours equal, along a row, down a column, or after a row or a column turns round
	static final int[][] NO_MATCH = {
		{1, 2, 3, 4, 5, 6},
		{3, 4, 5, 6, 1, 2},
		{5, 6, 1, 2, 3, 4},
		{1, 2, 3, 4, 5, 6},
		{3, 4, 5, 6, 1, 2}};

	@Test
	public void test01StartPassesTheLogoAndShowsTheLanguageMenu() {
		start();
		waitForState(1);
		// Index 44 is the last of each font's 45 frames and arrowBase+1 the second of the two
		// arrows, so whole sheets are loaded before the menu shows.
		assertTrue(SantaCanvas.frames[SantaCanvas.bigFont + 44] != null);
		assertTrue(SantaCanvas.frames[SantaCanvas.smallFont + 44] != null);
		assertTrue(SantaCanvas.frames[SantaCanvas.arrowBase + 1] != null);
	}

	@Test
	public void test02GermanLoadsItsStringTableAndTheMainMenu() {
		waitForState(1);
		// DOWN moves to the second language and FIRE picks it; the German table supplies every
		// text checked below.
		press(DOWN);
		press(FIRE);
		waitForState(3);
		assertEquals("de", canvas().language);
		assertEquals(10, SantaCanvas.mainMenu.length);
		assertEquals("HILFE", SantaCanvas.mainMenu[5]);
		assertEquals("BEENDEN", SantaCanvas.mainMenu[7]);
		assertEquals("TASTE DRUECKEN", SantaCanvas.anyKeyText);
		assertEquals("", SantaCanvas.ingameMenu[1]);
		assertEquals("HAUPTMENUE", SantaCanvas.ingameMenu[3]);
	}

	@Test
	public void test03MainMenuSkipsEntryThreeAndWraps() {
		waitForState(3);
		assertEquals(0, SantaCanvas.menuIndex);
		press(LEFT);
		// LEFT from entry 0 wraps to 7, the quit entry, and RIGHT from 7 back to 0, so entries 8
		// and 9 of the ten-line table are never stops.
		assertEquals(7, SantaCanvas.menuIndex);
		press(RIGHT);
		assertEquals(0, SantaCanvas.menuIndex);
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		// Three RIGHT presses go 1, 2, 4 and LEFT from 4 comes back to 2: entry 3 is passed over
		// both ways.
		assertEquals(4, SantaCanvas.menuIndex);
		press(LEFT);
		assertEquals(2, SantaCanvas.menuIndex);
	}

	@Test
	public void test04HelpPagesOnAnyKeyAndLeavesOnTheSoftKey() {
		select(5);
		waitFor("the first help page", () -> SantaCanvas.wrappedText != null);
		assertEquals(0, SantaCanvas.helpPage);
		// The help key holds one long line wrapped to the screen, and textContinues says it runs
		// past this screen.
		assertTrue("more help follows", SantaCanvas.textContinues);
		String first = SantaCanvas.wrappedText;
		press(DOWN);
		waitFor("the rest of the help", () -> SantaCanvas.wrappedText != null && !SantaCanvas.textContinues);
		assertNotEquals(first, SantaCanvas.wrappedText);
		assertEquals(0, SantaCanvas.helpPage);
		// The next press turns to help page 1, which fits one screen, and the press after that
		// returns to the main menu.
		press(DOWN);
		waitFor("help_modes", () -> SantaCanvas.helpPage == 1 && SantaCanvas.wrappedText != null);
		assertFalse(SantaCanvas.textContinues);
		press(DOWN);
		waitForState(3);

		select(5);
		waitFor("the first help page", () -> SantaCanvas.wrappedText != null);
		// The soft key leaves mid-text and resets page and text position, so the next visit starts
		// at the top.
		press(SOFT_RIGHT);
		waitForState(3);
		assertEquals(0, SantaCanvas.helpPage);
		assertEquals(0, SantaCanvas.textPos);
	}

	@Test
	public void test05AboutOpensAndAnyKeyReturns() {
		select(6);
		waitForState(5);
		waitFor("the about text", () -> SantaCanvas.currentText != null);
		assertEquals("EIN PUZZLESPIEL", SantaCanvas.currentText[0]);
		press(UP);
		waitForState(3);
		assertNull(SantaCanvas.currentText);
	}

	@Test
	public void test06HighScoresDefaultToComputerEntriesForEachMode() throws Exception {
		select(4);
		waitForState(6);
		// One array of 30 holds ten entries per mode, mode m from index m*10; before any save each
		// entry is COM, scoring 1000 down to 100.
		for (int mode = 0; mode < 3; mode++) {
			assertEquals(mode, SantaCanvas.modeIndex);
			for (int i = 0; i < 10; i++) {
				assertEquals("COM", SantaCanvas.highNames[mode * 10 + i]);
				assertEquals(1000 - i * 100, SantaCanvas.highScores[mode * 10 + i]);
			}
			// FIRE turns to the next mode's table; after the third the menu returns with modeIndex
			// back at 0.
			press(FIRE);
		}
		waitForState(3);
		assertEquals(0, SantaCanvas.modeIndex);
	}

	@Test
	public void test07ClearingTheBoardEndsTheRoundAndStoresTheNewHighScore() throws Exception {
		startRound(0);
		//one push right lines up the three 1s; then no colour has more than two blobs
		setBoard(new int[][] {
			{1, 1, 0, 0, 0, 1},
			{2, 2, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0},
			{0, 0, 0, 0, 0, 0}});
		int score = SantaCanvas.score;
		// In clear attack a push takes 1000 off the score and the run pays 10+20+30 at chain
		// levels 1 to 3; the round then ends and game over shows an empty board.
		press(FIRE);
		waitForState(12);
		assertEquals(score - 1000 + 10 + 20 + 30, SantaCanvas.score);
		assertArrayEquals(new int[5][6], board());

		waitForState(7);
		assertEquals(0, SantaCanvas.newRank);
		// These presses edit and confirm the initials; what they spell is read back below as CZC.
		press(UP);
		press(RIGHT);
		press(DOWN);
		press(LEFT);
		press(UP);
		press(RIGHT);
		press(FIRE);
		press(UP);
		press(UP);
		press(FIRE);
		waitForState(6);

		// In the emulator's in-memory record store one record holds the table for all three modes,
		// as the reload below shows.
		RecordStore store = RecordStore.openRecordStore("bsixmas", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		canvas().loadScores();
		assertEquals("CZC", SantaCanvas.highNames[0]);
		// The new score, ahead of the old top 1000, takes rank 0; 1000 moves to rank 1, 200 to the
		// last place and 100 drops out, while mode 1 from index 10 is untouched.
		assertEquals(score - 940, SantaCanvas.highScores[0]);
		assertEquals(1000, SantaCanvas.highScores[1]);
		assertEquals(200, SantaCanvas.highScores[9]);
		assertEquals(1000, SantaCanvas.highScores[10]);
		toMainMenu();
	}

	@Test
	public void test08ClearAttackWalksTheEdgeAndEachPushCostsAMove() {
		startRound(0);
		//the game's sheets are loaded once: fonts, arrows, high-score strips, then the round's
		assertEquals(45 + 45 + 2 + 8 + 77, SantaCanvas.frameCount);
		for (int colour = 1; colour <= 6; colour++) {
			int count = 0;
			for (int y = 0; y < 5; y++)
				for (int x = 0; x < 6; x++)
					if (SantaCanvas.cells[y][x] == colour)
						count++;
			// colorCounts[c-1] must equal the number of cells holding colour c, which setBoard
			// keeps true when it swaps boards.
			assertEquals(count, SantaCanvas.colorCounts[colour - 1]);
		}

		press(UP);
		assertCursor(1, 0, 3, 0);
		for (int i = 0; i < 6; i++)
			press(RIGHT);
		// The sixth RIGHT passes the last column and turns the corner into row mode at row 0; the
		// fifth DOWN and sixth LEFT turn the next two corners the same way, so the cursor circles
		// the board.
		assertCursor(0, 1, 2, 0);
		assertEquals(0, SantaCanvas.cursorRow);
		for (int i = 0; i < 5; i++)
			press(DOWN);
		assertCursor(1, 1, 1, 5);
		for (int i = 0; i < 6; i++)
			press(LEFT);
		assertCursor(0, 0, 0, -1);
		assertEquals(4, SantaCanvas.cursorRow);

		//the column push lines up three 2s in row 3; clear attack neither drops nor refills
		int[][] rows = copy(NO_MATCH);
		rows[3][2] = 2;
		setBoard(rows);
		int score = SantaCanvas.score;
		// The cursor is in row mode at row 4, so FIRE shifts that row one cell right, the last
		// blob wrapping to the front; no run forms.
		press(FIRE);
		waitAtRest();
		rows[4] = new int[] {2, 3, 4, 5, 6, 1};
		assertArrayEquals(rows, board());

		press(DOWN);
		assertCursor(1, 1, 1, 0);
		// DOWN turns onto column 0 in mode 1, and FIRE moves that column up one with the top blob
		// wrapping to the bottom; row 3 then starts 2, 2, 2 and those cells become 0 while nothing
		// above falls in.
		press(FIRE);
		waitAtRest();
		assertArrayEquals(new int[][] {
			{3, 2, 3, 4, 5, 6},
			{5, 4, 5, 6, 1, 2},
			{1, 6, 1, 2, 3, 4},
			{0, 0, 0, 4, 5, 6},
			{1, 3, 4, 5, 6, 1}}, board());
		// Two pushes cost 2000 and the run pays 60; timeLeft counts the pushes, shown as :02, and
		// six 2s less three cleared leave 3.
		assertEquals(score - 2000 + 60, SantaCanvas.score);
		assertEquals(2, SantaCanvas.timeLeft);
		assertTrue(SantaCanvas.scoreText.endsWith(":02"));
		assertEquals(3, SantaCanvas.colorCounts[1]);
		leaveRound();
	}

	@Test
	public void test09TurnAttackScoresChainsRefillsAndEndsAfterItsTurns() {
		startRound(1);
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 6; x++)
				assertTrue(SantaCanvas.cells[y][x] >= 1 && SantaCanvas.cells[y][x] <= 6);

		//the refill takes colours 1, 2, ... 6, 1, ... in turn, five for each column
		Random random = SantaCanvas.rng;
		SantaCanvas.rng = new Random() {
			int next;

			public int nextInt() {
				return 0xf0 | next++ % 6;
			}
		};
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 6; x++)
				SantaCanvas.cellTimers[y][x] = -1000000;
		int[][] rows = copy(NO_MATCH);
		rows[3][2] = 2;
		rows[4] = new int[] {6, 6, 2, 2, 5, 6};
		setBoard(rows);
		for (int i = 0; i < 4; i++)
			press(DOWN);
		int score = SantaCanvas.score;
		press(FIRE);
		// Waiting for the score first keeps waitAtRest from taking the board at rest before the
		// push has begun.
		waitFor("the chain", () -> SantaCanvas.score != score);
		waitAtRest();
		//the row of three scores 60; after the fall, four 2s score 100 at combo 1, doubled
		assertEquals(score + 60 + 200, SantaCanvas.score);
		assertEquals(10, SantaCanvas.timeLeft);
		assertArrayEquals(new int[][] {
			{1, 6, 5, 4, 3, 6},
			{1, 6, 5, 4, 5, 2},
			{3, 2, 3, 6, 1, 4},
			{5, 4, 5, 2, 3, 6},
			{1, 6, 1, 4, 5, 5}}, board());

		// Each FIRE spends a turn, and the round leaves state 11 only when the turns are used up;
		// 40 presses bound the wait.
		for (int i = 0; i < 40 && SantaCanvas.state == 11; i++) {
			press(FIRE);
			waitFor("the turn", () -> atRest() || SantaCanvas.state == 12);
		}
		SantaCanvas.rng = random;
		assertEquals(12, SantaCanvas.state);
		assertEquals(0, SantaCanvas.timeLeft);
		toMainMenu();
	}

	@Test
	public void test10TimeAttackEndsWhenItsClockRunsOut() {
		startRound(2);
		// Seeing :59 proves the clock runs; timeLeft set to 1 then lets it run out without waiting
		// the whole time.
		waitFor("the clock", () -> SantaCanvas.scoreText.endsWith(":59"));
		SantaCanvas.timeLeft = 1;
		waitForState(12);
		assertTrue(SantaCanvas.scoreText.endsWith(":00"));
		toMainMenu();
	}

	@Test
	public void test11InGameMenuContinuesOrLeavesTheRound() {
		startRound(1);
		press(SOFT_RIGHT);
		waitForState(8);
		// The in-game menu opens on entry 1; DOWN and UP move between entries 1 and 2 and wrap at
		// both ends.
		assertEquals(1, SantaCanvas.menuIndex);
		press(DOWN);
		assertEquals(2, SantaCanvas.menuIndex);
		press(DOWN);
		assertEquals(1, SantaCanvas.menuIndex);
		press(UP);
		assertEquals(2, SantaCanvas.menuIndex);
		press(UP);
		press(FIRE);
		waitAtRest();
		leaveRound();
		assertEquals(0, SantaCanvas.menuIndex);
	}

	@Test
	public void test12HidingPausesTheRoundAndShowingResumesIt() {
		startRound(2);
		Display display = Display.getDisplay(SantaCanvas.midlet);
		// Showing another screen hides the canvas; the game answers with a Paused alert and clears
		// running.
		display.setCurrent(new Form("Call"));
		waitFor("the pause", () -> display.getCurrent() instanceof Alert);
		assertEquals("Paused", ((Alert) display.getCurrent()).getTitle());
		assertFalse(SantaCanvas.running);
		sleep(100);
		String clock = SantaCanvas.scoreText;
		sleep(1500);
		assertEquals("the clock stands while paused", clock, SantaCanvas.scoreText);

		display.setCurrent(canvas());
		waitFor("the game again", () -> SantaCanvas.running);
		waitFor("the clock", () -> !SantaCanvas.scoreText.equals(clock));
		leaveRound();
	}

	@Test
	public void test13RankIsStrictAndAnInsertShiftsTheTableDown() {
		byte gameMode = SantaCanvas.gameMode;
		SantaCanvas.gameMode = 1;
		for (int i = 0; i < 10; i++) {
			SantaCanvas.highNames[10 + i] = "COM";
			SantaCanvas.highScores[10 + i] = 1000 - i * 100;
		}
		int[] others = SantaCanvas.highScores.clone();
		// Rank is strict: 1000 ties the top entry and lands below it at 1, and 100 ties the last
		// entry and gets -1.
		assertEquals(1, canvas().findRank(1000));
		assertEquals(-1, canvas().findRank(100));

		// Inserting at rank 1 shifts ranks 1 to 8 down one, drops the old last entry and leaves
		// the other two modes as they were.
		canvas().insertScore("NEW", 1000, 1);
		SantaCanvas.gameMode = gameMode;
		assertEquals(1000, SantaCanvas.highScores[10]);
		assertEquals("NEW", SantaCanvas.highNames[11]);
		assertEquals(1000, SantaCanvas.highScores[11]);
		assertEquals(900, SantaCanvas.highScores[12]);
		assertEquals(200, SantaCanvas.highScores[19]);
		for (int i = 0; i < 30; i++)
			if (i < 10 || i >= 20)
				assertEquals(others[i], SantaCanvas.highScores[i]);

		int[] stored = SantaCanvas.highScores.clone();
		String[] names = SantaCanvas.highNames.clone();
		// Reloading from the record store gives the same arrays, so insertScore saved the table as
		// well.
		canvas().loadScores();
		assertArrayEquals(stored, SantaCanvas.highScores);
		assertArrayEquals(names, SantaCanvas.highNames);
	}

	@Test
	public void test14StringsAreFoundByKeyAndLongTextIsPaged() {
		assertEquals(1, canvas().loadStrings("help").length);
		assertTrue(canvas().loadStrings("help")[0].startsWith("SCHIEBE"));
		// An unknown key yields an array holding one null, not an empty array.
		assertArrayEquals(new String[] {null}, canvas().loadStrings("nothere"));

		String[] help = canvas().loadStrings("help");
		assertTrue("more text follows", canvas().wrapText(120, 96, help));
		String first = SantaCanvas.wrappedText;
		assertEquals(' ', help[0].charAt(SantaCanvas.textPos));
		assertFalse("the rest fits", canvas().wrapText(120, 96, help));
		assertEquals(0, SantaCanvas.textPos);
		String pages = first + "\u00a3" + SantaCanvas.wrappedText;
		assertEquals(help[0], pages.replace('\u00a3', ' ').replaceAll(" +", " ").trim());
		// Each line fits under the 120 width in font 1, and the first page has at most ten lines.
		for (String line : pages.split("\u00a3"))
			assertTrue(line, SantaCanvas.textWidth(line, 1) < 120);
		assertTrue(first.split("\u00a3").length <= 10);

		// several texts, each broken after its first word: each page goes on where the last stopped
		String[] texts = new String[12];
		for (int i = 0; i < texts.length; i++)
			texts[i] = "FIRSTWORD" + (char) ('A' + i) + " LASTWORD" + (char) ('A' + i);
		StringBuffer shown = new StringBuffer();
		boolean more = true;
		// The loop stops after 12 pages, so a wrapText that never finishes fails the assertFalse
		// instead of hanging.
		for (int page = 0; more && page < texts.length; page++) {
			more = canvas().wrapText(120, 96, texts);
			shown.append(SantaCanvas.wrappedText).append('\u00a3');
		}
		assertFalse(more);
		assertEquals(String.join(" ", texts), shown.toString().replace('\u00a3', ' ').replaceAll(" +", " ").trim());
	}

	@Test
	public void test15TheEnglishTableHoldsTheKeysAndLineCountsOfTheGerman() throws Exception {
		String[] keys = {"anykey", "mainmenu", "ingame_menu", "wait_message", "help", "help_modes",
				"about_small", "highscore"};
		int[] german = new int[keys.length];
		for (int i = 0; i < keys.length; i++)
			german[i] = canvas().loadStrings(keys[i]).length;
		byte[] table = SantaCanvas.stringTable;
		int length = SantaCanvas.stringTableLen;
		// The English table replaces the German one only here and is put back in finally, so later
		// tests still read German.
		try (java.io.InputStream in = getClass().getResourceAsStream("/stringtable_en.txt")) {
			SantaCanvas.stringTable = new byte[4096];
			SantaCanvas.stringTableLen = in.read(SantaCanvas.stringTable);
			for (int i = 0; i < keys.length; i++) {
				String[] lines = canvas().loadStrings(keys[i]);
				assertEquals(keys[i], german[i], lines.length);
				assertNotNull(keys[i], lines[0]);
			}
			assertEquals("HELP", canvas().loadStrings("mainmenu")[5]);
		} finally {
			SantaCanvas.stringTable = table;
			SantaCanvas.stringTableLen = length;
		}
	}

	@Test
	public void test99QuitEndsTheMidlet() {
		select(7);
		waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != SantaCanvas.midlet);
		assertTrue(SantaCanvas.quitting);
	}

	static void assertCursor(int mode, int side, int dir, int column) {
		assertEquals("cursor mode", mode, SantaCanvas.cursorMode);
		assertEquals("cursor side", side, SantaCanvas.cursorSide);
		assertEquals("pointer", dir, SantaCanvas.cursorDir);
		// cursorCol is checked only in mode 1, where the cursor moves along columns.
		if (mode == 1)
			assertEquals("cursor column", column, SantaCanvas.cursorCol);
	}

	static void leaveRound() {
		press(SOFT_RIGHT);
		waitForState(8);
		press(DOWN);
		press(FIRE);
		waitForState(3);
	}

	static int[][] copy(int[][] rows) {
		int[][] copy = new int[rows.length][];
		for (int i = 0; i < rows.length; i++)
			copy[i] = rows[i].clone();
		return copy;
	}
}
