/*
 * Describes where each player's seat sits on screen: its panel, userpic, trophy cup, card row,
 * speech balloon and progress bar. Seat coordinates are written in the 1920x1080 design space and
 * scaled to the real screen through hpos and vpos as each seat is built. getSites returns the
 * seats for a table of two to four players, with the human player always at index 0 along the
 * bottom edge.
 */
package ru.telbemex.durak.game;

public class PlayerSite {
	public int siteX;
	public int siteY;
	public int backW;
	public int backH;
	public float placeAngle;
	public int userpicX;
	public int userpicY;
	public int userpicSide;
	public int cupX;
	public int cupY;
	public int cupSide;
	public int cardStartX;
	public int cardStartY;
	public int cardEndX;
	public int cardEndY;
	public int progressbarY;
	public int balloonType = 0;
	public float userpicScale = 1;
	public int balloonX;
	public int balloonY;
	public int balloonW;
	public int screenSide;
	
	/**
	 * Besides storing its arguments, the constructor derives the cup square from the userpic: the
	 * cup is 144/128 of the userpic side and centred on it. Example: userpicSide 128 gives cupSide
	 * 144 and cupX = userpicX - 8.
	 */
	public PlayerSite(final int siteX, final int siteY, final int backW, final int backH, final float placeAngle,
			final int userpicX, final int userpicY, final int userpicSide, final int cardStartX, final int cardStartY,
			final int cardEndX, final int cardEndY, final int balloonX, final int balloonY, final int balloonW,
			final int balloonType, final int progressbarY, final int screenSide) {
		this.siteX = siteX;
		this.siteY = siteY;
		this.backW = backW;
		this.backH = backH;
		this.placeAngle = placeAngle;
		this.userpicX = userpicX;
		this.userpicY = userpicY;
		this.userpicSide = userpicSide;
		this.cupSide = (userpicSide*144)/128;
		this.cupX = userpicX-(cupSide-userpicSide)/2;
		this.cupY = userpicY-(cupSide-userpicSide)/2;
		this.cardStartX = cardStartX;
		this.cardStartY = cardStartY;
		this.cardEndX = cardEndX;
		this.cardEndY = cardEndY;
		this.balloonX = balloonX;
		this.balloonY = balloonY;
		this.balloonW = balloonW;
		this.balloonType = balloonType;
		this.progressbarY = progressbarY;
		this.screenSide = screenSide;
	}

	public static final int SS_BOTTOM = 0;
	public static final int SS_LEFT = 1;
	public static final int SS_TOP = 2;
	public static final int SS_RIGHT = 3;
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName()+" { siteX: "+siteX+", siteY: "+siteY+", backW: "+backW+
				", backH: "+backH+", placeAngle: "+placeAngle+", userpicX: "+userpicX+", userpicY: "+userpicY+
				", userpicSide: "+userpicSide+", cardStartX: "+cardStartX+", cardStartY: "+cardStartY+
				", cardEndX: "+cardEndX+", cardEndY: "+cardEndY+" }";
	}

	/**
	 * Multiplies before dividing so integer truncation loses less; on a 960-wide screen, 203
	 * design pixels become 203*960/1920 = 101.
	 */
	static final int hpos(final int sw, final int srcw) {
		return (srcw*sw)/P.ORIGINAL_BG_WIDTH;
	}

	static final int vpos(final int sh, final int srch) {
		return (srch*sh)/P.ORIGINAL_BG_HEIGHT;
	}

	private static final PlayerSite humanPlayer(final int sw, final int sh) {
		return new PlayerSite(hpos(sw, 203), vpos(sh, 833), hpos(sw, 1275), vpos(sh, 247),
				0, hpos(sw, 46), vpos(sh, 50), hpos(sw, 89),
				hpos(sw, 283), vpos(sh, 210), hpos(sw, 1129), vpos(sh, 210),
				hpos(sw, 84), vpos(sh, 13), hpos(sw, 1090), 0, vpos(sh, 16), 0);
	}

	private static final PlayerSite leftOppose(final int sw, final int sh) {
		return new PlayerSite(hpos(sw, 0), vpos(sh, 211), hpos(sw, 178), vpos(sh, 619),
				-90, hpos(sw, 63), vpos(sh, 545), hpos(sw, 66),
				hpos(sw, -25), vpos(sh, 430), hpos(sw, -25), vpos(sh, 138),
				hpos(sw, 180), vpos(sh, 619), hpos(sw, 619), 2, hpos(sw, 141), 1);
	}

	/**
	 * pcx is indexed by player count and then seat place; -1 marks a seat that does not exist for
	 * that count and returns null. Example: 3 players, place 2 gives x = 900. A playersCount above
	 * 4 falls outside the table and throws.
	 */
	private static final PlayerSite topOppose(final int sw, final int sh, final int playersCount,
			final int playerPlace, final int balloonX, final int balloonY, final int balloonType) {
		int[][] pcx = new int[][] {/*0*/{-1,-1,-1,-1},/*1*/{-1,-1,-1,-1},/*2*/{0,533,-1,-1},/*3*/{0,203,900,-1},/*4*/{0,0,203,900}};
		int px = pcx[playersCount][playerPlace];
		return px < 0 ? null : new PlayerSite(hpos(sw, px), vpos(sh, 0), hpos(sw, 619), vpos(sh, 199),
				0, hpos(sw, 7), vpos(sh, 78), hpos(sw, 66),
				hpos(sw, 192), vpos(sh, 0), hpos(sw, 481), vpos(sh, 0),
				hpos(sw, balloonX), vpos(sh, balloonY), hpos(sw, 619), balloonType, vpos(sh, 164), 2);
	}

	/**
	 * For 4 players the left seat comes from leftOppose and the two top seats use places 2 and 3.
	 * Any count other than 2, 3 or 4 returns null.
	 */
	public static final PlayerSite[] getSites(final int sw, final int sh, final int playersCount) {
		if (playersCount == 2)
			return new PlayerSite[]{humanPlayer(sw, sh), topOppose(sw, sh, 2, 1, -36, 185, 2)};
		if (playersCount == 3)
			return new PlayerSite[]{humanPlayer(sw, sh), topOppose(sw, sh, 3, 1, 0, 189, 2), topOppose(sw, sh, 3, 2, 0, 189, 3)};
		if (playersCount == 4)
			return new PlayerSite[]{humanPlayer(sw, sh), leftOppose(sw, sh), topOppose(sw, sh, 4, 2, 0, 189, 2), topOppose(sw, sh, 4, 3, 0, 189, 3)};
		return null;
	}

}
