package com.ixtenor.santa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GameMIDletTest {

	@Test
	public void startPassesTheLogoAndShowsTheLanguageMenu() {
		Phone.start();
		Phone.waitForState(1);
		assertNotNull(SantaCanvas.frames[SantaCanvas.smallFont]);
		assertEquals(45 * 2 + 2, SantaCanvas.frameCount);
	}
}
