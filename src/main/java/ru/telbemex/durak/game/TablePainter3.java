/*
 * Draws a Durak table on an Android Canvas and animates the card moves that the game logic reports
 * to it. LoaderThread loads bitmaps, sizes and sounds once and sets loadStatus; paint shows a
 * loading animation until SUCCESS, then paintGame. Game state sits in arrays indexed by client
 * place, with 0 for the user: cards and cardImages for the table, playerCards and allowedCards for
 * the user's hand, and placeCardsCount with the placeCards coordinates for every hand. The anim
 * methods change this state and queue CardAnim objects whose end callbacks finish each move, and
 * process advances them every frame. Touch queries read the same layout, and init must run before
 * loading, because layout after loading uses the sites that init builds.
 */
package ru.telbemex.durak.game;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.InputStream;
import java.util.Arrays;

import ru.telbemex.cardgames.tools.AnimCallback;
import ru.telbemex.cardgames.tools.AnnotationAnim;
import ru.telbemex.cardgames.tools.BalloonChatMessage2;
import ru.telbemex.cardgames.tools.CardAnim;
import ru.telbemex.cardgames.tools.CommonAnim;
import ru.telbemex.cardgames.tools.DurakPack;
import ru.telbemex.cardgames.tools.Pack;
import ru.telbemex.cardgames.tools.SCard;
import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.App;
import ru.telbemex.venturesomeclub.Tools;
import ru.telbemex.venturesomeclub.tools.LoadAnimator;
import ru.telbemex.venturesomeclub.tools.ProgressEvent;
import ru.telbemex.venturesomeclub.tools.TableSettings;

/**
 * Durak table: the seats (PlayerSite), the user's hand, the bots' hands face down, the pack with
 * the trump under it, the six attack/defence pairs, the five buttons of P.GFX, balloons,
 * annotations and the fool mark. Coordinates are given for a 1920x1080 screen and scaled.
 */
public class TablePainter3 {

	/**
	 * Sentinels for setPlayerIdentity that mean "keep what this place already has".
	 */
	public static final String SAME_ID = "r50-49_!#@^%$*$%_$#&%$@^%_$49520_63490252904_3690702490654";
	public static final String SAME_TITLE = "_!#t5-34=5@^%$*$%_$#&%$@^%_$49520_63490252904_3690702490654";

	public static enum LoadStatus { NONE, LOADING, SUCCESS, ERROR }
	/**
	 * Set only by LoaderThread: LOADING while it runs, then SUCCESS or ERROR. The game is neither
	 * painted nor advanced until SUCCESS.
	 */
	LoadStatus loadStatus = LoadStatus.NONE;

	final static int ORIGINAL_SCREEN_W = 1920, ORIGINAL_SCREEN_H = 1080;

	/**
	 * Set by the loader from the app's screen size; both are 0 until then, so hpos and vpos return
	 * 0.
	 */
	int screenWidth, screenHeight;

	Bitmap table = null;

	DurakPack pack = null;

	/**
	 * Scales relative to the user's cards, set by the loader: about 0.98 for the other places'
	 * cards and about 0.71 for cards on the table.
	 */
	float tableCardScale, opposeCardScale;

	/**
	 * The trump's position and angle at the foot of the pack; every angle painted here is in
	 * radians.
	 */
	float trumpCenterX, trumpCenterY, trumpAngle;
	Bitmap[] suits = null;

	float packCenterX, packCenterY, packCenterAngle;

	Bitmap[] ingame_buttons = null;
	/**
	 * Size of the first button image, used in hit tests for every button.
	 */
	float buttonW, buttonH;

	// mark painted over the userpic of the fool
	Bitmap bFool = null;
	/**
	 * The place whose userpic gets bFool; initTable resets it to -1, which shows none.
	 */
	public int foolPlace = -1;

	NinePatchDrawable npdSiteback;
	/**
	 * Half the side of the square behind the pack counter, hpos(76) / 2.
	 */
	int cardsCountBackSide2;

	Bitmap bChatDefBtn;
	public float bChatDefBtnX, bChatDefBtnY, bChatDefBtnW, bChatDefBtnH;

	/**
	 * One balloon for each of the first playerCount places, built by prepareBalloons.
	 */
	BalloonChatMessage2[] playerMsgs = new BalloonChatMessage2[4];

	public int[] timeoutProgressW, timeoutProgressH;
	public Bitmap[] timeoutProgressBar, timeoutProgressBack;

	public PlayerSite[] playerSites;

	final int SOUND_COUNT = 9;
	final int SOUND_DEAL = 1;

	// 0 click, 1 card to table, 2 take, 5 trump reveal, 6 cards to discard, 8 your turn
	final String SOUND_NAMES[] = { "click", "deal", "get", null, null, "reveal", "discard", null, "yourturn" };
	/**
	 * Whether site backings are painted; read from TableSettings on each load.
	 */
	boolean doUseBacking = true;

	final Paint loadingPnt = new Paint();
	final Matrix mx = new Matrix();

	Paint pnt = new Paint();

	// attack row 0, defence row 1; six pairs
	final int TABLE_ROWS = 2;
	final int TABLE_COLS = 6;

	// -1 - none, >-1 - current player
	int timeoutPlace = -1;

	Bitmap bDefUserpic = null;

	Bitmap cupImages[];
	int placeCups[];

	// table cards: the code is set when a card starts flying to its slot (so the slot is taken at
	// once), the image when it lands
	Bitmap cardImages[][];
	/**
	 * Codes as GameJudge.cardCard makes them, -1 for an empty slot; getFirstFreePlaceOnTable and
	 * the arrival callback read these codes.
	 */
	int cards[][];

	// players
	int playerCount = 0;

	/**
	 * Cards still in the pack, trump included. It drops as soon as a card starts flying to a hand,
	 * and 1 means only the trump is left.
	 */
	int packCardsCount = 36;

	// buttons
	boolean buttonEnabled[];
	float buttonX[], buttonY[];

	// player hand
	SCard playerCards[];
	public boolean playerMove = false;

	/**
	 * Same indexes as playerCards; rebuildPlayerHand swaps both arrays together, so each flag
	 * stays with its card.
	 */
	boolean allowedCards[];

	/**
	 * Cards held at each place. For place 0, rebuildPlayerHand recounts it from playerCards; for
	 * the other places, the anim methods change it by one.
	 */
	int placeCardsCount[];

	/**
	 * For each place and slot, the card's center and angle in radians, filled by
	 * rebuildPlayerHand.
	 */
	float placeCardsX[][], placeCardsY[][], placeCardsA[][];

	String placeIds[];
	/**
	 * Indexed by client place; a null avatar falls back to bDefUserpic when painted.
	 */
	Bitmap placeAvatars[], placeTitles[];

	String sPlaceTitles[];

	SCard trump = null;
	/**
	 * The place whose cards are highlighted with a pulse; -1 for none.
	 */
	public int currentPlayerSelected = -1;
	/**
	 * Changes by 4 for every 16 of process time and reverses when it would leave 0..255, so it
	 * swings between 3 and 255.
	 */
	int currentPlayerSelectedAlpha = 255, currentPlayerSelectedAlphaDirection = 4;

	/**
	 * Built only by the online init; a painter that has only had the training init keeps them
	 * null.
	 */
	private int[] place_cli2srv, place_srv2cli;

	LoaderThread loader = null;

	LoadAnimator loadAnimator = null;

	private boolean showChat = false;

	/**
	 * timeoutTill is an absolute System.currentTimeMillis time; timeoutDuration is the full length
	 * of the bar, and 0 stops painting it.
	 */
	long timeoutDuration, timeoutTill;

	AudioManager audioManager;
	MediaPlayer sound[] = null;

	/**
	 * LoaderThread checks this between steps; volatile makes a change made on another thread
	 * visible to it.
	 */
	volatile boolean _interrupted = false;
	public void interrupt(){
		_interrupted = true;
	}

	/**
	 * Drops every bitmap, sound and the pack. Loading must run again before painting.
	 */
	public void releaseResources(){

		Tools.releaseBitmaps( table, bChatDefBtn, bDefUserpic, bFool );
		table = bChatDefBtn = bDefUserpic = bFool = null;
		Tools.releaseBitmaps( suits );
		suits = null;
		Tools.releaseBitmaps( ingame_buttons );
		ingame_buttons = null;
		if(pack != null)
			pack.releaseResources();
		pack = null;
		Tools.releaseSounds( sound );
		sound = null;
		Tools.releaseBitmaps( timeoutProgressBar );
		timeoutProgressBar = null;
		Tools.releaseBitmaps( timeoutProgressBack );
		timeoutProgressBack = null;
		playerMsgs = null;
		playerSites = null;
		npdSiteback = null;
		anim = null;
		Tools.releaseBitmaps( placeAvatars );
		placeAvatars = null;
		Tools.releaseBitmaps( placeTitles );
		placeTitles = null;
		placeCups = null;
		cardImages = null;
		cupImages = null;
		playerCards = null;
		trump = null;
		loadAnimator = null;

		System.gc();
	}

	/**
	 * Returns -1 for an out-of-range place or before the online init has built the map.
	 */
	public int getPlace_srv2cli(int srv){
		int ret = -1;
		try{ ret = place_srv2cli[ srv ]; }
		catch(Exception e){}
		return ret;
	}

	public int getPlace_cli2srv(int cli){
		int ret = -1;
		try{ ret = place_cli2srv[ cli ]; }
		catch(Exception e){}
		return ret;
	}

	/**
	 * Scales a 1920x1080 reference coordinate to the real screen.
	 */
	int hpos(int srcw) {
		// Integer arithmetic rounds down: on a screen 1280 wide, hpos(1570) = 1570 * 1280 / 1920 =
		// 1046.
		return srcw * screenWidth / ORIGINAL_SCREEN_W;
	}
	int vpos(int srch) {
		// On a screen 720 high, vpos(981) = 981 * 720 / 1080 = 654.
		return srch * screenHeight / ORIGINAL_SCREEN_H;
	}

	public TablePainter3(){
		// pnt is shared by bitmap drawing and by the pack counter text, whose style paintGame
		// changes on every frame.
		pnt.setAntiAlias(true);
		pnt.setFilterBitmap(true);
		pnt.setDither(true);
		pnt.setAlpha(255);
		loadingPnt.setAntiAlias(true);
		loadingPnt.setFilterBitmap(true);
		loadingPnt.setDither(true);
		loadingPnt.setColor(Color.WHITE);
		loadingPnt.setAlpha(255);
		loadingPnt.setStyle( Paint.Style.FILL );
		loadingPnt.setTypeface( Typeface.SERIF );
		loadingPnt.setTextSize(48);
		loadingPnt.setTextAlign(Paint.Align.CENTER);

		// Sizes assume at most 4 places, a 36-card deck, 6 table pairs and the buttons of P.GFX.
		cardImages = new Bitmap[TABLE_ROWS][TABLE_COLS];
		// Slots hold -1 from the start, so the table begins empty.
		cards = new int[TABLE_ROWS][TABLE_COLS];
		for(int i=0; i<TABLE_ROWS; i++)
			Arrays.fill(cards[i], -1);
		// One cache entry per achievement image, of which getCup fills only ids 4 to 6.
		cupImages = new Bitmap[ ru.telbemex.venturesomeclub.P.ACHIEVEMENTS_IMAGE.length ];
		buttonEnabled = new boolean[P.GFX.BUTTON_COUNT];
		buttonX = new float[P.GFX.BUTTON_COUNT];
		buttonY = new float[P.GFX.BUTTON_COUNT];
		// 36 slots hold any hand a 36-card deck allows; a null slot is empty.
		playerCards = new SCard[36];
		allowedCards = new boolean[36];
		placeCardsCount = new int[4];
		placeCardsX = new float[4][36];
		placeCardsY = new float[4][36];
		placeCardsA = new float[4][36];
		placeIds = new String[4];
		placeAvatars = new Bitmap[4];
		placeTitles = new Bitmap[4];
		sPlaceTitles = new String[4];
		Arrays.fill(sPlaceTitles, "");
		placeCups = new int[4];
		Arrays.fill(placeCups, -2);
	}

	/**
	 * Training init: seats only, client places are the judge's places.
	 */
	public void init(Activity activity, int _playerCount){
		initCommon(activity, _playerCount);
		showChat = false;
	}

	/**
	 * Online init. Server places are rotated so that our server place always becomes client place
	 * 0. With 4 players and ourPlace 2, place_srv2cli is [2,3,0,1] and place_cli2srv is [2,3,0,1].
	 */
	public void init(Activity activity, int _playerCount, int _ourPlace){
		initCommon(activity, _playerCount);
		showChat = true;

		place_srv2cli = new int[ _playerCount ];
		place_cli2srv = new int[ _playerCount ];
		for(int i=0; i<_playerCount; i++){
			place_srv2cli[ _ourPlace ] = i;
			place_cli2srv[ i ] = _ourPlace;
			_ourPlace = (_ourPlace + 1) % _playerCount;
		}

		// Every place starts with no id, no avatar and no title.
		for(int i=0; i<_playerCount; i++)
			setPlayerIdentity( i, null, null, null );
	}

	void initCommon(Activity activity, int _playerCount){

		playerCount = _playerCount;
		// The sites must exist before the steps below: balloons, the default userpic and later
		// hand layout all read them.
		playerSites = PlayerSite.getSites(ru.telbemex.venturesomeclub.P.SCREEN_WIDTH, ru.telbemex.venturesomeclub.P.SCREEN_HEIGHT, playerCount);

		Arrays.fill(placeIds, null);
		Arrays.fill(placeAvatars, null);
		Arrays.fill(placeTitles, null);
		Arrays.fill(placeCups, -2);
		// Clears the game state left over from a previous table.
		initTable();

		prepareBalloons(activity);

		prepareDefUserpic();

		// Before the first load the screen size is 0, so these positions stay 0 until the loader
		// calls buildTableCardPos(true).
		buildTableCardPos(false);
	}

	void prepareBalloons(Activity activity){

		// Indexed by PlayerSite.balloonType.
		int[] balloonIds = { R.drawable.balloon_plr, R.drawable.balloon_left, R.drawable.balloon_opp1, R.drawable.balloon_opp2 };

		Resources res = activity.getResources();

		Arrays.fill(playerMsgs, null);
		for(int i=0; i<playerCount; i++){

			PlayerSite ps = playerSites[i];

			Bitmap bb = BitmapFactory.decodeResource( res, balloonIds[ ps.balloonType ] );
			// The nine-patch chunk gives the text padding and lets the balloon stretch around the
			// message.
			byte[] bch = bb.getNinePatchChunk();
			Rect rBalloonPadding = Tools.getNinePatchPadding(bch);

			// A text size of 14 dp converted to pixels with the display density; the flag is true
			// only for place 0.
			playerMsgs[i] = new BalloonChatMessage2(
					ps.siteX + ps.balloonX, ps.siteY + ps.balloonY, ps.balloonW,
					14 * res.getDisplayMetrics().density,
					(i==0),
					rBalloonPadding,
					new NinePatchDrawable(res, bb, bch, rBalloonPadding, null), ps.placeAngle
			);
		}
	}

	/**
	 * All userpics are scaled from one default image sized for place 0, and each place gets its
	 * side as a ratio of place 0's.
	 */
	void prepareDefUserpic(){
		try{
			// Any failure leaves bDefUserpic null, and places without an avatar then draw no
			// userpic.
			bDefUserpic = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource( App.inst().getResources(), R.drawable.def_userpic),
					playerSites[0].userpicSide, playerSites[0].userpicSide, true);
			// Example: a place-0 side of 120 and a site side of 90 give a scale of 0.75, which
			// paintGame applies to avatars and cups.
			for(int i=0; i<playerCount; i++)
				playerSites[i].userpicScale = (float)playerSites[i].userpicSide / (float)playerSites[0].userpicSide;
		}catch(Exception e){ bDefUserpic = null; }
	}

	/**
	 * Only achievements 4 to 6 have a cup. -2, the default, shows nothing.
	 */
	Bitmap getCup(int achievementId){
		if(achievementId < 4 || achievementId > 6)
			return null;
		try{
			// Decoded once per id and cached; on failure it returns null and is tried again on the
			// next paint.
			if(cupImages[achievementId]==null)
				cupImages[achievementId] = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource( App.inst().getResources(), ru.telbemex.venturesomeclub.P.ACHIEVEMENTS_IMAGE[ achievementId ] ),
						playerSites[0].cupSide, playerSites[0].cupSide, true);
			return cupImages[achievementId];
		}catch(Exception e){}
		return null;
	}

	/**
	 * Takes off the time the message spent in transit.
	 */
	public void initTimeout(int toPlace, long toDuration, long receivedAt){
		timeoutPlace = toPlace;
		long now = System.currentTimeMillis();
		// Example: a 30000 ms timeout received 200 ms ago gives a duration of 29800 and a deadline
		// of receivedAt + 30000.
		timeoutDuration = toDuration - (now - receivedAt);
		timeoutTill = timeoutDuration + now;
	}

	public void clearTimeout(){
		timeoutPlace = -1;
		timeoutDuration = 0;
		timeoutTill = 0;
	}

	/**
	 * If graphics are loaded or loading, it only recomputes table positions on a thread and
	 * reports onFinish(true). Otherwise the loader thread reports onFinish(false).
	 */
	public void loadGraphics(final Activity activity, final ProgressEvent _progressEvent){

		if(loadStatus==LoadStatus.SUCCESS || loadStatus==LoadStatus.LOADING){
			new Thread(new Runnable(){
				@Override
				public void run() {
					buildTableCardPos(true);
					if(_progressEvent!=null){
						try{
							_progressEvent.onFinish(true);
						}catch(Exception e){}
					}
				}
			}).start();
		}else{
			// NONE or ERROR: a new load starts, and these suit images feed the loading animation.
			String[] LI_ITEMS = new String[]{
					"common_cards/suit0.png",
					"common_cards/suit2.png",
					"common_cards/suit1.png",
					"common_cards/suit3.png" };
			// Created before the loader starts, so paint can draw it as soon as loadStatus is
			// LOADING.
			loadAnimator = new LoadAnimator(LI_ITEMS, activity, ru.telbemex.venturesomeclub.P.SCREEN_WIDTH, ru.telbemex.venturesomeclub.P.SCREEN_HEIGHT, ORIGINAL_SCREEN_W, mx, pnt);

			loader = new LoaderThread(activity, _progressEvent);
			loader.start();
		}
	}

	public final void sound(int soundId){
		// Before loading, audioManager and sound are null; the exception is caught, so sound()
		// stays silent until then.
		try{
			// Plays only in normal ringer mode and restarts from the beginning.
			if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && sound[soundId]!=null){
				sound[soundId].seekTo(0);
				sound[soundId].start();
			}
		}catch(Exception e){}
	}

	public void resetCurrentPlayer(){
		currentPlayerSelected = -1;
		// Every card in the user's hand becomes not allowed.
		markAllPlayerCards( false, "resetCurrentPlayer" );
	}

	public void initTraining(){
		for(int i=0; i<playerCount; i++)
			setPlayerIdentity(i, null, null, null);
	}

	/**
	 * Empties hands, table, pack and buttons for a new game; identities stay.
	 */
	public void initTable(){
		currentPlayerSelected = -1;
		playerMove = false;
		trump = null;
		foolPlace = -1;
		// A full 36-card pack, trump included.
		packCardsCount = 36;

		Arrays.fill(playerCards, null);
		Arrays.fill(allowedCards, false);
		Arrays.fill(placeCardsCount, 0);
		for(int i=0; i<TABLE_ROWS; i++){
			Arrays.fill(cardImages[i], null);
			Arrays.fill(cards[i], -1);
		}
		// Running animations are dropped from the painter.
		Arrays.fill(anim, null);
		Arrays.fill(buttonEnabled, false);
		clearTimeout();

		// The next deal starts with no delay.
		resetDelay(0);
	}

	/**
	 * Ids 0..4 switch one button, -2 only lays out the enabled ones again, any other id switches
	 * all of them. Enabled buttons are stacked upwards from the bottom right.
	 */
	public void toggleButton(int buttonId, boolean buttonEnabledNew){

		if(buttonId != -2){
			// Any id out of range, -1 for example, switches all buttons.
			if(buttonId > -1 && buttonId < P.GFX.BUTTON_COUNT)
				buttonEnabled[buttonId] = buttonEnabledNew;
			else
				Arrays.fill(buttonEnabled, buttonEnabledNew);
		}

		// Example on 1920x1080: with buttons 1 and 3 enabled, button 1 sits at y 981 and button 3
		// at 891.
		float startX = hpos(1570);
		float startY = vpos(981);
		float intervalY = vpos(90);

		for(int i=0; i<P.GFX.BUTTON_COUNT; i++){
			// Disabled buttons keep their old position but are neither painted nor hit.
			if(buttonEnabled[i]){
				buttonX[i] = startX;
				buttonY[i] = startY;
				startY -= intervalY;
			}
		}
	}

	/**
	 * Computes the slot positions. True keeps the cards on the table and takes their images again
	 * from the current pack, as after a reload; false empties the table.
	 */
	void buildTableCardPos(boolean isRotated) {
		for(int y=0; y<TABLE_ROWS; y++)
			for(int x=0; x<TABLE_COLS; x++){
				cardCenterX[y][x] = hpos(TABLE_CARD_CENTER_X[y][x]);
				cardCenterY[y][x] = vpos(TABLE_CARD_CENTER_Y[y][x]);
				// Degrees to radians: the 15 degrees of the first defence slot become about 0.262.
				cardAngle[y][x] = 2f * (float)Math.PI * TABLE_CARD_A[y][x] / 360f;
				if(isRotated){
					// Reads the pack, and only the loader and the loaded branch of loadGraphics
					// pass true.
					cardImages[y][x] = cards[y][x] == -1 ? null : pack.getCardBySuitValue(
							GameJudge.cardSuit( cards[y][x] ),
							GameJudge.cardValue( cards[y][x] ) );
				}else{
					// Emptying a slot also means a card still flying there does not show when it
					// lands, because its code no longer matches.
					cards[y][x] = -1;
					cardImages[y][x] = null;
				}
			}
	}

	/**
	 * A null avatar or title clears it. SAME_ID and SAME_TITLE keep the id and the title; any
	 * other id, null included, replaces it.
	 */
	public void setPlayerIdentity(int placeNum, String id, Bitmap avatar, String title){

		// A null id is not SAME_ID, so it clears the stored id.
		if(!SAME_ID.equals(id))
			placeIds[placeNum] = id;

		// The avatar is replaced on every call, including calls with SAME_ID.
		placeAvatars[placeNum] = avatar;

		if(title==null){
			placeTitles[placeNum] = null;
			sPlaceTitles[placeNum] = "";
		}else if(!SAME_TITLE.equals( title )){
			// The text is stored before drawing, so it stays even if building the bitmap fails.
			sPlaceTitles[ placeNum ] = title;
			try{
				Paint tpnt = new Paint();
				tpnt.setStyle( Paint.Style.FILL );
				tpnt.setColor( Color.WHITE );
				tpnt.setTextSize( (12) * ru.telbemex.venturesomeclub.P.DENSITY );
				tpnt.setAntiAlias( true );
				tpnt.setTypeface( Typeface.SANS_SERIF );
				tpnt.setTextAlign( Paint.Align.CENTER );

				// The title bitmap is exactly the text size, with the baseline at -ascent.
				int tw = (int)(tpnt.measureText( title ) + 0.5f);
				float bl = (int)-tpnt.ascent() + 0.5f;
				int th = (int)(bl + tpnt.descent() + 0.5f);
				// Kept at least 1x1, because createBitmap rejects a zero size, which an empty
				// title would give.
				Bitmap bm = Bitmap.createBitmap( Math.max(tw, 1), Math.max(th, 1), Bitmap.Config.ARGB_4444 );
				Canvas bmc = new Canvas( bm );
				bmc.drawColor( 0x00000000 );
				bmc.drawText( title, bm.getWidth() / 2, bl, tpnt );
				placeTitles[placeNum] = bm;
			}catch(Exception e){
				Log.d("app", Log.getStackTraceString(e));
			}
		}
	}

	public void setPlaceCup(int placeNum, int cup){
		try{
			// A place out of range throws inside the try and is ignored.
			placeCups[placeNum] = cup;
		}catch(Exception e){}
	}

	/**
	 * Falls back to 30 before the sites exist.
	 */
	public int getAvatarSide(){
		try{
			// playerSites is null before init, and 30 is returned then.
			return playerSites[0].userpicSide;
		}catch(Exception e){}
		return 30;
	}

	/**
	 * Lays out the hand of a place along its site. Place 0 is sorted first by suit and value,
	 * trumps last, empty slots at the end, and its count is taken from the sorted hand.
	 */
	void rebuildPlayerHand(int placeNum){

		if(placeNum == 0){
			// -1 when no trump is known, so no suit gets the trump weight.
			final int TS = trump != null ? trump.suit : -1;

			// An exchange sort over all 36 slots by handWeight: empty slots weigh the most and end
			// up last.
			for(int i1 = 0; i1 < playerCards.length - 1; i1++)
				for(int i2 = i1+1; i2 < playerCards.length; i2++){
					if( handWeight(playerCards[i1], TS) > handWeight(playerCards[i2], TS) ){
						SCard b = playerCards[i1];
						playerCards[i1] = playerCards[i2];
						playerCards[i2] = b;
						// allowedCards moves with its card.
						boolean b2 = allowedCards[i1];
						allowedCards[i1] = allowedCards[i2];
						allowedCards[i2] = b2;
					}
				}

			int cnt = 0;
			// After the sort, the cards are exactly the leading non-null slots.
			while(cnt < playerCards.length && playerCards[cnt] != null)
				cnt++;
			placeCardsCount[0] = cnt;
		}

		if(placeCardsCount[placeNum] > 0){
			PlayerSite ps = playerSites[placeNum];

			// All cards of a place share the site's angle, converted to radians.
			Arrays.fill(placeCardsA[placeNum], 2f * (float)Math.PI * ps.placeAngle / 360f);

			if(placeCardsCount[placeNum] > 1){
				int pcc1 = placeCardsCount[placeNum] - 1;
				// Even spacing over the site's card line from cardStart to cardEnd.
				float stepX = (float)(ps.cardEndX - ps.cardStartX) / pcc1;
				float stepY = (float)(ps.cardEndY - ps.cardStartY) / pcc1;

				// cards overlap by at least a fifth of their width
				float cardw45 = pack.getPixelSize( placeNum == 0 ? 1f : opposeCardScale)[0] * 0.8f;
				stepX = Math.max(-cardw45, Math.min(cardw45, stepX));
				stepY = Math.max(-cardw45, Math.min(cardw45, stepY));

				// The clamped row is centered on the line. Example: a line of 1000 with 4 cards
				// 100 wide gives a step of 80 and a start 380 in.
				float startX = ps.siteX + ps.cardStartX + (ps.cardEndX - ps.cardStartX - stepX * pcc1) / 2;
				float startY = ps.siteY + ps.cardStartY + (ps.cardEndY - ps.cardStartY - stepY * pcc1) / 2;
				for(int i=0; i<placeCardsCount[placeNum]; i++){
					placeCardsX[placeNum][i] = startX;
					placeCardsY[placeNum][i] = startY;
					startX += stepX;
					startY += stepY;
				}
			}else{
				// A single card sits at the middle of the line.
				placeCardsX[placeNum][0] = ps.siteX + ps.cardStartX + (ps.cardEndX - ps.cardStartX) / 2;
				placeCardsY[placeNum][0] = ps.siteY + ps.cardStartY + (ps.cardEndY - ps.cardStartY) / 2;
			}
		}
	}

	int handWeight(SCard c, int trumpSuit){
		if(c == null)
			return Integer.MAX_VALUE;
		// Example with trump suit 2: suit 0 value 12 weighs 12, suit 3 value 1 weighs 151, and
		// suit 2 value 5 weighs 1105. Cards group by suit number, with trumps last.
		return c.suit * 50 + c.value + (c.suit == trumpSuit ? 1000 : 0);
	}

	/**
	 * New cards go into the first empty slot, start out allowed and get sorted into place.
	 */
	void insertPlayerCard(int suit, int value){
		// When all 36 slots are taken, the card is not added.
		for(int i=0; i<playerCards.length; i++)
			if(playerCards[i]==null){
				playerCards[i] = new SCard(suit, value, pack);
				allowedCards[i] = true;
				rebuildPlayerHand(0);
				break;
			}
	}

	public void markAllPlayerCards(boolean state, String dbgc) {
		Log.d("app", "markAllPlayerCards(" + state + ") " + dbgc);
		// Empty slots are never allowed.
		for(int i=0; i<playerCards.length; i++)
			allowedCards[i] = state && playerCards[i] != null;
	}

	/**
	 * Allows exactly the hand cards whose GameJudge.cardCard code is in src; null allows none.
	 */
	public void markAllowedPlayerCards( int[] src ) {
		for(int i=0; i<playerCards.length; i++){
			boolean allowed = false;
			if(playerCards[i]!=null && src!=null){
				// Codes are compared as GameJudge.cardCard makes them from suit and value.
				int pcc = GameJudge.cardCard(playerCards[i].suit, playerCards[i].value);
				for(int cc : src)
					if(cc == pcc){
						allowed = true;
						break;
					}
			}
			allowedCards[i] = allowed;
		}
	}

	/**
	 * Returns the id of the enabled button under the touch; P.GFX.BUTTON_ALL_DISABLED (-2) when
	 * no button is shown and P.GFX.BUTTON_NOT_NEED (-3) when buttons are shown but none is hit
	 * (the callers then test the cards); P.GFX.BUTTON_NONE (-1) while the buttons are not loaded.
	 */
	public int getButtonTouched(float touchX, float touchY){
		// The buttons are set only after the loader has read every button image.
		if(ingame_buttons == null)
			return P.GFX.BUTTON_NONE;

		int ret = P.GFX.BUTTON_ALL_DISABLED;
		for(int i=0; i<P.GFX.BUTTON_COUNT; i++)
			if(buttonEnabled[i]){
				// A half-open rectangle test in which the first enabled button by id wins.
				if(touchX >= buttonX[i] && buttonX[i] + buttonW > touchX
						&& touchY >= buttonY[i] && buttonY[i] + buttonH > touchY)
					return i;
				// At least one button is shown, so a miss gives BUTTON_NOT_NEED instead of
				// BUTTON_ALL_DISABLED.
				ret = P.GFX.BUTTON_NOT_NEED;
			}
		return ret;
	}

	/**
	 * Searches from the top card down. It returns null if nothing is hit, if the hit card is not
	 * allowed while mustBeAllowed, or the state is not ready.
	 */
	public SCard getPlayerCardTouched(float touchX, float touchY, boolean mustBeAllowed){
		try{
			// Later slots are painted over earlier ones, so the scan goes from the last card down.
			// A hit on a card that is not allowed returns null even if an allowed card lies
			// beneath it, and any exception, such as a missing pack, also gives null.
			for (int i = placeCardsCount[0]-1; i >= 0; --i)
				if(playerCards[i] != null && pack.isCardTouched(touchX, touchY, placeCardsX[0][i], placeCardsY[0][i], placeCardsA[0][i], 0, 1))
					return (!mustBeAllowed || allowedCards[i]) ? playerCards[i] : null;
		}catch(Exception e){}
		return null;
	}


	// anims
	CommonAnim anim[] = new CommonAnim[ 48 ];

	// -1 = no anim slot
	public int animGetSlot(){
		for (int i=0; i<anim.length; i++)
			if(anim[i] == null || !anim[i].isAnimating())
				return i;
		return -1;
	}

	/**
	 * Highest order among running card animations (annotations have 10000).
	 */
	int animLastOrder(){
		int ret = 0;
		for(int i=0; i<anim.length; i++)
			if(anim[i] != null && anim[i].isAnimating() && anim[i].getOrder() > ret && anim[i].getOrder() < 10000)
				ret = anim[i].getOrder();
		return ret;
	}

	/**
	 * Empty slots go last, so the array is painted in order.
	 */
	public void animSortByOrder(){
		for(int i1 = 0; i1 < anim.length - 1; i1++)
			for(int i2 = i1+1; i2 < anim.length; i2++){
				// Empty slots count as Integer.MAX_VALUE and sort last.
				int o1 = anim[i1] != null ? anim[i1].getOrder() : Integer.MAX_VALUE;
				int o2 = anim[i2] != null ? anim[i2].getOrder() : Integer.MAX_VALUE;
				if( o1 > o2 ){
					CommonAnim b = anim[i1];
					anim[i1] = anim[i2];
					anim[i2] = b;
				}
			}
	}

	void addAnim(CommonAnim ca){
		// If no slot is free the animation is dropped and its end callback never runs.
		int slot = animGetSlot();
		if (slot > -1) anim[slot] = ca;
		animSortByOrder();
	}

	/**
	 * Start delay for the next queued card animation. Deals add to it so cards leave one after
	 * another, and resetDelay starts a new series.
	 */
	int curDelay = 0;
	public void resetDelay(int newDelay){
		curDelay = newDelay;
	}

	float siteCardsCenterX(PlayerSite ps){
		// The middle of the site's card line, used as a hand's source or target when no exact slot
		// is known.
		return ps.siteX + ps.cardStartX + (ps.cardEndX - ps.cardStartX) / 2;
	}

	float siteCardsCenterY(PlayerSite ps){
		return ps.siteY + ps.cardStartY + (ps.cardEndY - ps.cardStartY) / 2;
	}

	/**
	 * A card arrives at a place: place 0 gets the real card, other places only see their count grow.
	 */
	AnimCallback cbAnimCardToPlayerArrived = new AnimCallback() {
		@Override
		public void StartAnimation(CardAnim animator, Object param) {
			sound(SOUND_DEAL);
		}

		@Override
		public void EndAnimation(CardAnim animator, Object param) {
			// param is the destination place; -1, the discard, changes nothing on landing.
			int place = (Integer) param;
			if(place==0)
				insertPlayerCard(animator.cardSuit, animator.cardValue);
			else if(place > 0 && place < playerCount){
				// A hand at another place only grows in count and is laid out again.
				placeCardsCount[place]++;
				rebuildPlayerHand(place);
			}
		}
	};

	// from pack to player
	public void animCardPackPlayer(int place, int dstCardSuit, int dstCardValue, int order){

		// With an empty pack nothing is animated, and curDelay stays as it is.
		if(packCardsCount > 0){

			// The last card of the pack is the trump: it starts face up from the trump position,
			// all others face down from the pack. Only our cards show their face when they land.
			boolean last = packCardsCount == 1;
			// The trump starts face up and every other card face down.
			float startYRot = last ? 0 : (float) Math.PI;
			// A half turn in flight happens for the user's ordinary cards, which land face up, and
			// for the trump going to another place, which lands face down; otherwise there is
			// none.
			float angleYRot = (place == 0) != last ? (float) Math.PI : 0;
			float endScale = place == 0 ? 1f : opposeCardScale;
			float startZRot = last ? trumpAngle : packCenterAngle;
			// Turns from the start angle to the site's angle in radians, plus one full extra turn.
			float angleZRot = -startZRot + 2f * (float)Math.PI + 2f * (float)Math.PI * playerSites[place].placeAngle / 360f;

			// Example: with 24 cards left, paintGame draws 4 backs and the top one is 4 left and 8
			// up from the pack center, which is where this card starts.
			int cardsPaint = Math.max(packCardsCount / 6, 1);
			float cardStartX = last ? trumpCenterX : packCenterX - cardsPaint;
			float cardStartY = last ? trumpCenterY : packCenterY - cardsPaint * 2;

			PlayerSite ps = playerSites[place];
			CardAnim ca = new CardAnim(cardStartX, cardStartY, 1f, startYRot, startZRot, siteCardsCenterX(ps), siteCardsCenterY(ps), endScale,
					angleYRot, angleZRot, P.ANIMS.PACK_TO_PLAYER, curDelay, true, order, pack, dstCardSuit, dstCardValue,
					cbAnimCardToPlayerArrived, place);
			// The pack counter drops at once, the hand grows when the card lands.
			packCardsCount--;
			addAnim(ca);

			// Each card dealt starts after the previous one until resetDelay is called.
			curDelay += P.ANIMS.PACK_TO_PLAYER_DELAY;
		}
	}

	/**
	 * Slot of the next card: a defence goes under the first unbeaten attack card, any other move
	 * to the first free attack slot. -1 if there is none.
	 */
	public int getFirstFreePlaceOnTable(int turnKind){
		for(int i=0; i<TABLE_COLS; i++)
			if(turnKind == GameJudge.TK_DEFEND ? (cards[0][i] != -1 && cards[1][i] == -1) : cards[0][i] == -1)
				return i;
		return -1;
	}

	/**
	 * The slot given to cbAnimCardPlayerTableArrived as the animation's param.
	 */
	class TablePlace {
		int row, col;
		TablePlace(int _row, int _col){
			row = _row;
			col = _col;
		}
	}

	AnimCallback cbAnimCardPlayerTableArrived = new AnimCallback() {
		@Override
		public void StartAnimation(CardAnim animator, Object param) {
		}

		@Override
		public void EndAnimation(CardAnim animator, Object param) {
			TablePlace tp = ((TablePlace) param);
			// The card shows on the table only when its flight ends, unless the table was cleared
			// meanwhile.
			if(cards[tp.row][tp.col] == GameJudge.cardCard(animator.cardSuit, animator.cardValue))
				cardImages[tp.row][tp.col] = pack.getCardBySuitValue(animator.cardSuit, animator.cardValue);
		}
	};

	// from player to table: attack row 0 or defence row 1
	public void animCardPlayerTable(int place, int srcCardSuit, int srcCardValue, int tablePlace, boolean attackRow) {

		int row = attackRow ? 0 : 1;
		cards[row][tablePlace] = GameJudge.cardCard(srcCardSuit, srcCardValue);

		// Cards from other places start at the middle of their card line, at the site's angle.
		PlayerSite ps = playerSites[place];
		float pcx = siteCardsCenterX(ps);
		float pcy = siteCardsCenterY(ps);

		float startZrot = 2f * (float)Math.PI * ps.placeAngle / 360f;
		// find the card in our hand
		if(place==0)
			for(int i=0; i<playerCards.length; i++)
				if(playerCards[i] != null && playerCards[i].suit == srcCardSuit && playerCards[i].value == srcCardValue){
					pcx = placeCardsX[0][i];
					pcy = placeCardsY[0][i];
					startZrot = placeCardsA[0][i];
					// The card leaves the user's hand at once, and its flight starts from the slot
					// it held there.
					playerCards[i] = null;
					break;
				}

		// For place 0, rebuildPlayerHand recounts this from the hand, so only the other places
		// rely on the decrement.
		placeCardsCount[place]--;

		// Other places' cards come face down and turn over in flight.
		CardAnim ca = new CardAnim(pcx, pcy, place == 0 ? 1f : opposeCardScale, place == 0 ? 0 : (float) Math.PI, startZrot,
				cardCenterX[row][tablePlace], cardCenterY[row][tablePlace],
				tableCardScale, place == 0 ? 0 : (float) Math.PI, cardAngle[row][tablePlace] - startZrot, P.ANIMS.PLAYER_TO_TABLE, 0, true,
				animLastOrder() + 1, pack, srcCardSuit, srcCardValue, cbAnimCardPlayerTableArrived, new TablePlace(row, tablePlace)
		);
		addAnim(ca);
		rebuildPlayerHand(place);
	}

	/**
	 * All table cards fly to a place (it takes them) or, with place -1, off the screen to the
	 * discard. The cells are cleared at once.
	 */
	public void animCardTablePlayer(int place){
		// The cards leave as a new series, each starting 100 later than the one before.
		resetDelay(0);
		currentPlayerSelected = -1;

		// Orders 1, 2 and so on in row-major order, so defence cards fly over attack cards.
		int corder = 1;

		for(int i=0; i<TABLE_ROWS; i++)
			for(int j=0; j<TABLE_COLS; j++)
				if(cards[i][j] != -1){
					float ppx, ppy, finalScale;
					if(place > -1){
						ppx = siteCardsCenterX(playerSites[place]);
						ppy = siteCardsCenterY(playerSites[place]);
						finalScale = place == 0 ? 1f : opposeCardScale;
					}else{
						// The discard target lies one card size beyond the top-right corner, off
						// the screen.
						ppx = screenWidth + pack.cardW;
						ppy = -pack.cardH;
						finalScale = tableCardScale;
					}

					// With place 0 the landing card goes into the user's hand, and with -1 nothing
					// changes on landing.
					CardAnim ca = new CardAnim(cardCenterX[i][j], cardCenterY[i][j], tableCardScale, 0, cardAngle[i][j],
							ppx, ppy, finalScale, place == 0 ? 0 : (float) Math.PI, -cardAngle[i][j], 500,
							curDelay, true, corder++, pack,
							GameJudge.cardSuit( cards[i][j] ),
							GameJudge.cardValue( cards[i][j] ),
							cbAnimCardToPlayerArrived, place
					);
					ca.doUseTransparent = place == -1;
					addAnim(ca);

					curDelay += 100;

					// Cells are cleared at once, so new cards can take the slots while these are
					// still flying.
					cards[i][j] = -1;
					cardImages[i][j] = null;
				}
	}

	/**
	 * Advances the animations and balloons. Returns the number of finite animations still
	 * running, 1 before loading finishes.
	 */
	public int process(long timeDelta){

		int animsProcessed = 0;

		try{
			if(loadStatus==LoadStatus.SUCCESS){
				for(int i=0; i<anim.length; i++)
					if(anim[i] != null && anim[i].isAnimating()){
						anim[i].process(timeDelta);
						// Infinite animations run but are not counted.
						if(!anim[i].isInfinite())
							++animsProcessed;
					}

				// pulse the highlight of the current player's cards
				for(long dd = timeDelta; dd > 0; dd-=16){
					// Example: a step of 40 gives three changes of 4, at 40, 24 and 8 left.
					int cres = currentPlayerSelectedAlpha + currentPlayerSelectedAlphaDirection;
					if(cres > 255 || cres < 0)
						currentPlayerSelectedAlphaDirection = -currentPlayerSelectedAlphaDirection;
					currentPlayerSelectedAlpha += currentPlayerSelectedAlphaDirection;
				}
			}else
				animsProcessed++;

			for(int i=0; i<playerCount; i++)
				if(playerMsgs[i] != null)
					playerMsgs[i].process(timeDelta);

		}catch(Exception e){
			// Errors are only logged, so a failing frame does not stop later ones.
			Log.d("app", Log.getStackTraceString(e));
		}

		return animsProcessed;
	}

	public void paint(Canvas c){

		// Without a table bitmap, the canvas is cleared to transparent.
		if(table!=null){
			mx.reset();
			c.drawBitmap(table, mx, pnt);
		}
		else
			c.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);

		if(loadStatus==LoadStatus.LOADING){
			if(loadAnimator!=null)
				loadAnimator.paint(c);
		}else if(loadStatus==LoadStatus.SUCCESS)
			paintGame(c);
	}

	void paintGame(Canvas c) {

		// attack cards first, the defence cards lie over them
		for (int y = 0; y < TABLE_ROWS; y++)
			for (int x = 0; x < TABLE_COLS; x++)
				if(cardImages[y][x]!=null)
					pack.paintCard( cardImages[y][x], c, cardCenterX[y][x], cardCenterY[y][x], cardAngle[y][x], 0, tableCardScale, 255 );

		if(trump!=null){
			// While cards remain, the trump lies face up under the pack; then only its suit shows.
			if(packCardsCount>0)
				pack.paintCard( trump.image, c, trumpCenterX, trumpCenterY, trumpAngle, 0, 1f, 255 );
			else{
				Bitmap bs = suits[ trump.suit ];
				c.drawBitmap(bs, trumpCenterX - bs.getWidth()/2, trumpCenterY - bs.getHeight()/2, pnt);
			}
		}

		// One back per 6 cards, at least one while more than the trump is left.
		int cardsPaint = packCardsCount / 6;
		if(cardsPaint < 1 && packCardsCount > 1)
			cardsPaint = 1;

		float pcx = packCenterX, pcy = packCenterY;
		// Each back sits 1 left and 2 higher than the one below, so pcx and pcy end on the top
		// back.
		for(int i = 0; i<cardsPaint; i++){
			pcx -= 1;
			pcy -= 2;
			pack.paintCard( null, c, pcx, pcy, packCenterAngle, 0, 1f, 255 );
		}

		// The counter shows only while more than the trump is left, and it sits on the top back.
		if (packCardsCount > 1) {
			npdSiteback.setBounds((int)pcx - cardsCountBackSide2, (int)pcy - cardsCountBackSide2, (int)pcx + cardsCountBackSide2, (int)pcy + cardsCountBackSide2);
			npdSiteback.draw(c);

			// the count: a thick black stroke, then a white fill on top
			pnt.setTextAlign(Paint.Align.LEFT);
			pnt.setColor(Color.BLACK);
			pnt.setFakeBoldText(true);
			pnt.setStyle(Paint.Style.FILL_AND_STROKE);
			pnt.setTextSize(12 * ru.telbemex.venturesomeclub.P.DENSITY);
			pnt.setStrokeWidth(3 * ru.telbemex.venturesomeclub.P.DENSITY);
			String cnt = "" + packCardsCount;
			pnt.getTextBounds(cnt, 0, cnt.length(), rTextBounds);
			// Shifting by the center of the text bounds puts the middle of the digits on the top
			// back.
			pcx -= rTextBounds.exactCenterX();
			pcy -= rTextBounds.exactCenterY();
			c.drawText(cnt, pcx, pcy, pnt);
			pnt.setStyle(Paint.Style.FILL);
			pnt.setColor(Color.WHITE);
			pnt.setStrokeWidth(0);
			c.drawText(cnt, pcx, pcy, pnt);
		}

		if(doUseBacking){
			for(int j=0; j<playerCount; j++){
				PlayerSite ps = playerSites[j];

				// extend the backing beyond the screen edge the site is attached to
				int addLeft = 0, addTop = 0, addBottom = 0;
				// Only left, top and bottom sites get the extra fifth; the offset is negative on
				// the left and top.
				if(ps.screenSide == PlayerSite.SS_LEFT)	addLeft = -ps.backW / 5;
				if(ps.screenSide == PlayerSite.SS_TOP)	addTop = -ps.backH / 5;
				if(ps.screenSide == PlayerSite.SS_BOTTOM)	addBottom = ps.backH / 5;

				npdSiteback.setBounds(ps.siteX + addLeft, ps.siteY + addTop, ps.siteX + ps.backW, ps.siteY + ps.backH + addBottom);
				npdSiteback.draw( c );
			}
		}

		for(int j=0; j<playerCount; j++){
			// For place 0 the first placeCardsCount[0] slots of playerCards always hold cards,
			// because that count comes from the sorted hand.
			PlayerSite ps = playerSites[j];

			// The pulsing highlight is painted under the selected place's cards.
			if(currentPlayerSelected == j)
				for(int i=0; i<placeCardsCount[j]; i++)
					pack.paintSelected( c, placeCardsX[j][i], placeCardsY[j][i], placeCardsA[j][i], j == 0 ? 1f : opposeCardScale, currentPlayerSelectedAlpha );

			// our cards face up, not allowed ones at half alpha; the others' face down
			for(int i=0; i<placeCardsCount[j]; i++)
				pack.paintCard( j == 0 ? playerCards[i].image : null, c, placeCardsX[j][i], placeCardsY[j][i], placeCardsA[j][i], 0,
						j == 0 ? 1f : opposeCardScale, j == 0 && !allowedCards[i] ? 128 : 255 );

			Bitmap pa = placeAvatars[j] == null ? bDefUserpic : placeAvatars[j];

			mx.reset();
			// Avatar and cup bitmaps are sized for place 0, so each site scales them by its ratio
			// to place 0.
			if(ps.userpicScale != 1f)
				mx.postScale(ps.userpicScale, ps.userpicScale);
			mx.postTranslate(ps.siteX + ps.userpicX, ps.siteY + ps.userpicY);
			if(pa != null)
				c.drawBitmap(pa, mx, pnt);

			Bitmap bCup = getCup(placeCups[j]);
			if(bCup != null){
				mx.reset();
				if(ps.userpicScale != 1f)
					mx.postScale(ps.userpicScale, ps.userpicScale);
				mx.postTranslate(ps.siteX + ps.cupX, ps.siteY + ps.cupY);
				c.drawBitmap(bCup, mx, pnt);
			}

			if(placeTitles[j] != null){
				mx.reset();
				// On a rotated site, the title is turned by the site's angle and set beside the
				// userpic, an eighth of its height away.
				if(ps.placeAngle != 0){
					mx.postRotate(ps.placeAngle);
					mx.postTranslate(ps.siteX + ps.userpicX + ps.userpicSide + (placeTitles[j].getHeight() >> 3),
							ps.siteY + ps.userpicY + ps.userpicSide);
				}else{
					// our title goes above the userpic, the others below it
					int pth = placeTitles[j].getHeight();
					float pty = ps.siteY + ps.userpicY;
					if(j == 0)
						pty -= pth + (pth >> 3);
					else
						pty += ps.userpicSide + (pth >> 3);
					mx.postTranslate(ps.siteX + ps.userpicX, pty);
				}
				pnt.setAlpha(255);
				c.drawBitmap(placeTitles[j], mx, pnt);
			}

			if(j == foolPlace && bFool != null)
				c.drawBitmap(bFool, ps.siteX + ps.userpicX + ps.userpicSide/2 - bFool.getWidth()/2,
						ps.siteY + ps.userpicY + ps.userpicSide/2 - bFool.getHeight()/2, pnt);
		}

		// card animations, then timeout bars, annotations, balloons, chat button and buttons on top
		for(int i=0; i<anim.length; i++)
			if(anim[i] != null && !(anim[i] instanceof AnnotationAnim))
				anim[i].paint(c);

		// Painted only for a valid place while the bar has not run out.
		if(timeoutPlace > -1 && timeoutPlace < playerCount && timeoutDuration > 0)
			paintTimeout(c, timeoutPlace);

		for(int i=0; i<anim.length; i++)
			if(anim[i] != null && anim[i] instanceof AnnotationAnim)
				anim[i].paint(c);

		for(int i=0; i<playerCount; i++)
			if(playerMsgs[i] != null)
				playerMsgs[i].paint(c, mx, pnt);

		// The chat button shows only after the online init.
		if(showChat)
			c.drawBitmap( bChatDefBtn, bChatDefBtnX, bChatDefBtnY, pnt );

		for (int k=0; k<P.GFX.BUTTON_COUNT; k++)
			if(buttonEnabled[k])
				c.drawBitmap(ingame_buttons[k], buttonX[k], buttonY[k], pnt);
	}

	/**
	 * Bar of the time left to place j, beside its title; vertical for a side seat.
	 */
	void paintTimeout(Canvas c, int j){
		long remains = timeoutTill - System.currentTimeMillis();
		// When time is up, timeoutDuration drops to 0, which also stops paintGame calling this
		// method.
		if(remains <= 0){
			timeoutDuration = 0;
			return;
		}
		PlayerSite ps = playerSites[ j ];

		// index 0 is our full-size bar, index 1 the 0.8 bar of the other places
		int pp = j == 0 ? 0 : 1;
		int tpw = timeoutProgressW[pp];
		int tph = timeoutProgressH[pp];
		// Long arithmetic. Example: 15000 left of 30000 on a bar 300 wide gives 150.
		int actW = (int)(remains * tpw / timeoutDuration);
		int nameAdd = placeTitles[j] != null ? placeTitles[j].getWidth() : 0;

		if(ps.placeAngle==0){
			// The shift binds more loosely than minus, so the bar is centered in the site width
			// that remains right of the title.
			int tox = ps.siteX + nameAdd + (ps.backW - tpw - nameAdd >> 1);
			int toy = ps.siteY + ps.progressbarY;

			c.drawBitmap( timeoutProgressBack[ pp ], tox, toy, pnt );
			// Outside 1..tpw only the back is drawn, as when remains exceeds the duration.
			if(actW > 0 && actW <= tpw){
				timeoutSrcRect.set(0, 0, actW, tph);
				timeoutDstRect.set(tox, toy, tox + actW, toy + tph);
				c.drawBitmap( timeoutProgressBar[ pp ], timeoutSrcRect, timeoutDstRect, pnt );
			}
		}else{
			mx.reset();
			// On side seats both images are rotated by -90 degrees and placed by the same matrix.
			mx.postRotate(-90);
			mx.postTranslate( ps.siteX + ps.progressbarY, ps.siteY + (ps.backH - nameAdd + tpw >> 1) );
			c.drawBitmap( timeoutProgressBack[1], mx, pnt );

			c.save();
			float pbx = ps.siteX + ps.progressbarY;
			float pby = ps.siteY + (ps.backH - nameAdd + tpw >> 1) - actW;
			// The clip keeps only the actW pixels at the bar's lower end, so the fill shrinks
			// toward the bottom as time runs out.
			c.clipRect( pbx, pby, tph + pbx, actW + pby );
			c.drawBitmap( timeoutProgressBar[1], mx, pnt );
			c.restore();
		}
	}

	// six attack/defence pairs in two rows of three; a defence card lies lower right of its attack
	final int TABLE_CARD_CENTER_X[][] = {{600,900,1200,600,900,1200},{650,950,1250,650,950,1250}};
	final int TABLE_CARD_CENTER_Y[][] = {{375,375,375,640,640,640},{405,405,405,670,670,670}};
	final float TABLE_CARD_A[][] = {{-5,4,-3,5,-4,3},{15,-12,14,-15,12,-14}};

	/**
	 * Screen positions and radians taken from the reference tables, filled by buildTableCardPos.
	 */
	float cardCenterX[][] = new float[TABLE_ROWS][TABLE_COLS];
	float cardCenterY[][] = new float[TABLE_ROWS][TABLE_COLS];
	float cardAngle[][] = new float[TABLE_ROWS][TABLE_COLS];

	final Rect timeoutSrcRect = new Rect(), timeoutDstRect = new Rect();

	final Rect rTextBounds = new Rect();

	/**
	 * Loads the table, buttons, timeout bars, deck, suits, the fool mark, backing, chat button
	 * and sounds; localized images (<name>_<lang>.png) are tried first.
	 */
	class LoaderThread extends Thread {
		Activity activity;
		ProgressEvent progressEvent;

		public LoaderThread(Activity _activity, ProgressEvent _progressEvent){
			activity = _activity;
			progressEvent = _progressEvent;
		}

		Bitmap loadLocalized(String name, String locale_id, float scale){
			// With locale de, name + "_de.png" is tried first, then name + ".png"; a null locale
			// skips the first.
			Bitmap ret = null;
			if(locale_id!=null)
				ret = P.TOOLS.assetsLoadScaledBitmapCache( activity, name + "_" + locale_id + ".png", scale, false );
			if(ret==null)
				ret = P.TOOLS.assetsLoadScaledBitmapCache( activity, name + ".png", scale, false );
			return ret;
		}

		@Override
		public void run() {

			loadStatus = LoadStatus.LOADING;

			Exception ex = null;
			// Only the lower-cased language code, such as de.
			String locale_id = activity.getResources().getConfiguration().locale.getLanguage().toLowerCase();

			// default images are english
			if("en".equals(locale_id) || "".equals(locale_id))
				locale_id = null;

			try{

				screenWidth = ru.telbemex.venturesomeclub.P.SCREEN_WIDTH;
				screenHeight = ru.telbemex.venturesomeclub.P.SCREEN_HEIGHT;

				// The loader sets the screen size first, since every hpos and vpos below depends
				// on it.
				cardsCountBackSide2 = hpos( 76 ) / 2;

				TableSettings tase = new TableSettings();
				String cfgCardBack = "common/backs/" + tase.getCardback();
				String cfgDeck = "common/decks/" + tase.getDeck();
				String cfgTable = "common/tables/" + tase.getTable();
				doUseBacking = tase.useBacking();

				// Cards are 214 px wide at reference size and the deck images 315 px.
				float cardsScaleFactor = hpos(214) / 315f;
				// Example on a 1280 screen: hpos(210) = 140 and hpos(214) = 142, so other places'
				// cards are drawn at about 0.986, and table cards at 101 / 142, about 0.711.
				opposeCardScale = (float)hpos(210) / hpos(214);
				tableCardScale = (float)hpos(152) / hpos(214);

				// An interrupt makes the loader return at its next check, without setting SUCCESS
				// or ERROR.
				if(_interrupted)
					return;

				try{
					// read the table size only, then scale it to cover the screen
					BitmapFactory.Options options=new BitmapFactory.Options();
					// Decoding only the bounds gives the image size without building the bitmap.
					options.inJustDecodeBounds = true;
					InputStream is = activity.getAssets().open(cfgTable);
					BitmapFactory.decodeStream(is, null, options);
					is.close();

					// The larger ratio makes the table cover the whole screen: a 1920x1200 image
					// on a 1280x720 screen scales by 0.667 to 1280x800.
					float f = Math.max((float)screenWidth / (float)options.outWidth, (float)screenHeight / (float)options.outHeight);
					table = Tools.assetsLoadScaledBitmapCache(activity, cfgTable, tase.getTable(), f, false);
				}catch(Exception e){
					// A table that fails to load is logged and left null, and paint then clears to
					// transparent.
					Log.d("app", Log.getStackTraceString(e));
				}

				// hpos(n) / n is the screen's width ratio to 1920, rounded at n pixels; the same
				// pattern recurs for the other images.
				float buttonsLoadScale = (float)hpos(241) / 241f;

				Bitmap[] buttons = new Bitmap[ P.GFX.BUTTON_COUNT ];
				for(int k=0; k < P.GFX.BUTTON_COUNT; k++){
					if(_interrupted)
						return;
					buttons[k] = loadLocalized( "durak_nd/btn_" + P.GFX.BUTTON_NAMES[k], locale_id, buttonsLoadScale );
				}
				// Every button is taken to be the size of the first.
				buttonW = buttons[0].getWidth();
				buttonH = buttons[0].getHeight();
				// Set only after every button has loaded, so paint and getButtonTouched see either
				// no buttons or all of them.
				ingame_buttons = buttons;

				bFool = loadLocalized( "durak_nd/ann_" + P.GFX.ANNOTATION_NAMES[P.GFX.ANNOTATION_FOOL], locale_id, buttonsLoadScale );

				// load timeout progress images
				timeoutProgressBar = new Bitmap[2];
				timeoutProgressBack = new Bitmap[2];
				timeoutProgressW = new int[2];
				timeoutProgressH = new int[2];

				float tpbScale = (float)hpos(325) / 325f;
				for(int i=0; i<2; i++){
					// Index 0 is full size for the user, and index 1 is 0.8 of that for the other
					// places.
					float s = i == 0 ? tpbScale : 0.8f * tpbScale;
					timeoutProgressBar[i] = P.TOOLS.assetsLoadScaledBitmapCache( activity, "common/timeout_ipb_fore.png", s, false );
					timeoutProgressBack[i] = P.TOOLS.assetsLoadScaledBitmapCache( activity, "common/timeout_ipb_back.png", s, false );
					timeoutProgressW[i] = timeoutProgressBar[i].getWidth();
					timeoutProgressH[i] = timeoutProgressBar[i].getHeight();
				}

				// load cards
				DurakPack dp = new DurakPack();
				dp.loadRes2(
						activity, cfgDeck + "/",
						cfgCardBack,
						"common_cards/card_selected.png",
						"common_cards/card_black.png",
						cardsScaleFactor, locale_id,
				new Pack.Callback(){
					@Override
					public boolean onLoad(int maxCards, int loadedCards) {
						// stop loading once interrupted
						return !_interrupted;
					}
				});
				// Set only when the pack has finished loading.
				pack = dp;

				trumpCenterX = hpos(1753);
				trumpCenterY = vpos(520);
				// about -110 degrees for the trump and -15 degrees for the pack
				trumpAngle = -1.9198622f;
				packCenterX = hpos(1820);
				packCenterY = vpos(489);
				packCenterAngle = -0.2617994f;

				// suits
				suits = new Bitmap[4];
				// The suit images are drawn in place of the trump once the pack is empty.
				float suitsLoadScale = (float)hpos(127) / 127f;
				for(int i=0; i<4; i++){
					if(_interrupted)
						return;
					suits[i] = P.TOOLS.assetsLoadScaledBitmapCache( activity, "common_cards/suit" + i + ".png", suitsLoadScale, false );
				}

				if(_interrupted)
					return;

				// A nine-patch backing for the sites and the pack counter.
				Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.siteback);
				byte[] chunk = bitmap.getNinePatchChunk();
				npdSiteback = new NinePatchDrawable( activity.getResources(), bitmap, chunk, Tools.getNinePatchPadding(chunk), null );

				float chatBtnScale = (float)hpos(115) / 115f;
				bChatDefBtn = P.TOOLS.assetsLoadScaledBitmapCache( activity, "common/chat_btn.png", chatBtnScale, false );
				bChatDefBtnW = bChatDefBtn.getWidth();
				bChatDefBtnH = bChatDefBtn.getHeight();
				bChatDefBtnX = hpos( 33 );
				bChatDefBtnY = vpos(1080-128-40);

				if(_interrupted)
					return;

				// Sounds load once and are kept across reloads until releaseResources drops them.
				if(sound==null){
					audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
					AssetManager am = activity.getAssets();

					// Indices with no name stay null, and sound() skips them.
					sound = new MediaPlayer[ SOUND_COUNT ];
					for(int i=0; i<SOUND_COUNT; i++){
						if(_interrupted)
							return;
						if(SOUND_NAMES[i]!=null)
							try{
								AssetFileDescriptor afd = am.openFd("common_cards/snd_" + SOUND_NAMES[i] + ".ogg");
								sound[i] = new MediaPlayer();
								sound[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
								sound[i].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
								afd.close();
								// prepareAsync returns before the player is ready.
								sound[i].prepareAsync();
								sound[i].setLooping(false);
							}catch(Exception e){}
					}
				}

				if( progressEvent != null )
					try{
						// The listener hears of the end before the layout below runs and before
						// loadStatus becomes SUCCESS.
						progressEvent.onFinish( false );
					}catch(Exception e){
						Log.d("app", Log.getStackTraceString(e));
					}

				// After loading, cards kept in the game state get images from the new pack, hands and
				// buttons are laid out for the current screen.
				buildTableCardPos(true);
				for(int i=0; i<playerCount; i++)
					rebuildPlayerHand(i);
				for(int i=0; i<playerCards.length; i++)
					if(playerCards[i]!=null)
						playerCards[i].image = pack.getCardBySuitValue(playerCards[i].suit, playerCards[i].value);
				if(trump!=null)
					trump.image = pack.getCardBySuitValue(trump.suit, trump.value);
				toggleButton(-2, false);

				// Set last, so paintGame runs only once the pack, images and layout are all in
				// place.
				loadStatus = LoadStatus.SUCCESS;

			}catch(Exception e){
				ex = e;
			}

			if(ex!=null){
				// ERROR lets the next loadGraphics start a new load.
				loadStatus = LoadStatus.ERROR;
				Log.d("app", Log.getStackTraceString(ex));
			}

			try{
				// Wrapped in a try, because loadAnimator may already be null.
				loadAnimator.stop();
			}catch(Exception e){}
		}
	}

}
