/*
 * Loads a layered tile map from a resource and draws it either layer by layer at the current
 * offset or through an off-screen buffer that all maps share. In cached mode the buffer holds a
 * wrapping window of tiles: setOffset marks it dirty on large jumps, and paintTiles redraws either
 * the whole visible range or only newly exposed columns and rows, then copies the buffer to the
 * screen in up to four pieces where the window wraps. Callers load, then prepare, then animate and
 * paint each frame, and release or dispose when done.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 瓦片地图
 */
public class TileMap {

	public byte version;
	public int clearColor;
	public int tileWidth;
	public int tileHeight;
	public int columns;
	public int rows;
	public int layerCount;
	public int viewWidth;
	public int viewHeight;
	public int offsetX;
	public int offsetY;
	public int frame;
	public TileLayer[] layers;
	/**
	 * The last layer of type 3 found while loading; null when there is none.
	 */
	public TileLayer mainLayer;
	public boolean dirty;
	/**
	 * Must be set before prepare for the shared buffer to be built and for paintCached to draw
	 * anything.
	 */
	public boolean cacheEnabled;
	/**
	 * Static, so every map shares one buffer; release and dispose clear it and the next prepare
	 * creates it again.
	 */
	private static Image buffer;
	private static Graphics bufferGraphics;
	private int bufferWidth;
	private int bufferHeight;
	/**
	 * Tile range drawn into the buffer last time, used to find which columns and rows are new.
	 */
	private int lastStartCol;
	private int lastStartRow;
	private int lastEndCol;
	private int lastEndRow;

	private TileMap( int w, int h) {
		this.frame = 0;
		this.dirty = true;
		this.cacheEnabled = false;
		this.viewWidth = w;
		this.viewHeight = h;
	}

	/**
	 * 加载背景
	 */
	public static TileMap load(int sectionIndex, int w, int h) {
		// Returned even when reading fails, holding whatever fields were read; the error goes to
		// GameMain.showError.
		final TileMap bg = new TileMap(w, h);
		try {
			final String path = "/b";
			final int blockSize = 1;
			final int blockIndex = sectionIndex / 1;
			final DataReader in = ResourceLoader.openReader(path + blockIndex);
			final byte count = in.readByte();
			int offset = 0;
			// The table of 2-byte entries after the count must be consumed before the map header
			// can be read.
			for (int i = 0; i < count; ++i) {
				if (i == sectionIndex % 1 - 1) {
					offset = in.readUnsignedShort();
				}
				else {
					in.readShort();
				}
			}
			in.skipBytes(offset);
			bg.version = in.readByte(); // 版本号
			bg.clearColor = in.readInt();
			bg.tileWidth = in.readUnsignedByteChecked(); // 瓦片宽
			bg.tileHeight = in.readUnsignedByteChecked(); // 瓦片高
			bg.columns = in.readUnsignedByteChecked(); // 瓦片列
			bg.rows = in.readUnsignedByteChecked(); // 瓦片行
			bg.layerCount = in.readShort(); // 图层数量
			bg.layers = new TileLayer[bg.layerCount];
			// Each layer reads its own data from the same stream, so layers are read in file
			// order.
			for (int j = 0; j < bg.layerCount; ++j) {
				(bg.layers[j] = new TileLayer(bg)).read(in);
				if (bg.layers[j].type == 3) {
					bg.mainLayer = bg.layers[j];
				}
			}
			in.close();
		} catch (Exception error) {
			GameMain.showError( "loadBackground", error);
		}
		return bg;
	}

	/**
	 * 准备加载图片
	 */
	public void prepare() {
		if (this.cacheEnabled) {
			this.dirty = true;
			// Rounds the view plus one extra tile up to whole tiles: a 170-pixel view with
			// 16-pixel tiles gives (170+31)/16 = 12 tiles, 192 pixels, so the wrapping buffer
			// holds one column and row beyond the view.
			this.bufferWidth = (this.viewWidth + (this.tileWidth << 1) - 1) / this.tileWidth * this.tileWidth;
			this.bufferHeight = (this.viewHeight + (this.tileHeight << 1) - 1) / this.tileHeight * this.tileHeight;
			// Created only when absent, so a map prepared while the buffer exists reuses it as it
			// is.
			if (TileMap.buffer == null) {
				TileMap.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
				if (TileMap.bufferGraphics == null) {
					TileMap.bufferGraphics = TileMap.buffer.getGraphics();
				}
				TileMap.bufferGraphics.setColor(0);
				TileMap.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
			}
		}
		// Layer images are loaded whether or not caching is on, since paintLayers draws straight
		// from them.
		for (int i = 0; i < this.layerCount; ++i) {
			this.layers[i].load();
		}
	}

	/**
	 * 卸载
	 */
	public void release() {
		TileMap.bufferGraphics = null;
		TileMap.buffer = null;
		for (int i = 0; i < this.layerCount; ++i) {
			this.layers[i].unload();
		}
	}

	/**
	 * 清理
	 */
	public void dispose() {
		for (int i = 0; i < this.layerCount; ++i) {
			this.layers[i].dispose();
			this.layers[i] = null;
		}
		this.layers = null;
		this.mainLayer = null;
		TileMap.bufferGraphics = null;
		TileMap.buffer = null;
	}

	/**
	 * 帧动画
	 */
	public void animate() {
		for (int i = 0; i < this.layerCount; ++i) {
			this.layers[i].animate();
		}
		this.frame++;
	}

	/**
	 * 设置偏移
	 */
	public void setOffset(int x, int y) {
		// An incremental redraw only fills strips next to the last range, so a move of more than
		// one tile forces a full redraw.
		if (Math.abs(x - this.offsetX) > this.tileWidth) {
			this.dirty = true;
		}
		if (Math.abs(y - this.offsetY) > this.tileHeight) {
			this.dirty = true;
		}
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * 绘制图层
	 */
	public void paintLayers(Graphics g, int startLayer, int endLayer) {
		// Reversed bounds are swapped and the end is clamped to the last layer; a start past the
		// last layer draws nothing.
		if (endLayer < startLayer) {
			final int temp = startLayer;
			startLayer = endLayer;
			endLayer = temp;
		}
		if (startLayer >= this.layerCount) {
			return;
		}
		if (endLayer >= this.layerCount) {
			endLayer = this.layerCount - 1;
		}
		for (int i = startLayer; i <= endLayer; ++i) {
			this.layers[i].paint(g, this.offsetX, this.offsetY);
		}
	}
	
	public void paintCached(Graphics g, int startLayer, int endLayer) {
		if (endLayer < startLayer) {
			final int temp = startLayer;
			startLayer = endLayer;
			endLayer = temp;
		}
		if (startLayer >= this.layerCount) {
			return;
		}
		// Without the cache there is no buffer to copy from, so nothing is drawn.
		if (!this.cacheEnabled) {
			return;
		}
		if (endLayer >= this.layerCount) {
			endLayer = this.layerCount - 1;
		}
		this.paintTiles(g, startLayer, endLayer, this.offsetX, this.offsetY);
	}

	/**
	 * 绘制瓦片
	 */
	private void paintTiles(Graphics g, int startLayer, int endLayer, int x, int y) {
		// First and last tile columns and rows touched by the view; the last ones may lie beyond
		// the map and are then skipped when drawing.
		final int col = x / this.tileWidth ;
		final int row = y / this.tileHeight;
		final int endCol = (x + this.viewWidth) / this.tileWidth;
		final int endRow = (y + this.viewHeight) / this.tileHeight;
		if (this.dirty) {
			this.dirty = false;
			this.drawTiles(startLayer, endLayer, col, row, endCol, endRow);
			this.lastStartCol = col;
			this.lastStartRow = row;
			this.lastEndCol = endCol;
			this.lastEndRow = endRow;
		}
		else {
			// Draws only the exposed strip: scrolling right from columns 0–11 to 1–12 draws column
			// 12, and scrolling left from 1–12 to 0–11 draws column 0. Rows use the same rule
			// below, across the full column range.
			if (this.lastStartCol != col || this.lastEndCol != endCol) {
			int startCol = 0;
			int finishCol = 0;
			if (this.lastStartCol >= col && this.lastEndCol >= endCol) {
				startCol = col;
				finishCol = this.lastStartCol - 1;
			}
			else {
				startCol = this.lastEndCol + 1;
				finishCol = endCol;
			}
			this.drawTiles(startLayer, endLayer, startCol, row, finishCol, endRow);
			this.lastStartCol = col;
			this.lastEndCol = endCol;
			}
			if (this.lastStartRow != row || this.lastEndRow != endRow) {
				int startRow = 0;
				int finishRow = 0;
				if (this.lastStartRow >= row && this.lastEndRow >= endRow) {
					startRow = row;
					finishRow = this.lastStartRow - 1;
				}
				else {
					startRow = this.lastEndRow + 1;
					finishRow = endRow;
				}
				this.drawTiles(startLayer, endLayer, col, startRow, endCol, finishRow);
				this.lastStartRow = row;
				this.lastEndRow = endRow;
			}
		}
		// The view's position inside the wrapping buffer; when the end position is not past the
		// start, the view crosses the buffer edge on that axis and is copied in two pieces.
		// Example: buffer 192, view 176, x 100 gives 100 and 84, so 92 pixels come from buffer x
		// 100 to screen x 0 and 84 pixels from buffer x 0 to screen x 92.
		int clipX = x % this.bufferWidth;
		int clipY = y % this.bufferHeight;
		int clipX2 = (x + this.viewWidth) % this.bufferWidth;
		int clipY2 = (y + this.viewHeight) % this.bufferHeight;
		g.setClip(0, 0, this.viewWidth, this.viewHeight);
		
		g.clipRect(0, 0, this.viewWidth, this.viewHeight);
		if (clipX2 > clipX) {
			if (clipY2 > clipY) {
				this.copyRegion(g, clipX, clipY, this.viewWidth, this.viewHeight, 0, 0);
			}
			else {
				this.copyRegion(g, clipX, clipY, this.viewWidth, this.viewHeight - clipY2, 0, 0);
				this.copyRegion(g, clipX, 0, this.viewWidth, clipY2, 0, this.viewHeight - clipY2);
			}
		}
		else if (clipY2 > clipY) {
			this.copyRegion(g, clipX, clipY, this.viewWidth - clipX2, this.viewHeight, 0, 0);
			this.copyRegion(g, 0, clipY, clipX2, this.viewHeight, this.viewWidth - clipX2, 0);
		}
		else {
			this.copyRegion(g, clipX, clipY, this.viewWidth - clipX2, this.viewHeight - clipY2, 0, 0);
			this.copyRegion(g, clipX, 0, this.viewWidth - clipX2, clipY2, 0, this.viewHeight - clipY2);
			this.copyRegion(g, 0, clipY, clipX2, this.viewHeight - clipY2, this.viewWidth - clipX2, 0);
			this.copyRegion(g, 0, 0, clipX2, clipY2, this.viewWidth - clipX2, this.viewHeight - clipY2);
		}
		g.setClip(0, 0, this.viewWidth, this.viewHeight);
	}
	

	/**
	 * 复制区域到图形
	 */
	private void copyRegion(Graphics g, int fromX, int fromY, int width, int height, int toX, int toY) {
		g.setClip(toX, toY, width, height);
		g.clipRect(toX, toY, width, height);
		// Draws the whole buffer shifted so that buffer point (fromX, fromY) lands on screen point
		// (toX, toY).
		g.drawImage(TileMap.buffer, toX - fromX, toY - fromY, 0);
	}

	/**
	 * 绘制瓦片区域
	 */
	private void drawTiles(int startLayer, int endLayer, int startCol, int startRow, int endCol, int endRow) {
		// Tiles sit at their map position modulo the buffer size, which is what lets the buffer
		// wrap as the view scrolls.
		int rowStartX = startCol * this.tileWidth % this.bufferWidth;
		// The first cached layer wipes each cell to the clear colour, so nothing drawn there
		// before shows through empty or transparent tiles.
		boolean clear = true;
		
		for (int layer = startLayer; layer <= endLayer; ++layer) {
			// Only layers of type 2 are drawn into the cache.
			if (this.layers[layer].type == 2) {
				for (int row = startRow; row <= endRow; ++row) {
					if (row < this.rows) {
						int clipX = rowStartX;
						int clipY = row * this.tileHeight % this.bufferHeight;
						if (clipY >= this.bufferHeight) {
							clipY -= this.bufferHeight;
						}
						for (int col = startCol; col <= endCol; ++col) {
							if (col < this.columns) {
								final short index = this.layers[layer].params[row * this.columns + col];
								if (clear) {
									TileMap.bufferGraphics.setClip(clipX, clipY, this.tileWidth, this.tileHeight);
									TileMap.bufferGraphics.setColor(this.clearColor);
									TileMap.bufferGraphics.fillRect(clipX, clipY, this.tileWidth, this.tileHeight);
								}
								// -1 marks an empty cell; bits 0x4000 and 0x2000 select the
								// transform and the low 12 bits pick the tile in the sheet.
								if (index != -1) {
									final int transform = GameCanvas2.buttonBits((index & 0x4000) != 0, (index & 0x2000) != 0);
									final short frameIndex = (short)(index & 0xFFF);
									// Tiles are numbered row by row across the sheet: with a
									// 128-pixel sheet and 16-pixel tiles, index 19 comes from
									// column 3, row 2, at source (48, 32).
									final int tilesPerRow = this.layers[layer].image.getWidth () / this.tileWidth;
									final int i =frameIndex % tilesPerRow * this.tileWidth;
									final int j =frameIndex / tilesPerRow * this.tileHeight;
									// The clip confines drawing to one tile cell, because the
									// untransformed path draws the whole sheet offset so that only
									// the wanted tile shows.
									TileMap.bufferGraphics.setClip(clipX, clipY, this.tileWidth, this.tileHeight);
									TileMap.bufferGraphics.clipRect(clipX, clipY, this.tileWidth, this.tileHeight);
									if (transform == 0) {
										// Anchor 20 is TOP|LEFT.
										TileMap.bufferGraphics.drawImage(this.layers[layer].image, clipX - i, clipY - j, 20);
									}
									else {
										TileMap.bufferGraphics.drawRegion(this.layers[layer].image, i, j, this.tileWidth, this.tileHeight, transform, clipX, clipY, 0);
									}
								}
								// Advances with wrap-around so a run of columns can continue from
								// the buffer's right edge to its left edge.
								clipX += this.tileWidth;
								if (clipX >= this.bufferWidth) {
									clipX -= this.bufferWidth;
								}
							}
						}
					}
				}
				clear = false;
			}
		}
	}
}
