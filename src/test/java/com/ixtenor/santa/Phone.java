package com.ixtenor.santa;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

//starts the real GameMIDlet once in MicroEmulator inside the test JVM and presses its keys
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

	static synchronized SantaCanvas start() {
		if (SantaCanvas.midlet == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					GameMIDlet.class.getName()});
		}
		return canvas();
	}

	static SantaCanvas canvas() {
		return SantaCanvas.midlet.canvas;
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " in state " + SantaCanvas.state);
			sleep(5);
		}
	}

	static void waitForState(int state) {
		waitFor("state " + state, () -> SantaCanvas.state == state);
	}

	//holds the key until the game has taken it, or for two seconds where it takes none
	static void press(int keyCode) {
		canvas().keyPressed(keyCode);
		long end = System.currentTimeMillis() + 2000;
		while (SantaCanvas.anyKey != 0 && held(keyCode) != 0 && System.currentTimeMillis() < end)
			sleep(5);
		canvas().keyReleased(keyCode);
		sleep(60);
	}

	static byte held(int keyCode) {
		switch (keyCode) {
		case UP:
			return SantaCanvas.upKey;
		case DOWN:
			return SantaCanvas.downKey;
		case LEFT:
			return SantaCanvas.leftKey;
		case RIGHT:
			return SantaCanvas.rightKey;
		case FIRE:
			return SantaCanvas.selectKey;
		default:
			return SantaCanvas.softKeyRight;
		}
	}

	//walks the main menu to the entry and selects it
	static void select(int entry) {
		waitForState(3);
		while (SantaCanvas.menuIndex != entry)
			press(RIGHT);
		press(FIRE);
	}

	static boolean atRest() {
		return SantaCanvas.state == 11 && !(SantaCanvas.sliding || SantaCanvas.hasMatch
				|| SantaCanvas.clearing || SantaCanvas.refilling);
	}

	//waits until the board has been at rest for a few frames, when the round takes keys
	static void waitAtRest() {
		long[] since = {0};
		waitFor("the board at rest", () -> {
			if (!atRest())
				since[0] = 0;
			else if (since[0] == 0)
				since[0] = System.currentTimeMillis();
			return since[0] != 0 && System.currentTimeMillis() - since[0] > 200;
		});
	}

	static void startRound(int mode) {
		select(mode);
		waitAtRest();
	}

	//puts a known board in place of the random one, the colour counts kept with it
	static void setBoard(int[][] rows) {
		for (int i = 0; i < 6; i++)
			SantaCanvas.colorCounts[i] = 0;
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 6; x++) {
				SantaCanvas.cells[y][x] = (byte) rows[y][x];
				SantaCanvas.dirtyCells[y][x] = 1;
				if (rows[y][x] != 0)
					SantaCanvas.colorCounts[rows[y][x] - 1]++;
			}
	}

	static int[][] board() {
		int[][] rows = new int[5][6];
		for (int y = 0; y < 5; y++)
			for (int x = 0; x < 6; x++)
				rows[y][x] = SantaCanvas.cells[y][x];
		return rows;
	}

	//from game over, the initials or the table back to the main menu
	static void toMainMenu() {
		waitFor("the end of game over", () -> SantaCanvas.state != 12);
		for (int i = 0; i < 10 && SantaCanvas.state != 3; i++)
			press(FIRE);
		waitForState(3);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
