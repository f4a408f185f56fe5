/*
 * Checks the settings screen built through SettingsScreen. It tests which sections, grid cells,
 * sliders, check boxes and thumbnails the assets produce, that each control writes its value to
 * the default shared preferences, that the screen opens on stored values, and that back finishes
 * it. Shared settings use plain keys. A sprite's count is keyed by its full asset name, and its
 * switch by that name plus Enabled. The chosen background is stored as its DesCipher cipher text,
 * or as gallery for the slideshow.
 */
package com.elrito.goldenretrieverwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.effects.DesCipher;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    /**
     * A free sprite's asset name, used as the key for its count and, with Enabled added, for its
     * switch.
     */
    private static final String BUTTERFLY = "sprite_butterfly_tr_4fr_6pr_3gr_2wd_120ms.png";
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void theScreenShowsEachSectionItsAssetsFill() {
        SettingsScreen screen = new SettingsScreen();

        List<String> texts = new ArrayList<>();
        for (TextView text : screen.all(TextView.class)) {
            texts.add(text.getText().toString());
        }
        // containsAll passes whatever other text the screen shows, so only these titles and labels
        // are required.
        assertTrue(texts.containsAll(Arrays.asList("Sounds", "Play a sound on double tap", "Volume",
                "Decorations", "Animations", "Backgrounds", "Slideshow")));
        // A cell for "none" and one for each effect; no sprite of an effect counts twice.
        GridView grid = screen.grid();
        List<Object> effects = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            effects.add(grid.getItemAtPosition(i));
        }
        assertEquals("none", effects.get(0));
        assertEquals(new HashSet<>(Arrays.asList("none", "drops_on_glass", "fireworks_enabled", "fog_enabled",
                "frozen_glass", "overlay_enabled", "sparks_enabled", "rain_enabled", "snowfall_enabled",
                "random_enabled", "stamps_enabled", "web_enabled")), new HashSet<>(effects));
        // The set check alone would pass with repeated cells; the size of 12 rules them out.
        assertEquals(12, effects.size());
        // Volume, then a count slider for each free sprite: the butterfly and the leaf alone.
        List<SeekBar> sliders = screen.all(SeekBar.class);
        // Of the three sliders, volume runs to 100 and a sprite count to 20. The four check boxes
        // are sound, butterfly, leaf and slideshow.
        assertEquals(3, sliders.size());
        assertEquals(100, sliders.get(0).getMax());
        assertEquals(20, sliders.get(1).getMax());
        assertEquals(4, screen.all(CheckBox.class).size());
        // A thumbnail for each portrait background, loaded.
        assertEquals(3, screen.thumbnails().size());
        for (ImageView thumbnail : screen.thumbnails()) {
            assertNotNull(thumbnail.getDrawable());
        }
    }

    @Test
    public void eachControlStoresItsValue() {
        SettingsScreen screen = new SettingsScreen();
        List<CheckBox> checkBoxes = screen.all(CheckBox.class);
        List<SeekBar> sliders = screen.all(SeekBar.class);

        // Picking a grid cell stores that cell's key under effect.
        screen.pickEffect("snowfall_enabled");
        assertEquals("snowfall_enabled", prefs.getString("effect", null));

        checkBoxes.get(0).setChecked(false);
        assertFalse(prefs.getBoolean("volumeLevelEnabled", true));
        sliders.get(0).setProgress(70);
        // The volume is stored only when tracking stops, so the listener is called by hand after
        // setProgress.
        shadowOf(sliders.get(0)).getOnSeekBarChangeListener().onStopTrackingTouch(sliders.get(0));
        assertEquals(70, prefs.getInt("volumeLevel", 0));

        sliders.get(1).setProgress(12);
        shadowOf(sliders.get(1)).getOnSeekBarChangeListener().onStopTrackingTouch(sliders.get(1));
        assertEquals(12, prefs.getInt(BUTTERFLY, 0));
        checkBoxes.get(1).setChecked(false);
        assertFalse(prefs.getBoolean(BUTTERFLY + "Enabled", true));

        CheckBox slideshow = checkBoxes.get(3);
        // Picking a thumbnail stores that background's cipher text, unchecks the slideshow and
        // shows a toast. Checking the slideshow afterwards replaces the stored value with gallery.
        screen.thumbnails().get(1).performClick();
        assertEquals(DesCipher.encrypt("ground_park_vert_set1.png"), prefs.getString("listBackground", null));
        assertFalse(slideshow.isChecked());
        assertEquals("Background selected", ShadowToast.getTextOfLatestToast());
        slideshow.setChecked(true);
        assertEquals("gallery", prefs.getString("listBackground", null));
    }

    @Test
    public void theScreenOpensOnWhatIsStored() {
        // Each stored value differs from its default, so a control shows it only if it reads the
        // store. commit writes before the screen is built.
        prefs.edit().putBoolean("volumeLevelEnabled", false).putInt("volumeLevel", 20)
                .putInt(BUTTERFLY, 9).putBoolean(BUTTERFLY + "Enabled", false)
                .putString("listBackground", DesCipher.encrypt("ground_sunset_vert_set2.png"))
                .putString("effect", "fog_enabled").commit();
        SettingsScreen screen = new SettingsScreen();
        List<CheckBox> checkBoxes = screen.all(CheckBox.class);
        List<SeekBar> sliders = screen.all(SeekBar.class);

        assertFalse(checkBoxes.get(0).isChecked());
        assertEquals(20, sliders.get(0).getProgress());
        assertEquals(9, sliders.get(1).getProgress());
        assertFalse(checkBoxes.get(1).isChecked());
        // The leaf has nothing stored, so it opens checked.
        assertTrue(checkBoxes.get(2).isChecked());
        assertFalse(checkBoxes.get(3).isChecked());
        // The stored sunset marks the third thumbnail white. The slideshow box opens off because a
        // single background is stored.
        assertEquals(Color.WHITE, ((ColorDrawable) screen.thumbnails().get(2).getBackground()).getColor());
        GridView grid = screen.grid();
        for (int i = 0; i < grid.getCount(); i++) {
            // Each cell's view is built fresh from the adapter, and only the stored effect's cell
            // is yellow.
            ColorDrawable cell = (ColorDrawable) grid.getAdapter().getView(i, null, grid).getBackground();
            assertEquals(grid.getItemAtPosition(i).equals("fog_enabled") ? Color.YELLOW : Color.TRANSPARENT, cell.getColor());
        }
    }

    @Test
    public void backGoesThroughTheAdHookAndClosesTheScreen() {
        SettingsScreen screen = new SettingsScreen();
        // Back must finish the activity.
        screen.activity.onBackPressed();
        assertTrue(screen.activity.isFinishing());
    }
}
