/*
 * Calls SantaCanvas.scanMatches directly on hand-made 6 by 5 boards, without the emulator, and
 * checks the points it banks, the chain level it writes per blob into cellScores, the 6 it writes
 * into cellState for a cleared blob and the colour counts it lowers.
 */
package com.ixtenor.santa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScanMatchesTest {

	/**
	 * Fresh arrays and zeroed totals keep each test apart from whatever the game or another test
	 * left in the shared statics.
	 */
	static void board(int[][] rows) {
		SantaCanvas.cells = new byte[5][6];
		SantaCanvas.cellState = new byte[5][6];
		SantaCanvas.dirtyCells = new byte[5][6];
		SantaCanvas.cellScores = new int[5][6];
		SantaCanvas.colorCounts = new int[6];
		SantaCanvas.pendingPoints = 0;
		SantaCanvas.chainLevel = 0;
		Phone.setBoard(rows);
	}

	@Test
	public void aRunOfThreeScoresTenTwentyThirtyAndIsMarked() {
		board(new int[][] {
			{1, 2, 1, 2, 1, 2},
			{2, 3, 3, 3, 4, 5},
			{1, 2, 1, 2, 1, 2},
			{4, 4, 4, 5, 6, 6},
			{1, 2, 1, 2, 1, 2}});
		assertTrue(SantaCanvas.scanMatches());
		assertEquals(60, SantaCanvas.pendingPoints);
		// The three 3s get chain levels 1, 2 and 3, each worth ten times its level.
		assertArrayEquals(new int[] {0, 1, 2, 3, 0, 0}, SantaCanvas.cellScores[1]);
		assertArrayEquals(new byte[] {0, 6, 6, 6, 0, 0}, SantaCanvas.cellState[1]);
		assertEquals(0, SantaCanvas.colorCounts[2]);
		//only the first run of the rows is taken
		assertArrayEquals(new byte[6], SantaCanvas.cellState[3]);
	}

	@Test
	public void aBlobInARowRunAndAColumnRunCountsOnce() {
		board(new int[][] {
			{5, 2, 1, 2, 1, 2},
			{5, 3, 4, 3, 4, 3},
			{5, 5, 5, 2, 1, 2},
			{4, 3, 4, 3, 4, 3},
			{1, 2, 1, 2, 1, 2}});
		// Column 0 rows 0-2 and row 2 columns 0-2 share cell (2,0), so five blobs score, not six.
		assertTrue(SantaCanvas.scanMatches());
		//five blobs at chain levels 1 to 5
		assertEquals(10 + 20 + 30 + 40 + 50, SantaCanvas.pendingPoints);
		assertEquals(0, SantaCanvas.colorCounts[4]);
		assertEquals(6, SantaCanvas.cellState[0][0]);
		assertEquals(6, SantaCanvas.cellState[2][2]);
	}

	@Test
	public void emptyCellsAndPairsNeverMatch() {
		board(new int[][] {
			{0, 0, 0, 0, 0, 0},
			{0, 0, 0, 1, 1, 0},
			{0, 0, 0, 0, 1, 0},
			{2, 0, 0, 0, 0, 0},
			{2, 0, 0, 0, 0, 0}});
		assertFalse(SantaCanvas.scanMatches());
		assertEquals(0, SantaCanvas.pendingPoints);
		for (int y = 0; y < 5; y++)
			assertArrayEquals(new byte[6], SantaCanvas.cellState[y]);
	}
}
