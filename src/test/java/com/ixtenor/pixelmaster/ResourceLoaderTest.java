/*
 * Checks loadEntry on gfx.resource: an entry matches on name and type together, a restart searches
 * from the top, and a search without restart only reads forward, giving -1 at the end.
 */
package com.ixtenor.pixelmaster;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResourceLoaderTest {

	@Test
	public void entriesAreFoundFromTheStartOrReadOnButNotBehind() {
		ResourceLoader.resourceFile = "/gfx.resource";
		ResourceLoader.showProgress = false;
		// A null canvas is enough because showProgress is off, so repaint never touches it.
		ResourceLoader loader = new ResourceLoader(null);

		assertEquals(-1, loader.loadEntry("nothere", (byte) 0, true));
		assertEquals(33, loader.loadEntry("blobs.ihdr", (byte) 0, true));
		assertEquals(0x89, ResourceLoader.data[0] & 0xff);
		assertEquals('I', ResourceLoader.data[12]);
		//the sheet has six colours: length, type, three bytes each, CRC
		assertEquals(4 + 4 + 18 + 4, loader.loadEntry("blobs.plte", (byte) 1, false));
		assertEquals(-1, loader.loadEntry("blobs.trns", (byte) 3, false));
		assertEquals(33, loader.loadEntry("blobs.ihdr", (byte) 0, true));
		assertEquals(25, loader.loadEntry("blobs_0", (byte) 2, false));
		assertEquals("IDAT", new String(ResourceLoader.data, 4, 4));
		// blobs.plte lies before blobs_0, so reading on from there runs off the end and misses it.
		assertEquals(-1, loader.loadEntry("blobs.plte", (byte) 1, false));
		loader.finish(0);
	}
}
