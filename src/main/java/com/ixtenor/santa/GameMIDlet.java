package com.ixtenor.santa;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

	SantaCanvas canvas;

	protected final void startApp() {
		//the canvas is created once; later calls resume it
		if (canvas == null)
			canvas = new SantaCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected final void pauseApp() {
		canvas.pause();
	}

	protected final void destroyApp(boolean unconditional) {
	}

	//called by the main menu's quit entry
	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
