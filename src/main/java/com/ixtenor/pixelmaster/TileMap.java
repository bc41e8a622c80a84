package com.ixtenor.pixelmaster;

//a map of 16 pixel tiles in row order, each with a dirty flag
public final class TileMap {

	public byte[] tiles;

	public int
		columns,
		rows,
		pixelWidth,
		pixelHeight;

	boolean[] dirty;

	int
		viewColumns,
		viewRows;

	//position in the view of the tile that nextTile hands out next
	int next;

	public TileMap(int columns, int rows, int viewColumns, int viewRows)
	{
		this.columns = columns;
		this.rows = rows;
		this.viewColumns = viewColumns;
		this.viewRows = viewRows;
		tiles = new byte[columns * rows];
		dirty = new boolean[columns * rows];
		pixelWidth = columns * 16;
		pixelHeight = rows * 16;
	}

	public final void setAllDirty(boolean value)
	{
		for (int i = 0; i < dirty.length; i++)
			dirty[i] = value;
	}

	public final void markDirty(int column, int row)
	{
		dirty[row * columns + column] = true;
	}

	/**
	 * Hands out the tiles in view one per call, row by row, then -1, and starts over at the next
	 * call. A word holds the dirty flag in bit 31, the tile index in bits 0-5, the column in bits
	 * 6-17 and the row in bits 18-29.
	 */
	public final int nextTile()
	{
		if (next == viewColumns * viewRows) {
			next = 0;
			return -1;
		}
		int column = next % viewColumns;
		int row = next / viewColumns;
		int index = row * columns + column;
		next++;

		return (dirty[index] ? 1 << 31 : 0) | (row << 18) | (column << 6) | (tiles[index] & 63);
	}
}
