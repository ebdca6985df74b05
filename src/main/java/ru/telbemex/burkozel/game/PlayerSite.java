/*
 * Holds the screen layout of one player's seat at the card table: the background rectangle and its
 * rotation, the userpic and a larger cup frame around it, where a card's flight starts and ends,
 * the speech balloon, the progress bar and the points label. The factory methods give every
 * coordinate on a 1920×1080 reference grid and scale it to the real surface through hpos and vpos,
 * so one layout fits any resolution. getSites builds the array of seats for a player count, with
 * the human seat always first, followed by left and/or top opponents.
 */
package ru.telbemex.burkozel.game;

public class PlayerSite {
	/**
	 * Screen edge a seat sits on, stored in screenSide; every factory passes one of these.
	 */
	public static final int
	SS_BOTTOM = 0,
	SS_LEFT = 1,
	SS_TOP = 2,
	SS_RIGHT = 3;
	
	/**
	 * No constructor argument sets this, so it stays at 1 unless changed later.
	 */
	public float userpicScale = 1;
	/**
	 * The default is always overwritten by the constructor argument.
	 */
	public int  balloonType = 0;
	
	public int
		siteX,          // левый верхний угол площадки игрока
		siteY,          // левый верхний угол площадки игрока
		backW,  		// размеры заднего фона игрока
		backH;          // размеры заднего фона игрока
	public float
		placeAngle; 	// угол повердота заднего фона игрока, поле которого визуализируется
	public int
		userpicX,       // вывод юзерпика - позиция левого угла
		userpicY,		// вывод юзерпика - позиция левого угла
		userpicSide,    // вывод юзерпика - сторона бытового юзерпика
		cupSide,    // вывод юзерпика - сторона чемпиононского юзерпика
		cupX,
		cupY,
		cardStartX,     // координаты начала полета карты
		cardStartY,     // координаты начала полета карты
		cardEndX,       // координаты конца полета карты
		cardEndY,       // координаты конца полета карты
		balloonX,
		balloonY,
		balloonW,
		progressbarY;
	/**
	 * Package-private, unlike the other layout fields, so only code in this package reads the
	 * points position.
	 */
	int
		pointsX,
		pointsY;
	public int
		screenSide;
	
	public PlayerSite(int siteX, int siteY, int backW, int backH, float placeAngle, int userpicX, int userpicY, int userpicSide,
			int cardStartX, int cardStartY, int cardEndX, int cardEndY,
			int balloonX, int balloonY, int balloonW,
			int balloonType,
			int progressbarY,
			int pointsX, int pointsY,
			int screenSide) {
		this.siteX = siteX;
		this.siteY = siteY;
		this.backW = backW;
		this.backH = backH;
		this.placeAngle = placeAngle;
		this.userpicX = userpicX;
		this.userpicY = userpicY;
		this.userpicSide = userpicSide;
		// The cup side is 144/128 of the userpic side with integer division, and the cup is
		// centred on the userpic: side 66 gives 66*144/128 = 74, and (74-66)/2 = 4, so cupX =
		// userpicX-4.
		this.cupSide = (userpicSide * 144) / 128;
		this.cupX = userpicX - (cupSide - userpicSide) / 2;
		this.cupY = userpicY - (cupSide - userpicSide) / 2;
		this.cardStartX = cardStartX;
		this.cardStartY = cardStartY;
		this.cardEndX = cardEndX;
		this.cardEndY = cardEndY;

		this.balloonX = balloonX;
		this.balloonY = balloonY;
		this.balloonW = balloonW;
		this.balloonType = balloonType;
		
		this.progressbarY = progressbarY;
		this.pointsX = pointsX;
		this.pointsY = pointsY;
		
		this.screenSide = screenSide;
	}

	@Override
	public String toString() {
		// Prints only the fields up to cardEndY; balloon, progress bar, points and screenSide are
		// left out.
		return getClass().getSimpleName() +" { "+
				"siteX: "       +siteX+     ", "+
				"siteY: "       +siteY+     ", "+
				"backW: "       +backW+     ", "+
				"backH: "       +backH+     ", "+
				"placeAngle: "  +placeAngle+", "+
				"userpicX: "    +userpicX+  ", "+
				"userpicY: "    +userpicY+  ", "+
				"userpicSide: " +userpicSide+", "+
				"cupSide: "     +cupSide+   ", "+
				"cupX: "        +cupX+      ", "+
				"cupY: "        +cupY+      ", "+
				"cardStartX: "  +cardStartX+", "+
				"cardStartY: "  +cardStartY+", "+
				"cardEndX: "    +cardEndX+  ", "+
				"cardEndY: "    +cardEndY+
		" }";
	}

	private final static PlayerSite humanPlayer(int sw, int sh) {
		// Human seat along the bottom edge, not rotated, balloon type 0; at a 1280 px wide surface
		// siteX is 203*1280/1920 = 135.
		return new PlayerSite(hpos(sw, 203), vpos(sh, 833), hpos(sw,1275),vpos(sh,247), 0, hpos(sw, 46), vpos(sh, 50), hpos(sw,89), hpos(sw,283),vpos(sh,210),hpos(sw, 1129),vpos(sh,210),hpos(sw,84),vpos(sh,13),hpos(sw,1090),0,vpos(sh,16),hpos(sw,46),vpos(sh,140),SS_BOTTOM);
	}

	private final static PlayerSite leftOppose(int sw, int sh) {
		// Left seat rotated by -90 degrees, with balloon type 2; the card points use x = -25,
		// which scales to a negative pixel left of the surface.
		return new PlayerSite(hpos(sw, 0), vpos(sh, 211), hpos(sw,178),vpos(sh,619), -90, hpos(sw, 63), vpos(sh, 545), hpos(sw,66), hpos(sw,-25),vpos(sh,430),  hpos(sw, -25),vpos(sh,138),hpos(sw,180),vpos(sh,619), hpos(sw,619),2, hpos(sw,141),hpos(sw,15),vpos(sh,611),SS_LEFT);
	}

	private final static PlayerSite topOppose(int sw, int sh,
			int playersCount, int playerPlace, 
			int balloonX, int balloonY,
			int bollonType) {
		// строка - число игроков, столбец - место игрока; -1 - места нет
		int[][] pcx = new int[][] {
				new int [] { -1, -1, -1, -1}, // 0 - невозможная ошибка
				new int [] { -1, -1, -1, -1}, // 1 - невозможная ошибка
				new int [] {  0,533, -1, -1}, // 2 игрока
				new int [] {  0,203,900, -1}, // 3 игрока
				new int [] {  0,  0,203,900}  // 4 игрока
		};
		// playersCount above 4 or playerPlace above 3 throws ArrayIndexOutOfBoundsException; a -1
		// cell yields null instead of a seat. Example: 3 players, place 2 gives 900, which is 600
		// px at width 1280.
		int px = pcx[playersCount][playerPlace];
		// Only the x offset, balloon position and balloon type vary per call; all other values are
		// fixed for every top seat, and both card points lie at vertical 0.
		return px < 0 ? null : new PlayerSite(
				hpos(sw, px),   vpos(sh, 0),   hpos(sw,  619), vpos(sh, 199), 0,    hpos(sw,   7), vpos(sh,  78),  hpos(sw,  66),   hpos(sw, 192), vpos(sh,   0),  hpos(sw,481), vpos(sh,0),  hpos(sw,balloonX), vpos(sh,balloonY), hpos(sw,619), bollonType, vpos(sh,164),    hpos(sw, 7),vpos(sh, 25),    SS_TOP);
	}

	/**
	 * Seat 0 is always the human. With 2 players the single opponent sits at top centre; with 3,
	 * two top seats; with 4, a left seat plus top places 2 and 3. Any other count returns null.
	 */
	public final static PlayerSite[] getSites(int sw, int sh, int playersCount) {
		return playersCount == 2 ? new PlayerSite[] {
				humanPlayer(sw, sh),
				topOppose(sw, sh, 2, 1, -36, 185, 2) }
		: (playersCount == 3 ? new PlayerSite[] {
				humanPlayer(sw, sh),
				topOppose(sw, sh, 3, 1, 0, 189, 2),
				topOppose(sw, sh, 3, 2, 0, 189, 3)}
			: (playersCount == 4? new PlayerSite[] {
					humanPlayer(sw, sh),
					leftOppose(sw, sh),
					topOppose(sw, sh, 4, 2, 0, 189, 2),
					topOppose(sw, sh, 4, 3, 0, 189, 3)}
					: null));
	}

	/**
	 * Multiplies before dividing so the fraction is not lost early; the result truncates toward
	 * zero, e.g. -25 at width 1280 gives -32000/1920 = -16.
	 */
	static int hpos(int sw, int srcw) {
		return (srcw * sw) / 1920;
	}
	static int vpos(int sh, int srch) {
		return (srch * sh) / 1080;
	}
}
