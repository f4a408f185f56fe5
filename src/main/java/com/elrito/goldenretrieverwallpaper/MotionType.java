package com.elrito.goldenretrieverwallpaper;

/**
 * How a sprite moves; WallpaperEngine.parseSprite picks it from a word in the asset name.
 */
public enum MotionType {
    /**
     * ParticleTest shows the bottom edge: RAIN restarts above the top and BUTTERFLY turns back up.
     */
    STATIC, STAR, FIREFLY, BUTTERFLY, BUBBLE, LEAF, CLOUD, FISH, BIRD, DIAMOND, FLOWER, HEART,
    SNOW, COFFEE, NUT, RAIN, SNOWFALL, PUMPKIN, SPIDER, BAT, METEOR
}
