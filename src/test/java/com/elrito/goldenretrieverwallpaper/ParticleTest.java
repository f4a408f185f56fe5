package com.elrito.goldenretrieverwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParticleTest {

    private static Particle fallingOffTheBottom(MotionType motion) {
        ParticleConfig config = new ParticleConfig();
        config.setName("sprite_test");
        config.setMotion(motion);
        config.setVerticalSpeed(5);
        // A 20 by 20 sprite on a 480 by 800 surface.
        Particle particle = new Particle(RuntimeEnvironment.getApplication(), 0,
                Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), config, 480, 800, 0, 0);
        // One pixel past the bottom of an 800 high surface.
        particle.setY(801);
        particle.update(0);
        return particle;
    }

    @Test
    public void whatFallsOffTheBottomComesBackAsItsMotionSays() {
        // Weather starts again just above the top, two frames up.
        assertEquals(-40 + 5, fallingOffTheBottom(MotionType.RAIN).getY());
        // Butterflies turn back up.
        Particle butterfly = fallingOffTheBottom(MotionType.BUTTERFLY);
        // The vertical speed flips sign, 5 to -5.
        assertEquals(-5, butterfly.getVerticalSpeed());
        // Anything else starts again half a screen to a screen and a half above the top.
        int y = fallingOffTheBottom(MotionType.LEAF).getY();
        // The start is random, so only its range is checked.
        assertTrue(String.valueOf(y), y <= -400 + 5 && y > -1200 + 5);
    }
}
