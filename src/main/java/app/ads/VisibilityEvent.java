/*
 * Four plain constants naming kinds of visibility events; they carry no data.
 */
package app.ads;

public enum VisibilityEvent {
    VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER
}
