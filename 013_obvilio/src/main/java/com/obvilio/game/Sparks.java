/*
 * Keeps one shared set of 100 sparks in world coordinates that rise, drift sideways, fade and
 * respawn below the view. getInstance creates the set once. update moves every particle relative
 * to the given camera position, and draw paints each one as a 2 by 2 square offset by that camera.
 */
package com.obvilio.game;

import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

public final class Sparks
{

    int width;

    int height;

    int xs[];

    int ys[];

    int speeds[];

    int alphas[];

    private static Sparks instance = null;

    private int camX;

    private int camY;

    private Sparks( int width, int height )
    {
        this.width = width;
        this.height = height;
        xs = new int[100];
        ys = new int[100];
        speeds = new int[100];
        alphas = new int[100];
        for (int i = 0; i < 100; i++)
            resetParticle( i );

    }

    private void resetParticle( int index )
    {
        // New particles start two view heights below the camera top plus a random part, so they
        // rise into view.
        xs[index] = ResourceReader.nextRandom() % width + camX;
        ys[index] = (height << 1) + ResourceReader.nextRandom() % height + camY;
        alphas[index] = 0xff;
    }

    /**
     * Later calls return the first instance unchanged and ignore their width and height.
     */
    public static final Sparks getInstance( int width, int height )
    {
        if (instance == null)
        {
            instance = new Sparks( width, height );
            instance.width = width;
            instance.height = height;
        }
        return instance;
    }

    public final void update( int px, int py )
    {
        camX = px;
        camY = py;
        for (int i = 0; i < 100; i++)
        {
            xs[i] += randomOffset( 3, i );
            ys[i] -= 3;
            // Fading starts only once a particle is above the bottom of the view; at 5 or less,
            // the particle is respawned.
            if (alphas[i] > 5)
            {
                if (ys[i] < camY + height)
                    alphas[i] -= 5;
            } else
            {
                resetParticle( i );
            }
            // speeds counts toward 0 and then rerolls; its sign sets the drift direction in
            // randomOffset.
            if (speeds[i] > 0)
                speeds[i]--;
            else if (speeds[i] < 0)
                speeds[i]++;
            else
                speeds[i] = ResourceReader.nextRandom() % 22;
            // Wraps x across a fixed 240-pixel span starting at camX.
            if (xs[i] < camX)
                xs[i] = camX + 240;
            else if (xs[i] > camX + 240)
                xs[i] = camX;
        }

    }

    private final int randomOffset( int range, int index )
    {
        int offset = ResourceReader.nextBounded( range );
        if (speeds[index] < 0)
            offset = -offset;
        else if (speeds[index] == 0)
            offset = 0;
        return offset;
    }

    public final void draw( Graphics g )
    {
        g.setClip( 0, 0, width, height );
        for (int i = 0; i < 100; i++)
        {
            // alphas feeds the green channel, so a spark shifts from yellow (255, 255, 0) toward
            // red as it fades.
            g.setColor( 0xff, alphas[i], 0 );
            g.fillRect( xs[i] - 1 - camX, ys[i] - 1 - camY, 2, 2 );
        }

    }
}
