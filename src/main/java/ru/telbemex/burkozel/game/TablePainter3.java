/*
 * Draws a card-table game screen on an Android Canvas and keeps the table state that the drawing
 * needs: the 4x4 grid of played cards, our hand, the opponents' card counts, the pack and trump,
 * player identities, results, turn timeouts and chat balloons. The caller sets up places with
 * init, starts asset loading with loadGraphics (a LoaderThread fills bitmaps, sounds and scales,
 * then moves loadStatus to SUCCESS or ERROR), and then calls process(timeDelta) and paint(canvas)
 * each frame. Game events call the anim* methods, which queue CardAnim objects in the shared anim
 * array; their callbacks write the card into the hand or the table grid only when the animation
 * ends. loadStatus and _interrupted are shared between the loader thread and the caller's thread,
 * and nearly all positions are design coordinates for 1920x1080 scaled through hpos and vpos.
 */
package ru.telbemex.burkozel.game;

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
import android.util.DisplayMetrics;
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

public class TablePainter3 {

	/**
	 * Marker id: passing it to setPlayerIdentity keeps the stored id for that place instead of
	 * replacing it.
	 */
	public static final String SAME_ID = "r50-49_!#@^%$*$%_$#&%$@^%_$49520_63490252904_3690702490654";
	/**
	 * Marker title: setPlayerIdentity compares with equals and keeps the current title text and
	 * bitmap when it receives this value.
	 */
	public static final String SAME_TITLE = "_!#t5-34=5@^%$*$%_$#&%$@^%_$49520_63490252904_3690702490654";
	/**
	 * Marker avatar compared by reference in setPlayerIdentity; passing this exact object keeps
	 * the current avatar for the place.
	 */
	public static final Bitmap SAME_AVATAR = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444); 

	public static enum LoadStatus { NONE, LOADING, SUCCESS, ERROR }
	/**
	 * Set to LOADING and then SUCCESS or ERROR by LoaderThread, reset to NONE by stopLoadGraphics
	 * and releaseResources; paint, process and loadGraphics all branch on it.
	 */
	LoadStatus loadStatus = LoadStatus.NONE;
	
	/**
	 * Design resolution that every hard-coded position in this class refers to; hpos and vpos map
	 * it onto the real screen.
	 */
	final static int ORIGINAL_SCREEN_W = 1920, ORIGINAL_SCREEN_H = 1080;
	final static int ORIGINAL_CARD_W = 315, ORIGINAL_CARD_H = 450;
	
	int screenWidth, screenHeight;
	/**
	 * Holds the squared touch radius in pixels (rpx * rpx), so callers compare it with a squared
	 * distance and need no square root.
	 */
	public int PLAYER_TOUCH_LASTMSG_RADIUS_PX;
	
	Bitmap table = null;
	
	DurakPack pack = null;
	
	/**
	 * Scales relative to our own hand cards; the loader sets them from design widths, e.g. on any
	 * width tableCardScale is about 152/214, roughly 0.71.
	 */
	float tableCardScale, opposeCardScale;

	float trumpCenterX, trumpCenterY, trumpAngle; 
	Bitmap[] suits = null;

	float packCenterX, packCenterY, packCenterAngle;
	
	Bitmap[] ingame_buttons = null;
	float buttonW, buttonH;

	NinePatchDrawable npdSiteback;
	/**
	 * Half the side of the square nine-patch drawn behind the number of cards left in the pack.
	 */
	int cardsCountBackSide2;
	
	Bitmap bChatDefBtn;
	public float bChatDefBtnX, bChatDefBtnY, bChatDefBtnW, bChatDefBtnH;
	
	/**
	 * One chat balloon per screen place, rebuilt by prepareBalloons for the current number of
	 * players.
	 */
	BalloonChatMessage2[] playerMsgs = new BalloonChatMessage2[4];
	
	/**
	 * Index 0 is used for our place (place 0), index 1 for every other place, which gets a bar
	 * loaded at 0.8 of the size.
	 */
	public int[] timeoutProgressW, timeoutProgressH;
	public Bitmap[] timeoutProgressBar, timeoutProgressBack;

	public PlayerSite[] playerSites;
	
	final int SOUND_COUNT = 9;
	/**
	 * Indices into sound and SOUND_NAMES; entries whose name is null get no MediaPlayer, so
	 * sound() does nothing for them.
	 */
	final int SOUND_CLICK = 0;
	final int SOUND_DEAL = 1;
	final int SOUND_GET = 2;
	final int SOUND_REVEAL = 5;
	final int SOUND_YOURTURN = 8;
	
	final String SOUND_NAMES[] = { "click", "deal", "get", null, null, "reveal", null, null, "yourturn" };
	/**
	 * Read from TableSettings by the loader; when false, paintGame skips the nine-patch backing
	 * behind each player site.
	 */
	boolean doUseBacking = true;
	
	final Paint loadingPnt = new Paint();
	final Matrix mx = new Matrix();
	
	Paint pnt = new Paint(), pointsPnt = new Paint();
	/**
	 * Default only; both init overloads overwrite it with the hand size passed in, and markAllowed
	 * and finishPlayerMove loop up to it.
	 */
	int HAND_SIZE = 4;
	
	int TABLE_ROWS = 4;
	int TABLE_COLS = 4;
	
	// -1 - none, >-1 - current player
	int timeoutPlace = -1;
	
	Bitmap bDefUserpic = null;
	
	/**
	 * cupImages is a lazy cache indexed by achievement id; placeCups holds the id per place, where
	 * -2 (and any id outside 4..6) draws no cup.
	 */
	Bitmap cupImages[];
	int placeCups[];
	
	/**
	 * Table grid indexed [row][column]: animCardPlayerTable uses the turn number as row and the
	 * table place as column; cards holds GameJudge-encoded cards with -1 for an empty cell,
	 * cardImages the matching bitmap or null.
	 */
	Bitmap cardImages[][];
	int cards[][];	

	// players
	int playerCount = 0;
	
	/**
	 * Cards still in the pack; every deal animation takes one, and when it reaches 1 the next card
	 * dealt is the trump.
	 */
	int packCardsCount = 36;
	int turnNum;
	
	int cardOrderPos = 0;
	
	// common
	float selectedCardOfs;

	// buttons
	boolean buttonEnabled[];
	float buttonX[], buttonY[];
	
	// player hand
	SCard playerCards[];
	/**
	 * selectedCards[i] is the order in which hand slot i was picked (0 first, 1 second, ...) or -1
	 * when unpicked; finishPlayerMove uses it to order the returned cards.
	 */
	public int selectedCards[];
	public boolean playerMove = false;
	
	/**
	 * Parallel to playerCards; false makes a hand card unpickable and paintGame draws it at half
	 * alpha.
	 */
	boolean allowedCards[];
	
	/**
	 * Per screen place: how many cards it holds and each card's screen centre and angle in
	 * radians, laid out by rebuildPlayerHand.
	 */
	int placeCardsCount[];
	
	float placeCardsX[][], placeCardsY[][], placeCardsA[][];
	
	String placeIds[];
	/**
	 * placeTitles are pre-rendered bitmaps of sPlaceTitles, so text is not laid out every frame.
	 */
	Bitmap placeAvatars[], placeTitles[];
	
	String sPlaceTitles[];
	private String sPlaceResult[];

	/**
	 * Numeric points per place for the current round; sRoundPoints is the text that
	 * makePlaceResultRoundPoints renders.
	 */
	private int[] 
			roundPoints;
	private String[] 
			sRoundPoints;
	
	/**
	 * Rendered "result [round points]" label per place.
	 */
	Bitmap placeResults[];
	
	SCard trump = null;
	/**
	 * Place whose cards get the pulsing highlight, -1 for none; the alpha moves by the direction
	 * value every 16 ms of process time.
	 */
	public int currentPlayerSelected = -1;
	int currentPlayerSelectedAlpha = 255, currentPlayerSelectedAlphaDirection = 4;
	
	int ourPlace=-1;
	/**
	 * place_srv2cli maps a server place to a screen place (0 is always us) and place_cli2srv maps
	 * back; only the networked init builds them.
	 */
	private int[] place_cli2srv, place_srv2cli;
	
	LoaderThread loader = null;
	
	LoadAnimator loadAnimator = null;
	
	private boolean showChat = false;
	
	/**
	 * timeoutTill is an absolute System.currentTimeMillis() value; timeoutDuration is the full
	 * length the progress bar is measured against.
	 */
	long timeoutDuration, timeoutTill;
	
	AudioManager audioManager;
	MediaPlayer sound[] = null;
	
	int moveCombinationId = GameJudge.COMB_NONE;
	/**
	 * Indexed directly by moveCombinationId, so the combination ids in the range initPlayerMove
	 * checks are used as positions in this array.
	 */
	final int[] COMB2BTN = new int[]{ P.GFX.BUTTON_BURA, P.GFX.BUTTON_MOLODKA, P.GFX.BUTTON_MOSKVA, P.GFX.BUTTON_4KONCA }; 

	/**
	 * Polled by LoaderThread between loading steps and by the pack loader callback; once true the
	 * loader returns at its next check.
	 */
	boolean _interrupted = false;	
	public void interrupt(){
		_interrupted = true;
	}
	/**
	 * Frees bitmaps, sounds and the pack and drops the player-site data, then sets loadStatus to
	 * NONE so paint draws only the background and the next loadGraphics loads everything again.
	 */
	public void releaseResources(){

		Tools.releaseBitmaps( table, bChatDefBtn, bDefUserpic );
		table = bChatDefBtn = bDefUserpic = null;
		Tools.releaseBitmaps( suits );
		suits = null;
		Tools.releaseBitmaps( ingame_buttons );
		ingame_buttons = null;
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
		Tools.releaseBitmaps( placeResults );
		placeResults = null;
		placeCups = null;
		cardImages = null;
		cupImages = null;
		playerCards = null;
		trump = null;
		loadAnimator = null;
		loadStatus = LoadStatus.NONE;
		
		System.gc();
		
	}

	/**
	 * Returns -1 when the mapping has not been built (only the networked init builds it) or the
	 * index is outside it, since the exception is swallowed.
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
	 * Multiplies before dividing to keep integer precision, e.g. on a 1280 px wide screen
	 * hpos(1570) = 1570 * 1280 / 1920 = 1046. screenWidth is set by the loader, so before loading
	 * this returns 0.
	 */
	public int hpos(int srcw) {
		return srcw * screenWidth / ORIGINAL_SCREEN_W;
	}
	public int vpos(int srch) {
		return srch * screenHeight / ORIGINAL_SCREEN_H;
	}
	
	/**
	 * Configures the three paints and allocates fixed-size arrays for four places, a 4x4 table and
	 * up to 36 hand cards; graphics are loaded later by loadGraphics.
	 */
	public TablePainter3(){
		pnt.setAntiAlias(true);
		pnt.setFilterBitmap(true);
		pnt.setDither(true);
		pnt.setAlpha(255);
		pointsPnt.setAntiAlias(true);
		pointsPnt.setFilterBitmap(true);
		pointsPnt.setDither(true);
		pointsPnt.setColor( Color.rgb(163, 241, 255) );
		pointsPnt.setAlpha(255);
		pointsPnt.setStyle( Paint.Style.FILL );
		pointsPnt.setTypeface( Typeface.SERIF );
		pointsPnt.setTextSize(24);
		pointsPnt.setTextAlign(Paint.Align.CENTER);
		loadingPnt.setAntiAlias(true);
		loadingPnt.setFilterBitmap(true);
		loadingPnt.setDither(true);
		loadingPnt.setColor(Color.WHITE);
		loadingPnt.setAlpha(255);
		loadingPnt.setStyle( Paint.Style.FILL );
		loadingPnt.setTypeface( Typeface.SERIF );
		loadingPnt.setTextSize(48);
		loadingPnt.setTextAlign(Paint.Align.CENTER);
		
		cardImages = new Bitmap[4][4];
		cards = new int[4][4];
		cupImages = new Bitmap[ ru.telbemex.venturesomeclub.P.ACHIEVEMENTS_IMAGE.length ];
		Arrays.fill(cupImages, null);
		buttonEnabled = new boolean[P.GFX.BUTTON_COUNT];
		Arrays.fill(buttonEnabled, false);
		buttonX = new float[P.GFX.BUTTON_COUNT];
		buttonY = new float[P.GFX.BUTTON_COUNT];
		playerCards = new SCard[36];
		Arrays.fill(playerCards, null);
		selectedCards = new int[4];
		Arrays.fill(selectedCards, -1);
		allowedCards = new boolean[36];
		Arrays.fill(allowedCards, false);
		placeCardsCount = new int[4];
		Arrays.fill(placeCardsCount, 0);
		placeCardsX = new float[4][];
		placeCardsY = new float[4][];
		placeCardsA = new float[4][];
		for(int i=0; i<4; i++){
			placeCardsX[i] = new float[36];
			placeCardsY[i] = new float[36];
			placeCardsA[i] = new float[36];
		}
		placeIds = new String[4];
		Arrays.fill(placeIds, null);
		placeAvatars = new Bitmap[4];
		Arrays.fill(placeAvatars, null);
		placeTitles = new Bitmap[4];
		Arrays.fill(placeTitles, null);
		sPlaceTitles = new String[4];
		Arrays.fill(sPlaceTitles, "");
		sPlaceResult = new String[4];
		Arrays.fill(sPlaceResult, "0");
		roundPoints = new int[4];
		Arrays.fill(roundPoints, 0);
		sRoundPoints = new String[4];
		Arrays.fill(sRoundPoints, "0");
		placeResults = new Bitmap[4];
		Arrays.fill(placeResults, null);
		placeCups = new int[4];
		// -2 is outside the ids getCup accepts, so no cup is drawn until setPlaceCup stores one.
		Arrays.fill(placeCups, -2);
		timeoutDuration = 0;
		timeoutTill = 0;
		timeoutPlace = -1;
	}
	
	/**
	 * Resets per-game state (table, hand, identities, points, animations, buttons, timeout) while
	 * keeping loaded graphics and sounds.
	 */
	void clearVars(){
		
		for(int i=0; i<cardImages.length; i++)
			if(cardImages[i]!=null)
				Arrays.fill(cardImages[i], null);
		
		for(int i=0; i<cards.length; i++)
			if(cards[i]!=null)
				Arrays.fill(cards[i], -1);
		
		packCardsCount = 36;
		cardOrderPos = 0;
		turnNum = 0;
		
		trump = null;

		Arrays.fill(placeIds, null);
		Arrays.fill(placeAvatars, null);
		Arrays.fill(placeTitles, null);
		Arrays.fill(sPlaceResult, "0");
		Arrays.fill(roundPoints, 0);
		Arrays.fill(sRoundPoints, "0");
		
		// anim is initialised at its declaration, which runs before the constructor body, so it is
		// never null here unless releaseResources has run.
		Arrays.fill(anim, null);
		Arrays.fill(buttonEnabled, false);
		Arrays.fill(playerCards, null);
		Arrays.fill(selectedCards, -1);
		Arrays.fill(allowedCards, false);
		Arrays.fill(placeCardsCount, 0);
		
		playerMove = false;
		currentPlayerSelected = -1;
		currentPlayerSelectedAlpha = 255;
		currentPlayerSelectedAlphaDirection = 4;

		timeoutDuration = 0;
		timeoutTill = 0;
		timeoutPlace = -1;

		System.gc();
		
	}
	
	/**
	 * Sets up a game without chat or place mapping. playerSites must be built before
	 * prepareBalloons and prepareDefUserpic, which index it by place; buildTableCardPos(false)
	 * empties the table grid.
	 */
	public void init(Activity activity, int _playerCount, int _handSize){
		
		clearVars();
		HAND_SIZE = _handSize;
		showChat = false;
		
		playerCount = _playerCount;

		playerSites = PlayerSite.getSites(ru.telbemex.venturesomeclub.P.SCREEN_WIDTH, ru.telbemex.venturesomeclub.P.SCREEN_HEIGHT, playerCount);
		
		prepareBalloons(activity);
		
		prepareDefUserpic();
		
		buildTableCardPos(false);

	}
	
	/**
	 * Networked setup: screen place 0 is always our server place. Example with 3 players and
	 * ourPlace 1: srv2cli becomes [2, 0, 1] and cli2srv becomes [1, 2, 0].
	 */
	public void init(Activity activity, int _playerCount, int _handSize, int _ourPlace){

		clearVars();
		HAND_SIZE = _handSize;		
		showChat = true;
		
		playerCount = _playerCount;
		
		playerSites = PlayerSite.getSites(ru.telbemex.venturesomeclub.P.SCREEN_WIDTH, ru.telbemex.venturesomeclub.P.SCREEN_HEIGHT, playerCount);
		
		ourPlace = _ourPlace;
		place_srv2cli = new int[ _playerCount ];
		place_cli2srv = new int[ _playerCount ];
		for(int i=0; i<_playerCount; i++){
			place_srv2cli[ _ourPlace ] = i;
			place_cli2srv[ i ] = _ourPlace;
			_ourPlace = (_ourPlace + 1) % _playerCount;
		}
		
		prepareBalloons(activity);
		
		prepareDefUserpic();

		for(int i=0; i<_playerCount; i++){
			// Passing nulls clears any id, avatar and title left from an earlier game.
			setPlayerIdentity( i, null, null, null );
		}
		
		buildTableCardPos(false);
		
		// No place shows a cup until setPlaceCup is called.
		Arrays.fill(placeCups, -2);

	}
	
	/**
	 * Builds one nine-patch balloon per place from the drawable chosen by the site's balloonType,
	 * positioned at the site's balloon offset with a 14 dp text size; the fifth argument is true
	 * only for our place 0.
	 */
	void prepareBalloons(Activity activity){
		
		Log.d("app", "prepareBalloons(...)");
		
		int[] balloonIds = { R.drawable.balloon_plr, R.drawable.balloon_left, R.drawable.balloon_opp1, R.drawable.balloon_opp2 };
		
		Resources res = activity.getResources();
		Bitmap bb;
		byte[] bch;
		NinePatchDrawable npdBalloon;
		Rect rBalloonPadding;
		
		// destroy old balloons
		Arrays.fill(playerMsgs, null);
		// Only the first playerCount entries are rebuilt; the rest stay null, which paintGame and
		// process skip.
		for(int i=0; i<playerCount; i++){
	
			PlayerSite ps = playerSites[i];
			
			bb = BitmapFactory.decodeResource( res, balloonIds[ ps.balloonType ] );
			bch = bb.getNinePatchChunk();
			rBalloonPadding = P.TOOLS.getNinePatchPadding(bch);
			
			npdBalloon = new NinePatchDrawable(res, bb, bch, rBalloonPadding, null); 
			playerMsgs[i] = new BalloonChatMessage2(
					ps.siteX + ps.balloonX, ps.siteY + ps.balloonY, ps.balloonW,
					14 * activity.getResources().getDisplayMetrics().density,
					(i==0), 
					rBalloonPadding,
					npdBalloon, ps.placeAngle
			);
	
		}
	
	}
	
	/**
	 * Scales the default userpic once to place 0's userpic side; every other place draws the same
	 * bitmap with userpicScale, e.g. sides 90 and 60 give 60 / 90 = 0.667. On any failure
	 * bDefUserpic stays null.
	 */
	void prepareDefUserpic(){
		
		try{
			bDefUserpic = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource( App.inst().getResources(), R.drawable.def_userpic), 
					playerSites[0].userpicSide, playerSites[0].userpicSide, true);
			for(int i=0; i<playerCount; i++)
				playerSites[i].userpicScale = (float)playerSites[i].userpicSide / (float)playerSites[0].userpicSide; 			
			
		}catch(Exception e){ bDefUserpic = null; }
	
	}

	/**
	 * Decodes and scales the cup for achievement ids 4..6 on first use and caches it in cupImages;
	 * any other id, including the default -2, returns null and no cup is drawn.
	 */
	Bitmap getCup(int achievementId){
		
		if(achievementId < 4 || achievementId > 6)
			return null;
		
		Bitmap ret = null;
		try{
			
			if(cupImages[achievementId]==null){
				Resources res = App.inst().getResources();
				cupImages[achievementId] = Bitmap.createScaledBitmap(
						BitmapFactory.decodeResource( res, ru.telbemex.venturesomeclub.P.ACHIEVEMENTS_IMAGE[ achievementId ] ), playerSites[0].cupSide, playerSites[0].cupSide, true);
			}
			
			ret = cupImages[achievementId];
			
		}catch(Exception e){ ret = null; }
		
		
		return ret;
	}
	
	/**
	 * Shortens the server's duration by the time already spent since receipt, e.g. 15000 ms
	 * received 400 ms ago gives timeoutDuration 14600 and timeoutTill now + 14600.
	 */
	public void initTimeout(int toPlace, long toDuration, long receivedAt){
				
		timeoutPlace = toPlace;
		long now = System.currentTimeMillis();
		timeoutDuration = toDuration - (now - receivedAt);
		timeoutTill = timeoutDuration + now;
		
	}
	
	public void clearTimeout(){
		timeoutPlace = -1;
		timeoutDuration = 0;
		timeoutTill = 0;
	}
	
	/**
	 * When graphics are already loaded or loading, only recomputes the table grid positions and
	 * images on a new thread (as after a screen change) and reports onFinish(true); otherwise
	 * starts the load animation and a LoaderThread, which reports onFinish(false).
	 */
	public void loadGraphics(final Activity activity, final ProgressEvent _progressEvent){
		
	    DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);				
	    
		// LOADING also takes this branch, so a second call during loading starts no second loader.
		if(loadStatus==LoadStatus.SUCCESS || loadStatus==LoadStatus.LOADING){
			
			new Thread(new Runnable(){
	
				@Override
				public void run() {
					Log.d("app", "loadStatus = " + loadStatus + " return");
					
					buildTableCardPos(true);
					
					if(_progressEvent!=null){
						try{
							java.lang.Thread.yield();
							_progressEvent.onFinish(true);
						}catch(Exception e){}					
					}
				}
	    		
	    	}).start();
		}else{
			
			String[] LI_ITEMS = new String[]{ 
					"common_cards/suit0.png", 
					"common_cards/suit2.png", 
					"common_cards/suit1.png", 
					"common_cards/suit3.png" };
			loadAnimator = new LoadAnimator(LI_ITEMS, activity, ru.telbemex.venturesomeclub.P.SCREEN_WIDTH, ru.telbemex.venturesomeclub.P.SCREEN_HEIGHT, ORIGINAL_SCREEN_W, mx, pnt);

			
			loader = new LoaderThread(activity, _progressEvent);
			loader.start();
			
		}
	}
	
	/**
	 * Calls Thread.interrupt on the loader thread and stops the load animation, swallowing the
	 * exception when either is null; status goes back to NONE so the next loadGraphics starts a
	 * fresh load.
	 */
	public void stopLoadGraphics(){
		try{
			loader.interrupt();
			loadAnimator.stop();
		}catch(Exception e){}
		loader = null;
		loadStatus = LoadStatus.NONE;
	}
	
	/**
	 * Plays only in normal ringer mode; seekTo(0) restarts a sound that is still playing. Any
	 * failure, such as sounds not loaded yet, is silently ignored.
	 */
	public final void sound(int soundId){
		try{
			if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && sound[soundId]!=null){
				sound[soundId].seekTo(0);
				sound[soundId].start();
			}
		}catch(Exception e){}
	}
	
	/**
	 * Also disables every hand card, so nothing can be picked until markAllowed or
	 * markAllowedPlayerCards enables cards again.
	 */
	public void resetCurrentPlayer(){ 
		currentPlayerSelected = -1; 
		markAllPlayerCards( false, "resetCurrentPlayer" );
	}
	
	public void initTraining(){
		
		for(int i=0; i<playerCount; i++)
			setPlayerIdentity(i, null, null, null);
	}
	
	/**
	 * Prepares a new deal: refills the pack count, clears the hand, table rows, selection, points,
	 * animations and buttons. With nextRound true the accumulated results in sPlaceResult are
	 * kept.
	 */
	public void initTable(boolean nextRound){
		
		try{		
			cardOrderPos = 0;
			resetCurrentPlayer();
			
			trump = null;
			packCardsCount = 36;
			turnNum = 0;
			
			Arrays.fill(playerCards, null);
			
			Arrays.fill(placeCardsCount, 0);
			for(int i=0; i<playerCount; i++){
				Arrays.fill(cardImages[i], null);
				Arrays.fill(cards[i], -1);	
			}
			Arrays.fill(selectedCards, -1);
			Arrays.fill(roundPoints, 0);
			Arrays.fill(sRoundPoints, "0");
			Arrays.fill(anim, null);
			Arrays.fill(buttonEnabled, false);
			
			if(!nextRound)
				Arrays.fill(sPlaceResult, "0"); 
			
			// Animations queued for the new deal start without delay.
			resetDelay(0);
			
		}catch(Exception e){
			Log.d("app", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Starts our turn; a combination id in the BURA..4KONCA range also shows its combination
	 * button, and markAllowed then decides which hand cards can be picked.
	 */
	public void initPlayerMove(int _turnNum, int combinationId){
		
		turnNum = _turnNum;
		playerMove = true;
		moveCombinationId = combinationId;
		if(moveCombinationId>=GameJudge.COMB_BURA && moveCombinationId<=GameJudge.COMB_4KONCA){
			toggleButton( COMB2BTN[moveCombinationId], true );
			markAllowed();
		}
		markAllowed();
		
	}	
	
	// when player touch
	public void markCard(float touchX, float touchY){
		try{
			for(int i=playerCards.length-1; i>=0; --i){
				if(playerCards[i]!=null){
					if(allowedCards[i] && pack.isCardTouched(touchX, touchY, placeCardsX[0][i], placeCardsY[0][i], placeCardsA[0][i], 0, 1)){
						if(selectedCards[i]==-1){
							// selection order number of the touched card
							int scnt = 0;
							for(int j=0; j<selectedCards.length; j++)
								if(selectedCards[j] != -1)
									scnt++;
							selectedCards[i] = scnt;
							// ++scnt is always at least 1, so CANCEL is enabled after any pick;
							// MOVE is enabled on the first turn for any pick, otherwise only when
							// the count equals the number of cards already led in row 0.
							toggleButton( P.GFX.BUTTON_CANCEL, ++scnt > 0 );
							toggleButton( P.GFX.BUTTON_MOVE, turnNum == 0 || scnt == firstMoveSize() );
						}
						// Stops at the topmost touched allowed card even if it was already picked,
						// so a touch never reaches a card below it.
						break;
					}
				}
			}
			markAllowed();
		}catch(Exception e){}
	}

	// recompute which hand cards may be selected
	public void markAllowed(){
		 
		boolean allowAll = false;
		
		if(moveCombinationId != GameJudge.COMB_NONE)
			allowAll = true;
		
		int selectedCount = 0, firstTurnCount = firstMoveSize();
		
		for(int j=0; j<selectedCards.length; j++)
			if(selectedCards[j] > -1)
				selectedCount++;
		
		if(turnNum==0 && selectedCount==0)
			allowAll = true;
			
		if(turnNum>0 && selectedCount < firstTurnCount)
			allowAll = true;
			
		if(allowAll)
			Arrays.fill(allowedCards, true);
		else{
			// Only the first HAND_SIZE slots are updated in this branch and the next; the others
			// keep their earlier flags.
			if(turnNum>0 && selectedCount==firstTurnCount){
				for(int j=0; j < HAND_SIZE; j++)
					allowedCards[j] = selectedCards[j]>-1;
			}
			else{			
			
				String plc = "";
				for(int i=0; i<playerCards.length; i++)
					plc = plc + ("".equals(plc) ? "" : ", ") + playerCards[i]; 
				
				// ftrump holds the suit of the card picked first (selection number 0), which sets
				// the suit that the other picks must follow.
				if(turnNum==0){
					int ftrump = -1;
					for(int j=0; j < HAND_SIZE; j++)
						if(selectedCards[j]==0){
							ftrump = playerCards[j].suit;
							break;
						}
					if(ftrump!=-1){
						for(int j=0; j < HAND_SIZE; j++)
							allowedCards[j] = (selectedCards[j]>-1 || playerCards[j].suit == ftrump);
					}
				}
			}
		}
	}
	
	/**
	 * Drops every pick and hides CANCEL, then recomputes which cards may be picked.
	 */
	public void clearMarks(){
		Arrays.fill(selectedCards, -1);
		toggleButton( P.GFX.BUTTON_CANCEL, false );
		markAllowed();
	}

	/**
	 * Returns the picked cards encoded by GameJudge.cardCard in pick order, e.g. slot 2 picked
	 * first and slot 0 second give [card in slot 2, card in slot 0]; returns null when nothing is
	 * picked. Afterwards the combination, picks and all buttons are reset.
	 */
	public int[] finishPlayerMove(){
		
		int[] ret = null;
		
		int cnt = 0;
		for(int i=0; i<selectedCards.length; i++)
			if(selectedCards[i]!=-1)
				cnt++;
		
		if(cnt>0){
			ret = new int[cnt];
			
			for(int i=0; i<HAND_SIZE; i++)
				if(selectedCards[i] > -1)
					ret[ selectedCards[i] ] = GameJudge.cardCard( playerCards[i].suit, playerCards[i].value );

		}
		
		moveCombinationId = GameJudge.COMB_NONE;
		
		Arrays.fill(allowedCards, true);
		Arrays.fill(selectedCards, -1);
		for(int k=0; k < P.GFX.BUTTON_COUNT; k++)
			toggleButton( k, false );
		
		return ret;
	}

	public void toggleCombOff(){
		for(int cid : P.GFX.BUTTON_COMB_IDS)
			toggleButton(cid, false);			
	}

	/**
	 * Number of cards led this trick: -1 on the first turn, else the count of filled cells at the
	 * start of row 0, e.g. row 0 = [card, card, -1, -1] gives 2.
	 */
	int firstMoveSize(){
		if(turnNum==0)
			return -1;
		
		int cnt = 0;
		for(int i=0; i < TABLE_COLS; i++)
			if(cards[0][i] != -1)
				cnt++;
			else
				break;
				
		return cnt;
	}
	
	/**
	 * Stores the new state, then lays out every enabled button bottom-up in id order from design
	 * point (1570, 981), 90 design pixels apart, so on 1920x1080 the first enabled button sits at
	 * y 981 and the second at 891.
	 */
	public void toggleButton(int buttonId, boolean buttonEnabledNew){
		
		// -2 only relayouts the enabled buttons, other out-of-range ids switch all of them
		if(buttonId != -2){
			if(buttonId > -1 && buttonId < P.GFX.BUTTON_COUNT){
				buttonEnabled[buttonId] = buttonEnabledNew;
			}else{
				for(int k=0; k<P.GFX.BUTTON_COUNT; k++)
					buttonEnabled[k] = buttonEnabledNew;				
			}
		}
		
		float startX = hpos(1570);
		float startY = vpos(981);
		float intervalY = vpos(90);
		
		for(int i=0; i<P.GFX.BUTTON_COUNT; i++){
			if(buttonEnabled[i]){
				buttonX[i] = startX;
				buttonY[i] = startY;
				startY -= intervalY; 
			}
		}
		
	}

	/**
	 * Converts the design grid into screen coordinates and degree angles into radians, e.g. -10
	 * degrees becomes about -0.1745. With isRotated it rebuilds each cell's bitmap from the
	 * encoded cards, which needs the pack loaded; otherwise it empties the grid.
	 */
	void buildTableCardPos(boolean isRotated) {
		for(int y=0; y<4; y++)
			for(int x=0; x<4; x++){
				cardCenterX[y][x] = hpos(TABLE_CARD_CENTER_X[y][x]);
				cardCenterY[y][x] = vpos(TABLE_CARD_CENTER_Y[y][x]);
				cardAngle[y][x] = 2f * (float)Math.PI * TABLE_CARD_A[y][x] / 360f;
			}
		
		if(isRotated){
			
			for(int y=0; y<4; y++)
				for(int x=0; x<4; x++)			
					cardImages[y][x] = pack.getCardBySuitValue( 
							GameJudge.cardSuit( cards[y][x] ), 
							GameJudge.cardValue( cards[y][x] ) );
				
		}else{
			for(int y=0; y<4; y++)
				for(int x=0; x<4; x++){
					cards[y][x] = -1;
					cardImages[y][x] = null;
				}
		}
		
	}		
	
	/**
	 * Per-place update rules: avatar SAME_AVATAR keeps the old one, any other value replaces it
	 * (null clears it); title null clears, SAME_TITLE keeps, other text is stored and rendered; id
	 * SAME_ID keeps, anything else, including null, replaces it.
	 */
	public void setPlayerIdentity(int placeNum, String id, Bitmap avatar, String title){
		
		String avn = ""; 
		if(avatar==null)
			avn = "";
		else
			avn = "("+avatar.getWidth()+" x "+avatar.getHeight()+")";
		
		Log.d("app", "setPlayerIdentity(placeNum = " + placeNum
				+ ", id = " + id + ", avatar = " + avatar + " " + avn + 
				", title = " + title + ")");
		
		if(avatar!=SAME_AVATAR)
			placeAvatars[placeNum] = null;
		
		if(title==null){
			placeTitles[placeNum] = null;
			sPlaceTitles[placeNum] = "";
		}
		
		if(!SAME_ID.equals(id))
			placeIds[placeNum] = id;
		
		if( title != null && !SAME_TITLE.equals( title ) )
			sPlaceTitles[ placeNum ] = title;
		
		if( avatar != null && avatar != SAME_AVATAR )
			placeAvatars[placeNum] = avatar;
		
		if( title != null && !SAME_TITLE.equals( title ) ){
			
			try{
				Paint tpnt = new Paint();
				
				tpnt.setStyle( Paint.Style.FILL );
				tpnt.setColor( Color.WHITE );
				tpnt.setTextSize( (12) * ru.telbemex.venturesomeclub.P.DENSITY );
				tpnt.setAntiAlias( true );
				tpnt.setTypeface( Typeface.SANS_SERIF );
				tpnt.setTextAlign( Paint.Align.CENTER );
		
				// The bitmap is exactly as wide as the measured text and as tall as ascent plus
				// descent, with the baseline at bl, so the title has no padding.
				int tw = (int)(tpnt.measureText( title ) + 0.5f);
				float bl = (int)-tpnt.ascent() + 0.5f;
				int th = (int)(bl + tpnt.descent() + 0.5f);					
				Bitmap bm = Bitmap.createBitmap( tw, th, Bitmap.Config.ARGB_4444 );
				Canvas bmc = new Canvas( bm );
				bmc.drawColor( 0x00000000 );
				bmc.drawText( title, bm.getWidth() / 2, bl, tpnt );
				placeTitles[placeNum] = Bitmap.createBitmap( bm );
			}catch(Exception e){
				Log.d("app", Log.getStackTraceString(e));
			}
		}
		
	}
	
	/**
	 * A place index outside 0..3 is silently ignored.
	 */
	public void setPlaceCup(int placeNum, int cup){
		try{
			placeCups[placeNum] = cup; 
		}catch(Exception e){}
	}

	/**
	 * Renders "result [round points]" at 11 dp, e.g. result "2" and points "31" become "2 [31]"; a
	 * missing part shows as "0". Failures leave the previous bitmap in place.
	 */
	private void makePlaceResultRoundPoints(int index){
		
		String stxt = 
				(sPlaceResult[index]!=null && sPlaceResult[index] != "" ? sPlaceResult[index] : "0") + 
				" [" +
				(sRoundPoints[index]!=null && sRoundPoints[index] != "" ? sRoundPoints[index] : "0") + 
				"]"
		;
		
		int fntSize = 11;
		
		try{
			Paint tpnt = new Paint();
			
			tpnt.setStyle( Paint.Style.FILL );
			tpnt.setColor( Color.WHITE );
			tpnt.setTextSize( fntSize * ru.telbemex.venturesomeclub.P.DENSITY );
			tpnt.setAntiAlias( true );
			tpnt.setTypeface( Typeface.SANS_SERIF );
			tpnt.setTextAlign( Paint.Align.CENTER );
	
			int tw = (int)(tpnt.measureText( stxt ) + 0.5f);
			float bl = (int)-tpnt.ascent() + 0.5f;
			int th = (int)(bl + tpnt.descent() + 0.5f);					
			Bitmap bm = Bitmap.createBitmap( tw, th, Bitmap.Config.ARGB_4444 );
			Canvas bmc = new Canvas( bm );
			bmc.drawColor( 0x00000000 );
			bmc.drawText( stxt, bm.getWidth() / 2, bl, tpnt );
			placeResults[index] = Bitmap.createBitmap( bm );
			
		}catch(Exception e){}

	}
	
	/**
	 * Both setters store the text and re-render the combined label, so they can be called in any
	 * order.
	 */
	public void setPlaceResult( int index, String placeResult ){
		sPlaceResult[index] = placeResult;
		makePlaceResultRoundPoints(index);
	}
	
	public void setRoundPoints( int index, String roundPoints ){
		sRoundPoints[index] = roundPoints;
		makePlaceResultRoundPoints(index);
	}
	
	/**
	 * Falls back to 30 when no player sites exist yet.
	 */
	public int getAvatarSide(){
		try{
			return playerSites[0].userpicSide;
		}catch(Exception e){}
		return 30;
	}
	
	/**
	 * For place 0, first sorts the hand and recounts it, then for any place spreads its cards
	 * along the site's card line; opponents' layout depends only on placeCardsCount.
	 */
	void rebuildPlayerHand(int placeNum){
		
		if(placeNum == 0){
		
			// sort our hand by suit and value, trumps last, empty slots at the end
			final int SM = 50, VM = 1;
			final int TS;
			if(trump!=null)
				TS = trump.suit;
			else
				TS = -1;
			
			for(int i1 = 0; i1 < playerCards.length - 1; i1++)
				for(int i2 = i1+1; i2 < playerCards.length; i2++){
	
					int w1, w2;
					
					if(playerCards[i1] == null)
						w1 = Integer.MAX_VALUE;
					else{
						w1 = playerCards[i1].suit * SM + playerCards[i1].value * VM;
						if(playerCards[i1].suit == TS)
							w1 += 1000;
					}
					
					if(playerCards[i2] == null)
						w2 = Integer.MAX_VALUE;
					else{
						w2 = playerCards[i2].suit * SM + playerCards[i2].value * VM;
						if(playerCards[i2].suit == TS)
							w2 += 1000;
					}
					
					if( w1 > w2 ){
						SCard b = playerCards[i1];
						playerCards[i1] = playerCards[i2];
						playerCards[i2] = b;
						
						// allowedCards moves together with its card so the flags stay parallel to
						// playerCards.
						boolean b2 = allowedCards[i1];
						allowedCards[i1] = allowedCards[i2];
						allowedCards[i2] = b2;
					}
					
				}				
			
			// After sorting, the first empty slot equals the number of cards held.
			for(int i = 0; i<playerCards.length; ++i)
				if(playerCards[i]==null){
					placeCardsCount[placeNum] = i;
					break;
				}
		}
		
		if(placeCardsCount[placeNum] > 0){
		PlayerSite ps = playerSites[placeNum];
		
		Arrays.fill(placeCardsA[placeNum], 2f * (float)Math.PI * ps.placeAngle / 360f);
		
		// x, y
		if(placeCardsCount[placeNum] > 1){
			int pcc1 = placeCardsCount[placeNum] - 1;
			// Step between card centres, capped at 0.8 of a card width and centred on the line,
			// e.g. a 600 px line with 3 cards 200 px wide gives 300 capped to 160 and a start
			// offset of (600 - 320) / 2 = 140.
			float stepX = (ps.cardEndX - ps.cardStartX) / pcc1;
			float stepY = (ps.cardEndY - ps.cardStartY) / pcc1;
			
			float cardw23 = pack.getPixelSize( placeNum == 0 ? 1f : opposeCardScale)[0] * 0.8f;
			
			if(stepX > cardw23)
				stepX = cardw23;
			if(stepX < -cardw23)
				stepX = -cardw23;
			if(stepY > cardw23)
				stepY = cardw23;
			if(stepY < -cardw23)
				stepY = -cardw23;
			
			float startX = ps.siteX + ps.cardStartX + (ps.cardEndX - ps.cardStartX - stepX * pcc1) / 2;
			float startY = ps.siteY + ps.cardStartY + (ps.cardEndY - ps.cardStartY - stepY * pcc1) / 2;
			for(int i=0; i<placeCardsCount[placeNum]; i++){
				placeCardsX[placeNum][i] = startX;
				placeCardsY[placeNum][i] = startY;
				startX += stepX;
				startY += stepY;
			}
		}else{
			// A single card sits at the middle of the site's card line.
			placeCardsX[placeNum][0] = ps.siteX + ps.cardStartX + (ps.cardEndX - ps.cardStartX) / 2;
			placeCardsY[placeNum][0] = ps.siteY + ps.cardStartY + (ps.cardEndY - ps.cardStartY) / 2;
		}
			
		}
	}
	
	/**
	 * Puts the card into the first empty slot as allowed and re-sorts the hand; with all 36 slots
	 * full the card is dropped.
	 */
	void insertPlayerCard(int suit, int value){

		for(int i=0; i<playerCards.length; i++)
			if(playerCards[i]==null){
				playerCards[i] = new SCard(suit, value, pack);
				allowedCards[i] = true;
				rebuildPlayerHand(0);
				break;
			}
		
	}
	
	/**
	 * Empty slots always end up false, whatever state is passed.
	 */
	public void markAllPlayerCards(boolean state, String dbgc) {
		Log.d("app", "markAllPlayerCards(" + state + ") " + dbgc);
		for(int i=0; i<playerCards.length; i++)
			allowedCards[i] = state && playerCards[i] != null;
	}

	/**
	 * Enables only hand cards whose code suit * 16 + value appears in src; a null src disables
	 * every card.
	 */
	public void markAllowedPlayerCards( int[] src ) {
		
		markAllPlayerCards(false, "markAllowedPlayerCards");
		
		for(int i=0; i<playerCards.length; i++)
			if(playerCards[i]!=null){
				boolean allowed = false;
				if(src!=null){
					int pcc = playerCards[i].suit * 16 + playerCards[i].value;
					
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
	 * Returns the first enabled button whose rectangle contains the point, or BUTTON_NONE; every
	 * button uses the size of button 0.
	 */
	public int getButtonTouched(float touchX, float touchY){
		int ret = P.GFX.BUTTON_NONE;
		
		for(int i=0; i<P.GFX.BUTTON_COUNT; i++){
			ret = P.GFX.BUTTON_NONE;
			if(buttonEnabled[i])
				if(touchX >= buttonX[i] && buttonX[i] + buttonW > touchX)
					if(touchY >= buttonY[i] && buttonY[i] + buttonH > touchY){
						ret = i;
						break;
					}
		}
		
		return ret;
	}

	/**
	 * Checks from last to first, matching paint order, so the topmost card under the point is
	 * returned; null when none matches or an error occurs.
	 */
	public SCard getPlayerCardTouched(float touchX, float touchY, boolean mustBeAllowed){
		try{
			for (int i = playerCards.length-1; i >= 0; --i)
				if((!mustBeAllowed || allowedCards[i]) && playerCards[i] != null)
					if(pack.isCardTouched(touchX, touchY, placeCardsX[0][i], placeCardsY[0][i], placeCardsA[0][i], 0, 1))
						return playerCards[i];
		}catch(Exception e){}
		return null;
	}
	
	
	// anims
	CommonAnim anim[] = new CommonAnim[ 36 ];
	
	// -1 = no anim slot
	public int animGetSlot(){
		for (int i=0; i<anim.length; i++)
			if(anim[i] == null || !anim[i].isAnimating())
				return i;
		return -1;
	}
	
	/**
	 * Highest order among running animations below 10000; animCardPlayerTable uses it + 1 so a
	 * played card paints above cards already moving.
	 */
	public int animLastOrder(){
		int ret = 0;
		for(int i=0; i<anim.length; i++)
			if(anim[i] != null && anim[i].isAnimating() && anim[i].getOrder() > ret && anim[i].getOrder() < 10000)
				ret = anim[i].getOrder();
		return ret;
	}
	
	/**
	 * Stable-enough exchange sort by ascending order with empty slots last, so paintGame draws
	 * lower orders first and higher ones on top.
	 */
	public void animSortByOrder(){
		for(int i1 = 0; i1 < anim.length - 1; i1++)
			for(int i2 = i1+1; i2 < anim.length; i2++){
				int o1 = Integer.MAX_VALUE, o2 = Integer.MAX_VALUE;
				if( anim[i1] != null )
					o1 = anim[i1].getOrder();
				if( anim[i2] != null )
					o2 = anim[i2].getOrder();
				if( o1 > o2 ){
					CommonAnim b = anim[i1];
					anim[i1] = anim[i2];
					anim[i2] = b;
				}
			}
	}
	
	/**
	 * Start delay for the next queued animation; deals add 200 ms and table collection 100 ms per
	 * card, so cards fly one after another until resetDelay.
	 */
	int curDelay = 0;
	public void resetDelay(int newDelay){
		curDelay = newDelay;
	}

	/**
	 * Grid cell passed to cbAnimCardPlayerTableArrived so the card lands in the right row and
	 * column.
	 */
	private class TablePlace {
		public int row, col;
		public TablePlace(int _row, int _col){
			this.row = _row;
			this.col = _col;
		}
	}
	
	/**
	 * Plays the deal sound at start; at the end adds the card to our hand for place 0, or
	 * increases an opponent's count and relayouts that place.
	 */
	AnimCallback cbAnimCardPackPlayerArrived = new AnimCallback() {
		
		@Override
		public void StartAnimation(CardAnim animator, Object param) {
			sound(SOUND_DEAL);			
		}
		
		@Override
		public void EndAnimation(CardAnim animator, Object param) {
			
			int place = (Integer) param;
			if(place==0)
				insertPlayerCard(animator.cardSuit, animator.cardValue);
			else if(place > 0 && place < playerCount){
				placeCardsCount[place]++;
				rebuildPlayerHand(place);
			}			
		}
	};
	
	
	
	// from pack to player
	public void animCardPackPlayer(int place, int dstCardSuit, int dstCardValue, int order){
		
		if(packCardsCount > 0){

			float startYRot, endScale, angleYRot, startZRot, angleZRot;
			// A Y rotation of PI shows the back; only cards going to us, or the face-up trump,
			// flip by PI on the way.
			startYRot = packCardsCount == 1 ? 0 : (float) Math.PI;
			endScale = place == 0 ? 1f : opposeCardScale;
			angleYRot = place == 0 || packCardsCount == 1 ? (float) Math.PI : 0;
			startZRot = packCardsCount == 1 ? trumpAngle : packCenterAngle; 
			angleZRot = (packCardsCount == 1 ? -trumpAngle : -packCenterAngle) + 2f * (float)Math.PI;
			angleZRot += 2f * (float)Math.PI * playerSites[place].placeAngle / 360f;
			
			// Same depth rule as the pile in paintGame, e.g. 24 cards give 4 backs and a start 8
			// px up and left; 3 cards give 1.
			int cardsPaint = packCardsCount / 6;
			if(cardsPaint < 1 && packCardsCount > 1)
				cardsPaint = 1;
			float cardStartX = packCenterX - cardsPaint * 2;
			float cardStartY = packCenterY - cardsPaint * 2;
			
			// the last card of the pack is the trump
			if(packCardsCount==1){
				cardStartX = trumpCenterX;
				cardStartY = trumpCenterY;
			}
			PlayerSite ps = playerSites[place];
			float endX = ps.siteX + ps.cardStartX + (ps.cardEndX - ps.cardStartX) / 2;
			float endY = ps.siteY + ps.cardStartY + (ps.cardEndY - ps.cardStartY) / 2;
			
			CardAnim ca = new CardAnim(cardStartX, cardStartY, 1f, startYRot, startZRot, endX, endY, endScale, 
					angleYRot, angleZRot, 700, curDelay, true, order, pack, dstCardSuit, dstCardValue,
					cbAnimCardPackPlayerArrived, place);
			// Decremented at once, not on arrival, so the next call of the same deal already sees
			// the smaller pack and the pile shrinks as cards leave.
			packCardsCount--;
			
			int slot = animGetSlot();
			if (slot > -1) anim[slot] = ca; 
			animSortByOrder();
			
			curDelay += 200;
		}
	}
	

	/**
	 * The card is written into the grid only on arrival, so it is not drawn both on the table and
	 * in flight.
	 */
	AnimCallback cbAnimCardPlayerTableArrived = new AnimCallback() {
		
		@Override
		public void StartAnimation(CardAnim animator, Object param) {
			sound(SOUND_DEAL);			
		}
		
		@Override
		public void EndAnimation(CardAnim animator, Object param) {
			TablePlace tp = ((TablePlace) param);
			cardImages[tp.row][tp.col] = pack.getCardBySuitValue(animator.cardSuit, animator.cardValue);
			cards[tp.row][tp.col] = GameJudge.cardCard(animator.cardSuit, animator.cardValue);
		}
	};
	
	
	
	// from player to table
	public void animCardPlayerTable(int place, int srcCardSuit, int srcCardValue, int turnNum, int tablePlace) {
		
		PlayerSite ps = playerSites[place];
		float pcx = ps.siteX + ps.cardStartX + (ps.cardEndX - ps.cardStartX) / 2;
		float pcy = ps.siteY + ps.cardStartY + (ps.cardEndY - ps.cardStartY) / 2;
		
		float startZrot = 0, angleZrot = 2f * (float)Math.PI;
		// find the card in our hand
		if(place==0)
			for(int i=0; i<playerCards.length; i++)
				if(playerCards[i] != null && playerCards[i].suit == srcCardSuit && playerCards[i].value == srcCardValue){
					pcx = placeCardsX[0][i];
					pcy = placeCardsY[0][i];
					startZrot = placeCardsA[0][i];
					angleZrot = angleZrot - startZrot;
					playerCards[i] = null;
					break;
				}
		
		// For place 0 rebuildPlayerHand recounts the hand anyway; for opponents this decrement is
		// the only change.
		placeCardsCount[place]--;
		
		float startScale = place == 0 ? 1f : opposeCardScale; 			
		float startYrot = place == 0 ? 0 : (float) Math.PI;
		float angleYRot = place == 0 ? 0 : (float) Math.PI;
		
		CardAnim ca = new CardAnim(pcx, pcy, startScale, startYrot, startZrot, 
				cardCenterX[turnNum][tablePlace], cardCenterY[turnNum][tablePlace], 
				tableCardScale, angleYRot, angleZrot, 500, 0, true, 
				animLastOrder() + 1, pack, srcCardSuit, srcCardValue, cbAnimCardPlayerTableArrived, new TablePlace(turnNum, tablePlace)
		);
		
		int slot = animGetSlot();
		if (slot > -1) 
			anim[slot] = ca;
		
		animSortByOrder();
		rebuildPlayerHand(place);
		
		curDelay += 200;
		
	}
	
	/**
	 * Used by animCardTablePlayer: on arrival adds the card's value points from
	 * GameJudge.CARDS_PTS to the receiving place and re-renders its label; for place -1 the index
	 * fails and the exception is swallowed, so no points are added.
	 */
	AnimCallback cbAnimCardPackPlayerOut = new AnimCallback() {
		
		@Override
		public void StartAnimation(CardAnim animator, Object param) {
			sound(SOUND_DEAL);			
		}
		
		@Override
		public void EndAnimation(CardAnim animator, Object param) {
			int place = (Integer) param;
			
			try{
				roundPoints[place] += GameJudge.CARDS_PTS[ animator.cardValue ];
				setRoundPoints( place, Integer.toString(roundPoints[place]) );
			}catch(Exception e){}
		}
	};
	
	// from table to player
	public void animCardTablePlayer(int place){
		resetDelay(0);
		currentPlayerSelected = -1;
		
		int corder = 1;

		for(int i=0; i<TABLE_ROWS; i++)
			for(int j=0; j<TABLE_COLS; j++)
				if(cardImages[i][j] != null){
				try{
					
					float startYrot, finalScale, ppx, ppy, sx, sy, tableCardScale, tableAngle;
					startYrot = place >= 1 && place < playerCount ? (float) Math.PI : 0;
					finalScale = place == 0 ? 1f : opposeCardScale;
					
					// place -1 sends the cards off the screen
					PlayerSite ps = place > -1 ? playerSites[place] : null; 
					ppx = place > -1 ? ps.siteX + ps.cardStartX + (ps.cardEndX - ps.cardStartX) / 2 : screenWidth + pack.cardW;
					ppy = place > -1 ? ps.siteY + ps.cardStartY + (ps.cardEndY - ps.cardStartY) / 2 : -pack.cardH;
					sx = cardCenterX[i][j];
					sy = cardCenterY[i][j];
					tableCardScale = this.tableCardScale;
					tableAngle = cardAngle[i][j];
			
					CardAnim ca = new CardAnim(sx, sy, tableCardScale, 0, tableAngle,
							ppx, ppy, finalScale, startYrot, place==-1 ? (float) -Math.PI : 0, 500, 
							curDelay, true, corder++, pack, 
							GameJudge.cardSuit( this.cards[i][j] ), 
							GameJudge.cardValue( this.cards[i][j] ),
							cbAnimCardPackPlayerOut, place
					);
					ca.doUseTransparent = true;
					
					int slot = animGetSlot();
					if (slot > -1) anim[slot] = ca; 
					
					animSortByOrder();
					
					curDelay += 100;
					
					cards[i][j] = -1;
					this.cardImages[i][j] = null;
					
				}catch(Exception e){
					Log.d("app", Log.getStackTraceString(e));
				}
					
				}
		
		animSortByOrder();
	}
	
	/**
	 * Advances running animations and the highlight pulse only once loaded, then the chat
	 * balloons. Returns how many finite animations ran, or 1 while not loaded, so the caller can
	 * tell whether the screen is still changing.
	 */
	public int process(long timeDelta){
		
		int animsProcessed = 0; 
		
		try{
			if(loadStatus==LoadStatus.SUCCESS){
				for(int i=0; i<anim.length; i++)
					if(anim[i] != null && anim[i].isAnimating()){
						anim[i].process(timeDelta);	
						if(!anim[i].isInfinite())
							++animsProcessed;
					}
				
				// pulse the highlight of the current player's cards
				for(long dd = timeDelta; dd > 0; dd-=16){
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
			Log.d("app", Log.getStackTraceString(e));
		}
		
		
		return animsProcessed;
	}
	
	/**
	 * Draws the table background, or clears to transparent before it is loaded, then the load
	 * animation while LOADING or the full game once SUCCESS; NONE and ERROR show only the
	 * background.
	 */
	public void paint(Canvas c){		
		
		if(table!=null){
			mx.reset();
			mx.postTranslate(0, 0);
			c.drawBitmap(table, mx, pnt);
		}
		else
			c.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);			
		
		if(loadStatus==LoadStatus.NONE || loadStatus==LoadStatus.ERROR){
			
		}else if(loadStatus==LoadStatus.LOADING){
			if(loadAnimator!=null)
				loadAnimator.paint(c);
		}else if(loadStatus==LoadStatus.SUCCESS)
			paintGame(c);
		
	}
	
	/**
	 * Painting order sets the stacking: table cards, trump, pack and its counter, site backs,
	 * hands, avatars, cups, titles, results, card animations, timeout bars, annotation animations,
	 * balloons, the chat button and last the action buttons.
	 */
	void paintGame(Canvas c) {
			
			for (int y = 0; y < TABLE_ROWS; y++)
				for (int x = 0; x < TABLE_COLS; x++){
					if(cardImages[y][x]!=null)
						pack.paintCard( cardImages[y][x], c, cardCenterX[y][x], cardCenterY[y][x], cardAngle[y][x], 0, tableCardScale, 255 );
				}
			
			if(trump!=null){
				
				// While the pack still has cards the trump card is shown; once empty only its suit
				// icon remains to show the trump.
				if(packCardsCount>0)
					pack.paintCard( trump.image, c, trumpCenterX, trumpCenterY, trumpAngle, 0, 1f, 255 );
				else{
					// pack is empty: show only the trump suit
					mx.reset();		
					mx.setTranslate(trumpCenterX - suits[0].getWidth()/2, trumpCenterY - suits[0].getHeight()/2);
					c.drawBitmap(suits[ trump.suit ], mx, pnt);					
				}
			}
			
			// One card back per 6 cards left, at least one when more than one remains, each
			// shifted 1 px left and 2 px up, e.g. 20 cards draw 3 backs.
			int cardsPaint = packCardsCount / 6;
			if(cardsPaint < 1 && packCardsCount > 1)
				cardsPaint = 1;

			float pcx = packCenterX, pcy = packCenterY;
			for(int i = 0; i<cardsPaint; i++){
				pcx -= 1;
				pcy -= 2;
				pack.paintCard( null, c, pcx, pcy, packCenterAngle, 0, 1f, 255 );
			}

			// The count is drawn twice at the pile's top: first as a thick black stroke, then
			// white fill over it, giving an outlined number centred by its text bounds.
			if (packCardsCount > 1) {
				npdSiteback.setBounds((int)pcx - cardsCountBackSide2, (int)pcy - cardsCountBackSide2, (int)pcx + cardsCountBackSide2, (int)pcy + cardsCountBackSide2);
				npdSiteback.draw(c);

				pnt.setTextAlign(Paint.Align.LEFT);
				pnt.setColor(Color.BLACK);
				pnt.setFakeBoldText(true);
				pnt.setStyle(Paint.Style.FILL_AND_STROKE);
				pnt.setTextSize(12 * ru.telbemex.venturesomeclub.P.DENSITY);
				pnt.setStrokeWidth(3 * ru.telbemex.venturesomeclub.P.DENSITY);
				String cnt = "" + packCardsCount;
				pnt.getTextBounds(cnt, 0, cnt.length(), rTextBounds);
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
					int addLeft = 0, addTop = 0, addRight = 0, addBottom = 0;
					// Backing extends one fifth of its size past the screen edge the site is
					// attached to, so no gap shows at that edge.
					int backWFifth = ps.backW / 5, backHFifth = ps.backH / 5; 
					
					if(ps.screenSide == PlayerSite.SS_LEFT)	addLeft = -backWFifth;					
					if(ps.screenSide == PlayerSite.SS_RIGHT)	addRight = backWFifth;					
					if(ps.screenSide == PlayerSite.SS_TOP)	addTop = -backHFifth;				
					if(ps.screenSide == PlayerSite.SS_BOTTOM)	addBottom = backHFifth;
					
					npdSiteback.setBounds(ps.siteX + addLeft, ps.siteY + addTop, ps.siteX + ps.backW + addRight, ps.siteY + ps.backH + addBottom);
					npdSiteback.draw( c );
				}
			}
			
			for(int j=0; j<playerCount; j++){
				
				if(placeCardsCount[j] > 0){
					
					// The highlight of the current player's cards is drawn under them with the
					// pulsing alpha; picked cards of ours are raised by selectedCardOfs.
					if(currentPlayerSelected == j)
						for(int i=0; i<placeCardsCount[j]; i++){
							float yo = j == 0 && selectedCards[i] > -1 ? selectedCardOfs : 0;
							pack.paintSelected( c, placeCardsX[j][i], placeCardsY[j][i] - yo, placeCardsA[j][i], 1f, currentPlayerSelectedAlpha );
						}
					
					for(int i=0; i<placeCardsCount[j]; i++){
						float yo = j == 0 && selectedCards[i] > -1 ? selectedCardOfs : 0;
						int alpha = j == 0 && !allowedCards[i] ? 128 : 255;
						// Opponent cards pass a null image, which the pack draws as a card back.
						pack.paintCard( j == 0 ? playerCards[i].image : null, c, placeCardsX[j][i], placeCardsY[j][i] - yo, placeCardsA[j][i], 0, 1f, alpha );
					}
				}
				
				// A place without its own avatar shows the default userpic.
				Bitmap pa = placeAvatars[j] == null ? bDefUserpic : placeAvatars[j];
				PlayerSite ps = playerSites[j];
				
				mx.reset();
				if(ps.userpicScale != 1f)
					mx.postScale(ps.userpicScale, ps.userpicScale);
				mx.postTranslate(ps.siteX + ps.userpicX, ps.siteY + ps.userpicY);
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
					// Rotated sites get their title rotated and placed beside the userpic instead
					// of above or below it.
					if(ps.placeAngle != 0){
						mx.postRotate(ps.placeAngle);
						mx.postTranslate(ps.siteX + ps.userpicX + ps.userpicSide + (placeTitles[j].getHeight() >> 3),
								ps.siteY + ps.userpicY + ps.userpicSide);
					}else{
						// our title goes above the userpic, the others below it
						int pth = placeTitles[j].getHeight();
						int pth3 = pth >> 3;
						float pty = ps.siteY + ps.userpicY;
						if(j == 0)
							pty -= pth + pth3;
						else
							pty += ps.userpicSide + pth3;
						mx.postTranslate(ps.siteX + ps.userpicX, pty);
					}
					pnt.setAlpha(255);
					c.drawBitmap(placeTitles[j], mx, pnt);
				}
				
				if(placeResults[j] != null){
					mx.reset();
					if(ps.placeAngle != 0)
						mx.postRotate(ps.placeAngle);
					mx.postTranslate(ps.siteX + ps.pointsX, ps.siteY + ps.pointsY);
					pnt.setAlpha(255);
					c.drawBitmap(placeResults[j], mx, pnt);
				}
			}

		// Annotation animations are skipped here and drawn later, above the timeout bars.
		for(int i=0; i<anim.length; i++)
			if(anim[i] != null && !(anim[i] instanceof AnnotationAnim))
				anim[i].paint(c);
		
		// The bar width shrinks with the time left, actW = remains * width / duration, e.g. 5000
		// ms left of 10000 on a 300 px bar gives 150 px.
		for(int j=0; j<playerCount; j++)
			if(j==timeoutPlace && timeoutDuration > 0){
				
				long remains = timeoutTill - System.currentTimeMillis();
				
				if(remains > 0){
				
					PlayerSite ps = playerSites[ j ];
					
					int pp = j == 0 ? 0 : 1;
					
					int tpw = timeoutProgressW[pp];
					int tph = timeoutProgressH[pp];
					int actW = (int)remains * tpw / (int)timeoutDuration;
					
					int nameAdd = 0;
					if(placeTitles[j]!=null)
						nameAdd = placeTitles[j].getWidth();
					
					if(ps.placeAngle==0){
						
						// Horizontal bar is centred in the part of the site backing to the right
						// of the title width.
						int tox = ps.siteX + nameAdd + (ps.backW - tpw - nameAdd >> 1);
						int toy = ps.siteY + ps.progressbarY;
						
						c.drawBitmap( timeoutProgressBack[ pp ], tox, toy, pnt );
						if(actW > 0 && actW <= tpw){
							timeoutSrcRect.left = 0;
							timeoutSrcRect.top = 0;
							timeoutSrcRect.right = actW - 1;
							timeoutSrcRect.bottom = timeoutProgressH[ j == 0 ? 0 : 1] - 1;
							
							timeoutDstRect.left = tox;
							timeoutDstRect.top = toy;
							timeoutDstRect.right = timeoutSrcRect.right + tox;
							timeoutDstRect.bottom = timeoutSrcRect.bottom + toy;
							
							c.drawBitmap(
									timeoutProgressBar[ pp ], 
									timeoutSrcRect,
									timeoutDstRect, 
									pnt
							);
						}
						
					}else{

						// vertical progress bar for side places
						pnt.setAlpha(255);
						
						mx.reset();
						mx.postRotate(-90);
						
						mx.postTranslate( ps.siteX + ps.progressbarY, ps.siteY + (ps.backH - nameAdd + tpw >> 1) );
						c.drawBitmap( timeoutProgressBack[1], mx, pnt );
						
						c.save();
						
						float pbx = ps.siteX + ps.progressbarY;						
						float pby = ps.siteY + (ps.backH - nameAdd + tpw >> 1) - actW; 					

						c.clipRect( pbx, pby, tph + pbx, actW + pby );
						
						c.drawBitmap( timeoutProgressBar[1], mx, pnt );
						c.restore();
					}

				}else{
					// time expired
					timeoutDuration = 0;
				}
				
			}
		
			for(int i=0; i<anim.length; i++)
				if(anim[i] != null && anim[i] instanceof AnnotationAnim)
					anim[i].paint(c);
			
			for(int i=0; i<playerCount; i++)
				if(playerMsgs[i] != null)
					playerMsgs[i].paint(c, mx, pnt);
			
			if(showChat)
				c.drawBitmap( bChatDefBtn, bChatDefBtnX, bChatDefBtnY, pnt );
				
			
			for (int k=0; k<P.GFX.BUTTON_COUNT; k++)
				if(buttonEnabled[k]){
					mx.reset();
					mx.postTranslate(buttonX[k], buttonY[k]);
					c.drawBitmap(ingame_buttons[k], mx, pnt);
				}
		}

	/**
	 * Design centres and angles in degrees of the 4x4 table grid in 1920x1080 space;
	 * buildTableCardPos converts them.
	 */
	final int TABLE_CARD_CENTER_X[][] = {{441,724,1052,1331},{443,742,1049,1351},{422,742,1049,1345},{446,764,1081,1354}};
	final int TABLE_CARD_CENTER_Y[][] = {{347,339,338,339},{452,451,460,450},{565,582,574,565},{671,678,672,672}};
	final float TABLE_CARD_A[][] = {{-10,7,-17,15},{10,-25,17,-17},{0,-14,-10,9},{-25,17,10,-10}};
	
	// table cards x:y 4:4
	float cardCenterX[][] = new float[4][4];
	float cardCenterY[][] = new float[4][4];
	float cardAngle[][] = new float[4][4];
	
	final float PI2 = (float)Math.PI/2f;
	
	/**
	 * Reused every frame so painting allocates no rectangles.
	 */
	final Rect timeoutSrcRect = new Rect(), timeoutDstRect = new Rect();
	
	final Rect rTextBounds = new Rect();
	
	/**
	 * Loads everything in one pass: scales, table background, buttons, timeout bars, the card
	 * pack, suits, site backing, chat button and sounds, checking _interrupted between steps.
	 * Afterwards it re-derives table, hand and trump images so state set while loading is shown.
	 */
	class LoaderThread extends Thread {
		Activity activity;
		ProgressEvent progressEvent;
		
		public LoaderThread(Activity _activity, ProgressEvent _progressEvent){
			activity = _activity;
			progressEvent = _progressEvent;
		}
		
		@Override
		public void run() {
			
			Log.d("app", "LoaderThread.run()");
			
			loadStatus = LoadStatus.LOADING;
			
			Exception ex = null;
			String locale_id = activity.getResources().getConfiguration().locale.getLanguage().toLowerCase();
			
			// default images are english
			if("en".equals(locale_id) || "".equals(locale_id))
				locale_id = null;
			
			try{
				
				screenWidth = ru.telbemex.venturesomeclub.P.SCREEN_WIDTH;
				screenHeight = ru.telbemex.venturesomeclub.P.SCREEN_HEIGHT;
				
				// Converts dp to px as dp * dpi / 160 and stores the square, e.g. 30 dp at 320 dpi
				// is 60 px, stored as 3600.
				int rpx = Math.round( P.PLAYER_TOUCH_LASTMSG_RADIUS_DP * ru.telbemex.venturesomeclub.P.DENSITY_DPI / 160f );
				PLAYER_TOUCH_LASTMSG_RADIUS_PX = rpx * rpx;

				cardsCountBackSide2 = hpos( 76 ) / 2;
				
				TableSettings tase = new TableSettings();
				String cfgCardBack = "common/backs/" + tase.getCardback();
				String cfgDeck = "common/decks/" + tase.getDeck();
				String cfgTable = "common/tables/" + tase.getTable();
				String cfgTableCache = tase.getTable();
				doUseBacking = tase.useBacking();
				// Our hand cards are hpos(214) wide and deck images 315 px, e.g. on a 1280 px
				// screen 142 / 315 gives a factor of about 0.45.
				int cardsWidth = hpos(214);
				
				float cardsScaleFactor = cardsWidth / 315f;
				
				opposeCardScale = (float)hpos(210) / hpos(214);
				tableCardScale = (float)hpos(152) / hpos(214);

				
				if(_interrupted)
					return;
				
				try{
					// read the table size only, then scale it to cover the screen
					BitmapFactory.Options options=new BitmapFactory.Options();
				    options.inJustDecodeBounds = true;
				    					    
				    InputStream is = activity.getAssets().open(cfgTable);
				    BitmapFactory.decodeStream(is, null, options);
				    is.close();
				    
				    float scaleW = (float)screenWidth / (float)options.outWidth;
				    float scaleH = (float)screenHeight / (float)options.outHeight;			    
				    // Takes the larger of the two scales so the background covers the whole
				    // screen, e.g. a 2048x1024 image on 1280x720 uses 0.703 rather than 0.625.
				    float f = scaleW > scaleH ? scaleW : scaleH;			    
											
					table = Tools.assetsLoadScaledBitmapCache(activity, cfgTable, cfgTableCache, f, false);
					
				}catch(Exception e){
					Log.d("app", "Table load exception:");
					Log.d("app", Log.getStackTraceString(e));
				}				
				
				float buttonsLoadScale = (float)hpos(241) / 241f;
				
				ingame_buttons = new Bitmap[ P.GFX.BUTTON_COUNT ];
				for(int k=0; k < P.GFX.BUTTON_COUNT; k++){
					if(_interrupted)
						return;
					ingame_buttons[k] = null;
					if(locale_id!=null)
						ingame_buttons[k] = P.TOOLS.assetsLoadScaledBitmapCache( activity, "burkozel_nd/btn_" + P.GFX.BUTTON_NAMES[k] + "_" + locale_id + ".png", buttonsLoadScale, false );
					
					// fall back to the default image if there is no localized one
					if(ingame_buttons[k]==null)
						ingame_buttons[k] = P.TOOLS.assetsLoadScaledBitmapCache( activity, "burkozel_nd/btn_" + P.GFX.BUTTON_NAMES[k] + ".png", buttonsLoadScale, false );
				}
				
				System.gc();
				
				// Button 0's size serves as the hit size for every button in getButtonTouched.
				buttonW = ingame_buttons[0].getWidth();
				buttonH = ingame_buttons[0].getHeight();
				
				// load timeout progress images 
				timeoutProgressBar = new Bitmap[2];
				timeoutProgressBack = new Bitmap[2];
				timeoutProgressW = new int[2];
				timeoutProgressH = new int[2];
								
				float tpbScale = (float)hpos(325) / 325f;
				
				timeoutProgressBar[0] = P.TOOLS.assetsLoadScaledBitmapCache( activity, "common/timeout_ipb_fore.png", tpbScale, false );
				timeoutProgressBack[0] = P.TOOLS.assetsLoadScaledBitmapCache( activity, "common/timeout_ipb_back.png", tpbScale, false );
				
				// Index 1 is the 0.8-scale bar drawn for all places other than ours.
				timeoutProgressBar[1] = P.TOOLS.assetsLoadScaledBitmapCache( activity, "common/timeout_ipb_fore.png", 0.8f * tpbScale, false );
				timeoutProgressBack[1] = P.TOOLS.assetsLoadScaledBitmapCache( activity, "common/timeout_ipb_back.png", 0.8f * tpbScale, false );
				
				for(int i=0; i<2; i++){
					timeoutProgressW[i] = timeoutProgressBar[i].getWidth();
					timeoutProgressH[i] = timeoutProgressBar[i].getHeight();
				}
				
				
				// load cards
				pack = new DurakPack();
				pack.loadRes2(
						activity, cfgDeck + "/", 
						cfgCardBack, 
						"common_cards/card_selected.png", 
						"common_cards/card_black.png", 
						cardsScaleFactor, locale_id,
						
				new Pack.Callback(){
					
					@Override
					public boolean onLoad(int maxCards, int loadedCards) {
						// Reports the interrupt flag on each loaded card, returning false once
						// interrupted.
						return !_interrupted;
					}
					
				});
				
				System.gc();
				
				trumpCenterX = hpos(1753);
				trumpCenterY = vpos(520);
				// Angles are in radians, like those buildTableCardPos derives from degrees.
				trumpAngle = -1.9198622f; 
				packCenterX = hpos(1820);
				packCenterY = vpos(489);
				packCenterAngle = -0.2617994f;
				
				// suits
				suits = new Bitmap[4];
				
				float suitsLoadScale = (float)hpos(127) / 127f;
				
				for(int i=0; i<4; i++){
					if(_interrupted)
						return;
					suits[i] = P.TOOLS.assetsLoadScaledBitmapCache( activity, "common_cards/suit" + i + ".png", suitsLoadScale, false );
				}
				
				float[] wh = pack.getPixelSize(1f);
				// Picked hand cards are raised by a fifth of the card height.
				selectedCardOfs = wh[1] * 0.2f;
				
				if(_interrupted)
					return;
				
				Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.siteback);
				byte[] chunk = bitmap.getNinePatchChunk();
				
				Rect rSiteback = P.TOOLS.getNinePatchPadding(chunk);
				
				npdSiteback = new NinePatchDrawable( activity.getResources(), bitmap, chunk, rSiteback, null );
				
				float chatBtnScale = (float)hpos(115) / 115f;
				bChatDefBtn = P.TOOLS.assetsLoadScaledBitmapCache( activity, "common/chat_btn.png", chatBtnScale, false );
				bChatDefBtnW = bChatDefBtn.getWidth();
				bChatDefBtnH = bChatDefBtn.getHeight();
				bChatDefBtnX = hpos( 33 );
				// The chat button sits 128 + 40 design pixels above the bottom edge, 33 from the
				// left.
				bChatDefBtnY = vpos(ORIGINAL_SCREEN_H-128-40);
				
				if(_interrupted)
					return;
				
				
				// Sounds are loaded only once and survive reloads until releaseResources sets the
				// array back to null.
				if(sound==null){
					audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
					
					AssetManager am = activity.getAssets();
					
					sound = new MediaPlayer[ SOUND_COUNT ];
					for(int i=0; i<SOUND_COUNT; i++){
						if(_interrupted)
							return;
						try{
							if(SOUND_NAMES[i]==null)
								sound[i] = null;
							else{
								AssetFileDescriptor afd = am.openFd("common_cards/snd_" + SOUND_NAMES[i] + ".ogg");
								sound[i] = new MediaPlayer();
								sound[i].setAudioStreamType(AudioManager.STREAM_MUSIC);
								sound[i].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
								// Preparation is asynchronous; a sound played before it is ready
								// fails inside sound(), which ignores the error.
								sound[i].prepareAsync();
								sound[i].setVolume(0.99f, 0.99f);
								sound[i].setLooping(false);
								System.gc();
							}
						}catch(Exception e){}
					}
				}
				
				
				// The listener is told before loadStatus becomes SUCCESS, so it runs while paint
				// still shows the loading state.
				if( progressEvent != null )
					try{
						progressEvent.onFinish( false );
					}catch(Exception e){}
				
				loadStatus = LoadStatus.SUCCESS;
				
			}catch(Exception e){
				ex = e;
			}
			
			// An exception anywhere in the main load marks ERROR, after which paint shows only the
			// background.
			if(ex!=null){
				loadStatus = LoadStatus.ERROR;
				Log.d("app", Log.getStackTraceString(ex));
			}
			
			// Runs even after an error unless interrupted: cards that arrived while loading get
			// their positions and bitmaps, buttons are laid out with -2, and the load animation is
			// stopped.
			if(!_interrupted){
				
				try{
					buildTableCardPos(true);
				}catch(Exception e){}
				
				if(playerCount > 0){
					for(int i=0; i<playerCount; i++)
						rebuildPlayerHand(i);
				}
				
				if(!_interrupted){
					for(int i=0; i<playerCards.length; i++)
						if(playerCards[i]!=null)
							playerCards[i].image = pack.getCardBySuitValue(playerCards[i].suit, playerCards[i].value);
				}
				
				if(!_interrupted){
					toggleButton(-2, false);
					
					if(trump!=null){
						try{
							trump.image = pack.getCardBySuitValue(trump.suit, trump.value);
						}catch(Exception e){}
					}
					
				}
				
				if(!_interrupted)
					try{
						loadAnimator.stop();
					}catch(Exception e){}
			}
			
		}
		
	}
	
}
