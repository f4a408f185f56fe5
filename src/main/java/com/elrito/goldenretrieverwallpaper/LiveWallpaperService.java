package com.elrito.goldenretrieverwallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;

/**
 * The live wallpaper that Android starts. Its engine hands the surface size to WallpaperEngine,
 * draws its scene every FRAME_MS while visible, and turns taps into touch effects and sounds.
 */
public class LiveWallpaperService extends WallpaperService {
    /**
     * 1000 / 40 gives 25 frames a second while visible.
     */
    static final int FRAME_MS = 40;
    // How long the particles of one tap stay on the wallpaper.
    static final long TOUCH_LIFE_MS = 2000;
    // Particles a tap adds for each spark or firework sprite; a stamp comes once.
    static final int TOUCH_PARTICLES = 10;

    @Override
    public Engine onCreateEngine() {
        return new WallpaperDrawer();
    }

    class WallpaperDrawer extends Engine {
        /**
         * Every frame is posted to the main thread's looper.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * One Runnable kept for good, so removeCallbacks(frame) finds the pending frame.
         */
        private final Runnable frame = this::drawFrame;
        private GestureDetector gestures;
        private WallpaperEngine wallpaper;
        private SurfaceHolder holder;
        private int width;
        private int height;
        private boolean visible;
        // The home screen's page, 0 to 1; the middle one until Android sends offsets.
        private float page = 0.5f;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
            gestures = new GestureDetector(LiveWallpaperService.this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    addTouchEffect((int) e.getX(), (int) e.getY());
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    wallpaper.playSound(LiveWallpaperService.this);
                    return true;
                }
            });
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            this.holder = holder;
            this.width = width;
            this.height = height;
            // The first surface creates the scene; any later size only rescales it.
            if (wallpaper == null) {
                wallpaper = WallpaperEngine.getInstance(LiveWallpaperService.this, width, height);
            } else {
                wallpaper.onSizeChanged(width, height);
            }
            // Draws at once and, if visible, starts the frame loop.
            drawFrame();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // 0 is the leftmost page and 1 the rightmost.
            page = xOffset;
            drawFrame();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            // Hidden: the pending frame is dropped and, with visible false, drawFrame posts no
            // next one.
            if (!visible) {
                stop();
                return;
            }
            // What the settings screen changed meanwhile shows once the wallpaper is seen again.
            if (wallpaper != null && !wallpaper.changedPreferences.isEmpty()) {
                wallpaper.applyPreferenceChanges(wallpaper.changedPreferences);
                // Cleared after applying, so each stored change is applied once.
                wallpaper.changedPreferences.clear();
            }
            drawFrame();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Stops the loop before the surface goes, so no frame is drawn onto it afterwards.
            stop();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            stop();
            super.onDestroy();
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            gestures.onTouchEvent(event);
        }

        private void stop() {
            visible = false;
            handler.removeCallbacks(frame);
            if (wallpaper != null) {
                wallpaper.stopSound();
            }
        }

        private void drawFrame() {
            // Every caller first drops the queued frame, so at most one frame is ever pending.
            handler.removeCallbacks(frame);
            if (wallpaper != null && wallpaper.ready) {
                long now = System.currentTimeMillis();
                // The slideshow shows each background for periodMs, counted from its start.
                if (!wallpaper.galleryMode || wallpaper.lastUpdate == 0) {
                    wallpaper.lastUpdate = now;
                } else if (now - wallpaper.lastUpdate >= wallpaper.periodMs) {
                    wallpaper.nextBackground();
                    wallpaper.lastUpdate = now;
                }
                // Null while the surface can't be drawn on; the frame is skipped but the loop goes
                // on.
                Canvas canvas = holder.lockCanvas();
                if (canvas != null) {
                    try {
                        draw(canvas, now);
                    } finally {
                        // In finally so the canvas is posted even if drawing throws.
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
            if (visible) {
                handler.postDelayed(frame, FRAME_MS);
            }
        }

        private void draw(Canvas canvas, long now) {
            canvas.drawColor(Color.BLACK);
            // The page's share of how much wider the background is than the surface. Anchored
            // sprites stand where the centred background would put them, so they move with it.
            wallpaper.horizontalOffset = (int) (page * Math.max(0, wallpaper.backgroundWidth - width));
            int shift = (wallpaper.backgroundWidth - width) / 2 - wallpaper.horizontalOffset;
            if (wallpaper.backgrounds.isEmpty()) {
                // Null while the slideshow's next background is still loading.
                if (wallpaper.background != null) {
                    canvas.drawBitmap(wallpaper.background, -wallpaper.horizontalOffset, 0, null);
                }
            } else {
                // Layers are drawn in the map's order, each over the ones before.
                for (Bitmap layer : wallpaper.backgrounds.values()) {
                    canvas.drawBitmap(layer, -wallpaper.horizontalOffset, 0, null);
                }
            }
            for (Particle particle : wallpaper.renderables) {
                particle.draw(canvas, shift);
            }
            // Iterates a copy so expired particles can be removed from the list during the loop.
            for (Particle particle : new ArrayList<>(wallpaper.extraParticles)) {
                if (now - particle.getCreatedAt() > TOUCH_LIFE_MS) {
                    wallpaper.extraParticles.remove(particle);
                } else {
                    // Shift 0: touch particles stay where the tap was on screen, whatever the
                    // page.
                    particle.draw(canvas, 0);
                }
            }
            if (wallpaper.fogEnabled) {
                // The fog scrolls with the background.
                canvas.drawBitmap(wallpaper.fogBitmap, -wallpaper.horizontalOffset, 0, null);
            }
            if (wallpaper.overlayEnabled || wallpaper.glassEnabled) {
                // One bitmap serves overlay and glass, drawn unscrolled at the surface's corner.
                canvas.drawBitmap(wallpaper.overlayBitmap, 0, 0, null);
            }
        }

        private void addTouchEffect(int x, int y) {
            // Only the first enabled effect counts, in the order sparks, fireworks, stamps.
            if (wallpaper.sparksEnabled) {
                addParticles(wallpaper.sprites, wallpaper.particleFrames, TOUCH_PARTICLES, x, y);
            } else if (wallpaper.fireworksEnabled) {
                addParticles(wallpaper.fireworkSprites, wallpaper.fireworkFrames, TOUCH_PARTICLES, x, y);
            } else if (wallpaper.stampsEnabled) {
                addParticles(wallpaper.stampSprites, wallpaper.stampFrames, 1, x, y);
            }
        }

        /**
         * Each particle starts at the tap; with no end point apart from it, Particle picks its
         * direction at random, mostly sideways for a speed under 6 and mostly up or down above.
         */
        private void addParticles(ArrayList<ParticleConfig> configs, ArrayList<Bitmap> frames, int count, int x, int y) {
            // configs and frames run in step: index i of each describes the same sprite.
            for (int i = 0; i < frames.size(); i++) {
                for (int n = 0; n < count; n++) {
                    // The tap is passed as both start and end point.
                    wallpaper.extraParticles.add(new Particle(LiveWallpaperService.this, frames.get(i), configs.get(i), width, height, n, x, y, x, y));
                }
            }
        }
    }
}
