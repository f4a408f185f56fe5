/*
 * Seven package-private animation kinds with no fields, DEFAULT being the first constant.
 */
package com.elrito.goldenretrieverwallpaper;

enum AnimationType {
    DEFAULT,

    ROTATE, PENDULUM, PRESS, SCALE,

    FIREWORK, STAMP
}
