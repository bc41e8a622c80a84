/*
 * Checks the packed words and the -1 wrap of nextTile, and setAllDirty on every flag.
 */
package com.ixtenor.pixelmaster;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TileMapTest {

	@Test
	public void nextTileHandsOutEachTileAsAWordThenMinusOneAndStartsOver() {
		TileMap map = new TileMap(3, 2, 3, 2);
		for (int i = 0; i < 6; i++)
			map.tiles[i] = (byte) (10 + i);
		map.markDirty(2, 1);

		for (int row = 0; row < 2; row++)
			for (int column = 0; column < 3; column++) {
				int word = map.nextTile();
				assertEquals(10 + row * 3 + column, word & 63);
				assertEquals(column, (word >> 6) & 4095);
				assertEquals(row, (word >> 18) & 4095);
				// Only index 1*3+2=5 was marked, so only that word has bit 31 set.
				assertEquals(column == 2 && row == 1 ? 1 : 0, (word >> 31) & 1);
			}
		assertEquals(-1, map.nextTile());
		// After the -1 the walk restarts, so tile 0's word is just its value 10.
		assertEquals(10, map.nextTile());
	}

	@Test
	public void setAllDirtySetsAndClearsEveryFlag() {
		TileMap map = new TileMap(8, 7, 8, 7);
		map.setAllDirty(true);
		for (int i = 0; i < 56; i++)
			assertEquals(1, (map.nextTile() >> 31) & 1);
		// Takes the -1 after the 8 by 7 = 56 tiles, so the next pass starts at tile 0.
		map.nextTile();
		map.setAllDirty(false);
		for (int i = 0; i < 56; i++)
			assertEquals(0, (map.nextTile() >> 31) & 1);
	}
}
