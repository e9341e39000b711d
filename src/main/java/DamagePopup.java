/*
 * Floating combat popups drawn from a shared, lazily created pool of 50 reusable instances, each
 * showing a number, text or an icon, optionally anchored to an Actor's sprite. spawn claims the
 * first slot whose life is negative. updateAll draws each active popup, advances its motion and
 * counts its life down until the slot is free again.
 */
import javax.microedition.lcdui.Graphics;

public class DamagePopup
{
	private DamagePopup()
	{
		target = null;
		x = 0;
		y = 0;
		speedX = 100;
		speedY = 100;
		accelX = 0;
		accelY = 0;
		color = 0xFF0000;
		value = 0;
		spacing = -1;	// draws text instead of a number if < 0
		life = -1;		// not active if < 0
		kind = 0;
		text = null;
		drawn = false;
	}

	public static boolean isAnyActive()
	{
		if (pool == null)
		{
			initPool();
		}

		for (int i = 0; i < pool.length; ++i)
		{
			if (pool[i].life >= 0)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Draws before moving, so a popup spawned with life 2 is drawn three times before it becomes
	 * free.
	 */
	public void update()
	{
		if (life < 0)
		{
			target = null;
			return;
		}

		if (target == null)
		{
			draw(x, y);
		}
		else if (spacing < 0)
		{
			draw(target.sprite.posX + x, target.sprite.posY + y - 20);
		}
		else
		{
			// x is recomputed from the target every frame. For value 125 ("125", three digits) x
			// sits 21 pixels left of the sprite; camp 0 then shifts it 10 further left and any
			// other camp 10 right.
			int numdigits = (new StringBuffer()).append("").append(value).toString().length() * 7;
			x = target.sprite.posX - numdigits;

			if (target.camp == 0)
			{
				draw(x - 10, target.sprite.posY + y);
			}
			else
			{
				draw(x + 10, target.sprite.posY + y);
			}
		}

		// Speeds are in hundredths of a pixel per frame, truncated toward zero: a speedX of 150
		// moves 1 pixel and -250 moves -2.
		x += speedX / 100;
		y += speedY / 100;
		speedX += accelX;
		speedY += accelY;
		life--;
	}

	private void draw(int drawx, int drawy)
	{
		Graphics g = GameMain.getCanvas().getGraphics();
		g.setColor(color);
		// kind 3 draws only icon animation 3. Otherwise a kind % 10 of 1 or 2 adds a leading icon
		// and shifts the value 12 pixels right, and a kind of 10 or above adds animation 2 after
		// it.
		if (kind == 3)
		{
			sprites.setAnimation(3, true);
			sprites.drawSprite(g, drawx, drawy);
		}
		else
		{
			// draw the icons for this kind
			if (kind % 10 == 2)
			{
				sprites.setAnimation(0, true);
				sprites.drawSprite(g, drawx - 12, drawy);
				drawx += 12;
			}
			else if (kind % 10 == 1)
			{
				sprites.setAnimation(1, true);
				sprites.drawSprite(g, drawx - 12, drawy);
				drawx += 12;
			}

			if (kind >= 10)
			{
				sprites.setAnimation(2, true);
				sprites.drawSprite(g, drawx + 10, drawy);
			}

			if (spacing >= 0)
			{
				// widen the spacing once the popup has been drawn
				if (drawn == true)
				{
					BattleUi.drawDigits((new StringBuffer()).append(value).append("").toString(), drawx, drawy, spacing + 2);
				}
				else
				{
					BattleUi.drawDigits((new StringBuffer()).append(value).append("").toString(), drawx, drawy, spacing);
				}

				drawn = true;
			}
			else
			{
				// non-numeric text
				GameUtils.drawBorderedText(GameMain.getGraphics(), text, drawx, drawy, 0x000000, 0xffffff, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
	}

	private static void initPool()
	{
		pool = new DamagePopup[50];

		for (int i = 0; i < 50; ++i)
		{
			pool[i] = new DamagePopup();
		}
	}
	
	public static void updateAll()
	{
		for (int i = 0; i < pool.length; i++)
		{
			pool[i].update();
		}
	}

	public static void clearAll()
	{
		if (pool == null)
		{
			initPool();
		}

		for (int i = 0; i < pool.length; ++i)
		{
			// Only life is reset here; each target is released on its next update call.
			pool[i].life = -1;
		}
	}

	public static void spawn(int dx, int dy, int sx, int sy, int ax, int ay, int c, int l, int val, Actor t, int k, int s)
	{
		if (pool == null)
		{
			initPool();
		}
		spawn(dx, dy, sx, sy, ax, ay, c, l, val, t, k, s, null);
	}

	public static void spawn(int dx, int dy, int sx, int sy, int ax, int ay, int c, int l, int val, Actor t, int k, int s, String str)
	{
		if (pool == null)
		{
			initPool();
		}

		// If all 50 slots are active, the request is dropped.
		for (int i = 0; i < 50; ++i)
		{
			if (pool[i].life < 0)
			{
				pool[i].x = dx;
				pool[i].y = dy;
				pool[i].speedX = sx;
				pool[i].speedY = sy;
				pool[i].accelX = ax;
				pool[i].accelY = ay;
				pool[i].color = c;
				pool[i].life = l;
				pool[i].value = val;
				pool[i].target = t;
				pool[i].kind = k;
				pool[i].spacing = s;
				pool[i].drawn = false;
				pool[i].text = str;
				break;
			}
		}
	}

	public Actor		target;
	public int			x;
	public int			y;
	public int			speedX;
	public int			speedY;
	public int			accelX;
	public int			accelY;
	public int			color;
	public int			value;
	public int			spacing;
	public int			life;
	public int			kind;
	public String		text;
	public static DamagePopup[] pool = null;
	public boolean		drawn;
	public static BitmapFont sprites = new BitmapFont("batword", 0, true);
}
