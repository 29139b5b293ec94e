/*
 * Sprite that remembers a screen position, and drawAt moves it there before painting.
 */
import javax.microedition.lcdui.Graphics;

public final class PlacedSprite extends Sprite
{
	private byte spriteType;	// what kind of sprite is it?
	public int posX,posY;

	public PlacedSprite(SpriteData data, ImageLoader loader, int x, int y )
	{
		super( data, loader );
		this.posX = x;
		this.posY = y;
	}

	/**
	 * Overwrites posX and posY, so the sprite stays at the last drawn place.
	 */
	public final void drawAt( Graphics g, int x, int y, int action, int frame )
	{
		this.posX = x;
		this.posY = y;
		setAction( action );
		setFrame( frame );
		paint( g );
	}

	public final byte getSpriteType()
	{
		return this.spriteType;
	}

	public final int getPosX()
	{
		return this.posX;
	}

	public final int getPosY()
	{
		return this.posY;
	}
}
