package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.util.GameUiUtil;

/**
 * A sprite that orbits around a center point using sine/cosine motion.
 */
public class OrbitSprite extends Sprite {

    // Boundary values for visibility checking
    private int boundTop;
    private int boundBottom;
    private int boundLeft;
    private int boundRight;

    // Orbit state
    private int offsetX;        // Current X offset from the orbit center
    private int offsetY;        // Current Y offset from the orbit center
    private int bottomCenterY;
    private int topCenterX;
    private int topCenterY;
    private int bottomCenterX;
    private int angleStep;      // Angle step (degrees per update)
    private int angle;          // Current angle (degrees)
    private int radius;

    // Animation phase
    private int phase;

    private boolean paused;

    public OrbitSprite( int index, Animation animation ) {
        super( index, animation );
    }

    public boolean load( LevelData data ) {
        super.load( data );

        resetOrbit();
        return true;
    }

    /**
     * Sets up visibility bounds around another sprite.
     */
    public void setBoundsAround( Sprite sprite ) {
        // Region runs from 40960 above the sprite down to its position, and 5120 either side.
        // Comparisons are strict, so the edges count as out of range.
        boundTop = sprite.posY - 40960;
        boundBottom = sprite.posY;
        boundLeft = sprite.posX - 5120;
        boundRight = sprite.posX + 5120;
    }

    public void resetOrbit() {
        // 0x7800 is 30720. The two centers lie one radius above and below the start point, so the
        // path is two touching circles.
        radius = 0x7800;
        // 15 per update gives 24 updates per full circle.
        angleStep = 15;
        paused = false;

        topCenterX = posX;
        topCenterY = posY - radius;
        bottomCenterX = posX;
        bottomCenterY = posY + radius;

        phase = 0;
    }

    /**
     * Calculates orbital position using sine/cosine for circular motion.
     */
    private void orbitStepA() {
        // Calculate position on orbit using polar coordinates
        offsetX = -( ( radius * GameUiUtil.sinFixed( angle ) ) >> 10 );
        // Shifting right by 10 divides the product by 1024.
        offsetY = -( ( radius * GameUiUtil.cosFixed( angle ) ) >> 10 );

        angle += angleStep;
    }

    /**
     * Same as orbitStepA with the vertical offset mirrored.
     */
    private void orbitStepB() {
        offsetX = -( ( radius * GameUiUtil.sinFixed( angle ) ) >> 10 );
        // Unlike orbitStepA, the Y offset is not negated, so the top circle is traced vertically
        // mirrored.
        offsetY = ( radius * GameUiUtil.cosFixed( angle ) ) >> 10;

        angle += angleStep;
    }

    /**
     * Applies the orbit position and handles phase transitions.
     */
    private void applyOrbit() {
        switch ( phase ) {
            case 0:
                // Orbit around bottom center
                posX = bottomCenterX + offsetX;
                posY = bottomCenterY + offsetY;

                // The step already advanced the angle, so this position used the old one. Example:
                // at 345 the sprite is placed for 345, angle becomes 360, and the next update
                // starts the other circle at 0.
                if ( angle >= 360 ) {
                    angle = 0;
                    phase = 1;
                }
                break;

            case 1:
                // Orbit around top center
                posX = topCenterX + offsetX;
                posY = topCenterY + offsetY;

                if ( angle >= 360 ) {
                    angle = 0;
                    phase = 0;
                }
                break;
        }
    }

    public void updateVisibility() {
        if ( posX > boundLeft && posX < boundRight &&
                posY > boundTop && posY < boundBottom ) {
            // Shared scene flag, overwritten on every call.
            scene.hitFlag = true;
        } else {
            scene.hitFlag = false;
        }
    }

    @Override
    public void update() {
        // Calculate orbital movement based on phase
        switch ( phase ) {
            case 0:
                orbitStepA();
                break;
            case 1:
                orbitStepB();
                break;
        }

        // Apply position and check for phase transitions
        applyOrbit();
    }
}
