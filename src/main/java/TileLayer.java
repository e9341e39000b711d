/*
 * One layer of a TileMap. read decodes its record from a DataReader, load fetches its image
 * through GameMain's caches, and paint draws it each frame against a world scroll position. type 0
 * is a single positioned image that animate can move, type 1 repeats an image across the view,
 * type 2 draws a grid of tile ids from a tileset image, and type 3 holds one byte per cell and is
 * never drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer
{
	public TileLayer(TileMap owner)
	{
		map = owner;
	}

	public void read(DataReader in) throws Exception
	{
		// Every type begins with its type byte, image name and packed flag. Packed layers carry
		// the image bytes and a patch offset inline.
		type = in.readByte();
		imageName = in.readUTF();

		// optional packed image
		packed = in.readBoolean();

		if (packed)
		{
			patchOffset = in.readShort();
			int dataSize = in.readShort();

			imageData = new byte[dataSize];
			in.readFully(imageData, 0, imageData.length);
		}

		switch (type)
		{
			// Types 0 and 1 read position, blink timing and 6 or 2 params. Types 2 and 3 read one
			// value per map cell, so the map's columns and rows must already be set.
			case 0:
			case 1:
			{
				x = in.readShort();
				y = in.readShort();
				originX = x;
				originY = y;

				visibleTicks = in.readShort();
				hiddenTicks = in.readShort();

				int numParams = (type == 0) ? 6 : 2;
				params = new short[numParams];

				for (int i = 0; i < numParams; ++i)
				{
					params[i] = in.readShort();
				}
			}
			break;

			case 2:
			{
				// read in tile ids
				params = new short[map.columns * map.rows];

				for (int i = 0; i < params.length; ++i)
				{
					params[i] = in.readShort();
				}
			}
			break;

			case 3: // read in one byte per cell
			{
				tileIds = new byte[map.columns * map.rows];

				for (int i = 0; i < tileIds.length; ++i)
				{
					tileIds[i] = in.readByte();
				}
			}
			break;
		}
	}

	public void load()
	{
		// Type 3 loads no image. Packed layers build theirs from the inline bytes.
		if (type != 3)
		{
			if (packed)
			{
				image = GameMain.getEncodedImage(imageName, patchOffset, imageData);
			}
			else
			{
				image = GameMain.getImage(imageName);
			}
		}
	}

	public void unload()
	{
		if (packed)
		{
			GameMain.removeEncodedImage(imageName, patchOffset, imageData);
		}
		else
		{
			GameMain.removeCachedImage(imageName);
		}

		image = null;
	}

	public void dispose()
	{
		GameMain.removeCachedImage(imageName);

		imageName = null;
		image = null;
		params = null;
		tileIds = null;
	}

	public void paint(Graphics g, int worldx, int worldy)
	{
		// Blinking needs both counts positive, so type 2 layers, which never read them, always
		// draw. With 10 visible and 5 hidden, frames 10 to 14 of every 15 are skipped.
		if (visibleTicks > 0 && hiddenTicks > 0)
		{
			// The layer is drawn during the first visibleTicks of each cycle and skipped for the
			// remaining hiddenTicks.
			int globalTick = (map.frame % (visibleTicks + hiddenTicks));

			if (globalTick >= visibleTicks)
			{
				return;
			}
		}

		if (type == 0)
		{
			paintImage(g, worldx, worldy);
		}
		else if (type == 1)
		{
			paintRepeated(g, worldx, worldy);
		}
		else if (type == 2)
		{
			paintTileMap(g, worldx, worldy);
		}
	}

	public void paintImage(Graphics g, int worldx, int worldy)
	{
		// drawx and drawy are screen positions, while the bounds test below works in world
		// coordinates against the view rectangle.
		int drawx = x - worldx;
		int drawy = y - worldy;

		// check screen bounds
		if (GameCanvas2.rectsOverlap(x, y, x + image.getWidth(), y + image.getHeight(), worldx, worldy, worldx + map.viewWidth, worldy + map.viewHeight))
		{
			int transform = GameCanvas2.buttonBits((params[0] & 0x0001) != 0, 	// x-flip flag
											(params[0] & 0x0002) != 0);						// y-flip flag

			if (transform == 0)
			{
				g.drawImage(image, drawx, drawy, 0);
			}
			else
			{
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawx, drawy, 0);
			}
		}
	}

	public void paintRepeated(Graphics g, int worldx, int worldy)
	{
		// Bit 0x1 repeats the image across and bit 0x2 repeats it down. With neither bit set, the
		// image is drawn once through paintImage.
		int		xFlip = (params[0] & 0x0001) != 0 ? 1 : 0;
		int		yFlip = (params[0] & 0x0002) != 0 ? 1 : 0;
		// params[1] scales the wrap period as a percentage. Image width 64 and csize 50 give a
		// 32-pixel period, so a worldx - x of 70 starts the first column at -6, and columns then
		// step by the full 64.
		short	csize = params[1];
		int		imageWidth = image.getWidth();
		int		imageHeight = image.getHeight();

		if (xFlip == 0 && yFlip == 0)
		{
			paintImage(g, worldx, worldy);
			return;
		}

		if (xFlip != 0)
		{
			int ix = -((worldx - x) % ((imageWidth * csize) / 100));
			int startY = -((worldy - y) % ((imageHeight * csize) / 100));

			while (ix < map.viewWidth)
			{
				// every column starts at the same row
				int iy = startY;

				g.drawImage(image, ix, iy, 0);

				if (yFlip != 0)
				{
					iy += imageHeight;

					while (iy < map.viewHeight)
					{
						g.drawImage(image, ix, iy, 0);
						iy += imageHeight;
					}
				}

				ix += imageWidth;
			}
		}
		else if (xFlip == 0 && yFlip != 0)
		{
			int ix = -((worldx - x) % ((imageWidth * csize) / 100));
			int iy = -((worldy - y) % ((imageHeight * csize) / 100));

			while (iy < map.viewHeight)
			{
				g.drawImage(image, ix, iy, 0);
				iy += imageHeight;
			}
		}
	}

	public void paintTileMap(Graphics g, int worldx, int worldy)
	{
		int tclipx, tclipy;
		int tclipw, tcliph;

		tclipx = g.getClipX();
		tclipy = g.getClipY();
		tclipw = g.getClipWidth();
		tcliph = g.getClipHeight();

		int transform;

		int tileset;
		int tx;
		int ty;
		int localx;
		int localy;
		int tilesAcross;

		// Each start is minus the scroll offset within a tile, so worldx 37 with 16-pixel tiles
		// puts the first column at -5.
		localx = worldx % map.tileWidth == 0 ? 0 : -(worldx % map.tileWidth);
		localy = worldy % map.tileHeight == 0 ? 0 : -(worldy % map.tileHeight);

		for (int ty2 = worldy / map.tileHeight; ty2 <= (worldy + map.viewHeight) / map.tileHeight; ++ty2)
		{
			if (ty2 < map.rows)
			{
				localx = worldx % map.tileWidth == 0 ? 0 : -(worldx % map.tileWidth);

				for (int tx2 = worldx / map.tileWidth; tx2 <= (worldx + map.viewWidth) / map.tileWidth; ++tx2)
				{
					if (tx2 < map.columns)
					{
						tileset = params[ty2 * map.columns + tx2];

						// skip empty cells
						if (tileset != -1)
						{
							transform = GameCanvas2.buttonBits((tileset & 0x4000) != 0,		// x-flip flag
														(tileset & 0x2000) != 0);

							// The low 12 bits index the tileset row by row. Index 13 in an
							// 80-pixel-wide image of 16-pixel tiles gives 5 tiles across, so tx is
							// 48 and ty is 32.
							tileset = (short)(tileset & 0xFFF);

							tilesAcross = image.getWidth() / map.tileWidth;
							tx = ((tileset % tilesAcross) * map.tileWidth);
							ty = ((tileset / tilesAcross) * map.tileHeight);

							// manual clipping
							g.setClip(localx, localy, map.tileWidth, map.tileHeight);
							g.clipRect(localx, localy, map.tileWidth, map.tileHeight);

							// draw the tile
							if (transform == 0)
							{
								// The cell clip lets the whole tileset image be drawn offset so
								// that only the wanted tile shows.
								g.drawImage(image, localx - tx, localy - ty, Graphics.TOP | Graphics.LEFT);
							}
							else
							{
								g.drawRegion(image, tx, ty, map.tileWidth, map.tileHeight, transform, localx, localy, 0);
							}
						}

						localx += map.tileWidth;
					}
				}

				localy += map.tileHeight;
			}
		}

		// restore the clip
		g.setClip(tclipx, tclipy, tclipw, tcliph);
		g.clipRect(tclipx, tclipy, tclipw, tcliph);
	}

	public void animate()
	{
		if (type != 0)
		{
			return;
		}

		// Mode 1 steps by params[2] and params[3] per frame for params[4] frames, then params[5]
		// holds at the last frame, reverses or restarts. With params[4] 10 and step 3, reversing
		// puts x at originX + 30, and x then counts back down.
		if (params[1] == 1)
		{
			frame++;

			if (frame == params[4])
			{
				if (params[5] == 0) // stop
				{
					frame--;
				}
				else if (params[5] == 1) // reverse
				{
					frame = 0;
					forward = !forward;
				}
				else if (params[5] == 2) // restart
				{
					frame = 0;
				}
			}

			x = originX + (forward ? frame * params[2] : (params[4] - frame) * params[2]);
			y = originY + (forward ? frame * params[3] : (params[4] - frame) * params[3]);
		}
		else if (params[1] == 2)
		{
			// Mode 2 offsets x by params[2] times GameUtils.sineLookup and y by cosLookup,
			// stepping frame by params[4]. The origin is shifted left 8 before the sum is shifted
			// right 8, and a frame of 0 or below gets 360 added first.
			int ind;

			ind = (frame > 0) ? frame : (frame + 360);

			x = (short)((originX << 8) + (params[2] * GameUtils.sineLookup(ind)) >> 8);
			y = (short)((originY << 8) + (params[2] * GameUtils.cosLookup(ind)) >> 8);

			frame += params[4];
		}
	}

	public Image	image;

	public TileMap		map;

  	public byte			type;
	public String		imageName;
  	public boolean		packed = false;
  	public int			patchOffset;
  	public byte[]		imageData;

	// types 0 and 1
	public int			x;
	public int			y;
	public int			originX;
	public int			originY;
	public int			frame;
	public boolean		forward = true;
	public short[]		params;		// layer parameters, or tile ids for type 2

	// blink timing for types 0 and 1
	public int			visibleTicks;
	public int			hiddenTicks;

	// type 3
	public byte[]		tileIds;
}
