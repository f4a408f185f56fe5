package com.elrito.goldenretrieverwallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The host's part under Robolectric: it starts the wallpaper service and its engine as Android
 * does, and hands the engine a SurfaceHolder whose canvas draws into a Bitmap in place of the
 * device's screen.
 */
final class WallpaperHost {
    final LiveWallpaperService service;
    final WallpaperService.Engine engine;
    // The newest clip the wallpaper played.
    final AtomicReference<ShadowMediaPlayer> clip = new AtomicReference<>();
    Bitmap screen;

    WallpaperHost(int width, int height) throws ReflectiveOperationException {
        // The wallpaper's scene is a singleton; each host starts the app afresh.
        Field instance = WallpaperEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Backgrounds load at once, so the slideshow always has its next one ready.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.setupService(LiveWallpaperService.class);
        engine = service.onCreateEngine();
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // This holder draws into the first bitmap. resize then makes a new bitmap and hands the
        // engine a new holder for it.
        engine.onCreate(surface());
        resize(width, height);
        // Robolectric's MediaPlayer plays any clip file it is handed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> clip.set(shadow));
    }

    WallpaperEngine scene() {
        return WallpaperEngine.getInstance(service, screen.getWidth(), screen.getHeight());
    }

    /** How many of the scene's particles come from sprites whose name holds the part. */
    static long count(WallpaperEngine scene, String namePart) {
        // Matches by substring, so a part counts every name that holds it anywhere.
        return scene.renderables.stream().filter(p -> p.getConfig().getName().contains(namePart)).count();
    }

    void resize(int width, int height) {
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        engine.onSurfaceChanged(surface(), PixelFormat.RGBA_8888, width, height);
    }

    void show() {
        engine.onVisibilityChanged(true);
    }

    void hide() {
        engine.onVisibilityChanged(false);
    }

    void run(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    void tap(int x, int y) {
        long down = SystemClock.uptimeMillis();
        // The press lasts 50 ms of looper time between down and up.
        engine.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        run(50);
        engine.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    void doubleTap(int x, int y) {
        tap(x, y);
        // The second down comes about 150 ms after the first: a 50 ms press, then 100 ms of
        // waiting.
        run(100);
        tap(x, y);
    }

    /** Waits for a clip to start playing, which happens off the main thread. */
    ShadowMediaPlayer awaitClip() throws InterruptedException {
        // Gives up after 200 tries of 10 ms, about 2 s. It then returns the newest clip, which may
        // be null or not started.
        for (int i = 0; i < 200 && (clip.get() == null || clip.get().getState() != ShadowMediaPlayer.State.STARTED); i++) {
            Thread.sleep(10);
        }
        return clip.get();
    }

    private SurfaceHolder surface() {
        // Each holder keeps the bitmap that screen held when it was made, so only holders made
        // after a resize draw into the new one.
        Bitmap target = screen;
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(target) : null);
    }
}
