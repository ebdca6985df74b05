/*
 * Chooses where the table's action buttons go: LandscapeScheme puts them in a row running left
 * from the player cards, PortraitScheme stacks them upward in one column. getScheme gives the
 * painter to each shared scheme in turn and returns the first whose isAvailable holds, falling
 * back to the portrait scheme. The schemes are static singletons keeping the last painter passed,
 * so their positions follow the most recent getScheme call.
 */
package ru.telbemex.poker.ui;

public class TablePainter_ButtonsScheme{
    private static float BUTTON_PADDINGS = 10;
    
    public static interface ButtonsScheme {
        public float getButtonXByPos(int pos);
        public float getButtonYByPos(int pos);
        public boolean isAvailable();
    }
    
    private static abstract class ButtonsSchemeBase implements ButtonsScheme {
        protected TablePainter painter;
        public void setPainter(TablePainter painter) {
            this.painter = painter;
        }
        protected float getStartX() {
            // Starts left of playerCardX[0] by getPixelSize(1f)[0] times playerCardScale plus the
            // padding.
            return painter.playerCardX[0] - painter.gfx.getPixelSize(1f)[0]*painter.playerCardScale - BUTTON_PADDINGS;
        }
        protected float getStartY() {
            return painter.height -  painter.gfx.buttonH2 - BUTTON_PADDINGS;
        }
    }
    
    private static final class LandscapeScheme extends ButtonsSchemeBase {

        @Override
        public float getButtonXByPos(int pos) {
            // Each position steps 2.2 times buttonW2 further left; with buttonW2 = 50 the step is
            // 110, so pos 2 sits 220 left of the start.
            final float INTERCARDSPACEX = 1.1f*painter.gfx.buttonW2*2 ;
            return getStartX() - pos * INTERCARDSPACEX;
        }

        @Override
        public float getButtonYByPos(int pos) {
            return getStartY();
        }
        
        @Override
        public boolean isAvailable() {
            return !painter.isPortrait && allButtonsOnScreen();
        }
        
        private boolean allButtonsOnScreen() {
            // The layout fits only if the button at maxButtonFixedPlace still leaves buttonW2 plus
            // padding from the left edge.
            return getButtonXByPos(painter.maxButtonFixedPlace) >= BUTTON_PADDINGS + painter.gfx.buttonW2;
        }
    }

    private static final class PortraitScheme extends ButtonsSchemeBase {

        @Override
        protected float getStartX() {
            float x = super.getStartX();
            // Clamps so x minus buttonW2 is never below the padding; with buttonW2 = 40 and a
            // start of 30, x becomes 50.
            if (x - painter.gfx.buttonW2 < BUTTON_PADDINGS) {
                x = painter.gfx.buttonW2 + BUTTON_PADDINGS;
            }
            return x;
        }
        
        @Override
        public float getButtonXByPos(int pos) {
            return getStartX();
        }

        @Override
        public float getButtonYByPos(int pos) {
            final float INTERCARDSPACEY = 1.1f*painter.gfx.buttonH2*2 ;
            // Each position sits 2.2 times buttonH2 higher than the one before.
            return getStartY() - pos * INTERCARDSPACEY;
        }

        @Override
        public boolean isAvailable() {
            return painter.isPortrait;
        }
        
    }

    private static final ButtonsSchemeBase [] schemes = new ButtonsSchemeBase[] {
        new LandscapeScheme(),
        new PortraitScheme()
    };
    
    public static ButtonsScheme getScheme(TablePainter painter) {
        for (ButtonsSchemeBase scheme : schemes) {
            scheme.setPainter(painter);
            if (scheme.isAvailable()) {
                return scheme;
            }
        }
        // Reached in landscape when the row does not fit; the loop has already given this scheme
        // the painter.
        return schemes[1]; 
    }
    
}
