package ru.telbemex.cardgames.tools;

import android.graphics.Bitmap;

import java.util.Random;

/**
 * Main public namespace for visual constants (positions/offsets etc)
 *
 */
public class P {
	
	public static final float ANGLE_REVEAL = 0;
	public static final float ANGLE_COVER = (float)Math.PI;
	public static final int FPS = 30;
	public static final int HALF_FPS = 12;
	public static final int COMMON_DELAY = 2;
	public static final float PI = (float)Math.PI;
	public static final float PI2 = PI / 2f;
	/**
	 * Full turn, used to wrap animation phases.
	 */
	public static final float PIPI = PI * 2f;
	
	/**
	 * One generator shared by all callers.
	 */
	public static final Random rnd = new Random(); //one for all instances
	
	/**
	 * Unlike the other constants here, this one can be changed at runtime.
	 */
	public static int VIEWPORT_SIDE = 400;
	
	public static final class SCALE {
		public static final float PLAYER = 1.2f,  	//the most zoomed (player windows)
			TABLE = 1.0f, 	//little zoomed (table)
			OPPOSE = 1.0f, 	//not zoomed (player, opposite to active player)
			DECK = 1f;	
	}
	
	/*
	 * scale a bitmap
	 * @param bitmapSrc Bitmap source
	 * @param xScale float scale factor for both sides
	 * @return Bitmap scaled bitmap or null on error
	 */
	public static final Bitmap scaleBitmap(Bitmap bitmapSrc, float xScale)
	{
		Bitmap scaledBitmap = null;

		try
		{
			int nWidthOriginal = bitmapSrc.getWidth();
			int nHeightOriginal = bitmapSrc.getHeight();

			// Rounded to the nearest pixel, for example 71 * 1.5 = 106.5 gives 107. Any exception,
			// such as a null source, yields null.
			int nWidthScaled = Math.round(nWidthOriginal * xScale);
			int nHeightScaled = Math.round(nHeightOriginal * xScale);

			scaledBitmap = Bitmap.createScaledBitmap(bitmapSrc, nWidthScaled, nHeightScaled, true);
		}
		catch (Exception ee)
		{
		}

		return scaledBitmap;
	}
	
	public static final class VALUE {
		/**
		 * Byte values follow rank, from V2 = 0 up to VA = 12.
		 */
		public static final byte V2 = 0, V3 = 1, V4 = 2, V5 = 3, V6 = 4, V7 = 5, V8 = 6,
				V9 = 7, V10 = 8, VJ = 9, VQ = 10, VK = 11, VA = 12;
		/**
		 * Indexed by VALUE, for example TITLE[VJ] is "Jack".
		 */
		public static final String[] TITLE = {"2","3","4","5","6","7","8","9","10","Jack","Queen","King","Ace"};
	}
	
	public static final class SUIT {
		public static final byte SPADES = 0, CLUBS = 1, DIAMONDS = 2, HEARTS = 3, HIDDEN = 4, NONE = 5;
		public static final String[] TITLE = {"SPADES","CLUBS","DIAMONDS","HEARTS","HIDDEN","NONE"};
	}
		
	public static final class ENTITY {
		public final static byte 	PLAYER1 = 0,
				PLAYER2 = 1,
				PLAYER3 = 2,
				PLAYER4 = 3,
				PLAYER5 = 4,
				PLAYER6 = 5,
				PLAYER7 = 6,
				PLAYER8 = 7,
				DECK = 8, 
				TABLE = 9,
				NONE = -1;
	}	
}
