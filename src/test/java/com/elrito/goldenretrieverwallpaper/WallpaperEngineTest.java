/*
 * Checks how WallpaperEngine builds its scene from stored preferences: which sprites it spawns and
 * how many, which background or slideshow it starts on, the glass overlay, how a new effect swaps
 * sprite sets, and how sprite file names turn into ParticleConfig values. Each test writes
 * preferences first and only then builds its scene through WallpaperHost, which clears the engine
 * singleton, so every scene reads the store afresh. Scenes are checked by counting particles whose
 * sprite name holds a given part.
 */
package com.elrito.goldenretrieverwallpaper;

import static com.elrito.goldenretrieverwallpaper.Pixels.MEADOW;
import static com.elrito.goldenretrieverwallpaper.Pixels.PARK;
import static com.elrito.goldenretrieverwallpaper.Pixels.SUNSET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elrito.goldenretrieverwallpaper.WallpaperHost.count;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.effects.DesCipher;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEngineTest {
    /**
     * Full sprite file names, which the tests also use as preference keys: the plain name holds a
     * count, and the name plus "Enabled" holds an on/off switch.
     */
    private static final String BUTTERFLY = "sprite_butterfly_tr_4fr_6pr_3gr_2wd_120ms.png";
    private static final String LEAF = "sprite_leaf_tr_3fr_5pr_2gr_1wd_200ms_rotate.png";
    /**
     * Robolectric gives each test a fresh application, so these preferences start empty in every
     * test.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void theSceneSpawnsFreeSpritesByTheirStoredCountsAndOnlyThePickedEffectsSprites() throws Exception {
        // The butterfly is asked for twice, the leaf is switched off and the effect is random, so
        // the counts below show that both stored keys and the effect were read.
        prefs.edit().putInt(BUTTERFLY, 2).putBoolean(LEAF + "Enabled", false).putString("effect", "random_enabled").commit();
        // 480 by 800 is portrait, the orientation the dog sprite needs.
        WallpaperEngine scene = new WallpaperHost(480, 800).scene();

        assertEquals(2, count(scene, "_butterfly"));
        assertEquals(0, count(scene, "_leaf"));
        assertEquals(1, count(scene, "_dog"));
        assertEquals(80, count(scene, "_random"));
        // Sprites of effects that were not picked must be absent, not merely hidden.
        assertEquals(0, count(scene, "_rain") + count(scene, "_snowfall") + count(scene, "_drops"));

        // The dog is tagged for portrait: a landscape start leaves it out.
        assertEquals(0, count(new WallpaperHost(800, 480).scene(), "_dog"));
    }

    @Test
    public void theSceneStartsOnThePickedBackgroundOrTheSlideshow() throws Exception {
        WallpaperEngine scene = new WallpaperHost(480, 800).scene();
        // With nothing stored the scene runs the slideshow over all three backgrounds, showing the
        // meadow and holding the park ready as the next one.
        assertTrue(scene.galleryMode);
        assertEquals(3, scene.backgroundNames.size());
        assertEquals(MEADOW, scene.background.getPixel(10, 10));
        assertEquals(PARK, scene.pendingBackground.getPixel(10, 10));

        // The background key is stored enciphered with DesCipher, the same form as the asset
        // names, and naming one turns the slideshow off.
        prefs.edit().putString("listBackground", DesCipher.encrypt("ground_sunset_vert_set2.png")).commit();
        scene = new WallpaperHost(480, 800).scene();
        assertFalse(scene.galleryMode);
        assertEquals(SUNSET, scene.background.getPixel(10, 10));
    }

    @Test
    public void theSceneStartsWithTheStoredGlassEffect() throws Exception {
        prefs.edit().putString("effect", "drops_on_glass").commit();
        WallpaperEngine scene = new WallpaperHost(480, 800).scene();

        assertTrue(scene.glassEnabled);
        // The glass overlay is sized to the surface, here 480 by 800.
        assertEquals(480, scene.overlayBitmap.getWidth());
        assertEquals(800, scene.overlayBitmap.getHeight());
        assertEquals(5, count(scene, "_drops"));
    }

    @Test
    public void aNewEffectReplacesTheOldEffectsSprites() throws Exception {
        WallpaperEngine scene = new WallpaperHost(480, 800).scene();
        String[] effects = {"rain_enabled", "snowfall_enabled", "random_enabled", "drops_on_glass"};
        String[] sprites = {"_rain", "_snowfall", "_random", "_drops"};
        // Expected particle counts for each effect in turn, kept in the same order as effects and
        // sprites.
        int[] counts = {100, 100, 80, 10};
        for (int i = 0; i < effects.length; i++) {
            prefs.edit().putString("effect", effects[i]).commit();
            // The changed key is passed as an ArrayList, since List.of alone gives an immutable
            // list.
            scene.applyPreferenceChanges(new ArrayList<>(List.of("effect")));
            for (int j = 0; j < sprites.length; j++) {
                // Only the diagonal pair i == j expects a count; the message names the effect and
                // sprite, so a failure shows which pair broke.
                assertEquals(effects[i] + sprites[j], i == j ? counts[i] : 0, count(scene, sprites[j]));
            }
        }
        assertTrue(scene.glassEnabled);

        prefs.edit().putString("effect", "web_enabled").commit();
        scene.applyPreferenceChanges(new ArrayList<>(List.of("effect")));
        assertTrue(scene.overlayEnabled);
        assertFalse(scene.glassEnabled);
        assertEquals(0, count(scene, "_drops"));

        prefs.edit().putString("effect", "stamps_enabled").commit();
        scene.applyPreferenceChanges(new ArrayList<>(List.of("effect")));
        assertTrue(scene.stampsEnabled);
        // Switching to stamps must clear every other overlay flag, and the scene is left with
        // exactly 11 particles.
        assertFalse(scene.overlayEnabled || scene.fogEnabled || scene.sparksEnabled || scene.fireworksEnabled);
        assertEquals(11, scene.renderables.size());
    }

    @Test
    public void spriteNamesSetHowTheSpritesLookAndMove() throws Exception {
        WallpaperEngine scene = new WallpaperHost(480, 800).scene();
        // parseSprite is reached by reflection; setAccessible lets the test call it even though it
        // is not public.
        Method parse = WallpaperEngine.class.getDeclaredMethod("parseSprite", String.class, int.class, int.class);
        parse.setAccessible(true);

        // Fall and wind are thousandths of the larger side: 2000 * 5 / 1000 and 2000 * 2 / 1000.
        ParticleConfig full = (ParticleConfig) parse.invoke(scene,
                "sprite_a_n10pos20pos_30pr_3fr_250ms_tr_sin_5gr_2nwd_leaf_rotate_pendulum.png", 1000, 2000);
        // The n prefix negates a number: "n10pos20pos" gives the anchor (-10, 20), and "2nwd"
        // gives a wind of -(2000 * 2 / 1000) = -4.
        assertEquals(new Point(-10, 20), full.getAnchor());
        assertEquals(30, full.getPercent());
        assertEquals(3, full.getFrameCount());
        assertEquals(250, full.getFrameDelay());
        assertTrue(full.isBouncy() && full.hasSway());
        assertEquals(10, full.getVerticalSpeed());
        assertEquals(-4, full.getHorizontalSpeed());
        assertEquals(MotionType.LEAF, full.getType());
        assertEquals(Arrays.asList(AnimationType.ROTATE, AnimationType.PENDULUM), full.getAnimations());

        // A small non-zero fall or wind still moves by one pixel; an edge word anchors the sprite.
        ParticleConfig small = (ParticleConfig) parse.invoke(scene, "sprite_b_1gr_1nwd_left.png", 500, 400);
        assertEquals(1, small.getVerticalSpeed());
        assertEquals(-1, small.getHorizontalSpeed());
        assertEquals(new Point(-50, 0), small.getAnchor());

        // An unknown word is ignored, leaving the defaults: no anchor, one frame, static motion,
        // no animations and no bounce.
        ParticleConfig plain = (ParticleConfig) parse.invoke(scene, "sprite_c_unknown.png", 500, 400);
        assertNull(plain.getAnchor());
        assertEquals(1, plain.getFrameCount());
        assertEquals(MotionType.STATIC, plain.getType());
        assertTrue(plain.getAnimations().isEmpty());
        assertFalse(plain.isBouncy());
    }
}
