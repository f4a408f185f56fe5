/*
 * Enumerates three view layers; ordinals run parent 0, obstruction 1, underlying 2.
 */
package view;

public enum ViewLayer {
    PARENT_VIEW,
    OBSTRUCTION_VIEW,
    UNDERLYING_VIEW
}
