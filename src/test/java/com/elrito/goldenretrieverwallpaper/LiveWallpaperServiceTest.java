/*
 * Drives the wallpaper engine through WallpaperHost's show, hide, resize, tap and run calls, and
 * reads the drawn screen by colour with Pixels. Settings changes go through SettingsScreen while
 * the wallpaper is hidden, because WallpaperDrawer applies changedPreferences only when it becomes
 * visible again. The tests cover the drawn layers, the slideshow's timing, sprite counts from the
 * animation controls, rescaling and page scrolling, touch effects and the double-tap sound.
 */
package com.elrito.goldenretrieverwallpaper;

import static com.elrito.goldenretrieverwallpaper.Pixels.BUTTERFLY;
import static com.elrito.goldenretrieverwallpaper.Pixels.DOG;
import static com.elrito.goldenretrieverwallpaper.Pixels.LEAF;
import static com.elrito.goldenretrieverwallpaper.Pixels.MEADOW;
import static com.elrito.goldenretrieverwallpaper.Pixels.PARK;
import static com.elrito.goldenretrieverwallpaper.Pixels.SUNSET;
import static com.elrito.goldenretrieverwallpaper.Pixels.middleColumn;
import static com.elrito.goldenretrieverwallpaper.Pixels.share;
import static com.elrito.goldenretrieverwallpaper.WallpaperHost.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveWallpaperServiceTest {

    @Test
    public void framesShowTheBackgroundTheDogAndTheSprites() throws Exception {
        WallpaperHost host = new WallpaperHost(480, 800);
        host.show();
        host.run(500);

        // After half a second of frames, more than half the screen is background green, over a
        // tenth is the dog, and at least one butterfly or leaf pixel shows.
        assertTrue(share(host.screen, MEADOW) > 0.5);
        assertTrue(share(host.screen, DOG) > 0.1);
        assertTrue(share(host.screen, BUTTERFLY) + share(host.screen, LEAF) > 0);
    }

    @Test
    public void framesStopWhileHidden() throws Exception {
        WallpaperHost host = new WallpaperHost(480, 800);
        host.show();
        host.run(100);
        host.hide();
        host.screen.eraseColor(0);
        host.run(500);

        // On hide, stop removes the queued frame, so nothing redraws the erased screen and every
        // pixel stays 0.
        assertEquals(1.0, share(host.screen, 0), 0);
    }

    @Test
    public void theSlideshowTurnsAfterItsPeriod() throws Exception {
        WallpaperHost host = new WallpaperHost(480, 800);
        host.show();
        // Nine seconds in, the first background still shows. By 10.5 seconds the next one shows,
        // and ten seconds later the third, so the period lies between 9 and 10.5 seconds.
        host.run(9_000);
        assertTrue(share(host.screen, MEADOW) > 0.5);

        host.run(1_500);
        assertTrue(share(host.screen, PARK) > 0.5);
        host.run(10_000);
        assertTrue(share(host.screen, SUNSET) > 0.5);

        // With two backgrounds the slideshow goes back to the first.
        host = new WallpaperHost(480, 800);
        // Removing index 2 before show leaves the meadow and the park; 20.5 seconds covers two
        // turns.
        host.scene().backgroundNames.remove(2);
        host.show();
        host.run(20_500);
        assertTrue(share(host.screen, MEADOW) > 0.5);
    }

    @Test
    public void aBackgroundAndAnEffectPickedInSettingsShowOnTheWallpaper() throws Exception {
        WallpaperHost host = new WallpaperHost(480, 800);
        host.show();
        host.run(100);
        host.hide();
        SettingsScreen settings = new SettingsScreen();
        // The third thumbnail picks the sunset background, which turns the slideshow off, and fog
        // is chosen as the effect.
        settings.thumbnails().get(2).performClick();
        settings.pickEffect("fog_enabled");
        settings.activity.onBackPressed();
        host.show();
        host.run(100);

        // Becoming visible applied the pending changes and emptied the list.
        assertTrue(host.scene().changedPreferences.isEmpty());
        assertTrue(share(host.screen, SUNSET, 0, 400) > 0.5);
        // The fog lies over the lower half.
        assertTrue(share(host.screen, SUNSET, 400, 800) < 0.1);
        // Twenty seconds later the sunset still shows, since a single picked background does not
        // turn.
        host.run(20_000);
        assertTrue(share(host.screen, SUNSET, 0, 400) > 0.5);

        host.hide();
        settings = new SettingsScreen();
        List<CheckBox> checkBoxes = settings.all(CheckBox.class);
        // The last check box is the slideshow switch. Checked, it starts again from the meadow and
        // turns to the park after ten seconds.
        checkBoxes.get(checkBoxes.size() - 1).setChecked(true);
        settings.activity.onBackPressed();
        host.show();
        host.run(100);
        assertTrue(share(host.screen, MEADOW, 0, 400) > 0.5);
        host.run(10_000);
        assertTrue(share(host.screen, PARK, 0, 400) > 0.5);
    }

    @Test
    public void theAnimationControlsAddAndRemoveEachSpritesParticles() throws Exception {
        WallpaperHost host = new WallpaperHost(480, 800);
        host.show();
        // Before anything is stored, the butterfly comes five times.
        assertEquals(5, count(host.scene(), "_butterfly"));
        host.hide();
        SettingsScreen settings = new SettingsScreen();
        // Slider 1 sets the butterfly count and check box 2 switches the leaf. The count is stored
        // only when tracking stops, so the listener is called by hand.
        SeekBar butterflies = settings.all(SeekBar.class).get(1);
        butterflies.setProgress(2);
        shadowOf(butterflies).getOnSeekBarChangeListener().onStopTrackingTouch(butterflies);
        CheckBox leaves = settings.all(CheckBox.class).get(2);
        leaves.setChecked(false);
        settings.activity.onBackPressed();
        host.show();

        assertEquals(2, count(host.scene(), "_butterfly"));
        assertEquals(0, count(host.scene(), "_leaf"));
        // The dog is not a free sprite, so it stays single whatever the controls say.
        assertEquals(1, count(host.scene(), "_dog"));

        // Back on, a sprite with no stored count comes seven times.
        host.hide();
        new SettingsScreen().all(CheckBox.class).get(2).setChecked(true);
        host.show();
        assertEquals(7, count(host.scene(), "_leaf"));
    }

    @Test
    public void aNewSurfaceSizeRescalesTheScene() throws Exception {
        WallpaperHost host = new WallpaperHost(480, 800);
        host.show();
        Particle dog = host.scene().renderables.stream()
                .filter(p -> p.getConfig().getName().startsWith("sprite_dog")).findFirst().get();
        assertEquals(80, dog.getX());
        assertEquals(440, dog.getY());

        // The same Particle object is moved, not replaced, so the dog reference taken before the
        // resize sees its new place, 240 by 200.
        host.resize(800, 480);
        host.run(100);
        assertEquals(800, host.scene().backgroundWidth);
        assertEquals(480, host.scene().backgroundHeight);
        // Anchored 25 % below the centre, and centred across.
        assertEquals(240, dog.getX());
        assertEquals(200, dog.getY());
        assertTrue(share(host.screen, MEADOW) > 0.4);
    }

    @Test
    public void theBackgroundAndTheDogFollowTheHomeScreensPages() throws Exception {
        // A 9:16 background is 1350 wide here, 270 more than the surface.
        WallpaperHost host = new WallpaperHost(1080, 2400);
        host.show();
        // Before any offsets arrive the page is 0.5, so the offset is half of 270.
        assertEquals(135, host.scene().horizontalOffset);
        // Only the dog is kept, so the dog colour's middle column comes from it alone.
        host.scene().renderables.removeIf(p -> !p.getConfig().getName().startsWith("sprite_dog"));
        float[] pages = {0, 0.5f, 1};
        int[] offsets = {0, 135, 270};
        double[] dog = new double[3];
        for (int i = 0; i < pages.length; i++) {
            // Pages 0, 0.5 and 1 give offsets of page × 270: 0, 135 and 270. No black shows,
            // because the wider background always covers the surface.
            host.engine.onOffsetsChanged(pages[i], 0, 0.5f, 0, 0, 0);
            assertEquals(offsets[i], host.scene().horizontalOffset);
            assertEquals(0, share(host.screen, Color.BLACK), 0);
            dog[i] = middleColumn(host.screen, DOG);
        }
        // The dog moves against the offset. The shift is 135 minus the offset, so at page 0 the
        // dog stands 135 right of its middle place, and at page 1 it stands 135 left.
        assertEquals(540, dog[1], 1);
        assertEquals(dog[1] + 135, dog[0], 1);
        assertEquals(dog[1] - 135, dog[2], 1);

        // Turned to a narrower surface, the wallpaper stays on the last page.
        host.resize(720, 1600);
        assertEquals(180, host.scene().horizontalOffset);
    }

    @Test
    public void aTapShowsThePickedTouchEffectWhereItLands() throws Exception {
        WallpaperHost host = new WallpaperHost(480, 800);
        host.show();
        // With no touch effect picked, a tap adds no particles.
        host.tap(200, 300);
        assertTrue(host.scene().extraParticles.isEmpty());

        String[] effects = {"sparks_enabled", "fireworks_enabled", "stamps_enabled"};
        String[] sprites = {"spark_", "firework_", "stamp_"};
        int[] counts = {10, 10, 1};
        for (int i = 0; i < effects.length; i++) {
            host.hide();
            SettingsScreen settings = new SettingsScreen();
            settings.pickEffect(effects[i]);
            settings.activity.onBackPressed();
            host.show();
            host.run(500);
            host.tap(200, 300);

            List<Particle> touched = host.scene().extraParticles;
            // A tap adds ten particles for each spark or firework frame and one for each stamp
            // frame, so these counts mean one frame per effect.
            assertEquals(effects[i], counts[i], touched.size());
            for (Particle particle : touched) {
                assertTrue(particle.getConfig().getName().startsWith(sprites[i]));
                // Every particle starts at the tap point.
                assertEquals(200, particle.getX());
                assertEquals(300, particle.getY());
            }
            // Once a particle is older than TOUCH_LIFE_MS, draw removes it from this same list.
            host.run(LiveWallpaperService.TOUCH_LIFE_MS + 100);
            assertTrue(touched.isEmpty());
        }
    }

    @Test
    public void aDoubleTapPlaysAClipAtTheSetVolume() throws Exception {
        WallpaperHost host = new WallpaperHost(480, 800);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("volumeLevel", 30).commit();
        host.show();
        host.doubleTap(200, 300);

        ShadowMediaPlayer clip = host.awaitClip();
        assertEquals(ShadowMediaPlayer.State.STARTED, clip.getState());
        assertEquals(0.3f, clip.getLeftVolume(), 0.001f);
        // The player has the clip; no copy stays in the cache.
        assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().list().length);

        host.hide();
        // Hiding calls stop, which stops the sound and leaves the player released, in the END
        // state.
        assertEquals(ShadowMediaPlayer.State.END, clip.getState());
    }

    @Test
    public void withSoundSwitchedOffADoubleTapPlaysNothing() throws Exception {
        WallpaperHost host = new WallpaperHost(480, 800);
        SettingsScreen settings = new SettingsScreen();
        // Check box 0 is the sound switch. Unchecked, playSound returns false and no player is
        // made.
        settings.all(CheckBox.class).get(0).setChecked(false);
        settings.activity.onBackPressed();
        host.show();
        host.doubleTap(200, 300);

        assertNull(host.awaitClip());
        assertFalse(host.scene().playSound(RuntimeEnvironment.getApplication()));
    }
}
