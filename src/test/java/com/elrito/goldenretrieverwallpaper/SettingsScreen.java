/*
 * Opens SettingsActivity under Robolectric with thumbnail loading run at once, then walks the
 * content layout depth first into one flat list in on-screen order. Every lookup filters that list
 * by type: thumbnails are the ImageViews that have click listeners, and an effect is picked by
 * clicking the grid item whose adapter value equals its key. The list is taken once, in the
 * constructor, so views added afterwards are never found.
 */
package com.elrito.goldenretrieverwallpaper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen as a user meets it: opened, its thumbnails loaded, and its controls found in
 * the order they show.
 */
final class SettingsScreen {
    /**
     * Kept open so callers can reach its views and press back.
     */
    final SettingsActivity activity;
    private final List<View> views = new ArrayList<>();

    SettingsScreen() {
        // Thumbnails load at once, and show when the main looper runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the posted thumbnail results before the walk, so the loaded images are in place
        // when the views are collected.
        ShadowLooper.idleMainLooper();
        collect(activity.findViewById(R.id.contentLayout));
    }

    private void collect(View view) {
        views.add(view);
        // A GridView's children are not walked: its items stay out of the flat list and are
        // reached through the adapter in pickEffect.
        if (view instanceof ViewGroup && !(view instanceof GridView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View view : views) {
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
        }
        return found;
    }

    List<ImageView> thumbnails() {
        List<ImageView> found = new ArrayList<>();
        for (ImageView image : all(ImageView.class)) {
            // Only the clickable images count, so get(2) in a caller means the third clickable
            // thumbnail on screen.
            if (image.hasOnClickListeners()) {
                found.add(image);
            }
        }
        return found;
    }

    GridView grid() {
        // Throws if the screen holds no GridView.
        return all(GridView.class).get(0);
    }

    void pickEffect(String effect) {
        GridView grid = grid();
        for (int i = 0; i < grid.getCount(); i++) {
            // The loop does not stop at a match, so an effect listed twice is clicked twice.
            if (grid.getItemAtPosition(i).equals(effect)) {
                grid.performItemClick(grid.getChildAt(i), i, 0);
            }
        }
    }
}
