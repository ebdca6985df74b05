package ru.telbemex.poker.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.galronor.poker.engine.Card;
import org.galronor.poker.engine.HandValueType;
import org.galronor.poker.engine.Player;

import ru.telbemex.cardgames.tools.BalloonChatMessage;
import ru.telbemex.poker.R;
import ru.telbemex.poker.tools.AnnotationManager;
import ru.telbemex.poker.tools.CardAnimationManager;
import ru.telbemex.poker.tools.Gfx;
import ru.telbemex.poker.tools.TableData;
import ru.telbemex.poker.tools.Tools;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.tools.Backing;

public class TablePainter {
	Bitmap[] cupImages;

	// table size
	public final int width, height;

	boolean isPortrait;

	public int CHAT_BUTTON_SIDE_PX;

	// player
	public int playerZoneH, playerCardH, playerCardW, playerBaseY;
	public int playerCardMaxElevation;

	// oppose
	int opposeZoneW, opposeZoneH, opposeZoneCenterY;
	public int opposeCardH, opposeCardW;

	public int opposeMaxInterval;
	int[] opposeZoneCenterX;
	Rect[] opposeZoneRect;

	public float opposeScale;
	int opposeUserpicMaxW, opposeUserpicMaxH;
	// table

	int tableZoneY, tableZoneH;
	int tableCardH;
	float tableCardCenterY;
	int tableCardW;

	float packCenterX, packCenterY;
	float tableScale;

	private final Backing backing = new Backing();

	Paint winHandsPaint;
	int winnerCards[];
	final int tableCardCenterX[] = new int[13];

	long curDelay = 0;

	// placesTranslator[i] = align places to left and right
	int[] placesTranslator;

	// player card animation data
	int[] playerCardX, playerCardY, playerCardOrder;

	float playerCardScale = 1;

	// bitmaps
	Bitmap[] userpics, userTitles, playerCardImage;

	// API data (from Table)
	TableData table;

	// player game ui
	public BigDecimal placeCash[], placeBets[];
	public BalloonChatMessage[] playerMsgs;
	private BigDecimal[] prizes;
	private String[] instantAnnotations;

	int selectedPlayerCardNum = -1;
	int selectedAlpha = 250;
	int selectedAlphaDirection = 4;

	public int selectedPlayerNum = -1;
	public boolean playerMove;

	public Gfx gfx = null;

	// timeout
	int timeoutPlace = -1;
	long timeoutDuration, timeoutTill;

	// HashMap for user id's
	HashMap<String, Integer> hmUserIds = new HashMap<String, Integer>();

	// win effect
	int winnerCardsCount = 0;
	List<String> winHands = new ArrayList<String>(); // poker hands that
														// win
	int placeCups[];// player number to cup level

	// effects
	public AnnotationManager annotations = new AnnotationManager();
	public CardAnimationManager animations = new CardAnimationManager();

	// paints
	Paint betPaint = new Paint(), potPaint = new Paint(), // bet & pot paints
			playerStatePaint = new Paint(); // player's state paint

	final Paint pointsPnt = new Paint();
	final int colorPoints = Color.rgb(163, 241, 255);

	private boolean buttonEnabled[]; // enabled button

	private Context context;

	// ui strings
	private String gameUiBet, gameUiPot, gameUiWins;
	private float[] buttonCenterX;

	private float[] buttonCenterY;

	private float[] buttonA;

	private BigDecimal currentPot, currentBet;

	private int dealerPlace;

	/**
	 * Constructor for TablePainter
	 * 
	 * @param width
	 *            - width in pixels to paint
	 * @param height
	 *            - height in pixels to paint
	 * @param density
	 *            - DENSITY for init sizes
	 * @param context
	 *            - context (fonts are needed)
	 */
	public TablePainter(int width, int height, int density, Context context) {
		this.width = width;
		this.height = height;
		this.context = context;

		isPortrait = width < height;

		// Converts 56 dp to pixels. Example: density 320 gives 112 px.
		CHAT_BUTTON_SIDE_PX = Math.round(P.CHAT_BUTTON_ORIGINAL_SIDE_DP * density / 160f);

		// player zone
		if (isPortrait) {
			// Example: a height of 1920 gives 480 px in portrait and 640 px in landscape.
			playerZoneH = height * 4 / 16;
		} else {
			playerZoneH = height * 4 / 12;
		}

		final int minPlayerCardH = density;
		playerCardH = playerZoneH;
		if (playerCardH < minPlayerCardH)
			playerCardH = minPlayerCardH;
		playerCardScale = (isPortrait ? .8f : .55f);
		// Keeps card width to height at 168:236. Example: a height of 480 gives 480 * 168 / 236 =
		// 341.
		playerCardW = playerCardH * P.CARD_W / P.CARD_H;

		Log.d("app", "playerCardW = " + playerCardW + ", playerCardH = "
				+ playerCardH);

		// If the minimum height made the card taller than the zone, the card's top is aligned with
		// the zone's top. Otherwise the card is centered in the zone.
		if (playerCardH > playerZoneH)
			playerBaseY = height - playerZoneH + playerCardH / 2;
		else
			playerBaseY = height - playerZoneH / 2;

		// max card elevation
		playerCardMaxElevation = playerCardH / 5;

		Log.d("app", "isPortrait = " + isPortrait + ", playerZoneH = "
				+ playerZoneH + ", playerCardH = " + playerCardH
				+ ", playerCardW = " + playerCardW);
		Log.d("app", "playerBaseY = " + playerBaseY
				+ ", playerCardMaxElevation = " + playerCardMaxElevation);

		// initialize points paint
		pointsPnt.setAntiAlias(true);
		pointsPnt.setFilterBitmap(true);
		pointsPnt.setDither(true);
		pointsPnt.setColor(colorPoints);
		pointsPnt.setAlpha(255);
		pointsPnt.setStyle(Paint.Style.FILL);

		pointsPnt.setTypeface(Typeface.DEFAULT);
		pointsPnt.setTextSize(25);
		pointsPnt.setTextAlign(Paint.Align.CENTER);

		// oppose zone
		opposeZoneW = width / 3;

		if (isPortrait) {
			// Dividing first truncates. Example: a height of 1000 gives 62 * 3 = 186.
			opposeZoneH = height / 16 * 3;
		} else {
			opposeZoneH = height / 12 * 3;
		}

		opposeZoneCenterY = opposeZoneH / 2;
		opposeCardH = opposeZoneH * 8 / 10;
		opposeCardW = opposeCardH * P.CARD_W / P.CARD_H;
		// The cap on spacing is a third of a card width, so an opponent's cards always overlap.
		opposeMaxInterval = opposeCardW / 3;

		// calculate win zone coords
		opposeZoneCenterX = new int[3]; // 3 is oppose maximum
		opposeZoneRect = new Rect[3];
		final int horMrg = opposeZoneW / 5;
		final int verMTop = opposeZoneH / 20;
		final int verBot = opposeZoneH + (int) pointsPnt.getTextSize() * 2;

		for (int i = 0; i < 3; i++) {
			opposeZoneCenterX[i] = opposeZoneW * i + opposeZoneW / 2;
			opposeZoneRect[i] = new Rect(opposeZoneW * i + horMrg, verMTop,
					opposeZoneW * (i + 1) - horMrg, verBot);
		}

		// Shrunk only after the centers and rects are set, so those use the full size while
		// userpics use 80%.
		opposeZoneW = opposeZoneW * 8 / 10;
		opposeZoneH = opposeZoneH * 8 / 10;

		// Scales passed to gfx.paintCard are relative to playerCardH.
		opposeScale = (float) opposeCardH / (float) playerCardH;

		opposeUserpicMaxW = Math.round(opposeZoneW * .6f);
		opposeUserpicMaxH = Math.round(opposeZoneH * .6f);

		// table
		tableZoneY = opposeZoneRect[0].bottom + 20;
		tableZoneH = height * 5 / 12;

		final int minCardH = density / 2;

		// Table cards are a quarter of the zone height unless that falls below the half-density
		// minimum.
		if (minCardH * 4 < tableZoneH) {
			tableCardH = tableZoneH / 4;
		} else {
			tableCardH = minCardH;
			final int tableCardInterval = (tableZoneH - tableCardH) / 3;
		}

		// Provisional value. calcPlayerCardsX recenters the row.
		tableCardCenterY = height / 2;
		tableCardW = tableCardH * P.CARD_W / P.CARD_H;

		// calculate X'es and scale of a deck
		float interCardX;
		float tableCardStartX;

		// If five cards fit at 1.1 card widths, the row is centered. Example: width 1080 and card
		// width 100 give start (1080 - 550 + 110) / 2 = 320 and centers 320, 430 … 760. Otherwise
		// 13 centers are squeezed across the width.
		final float tableCardMaxInterval = 1.1f * tableCardW;

		if (tableCardMaxInterval * 5 < width) {
			interCardX = tableCardMaxInterval;
			tableCardStartX = (width - 5 * tableCardMaxInterval + interCardX) / 2;
		} else {
			interCardX = (width - tableCardMaxInterval) / 12.0f;
			tableCardStartX = tableCardMaxInterval / 2;
		}

		for (int i = 0; i < 13; i++)
			tableCardCenterX[i] = (int) (tableCardStartX + interCardX * i);

		// The pack sits one card width from the right edge.
		packCenterX = width - tableCardW;
		packCenterY = opposeZoneH + tableZoneH / 2 + 2 * tableCardH;

		tableScale = (float) tableCardH / (float) playerCardH;
		Log.d("app", "tableZoneY = " + tableZoneY + ", tableZoneH = "
				+ tableZoneH + ", tableCardH = " + tableCardH
				+ ", tableCardW = " + tableCardW);
		Log.d("app", "tableCardCenterY = " + tableCardCenterY);
		Log.d("app", "tableCardCenterX = " + Tools.sarray(tableCardCenterX));

		// paints
		betPaint.setStyle(Paint.Style.FILL);
		betPaint.setTextSize(25);
		betPaint.setAntiAlias(true);
		betPaint.setTypeface(Typeface.DEFAULT);
		betPaint.setTextAlign(Paint.Align.CENTER);
		betPaint.setColor(Color.WHITE);

		potPaint.setStyle(Paint.Style.FILL);
		potPaint.setTextSize(25);
		potPaint.setAntiAlias(true);
		potPaint.setTypeface(Typeface.DEFAULT);
		potPaint.setTextAlign(Paint.Align.CENTER);
		potPaint.setColor(Color.WHITE);

		playerStatePaint.setStyle(Paint.Style.FILL);
		playerStatePaint.setTextSize(30);
		playerStatePaint.setAntiAlias(true);
		playerStatePaint.setTypeface(Typeface.DEFAULT_BOLD);
		playerStatePaint.setTextAlign(Paint.Align.CENTER);
		playerStatePaint.setColor(Color.YELLOW);
		playerStatePaint.setStrokeWidth(3);

		// buttons
		buttonEnabled = new boolean[Gfx.BUTTON_COUNT];
		Arrays.fill(buttonEnabled, false);

		buttonCenterX = new float[Gfx.BUTTON_COUNT];
		buttonCenterY = new float[Gfx.BUTTON_COUNT];
		buttonA = new float[Gfx.BUTTON_COUNT];

		winnerCards = new int[TableData.CARDS_COUNT];

		winHandsPaint = new Paint();
		winHandsPaint.setStyle(Paint.Style.FILL);
		winHandsPaint.setTextSize(70);
		winHandsPaint.setAntiAlias(true);
		winHandsPaint.setTypeface(Typeface.DEFAULT);
		winHandsPaint.setTextAlign(Paint.Align.CENTER);
		winHandsPaint.setColor(Color.WHITE);

		// strings from resources
		gameUiBet = context.getString(R.string.poker_game_ui_bet);
		gameUiPot = context.getString(R.string.poker_game_ui_pot);
		gameUiWins = context.getString(R.string.poker_game_ui_wins);

		// Maps a button index to a layout slot. Buttons 1 and 2 share slot 1, and 3 and 4 share
		// slot 2, so each pair is drawn at the same spot.
		buttonFixedPlaces = new int[Gfx.BUTTON_COUNT];
		buttonFixedPlaces[0] = 0;
		buttonFixedPlaces[1] = 1;
		buttonFixedPlaces[2] = 1;
		buttonFixedPlaces[3] = 2;
		buttonFixedPlaces[4] = 2;

		// The field initializer of maxButtonFixedPlace has already run here, so it starts at 0 and
		// ends at 2.
		for (int i = 0; i < buttonFixedPlaces.length; i++)
			if (maxButtonFixedPlace < buttonFixedPlaces[i])
				maxButtonFixedPlace = buttonFixedPlaces[i];

		// initialize backing
		backing.init(context);
	}

	public Context getContext() {
		return context;
	}

	/***
	 * Set gfx
	 * 
	 * @param gfx
	 *            Gfx object with all gfx data for game
	 */
	public void setGfx(Gfx gfx) {
		// Must follow setTableData, since it reads table.playersCount and placesTranslator. The
		// own balloon sits at the bottom center, left of the chat button. Opponents' balloons sit
		// at the top of their column, opposeZoneW wide.
		this.gfx = gfx;
		playerMsgs = new BalloonChatMessage[table.playersCount];
		for (int i = 0; i < table.playersCount; i++)
			playerMsgs[i] = new BalloonChatMessage(i > 0 ? opposeZoneCenterX[placesTranslator[i]]
					: (width - CHAT_BUTTON_SIDE_PX) / 2, i > 0 ? 0 : height, i > 0 ? opposeZoneW
					: width - CHAT_BUTTON_SIDE_PX, i > 0 ? 14 : 16, i == 0,
					gfx.rBalloonPadding, gfx.npdBalloon);

		backing.setEnabled(gfx.useBacking);
	}

	/***
	 * Set the table data
	 * 
	 * @param tableData
	 *            table data
	 */
	public void setTableData(TableData tableData) {
		Log.d("app", "setTableData(" + tableData + ")");

		table = tableData;
		// table and player card data size
		playerCardX = new int[TableData.PLAYER_HAND_COUNT];
		playerCardY = new int[TableData.PLAYER_HAND_COUNT];
		playerCardOrder = new int[TableData.PLAYER_HAND_COUNT]; // order of
		playerCardImage = new Bitmap[TableData.PLAYER_HAND_COUNT];
		Arrays.fill(playerCardImage, null);

		// placesTranslator maps an opponent's place to one of the three top columns. Two players
		// use the middle column, three use the left and right, and four use all three. Only 2, 3
		// and 4 players are mapped. Entry 0 is never looked up, because every lookup is guarded by
		// place > 0.
		if (table.playersCount == 2) {
			// 1 vs 1
			placesTranslator = new int[2];
			placesTranslator[0] = 0;
			placesTranslator[1] = 1; // opponent at the top center
		} else if (table.playersCount == 3) {
			// this we will have user 1 in the top left and user 2 in the top
			// right
			placesTranslator = new int[3];
			placesTranslator[0] = 0;
			placesTranslator[1] = 0;
			placesTranslator[2] = 2; // user two will be at the top right
		} else if (table.playersCount == 4) {
			placesTranslator = new int[4];
			placesTranslator[0] = 0;
			placesTranslator[1] = 0;
			placesTranslator[2] = 1;
			placesTranslator[3] = 2;
		}

		// init user pics
		userpics = new Bitmap[table.playersCount];
		Arrays.fill(userpics, null);

		// set titles
		userTitles = new Bitmap[table.playersCount];
		Arrays.fill(userTitles, null);

		// init cups
		placeCups = new int[table.playersCount];
		Arrays.fill(placeCups, -2);

		// cupImages holds bitmaps for cups to prevent constant decoding
		cupImages = new Bitmap[ru.telbemex.venturesomeclub.P.ACHIEVEMENTS_IMAGE.length];
		Arrays.fill(cupImages, null);

		// buttons
		Arrays.fill(buttonEnabled, false);

		// initialize for a new board
		{
			placeCash = new BigDecimal[table.playersCount];
			Arrays.fill(placeCash, null);

			placeBets = new BigDecimal[table.playersCount];
			Arrays.fill(placeBets, null);

			prizes = new BigDecimal[table.playersCount];
			Arrays.fill(prizes, null);

			// -2 marks an empty entry. 52 entries hold every card code.
			Arrays.fill(winnerCards, TableData.EMPTY);
			winnerCardsCount = 0;

			// initialize annotations
			instantAnnotations = new String[table.playersCount];
			Arrays.fill(instantAnnotations, null);
		}
	}

	/**
	 * Sets a place and it's cup
	 * 
	 * @param placeNum
	 * @param cup
	 */
	public void setPlaceCup(int placeNum, int cup) {
		// A place out of range is silently ignored.
		try {
			placeCups[placeNum] = cup;
		} catch (Exception e) {
		}
	}

	/**
	 * Get cup image by it's number
	 * 
	 * @param achievementId
	 * @return
	 */
	Bitmap getCup(int achievementId) {
		// Only ids 4 through 6 give a bitmap. Any other id returns null, and so does a failed
		// decode.
		if (achievementId < 4 || achievementId > 6)
			return null;

		try {
			if (cupImages[achievementId] == null) {
				// prepare the cup bitmap
				final Resources res = App.inst().getResources();
				// The cup is 144/128 of the userpic side. Paired with the 8/128 offset in
				// paintOppose, a 128 px userpic gets a 144 px cup overhanging 8 px on each side.
				final int cupSide = getUserpicSide() * 144 / 128;
				cupImages[achievementId] = Bitmap.createScaledBitmap(
						BitmapFactory
								.decodeResource(res,
										ru.telbemex.venturesomeclub.P.ACHIEVEMENTS_IMAGE[achievementId]),
						cupSide, cupSide, true);
			}

			return cupImages[achievementId];
		} catch (Exception e) {
		}

		return null;
	}

	/***
	 * Set the user id for a player in the position place. Must be called for
	 * all players if they are to be shown on screen.
	 * 
	 * @param place
	 *            serial number of a player; we need to know whether he's
	 *            right/left or us
	 * @param id
	 *            the id we want to put to his serial place
	 */
	public void setId(int place, String id) {
		// A null id removes the first id mapped to this place. A non-null id is inserted or moved
		// to this place. Any other id already mapped to the same place is kept.
		if (id == null) {
			Map.Entry<String, Integer> esi;
			Iterator<Map.Entry<String, Integer>> iSearchHashMap = hmUserIds
					.entrySet().iterator();

			while (iSearchHashMap.hasNext()) {
				esi = iSearchHashMap.next();

				if (esi.getValue() == place) {
					// remove the found place
					hmUserIds.remove(esi.getKey());
					break;
				}
			}
		} else {
			// insert or replace
			hmUserIds.put(id, place);
		}
	}

	/***
	 * Return place number from the id
	 * 
	 * @param id
	 *            any id
	 * @return player's place number in the game or -1 if id is not found
	 */
	public int placeById(String id) {
		if (hmUserIds.containsKey(id))
			return hmUserIds.get(id);

		return -1;
	}

	/***
	 * Get user's pic size
	 * 
	 * @return max user pic side in pixels according to display size
	 */
	public int getUserpicSide() {
		// Needs gfx, so it cannot be used before setGfx. The side is 60% of the second size
		// component at opposeScale.
		return (int) (gfx.getPixelSize(opposeScale)[1] * .6F);
	}

	/***
	 * Sets the user's picture for a place
	 * 
	 * @param place
	 *            player's place
	 * @param userpic
	 *            user's pic; null to remove
	 */
	public void setUserpic(int place, Bitmap userpic) {
		// The unscaled picture is stored first, so a failed scale still shows it. A null picture
		// clears the place, and an out-of-range place is ignored.
		try {
			userpics[place] = userpic;

			try {
				final int h = getUserpicSide();
				// Scaled to the userpic side in height, keeping the aspect ratio. Example: 200x100
				// with h = 60 gives w = 120.
				final int w = (userpic.getWidth() * h) / userpic.getHeight();
				userpics[place] = Bitmap.createScaledBitmap(userpic, w, h, true);
			} catch (Exception e) {
				Log.d("app", Log.getStackTraceString(e));
			}
		} catch (Exception e) {
		}
	}

	/***
	 * Set the user name in the place
	 * 
	 * @param place
	 *            player's place
	 * @param title
	 *            player's title
	 */
	public void setUserTitle(int place, String title) {
		try {
			userTitles[place] = null;

			final Paint tpnt = new Paint();
			tpnt.setStyle(Paint.Style.FILL);
			tpnt.setTextSize(30);
			tpnt.setAntiAlias(true);
			tpnt.setTypeface(Typeface.DEFAULT);
			tpnt.setTextAlign(Paint.Align.CENTER);
			tpnt.setColor(Color.WHITE);

			final Paint spnt = new Paint();
			spnt.setStyle(Paint.Style.STROKE);
			spnt.setTextSize(30);
			spnt.setAntiAlias(true);
			spnt.setTypeface(Typeface.DEFAULT);
			spnt.setTextAlign(Paint.Align.CENTER);
			spnt.setColor(Color.BLACK);
			spnt.setStrokeWidth(3);

			// The bitmap is sized to the stroked text: measured width by ascent + descent + 2 px,
			// with the baseline at the rounded ascent. An empty or null title makes bitmap
			// creation throw. The exception is swallowed and the title stays null.
			final int stw = (int) (spnt.measureText(title) + .5F);
			final float sbl = (int) -spnt.ascent() + .5F;
			final int sth = (int) (spnt.descent() + sbl + .5F) + 2;

			// create a bitmap as wide as maximum size
			final Bitmap bm = Bitmap.createBitmap(stw, sth, Bitmap.Config.ARGB_4444);
			final int bmw2 = bm.getWidth() / 2;
			final Canvas bmc = new Canvas(bm);
			bmc.drawColor(0);

			// draw border and text
			bmc.drawText(title, bmw2, sbl, spnt);
			bmc.drawText(title, bmw2, sbl, tpnt);

			// cut the centered bitmap with the title
			userTitles[place] = Bitmap.createBitmap(bm);
		} catch (Exception e) {
		}
	}

	/***
	 * Show annotations for instants
	 * 
	 * @param place
	 *            player's place
	 * @param ann
	 *            annotation's code
	 */
	public void setAnnotationInstant(int place, int ann) {
		instantAnnotations[place] = getInstantAnnotationText(ann);

		// 6 marks the dealer
		if (ann == Gfx.ANNOTATION_DEALER)
			dealerPlace = place;
	}

	/*** Clears the instant annotations for all players */
	public void cleanInstantAnnotations() {
		for (int i = 0; i < table.playersCount; i++)
			instantAnnotations[i] = null;
	}

	/**
	 * Codes 5 and 6 and any unlisted code give an empty string, not null, so the slot is still
	 * drawn as empty text.
	 */
	private String getInstantAnnotationText(int annId) {
		switch (annId) {
		case Gfx.ANNOTATION_FOLD:
			return context.getString(R.string.poker_annotation_instant_fold);
		case Gfx.ANNOTATION_CHECK:
			return context.getString(R.string.poker_annotation_instant_check);
		case Gfx.ANNOTATION_CALL:
			return context.getString(R.string.poker_annotation_instant_call);
		case Gfx.ANNOTATION_BET:
			return context.getString(R.string.poker_annotation_instant_bet);
		case Gfx.ANNOTATION_RAISE:
			return context.getString(R.string.poker_annotation_instant_raise);
		case Gfx.ANNOTATION_BIG_BLIND:
			return context.getString(R.string.poker_annotation_instant_big_blind);
		case Gfx.ANNOTATION_SMALL_BLIND:
			return context.getString(R.string.poker_annotation_instant_small_blind);
		}

		return "";
	}

	int maxButtonFixedPlace = 0;

	private int[] buttonFixedPlaces;

	/***
	 * Show annotation over a player
	 * 
	 * @param place
	 *            player's serial number in the game; -1 for center screen
	 * @param ann
	 *            annotation_ code
	 * @param duration
	 *            duration to show in ms
	 */
	public void setAnnotation(int place, int ann, int duration) {
		// get center coords for an annotation and return
		int ppx, ppy;
		final float scale;

		// A negative place centers the annotation on the screen.
		if (place < 0) {
			ppx = width / 2;
			ppy = height / 2;
		} else {
			int uph2 = 0;

			if ((place > 0) && (userpics[place] != null))
				uph2 = userpics[place].getHeight() / 2;

			// push it over a progress bar
			if ((timeoutPlace > 0) && (timeoutPlace == place))
				uph2 += gfx.timeoutProgressH[1];

			final int ann2w = gfx.annotations[ann].getWidth() / 2;
			final int ann2h = gfx.annotations[ann].getHeight() / 2;

			// for oppose start to screen top and under user pic
			if (place > 0) {
				ppx = opposeZoneCenterX[placesTranslator[place]];
			} else {
				// Own annotation: the first card's center plus half a scaled card width.
				ppx = playerCardX[0]
						+ (int) (gfx.getPixelSize(1.0f)[0] * playerCardScale / 2.0f);
			}

			if (place > 0) {
				ppy = opposeZoneCenterY + uph2 + 2
						+ (int) (gfx.annotations[ann].getHeight() / 1.2F);
			} else {
				ppy = playerBaseY;
			}

			// check for borders; annotation 11 stays centered on the player
			if (ann != Gfx.ANNOTATION_WINNER) {
				if (ppx < ann2w)
					ppx = ann2w;

				if (ppx > width - ann2w)
					ppx = width - ann2w;

				if (ppy < ann2h)
					ppy = ann2h;

				if (ppy > height - ann2h)
					ppy = height - ann2h;
			} else {
				ppy = place > 0 ? opposeZoneCenterY : playerBaseY;
			}

		}
		
		scale = 1;

		// add annotation and return
		annotations.addAnnotation(gfx.annotations[ann], ppx, ppy, scale,
				duration, place);
	}

	/***
	 * Calculate player's cards' coords
	 */
	public void calcPlayerCardsX() {
		// Always lays out two own cards. Requires gfx, which is read without a null check below.
		float xfirst, xincrement;
		int pCardsNum = TableData.PLAYER_HAND_COUNT;

		// If both cards fit beside the chat button, the pair is centered on the full width.
		// Example: width 1080 and card width 341 give a first center of (1080 - 682 + 341) / 2 =
		// 369.
		if (width - CHAT_BUTTON_SIDE_PX >= playerCardW * pCardsNum) {
			// place player cards in the center
			xfirst = (width - playerCardW * pCardsNum + playerCardW) / 2;
			xincrement = playerCardW * 1.1f;
		} else {
			xfirst = playerCardW / 2;

			if (pCardsNum > 1)
				xincrement = (width - CHAT_BUTTON_SIDE_PX - playerCardW)
						/ (pCardsNum - 1);
			else
				xincrement = playerCardW;
		}

		// Spacing is scaled because the cards are drawn at playerCardScale. Example: 375 * 0.8 =
		// 300, so the second center is 669.
		xincrement *= playerCardScale;

		for (int i = 0; i < pCardsNum; i++) {
			playerCardX[i] = (int) xfirst;
			playerCardY[i] = playerBaseY;
			xfirst += xincrement;

			if (gfx != null)
				playerCardImage[i] = gfx.getCard(table.playersCards[0][i]);

			playerCardOrder[i] = i;
		}

		// Backing behind own cards and text. It starts half a card left of the first center, its
		// top is three text lines above the scaled card, and its right edge allows the wider of
		// 1.2 card widths and a long sample amount.
		playerRect = new Rect();
		playerRect.left = playerCardX[0] - playerCardW / 2;
		playerRect.top = (int) (playerBaseY - gfx.cardH * playerCardScale * 0.5F - pointsPnt
				.getTextSize() * 3.0F);
		playerRect.bottom = height + height/5;
		playerRect.right = playerCardX[pCardsNum - 1]
				+ Math.max(
						playerCardW * 6 / 5,
						(int) (pointsPnt.measureText("10000000000.00")));

		// place table cards halfway between the oppose zone and player zone
		tableCardCenterY = (playerRect.top + opposeZoneRect[0].bottom) / 2;
	}

	Rect playerRect;

	/***
	 * Starts a timeout for a player
	 * 
	 * @param toPlace
	 *            serial number for timeout
	 * @param toDuration
	 *            duration of a timeout
	 * @param receivedAt
	 *            local time when the timeout report was received
	 */
	public void initTimeout(int toPlace, long toDuration, long receivedAt) {
		// Time already spent since the report arrived is subtracted. Example: 15000 ms sent,
		// received 300 ms ago, leaves 14700 ms, so the deadline is now + 14700. If the report is
		// older than its duration, remains starts negative and no bar is drawn.
		timeoutPlace = toPlace;
		final long now = System.currentTimeMillis();
		timeoutDuration = toDuration - (now - receivedAt);
		timeoutTill = timeoutDuration + now;
	}

	/*** Clears the timeout */
	public void clearTimeout() {
		timeoutPlace = -1;
		timeoutDuration = 0;
		timeoutTill = 0;
	}

	/***
	 * Paint table itself
	 * 
	 * @param paintGfx
	 *            Gfx with all game images
	 * @param c
	 *            canvas to paint in
	 */
	public void paintTable(Gfx paintGfx, Canvas c) {
		if (paintGfx == null || paintGfx.table == null)
			return;

		paintGfx.mat.reset();
		paintGfx.mat.postTranslate(0, 0);
		paintGfx.pnt.setAlpha(255);
		c.drawBitmap(paintGfx.table, paintGfx.mat, paintGfx.pnt);
	}

	/***
	 * Advance table effects
	 * 
	 * @param delta
	 *            milliseconds passed
	 */
	public int process(long delta) {
		// process timer
		int cres;

		// blink the selection in 16 ms steps
		for (long dd = delta; dd > 0; dd -= 16) {
			cres = selectedAlpha + selectedAlphaDirection;

			if (cres < 0 || cres > 250)
				selectedAlphaDirection = -selectedAlphaDirection;

			selectedAlpha += selectedAlphaDirection;
		}

		int processed = 0;
		// process annotations
		processed += annotations.process(delta);
		// process animations
		processed += animations.process(delta);

		if (playerMsgs != null) {
			for (int i = 0; i < playerMsgs.length; i++)
				if (playerMsgs[i] != null)
					playerMsgs[i].process(delta);
		}

		return processed;
	}

	/***
	 * Checks whether a card is a win card or not
	 * 
	 * @param card
	 *            requested server code
	 * @return true if it's one of the winner cards; false else.
	 */
	private boolean isWinnerCard(int card) {
		for (int i = 0; i < winnerCardsCount; i++)
			if (winnerCards[i] == card)
				return true;

		return false;
	}

	/***
	 * Paints the table on a specified canvas
	 * 
	 * @param c
	 *            Canvas to paint on
	 */
	public void paint(Canvas c) {
		if ((gfx == null) || (table == null))
			return;

		// Order matters, since later draws cover earlier ones. Cards in flight pass over opponent
		// cards and the table backing, but under the opponent userpics and text and under the
		// table and own cards.
		paintTable(gfx, c);
		paintDeck(gfx, c);

		final float[] wh = gfx.getPixelSize(1.0f);

		// draw oppose cards beneath backing
		for (int i = 1; i < table.playersCount; i++)
			paintOpposeCards(c, i);

		// draw backing behind cards for visibility
		if (table.tableCadrdCount > 0) {
			// The backing spans from the first to the last dealt table card, 0.7 card width past
			// each end and 0.6 card height above and below the center line.
			backing.draw(c,
					tableCardCenterX[0] - 7 * tableCardW / 10,
					(int) tableCardCenterY - 6 * tableCardH / 10,
					tableCardCenterX[table.tableCadrdCount - 1] + 7
							* tableCardW / 10, (int) tableCardCenterY + 6
							* tableCardH / 10);
		}

		animations.paint(c);

		for (int i = 1; i < table.playersCount; i++)
			paintOppose(c, i);

		//########################
		// table cards first
		//########################
		final int[] tableCards = table.tableCards;

		if (table.tableCadrdCount > 0) {
			// draw table cards
			for (int i = 0; i < table.tableCadrdCount; i++)
				if (tableCards[i] != TableData.EMPTY) {
					final Bitmap card = gfx.getCard(tableCards[i]);

					if (null != card)
						gfx.paintCard(
								card,
								c,
								tableCardCenterX[i],
								tableCardCenterY,
								0.0f,
								0.0f,
								tableScale,
								(winnerCardsCount == 0 || isWinnerCard(tableCards[i])) ? 255
										: 128);
				}
		}

		//########################
		// ourselves
		//########################
		// draw backing for player cards
		if (table.playersCardsCount[0] > 0) {
			backing.draw(c, playerRect);

			// draw our cards themselves
			for (int j = 0; j < table.playersCardsCount[0]; j++)
				if (table.playersCards[0][j] >= 0) {
					// playerCardOrder maps a dealt index to a drawing slot. calcPlayerCardsX sets
					// it to identity.
					final int slot = playerCardOrder[j];

					// paint selected if necessary
					if (slot == selectedPlayerCardNum)
						gfx.paintSelected(c, playerCardX[slot],
								playerCardY[slot], 0.0f, playerCardScale, 255);

					gfx.paintCard(playerCardImage[slot],
							c,
							playerCardX[slot],
							playerCardY[slot],
							0.0f,
							0.0f,
							playerCardScale,
							(winnerCardsCount == 0 || isWinnerCard(table.playersCards[0][j])) ? 255
									: 128);

				}
		}

		final float y0;

		// Own money text: in portrait it goes 1.2 scaled card heights above the base, in landscape
		// to the right of the cards.
		if (isPortrait)
			y0 = playerBaseY - gfx.cardH * playerCardScale * 1.2f;
		else
			y0 = playerBaseY - gfx.cardH * playerCardScale * .5f;

		final float xPoints;

		if (isPortrait)
			xPoints = playerCardX[0] + wh[0] / 2.0f * playerCardScale;
		else
			xPoints = (float) (playerCardX[0] + wh[0] * 2.4
					* playerCardScale);

		final int playerPlace = 0;

		float y;

		if (placeCash[playerPlace] != null) {
			// first draw income
			pointsPnt.setColor(colorPoints);
			y = y0;
			c.drawText(
					placeCash[playerPlace].setScale(2, BigDecimal.ROUND_DOWN)
							.toString() + "$", xPoints, y, pointsPnt);
		}

		if ((placeBets[playerPlace] != null)
				&& (BigDecimal.ZERO.compareTo(placeBets[playerPlace]) != 0)) {
			// bet is painted above cash
			pointsPnt.setColor(colorPoints);
			// Bet one line above cash, prize two lines above.
			y = y0 - pointsPnt.getTextSize();

			c.drawText(
					gameUiBet
							+ ": "
							+ placeBets[playerPlace].setScale(2,
									BigDecimal.ROUND_DOWN).toString() + "$",
					xPoints, y, pointsPnt);
		}

		if (prizes[playerPlace] != null) {
			// paint prize
			pointsPnt.setColor(colorPoints);
			y = y0 - pointsPnt.getTextSize() * 2;

			c.drawText(
					gameUiWins
							+ ": "
							+ prizes[playerPlace].setScale(2,
									BigDecimal.ROUND_DOWN).toString() + "$",
					xPoints, y, pointsPnt);
		}

		if (instantAnnotations[playerPlace] != null) {
			// draw non-message annotation
			y = playerBaseY - gfx.cardH * playerCardScale / 1.8f;

			playerStatePaint.setColor(Color.BLACK);
			playerStatePaint.setStyle(Paint.Style.STROKE);
			c.drawText(instantAnnotations[playerPlace],
					playerCardX[0] + wh[0] / 2.0f * playerCardScale, y,
					playerStatePaint);

			playerStatePaint.setColor(Color.YELLOW);
			playerStatePaint.setStyle(Paint.Style.FILL);
			c.drawText(instantAnnotations[playerPlace],
					playerCardX[0] + wh[0] / 2.0f * playerCardScale, y,
					playerStatePaint);
		}

		if (winHands.size() > 0) {
			int i = 0;

			for (String hvTitle : winHands) {
				// Winning hand titles are stacked one per line below the table cards.
				c.drawText(hvTitle, width / 2, tableZoneY
						+ gfx.cardH * tableScale * 1.7f + i
						* winHandsPaint.getTextSize(), winHandsPaint);
				i++;
			}
		}

		if (dealerPlace > -1) {
			final float x;
			final float y1;

			if (dealerPlace == 0) {
				x = xPoints
						- (isPortrait ? gfx.cardW2 * playerCardScale * 1.2f
								: gfx.cardW2 * playerCardScale / 2.0f);
			} else {
				x = opposeZoneCenterX[placesTranslator[dealerPlace]]
						+ gfx.cardW2 * opposeScale * 1.6f;
			}

			if (dealerPlace == 0) {
				y1 = playerBaseY
						- (isPortrait ? gfx.cardH2 * playerCardScale * 1.2f
								: -gfx.cardH2 * playerCardScale);
			} else {
				y1 = opposeZoneCenterY + gfx.cardH2 * opposeScale * 1.2f;
			}

			gfx.paintDealer(c, x, y1);
		}

		// paint effects
		annotations.paint(c);

		// paint player messages
		if (playerMsgs != null)
			for (final BalloonChatMessage bcm : playerMsgs)
				if (bcm != null)
					bcm.paint(c);

		//######################
		// timeout
		//######################

		if (timeoutPlace > -1) {
			// The bar stops drawing once the deadline passes, even though timeoutPlace stays set
			// until clearTimeout.
			final long remains = timeoutTill - System.currentTimeMillis();

			if (remains > 0) {
				int pbx, pby;

				if (timeoutPlace > 0) {
					pbx = opposeZoneCenterX[placesTranslator[timeoutPlace]];
				} else {
					pbx = (width - CHAT_BUTTON_SIDE_PX) / 2;
				}

				if (timeoutPlace > 0) {
					pby = opposeZoneCenterY + gfx.timeoutProgressH[1] * 12 / 20;

					if (userpics[timeoutPlace] != null)
						pby += userpics[timeoutPlace].getHeight() / 2;
				} else {
					pby = height - gfx.timeoutProgressH[1] * 11 / 10;
				}

				gfx.paintProgressBar(
						timeoutDuration - remains,
						timeoutDuration,
						timeoutPlace, pbx, pby, c);
			}
		}

		//######################
		// draw chat default button
		//######################
		if (CHAT_BUTTON_SIDE_PX > 0) {
			gfx.dChatDefBtn.setBounds(
					width - CHAT_BUTTON_SIDE_PX,
					height - CHAT_BUTTON_SIDE_PX,
					width,
					height);
			gfx.dChatDefBtn.draw(c);
		}

		//######################
		// der' buttons
		//######################

		// draw buttons
		for (int i = 0; i < Gfx.BUTTON_COUNT; i++)
			if (buttonEnabled[i])
				gfx.paintButton(c, i, buttonCenterX[i], buttonCenterY[i],
						buttonA[i]);
	}

	/***
	 * Paint deck and pot
	 * 
	 * @param gfx
	 *            gfx with images
	 * @param c
	 *            canvas to paint in
	 */
	private void paintDeck(Gfx gfx, Canvas c) {
		// One card is drawn for every 6 left in the pack, with at least one drawn when more than
		// one remains. Examples: 47 gives 7, 5 gives 1, 1 or 0 give 0. Each card is shifted 1 px
		// left and 2 px up, so the last one drawn is the top of the stack.
		int cardsPaint = table.packCardsCount / 6;

		if (cardsPaint < 1)
			if (table.packCardsCount > 1)
				cardsPaint = 1;

		float pcx = packCenterX;
		float pcy = packCenterY;

		for (int i = 0; i < cardsPaint; i++) {
			pcx -= 1.0f;
			pcy -= 2.0f;
			gfx.paintCard(null, c, pcx, pcy, (float) Math.PI / 2, 0.0f,
					tableScale, 255);
		}

		final Rect bounds = new Rect();

		if (currentPot != null) {
			// The pot text sits at 85% of the top card's y. The bet text goes one line above it.
			pcy = (float) (pcy * 0.85);
			final String cnt = gameUiPot + ": "
					+ currentPot.setScale(2, BigDecimal.ROUND_DOWN).toString()
					+ "$";

			potPaint.getTextBounds(cnt, 0, cnt.length(), bounds);
			c.drawText(cnt, pcx, pcy, potPaint);
		}

		// bet is painted above the pot
		if (currentBet != null) {
			pcy -= potPaint.getTextSize();
			final String cnt = gameUiBet + ": "
					+ currentBet.setScale(2, BigDecimal.ROUND_DOWN).toString()
					+ "$";

			c.drawText(cnt, pcx, pcy, betPaint);
		}
	}

	/**
	 * Cards spread to fill opposeZoneW, with spacing capped at opposeMaxInterval, and the group is
	 * centered on the column. Example: card width 60, zone 288, cap 20, two cards. The spacing
	 * would be 228, so it is capped at 20. firstX is center - (60 + 20) / 2 + 30 = center - 10, so
	 * the cards sit at center ± 10. A single card sits at the center.
	 */
	private float getOpposeCardXPosition(int place, int cardNum) {
		int iw = opposeMaxInterval;

		final int cardsCount = table.playersCardsCount[place];

		if (cardsCount > 1) {
			iw = (opposeZoneW - opposeCardW) / (cardsCount - 1);

			if (iw > opposeMaxInterval)
				iw = opposeMaxInterval;
		}

		final int firstX = opposeZoneCenterX[placesTranslator[place]]
				- (opposeCardW + (cardsCount - 1) * iw) / 2 + opposeCardW / 2;

		return (cardNum * iw + firstX);
	}

	void paintOpposeCards(Canvas c, int place) {
		final int i = place - 1, // we don't have ourselves in oppose draw
				cardsCount = table.playersCardsCount[place];

		//########################
		// show cards back draw it first because it is the smallest
		//########################

		backing.draw(c, opposeZoneRect[placesTranslator[place]]);

		if (selectedPlayerNum == place) {
			for (int j = 0; j < cardsCount; j++)
				if (table.playersCards[place][j] >= -1)// paint only user's cards
					gfx.paintSelected(c, getOpposeCardXPosition(place, j),
							opposeZoneCenterY, 0, opposeScale, selectedAlpha);
		}

		for (int j = 0; j < cardsCount; j++) {
			final int opposeCard = table.playersCards[place][j];

			if (opposeCard >= -1) {
				final int alpha = ((winnerCardsCount == 0) || isWinnerCard(opposeCard)) ? 255
						: 128;

				final Bitmap card = gfx.getCard(opposeCard);
				gfx.paintCard(card, c, getOpposeCardXPosition(place, j),
						opposeZoneCenterY, 0, 0, opposeScale, alpha);
			}
		}
	}

	void paintOppose(Canvas c, int place) {
		final int i = place - 1, // we don't have ourselves in oppose draw
				cardsCount = table.playersCardsCount[place];
		int titleY = opposeZoneCenterY;

		//########################
		// show userpic
		//########################
		if (userpics[place] != null) {
			// titleY moves to the userpic top so the title sits above the picture.
			final int uph2 = userpics[place].getHeight() / 2;
			titleY -= uph2;

			gfx.mat.reset();
			gfx.mat.postTranslate(opposeZoneCenterX[placesTranslator[place]]
					- userpics[place].getWidth() / 2, titleY);
			gfx.pnt.setAlpha(255);
			c.drawBitmap(userpics[place], gfx.mat, gfx.pnt);
		}

		try {
			final Bitmap bCup = getCup(placeCups[place]);

			if (bCup != null) {
				final int cupOfs = getUserpicSide() * 8 / 128;
				gfx.mat.reset();
				gfx.mat.postTranslate(
						opposeZoneCenterX[placesTranslator[place]]
								- getUserpicSide() / 2 - cupOfs, titleY - cupOfs);
				c.drawBitmap(bCup, gfx.mat, gfx.pnt);
			}
		} catch (Exception e) {
			Log.d("app", Log.getStackTraceString(e));
		}

		//########################
		// show title
		//########################
		if (userTitles[place] != null) {
			gfx.mat.reset();
			gfx.mat.postTranslate(
					opposeZoneCenterX[placesTranslator[place]]
							- userTitles[place].getWidth() / 2, titleY
							- userTitles[place].getHeight());
			gfx.pnt.setAlpha(255);
			c.drawBitmap(userTitles[place], gfx.mat, gfx.pnt);
		}

		// draw points for money left instead

		if (placeCash[place] != null) {
			// first draw income
			pointsPnt.setColor(colorPoints);
			// Cash sits at 1.15 times the bottom of the scaled card, and the bet one text line
			// lower.
			final float y = (opposeZoneCenterY + gfx.cardH * opposeScale / 2) * 1.15F;
			c.drawText(
					placeCash[place].setScale(2, BigDecimal.ROUND_DOWN)
							.toString() + "$",
					opposeZoneCenterX[placesTranslator[place]], y, pointsPnt);
		}

		if ((placeBets[place] != null)
				&& (BigDecimal.ZERO.compareTo(placeBets[place]) != 0)) {
			// bet should always be painted lower than cash
			pointsPnt.setColor(colorPoints);
			final float y = (opposeZoneCenterY + gfx.cardH
					* opposeScale / 2 + pointsPnt.getTextSize()) * 1.15F;
			c.drawText(
					gameUiBet
							+ ": "
							+ placeBets[place].setScale(2,
									BigDecimal.ROUND_DOWN).toString() + "$",
					opposeZoneCenterX[placesTranslator[place]], y, pointsPnt);
		}

		if (prizes[place] != null) {
			pointsPnt.setColor(colorPoints);
			// The prize goes one text line below the bet.
			final float y = (opposeZoneCenterY + gfx.cardH
					* opposeScale / 2 + pointsPnt.getTextSize() * 2) * 1.15F;

			c.drawText(
					gameUiWins
							+ ": "
							+ prizes[place].setScale(2, BigDecimal.ROUND_DOWN)
									.toString() + "$",
					opposeZoneCenterX[placesTranslator[place]], y, pointsPnt);
		}

		final String annotation = instantAnnotations[place];

		if (annotation != null) {
			final float y = opposeZoneCenterY + playerStatePaint.getTextSize()
					* 1.1f;

			playerStatePaint.setColor(Color.BLACK);
			playerStatePaint.setStyle(Paint.Style.STROKE);
			c.drawText(annotation, opposeZoneCenterX[placesTranslator[place]],
					y, playerStatePaint);

			playerStatePaint.setColor(Color.YELLOW);
			playerStatePaint.setStyle(Paint.Style.FILL);
			c.drawText(annotation, opposeZoneCenterX[placesTranslator[place]],
					y, playerStatePaint);
		}
	}

	/***
	 * Flip an oppose card face up in its place
	 * 
	 * @param place
	 * @param cardPlace
	 * @param card
	 */
	public void animCardPlayerShow(int place, int cardPlace, Card card) {
		if (place == 0)
			return; // we don't need animCardPlayerShow for us

		try {
			final float x0, y0, scale0, angle0Y, angle0Z, x1, y1, scale1, angle1Y, angle1Z;

			// initial parameters for calculating
			angle0Y = (float) Math.PI; // first back then front
			angle0Z = 0;
			angle1Y = (float) Math.PI;
			angle1Z = 0;
			y0 = y1 = opposeZoneCenterY; // oppose cards are centered in y direction
			x0 = x1 = getOpposeCardXPosition(place, cardPlace);
			scale0 = scale1 = opposeScale;

			// Cards are passed to the animation as Tools.cardCard codes, the same codes that
			// table.playersCards and winnerCards hold.
			final int dstCard = Tools.cardCard(card.getSuit(), card.getRank());
			// add an animation
			animations.addAnim(x0, y0, scale0, angle0Y, angle0Z, x1, y1,
					scale1, angle1Y, angle1Z, 1000, 0, true, 0, gfx, dstCard,
					camacCardPlayerShow,
					new AbstractMap.SimpleEntry<Integer, Integer>(place, cardPlace));
		} catch (Exception e) {
		}
	}

	///////////////////////////////////////////////////////////////////
	//
	// Animation callbacks are here
	//
	///////////////////////////////////////////////////////////////////
	CardAnimationManager.AnimCallback camacCardPlayerShow = new CardAnimationManager.AnimCallback() {
		@Override
		public void animationStarted(CardAnimationManager.CardAnimation anim, Object param) {
			gfx.sound(Gfx.SOUND_DEAL);
		}

		@Override
		public void animationProgress(CardAnimationManager.CardAnimation anim, Object param,
				float pcompleted) {
			// Alpha is recomputed on every frame, so the dimming still applies if winners are set
			// while the card is flipping.
			anim.alpha = ((winnerCardsCount == 0) || isWinnerCard(anim.card)) ? 255
					: 128;
		}

		@Override
		public void animationEnd(CardAnimationManager.CardAnimation anim, Object param) {
			AbstractMap.SimpleEntry<Integer, Integer> params = (AbstractMap.SimpleEntry<Integer, Integer>) param;
			final int place = params.getKey();
			final int cardNum = params.getValue();

			// The revealed card reaches the table data only when the flip ends. Until then the old
			// slot value is kept.
			table.insertPlayerCard(place, anim.card, cardNum);
		}
	};

	/*** Reset animation delay */
	public void resetDelay(int delay) {
		curDelay = delay;
	}

	CardAnimationManager.AnimCallback cbAnimCardPackTableArrived = new CardAnimationManager.AnimCallback() {
		@Override
		public void animationStarted(CardAnimationManager.CardAnimation anim, Object param) {
			gfx.sound(Gfx.SOUND_DEAL);
		}

		@Override
		public void animationProgress(CardAnimationManager.CardAnimation anim, Object param,
				float pcompleted) {
		}

		@Override
		public void animationEnd(CardAnimationManager.CardAnimation anim, Object param) {
			int cardPos = (Integer) param;
			table.putCard(anim.card, cardPos);
		}
	};

	/***
	 * Show or animate a card which comes from the pack to the center of the table
	 * 
	 * @param cardPos
	 *            - position where the card should be shown after it arrived
	 * @param dstCardObj
	 *            - destination card
	 * @param order
	 *            - animation order
	 * @return - if animation was successful
	 */
	public boolean animCardPackTable(int cardPos, Card dstCardObj, int order) {
		// Only a position at or past the current table count is accepted, a card already on the
		// board is rejected, and so is an empty pack. The count is raised at once, so the next
		// call can target the next slot and the backing already covers this one. The card value
		// itself is written by putCard when the flight ends.
		if (cardPos >= table.tableCadrdCount) {
			// check whether we have this card on board
			final int dstCard = Tools.cardCard(dstCardObj.getSuit(),
					dstCardObj.getRank());

			for (int i = 0; i < TableData.TABLE_CARD_COUNT; i++)
				if (table.tableCards[i] == dstCard)
					return false;

			if (table.packCardsCount <= 0)
				return false;

			// initial parameters for calculating
			final float angle0Y, angle0Z, x1, y1, scale1, angle1Y, angle1Z;

			angle1Y = angle0Y = (float) Math.PI; // first back then front
			angle1Z = (float) Math.PI / 2;
			angle0Z = -(float) Math.PI / 2;

			// finish with table min and normal card width and small scale and
			// center of a card
			x1 = tableCardCenterX[cardPos];
			y1 = tableCardCenterY;
			scale1 = tableScale;

			int cardsPaint = table.packCardsCount / 6;

			if (cardsPaint < 1)
				if (table.packCardsCount > 1)
					cardsPaint = 1;

			// start from the top of the painted pack
			final float cx = packCenterX - cardsPaint * 2;
			final float cy = packCenterY - cardsPaint * 2;

			// try to add an animation
			table.tableCadrdCount++;
			animations.addAnim(cx, cy, tableScale, angle0Y, angle0Z, x1, y1,
					scale1, angle1Y, angle1Z, 700, curDelay, true, order, gfx,
					dstCard, cbAnimCardPackTableArrived, cardPos);

			table.packCardsCount--;
			// Each queued card starts 200 ms after the previous one. Call resetDelay to make the
			// next card start without waiting.
			curDelay += P.ANIMS.PACK_TO_TABLE_DELAY;

			return true;
		}

		return false;
	}

	CardAnimationManager.AnimCallback cbAnimCardPackPlayerArrived = new CardAnimationManager.AnimCallback() {

		@Override
		public void animationStarted(CardAnimationManager.CardAnimation anim, Object param) {
			gfx.sound(Gfx.SOUND_DEAL);
		}

		@Override
		public void animationProgress(CardAnimationManager.CardAnimation anim, Object param,
				float pcompleted) {
		}

		@Override
		public void animationEnd(CardAnimationManager.CardAnimation anim, Object param) {
			AbstractMap.SimpleEntry<Integer, Integer> se = (AbstractMap.SimpleEntry<Integer, Integer>) param;

			final int place = se.getKey();
			final int cardNum = se.getValue();
			table.insertPlayerCard(place, anim.card, cardNum);
			calcPlayerCardsX();
		}
	};

	/***
	 * Animates the player from card pack to his table position in specified
	 * delay
	 * 
	 * @param place
	 *            - place serial number to move to
	 * @param dstCard
	 *            - the card; null for a hidden card
	 * @param order
	 *            - animation order
	 */
	public void animCardPackPlayer(int place, Card dstCard, int order) {
		if (table.packCardsCount <= 0)
			return;

		float x1, y1, scale1, angle0Y, angle0Z, angle1Y;
		final AbstractMap.SimpleEntry<Integer, Integer> se;

		angle0Y = (float) Math.PI; // first back then front
		angle0Z = (float) Math.PI / 2;
		scale1 = place == 0 ? playerCardScale : opposeScale;
		angle1Y = place == 0 ? (float) Math.PI : 0;
		final float angle1Z = (float) Math.PI / 2;

		// initial parameters for calculating
		final float x0;
		final float y0;

		int cardsPaint = table.packCardsCount / 6;

		if (cardsPaint < 1)
			if (table.packCardsCount > 1)
				cardsPaint = 1;

		x0 = packCenterX - cardsPaint * 2;
		y0 = packCenterY - cardsPaint * 2;

		// The count is raised before the target is computed, so the new card's index is count - 1.
		// The card value is written only when the animation ends.
		table.playersCardsCount[place]++;
		x1 = place == 0 ? playerCardX[table.playersCardsCount[place] - 1]
				: getOpposeCardXPosition(place,
						table.playersCardsCount[place] - 1);
		y1 = place == 0 ? playerCardY[table.playersCardsCount[place] - 1]
				: opposeZoneCenterY;

		final int dstCardI = dstCard == null ? -1 : Tools.cardCard(
				dstCard.getSuit(), dstCard.getRank());

		se = new AbstractMap.SimpleEntry<Integer, Integer>(place,
				table.playersCardsCount[place] - 1);

		// add animation
		animations.addAnim(x0, y0, tableScale, angle0Y, angle0Z, x1,
				y1, scale1, angle1Y, angle1Z, P.ANIMS.PACK_TO_PLAYER, curDelay, true, order, gfx,
				dstCardI, cbAnimCardPackPlayerArrived, se);

		table.packCardsCount--;
		// Own card positions are recomputed now and again on arrival, so the flight target and the
		// final slot agree.
		calcPlayerCardsX();
		curDelay += P.ANIMS.PACK_TO_PLAYER_DELAY;
	}

	/*** Initializes players for a new table */
	public void initTable() {
		table.initTableData();
		placeCash = new BigDecimal[table.playersCount];
		Arrays.fill(placeCash, null);
	}

	/***
	 * Reset information about last game, resets table placement
	 * 
	 */
	public void initNewRound() {
		// Clears all per-round money, winner and annotation state. dealerPlace -1 hides the dealer
		// mark.
		table.initTableData();
		placeCash = new BigDecimal[table.playersCount];
		Arrays.fill(placeCash, null);

		placeBets = new BigDecimal[table.playersCount];
		Arrays.fill(placeBets, null);

		prizes = new BigDecimal[table.playersCount];
		Arrays.fill(prizes, null);

		Arrays.fill(winnerCards, TableData.EMPTY);
		winnerCardsCount = 0;
		winHands.clear();

		// initialize annotations
		cleanInstantAnnotations();

		// clear dealer
		dealerPlace = -1;
	}

	/***
	 * Set prize for a player at the moment of game completion
	 * 
	 * @param place
	 *            player's place in the game
	 * @param prize
	 *            his prize
	 */
	public void setPlayersPrize(int place, BigDecimal prize) {
		prizes[place] = prize;
	}

	private String getHandValueTitle(HandValueType handValueType) {
		return (handValueType == HandValueType.HIGH_CARD) ? context
				.getString(R.string.poker_hand_value_high_hard)
				: (handValueType == HandValueType.ONE_PAIR) ? context
						.getString(R.string.poker_hand_value_one_pair)
						: (handValueType == HandValueType.TWO_PAIRS) ? context
								.getString(R.string.poker_hand_value_two_pairs)
								: (handValueType == HandValueType.THREE_OF_A_KIND) ? context
										.getString(R.string.poker_hand_value_three_of_a_kind)
										: (handValueType == HandValueType.STRAIGHT) ? context
												.getString(R.string.poker_hand_value_straight)
												: (handValueType == HandValueType.FLUSH) ? context
														.getString(R.string.poker_hand_value_flush)
														: (handValueType == HandValueType.FULL_HOUSE) ? context
																.getString(R.string.poker_hand_value_full_house)
																: (handValueType == HandValueType.FOUR_OF_A_KIND) ? context
																		.getString(R.string.poker_hand_value_four_of_a_kind)
																		: (handValueType == HandValueType.STRAIGHT_FLUSH) ? context
																				.getString(R.string.poker_hand_value_straight_flush)
																				: (handValueType == HandValueType.ROYAL_FLUSH) ? context
																						.getString(R.string.poker_hand_value_royal_flush)
																						: "";
	}

	/***
	 * Add winners info to an end of the game
	 * 
	 * @param winner
	 *            a player to show his winning
	 */
	public void addWinnerInfo(Player winner) {
		List<Card> valCards = null;

		if (winner.getHandValue() != null) {
			valCards = winner.getHandValue().getValuableCards();
		}

		if (winner.getHandValue() != null) {
			winHands.add(getHandValueTitle(winner.getHandValue().getType()));
		}

		if (valCards != null)
			for (Card card : valCards) {
				winnerCards[winnerCardsCount] = Tools.cardCard(card.getSuit(),
						card.getRank());
				winnerCardsCount++;
			}
	}

	/***
	 * Update player cards at the end of the game
	 * 
	 * @param place
	 *            who should be updated
	 * @param cards
	 *            players cards
	 */
	public void updatePlayerCards(int place, Card[] cards) {
		if (place > 0) {
			int j = 0;

			for (Card card : cards) {
				int curcard = table.playersCards[place][j];

				// Slots already holding -5 are skipped. -5 is written before the reveal animation
				// starts.
				if (curcard != TableData.ANIMATING)
					if (curcard < 0) {
						table.insertPlayerCard(place, TableData.ANIMATING, j);
						animCardPlayerShow(place, j, card);
					}
				j++;
			}
		}
	}

	/***
	 * Animate a player cards away for some time
	 * 
	 * @param place
	 *            - place who should cleanup
	 */
	public void animCardPlayerOff(int place) {
		// The delay is reset so the cards leave at once. They fly off the left edge to mid-height
		// in 500 ms, 200 ms apart. The count is zeroed at once, so only the animations still draw
		// them. Opponent cards all start from the column center.
		resetDelay(0);

		if (table.playersCardsCount[place] == 0)
			return;

		float x0, y0, x1, y1, scale0, scale1, angle0Y, angle0Z, angle1Y, angle1Z;

		angle0Z = angle1Y = angle1Z = (float) Math.PI;
		scale0 = scale1 = (place == 0 ? playerCardScale : opposeScale);
		angle0Y = place == 0 ? 0 : (float) Math.PI; // front plane for player
													// and back for opposes

		for (int i = 0; i < table.playersCardsCount[place]; i++) {
			x0 = place == 0 ? playerCardX[i]
					: opposeZoneCenterX[placesTranslator[place]];
			y0 = place == 0 ? playerCardY[i] : opposeZoneCenterY;

			// move the card off the left screen edge
			x1 = -gfx.cardW;
			y1 = height / 2;

			// add an animation
			animations.addAnim(x0, y0, scale0, angle0Y, angle0Z, x1, y1,
					scale1, angle1Y, angle1Z, 500, curDelay, true, i, gfx, -1,
					null, null);
			curDelay += 200;
		}

		table.playersCardsCount[place] = 0;
	}

	/***
	 * Set pot for a game
	 * 
	 * @param pot
	 *            pot on table
	 * @param bet
	 *            current bet on table
	 */
	public void setPot(BigDecimal pot, BigDecimal bet) {
		currentPot = pot;
		currentBet = bet;
	}

	/***
	 * Update information about a player
	 * 
	 * @param place
	 * @param cash
	 * @param bet
	 */
	public void updatePlayerInfo(int place, BigDecimal cash, BigDecimal bet) {
		placeBets[place] = bet;
		placeCash[place] = cash;
	}

	/***
	 * Take away a player's cards and bet
	 * 
	 * @param place
	 *            player's position
	 */
	public void disablePlayer(int place) {
		animCardPlayerOff(place);
		// animCardPlayerOff has already zeroed the count. This also clears the bet.
		table.playersCardsCount[place] = 0;
		placeBets[place] = null;
	}

	/***
	 * Toggle player's buttons
	 * 
	 * @param id
	 *            -2 to change none, 0-4 for specific, other values for all
	 * @param state
	 *            true enables, false disables
	 */
	public void toggleButton(int id, boolean state) {
		// -2 leaves the states unchanged and only recomputes positions. Only enabled buttons get
		// new centers, and their fade alpha restarts at 0.
		if (id != -2) {
			if ((id > -1) && (id < Gfx.BUTTON_COUNT))
				buttonEnabled[id] = state;
			else
				for (int i = 0; i < Gfx.BUTTON_COUNT; i++)
					buttonEnabled[i] = state;
		}

		int enCount = 0;

		// calculate enabled buttons count
		for (int i = 0; i < Gfx.BUTTON_COUNT; i++)
			if (buttonEnabled[i])
				enCount++;

		if (enCount > 0) {
			final TablePainter_ButtonsScheme.ButtonsScheme buttonsScheme = TablePainter_ButtonsScheme
					.getScheme(this);
			for (int i = 0; i < Gfx.BUTTON_COUNT; i++) {
				if (buttonEnabled[i]) {
					// fixed position of the button
					int buttonPos = buttonFixedPlaces[i];

					// calculate center coordinates
					buttonCenterX[i] = buttonsScheme
							.getButtonXByPos(buttonPos);
					buttonCenterY[i] = buttonsScheme
							.getButtonYByPos(buttonPos);

					// reset fading animation
					buttonA[i] = 0;
				}
			}
		}
	}

	/**
	 * Returns which button is touched
	 * 
	 * @param localX
	 *            x coordinate
	 * @param localY
	 *            y coordinate
	 * @return -2 if no button is shown, -1 if none is touched, 0-4 for button
	 */
	public int getButtonTouched(float localX, float localY) {
		// A touch hits a button within buttonW2 of its center, and the lowest enabled index wins.
		// Returns -2 when no button is enabled and -1 on a miss.
		int ret = Gfx.BUTTON_ALL_DISABLED;

		for (int i = 0; i < Gfx.BUTTON_COUNT; i++)
			if (buttonEnabled[i]) {
				// check distance between center coordinates
				ret = Gfx.BUTTON_NONE;

				float dx = Math.abs(buttonCenterX[i] - localX);
				float dy = Math.abs(buttonCenterY[i] - localY);

				if (((dx * dx) + (dy * dy)) <= (gfx.buttonW2 * gfx.buttonW2))
					return i;
			}

		return ret;
	}

	/**
	 * Cup data is dropped along with gfx. setTableData creates it again.
	 */
	public void releaseGfx() {
		if (gfx != null) {
			gfx.releaseResoures();
			gfx = null;
		}

		placeCups = null;
		cupImages = null;
	}
}
