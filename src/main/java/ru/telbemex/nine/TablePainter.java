/*
 * Draws a card-game table on an Android Canvas and tracks the touch and highlight state of the
 * local player's hand. The constructor stores the screen size, setGfx derives the hand card size
 * from the Gfx scaling, and setTableData sizes the per-card and per-place arrays and builds the
 * seats, chat balloons and default userpic. paint needs both gfx and table, and
 * calcPlayerCardsTouch uses the card size from setGfx. After setup, process(delta) advances the
 * blinking highlight, the animations and the balloons, and paint(c) draws everything in
 * back-to-front order. calcPlayerCardsTouch lays out the hand and picks the touched card.
 * animCardPlayerToTable takes a card out of a hand at once and commits it to the table grid when
 * its animation ends.
 */
package ru.telbemex.nine;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ru.telbemex.cardgames.tools.BalloonChatMessage2;
import ru.telbemex.nine.tools.AnnotationManager;
import ru.telbemex.nine.tools.CardAnimationManager;
import ru.telbemex.nine.tools.Gfx;
import ru.telbemex.nine.tools.TableData;
import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.Tools;

/**********************************************************************************
 * 
 * Отрисовка игрового стола
 * 
 *********************************************************************************/
public class TablePainter {
	static final int ORIGINAL_CARD_W = 315;

	static final int ORIGINAL_CARD_H = 450;

	/**
	 * Bitmaps of the local hand, indexed like table.playerCards and refreshed on every layout in
	 * calcPlayerCardsTouch.
	 */
	Bitmap playerCardImage[];
	TableData table;

	/**
	 * Always four slots, but prepareBalloons fills only the first playersCount; the others stay
	 * null and are skipped in process and paint.
	 */
	BalloonChatMessage2 playerMsgs[] = new BalloonChatMessage2[4];

	public String sUserTitles[];

	public int playerCardW;
	public int playerCardH;
	/**
	 * Per local card: whether it may be played (unplayable cards are drawn at alpha 128), its draw
	 * scale (0 means not laid out yet, so hit-testing skips it) and its position.
	 */
	boolean playerCardPossible[];
	float playerCardScale[];
	int playerCardX[];
	int playerCardY[];

	/**
	 * Drawing order of the hand; calcPlayerCardsTouch resets it to 0, 1, 2 and so on.
	 */
	int playerCardOrder[];

	/**
	 * Table grid: nine columns (card value minus 4) by four rows (one per suit); column 3 also
	 * carries the suit icon.
	 */
	final int tableCardCenterX[] = new int[9];
	final int tableCardCenterY[] = new int[4];
	/**
	 * Ratio of the table card width to the hand card width, used as the draw scale for grid cards.
	 */
	float tableScale;

	public PlayerSite playerSites[];

	public Bitmap bDefUserpic;

	public boolean showChat = false;

	/**
	 * -1 means no hand card is selected; selectedAlpha bounces within 0..250 in steps of
	 * selectedAlphaDirection to blink the highlight of the selected opponent.
	 */
	int selectedPlayerCardNum = -1;
	int selectedAlpha = 250;
	int selectedAlphaDirection = 4;

	public int selectedPlayerNum = -1;

	public Gfx gfx = null;

	/**
	 * -1 means no turn timer is shown; timeoutTill is the absolute deadline and timeoutDuration is
	 * the full span the bar represents.
	 */
	int timeoutPlace = -1;
	long timeoutTill, timeoutDuration;

	Bitmap userpics[];
	Bitmap userTitles[];

	/**
	 * Maps a user id string to the place index it sits at.
	 */
	HashMap<String, Integer> hmUserIds = new HashMap<String, Integer>();

	int placesTranslator[];

	public AnnotationManager annotations = new AnnotationManager();
	public CardAnimationManager animations = new CardAnimationManager();

	public int winnerPlace = -1;

	final Rect timeoutSrcRect = new Rect();

	final Rect timeoutDstRect = new Rect();

	final float PI2 = ((float) Math.PI) * 2.0f;

	Bitmap cupImages[];

	/**
	 * Achievement id per place; the initial -2 draws no cup, because getCup returns null outside
	 * 4..6.
	 */
	int placeCups[];
	
	public int opposeMaxInterval;
	
	/**
	 * Plays the deal sound when the flight starts and commits the card, passed as an Integer, to
	 * the table when it lands.
	 */
	CardAnimationManager.AnimCallback camacCardPlayerToTable = new CardAnimationManager.AnimCallback() {
		@Override
		public void animationStarted(Object param) {
			gfx.sound(Gfx.SOUND_DEAL);
		}

		@Override
		public void animationEnd(Object param) {
			table.putCard((Integer) param);
		}
	};

	public int screenWidth;
	public int screenHeight;
	
	/**
	 * Only the screen size is kept; all layout is done later in setTableData.
	 */
	public TablePainter(int width, int height, int density) {
		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Must be called before layout: calcPlayerCardsTouch and the animations depend on these sizes.
	 */
	public void setGfx(Gfx gfx) {
		this.gfx = gfx;

		playerCardW = gfx.hpos(210);
		// Keeps the Gfx card aspect: with a width of 140 and a 315x450 card the height is
		// 140*450/315 = 200.
		playerCardH = (int) (playerCardW * gfx.cardH / gfx.cardW);

		tableScale = (float) gfx.hpos(103) / (float) playerCardW;
		
		opposeMaxInterval = playerCardW / 3;
	}

	/**
	 * All per-card arrays are sized to the local player's card count at the moment of this call.
	 */
	public void setTableData(Activity activity, TableData td) {
		this.table = td;

		playerCardScale = new float[table.playersCardsCount[0]];
		Arrays.fill(playerCardScale, 0.0f);
		playerCardX = new int[table.playersCardsCount[0]];
		playerCardY = new int[table.playersCardsCount[0]];

		playerCardOrder = new int[table.playersCardsCount[0]];

		playerCardPossible = new boolean[table.playersCardsCount[0]];
		Arrays.fill(playerCardPossible, false);
		playerCardImage = new Bitmap[table.playersCardsCount[0]];
		Arrays.fill(playerCardImage, null);
		userpics = new Bitmap[table.playersCount];
		Arrays.fill(userpics, null);
		userTitles = new Bitmap[table.playersCount];
		Arrays.fill(userTitles, null);

		sUserTitles = new String[table.playersCount];
		Arrays.fill(sUserTitles, null);

		placeCups = new int[table.playersCount];
		Arrays.fill(placeCups, -2);

		cupImages = new Bitmap[ru.telbemex.venturesomeclub.P.ACHIEVEMENTS_IMAGE.length];
		Arrays.fill(cupImages, null);

		// The grid spans the screen between the 491 and 1426 marks of hpos on each axis: eight
		// gaps give nine columns and three gaps give four rows. With X1 = 100 and X2 = 500 the
		// step is 50 and the columns fall at 100, 150 and so on up to 500. Integer division can
		// leave the last column short of X2.
		final int TABLE_CARDS_X1 = PlayerSite.hpos(screenWidth, 491);
		final int TABLE_CARDS_X2 = PlayerSite.hpos(screenWidth, 1426);
		final int TABLE_CARDS_Y1 = PlayerSite.hpos(screenHeight, 491);
		final int TABLE_CARDS_Y2 = PlayerSite.hpos(screenHeight, 1426);

		int intX = (TABLE_CARDS_X2 - TABLE_CARDS_X1) / 8;
		int intY = (TABLE_CARDS_Y2 - TABLE_CARDS_Y1) / 3;

		int tmpX = TABLE_CARDS_X1;
		int tmpY = TABLE_CARDS_Y1;

		for (int i = 0; i < 9; i++) {
			tableCardCenterX[i] = tmpX;
			tmpX += intX;
		}

		for (int i = 0; i < 4; i++) {
			tableCardCenterY[i] = tmpY;
			tmpY += intY;
		}

		// The seats must exist before the balloons and the default userpic, because both read
		// them.
		playerSites = PlayerSite.getSites(screenWidth, screenHeight, table.playersCount);

		prepareBalloons(activity);
		prepareDefUserpic();
	}

	/**
	 * Gives each place a nine-patch chat balloon chosen by the seat's balloonType, with its text
	 * size set to 14 times the display density. Only place 0 is flagged as the player's own
	 * message.
	 */
	void prepareBalloons(Activity activity) {
		int[] balloonIds = new int[] { R.drawable.balloon_plr, R.drawable.balloon_opp2, R.drawable.balloon_opp2,
				R.drawable.balloon_opp2 };
		
		Resources res = activity.getResources();
		
		Arrays.fill(playerMsgs, null);
		for (int i = 0; i < table.playersCount; i++) {
			PlayerSite ps = playerSites[i];
			Bitmap bb = BitmapFactory.decodeResource(res, balloonIds[ps.balloonType]);
			byte[] bch = bb.getNinePatchChunk();
			Rect rBalloonPadding = Tools.getNinePatchPadding(bch);
			NinePatchDrawable npdBalloon = new NinePatchDrawable(res, bb, bch, rBalloonPadding, null);
			
			boolean playerMsg = (i==0);
			
			playerMsgs[i] = new BalloonChatMessage2(ps.siteX + ps.balloonX, ps.siteY + ps.balloonY, ps.balloonW,
					14.0f * activity.getResources().getDisplayMetrics().density, playerMsg, rBalloonPadding, npdBalloon, ps.placeAngle);
		}
	}

	/**
	 * One default userpic is scaled to place 0's side, and each seat's userpicScale is set
	 * relative to it, so one bitmap serves all seats. If anything throws, bDefUserpic is null.
	 */
	void prepareDefUserpic() {
		try {
			bDefUserpic = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
					App.inst().getResources(),
					R.drawable.def_userpic), playerSites[0].userpicSide, playerSites[0].userpicSide, true);
			for (int i = 0; i < table.playersCount; i++) {
				playerSites[i].userpicScale = (float)playerSites[i].userpicSide / (float)playerSites[0].userpicSide; 
			}
		} catch (Exception e) {
			bDefUserpic = null;
		}
	}

	

	/**
	 * A place out of range, or a call before setTableData, is silently ignored.
	 */
	public void setPlaceCup(int placeNum, int cup) {
		try {
			placeCups[placeNum] = cup;
		} catch (Exception e) {
			
		}
	}

	/**
	 * Only achievement ids 4 to 6 have a cup. Their images are decoded once and cached at place
	 * 0's cup size. Any failure, including after releaseGfx has dropped the cache, yields null.
	 */
	Bitmap getCup(int achievementId) {
		if ((achievementId < 4) || (achievementId > 6)) return null;
		
		try {
			if (cupImages[achievementId] == null) {
				Resources res = App.inst().getResources();
				
				cupImages[achievementId] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res,
						ru.telbemex.venturesomeclub.P.ACHIEVEMENTS_IMAGE[achievementId]), playerSites[0].cupSide,
						playerSites[0].cupSide, true);
			}
			return cupImages[achievementId];
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A null id removes the first entry mapped to this place. The method returns right after
	 * remove, so iteration never continues over the changed map. A non-null id is moved to this
	 * place, and another id may still map to the same place.
	 */
	public void setId(int place, String id) {
		if (id == null) {
			for (Map.Entry<String, Integer> esi : hmUserIds.entrySet()) {
				if (esi.getValue() == place) {
					hmUserIds.remove(esi.getKey());
					return;
				}
			}
			return;
		}
		
		hmUserIds.put(id, place);
	}

	/**
	 * Returns -1 for an unknown id.
	 */
	public int placeById(String id) {
		return hmUserIds.containsKey(id) ? hmUserIds.get(id) : -1;
	}

	/**
	 * Returns 0 when the place is out of range or the seats are not built yet.
	 */
	public int getUserpicSide(int place) {
		try {
			return playerSites[place].userpicSide;
		} catch (Exception e) {
			return 0;
		}
	}

	public void setUserpic(int place, Bitmap bmp) {
		try {
			userpics[place] = bmp;
		} catch (Exception e) {
			
		}
	}

	/**
	 * Renders the name into a bitmap as white text over a 3-pixel black stroke; the stroke is
	 * drawn first so the fill sits on top. The old bitmap is cleared first, so if rendering
	 * throws, the place shows no title.
	 */
	public void setUserTitle(int place, String s) {
		try {
			sUserTitles[place] = s;
			userTitles[place] = null;

			Paint tpnt = new Paint();
			tpnt.setStyle(Paint.Style.FILL);
			tpnt.setTextSize(16.0f);
			tpnt.setAntiAlias(true);
			tpnt.setTypeface(Typeface.SANS_SERIF);
			tpnt.setTextAlign(Paint.Align.CENTER);

			tpnt.setColor(0xffffffff);

			Paint spnt = new Paint();
			spnt.setStyle(Paint.Style.STROKE);
			spnt.setTextSize(16.0f);
			spnt.setAntiAlias(true);
			spnt.setTypeface(Typeface.SANS_SERIF);
			spnt.setTextAlign(Paint.Align.CENTER);

			spnt.setColor(0xff000000);
			spnt.setStrokeWidth(3.0f);

			// Size example: an ascent of -15.2 gives a baseline of 15.5; with a descent of 4.1 the
			// height is (int)(4.1+15.5+0.5) + 2 = 22.
			int stw = (int) (spnt.measureText(s) + 0.5f);
			float sbl = (int) -spnt.ascent() + 0.5f;
			int sth = (int) (spnt.descent() + sbl + 0.5f) + 2;

			Bitmap bm = Bitmap.createBitmap(stw, sth, Bitmap.Config.ARGB_4444);
			int bmw2 = bm.getWidth() / 2;
			Canvas bmc = new Canvas(bm);
			bmc.drawColor(0);
			bmc.drawText(s, bmw2, sbl, spnt);
			bmc.drawText(s, bmw2, sbl, tpnt);
			userTitles[place] = Bitmap.createBitmap(bm);
		} catch (Exception e) {
			
		}
	}

	/**
	 * Returns the index of the playable hand card nearest the touch, or -1, and re-lays out the
	 * whole hand as a side effect. The first pass hit-tests the previous layout to learn whether
	 * any card was touched at all.
	 */
	public int calcPlayerCardsTouch(int touchX, int touchY) {
		int lastspcn = selectedPlayerCardNum;
		PlayerSite ps = playerSites[0];
		int cwidth = ps.cardEndX - ps.cardStartX;
		int ldist = Integer.MAX_VALUE;

		selectedPlayerCardNum = -1;

		if (table.playersCardsCount[0] > 0) {
			for (int i = 0; i < table.playersCardsCount[0]; i++) {
				if ((playerCardScale[i] > 0.0f) && (gfx != null)) {
					if (gfx.isCardTouched(touchX, touchY, playerCardX[i], playerCardY[i], 0.0f, 0.0f,
							playerCardScale[i])) {
						int cdist = Math.abs(playerCardX[i] - touchX);
						if (cdist < ldist) {
							selectedPlayerCardNum = i;
							ldist = cdist;
						}
					}
				}
			}

			// Every card is reset to the baseline row at scale 1 before the new positions are
			// computed.
			Arrays.fill(playerCardY, ps.siteY + ps.cardStartY);
			Arrays.fill(playerCardScale, 1.0f);
			int cardAdd = playerCardW;

			int firstCardX = ps.siteX + ps.cardStartX;
			// Overlap case: with a width of 600, a card width of 140 and five cards, 700 > 600, so
			// the cards step by 600/4 = 150 from cardStartX. Otherwise they step by the card width
			// and are centered: three cards give an offset of (600-280)/2 = 160. With one or two
			// cards the centered branch is always taken.
			if ((table.playersCardsCount[0] * playerCardW > cwidth)
					&& (table.playersCardsCount[0] > 2)) {
				cardAdd = cwidth / (table.playersCardsCount[0] - 1);
			} else {
				firstCardX += (cwidth - playerCardW * (table.playersCardsCount[0] - 1)) / 2;
			}

			for (int i = 0; i < table.playersCardsCount[0]; i++) {
				playerCardOrder[i] = i;
				playerCardX[i] = firstCardX;
				firstCardX += cardAdd;

				if (gfx != null) playerCardImage[i] = gfx.getCard(table.playerCards[i]);
			}

			// When something was hit, cards within a quarter of the row width of the touch are
			// lifted by H*0.2*sin(pi/2 + pi/2*dist/fxSize). With H = 200, that is 40 at distance 0
			// and about 28 at half of fxSize. The selection then moves to the playable card
			// nearest the touch by X.
			if (selectedPlayerCardNum > -1) {
				selectedPlayerCardNum = -1;
				float fxSize = (float) (cwidth / 4);
				float scaleAdd = 0.2f;

				for (int i = 0; i < table.playersCardsCount[0]; i++) {
					playerCardY[i] = ps.siteY + ps.cardStartY;
					float dist = (float) Math.abs(touchX - playerCardX[i]);
					if (dist < fxSize) {
						float sind = (float) (Math.sin(((float) Math.PI / 2.0f) + ((float) Math.PI / 2.0f) * dist
								/ fxSize));
						playerCardY[i] -= (int) (playerCardH * scaleAdd * sind);
					}

					if (playerCardPossible[i]) {
						if (selectedPlayerCardNum < 0) {
							selectedPlayerCardNum = i;
						} else {
							if (Math.abs(touchX - playerCardX[i]) < Math.abs(touchX - playerCardX[selectedPlayerCardNum])) {
								selectedPlayerCardNum = i;
							}
						}
					}
				}
			}
		}

		if (gfx != null) {
			if (selectedPlayerCardNum > -1) {
				// The chosen card must still be under the touch at its lifted position; otherwise
				// nothing stays selected.
				if (!gfx.isCardTouched(touchX, touchY, playerCardX[selectedPlayerCardNum],
						playerCardY[selectedPlayerCardNum], 0.0f, 0.0f, playerCardScale[selectedPlayerCardNum])) {
					selectedPlayerCardNum = -1;
				}
			}

			// The click sounds only when the selection changes to a card, not when it is cleared.
			if (lastspcn != selectedPlayerCardNum) {
				if (selectedPlayerCardNum > -1) gfx.sound(Gfx.SOUND_CLICK);
			}
		}

		return selectedPlayerCardNum;
	}

	/**
	 * A null array clears all marks; card codes that are not in the hand are ignored.
	 */
	public void markPlayerPossibleCards(int[] ppCards) {
		Arrays.fill(playerCardPossible, false);

		if (ppCards != null) {
			for (int i = 0; i < ppCards.length; i++) {
				int ix = table.getPlayerCardIndex(ppCards[i]);
				if (ix > -1) playerCardPossible[ix] = true;
			}
		}
	}

	/**
	 * The time that passed since nowBuild is taken off till. With till = 30000 and nowBuild 2000
	 * before now, 28000 remain, and the bar starts full over that span.
	 */
	public void initTimeout(int place, long till, long nowBuild) {
		timeoutPlace = place;
		long now = System.currentTimeMillis();
		timeoutDuration = till - (now - nowBuild);
		timeoutTill = timeoutDuration + now;
	}

	public void clearTimeout() {
		timeoutPlace = -1;
		timeoutDuration = 0;
		timeoutTill = 0;
	}

	/**
	 * Draws the background bitmap at full alpha.
	 */
	public void paintTable(Gfx gfx, Canvas c) {
		if ((gfx != null) && (gfx.table != null)) {
			gfx.mat.reset();
			gfx.mat.postTranslate(0.0f, 0.0f);

			gfx.pnt.setAlpha(255);

			c.drawBitmap(gfx.table, gfx.mat, gfx.pnt);

		}
	}

	/**
	 * Advances the blink one step per started 16-unit slice: a delta of 20 gives two steps. If the
	 * next value would leave 0..250, the direction flips first: 248 moving +4 goes to 244.
	 */
	public void process(long delta) {
		long dd = delta;
		while (dd > 0) {
			dd -= 16;
			int cres = selectedAlpha + selectedAlphaDirection;
			if ((cres < 0) || (cres > 250)) {
				selectedAlphaDirection = -selectedAlphaDirection;
			}
			selectedAlpha += selectedAlphaDirection;
		}

		annotations.process(delta);
		animations.process(delta);
		
		if (playerMsgs != null) {
			for (int i = 0; i < playerMsgs.length; i++) {
				if (playerMsgs[i] != null) {
					playerMsgs[i].process(delta);
				}
			}
		}		
	}
	
	/**
	 * The draw order sets the stacking: background, seat backings, opponents, table grid, local
	 * hand, local user data, animations, annotations, balloons, timer and chat button.
	 */
	public void paint(Canvas c) {
		if ((gfx != null) && (table != null)) {
			paintTable(gfx, c);

			if (gfx.useBacking) {
				for (int j = 0; j < table.playersCount; j++) {
					PlayerSite ps = playerSites[j];

					int addLeft = 0;
					int addTop = 0;
					int addRight = 0;
					int addBottom = 0;
					// The backing grows by a fifth of its size toward the screen edge the seat
					// sits on.
					int backWFifth = ps.backW / 5;
					int backHFifth = ps.backH / 5;

					// screen sides: 0 - bottom, 1 - left, 2 - top, 3 - right
					if (ps.screenSide == PlayerSite.SS_LEFT) addLeft = -backWFifth;
					if (ps.screenSide == PlayerSite.SS_RIGHT) addRight = backWFifth;
					if (ps.screenSide == PlayerSite.SS_TOP) addTop = -backHFifth;
					if (ps.screenSide == PlayerSite.SS_BOTTOM) addBottom = backHFifth;

					gfx.npdSiteback.setBounds(ps.siteX+addLeft, ps.siteY+addTop, ps.siteX+ps.backW+addRight, ps.siteY+ps.backH+addBottom);
					
					gfx.npdSiteback.draw(c);
				}
			}

			for (int i = 1; i < table.playersCount; i++) {
				paintOppose(c, i);
			}

			// Each suit row gets its icon at column 3, then its cells. An empty cell, or a card
			// without a bitmap, is drawn as a black placeholder.
			for (int suit = 0; suit < 4; suit++) {
				int[] row = table.prepareCardsRow(suit);

				gfx.pnt.setAlpha(255);
				gfx.mat.reset();
				gfx.mat.postTranslate(tableCardCenterX[3] - gfx.suitW2, tableCardCenterY[suit] - gfx.suitH2);

				c.drawBitmap(gfx.suits[suit], gfx.mat, gfx.pnt);

				for (int i = 0; i < row.length; i++) {
					boolean paintBlack = true;
					// -2 marks an empty slot in the row
					if (row[i] != TableData.EMPTY) {
						Bitmap card = gfx.getCard(row[i]);
						if (card != null) {
							gfx.paintCard(card, c, tableCardCenterX[i], tableCardCenterY[suit], 0.0f, 0.0f,
									tableScale, 255);
							paintBlack = false;
						}
					}

					if (paintBlack) {
						gfx.paintBlack(c, tableCardCenterX[i], tableCardCenterY[suit], tableScale);
					}
				}
			}

			// A selected card gets its highlight drawn beneath it.
			if (table.playersCardsCount[0] > 0) {
				for (int j = 0; j < table.playersCardsCount[0]; j++) {
					int i = playerCardOrder[j];
					if (i == selectedPlayerCardNum)
						gfx.paintSelected(c, playerCardX[i], playerCardY[i], 0.0f, playerCardScale[i], 255);
					gfx.paintCard(playerCardImage[i], c, playerCardX[i], playerCardY[i], 0.0f, 0.0f, playerCardScale[i],
							playerCardPossible[i] ? 255 : 128);
				}
			}

			paintUserdata(c, 0, playerSites[0]);
			animations.paint(c);
			annotations.paint(c);
			
			if (playerMsgs != null) {
				for (BalloonChatMessage2 bcm : playerMsgs) if (bcm != null) bcm.paint(c, gfx.mat, gfx.pnt); 
			}

			
			if (timeoutPlace > -1) {
				long remains = timeoutTill - System.currentTimeMillis();
				if (remains > 0) {
					PlayerSite ps = playerSites[timeoutPlace];

					// Index 0 holds the bar bitmaps for the local player and index 1 holds those
					// for opponents.
					int pp = (timeoutPlace == 0) ? 0 : 1;
					int tpw = gfx.timeoutProgressW[pp];
					int tph = gfx.timeoutProgressH[pp];
					// The bar width is proportional to the time left: 14000 left of 28000 with a
					// full width of 200 gives 100.
					int actW = (int) remains * tpw / (int) timeoutDuration;
					
					int nameAdd = 0;
					if (userTitles[timeoutPlace] != null) nameAdd = userTitles[timeoutPlace].getWidth();
					
					// The upright bar is placed after the name width and centered in what is left
					// of the backing, and only the first actW columns of the fill are copied.
					if (ps.placeAngle == 0.0f) {
						int tox = ps.siteX + nameAdd + ((ps.backW - tpw - nameAdd) >> 1);
						int toy = ps.siteY + ps.progressbarY;

						c.drawBitmap(gfx.timeoutProgressBack[pp], tox, toy, gfx.pnt);

						if ((actW > 0) && (actW <= tpw)) {
							timeoutSrcRect.left = 0;
							timeoutSrcRect.top = 0;
							timeoutSrcRect.right = actW - 1;
							timeoutSrcRect.bottom = gfx.timeoutProgressH[(timeoutPlace == 0) ? 0 : 1] - 1;

							timeoutDstRect.left = tox;
							timeoutDstRect.top = toy;
							timeoutDstRect.right = timeoutSrcRect.right + tox;
							timeoutDstRect.bottom = timeoutSrcRect.bottom + toy;

							c.drawBitmap(gfx.timeoutProgressBar[pp], timeoutSrcRect, timeoutDstRect, gfx.pnt);
						}
					} else {
						// The rotated bar always uses the opponent bitmaps. After the -90 degree
						// turn it runs upward from its anchor, and the clip keeps only the actW
						// pixels nearest that anchor.
						gfx.pnt.setAlpha(255);
						gfx.mat.reset();
						gfx.mat.postRotate(-90.0f);
						gfx.mat.postTranslate(ps.siteX + ps.progressbarY, ps.siteY
								+ ((ps.backH - nameAdd + tpw) >> 1));
						c.drawBitmap(gfx.timeoutProgressBack[1], gfx.mat, gfx.pnt);
						c.save();
						float pbx = ps.siteX + ps.progressbarY;
						float pby = ps.siteY + ((ps.backH - nameAdd + tpw) >> 1) - actW;
						c.clipRect(pbx, pby, tph + pbx, actW + pby);
						c.drawBitmap(gfx.timeoutProgressBar[1], gfx.mat, gfx.pnt);
						c.restore();
					}
				}
			}
			
			if (showChat) {
				c.drawBitmap(gfx.bChatDefBtn, gfx.bChatDefBtnX, gfx.bChatDefBtnY, gfx.pnt);
			}
		}
	}

	/**
	 * Fans the opponent's face-down cards along the seat's card line with a step of span/(n-1). A
	 * step as large as the card width is clamped to it, and the fan is centered. For example, a
	 * span of 600, three cards and a card width of 100 give a step of 100 and an offset of
	 * (600-300+100)/2 = 200. The seat angle is converted from degrees to radians for the drawing
	 * calls.
	 */
	void paintOppose(Canvas c, int place) {
		PlayerSite ps = playerSites[place];

		if (table.playersCardsCount[place] > 0) {
			int accx = (int) gfx.cardW;
			int accy = (int) gfx.cardH;

			if (table.playersCardsCount[place] > 1) {
				accx = (ps.cardEndX - ps.cardStartX) / (table.playersCardsCount[place] - 1);
				accy = (ps.cardEndY - ps.cardStartY) / (table.playersCardsCount[place] - 1);
			}

			int sx = ps.siteX + ps.cardStartX;
			int sy = ps.siteY + ps.cardStartY;

			if (Math.abs(accx) >= (int) gfx.cardW) {
				if (accx > 0)
					accx = (int) gfx.cardW;
				else
					accx = -(int) gfx.cardW;
				sx += (ps.cardEndX - ps.cardStartX - (table.playersCardsCount[place] * accx) + accx) / 2;
			}

			if (Math.abs(accy) > (int) gfx.cardW) {
				if (accy > 0)
					accy = (int) gfx.cardW;
				else
					accy = -(int) gfx.cardW;
				sy += (ps.cardEndY - ps.cardStartY - (table.playersCardsCount[place] * accy) + accy) / 2;
			}

			int px = sx;
			int py = sy;

			float pangle = PI2 * ps.placeAngle / 360.0f;

			// A selected opponent gets blinking highlights under each card and its cards drawn at
			// full alpha; other opponents are drawn at alpha 128.
			if (selectedPlayerNum == place) {
				for (int i = 0; i < table.playersCardsCount[place]; i++) {
					gfx.paintSelected(c, px, py, pangle, 1.0f, selectedAlpha);
					px += accx;
					py += accy;
				}
				px = sx;
				py = sy;
			}

			for (int i = 0; i < table.playersCardsCount[place]; i++) {
				gfx.paintCard(null, c, px, py, pangle, 0.0f, 1.0f, (selectedPlayerNum != place) ? 128 : 255, selectedPlayerNum != place);
				px += accx;
				py += accy;
			}
		}

		paintUserdata(c, place, ps);
	}

	/**
	 * Draws the seat's user data: a winner sign scaled about its own center and centered on the
	 * userpic, then the userpic (or the default), the cup and the title. All of them are scaled by
	 * the seat's userpicScale except the title.
	 */
	void paintUserdata(Canvas c, int place, PlayerSite ps) {
		gfx.pnt.setAlpha(255);

		if (winnerPlace == place) {
			int ups2 = ps.userpicSide >> 1;
			int wsw2 = gfx.winnerSign.getWidth() >> 1;
			int wsh2 = gfx.winnerSign.getHeight() >> 1;

			gfx.mat.reset();
			if (ps.userpicScale != 1.0f) {
				gfx.mat.postScale(ps.userpicScale, ps.userpicScale, wsw2, wsh2);
			}
			gfx.mat.postTranslate(ps.siteX
					+ ps.userpicX + ups2 - wsw2, ps.siteY
					+ ps.userpicY + ups2 - wsh2);

			c.drawBitmap(gfx.winnerSign, gfx.mat, gfx.pnt);
		}

		Bitmap pa = userpics[place];
		if (pa == null) pa = bDefUserpic;

		gfx.mat.reset();
		if (ps.userpicScale != 1.0f) {
			gfx.mat.postScale(ps.userpicScale, ps.userpicScale);
		}
		gfx.mat.postTranslate(ps.siteX
				+ ps.userpicX, ps.siteY
				+ ps.userpicY);

		c.drawBitmap(pa, gfx.mat, gfx.pnt);

		Bitmap bCup = getCup(placeCups[place]);
		if (bCup != null) {
			gfx.mat.reset();
			if (ps.userpicScale != 1.0f) {
				gfx.mat.postScale(ps.userpicScale, ps.userpicScale);
			}
			gfx.mat.postTranslate(ps.siteX
					+ ps.cupX, ps.siteY
					+ ps.cupY);

			c.drawBitmap(bCup, gfx.mat, gfx.pnt);
		}

		if (userTitles[place] != null) {
			gfx.mat.reset();

			// Titles on seats turned by ±90 degrees are rotated with the seat. Upright titles go
			// above the userpic for place 0 and below it, with a gap of an eighth of their height,
			// for the others.
			if (ps.placeAngle == -90.0f) {
				gfx.mat.postRotate(ps.placeAngle);
				gfx.mat
						.postTranslate(ps.siteX
										+ ps.userpicX
										+ ps.userpicSide
										+ (userTitles[place].getHeight() >> 3),
								ps.siteY
										+ ps.userpicY
										+ ps.userpicSide
										);
			} else if (ps.placeAngle == 90.0f) {
				gfx.mat.postRotate(ps.placeAngle);
				gfx.mat
						.postTranslate(ps.siteX
										+ ps.userpicX
										- (userTitles[place].getHeight() >> 3),
								ps.siteY
										+ ps.userpicY
										+ ps.userpicSide
										- userTitles[place].getWidth());
			} else {
				int pth = userTitles[place].getHeight();
				int pth3 = pth >> 3;
				float pty = ps.siteY + ps.userpicY;

				if (place == 0) {
					pty -= pth;
				} else {
					pty += ps.userpicSide + pth3;
				}

				gfx.mat.postTranslate(ps.siteX
						+ ps.userpicX, pty);
			}

			// The winner's title is drawn faded at alpha 100.
			gfx.pnt.setAlpha((place == winnerPlace) ? 100 : 255);
			c.drawBitmap(userTitles[place], gfx.mat, gfx.pnt);
		}
	}

	
	/**
	 * Sends a card from a seat to its grid cell (column value-4, row suit). Only suits 0 to 3 and
	 * values 4 to 12 are accepted.
	 */
	public void animCardPlayerToTable(int placeNum, int card) {
		try {
			PlayerSite ps = playerSites[placeNum];

			int suit = Tools.cardSuit(card);
			int value = Tools.cardValue(card);

			if ((suit < 0) || (suit > 3) || (value < 4) || (value > 12)) throw new Exception();

			float startScale = 1.0f;
			float startZrot = 0.0f;
			float angleZrot = PI2;

			// Opponent cards start flipped around Y and turned around Z to match their seat: with
			// two players, seat 1 starts at pi. With three or more, seats 1 to 3 start at pi/2, pi
			// and -pi/2.
			if ((table.playersCount == 2)) {
				if (placeNum == 1) {
					startZrot = (float) Math.PI;
					angleZrot = (float) Math.PI;
				}
			} else if ((table.playersCount >= 3)) {
				if (placeNum == 1) {
					startZrot = (float) Math.PI / 2;
					angleZrot = (float) Math.PI * 3 / 2;
				} else if (placeNum == 2) {
					startZrot = (float) Math.PI;
					angleZrot = (float) Math.PI;
				} else if (placeNum == 3) {
					startZrot = -(float) Math.PI / 2;
					angleZrot = -(float) Math.PI * 3 / 2;
				}
			}

			float startYrot = (placeNum == 0 ? 0 : ((float) Math.PI));
			float angleYrot = (placeNum == 0 ? 0 : ((float) Math.PI));

			float startX, startY;

			// A local card starts from its current hand position and an opponent card from the
			// middle of the seat's card line. A card that is not in the hand aborts before
			// anything changes.
			if (placeNum == 0) {
				int cix = table.getPlayerCardIndex(card);
				if (cix == -1) throw new Exception();

				startX = playerCardX[cix];
				startY = playerCardY[cix];
			} else {
				startX = ps.siteX + ps.cardStartX + (ps.cardEndX - ps.cardStartX) / 2;
				startY = ps.siteY + ps.cardStartY + (ps.cardEndY - ps.cardStartY) / 2;
			}

			float endX = tableCardCenterX[value - 4];

			float endY = tableCardCenterY[suit];

			// The card leaves the hand data before the flight, so the re-layout below no longer
			// includes it; the callback puts it on the table only when the flight ends. The flight
			// is given a duration of 500.
			table.removePlayerCard(placeNum, card);

			animations.addAnim(startX, startY, startScale, startYrot, startZrot, 
					endX, endY, tableScale, angleYrot, angleZrot, 500, 0,
					true, 0, gfx, card, camacCardPlayerToTable, card);
			
			calcPlayerCardsTouch(0, 0);
		} catch (Exception e) {
			
		}
	}

	
	/**
	 * After this, paint draws nothing until setGfx is called again; setPlaceCup is ignored and
	 * getCup returns null, because the cup arrays are dropped.
	 */
	public void releaseGfx() {
		if (gfx != null) {
			gfx.releaseResoures();
			gfx = null;
			System.gc();
		}

		placeCups = null;
		cupImages = null;
	}
}
