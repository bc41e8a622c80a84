package com.ixtenor.pixelmaster;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

/**
 * Reads named entries from a resource file. The file is a plain run of entries, each its name
 * (writeUTF), its type byte, its length (a big-endian int) and that many bytes.
 */
public final class ResourceLoader {

	public static String resourceFile;

	//loading is set while an entry is read, unpacking while the caller builds images from it
	public static boolean
		showProgress,
		loading,
		unpacking;

	public static int
		progressTotal,
		progressCount,
		dataLength;

	//the bytes of the entry read last
	public static byte[] data;

	Canvas canvas;
	DataInputStream in;

	public ResourceLoader(Canvas canvas)
	{
		this.canvas = canvas;
	}

	/**
	 * Puts the entry's bytes into data and dataLength and returns its length, or -1 when the file
	 * has no such entry. With restart the entry is looked up from the start of the file, else from
	 * where the last entry ended.
	 */
	public final int loadEntry(String name, byte type, boolean restart)
	{
		//a new load starts the progress over
		if (!unpacking)
			progressCount = 0;
		loading = true;
		try {
			if (restart || in == null) {
				close();
				in = new DataInputStream(getClass().getResourceAsStream(resourceFile));
			}
			for (;;) {
				String entryName = in.readUTF();
				byte entryType = in.readByte();
				int length = in.readInt();
				if (data == null || data.length < length)
					data = new byte[length];
				in.readFully(data, 0, length);

				if (entryName.equals(name) && entryType == type) {
					dataLength = length;
					progressCount += length;
					break;
				}
			}
		} catch (IOException e) {
			//the end of the file: no such entry
			close();
			dataLength = -1;
		}
		loading = false;
		unpacking = true;
		repaint();
		return dataLength;
	}

	//ends the load and closes the file; a loading bar on show is held full for that many frames
	public final void finish(int frames)
	{
		close();
		if (showProgress) {
			progressCount = progressTotal;
			for (int i = 0; i < frames; i++) {
				repaint();
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
				}
			}
		}
		unpacking = false;
	}

	final void repaint()
	{
		if (showProgress) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	final void close()
	{
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
		}
		in = null;
	}
}
