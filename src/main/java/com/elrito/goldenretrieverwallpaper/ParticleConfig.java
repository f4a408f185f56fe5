package com.elrito.goldenretrieverwallpaper;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * What a sprite's asset name says about it, as WallpaperEngine.parseSprite reads its tags. Speeds
 * are pixels per update, the frame delay is in ms and the percent is the sprite's height as a
 * share of the background's.
 */
public class ParticleConfig {
    private String name;
    private MotionType motion;
    /**
     * One until a frame count is set.
     */
    private int frameCount = 1;
    /**
     * E.g. 40 on an 800 px high background gives a sprite 320 px high.
     */
    private int percent;
    /**
     * Stays null unless setAnchor is called.
     */
    private Point anchor;
    // "tr": a free sprite shown many times over, each copy with its own size and speed.
    private boolean transparent;
    private boolean sinusoidal;
    private int frameDelay;
    private int verticalSpeed;
    private int horizontalSpeed;
    /**
     * Never replaced; getAnimations hands out this list, so changes made through it show here.
     */
    private final List<AnimationType> animations = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MotionType getType() {
        return motion;
    }

    public void setMotion(MotionType motion) {
        this.motion = motion;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public Point getAnchor() {
        return anchor;
    }

    public void setAnchor(Point anchor) {
        this.anchor = anchor;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    /**
     * Reads the field that setTransparent sets.
     */
    public boolean isBouncy() {
        return transparent;
    }

    public boolean hasSway() {
        return sinusoidal;
    }

    public void setSinusoidal(boolean sinusoidal) {
        this.sinusoidal = sinusoidal;
    }

    public int getFrameDelay() {
        return frameDelay;
    }

    public void setFrameDelay(int frameDelay) {
        this.frameDelay = frameDelay;
    }

    public int getVerticalSpeed() {
        return verticalSpeed;
    }

    public void setVerticalSpeed(int verticalSpeed) {
        this.verticalSpeed = verticalSpeed;
    }

    public int getHorizontalSpeed() {
        return horizontalSpeed;
    }

    public void setHorizontalSpeed(int horizontalSpeed) {
        this.horizontalSpeed = horizontalSpeed;
    }

    public List<AnimationType> getAnimations() {
        return animations;
    }

    /**
     * Appends rather than replaces, so repeated calls add the same animation again.
     */
    public void setAnimation(AnimationType animation) {
        animations.add(animation);
    }
}
