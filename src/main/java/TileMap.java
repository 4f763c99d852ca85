import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The background tile layer of a level: a grid of cells, each naming a tile of one tileset, drawn
 * over a sky colour through a viewport. Tile 0 is empty and shows the sky; tile n from 1 up is the
 * n-th tile of the tileset, counted row by row, as in MIDP's TiledLayer.
 */
public final class TileMap
{
	// The map's position on screen; the game sets them to minus the camera before paint.
	public int offsetX;
	public int offsetY;
	// Set by setCell when a cell changes; the layer draws every visible cell on each paint.
	public boolean dirty;

	private Image tileset;
	private int tileWidth;
	private int tileHeight;
	private int columns;
	private int rows;
	private char[] cells;
	private int viewWidth;
	private int viewHeight;
	private int background;

	public void setTileset(int layer, Image image, int width, int height)
	{
		tileset = image;
		tileWidth = width;
		tileHeight = height;
	}

	public void setMapSize(int columns, int rows)
	{
		this.columns = columns;
		this.rows = rows;
		// Cells are kept row by row at y * columns + x. A new size clears every cell to 0, the
		// sky.
		cells = new char[columns * rows];
	}

	public void setViewport(int width, int height, int color)
	{
		viewWidth = width;
		viewHeight = height;
		background = color;
	}

	public void setCell(int layer, int x, int y, int tile)
	{
		// A char holds tiles 0 to 65535.
		cells[y * columns + x] = (char) tile;
		dirty = true;
	}

	public void paint(Graphics g)
	{
		g.setColor(background);
		g.fillRect(0, 0, viewWidth, viewHeight);
		// A 100-pixel-wide tileset of 20-pixel tiles has 5 tiles per row. Stored tile 8 is index
		// 7, which sits at column 2, row 1, so x 40 and y 20.
		int tilesPerRow = tileset.getWidth() / tileWidth;
		// Only the cells that fall inside the viewport are drawn.
		int firstX = Math.max(0, -offsetX / tileWidth);
		int firstY = Math.max(0, -offsetY / tileHeight);
		// With offsetX -45, tiles 20 wide and a view 176 wide: firstX is 45 / 20 = 2, whose cell
		// starts at -5. lastX is 221 / 20 = 11, which starts at 175. The clamps keep both inside
		// the map.
		int lastX = Math.min(columns - 1, (viewWidth - offsetX) / tileWidth);
		int lastY = Math.min(rows - 1, (viewHeight - offsetY) / tileHeight);
		for (int y = firstY; y <= lastY; y++)
		{
			for (int x = firstX; x <= lastX; x++)
			{
				// Stored tile 1 is index 0; an empty cell becomes -1 and is skipped.
				int tile = cells[y * columns + x] - 1;
				if (tile >= 0)
				{
					g.drawRegion(tileset, tile % tilesPerRow * tileWidth, tile / tilesPerRow * tileHeight,
								 tileWidth, tileHeight, Sprite.TRANS_NONE,
								 offsetX + x * tileWidth, offsetY + y * tileHeight,
								 Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public void release(boolean keepTileset)
	{
		// setMapSize must run again before the next paint.
		cells = null;
		if (!keepTileset)
		{
			tileset = null;
		}
	}
}
