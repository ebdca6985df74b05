/*
 * Holds the on-screen layout of one seat: background strip, rotation, userpic and cup frame, card
 * row, annotation balloon, progress bar and screen side. Positions are written in design-screen
 * pixels and scaled to the real width and height through hpos and vpos, which use
 * Gfx.ORIGINAL_SCREEN_W and ORIGINAL_SCREEN_H. getSites picks a 2-, 3- or 4-seat arrangement whose
 * first entry is always the bottom human seat; the cup frame is derived from the userpic in the
 * constructor.
 */
package ru.telbemex.nine;

import ru.telbemex.nine.tools.Gfx;

public class PlayerSite {
    /**
     * Where the seat's background strip sits and how big it is, already scaled to the screen.
     */
    public int siteX, siteY, backW, backH;
    public float placeAngle;
    public int userpicX, userpicY, userpicSide, cupX, cupY, cupSide;
    /**
     * Cards are laid out between the start and end points; the side seats use vertical runs.
     */
    public int cardStartX, cardStartY, cardEndX, cardEndY;
    /**
     * The factories below label balloonX, balloonY and balloonW as annotation position and width;
     * screenSide is one of the SS_ constants.
     */
    public int balloonX, balloonY, balloonW, progressbarY, screenSide;
    public float userpicScale = 1;
    /**
     * The human seat uses type 0 and every opponent seat uses type 1.
     */
    public int balloonType = 0;
    public static final int SS_BOTTOM = 0, SS_LEFT = 1,  SS_TOP = 2,  SS_RIGHT = 3;

    public PlayerSite(int siteX, int siteY, int backW, int backH, float placeAngle, int userpicX, int userpicY, int userpicSide, int cardStartX, int cardStartY, int cardEndX, int cardEndY,
                      int balloonX, int balloonY, int balloonW, int balloonType, int progressbarY, int screenSide) {
        this.siteX = siteX;
        this.siteY = siteY;
        this.backW = backW;
        this.backH = backH;
        this.placeAngle = placeAngle;
        this.userpicX = userpicX;
        this.userpicY = userpicY;
        this.userpicSide = userpicSide;
        // The cup is 144/128 of the userpic side and centred on it: a userpicSide of 94 gives a
        // cupSide of 105, so the cup is shifted (105-94)/2 = 5 up and left.
        this.cupSide = userpicSide * 144 / 128;
        this.cupX = userpicX - (cupSide - userpicSide)/2;
        this.cupY = userpicY - (cupSide - userpicSide)/2;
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

    /**
     * Only the background, angle, userpic and card fields are printed; the cup, balloon, progress
     * bar and side fields are left out.
     */
    public String toString() {
        return  getClass().getSimpleName() + " { " +
                "siteX: " + siteX + ", siteY: " + siteY + ", backW: " + backW + ", backH: " + backH + ", placeAngle: " + placeAngle +
                ", userpicX: " + userpicX + ", userpicY: " + userpicY + ", userpicSide: " + userpicSide +
                ", cardStartX: " + cardStartX + ", cardStartY: " + cardStartY + ", cardEndX: " + cardEndX + ", cardEndY: " + cardEndY +
                " }";
    }

    /**
     * The bottom seat is unrotated and wide; the card row is horizontal, with the start and end at
     * the same Y.
     */
    private final static PlayerSite humanPlayer(int w, int h) {
        return new PlayerSite(
                hpos(w, 260),  vpos(h, 893),       // siteX, siteY
                hpos(w, 1276), vpos(h, 187),       // backW, backH
                0f,                                     // placeAngle
                hpos(w, 41),   vpos(h, 38),        // userpicX, userpicY
                hpos(w, 94),                            // userpicSide
                hpos(w, 281),  vpos(h, 194),       // cardStartX, cardStartY
                hpos(w, 1116), vpos(h, 194),       // cardEndX, cardEndY
                hpos(w, 84),   vpos(h, 0),         // annotation X,Y
                hpos(w, 1090),                          // annotation W
                0,                                      // balloonType
                vpos(h, 16),                            // progressbarY
                SS_BOTTOM                               // screenSide
        );
    }

    /**
     * The top seat's negative card Y places its cards above the site's top edge.
     */
    private final static PlayerSite topOppose(int w, int h) {
        return new PlayerSite(
                hpos(w, 260),  vpos(h, 0),         // siteX, siteY
                hpos(w, 1274), vpos(h, 118),       // backW, backH
                0f,                                     // placeAngle
                hpos(w, 51),   vpos(h, 9),         // userpicX, userpicY
                hpos(w, 72),                            // userpicSide
                hpos(w, 281),  vpos(h, -58),       // cardStartX, cardStartY
                hpos(w, 1115), vpos(h, -58),       // cardEndX, cardEndY
                hpos(w, 637),  vpos(h, 119),       // annotation X,Y
                hpos(w, 1147),                          // annotation W
                1,                                      // balloonType
                vpos(h, 92),                            // progressbarY
                SS_TOP
        );
    }

    /**
     * The left seat is rotated -90 degrees; its cards run upward from Y 502 to 132 at a negative
     * X.
     */
    private final static PlayerSite leftOppose(int w, int h) {
        return new PlayerSite(
                hpos(w, 0),    vpos(h, 137),       // siteX, siteY
                hpos(w, 128),  vpos(h, 714),       // backW, backH
                -90f,                                    // placeAngle
                hpos(w, 21),   vpos(h, 630),       // userpicX, userpicY
                hpos(w, 72),                            // userpicSide
                hpos(w, -59),  vpos(h, 502),       // cardStartX, cardStartY
                hpos(w, -59),  vpos(h, 132),       // cardEndX, cardEndY
                hpos(w, 128),  vpos(h, 357),       // annotation X,Y
                hpos(w, 640),                           // annotation W
                1,                                      // balloonType
                hpos(w, 100),                           // progressbarY
                SS_LEFT
        );
    }

    /**
     * Mirrors the left seat with a 90-degree rotation; its cards run downward from Y 132 to 502.
     */
    private final static PlayerSite rightOppose(int w, int h) {
        return new PlayerSite(
                hpos(w, 1790), vpos(h, 136),       // siteX, siteY
                hpos(w, 128),  vpos(h, 714),       // backW, backH
                90f,                                     // placeAngle
                hpos(w, 46),   vpos(h, 630),       // userpicX, userpicY
                hpos(w, 72),                            // userpicSide
                hpos(w, 188),  vpos(h, 132),       // cardStartX, cardStartY
                hpos(w, 188),  vpos(h, 502),       // cardEndX, cardEndY
                hpos(w, 0),    vpos(h, 357),       // annotation X,Y
                hpos(w, 640),                           // annotation W
                1,                                      // balloonType
                hpos(w, 10),                   // progressbarY
                SS_RIGHT
        );
    }

    /**
     * Three players take the left and top seats, leaving the right one empty; any count other than
     * 2 to 4 returns null.
     */
    public static final PlayerSite[] getSites(int w, int h, int playersCount) {
        return  playersCount == 2 ? new PlayerSite[] {
                humanPlayer(w, h),
                topOppose(w, h),
        } : playersCount == 3 ? new PlayerSite[] {
                humanPlayer(w, h),
                leftOppose(w, h),
                topOppose(w, h),
        } : playersCount == 4 ? new PlayerSite[] {
                humanPlayer(w, h),
                leftOppose(w, h),
                topOppose(w, h),
                rightOppose(w, h),
        } : null;
    }



    /**
     * Multiplies before dividing to keep precision under integer math; at half the design width,
     * 260 becomes 130 and -59 becomes -29, since division truncates toward zero.
     */
    public static int hpos(int w, int srcw) { return srcw * w / Gfx.ORIGINAL_SCREEN_W; }
    public static int vpos(int h, int srch) { return srch * h / Gfx.ORIGINAL_SCREEN_H; }

}
