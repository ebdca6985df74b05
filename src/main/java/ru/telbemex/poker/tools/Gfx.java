/*
 * Loads the poker table's bitmaps and sounds on a background thread and draws cards, buttons, the
 * dealer chip and a countdown bar onto a Canvas. loadGfx returns an empty Gfx at once. Its worker
 * fills the fields in a fixed order, reports each step through GfxLoadingCallback.onProgress, and
 * hands the finished object to onFinish, or stops early when the callback or interrupt() asks. The
 * card size fields and the corner arrays x3/y3 are set partway through loading. From then on they
 * feed the projection shared by paintCard, getPixelSize and isCardTouched, and all three write the
 * same xy2 buffer. The Matrix and Paint are reused by the paint methods, so alpha left by one call
 * stays for the next unless that call sets its own.
 */
package ru.telbemex.poker.tools;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;

import ru.telbemex.poker.R;
import ru.telbemex.venturesomeclub.tools.TableSettings;

public class Gfx{
    /**
     * Sizes the opponents array and the loop that decodes opponent0.png through opponent2.png.
     */
    public static final int OPPONENTS_COUNT = 3; 
    /**
     * Reference width for the countdown bar scale: a screen this wide loads those bitmaps at scale
     * 1.
     */
    public static final int ORIGINAL_SCREEN_W = 1920, ORIGINAL_SCREEN_H = 1080;

    /**
     * Taken from the first loaded card bitmap during loading; the 2-suffixed values are halves.
     * They stay 0 until that step runs.
     */
    public float cardW, cardW2, cardH, cardH2;
    /**
     * Half the selection highlight's size; the integer division drops an odd pixel before the
     * value becomes a float.
     */
    public float selectedW2, selectedH2;
    /**
     * Half the size of the fold button, used to centre every button and also the dealer chip in
     * paintDealer.
     */
    public int buttonW2, buttonH2;
    
    /**
     * Indexed by the BUTTON_ ids 0 to 4. Each name forms poker/btn_<name>.png, and
     * poker/btn_<name>_<locale>.png is tried first when a locale is given.
     */
    public static final String BUTTON_NAMES[] = {
            "fold",
            "check",
            "call",
            "bet",
            "raise",
    };
    
    /**
     * Perspective depth: a corner's offset is scaled by 2/(2 - z/VIEWPORT_SIDE), so z = 0 keeps it
     * as is and z = 100 enlarges it by 2/1.75, about 1.14.
     */
    static int VIEWPORT_SIDE = 400;
    
    /**
     * Negative ids are markers and are not array indexes; only ids 0 to 4 index ingame_buttons.
     */
    public static final int BUTTON_NONE = -1;
    public static final int BUTTON_ALL_DISABLED = -2;
    public static final int BUTTON_NOT_NEED = -3;
    public static final int BUTTON_FOLD = 0;
    public static final int BUTTON_CHECK = 1;
    public static final int BUTTON_CALL = 2;
    public static final int BUTTON_BET = 3;
    public static final int BUTTON_RAISE = 4;
    /**
     * Length of ingame_buttons and of BUTTON_NAMES.
     */
    public static final int BUTTON_COUNT = 5;
    /**
     * Indexes into ANNOTATIONS_FN and annotations; ids 0 to 4 line up with the matching BUTTON_
     * ids.
     */
    public static final int ANNOTATION_FOLD = 0;
    public static final int ANNOTATION_CHECK = 1;
    public static final int ANNOTATION_CALL = 2;
    public static final int ANNOTATION_BET = 3;
    public static final int ANNOTATION_RAISE = 4;
    public static final int ANNOTATION_YOURTURN = 5;
    public static final int ANNOTATION_DEALER = 6;
    public static final int ANNOTATION_BIG_BLIND = 7;
    public static final int ANNOTATION_SMALL_BLIND = 8;
    public static final int ANNOTATION_HAND_WINNER = 9;
    public static final int ANNOTATION_START_HAND = 10;
    public static final int ANNOTATION_WINNER = 11;
    /**
     * Indexes into sound, in the same order as SOUND_NAMES.
     */
    public static final int SOUND_CLICK=0;
    public static final int SOUND_DEAL=1;
    public static final int SOUND_LOOSER=2;
    public static final int SOUND_WINNER=3;
    public static final int SOUND_YOURTURN=4;
    
    /**
     * An empty name means no bitmap is loaded, so annotations stays null at indexes 0 to 4 and 6
     * to 8. The others load poker/ann_<name>.png, trying the _<locale> variant first.
     */
    public static final String ANNOTATIONS_FN[] = {
        "",
        "",
        "",
        "",
        "",
        "move",
        "",
        "",
        "",
        "handwinner",
        "starthand",
        "winner",
    };
    
    /**
     * 12 entries, so loading spends 12 progress steps on annotations, empty ones included.
     */
    public static final int ANNOTATIONS_COUNT = ANNOTATIONS_FN.length;
    
    /**
     * Index 0 is the full-size countdown bar and index 1 the same images at 0.8 scale;
     * paintProgressBar picks one by its place argument.
     */
    public Bitmap[] timeoutProgressBar, timeoutProgressBack; 
    /**
     * Measured from the foreground bitmaps and also used to place the background.
     */
    public int[] timeoutProgressW, timeoutProgressH; 
    
    /**
     * 52 faces in suit-major order at index suit * 13 + value, filled by loadCard and read by
     * getCard.
     */
    private Bitmap[] cards = null;
    /**
     * cover replaces the face when a card is null or turned away, black is drawn beneath
     * translucent cards, selected is drawn by paintSelected and dealerButton by paintDealer.
     */
    private Bitmap
        cover = null,
        selected = null,
        black = null,
        dealerButton = null;
    /**
     * Scaled so it covers the whole screen; it stays null when the table asset fails to load.
     */
    public Bitmap table = null;
    
    public Bitmap annotations[],
        opponents[]
        ;

    /**
     * Shared scratch objects that each paint call resets or overwrites, so painting must stay on
     * one thread at a time.
     */
    public final Matrix mat = new Matrix();
    public final Paint  pnt = new Paint();
    
    /**
     * paintCard shows the cover for a Y rotation strictly between these, a quarter and three
     * quarters of a turn; for example yrot = PI shows the back.
     */
    float minCoverAngle = (float)(0.5*Math.PI);
    float maxCoverAngle = (float)(1.5*Math.PI);
    
    /**
     * Card height divided by cover height, set once the card bitmaps are measured; the flat
     * drawing path multiplies its scale by it. It stays 0 until then.
     */
    float realScale;
    
    /**
     * Corner offsets from the card centre in the order top-left, top-right, bottom-left,
     * bottom-right, which is the vertex order drawBitmapMesh expects for a 1 by 1 mesh. cardW2 and
     * cardH2 are still 0 when these initialisers run, so the real values are written during
     * loading; z3 keeps the card flat before rotation.
     */
    float x3[] = {-cardW2, cardW2, -cardW2, cardW2},
          y3[] = {-cardH2, -cardH2, cardH2,  cardH2},
          z3[] = {0, 0, 0, 0};

    /**
     * Output buffer of four projected x,y pairs, overwritten by paintCard, getPixelSize and
     * isCardTouched alike.
     */
    float xy2[] = {0,0,0,0,0,0,0,0};
    
    /**
     * The fields are filled by the loader thread that loadGfx starts.
     */
    public Gfx() {
    }
    
    /**
     * Carries loadGfx's arguments to the loader thread. scaleFactor starts at 0, so adding the
     * argument leaves exactly that value.
     */
    private static class Params {
       float 
           scaleFactor=0, opposeScaleFactor;
       String 
           locale, dealerFiler;
       int 
           screenWidth, screenHeight;
       GfxLoadingCallback
           callback;
    };

    /**
     * Returns at once with an empty Gfx. Use it only after the callback's onFinish hands it back,
     * and call interrupt() on it to stop the load or to end the loader thread.
     */
    static public final Gfx loadGfx(Context context, GfxLoadingCallback lpi, float scaleFactor, String gfxLocale,
            int screenWidth, int screenHeight, float opposeScaleFactor, String dealerFile) {
      Params p = new Params();
      p.callback = lpi;
      p.scaleFactor += scaleFactor;
      p.locale = gfxLocale;
      p.screenWidth = screenWidth;
      p.screenHeight = screenHeight;
      p.opposeScaleFactor = opposeScaleFactor;
      p.dealerFiler = dealerFile;
      final Gfx ret = new Gfx();
      
      // Loading runs on its own thread, so the returned Gfx stays only partly filled until the
      // callback's onFinish receives it. The thread prepares a Looper so handlers can be created
      // during loading, and Looper.loop() then keeps the thread alive after loading ends, till
      // interrupt() quits it.
      new Thread(new Runnable() {
          public void run() {
              // prepare() must run before myLooper() can return this thread's Looper; storing it
              // lets interrupt() quit the loop later.
              Looper.prepare();
              ret.looper = Looper.myLooper();
              Log.d("123",String.format("scaleFactor_ %f", scaleFactor));
              ret._loadGfx(context, p);
              // Skipping the loop covers an interrupt that arrived before looper was stored, when
              // interrupt() had nothing to quit.
              if(!ret._interrupted)
                  Looper.loop();
          }
      }).start();
      
      return ret;
    }
    
    /**
     * Unpacks Params into the full loader.
     */
    private final void _loadGfx(Context context, Params p) {
        _loadGfx(context, p.callback, p.scaleFactor, p.locale, p.screenWidth, p.screenHeight, p.opposeScaleFactor, p.dealerFiler);
    }
    
    /**
     * Also counted in the progress total in _loadGfx.
     */
    final int SOUND_COUNT=5;
    /**
     * Each name opens common_cards/snd_<name>.ogg, in the order of the SOUND_ ids.
     */
    final String 
        SOUND_NAMES[] = {
            "click","deal","looser","winner","yourturn",
        };
    AudioManager audioManager;
    /**
     * Static, so the players are shared by every Gfx instance. A load fills the array only while
     * it is null, and later loads skip past the sound steps.
     */
    static MediaPlayer[] sound = null;
    
    public Drawable dChatDefBtn = null;
    public NinePatchDrawable npdBalloon = null;
    /**
     * Padding read from the balloon's nine-patch chunk and passed to npdBalloon.
     */
    public Rect              rBalloonPadding = null;
    public Bitmap[]       ingame_buttons = null;
    /**
     * Copied from TableSettings at the start of loading.
     */
    public boolean        useBacking = false;
    
    /**
     * Both fields are shared between the loader thread and whichever thread calls interrupt(), so
     * volatile keeps each side's writes visible to the other.
     */
    private volatile boolean _interrupted = false;
    private volatile Looper looper;
    /**
     * The flag is checked between loading steps. After it is set, loading returns without calling
     * onFinish, and the loader thread's Looper quits.
     */
    public void interrupt() {
        _interrupted = true;
        if(looper != null)
            looper.quit();
    }
    
    /**
     * Loads the assets in a fixed sequence and calls callPlcb before most steps. A false result
     * there, or a set _interrupted flag, makes it return early and leaves the later fields null.
     * onFinish(this) is reached only when all steps ran.
     */
    private final void _loadGfx(Context context, GfxLoadingCallback lpi, 
            float sf, String gfxLocale, int screenWidth, 
            int screenHeight, float opposeScaleFactor, String dealerFiler) {

        float scaleFactor = sf;
        // Total of 78 progress steps. cur starts at 0, and the last value reported is 77 whether
        // the sounds are loaded here or already cached.
        int cardall=ANNOTATIONS_COUNT+52+3+6+SOUND_COUNT,cur=0;
        // The deck, card back and table paths come from the stored table settings; the bare table
        // name is passed alongside the path to the table loader.
        TableSettings tase = new TableSettings();
        String cfgCardBack   = "common/backs/"+tase.getCardback();
        String cfgDeck       = "common/decks/"+tase.getDeck();
        String cfgTable      = "common/tables/"+tase.getTable();
        String cfgTableCache = tase.getTable();
        useBacking = tase.useBacking();
        

        Log.d("app", "cfgDeck = "+cfgDeck); 

        // Asset folder prefixes: cc for shared card art and sounds, p for poker-specific images.
        String cc="common_cards/",
               p="poker/";
        
        //---circle progress---
        if(!callPlcb(lpi, cur++, cardall))
            return;
            timeoutProgressBar  = new Bitmap[2];
            timeoutProgressBack = new Bitmap[2]; 
            timeoutProgressW    = new int[2]; 
            timeoutProgressH    = new int[2]; 
            
            int basesize = 325;
            // The integer steps truncate before the float division: a screenWidth of 1280 gives
            // 1280*325/1920 = 216, then 216/325 ≈ 0.665 instead of 0.667. A width of 1920 gives
            // exactly 1.
            float tpbScale = (screenWidth * basesize / ORIGINAL_SCREEN_W / (float)basesize);
            
            timeoutProgressBar [0]=Tools.assetsLoadScaledBitmapCache(context,
                             "common/timeout_ipb_fore.png",
                             tpbScale,
                             false);
            timeoutProgressBack[0]=Tools.assetsLoadScaledBitmapCache(context,
                             "common/timeout_ipb_back.png",
                             tpbScale,
                             false);
            timeoutProgressBar [1]=Tools.assetsLoadScaledBitmapCache(context,
                         "common/timeout_ipb_fore.png",
                         0.8f * tpbScale,
                         false);
            timeoutProgressBack[1]=Tools.assetsLoadScaledBitmapCache(context,
                         "common/timeout_ipb_back.png",
                         0.8f * tpbScale,
                         false);
            // Sizes come from the foreground bitmaps only; the background is placed with the same
            // sizes when drawn.
            for(int i=0;i<2;i++) {
                timeoutProgressW[i] = timeoutProgressBar[i].getWidth();
                timeoutProgressH[i] = timeoutProgressBar[i].getHeight();
            }
            
        if(!callPlcb(lpi, cur++, cardall))
            return;

        if(_interrupted) return;
        //---table---
        try {
            // only the bounds are decoded, to pick a scale that covers the screen
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream is = context.getAssets().open(cfgTable);

            BitmapFactory.decodeStream(is, null, options);

            is.close();

            // The larger ratio wins, so the table covers both axes and overflows the other. A
            // 1920x1080 image on a 1280x800 screen gives 0.667 and 0.741, so 0.741 and a width of
            // about 1422.
            float scaleW = (float)screenWidth / options.outWidth;
            float scaleH = (float)screenHeight / options.outHeight;
            
            table = ru.telbemex.venturesomeclub.Tools.assetsLoadScaledBitmapCache(context, cfgTable, cfgTableCache,  scaleW > scaleH ? scaleW : scaleH, false);
        } catch (Exception ex) {
            // A failed table load is only logged, and loading goes on without it.
            Log.d("app", "Table load exception:");
            Log.d("app", Log.getStackTraceString(ex));
        }
        // Cards use 236/450 of the general scale; for example a scaleFactor of 1.5 gives about
        // 0.787.
        float cardsScaleFactor = (scaleFactor / 450.f * 236);
        Log.d("123",String.format("scaleFactor4 %f cardsScaleFactor %f", scaleFactor, cardsScaleFactor));
        cards = new Bitmap[52];
        int curcard = 0;
            // Suit is the outer loop and value the inner one, so curcard equals sv * 13 + vv, the
            // same index getCard computes.
            for (int sv = 0; sv < 4; sv++)
                for (int vv = 0; vv < 13; vv++) {
                    if(!callPlcb(lpi, cur++, cardall))
                        return;
                    if(_interrupted) return;
                    Log.d("123",String.format("scaleFactor %f cardsScaleFactor %f",scaleFactor, cardsScaleFactor));
                    loadCard(context, gfxLocale, cfgDeck, cardsScaleFactor, curcard, sv, vv);
                    curcard++;
                }
            
            Log.d("123",String.format("scaleFactor5 %f",scaleFactor));
            // Buttons load at 0.4 of the general scale.
            float buttonScale = scaleFactor * .4f;
            ingame_buttons=new Bitmap[BUTTON_COUNT];
            for(int i=0;i<BUTTON_COUNT;i++) {
                if(_interrupted) return;
                ingame_buttons[i]=null;
                // The localized file is tried first. If no locale is given, or that load yields
                // null, the plain file is loaded.
                if(gfxLocale!=null)
                    ingame_buttons[i] = Tools.assetsLoadScaledBitmapCache(
                            context, p+"btn_"+BUTTON_NAMES[i]+"_"+gfxLocale+".png", 
                            buttonScale, 
                            false);
                if(ingame_buttons[i]==null)
                    ingame_buttons[i] = Tools.assetsLoadScaledBitmapCache(
                            context, p+"btn_"+BUTTON_NAMES[i]+".png", 
                            buttonScale, 
                            false);
            }
                
            System.gc();
            // Only the fold button is measured; paintButton centres every button with its half
            // size.
            buttonW2 = ingame_buttons[0].getWidth() / 2;
            buttonH2 = ingame_buttons[0].getHeight() / 2;
            
            if(!callPlcb(lpi, cur++, cardall) || _interrupted)
                return;
            cover=Tools.assetsLoadScaledBitmapCache(context, 
                    cfgCardBack,
                    cardsScaleFactor,
                    false);
        
            if(!callPlcb(lpi, cur++, cardall)) return;
            if(_interrupted) return;
            selected=Tools.assetsLoadScaledBitmapCache(context, 
                    cc+"card_selected.png",
                    cardsScaleFactor,
                    false);
            if(!callPlcb(lpi, cur++, cardall) || _interrupted) return;
            black=Tools.assetsLoadScaledBitmapCache(context, 
                    cc+"card_black.png",
                    cardsScaleFactor,
                    false);
            // Any exception here leaves the fields after it as they were, realScale included. x3
            // and y3 must be updated before getPixelSize, which reads them.
            try {
                
                cardW    = cards[0].getWidth(); 
                cardW2   = cardW / 2.f;
                cardH    = cards[0].getHeight(); 
                cardH2   = cardH / 2.f;
                selectedW2 = selected.getWidth() / 2;
                selectedH2 = selected.getHeight() / 2;
                x3[0] = -cardW2;
                x3[1] =  cardW2;
                x3[2] = -cardW2;
                x3[3] =  cardW2;
                y3[0] = -cardH2;
                y3[1] = -cardH2;
                y3[2] =  cardH2;
                y3[3] =  cardH2;
                
                // getPixelSize(1) returns {cardW, cardH}, so this is cardH divided by the cover
                // height; 140-pixel cards with a 140-pixel cover give 1.
                realScale = getPixelSize(1)[1] / cover.getHeight(); 
            }catch(Exception e){
            }
            // Annotations load at 0.7 of the general scale.
            float annoScale = scaleFactor * .7f;
            annotations=new Bitmap[ANNOTATIONS_COUNT];

            for(int i=0;i<ANNOTATIONS_COUNT;i++) {
                if(!callPlcb(lpi, cur++, cardall)) return;
                if(_interrupted) return;
                // Empty names skip loading but have still used up a progress step above.
                if(ANNOTATIONS_FN[i].length()>0) {
                    if(gfxLocale!=null)
                        annotations[i]=Tools.assetsLoadScaledBitmapCache(
                                context, p+"ann_"+ANNOTATIONS_FN[i]+"_"+gfxLocale+".png", 
                                annoScale, 
                                false);
                    
                    if(annotations[i]==null)
                        annotations[i]=Tools.assetsLoadScaledBitmapCache(
                                context, p+"ann_"+ANNOTATIONS_FN[i]+".png", 
                                annoScale, 
                                false);
                }
            }
                
            opponents = new Bitmap[OPPONENTS_COUNT];
            AssetManager am=context.getAssets();
        
            for(int i=0;i<OPPONENTS_COUNT;i++) {
                if(!callPlcb(lpi, cur++, cardall)) return;
                if(_interrupted) return;
                try {
                    // Opponent images are decoded at their own size without scaling; a file that
                    // fails to open leaves null.
                    opponents[i]=BitmapFactory.decodeStream(am.open(p+"opponent"+i+".png"));
                } catch(Exception e){
                    opponents[i]=null;
                }
            }

            if(_interrupted) return;
            
            // Kept for sound(), which reads the ringer mode on each play.
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(sound==null) {
                sound = new MediaPlayer[SOUND_COUNT];
            
                for(int i=0;i<SOUND_COUNT;i++) {
                    // An unfinished array is dropped, so the next load fills it again.
                    if(!callPlcb(lpi, cur++, cardall)) { sound = null; return; }
                    if(_interrupted) { sound = null; return; }
                    try{
                        // Each player is prepared synchronously. A failure leaves that entry null
                        // and is ignored here, and sound() later swallows the error when that id
                        // is played.
                        AssetFileDescriptor afd=am.openFd(cc+"snd_"+SOUND_NAMES[i]+".ogg");
                        sound[i] = new MediaPlayer();
                        sound[i].setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
                        sound[i].prepare();
                        sound[i].setVolume(0.99f, 0.99f);
                        sound[i].setLooping(false);
                        System.gc();
                    } catch(Exception e){
                    }
                }
            }
            else {
                // sounds are shared between instances and already loaded
                cur+=SOUND_COUNT;
                // Reports the same value the loop would have reached, so the next step reports the
                // same number on both paths.
                if(!callPlcb(lpi, cur, cardall)) return;
            }
            
            if(!callPlcb(lpi, cur++, cardall) || _interrupted)
                return;
            dChatDefBtn = context.getResources().getDrawable(R.drawable.chat_def_btn);
            
            if(_interrupted) return;
            final Bitmap bitmap = BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.tooltip_balloon);
            
            // The chunk comes from the compiled nine-patch resource and feeds both the drawable
            // and its padding.
            final byte[] chunk = bitmap.getNinePatchChunk();
            rBalloonPadding = Tools.getNinePatchPadding(chunk);
            npdBalloon = new NinePatchDrawable(bitmap, chunk, rBalloonPadding, null);

            if(_interrupted) return;
            // The dealer file name is given by the caller and loads at 1.5 times the general
            // scale.
            dealerButton = Tools.assetsLoadScaledBitmapCache(
                    context, p+dealerFiler,
                    scaleFactor * 1.5f,
                    false);
            System.gc();

            if(_interrupted) return;
            
            // An exception thrown by the callback is only logged, so the thread still returns to
            // run() and enters its Looper.
            try{
                lpi.onFinish(this);
            } catch(Exception e) {
                Log.d("app", "onFinish exception:");
                Log.d("app", Log.getStackTraceString(e));
            }
    }
    
    /**
     * Loads one card face into cards[curcard] from <deck>/<suit>_<value>.png, trying the _<locale>
     * variant first. The slot is cleared first so that the null check selects the fallback.
     */
    private void loadCard(Context context, String gfxLocale,
            String cfgDeck, float cardsScaleFactor, int curcard, int sv, int vv) {
        cards[curcard] = null;
        
        if(gfxLocale!=null)
            cards[curcard] =
                ru.telbemex.venturesomeclub.Tools.assetsLoadScaledBitmapCache(
                        context, cfgDeck+"/"+sv+"_"+vv+"_"+gfxLocale+".png", 
                        cardsScaleFactor,
                        false);
        if(cards[curcard]==null)
            cards[curcard] = 
                ru.telbemex.venturesomeclub.Tools.assetsLoadScaledBitmapCache(
                        context, cfgDeck + "/" + sv + "_" + vv + ".png", 
                        cardsScaleFactor,
                        false);
        System.gc();
    }

    /**
     * Reports one step; true means continue. When the callback answers false, it is sent
     * onFinish(null) here, so callers only have to return. A null callback, or an exception from
     * onProgress, counts as continue.
     */
    private boolean callPlcb(GfxLoadingCallback lpi, int cur, int all){
        if(lpi!=null) {
            try{
                boolean ret = lpi.onProgress(this, cur, all);
                if(ret==false) {
                    lpi.onFinish(null);
                }
                return ret;
            }
            catch(Exception e)
            {}
        }
        return true;
    }

    /**
     * Restarts a prepared player from the beginning, only in normal ringer mode, so silent and
     * vibrate modes stay quiet. A bad id, a null player, or a call made before loading reaches the
     * sounds is swallowed.
     */
    public final void sound(int id) {
        try{
            if(audioManager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL) {
                sound[id].seekTo(0);
                sound[id].start();
            }
        } catch( Exception e ) {}
    }

    /**
     * Reused by every paintProgressBar call rather than allocated per frame.
     */
    final Rect timeoutSrcRect = new Rect();
    final Rect timeoutDstRect = new Rect();
    
    /**
     * Draws the background image whole, then the left part of the foreground in proportion to the
     * time left, so the bar shrinks as current approaches total. Nothing is drawn once current
     * reaches total.
     */
    public void paintProgressBar(long current, long total, int place, int centerX, int centerY, Canvas c) {
        long remains = total - current;
        if(remains>0)
        try {
            if(timeoutProgressBar != null) {
                // place 0 uses the full-size bar, and any other place the 0.8 one.
                int i = place==0 ? 0 : 1;  
                
                int tpw = timeoutProgressW[i];
                int tph = timeoutProgressH[i];
                
                // Drawn with whatever alpha pnt still holds from an earlier call; only the
                // foreground sets it.
                c.drawBitmap(timeoutProgressBack[i], centerX - tpw / 2, centerY - tph / 2, pnt);
                
                // Width kept for the time left: a total of 10000, a current of 2500 and a
                // 200-pixel bar give 7500 * 200 / 10000 = 150.
                int actW = (int)remains * tpw / (int)total;
                if(actW > 0 && actW <= tpw) {
                    // The source and destination rectangles have the same size, so the kept part
                    // is copied without stretching.
                    timeoutSrcRect.left  = 0;
                    timeoutSrcRect.top   = 0;
                    timeoutSrcRect.right = actW-1;
                    timeoutSrcRect.bottom= timeoutProgressH[i]-1;
                    
                    timeoutDstRect.left  = centerX-tpw/2;
                    timeoutDstRect.top   = centerY-tph/2;
                    timeoutDstRect.right = timeoutDstRect.left + timeoutSrcRect.right;
                    timeoutDstRect.bottom= timeoutDstRect.top  + timeoutSrcRect.bottom;
                    
                    pnt.setAlpha(0xFF);
                    c.drawBitmap(timeoutProgressBar[i], timeoutSrcRect, timeoutDstRect, pnt);
                }
            }
        }catch(Exception e){
            Log.d("app", Log.getStackTraceString(e));
        }

    }

    /**
     * Returns null when the index falls outside the 52 faces or cards is not loaded; paintCard
     * then draws the cover.
     */
    public Bitmap getCard(int card) {
        Bitmap bpnt = null;
        try{
            bpnt = cards[ru.telbemex.venturesomeclub.Tools.cardSuit(card) * 13 + ru.telbemex.venturesomeclub.Tools.cardValue(card)];
        }catch(Exception e){}
        return bpnt;
    }
    
    /**
     * Same as the full form, with the black under-layer enabled.
     */
    public void paintCard(Bitmap bpnt, Canvas c, float x, float y, float zrot, float yrot, float scale, int alpha) {
        paintCard(bpnt, c, x, y, zrot, yrot, scale, alpha, true);
    }
    
    public void paintCard(Bitmap bpnt, Canvas c, float x, float y, float zrot, float yrot, float scale, int alpha, boolean drawBlack) {
        // Java's % keeps the sign, so negative angles stay negative: -PI stays -PI, is below
        // minCoverAngle, and shows the face.
        yrot = yrot % (float)(Math.PI*2);
        try{
            if(bpnt==null || (yrot>minCoverAngle && yrot<maxCoverAngle))
                bpnt = cover;
            
            // Any Y rotation other than exactly 0 or PI needs the perspective mesh; those two
            // angles draw flat with a matrix.
            if(yrot!=0 && yrot!=((float)Math.PI)) {
                float newx,newz,newx2,newy;
                
                // project the rotated card corners for a mesh draw
                for(int i=0;i<4;i++) {
                    // Rotates the corner about the Y axis by yrot, then about the Z axis by zrot,
                    // then divides for perspective. With z = 0 each corner lands at scale times
                    // its rotated offset from (x, y).
                    newx=(float)((Math.sin(yrot)*z3[i])+(Math.cos(yrot)*x3[i]));
                    newz=(float)((Math.cos(yrot)*z3[i])-(Math.sin(yrot)*x3[i]));
                
                    newx2=(float)((Math.cos(zrot)*newx)-(Math.sin(zrot)*y3[i]));
                    newy =(float)((Math.sin(zrot)*newx)+(Math.cos(zrot)*y3[i]));
                    
                    xy2[i*2]  =scale*2*(newx2/(2-(newz/VIEWPORT_SIDE))) + x;
                    xy2[i*2+1]=scale*2*(newy /(2-(newz/VIEWPORT_SIDE))) + y;
                }
                
                // Translucent cards first get the black card image at full alpha beneath them, so
                // they are blended over that image.
                if(drawBlack && alpha<0xff) {
                    pnt.setAlpha(0xff);
                    c.drawBitmapMesh(black, 1, 1, xy2, 0, null, 0, pnt);
                }
    
                pnt.setAlpha(alpha);
                // The mesh path does not use realScale, unlike the flat path.
                c.drawBitmapMesh(bpnt,  1, 1, xy2, 0, null, 0, pnt);
            }
            else {
                // Flat path: zrot in radians becomes degrees, the card turns and scales about its
                // own centre, and the translation puts that centre at (x, y).
                float scale_ = scale * realScale;
                mat.reset();
                mat.postRotate(180.f * zrot / (float)Math.PI, cardW2, cardH2);
                mat.postScale(scale_, scale_, cardW2, cardH2);
                mat.postTranslate(x-cardW2, y-cardH2);
                
                if(drawBlack && alpha<0xff) {
                    pnt.setAlpha(0xff);
                    c.drawBitmap(black, mat, pnt);
                }
    
                pnt.setAlpha(alpha);
                c.drawBitmap(bpnt, mat, pnt);
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Uses the same matrix steps as the flat card path, centred on the highlight's own half size,
     * with no Y rotation.
     */
    public void paintSelected(Canvas c, float x, float y, float zrot, float scale, int alpha) {
        float scale_ = scale * realScale; 
        
        pnt.setAlpha(alpha);
        
        mat.reset();
        mat.postRotate(180.f * zrot / (float)Math.PI, selectedW2, selectedH2);
        mat.postScale(scale_, scale_, selectedW2, selectedH2);
        mat.postTranslate(x-selectedW2, y-selectedH2);

        c.drawBitmap(selected, mat, pnt);
    }

    /**
     * Projects the flat card turned half a turn in Z and returns the {width, height} of the
     * result, which is {cardW * scale, cardH * scale}. Cards of 100 by 140 at scale 2 give about
     * {200, 280}. It overwrites xy2.
     */
    public float[] getPixelSize(float scale) {
        float newx,newz,newx2,newy,yrot=0,zrot=(float)Math.PI;
        for(int i=0;i<4;i++) {
            newx=(float)((Math.sin(yrot)*z3[i])+(Math.cos(yrot)*x3[i]));
            newz=(float)((Math.cos(yrot)*z3[i])-(Math.sin(yrot)*x3[i]));
            
            newx2=(float)((Math.cos(zrot)*newx)-(Math.sin(zrot)*y3[i]));
            newy =(float)((Math.sin(zrot)*newx)+(Math.cos(zrot)*y3[i]));
            
            // Without paintCard's factor of 2, each offset is halved here; the doubling in the
            // return restores the full size.
            xy2[i*2]  =newx2/(2-(newz/VIEWPORT_SIDE)) * scale;
            xy2[i*2+1]=newy /(2-(newz/VIEWPORT_SIDE)) * scale;
        }
  
        return new float[]{Math.abs(xy2[2]-xy2[0])*2, Math.abs(xy2[7]-xy2[3])*2};
    }
    
    /**
     * Tests whether touch point (x0, y0) falls on the card drawn at (x, y) with these angles and
     * scale. It projects the corners as paintCard's mesh path does and checks the two triangles
     * that make up the quad. Any exception counts as not touched.
     */
    public boolean isCardTouched(float x0, float y0, float x, float y, float zrot, float yrot, float scale) {
        yrot = yrot % (float)(Math.PI*2);
        
        try{
            for(int i=0;i<4;i++) {
                float newx=(float)((Math.sin(yrot)*z3[i])+(Math.cos(yrot)*x3[i]));
                float newz=(float)((Math.cos(yrot)*z3[i])-(Math.sin(yrot)*x3[i]));
    
                float newx2=(float)((Math.cos(zrot)*newx)-(Math.sin(zrot)*y3[i]));
                float newy =(float)((Math.sin(zrot)*newx)+(Math.cos(zrot)*y3[i]));
                
                xy2[i*2]  =scale*2*(newx2/(2-(newz/VIEWPORT_SIDE))) + x;
                xy2[i*2+1]=scale*2*(newy /(2-(newz/VIEWPORT_SIDE))) + y;
            }
    
            // point is inside a triangle when the sub-triangle areas add up to its area
            int ss1=trsq((int)x0, (int)y0, (int)xy2[2], (int)xy2[3], (int)xy2[4], (int)xy2[5]);
            // The corners and the point are cut to whole pixels, so the area sums compare exactly
            // as ints.
            int ss2=trsq((int)xy2[0], (int)xy2[1], (int)x0, (int)y0, (int)xy2[4], (int)xy2[5]);
            int ss3=trsq((int)xy2[0], (int)xy2[1], (int)xy2[2], (int)xy2[3], (int)x0, (int)y0);
            
            int sss=ss1+ss2+ss3;
            int ss=trsq((int)xy2[0], (int)xy2[1], (int)xy2[2], (int)xy2[3], (int)xy2[4], (int)xy2[5]);
            
            // Worked with doubled areas: triangle (0,0), (10,0), (0,10) has 100. Point (2,2)
            // splits it into 60 + 20 + 20 = 100, so it is inside, while (20,20) already gives 300
            // for the first part.
            if(sss==ss)
                return true;
            
            // Second triangle: the bottom-right corner with the top-right and bottom-left ones,
            // covering the half the first test leaves out.
            ss1=trsq((int)x0, (int)y0, (int)xy2[2], (int)xy2[3], (int)xy2[4], (int)xy2[5]);
            ss2=trsq((int)xy2[6], (int)xy2[7], (int)x0, (int)y0, (int)xy2[4], (int)xy2[5]);
            ss3=trsq((int)xy2[6], (int)xy2[7], (int)xy2[2], (int)xy2[3], (int)x0, (int)y0);
            
            sss=ss1+ss2+ss3;
            ss=trsq((int)xy2[6], (int)xy2[7], (int)xy2[2], (int)xy2[3], (int)xy2[4], (int)xy2[5]);
            
            if(sss==ss)
                return true;
            return false;
        }
        catch(Exception e) {
            return false;
        }
    }
    
    /**
     * Twice the triangle's area, as the absolute cross product; (0,0), (10,0), (0,10) gives 100.
     */
    public int trsq(int x1, int y1, int x2, int y2, int x3, int y3) {
        return Math.abs((x2*y3)-(x3*y2)-(x1*y3)+(x3*y1)+(x1*y2)-(x2*y1)); 
    }

    /**
     * zrot is in degrees here, unlike paintCard's radians, and the alpha is whatever pnt last
     * held.
     */
    public void paintButton(Canvas c, int btnId, float x, float y, float zrot) {
        mat.reset();
        mat.postRotate(zrot, buttonW2, buttonH2);
        mat.postTranslate(x - buttonW2, y - buttonH2);
        c.drawBitmap(ingame_buttons[btnId], mat, pnt);
    }
    
    /**
     * Placed with the button half sizes rather than the chip's own, so (x, y) is its centre only
     * when both images share a size.
     */
    public void paintDealer(Canvas c, float x, float y) {
        mat.reset();
        mat.postTranslate(x - buttonW2, y - buttonH2);
        pnt.setAlpha(0xff);
        c.drawBitmap(dealerButton, mat, pnt);
    }
    
    /**
     * Releases every bitmap field through Tools. The static sound players and the balloon drawable
     * are not touched here.
     */
    public void releaseResoures() {
        release(cover, selected, black, dealerButton, table);
        
        release(annotations);
        release(opponents);
        release(timeoutProgressBack);
        release(timeoutProgressBar);
        release(ingame_buttons);
        release(cards);
        
        System.gc();
    }

    /**
     * Varargs lets single bitmaps and whole arrays go through the same helper.
     */
    private void release(Bitmap ... bitmaps) {
        Tools.releaseBitmaps(bitmaps);
    }
}
