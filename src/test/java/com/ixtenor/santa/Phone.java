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

	//holds the key for a few frames, as a thumb does
	static void press(int keyCode) {
		canvas().keyPressed(keyCode);
		sleep(150);
		canvas().keyReleased(keyCode);
		sleep(60);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
