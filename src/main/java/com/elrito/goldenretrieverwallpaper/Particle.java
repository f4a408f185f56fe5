/*
 * Models one animated sprite on a live wallpaper canvas. It shows one frame of a horizontal sprite
 * sheet, moves by whole-pixel speeds, wraps or bounces at the screen edges according to its
 * MotionType, and applies rotations, flips and scales before painting. A constructor sets speeds,
 * start position, frame size and animation flags from a ParticleConfig. draw calls update first,
 * so every draw advances the particle one step before it is painted. Outside code can push it with
 * the impulse setters, move it with reposition after a size change, and switch it with setActive;
 * while inactive, update and draw both return at once.
 */
package com.elrito.goldenretrieverwallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.icu.util.Calendar;
import android.os.Build;

import java.util.Random;

/**
 * Position is a mutable Point and speeds are ints, so every movement, wrap, wobble and impulse
 * step truncates to whole pixels.
 */
public class Particle {

    // motion to the right (of -left)
    private int horizontalSpeed;

    // motion downward (of -up)
    private int verticalSpeed;

    // InitialSpeed
    private int initialVertical;
    /**
     * Starting horizontal speed, saved at the end of the config-driven constructor; flicker keeps
     * the current speed between minus and plus this value.
     */
    private int initialHorizontal;

    // When to tick the animation
    private long frameDelay;

    // values for sine-wave motion
    private double fullCircle;
    /**
     * Radians per pixel along x: 2π over the screen width, so the sine wobbles complete one period
     * across the screen.
     */
    private double angularStepX;
    /**
     * Radians per pixel along y: one period over the screen height, or two for BUBBLE and SNOW,
     * which divide by half the height.
     */
    private double angularStepY;

    // Point the particle is attached to
    private Point anchor;

    // Where the particle is on the screen
    private Point position;

    // When the particle was created
    private long createdAt;

    // What the particle looks like
    private Bitmap bitmap;

    // How big each frame is
    private int frameWidth;

    // How big each frame is
    private int frameHeight;

    // The number of frames in a particle
    private int frameCount;

    // The current frame to draw
    private int frameIndex;

    // Time for animation
    private long lastTickTime;

    // Scale rate
    private float scaleStep;

    // Press rate
    private float pressStep;

    // Scale ratio
    private float scaleX;

    // Rotation direction, -1 to the left, 1 to the right
    private float facing;

    // The degree of press
    private float pressPhase;

    // The direction of press
    private boolean pressingIn;

    // How opaque the particle is
    private int alpha;

    // whether the particle is updated and drawn
    private boolean active;

    // Does this particle have rotating animations
    private boolean rotating;

    // Does this particle need to do the rocking animation
    private boolean pendulum;

    // Does the particle have randomized frame delays
    private boolean randomized;

    // scale applied to bouncy particles
    private float bounceScale;

    // does this particle use randomized size and speed
    private boolean bouncy;

    /**
     * Slot number given by the caller; flipVertical and flicker compare it with a random draw, so
     * only indexes below 15 and 10 respectively can react, and "_sun" particles pick their facing
     * from its parity.
     */
    private int index;

    // Config properties
    private ParticleConfig config;
    /**
     * Used only for faded drawing: FIREWORK animations and "spark_" particles lower its alpha,
     * while every other particle draws with a null paint at full opacity.
     */
    private Paint paint;
    /**
     * When set, update adds the moveSway wobble on top of the straight movement.
     */
    private boolean sway;
    /**
     * Black 2-pixel stroke for the spider thread; only the config-driven constructor creates it.
     */
    private Paint outlinePaint;

    // current rotation angle
    private float spin;
    // region of the current frame in the bitmap
    private Rect sourceRect;
    /**
     * Screen bounds for wrapping and spawn ranges; reposition and the setters replace them, but
     * the angular steps keep the values computed at construction.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Latest pendulum acceleration, recomputed on each draw from the current angle.
     */
    float pendulumAccel;
    private int impulseX; // injected horizontal push
    private int impulseY; // injected vertical push
    /**
     * Sign of the horizontal speed after construction (1, -1 or 0); draw compares it with the
     * injected push to decide whether a BIRD is mirrored.
     */
    private int direction;
    /**
     * Remaining updates of the injected push; update adds impulse times this count and then
     * decrements it, so the push decays linearly.
     */
    private int impulseFrames;

    /**
     * Creates a particle at the given start point that moves toward the given end point
     */
    public Particle(Context context, Bitmap bitmap, ParticleConfig config, int screenWidth, int screenHeight, float particleSpeed, int endX, int endY, int startX, int startY) {
        this.config = config;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        this.random = new Random();
        this.signs = new int[2];
        signs[0] = -1;
        signs[1] = 1;

        this.bouncy = false;

        this.frameWidth = 0;
        this.frameHeight = 0;
        this.lastTickTime = 0;

        this.paint = new Paint();

        frameIndex = 0;
        frameCount = config.getFrameCount();

        sourceRect = new Rect(0, 0, 0, 0);

        this.bitmap = bitmap;
        frameHeight = this.bitmap.getHeight();
        frameWidth = roundToInt(this.bitmap.getWidth() / (double) frameCount);
        sourceRect = new Rect(0, 0, frameWidth, frameHeight);

        // The whole start-to-end offset becomes the per-update step, so each update moves the
        // particle by that full offset; for example start (100,200) and end (103,210) give speeds
        // 3 and 10.
        horizontalSpeed = endX - startX;
        verticalSpeed = endY - startY;

        // create random x axis speed, while avoid straight down speed
        if (horizontalSpeed == 0) {
            if (particleSpeed < 6) {
                // Slow particles get a sideways speed from h/300 to 2*h/300-1 with a random sign,
                // e.g. 6 to 11 at screenHeight 1800; the height must be at least 300 because
                // Random.nextInt rejects a zero bound.
                horizontalSpeed = (screenHeight / 300 + random.nextInt(screenHeight / 300)) * this.signs[random.nextInt(2)];

            } else {
                // Faster ones get 0 to h/100-1 with a random sign, e.g. 0 to 17 at height 1800, so
                // the result can still be zero.
                horizontalSpeed = random.nextInt(screenHeight / 100) * this.signs[random.nextInt(2)];
            }
        }

        // create random Y axis speed
        if (verticalSpeed == 0) {
            if (particleSpeed < 6) {
                // Mirror of the horizontal case: slow particles get the small 0 to h/100-1 range
                // vertically, fast ones the larger h/300-based range.
                verticalSpeed = random.nextInt(screenHeight / 100) * this.signs[random.nextInt(2)];

            } else {
                verticalSpeed = (screenHeight / 300 + random.nextInt(screenHeight / 300)) * this.signs[random.nextInt(2)];
            }
        }

        alpha = 255;

        // Random spin direction, -1 or 1, read by the rotate animation.
        facing = this.signs[random.nextInt(2)];

        // Check if particle has rotation
        for (AnimationType animationType : config.getAnimations()) {
            if (animationType != null) {

                // Null entries are skipped, and one config may turn on both rotation and pendulum.
                if (animationType.equals(AnimationType.ROTATE)) {
                    rotating = true;
                } else if (animationType.equals(AnimationType.PENDULUM)) {
                    pendulum = true;
                }
            }
        }

        active = true;

        // Here the "_random" name only sets the flag; this constructor leaves frameDelay at 0, so
        // a frame advances on every update that falls in a later millisecond.
        if (config.getName().contains("_random")) {
            randomized = true;
        } else {
            randomized = false;
        }

        position = new Point(startX, startY);
        createdAt = System.currentTimeMillis();
        this.sway = false;

        if (config.hasSway()) {
            sway = true;
        }

        // angular steps for sine-wave motion
        fullCircle = 2 * Math.PI;

        angularStepX = fullCircle / screenWidth;
        if (config.getType().equals(MotionType.BUBBLE)) {
            // screenHeight / 2 is integer division, truncated before the double division.
            angularStepY = fullCircle / (screenHeight / 2);

        } else if (config.getType().equals(MotionType.SNOW)) {
            angularStepY = fullCircle / (screenHeight / 2);

        } else {
            angularStepY = fullCircle / (screenHeight);
        }

    }

    /**
     * Construct particle given bitmap image, wallpaper dimensions, and particle properties
     */
    public Particle(Context context, int index, Bitmap bitmap, ParticleConfig config, int screenWidth, int screenHeight, int anchorWidth, int anchorHeight) {
        // Speeds, frame delay and impulse start at zero and are filled in below according to
        // anchor, bouncy flag and type.
        this.index = index;
        this.verticalSpeed = 0;
        this.horizontalSpeed = 0;
        this.lastTickTime = 0;
        this.frameDelay = 0;
        this.impulseX = 0;
        this.impulseY = 0;
        this.impulseFrames = 0;

        this.frameWidth = 0;
        this.frameHeight = 0;

        this.config = config;
        this.scaleX = 1;

        this.random = new Random();
        this.sway = false;

        this.outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setStrokeWidth(2);

        this.paint = new Paint();

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // set particles
        this.active = true;

        // Values to calculate particle's direction
        this.signs = new int[2];
        signs[0] = -1;
        signs[1] = 1;
        // make sure particle isn't "bouncy" initially
        this.bounceScale = 1;

        // setup speeds for all particles
        speed = ((random.nextInt(4) + 3) / 10f);

        // update for particles that are sway-capable
        if (this.config.hasSway()) {
            this.sway = true;
        }

        // spiders don't move horizontally, just vertically
        if (this.config.getType().equals(MotionType.SPIDER)) {
            // This writes into the ParticleConfig itself, so anything else holding the same config
            // object reads the new 5 to 8 speed.
            this.config.setVerticalSpeed(random.nextInt(4) + 5);
        }

        // If particle has anchor point, attach the particle to the given anchor point
        if (this.config.getAnchor() != null) {
            // Anchored particles take speeds and frame delay straight from the config; their
            // position is set further down once the frame size is known.
            this.bouncy = false;

            anchor = new Point(this.config.getAnchor().x, this.config.getAnchor().y);

            verticalSpeed = this.config.getVerticalSpeed();
            horizontalSpeed = this.config.getHorizontalSpeed();

            frameDelay = this.config.getFrameDelay();
        } else {
            if (this.config.getType().equals(MotionType.CLOUD) || this.config.getType().equals(MotionType.BIRD)) {
                // Clouds and birds start in the top quarter of the screen, everything else
                // anywhere on it.
                position = new Point(random.nextInt(screenWidth), random.nextInt(screenHeight / 4));

            } else {
                position = new Point(random.nextInt(screenWidth), random.nextInt(screenHeight));
            }

            if (this.config.isBouncy()) {
                this.bouncy = true;
                // Random draw scale from 0.5 to 1.0 in steps of 0.1, applied around the sprite
                // centre in draw.
                this.bounceScale = ((random.nextInt(6) + 5) / 10f);

                if (this.config.getType().equals(MotionType.RAIN)) {
                    // Rain keeps the exact configured speeds, so all drops from one config move
                    // alike.
                    verticalSpeed = this.config.getVerticalSpeed();
                    horizontalSpeed = this.config.getHorizontalSpeed();
                } else {
                    // Other bouncy types scale each configured speed by a factor in [1, 2) and
                    // truncate; a speed of 3 becomes 3, 4 or 5.
                    verticalSpeed = (int) (this.config.getVerticalSpeed() * (1 + random.nextDouble()));
                    horizontalSpeed = (int) (this.config.getHorizontalSpeed() * (1 + random.nextDouble()));
                }

                // randomize animation speed
                if (randomized) {
                    frameDelay = this.config.getFrameDelay() + random.nextInt(50) * this.signs[random.nextInt(2)];
                } else {
                    // Faster particles animate faster: a delay of 200 with speeds 5 and 3 gives
                    // 200 - 80 = 120 ms; large speeds can push it to zero or below, which advances
                    // a frame on every update.
                    frameDelay = this.config.getFrameDelay() - (verticalSpeed + horizontalSpeed) * 10;
                }
            } else {
                this.bouncy = false;
                if (this.config.getType().equals(MotionType.FISH) || this.config.getType().equals(MotionType.BIRD)) {
                    // Fish and birds grow the magnitude of each speed by 0 to 2 while keeping its
                    // sign; a zero speed stays zero.
                    verticalSpeed = this.config.getVerticalSpeed();
                    if (verticalSpeed > 0) {
                        verticalSpeed += random.nextInt(3);
                    } else if (verticalSpeed < 0) {
                        verticalSpeed -= random.nextInt(3);
                    }

                    horizontalSpeed = this.config.getHorizontalSpeed();
                    if (horizontalSpeed > 0) {
                        horizontalSpeed += random.nextInt(3);
                    } else if (horizontalSpeed < 0) {
                        horizontalSpeed -= random.nextInt(3);
                    }
                } else {
                    verticalSpeed = this.config.getVerticalSpeed();
                    horizontalSpeed = this.config.getHorizontalSpeed();
                }
                // Fish keep a frameDelay of 0 here unless the "_random" rule below sets one.
                if (!this.config.getType().equals(MotionType.FISH)) {
                    frameDelay = this.config.getFrameDelay() - (verticalSpeed + horizontalSpeed) * 10;
                }
            }
        }

        // Step for the SCALE flip animation: verticalSpeed 5 gives -0.05, so scaleX goes from 1 to
        // -1 in 40 draws; a zero vertical speed freezes it.
        scaleStep = -0.01f * verticalSpeed;

        // Check if particle should move left, right or up/down only
        if (horizontalSpeed > 0) {
            // Recorded after all speed adjustments, so it reflects the speed the particle actually
            // starts with.
            direction = 1;
        } else if (horizontalSpeed < 0) {
            direction = -1;
        } else {
            direction = 0;
        }

        alpha = 255;

        if (config.getName().contains("_sun")) {
            // "_sun" particles alternate direction by index, so neighbouring suns turn opposite
            // ways.
            if (index % 2 == 0) {
                facing = 1;
            } else {
                facing = -1;
            }
        } else {
            facing = this.signs[random.nextInt(2)];
        }

        pressPhase = 0f;
        pressingIn = true;
        // nextInt(3) / 10 is integer division and always 0, so pressStep is always 0.01.
        pressStep = random.nextInt(3) / 10 + 0.01f;

        // Check if particle has a randomized frame delay
        if (config.getName().contains("_random")) {
            randomized = true;
            // Replaces any delay computed above with the config delay shifted by up to 49 ms
            // either way.
            frameDelay = config.getFrameDelay() + this.signs[random.nextInt(2)] * random.nextInt(50);
        } else {
            randomized = false;
        }

        this.frameIndex = 0;

        // Check if particle has rotation
        for (AnimationType animationType : config.getAnimations()) {
            if (animationType != null) {

                if (animationType.equals(AnimationType.ROTATE)) {
                    rotating = true;
                } else if (animationType.equals(AnimationType.PENDULUM)) {
                    pendulum = true;
                }
            }
        }

        frameCount = config.getFrameCount();
        sourceRect = new Rect(0, 0, 0, 0);

        this.bitmap = bitmap;
        frameHeight = this.bitmap.getHeight();
        // Each frame is an equal-width slice of the sheet; a 301-pixel-wide bitmap with 3 frames
        // gives 100.33, rounded to 100, and sourceRect starts on frame 0.
        frameWidth = roundToInt(this.bitmap.getWidth() / (double) frameCount);
        sourceRect = new Rect(0, 0, frameWidth, frameHeight);

        // check if particle is anchored
        if (config.getAnchor() != null) {
            // Edge names centre the sprite on that side, tested in the order left, top, right,
            // bottom, so a name with several of them uses the first match.
            if (config.getName().contains("_left")) {
                position = new Point(0, (screenHeight / 2) - (frameHeight / 2)); // left

            } else if (config.getName().contains("_top")) {
                position = new Point((screenWidth / 2) - (frameWidth / 2), 0); // top

            } else if (config.getName().contains("_right")) {
                position = new Point(screenWidth - frameWidth, (screenHeight / 2) - (frameHeight / 2)); // right

            } else if (config.getName().contains("_bottom")) {
                position = new Point((screenWidth / 2) - (frameWidth / 2), (screenHeight - frameHeight)); // bottom

            } else {
                if (anchorWidth > 0) {
                    // Anchor coordinates are percentages of the anchor area, centred on the
                    // screen; anchorWidth 2000, screen 1000, anchor.x 10 and frame 100 give 200 +
                    // 1000 - 500 - 50 = 650.
                    position = new Point((anchor.x * anchorWidth / 100) + (anchorWidth / 2) - ((anchorWidth - screenWidth) / 2) - (frameWidth / 2),
                            (anchor.y * anchorHeight / 100) + (anchorHeight / 2) - (frameHeight / 2) - ((anchorHeight - screenHeight) / 2));

                } else {
                    // Without an anchor area the percentages are of the screen, offset from its
                    // centre: screen 1000, anchor.x 10 and frame 100 give 500 + 100 - 50 = 550.
                    position = new Point((screenWidth / 2) + (anchor.x * screenWidth / 100) - (frameWidth / 2),
                            (screenHeight / 2) + (anchor.y * screenHeight / 100) - (frameHeight / 2));
                }
            }
        }

        // angular steps for sine-wave motion
        fullCircle = 2 * Math.PI;
        angularStepX = fullCircle / screenWidth;
        if (config.getType().equals(MotionType.BUBBLE)) {
            angularStepY = fullCircle / (screenHeight / 2);

        } else if (config.getType().equals(MotionType.SNOW)) {
            angularStepY = fullCircle / (screenHeight / 2);

        } else {
            angularStepY = fullCircle / (screenHeight);
        }

        // Saved after every adjustment, so flicker bounds the speed by what the particle really
        // started with.
        initialHorizontal = horizontalSpeed;
        initialVertical = verticalSpeed;
    }

    /**
     * On average once in 15 calls, and only for indexes 0 to 14, multiplies the vertical speed by
     * a random sign, so half of those hits reverse it.
     */
    private void flipVertical() {
        if (random.nextInt(15) == index) {
            verticalSpeed *= this.signs[random.nextInt(2)];
        }
    }

    /**
     * Runs after update's own step, so bubbles cover their vertical speed twice per update; the
     * sideways drift at screenHeight 2000 is sin times 200, truncated, then divided by 10, so at
     * most 20 pixels.
     */
    private void moveBubble() {
        position.y += verticalSpeed;
        int width = (int) (Math.sin(position.y * angularStepY) * (screenHeight / 10)) / 10;

        position.x -= width;
    }

    /**
     * Called from draw after update, so butterflies also move vertically twice per draw and drift
     * sideways by up to screenWidth/10/10 pixels.
     */
    private void moveButterfly(Canvas canvas, int anchorWidth) {
        position.y += verticalSpeed;
        int width = (int) (Math.sin(position.y * angularStepY) * (screenWidth / 10)) / 10;
        position.x -= width;

        // Tilts the sprite along its combined vertical and sideways motion; with no drift and
        // speed 5, angleOf gives 180.
        int rotation = angleOf(verticalSpeed, width);
        canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);

    }

    private void moveFish() {
        position.x += horizontalSpeed;
        // Fish bob vertically by a sine of x; screen 1000 by 2000 gives amplitude 150, divided by
        // 100 after truncation, so at most 1 pixel per update.
        int height = (int) (Math.sin(position.x * angularStepX) * ((screenWidth + screenHeight) / 2 / 10)) / 100;

        position.y -= height;
    }

    /**
     * For bouncy particles, on roughly one call in ten and only for indexes 0 to 9, nudges the
     * horizontal speed by 1; with a start speed of 3, a speed of 1 becomes 0 or 2, while 3 and -3
     * step back inward to 2 and -2.
     */
    private void flicker() {
        if (bouncy && random.nextInt(10) == index) {
            if (horizontalSpeed > -initialHorizontal && horizontalSpeed < initialHorizontal) {
                horizontalSpeed += this.signs[random.nextInt(2)];

            } else if (horizontalSpeed == initialHorizontal) {
                horizontalSpeed--;

            } else if (horizontalSpeed == -initialHorizontal) {
                horizontalSpeed++;
            }
        }
    }

    private void moveSway() {
        // Vertical wobble driven by x and sideways wobble driven by y, each amplitude a twentieth
        // of a tenth of the other screen dimension.
        int width = (int) (Math.sin(position.x * angularStepX) * (screenHeight / 10)) / 20;

        position.y += verticalSpeed - width;

        width = (int) (Math.sin(position.y * angularStepY) * (screenWidth / 10)) / 20;
        position.x -= width;
    }

    /**
     * Snow drifts by up to screenWidth/10/100 pixels per update, at most 1 pixel on a
     * 1000-pixel-wide screen.
     */
    private void moveSnow() {
        position.y += verticalSpeed;
        int width = (int) (Math.sin(position.y * angularStepY) * (screenWidth / 10)) / 100;
        position.x -= width;
    }

    /**
     * During an impulse the heading follows the push; multiplying by the positive frame count
     * leaves the angle unchanged.
     */
    private int computeHeading() {
        double heading = (impulseFrames > 0)
                ? Math.atan2(impulseY * impulseFrames, impulseX * impulseFrames)
                : Math.atan2(verticalSpeed, horizontalSpeed);
        // atan2 gives -180 to 180 degrees and +90 shifts it so moving right is 90, down is 180 and
        // up is 0; negatives are wrapped into 0 to 359.
        int degrees = (int) Math.toDegrees(heading) + 90;
        return degrees < 0 ? degrees + 360 : degrees;
    }

    private int angleOf(int verticalSpeed, int horizontalSpeed) {
        // The parameters are passed to atan2 swapped, then shifted by 180, so the result lies
        // between 0 and 360.
        int degrees = (int) Math.toDegrees(Math.atan2(horizontalSpeed, verticalSpeed)) + 180;
        if (degrees < 0) {
            degrees = 360 + degrees;
        }

        return degrees;
    }

    /**
     * Steps in a fixed order: edge wrap or bounce using the previous position, frame timing,
     * decaying impulse, base movement, sway, spin bookkeeping, then the type-specific wobble;
     * anchorWidth is the x offset draw adds on screen.
     */
    public void update(int anchorWidth) {
        if (!active) return;
        // Bats turn back upward once they pass the middle of the screen, so they stay in the upper
        // half.
        if (config.getType().equals(MotionType.BAT) && position.y > (screenHeight / 2)) {
            if (verticalSpeed > 0) {
                verticalSpeed *= -1;
            }
        }

        // check if any part of the particle is off the screen
        if (position.y > screenHeight && verticalSpeed > 0) {
            // allow falling things to wrap to the top of the screen
            if (config.getType().equals(MotionType.BUTTERFLY)) {
                // Butterflies and bats bounce back instead of wrapping.
                verticalSpeed *= -1;

            } else if (config.getType().equals(MotionType.BAT)) {
                verticalSpeed *= -1;

            } else {
                if (config.getType().equals(MotionType.SNOW)
                        || config.getType().equals(MotionType.SNOWFALL)
                        || config.getType().equals(MotionType.RAIN)) {
                    // Weather particles restart two frame heights above the screen at a random x.
                    setY(-frameHeight * 2);
                    setX(random.nextInt(screenWidth));

                } else {
                    // Other falling particles restart well above the screen, between h/2 and
                    // 1.5h-1 above it; height 2000 gives -1000 to -2999.
                    setY(-random.nextInt(screenHeight) - screenHeight / 2);
                    setX(random.nextInt(screenWidth));
                }
            }

        } else if (position.y < -frameHeight && verticalSpeed < 0) {
            // allow rising things to wrap to the bottom of the screen
            if (config.getType().equals(MotionType.BUTTERFLY)) {
                verticalSpeed *= -1;

            } else if (config.getType().equals(MotionType.BAT)) {
                verticalSpeed *= -1;

            } else if (config.getType().equals(MotionType.SPIDER)) {
                // Spiders that climb off the top are sent down again at 5 to 8 pixels per update.
                verticalSpeed = random.nextInt(4) + 5;

            } else {
                if (config.getType().equals(MotionType.SNOW)
                        || config.getType().equals(MotionType.SNOWFALL)
                        || config.getType().equals(MotionType.RAIN)) {
                    setY(screenHeight + frameHeight * 2);
                    setX(random.nextInt(screenWidth));

                } else {
                    // Other rising particles reappear at the bottom edge at a random x.
                    setY(screenHeight);
                    setX(random.nextInt(screenWidth));
                }
            }
        }

        // allow particles to wrap the screen horizontally
        if (position.x > screenWidth && horizontalSpeed > 0) {
            if (config.getType().equals(MotionType.BUTTERFLY)) {
                horizontalSpeed *= -1;

            } else if (config.getType().equals(MotionType.BIRD)) {
                // Birds re-enter from a random distance left of the screen, up to a full screen
                // width away.
                setX(-random.nextInt(screenWidth));

            } else if (config.getType().equals(MotionType.SNOWFALL)
                    || config.getType().equals(MotionType.SNOW)
                    || config.getType().equals(MotionType.RAIN)) {
                setY(-frameHeight * 2);
                setX(random.nextInt(screenWidth));

            } else {
                if (config.getType().equals(MotionType.BAT)) {
                    setX(-frameWidth);
                    setY(random.nextInt(screenHeight / 2));

                } else if (config.getType().equals(MotionType.FISH) && config.getName().contains("_group")) {
                    // Fish groups switch off and are parked left of the screen, up to three frame
                    // widths further out, in the middle third of the height, until outside code
                    // reactivates them.
                    active = false;
                    setX(-(frameWidth + random.nextInt(frameWidth * 3)));
                    setY(screenHeight / 3 + random.nextInt(screenHeight / 3));

                } else {
                    // Default wrap re-enters just left of the screen; bouncy particles also get a
                    // new random height.
                    setX(-frameWidth);

                    if (isBouncy()) {
                        setY(random.nextInt(screenHeight));
                    }
                }
            }

        } else if (position.x < -frameWidth && horizontalSpeed < 0) {
            if (config.getType().equals(MotionType.BUTTERFLY)) {
                horizontalSpeed *= -1;

            } else if (config.getType().equals(MotionType.BIRD)) {
                // x is stored without the anchorWidth that draw adds, so this places the drawn
                // sprite at the right screen edge.
                setX(screenWidth - anchorWidth);

            } else if (config.getType().equals(MotionType.BAT)) {
                setX(screenWidth - anchorWidth);
                setY(random.nextInt(screenHeight / 2));

            } else if (config.getType().equals(MotionType.SNOWFALL)
                    || config.getType().equals(MotionType.SNOW)
                    || config.getType().equals(MotionType.RAIN)) {
                setY(-frameHeight * 2);
                setX(random.nextInt(screenWidth));

            } else if (config.getType().equals(MotionType.FISH) && config.getName().contains("_group")) {
                active = false;
                setX(screenWidth - anchorWidth + random.nextInt(frameWidth * 3));
                setY(screenHeight / 3 + random.nextInt(screenHeight / 3));

            } else {
                setX(screenWidth - anchorWidth);

                if (isBouncy()) {
                    setY(random.nextInt(screenHeight));
                }
            }
        }

        // toggle animation frame
        long now = System.currentTimeMillis();

        // spiders only animate while active
        if (config.getType().equals(MotionType.SPIDER)) {
            // Frames advance by wall-clock time, not per update, so animation speed does not
            // depend on the draw rate.
            if (active && now > (lastTickTime + frameDelay)) {
                lastTickTime = now;
                if (++frameIndex >= frameCount) {
                    frameIndex = 0;
                }
            }
        } else if (now > (lastTickTime + frameDelay)) {
            lastTickTime = now;
            if (++frameIndex >= frameCount) {
                frameIndex = 0;
            }
        }

        // Slides the source window to the current frame: frame 2 of 100-pixel frames covers x 200
        // to 300.
        sourceRect.left = frameIndex * frameWidth;
        sourceRect.right = sourceRect.left + frameWidth;

        if (impulseFrames > 0) {
            // The push shrinks as the count drops: impulseX 2 with 3 frames adds 6, 4 and 2 pixels
            // over three updates.
            position.x += impulseX * impulseFrames;
            position.y += impulseY * impulseFrames;
            impulseFrames--;
        } else if (impulseFrames == 0) {
            // The update after the countdown ends clears the stale push values.
            impulseX = 0;
            impulseY = 0;
        }

        // update position
        position.x += horizontalSpeed;
        position.y += verticalSpeed;

        // if particle can sway, determine position
        if (sway) {
            moveSway();
        }

        // For particles that also rotate, reversing facing at ±10 degrees for pumpkins or ±30
        // otherwise makes the spin rock back and forth.
        if (pendulum) {
            if (config.getType().equals(MotionType.PUMPKIN)) {
                if (spin >= 10) {
                    facing = -1;
                } else if (spin <= -10) {
                    facing = 1;
                }
            } else {
                if (spin >= 30) {
                    facing = -1;
                } else if (spin <= -30) {
                    facing = 1;
                }
            }
        }

        if (rotating) {
            // Keeps the spin angle inside one turn so the float does not grow without bound.
            if (spin >= 360 || spin <= -360) {
                spin = 0;
            }
        }

        // apply different animation per particle type
        if (config.getType().equals(MotionType.FISH)) {
            moveFish();
        } else if (config.getType().equals(MotionType.BUBBLE)) {
            moveBubble();
        } else if (config.getType().equals(MotionType.SNOW)) {
            moveSnow();
        } else if (config.getType().equals(MotionType.FIREFLY)
                || config.getType().equals(MotionType.FLOWER)
                || config.getType().equals(MotionType.HEART)
                || config.getType().equals(MotionType.STAR)) {
            flicker();
        }

    }

    /**
     * Rounds half up for non-negative values, e.g. 2.5 gives 3 and 2.4 gives 2.
     */
    private int roundToInt(double d) {
        int truncated = (int) d;
        return (d - truncated < 0.5) ? truncated : truncated + 1;
    }

    public void setX(int x) {
        this.position.x = x;
    }

    public void setY(int y) {
        this.position.y = y;
    }

    public int getHorizontalSpeed() {
        return horizontalSpeed;
    }

    public int getVerticalSpeed() {
        return verticalSpeed;
    }

    public int getX() {
        return position.x;
    }

    public int getY() {
        return position.y;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getIndex() {
        return index;
    }

    public boolean isActive() {
        return active;
    }

    public MotionType getType() {
        return config.getType();
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isRandomized() {
        return randomized;
    }

    public ParticleConfig getConfig() {
        return config;
    }

    public boolean isBouncy() {
        return bouncy;
    }

    /**
     * android.icu.util.Calendar is used only behind the SDK 24 check below.
     */
    @SuppressLint("NewApi")
    public void draw(Canvas canvas, int anchorWidth) {
        if (!active) {
            return;
        }

        // Non-anchored particles ignore the caller's offset: update and the drawn rectangle both
        // use 0.
        if (anchor != null) {
            update(anchorWidth);
        } else {
            anchorWidth = 0;
            update(0);
        }

        // Get location of the particle with given its speed and direction
        Rect destination = new Rect(
                position.x + anchorWidth,
                position.y,
                position.x + anchorWidth + frameWidth,
                position.y + frameHeight);

        Calendar calendar;
        // Every transform below stacks on this saved state and is undone by restore, so later
        // particles on the same canvas are unaffected.
        canvas.save();

        // Initialize rotation angle
        int rotation;

        // Apply rotation and pendulum effects
        if (config.getType().equals(MotionType.BUTTERFLY)) {
            // The destination rectangle is already built, so this movement shows on the next draw,
            // while the rotation pivots around the new position.
            moveButterfly(canvas, anchorWidth);
        }

        if (bouncy) {
            canvas.scale(bounceScale, bounceScale, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);
        }

        if (pendulum) {
            // Simple pendulum: acceleration is proportional to -sin(angle), integrated twice with
            // the speed factor; swingScale turns the radian angle into canvas degrees.
            pendulumAccel = (float) (-0.0981f * Math.sin(angle));
            angularVelocity += pendulumAccel * speed;
            angle += angularVelocity * speed;

            if (config.getType().equals(MotionType.PUMPKIN)) {
                // Pumpkins swing around their bottom centre rather than their middle.
                canvas.rotate(angle * swingScale, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight);

            } else {
                canvas.rotate(angle * swingScale, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);
            }
        }

        if (rotating) {
            if (config.getType().equals(MotionType.PUMPKIN)) {
                // Spin grows by the speed factor each draw, e.g. 0.5 degrees, in the current
                // facing direction.
                spin += facing * speed;
                canvas.rotate(spin, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight);

            } else {
                spin += facing * speed;
                canvas.rotate(spin, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);
            }
        }

        // Compares the raw push value with direction, so for a bird with direction 1 any impulseX
        // other than exactly 1 mirrors it while the countdown runs.
        if (config.getType().equals(MotionType.BIRD) && impulseFrames > 0 && impulseX != direction) {
            canvas.scale(-1, 1, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);

        } else if (config.getType().equals(MotionType.RAIN)) {
            // Rain is turned a half-turn from the heading; a straight fall (heading 180) draws
            // unrotated.
            rotation = computeHeading() - 180;
            canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);

        } else if (config.getType().equals(MotionType.METEOR)) {
            rotation = computeHeading();
            canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);

        } else if (config.getType().equals(MotionType.LEAF)) {
            // leaves keep their orientation
        } else if (config.getType().equals(MotionType.BAT)) {
            // Bats may reverse vertically, then face along their heading.
            flipVertical();
            rotation = computeHeading();
            canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);

        } else if (config.getType().equals(MotionType.FISH)) {
            // A right-moving fish without a leftward push rotates by heading minus 90: speeds 3
            // across and 1 down give 108 - 90 = 18 degrees; a left-moving fish without a rightward
            // push is just mirrored.
            if (horizontalSpeed > 0) {
                if (impulseX < 0) {
                    canvas.scale(-1, 1, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);
                    if (impulseY > 0) {
                        rotation = computeHeading() - 180;
                        canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);

                    } else {
                        rotation = computeHeading();
                        canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);
                    }

                } else {
                    rotation = computeHeading() - 90;
                    canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);
                }

            } else if (horizontalSpeed < 0) {
                if (impulseX > 0) {
                    rotation = computeHeading() - 90;
                    canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);
                } else {
                    canvas.scale(-1, 1, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);
                }
            }
        }

        // Apply position and animation effects
        for (AnimationType animationType : config.getAnimations()) {
            // The configured animations are applied in list order, each adding to the transforms
            // above.
            if (animationType.equals(AnimationType.SCALE)) {
                canvas.scale(scaleX, 1, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);
                // scaleX bounces between 1 and -1, so the sprite appears to turn around its
                // vertical axis.
                if (scaleX >= 1) {
                    scaleStep = -Math.abs(scaleStep);
                } else if (scaleX <= -1) {
                    scaleStep = Math.abs(scaleStep);
                }

                scaleX += scaleStep;

            } else if (animationType.equals(AnimationType.PRESS)) {
                // Squashes width and stretches height together; pressPhase rises past 0.1 then
                // falls below 0.01, about 11 steps each way at 0.01.
                canvas.scale(1 - pressPhase, 0.89f + pressPhase, position.x + anchorWidth + frameWidth / 2,
                        position.y + frameHeight / 2);

                if (pressingIn) {
                    pressPhase += pressStep;

                    if (pressPhase > 0.1f) {
                        pressingIn = false;
                    }
                } else {
                    pressPhase -= pressStep;

                    if (pressPhase < 0.01f) {
                        pressingIn = true;
                    }
                }

            } else if (animationType.equals(AnimationType.FIREWORK)) {
                // Draws here with the alpha set on the previous draw; from 255, five per draw
                // reaches 0 after 51 draws while the particle slowly speeds downward.
                canvas.drawBitmap(bitmap, sourceRect, destination, paint);

                paint.setAlpha(alpha);

                if (alpha > 5) {
                    alpha -= 5;
                } else {
                    alpha = 0;
                }

                if (random.nextInt(3) == 1) {
                    verticalSpeed += 1;
                }

                // Blocks the final drawBitmap below, so firework particles are drawn only once per
                // call.
                burst = true;
            }
        }

        // Apply different animation to different type of particle
        if (config.getType().equals(MotionType.SPIDER)) {
            // Draws the thread from the top of the screen to the spider's mid-height, at 60% of
            // its frame width.
            canvas.drawLine(getX() + anchorWidth + frameWidth * 0.6f, 0, getX() + anchorWidth + frameWidth * 0.6f, getY() + frameHeight / 2, outlinePaint);
            // Past 35% of the screen height the spider records when it stopped and, while active,
            // climbs back up at 5 to 8 pixels per update until the top wrap in update sends it
            // down again.
            if (position.y > screenHeight * 0.35f) {
                if (verticalSpeed != 0) {
                    lastStruckTime = System.currentTimeMillis();
                }
                verticalSpeed = 0;
                if (active) {
                    verticalSpeed = -(random.nextInt(4) + 5);

                } else if (lastStruckTime < System.currentTimeMillis() - 3000) { // if the spider has been still for 3 seconds
                    setActive(true);
                    verticalSpeed = -(random.nextInt(4) + 5);

                }
            }
        }

        if (Build.VERSION.SDK_INT >= 24) {
            calendar = Calendar.getInstance();

            if (config.getName().contains("_hour")) {
                // Hour hand: 30 degrees per hour plus half a degree per minute; 14:30 gives 420 +
                // 15 = 435, the same as 75 degrees.
                rotation = calendar.get(Calendar.HOUR_OF_DAY) * 30 + ((calendar.get(Calendar.MINUTE) * 6) / 12);
                canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);

            } else if (config.getName().contains("_minute")) {
                // Minute and second hands turn 6 degrees per unit, so 30 gives 180.
                rotation = calendar.get(Calendar.MINUTE) * 6;
                canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);

            } else if (config.getName().contains("_second")) {
                rotation = calendar.get(Calendar.SECOND) * 6;
                canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);
            }

        } else {
            java.util.Calendar calendar1 = java.util.Calendar.getInstance();

            if (config.getName().contains("_hour")) {
                rotation = calendar1.get(java.util.Calendar.HOUR_OF_DAY) * 30 + ((calendar1.get(java.util.Calendar.MINUTE) * 6) / 12);
                canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);

            } else if (config.getName().contains("_minute")) {
                rotation = calendar1.get(java.util.Calendar.MINUTE) * 6;
                canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);

            } else if (config.getName().contains("_second")) {
                rotation = calendar1.get(java.util.Calendar.SECOND) * 6;
                canvas.rotate(rotation, position.x + anchorWidth + frameWidth / 2, position.y + frameHeight / 2);
            }
        }

        // Draw the particle on the canvas
        if (!burst) {
            // "spark_" particles fade by five per draw until alpha is 5 or less, then stay at that
            // level, 5 when starting from 255.
            if (config.getName().startsWith("spark_")) {
                canvas.drawBitmap(bitmap, sourceRect, destination, paint);

                paint.setAlpha(alpha);

                if (alpha > 5) {
                    alpha -= 5;
                }
            } else {
                // A null paint draws at full opacity.
                canvas.drawBitmap(bitmap, sourceRect, destination, null);
            }
        }

        // Must pair with the save above, or the transforms would carry over to the next drawing on
        // this canvas.
        canvas.restore();
    }

    /**
     * Recomputes edge-docked or anchored positions for new screen and anchor sizes; unlike the
     * constructor the edge names apply even without an anchor, and other particles keep their
     * position.
     */
    public void reposition(int screenWidth, int screenHeight, int anchorWidth, int anchorHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        if (config.getName().contains("_left")) {
            position = new Point(0, (screenHeight / 2) - (frameHeight / 2)); // left
        } else if (config.getName().contains("_top")) {
            position = new Point((screenWidth / 2) - (frameWidth / 2), 0); // top
        } else if (config.getName().contains("_right")) {
            position = new Point(screenWidth - frameWidth, (screenHeight / 2) - (frameHeight / 2)); // right
        } else if (config.getName().contains("_bottom")) {
            position = new Point((screenWidth / 2) - (frameWidth / 2), (screenHeight - frameHeight)); // bottom
        } else if (anchor != null) {
            position = new Point((anchor.x * anchorWidth / 100) + (anchorWidth / 2) - ((anchorWidth - screenWidth) / 2) - (frameWidth / 2),
                    (anchor.y * anchorHeight / 100) + (anchorHeight / 2) - ((anchorHeight - screenHeight) / 2) - (frameHeight / 2)); // general
        }
    }

    /**
     * Only the wrap bounds change here; position and angular steps are untouched.
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * An inactive particle is neither updated nor drawn; the fish-group wrap in update sets it
     * false.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    // pendulum state
    float angle = (float) (Math.PI / 2);
    /**
     * Pendulum starts at angle π/2 (set above) with zero velocity; with speed 0.5 the first draw
     * gives velocity -0.049 and angle about 1.546, a tilt near 15.5 degrees.
     */
    float angularVelocity = 0f;
    /**
     * Step factor for pendulum and spin: 0.5 unless the config-driven constructor picks 0.3 to
     * 0.6.
     */
    float speed = 0.5f;
    /**
     * Degrees per radian of pendulum angle when rotating the canvas.
     */
    float swingScale = 10f;
    /**
     * Holds -1 and 1; indexing it with nextInt(2) picks a random sign.
     */
    private int[] signs;
    private Random random;

    /**
     * Set by the FIREWORK animation after its own draw; nothing here resets it.
     */
    private boolean burst;
    /**
     * Time the spider last stopped at its lowest point.
     */
    private long lastStruckTime;

    /**
     * Per-update push, multiplied by the remaining frame count in update; takes effect only once
     * setImpulseFrames gives a positive count.
     */
    public void setImpulseX(int impulseX) {
        this.impulseX = impulseX;
    }

    public void setImpulseY(int impulseY) {
        this.impulseY = impulseY;
    }

    /**
     * Starts the countdown; update resets both push values once it reaches zero.
     */
    public void setImpulseFrames(int impulseFrames) {
        this.impulseFrames = impulseFrames;
    }
}
