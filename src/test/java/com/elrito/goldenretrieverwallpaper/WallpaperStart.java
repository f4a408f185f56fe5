/*
 * Runs the whole app once from start to end: the wallpaper is shown, a background and then effects
 * are changed through the settings screen, the settings screen is shot, and the wallpaper is
 * tapped and double-tapped. Each stage is saved as a PNG under target. Before every visit to
 * settings the wallpaper is hidden, and it is shown again afterwards, as when a user leaves it to
 * change it.
 */
package com.elrito.goldenretrieverwallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the wallpaper under Robolectric as Android would and writes what it shows to
 * target/*.png. It is no test: plain mvn test leaves it out (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WallpaperStart {

    @Test
    public void start() throws Exception {
        // 1080 by 1920 matches the 360 by 640 dp xxhdpi qualifier, 360 * 3 and 640 * 3.
        WallpaperHost host = new WallpaperHost(1080, 1920);
        host.show();
        // Idles the main looper for 3 s of clock time, so the engine draws frames into
        // host.screen.
        host.run(3000);
        save(host.screen, "target/wallpaper.png");

        host.hide();
        SettingsScreen settings = new SettingsScreen();
        // Picks the third clickable thumbnail.
        settings.thumbnails().get(2).performClick();
        settings.pickEffect("fog_enabled");
        // Leaving settings by back, as a user would.
        settings.activity.onBackPressed();
        host.show();
        host.run(1000);
        save(host.screen, "target/wallpaper-changed.png");

        host.hide();
        settings = new SettingsScreen();
        // The whole screen, scrolled or not, as it opens on what was picked.
        View content = settings.activity.findViewById(R.id.contentLayout);
        // Sized to the content's laid-out size, which can exceed the window when the screen
        // scrolls.
        Bitmap shot = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        // The backdrop goes on first so that see-through parts of the content are drawn over a
        // dark colour.
        canvas.drawColor(Color.rgb(0x20, 0x20, 0x20));
        content.draw(canvas);
        save(shot, "target/settings.png");
        settings.pickEffect("sparks_enabled");
        settings.activity.onBackPressed();
        host.show();
        host.run(500);
        // x 540 is the middle of the 1080 wide screen.
        host.tap(540, 700);
        host.run(200);
        save(host.screen, "target/wallpaper-touch.png");

        host.doubleTap(540, 700);
        // awaitClip polls every 10 ms, at most 200 times, so it gives up after about 2 s.
        ShadowMediaPlayer clip = host.awaitClip();
        System.out.println("double tap: the clip is " + clip.getState() + " at volume " + clip.getLeftVolume());
    }

    static void save(Bitmap bitmap, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}
