/*
 * Loads and holds, in a single shared instance, everything a live wallpaper draws: background
 * bitmaps, sprite strips, effect overlays and the particle list. It builds them from app assets
 * whose names pass through DesCipher.decrypt and are read as underscore-separated tags. The
 * constructor sorts the asset names, splits background candidates into portrait and landscape
 * lists, and decodes and scales backgrounds and sprites to the screen. It then applies any default
 * effect marked in an asset name and fills renderables. Afterwards onSharedPreferenceChanged only
 * queues keys; applyPreferenceChanges rebuilds the parts those keys touch, and onSizeChanged
 * reloads backgrounds and repositions particles. ready is false while either rebuild runs.
 */
package com.elrito.goldenretrieverwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import app.effects.DesCipher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;

/**
 * Acts as a preference listener only to queue changed keys in changedPreferences. The actual
 * rebuilding happens later, when a caller passes a key list to applyPreferenceChanges, so the
 * callback itself stays cheap.
 */
public class WallpaperEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set once by getInstance and never replaced, so every caller shares the engine built from the
     * first context and screen size.
     */
    private static WallpaperEngine instance;
    public static String privacyPolicyUrl = "https://privacy-policy.example/";
    public static String[] effectNames = new String[]{"drops_on_glass", "misted_glass", "frozen_glass", "crash_glass", "bullet_holes", "overlay", "rain", "snowfall", "spark", "firework", "stamp", "fog", "web", "random"};
    /**
     * Decoded bytes of each "sound_" asset whose readable name lacks "_long", in sorted asset
     * order. The "sounds" preference is an index into this list, so the order here must match the
     * order the settings offer.
     */
    private ArrayList<byte[]> soundData;
    private Random random;
    private SharedPreferences preferences;
    /**
     * Replaced by a new player on every playSoundData call. stopSound releases whichever player is
     * current.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The single full-screen background. It is used when no layered "background" assets were
     * loaded, that is, when backgrounds is empty.
     */
    public Bitmap background;
    /**
     * Written by BackgroundLoadTask on a worker thread and swapped into background by
     * nextBackground.
     */
    public Bitmap pendingBackground;
    /**
     * Position in backgroundNames of the next background to preload. It starts at 2 because the
     * constructor shows entry 0 and preloads entry 1.
     */
    public int backgroundIndex = 2;
    public ArrayList<String> backgroundNames;
    public ArrayList<String> landscapeNames;
    public ArrayList<String> portraitNames;
    /**
     * Frame size that sprites and particles are scaled against. It starts as the screen size, then
     * takes the size of the first layered background loaded, or the single background's width.
     */
    public int backgroundWidth;
    public int backgroundHeight;
    /**
     * Half the amount by which the background is wider than the screen, so the screen shows its
     * centre. Only onSizeChanged sets it.
     */
    public int horizontalOffset;
    public ArrayList<Point> positions;
    public ArrayList<Integer> sizes;
    public ArrayList<Particle> particleCache;
    /**
     * The draw list of particles. Effect, object, layer and per-sprite changes add or remove
     * entries by matching the sprite name kept in each particle's config.
     */
    public ArrayList<Particle> renderables;
    public ArrayList<Particle> extraParticles;
    /**
     * Spark configs. fireworkSprites and stampSprites hold the same for fireworks and stamps. Each
     * list grows in step with its matching frame list only when a strip bitmap is created for
     * every asset.
     */
    public ArrayList<ParticleConfig> sprites;
    public ArrayList<ParticleConfig> fireworkSprites;
    public ArrayList<ParticleConfig> stampSprites;
    /**
     * Scaled frame strips for sparks. fireworkFrames and stampFrames below hold the same for
     * fireworks and stamps.
     */
    public ArrayList<Bitmap> particleFrames;
    public ArrayList<Bitmap> fireworkFrames;
    public ArrayList<Bitmap> stampFrames;
    public ArrayList<ArrayList<Point>> pathPoints;
    /**
     * Layered backgrounds keyed by readable asset name. LinkedHashMap keeps insertion order, and
     * the size()==1 checks rely on this to take backgroundWidth and backgroundHeight from the
     * first layer only.
     */
    public LinkedHashMap<String, Bitmap> backgrounds;
    private Context context;
    /**
     * Shared options set to inJustDecodeBounds. Calls that pass it only fill outWidth and
     * outHeight; the pixel decodes go through decodeByteArray without options.
     */
    private BitmapFactory.Options decodeOptions;
    /**
     * Reused for each in-memory asset stream. The bounds decode reads the same bytes that
     * decodeByteArray later turns into pixels.
     */
    private InputStream currentStream;
    public Bitmap cachedBitmap;
    /**
     * Set by playSound as soon as playback is requested. It is cleared by the completion listener
     * or by stopSound, and while it is set further playSound calls return false.
     */
    private boolean soundPlaying;
    /**
     * The "period" preference, which is stored as a string of seconds, converted to milliseconds.
     * The default "10" gives 10000.
     */
    public int periodMs;
    /**
     * Loaded sprite bitmaps, one single-entry map per asset, in load order. A map's index in this
     * list is used as the particle id in the effect rebuilds.
     */
    public ArrayList<LinkedHashMap<String, Bitmap>> spriteImageMaps;
    /**
     * Preference keys reported by the listener, each at most once, in order of first change.
     * Nothing in this class clears the list.
     */
    public ArrayList<String> changedPreferences;
    /**
     * Raw asset names. normalizedAssetNames holds the readable form at the same index, and the
     * sort in the constructor swaps both arrays together to keep that pairing.
     */
    public String[] assetNames;
    private int screenWidth;
    private int screenHeight;
    public boolean ready;
    /**
     * True when the "listBackground" preference equals "gallery". In that mode backgrounds cycle
     * through nextBackground instead of showing one chosen image.
     */
    public boolean galleryMode;
    public boolean enabled;
    public boolean effectActive;
    /**
     * The stored "effect" preference. Its value decides which one of the effect flags below is set
     * and which effect-bound sprites get particles.
     */
    private String effect;
    public boolean fogEnabled;
    public boolean overlayEnabled;
    public boolean sparksEnabled;
    public boolean fireworksEnabled;
    public boolean stampsEnabled;
    public boolean glassEnabled;
    public Bitmap fogBitmap;
    public Bitmap overlayBitmap;
    /**
     * The "setN" tag from the selected background's name. It defaults to "set1" when the name
     * carries no such tag.
     */
    private String setName;
    /**
     * Set when a ground asset that is a blankstub or background also contains "_clock". It makes
     * the first background, rather than "gallery", the default for "listBackground".
     */
    public boolean hasClockBackground;
    public String[] normalizedAssetNames;
    /**
     * Guards applyPreferenceChanges against re-entry while a rebuild is still running.
     */
    private boolean updating;
    public long lastUpdate;

    /**
     * Loads all state synchronously in this order: names, sounds, backgrounds, sprites, default
     * effect, then particles. ready turns true only at the end. width and height are the screen
     * size in pixels, and later steps read backgroundWidth and backgroundHeight as the earlier
     * steps leave them.
     */
    private WallpaperEngine(Context context, int width, int height) {
        ready = false;
        enabled = true;
        backgroundIndex = 2;
        random = new Random();
        assetNames = null;
        normalizedAssetNames = null;
        updating = false;
        lastUpdate = 0;

        this.context = context;
        screenWidth = width;
        screenHeight = height;

        spriteImageMaps = new ArrayList<>();
        particleFrames = new ArrayList<>();
        fireworkFrames = new ArrayList<>();
        stampFrames = new ArrayList<>();
        backgrounds = new LinkedHashMap<>();
        decodeOptions = new BitmapFactory.Options();
        soundData = null;
        hasClockBackground = false;

        random = new Random();

        mediaPlayer = new MediaPlayer();
        soundData = new ArrayList<>();

        sprites = new ArrayList<>();
        fireworkSprites = new ArrayList<>();
        stampSprites = new ArrayList<>();
        backgroundNames = new ArrayList<>();
        landscapeNames = new ArrayList<>();
        portraitNames = new ArrayList<>();
        positions = new ArrayList<>();
        sizes = new ArrayList<>();
        particleCache = new ArrayList<>();
        pathPoints = new ArrayList<>();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Registered before the default-effect writes below, so those writes are recorded in
        // changedPreferences like any user edit.
        preferences.registerOnSharedPreferenceChangeListener(this);
        changedPreferences = new ArrayList<>();

        // Integer.parseInt throws NumberFormatException if the stored period is not a plain
        // integer string.
        periodMs = Integer.parseInt(preferences.getString("period", "10")) * 1000;

        try {
            // The loops below index assetNames directly, so they depend on this listing of the
            // asset root.
            assetNames = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        int i;
        // Readable names for matching tags. The raw names in assetNames are still what
        // AssetManager.open needs.
        normalizedAssetNames = new String[assetNames.length];
        for (i = 0; i < assetNames.length; i++) {
            normalizedAssetNames[i] = DesCipher.decrypt(assetNames[i]);
        }
        // Exchange sort by trimmed readable name, O(n²), that swaps both arrays at once. For
        // readable names ["sprite_b", "ground_a"], the pair at index 1 moves to index 0 in both
        // arrays, so index i still pairs a raw name with its readable one.
        for (i = 0; i < normalizedAssetNames.length; i++) {
            for (int k = i + 1; k < normalizedAssetNames.length; k++) {
                if (normalizedAssetNames[k].trim().compareTo(normalizedAssetNames[i].trim()) < 0) {
                    String tempName = normalizedAssetNames[i];

                    normalizedAssetNames[i] = normalizedAssetNames[k];
                    normalizedAssetNames[k] = tempName;
                    tempName = assetNames[i];
                    assetNames[i] = assetNames[k];
                    assetNames[k] = tempName;
                }
            }
        }

        // Tracks the position shared by normalizedAssetNames and assetNames, since the for-each
        // loop yields only the name.
        int index = 0;

        for (String name : normalizedAssetNames) {
            // Ground assets are those whose name starts with "ground_" or contains "_ground_". One
            // without "blankstub" or "background" goes to portraitNames if tagged "_vert" or
            // "_portrait", otherwise to landscapeNames if tagged "_hor" or "_landscape". Untagged
            // ones are left out here. The lists store raw names.
            if ((name.startsWith("ground_")) || (name.contains("_ground_"))) {
                if (!name.contains("blankstub") && !name.contains("background")) {
                    if ((name.contains("_vert")) || (name.contains("_portrait"))) {
                        portraitNames.add(assetNames[index]);

                    } else if ((name.contains("_hor")) || (name.contains("_landscape"))) {
                        landscapeNames.add(assetNames[index]);
                    }
                } else {
                    // Blankstub and background ground assets are not added to the lists. They only
                    // set the clock flag when their name contains "_clock".
                    if (name.contains("_clock")) {
                        hasClockBackground = true;
                    }
                }
            }
            index++;
        }

        // Fallback when no ground asset carries an orientation tag. Every ground asset, including
        // untagged, blankstub and background ones, then goes into landscapeNames in sorted order.
        if ((portraitNames.size() == 0) && (landscapeNames.size() == 0)) {
            for (String assetName : assetNames) {
                String decryptedFileName = DesCipher.decrypt(assetName);

                try {
                    if ((decryptedFileName.startsWith("ground_")) || (decryptedFileName.contains("_ground_"))) {
                        landscapeNames.add(assetName);
                    }
                } catch (Exception e) {
                }
            }
        }
        // A list that is the only non-empty one wins whatever the screen shape. When both have
        // entries, a portrait screen (width < height) takes portraitNames and a square or
        // landscape screen takes landscapeNames. The assignment shares the list rather than
        // copying it.
        if (portraitNames.size() == 0) {
            backgroundNames = landscapeNames;
        } else if (landscapeNames.size() == 0) {
            backgroundNames = portraitNames;
        } else if (width < height) {
            backgroundNames = portraitNames;
        } else {
            backgroundNames = landscapeNames;
        }

        // backgroundNames.get(0) needs at least one ground asset. With a clock background the
        // default is that first name, so gallery mode starts only if "gallery" was stored
        // explicitly; without one, the default is gallery.
        if (hasClockBackground) {
            galleryMode = preferences.getString("listBackground", backgroundNames.get(0)).equals("gallery");
        } else {
            galleryMode = preferences.getString("listBackground", "gallery").equals("gallery");
        }

        // From here on, decodes that pass decodeOptions read only image bounds. backgroundWidth
        // and backgroundHeight stay at the screen size until a layered background is scaled.
        decodeOptions.inJustDecodeBounds = true;
        backgroundWidth = width;
        backgroundHeight = height;
        // A sound whose asset fails to open still adds a null slot. This keeps the list index in
        // step with the count of matching "sound_" assets.
        for (int k = 0; k < assetNames.length; k++) {
            if (normalizedAssetNames[k].startsWith("sound_")) {
                if (!normalizedAssetNames[k].contains("_long")) {
                    byte[] sound = null;
                    try {
                        sound = DesCipher.decryptStream(context.getAssets().open(assetNames[k]));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    soundData.add(sound);
                }
            }
        }
        // Screen aspect ratio. For example, 1080x1920 gives 0.5625, and 1920x1080 gives about
        // 1.778.
        float screenFactor = (float) width / height;
        for (int k = 0; k < assetNames.length; k++) {
            if ((normalizedAssetNames[k].contains("background"))) {
                // && binds tighter than ||, so this reads: portrait screen and no landscape tag,
                // or landscape screen and no portrait tag. A square screen matches neither, so no
                // layered background loads on it.
                if ((width < height) && (!normalizedAssetNames[k].contains("_hor")) && (!normalizedAssetNames[k].contains("_landscape")) || (width > height) && (!normalizedAssetNames[k].contains("_vert")) && (!normalizedAssetNames[k].contains("_portrait"))) {
                    try {
                        byte[] bitmapData = DesCipher.decryptStream(context.getAssets().open(assetNames[k]));

                        currentStream = new ByteArrayInputStream(bitmapData);
                        if (normalizedAssetNames[k].contains("blankstub")) {
                            // A blankstub layer is decoded at its native size with no options and
                            // is not scaled to the screen.
                            backgrounds.put(normalizedAssetNames[k], BitmapFactory.decodeStream(currentStream, null, null));
                        } else {
                            BitmapFactory.decodeStream(currentStream, null, decodeOptions);
                            // Only the bounds are read here, so scaleFactor is the image's aspect
                            // ratio, found without decoding its pixels.
                            float scaleFactor = (float) decodeOptions.outWidth / decodeOptions.outHeight;

                            try {
                                // When the screen is relatively wider than the image, the layer
                                // fits the width and runs taller than the screen. For example, a
                                // 1600x1200 image (1.333) on a 1920x1080 screen becomes 1920x1440.
                                // Otherwise it fits the height: a 2000x1000 image (2.0) on
                                // 1080x1920 becomes 3840x1920. Layers tagged "_top" or "_bottom"
                                // always fit the width.
                                if (screenFactor > scaleFactor) {
                                    backgrounds.put(normalizedAssetNames[k], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), width, (int) (width / scaleFactor), true));
                                    // Only the first layer put into the map sets the frame size.
                                    // Later layers are scaled the same way but do not change
                                    // backgroundWidth or backgroundHeight.
                                    if (backgrounds.size() == 1) {
                                        backgroundWidth = width;
                                        backgroundHeight = ((int) (width / scaleFactor));
                                    }
                                } else {
                                    if ((normalizedAssetNames[k].contains("_top")) || (normalizedAssetNames[k].contains("_bottom"))) {
                                        backgrounds.put(normalizedAssetNames[k], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), width, (int) (width / scaleFactor), true));
                                    } else {
                                        backgrounds.put(normalizedAssetNames[k], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), (int) (scaleFactor * height), height, true));
                                    }
                                    if (backgrounds.size() == 1) {
                                        backgroundWidth = ((int) (scaleFactor * height));
                                        backgroundHeight = height;
                                    }
                                }
                            } catch (OutOfMemoryError outOfMemError) {
                                try {
                                    if (screenFactor > scaleFactor) {
                                        backgrounds.put(normalizedAssetNames[k], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), width, (int) (width / scaleFactor), false));
                                        if (backgrounds.size() == 1) {
                                            backgroundWidth = width;
                                            backgroundHeight = ((int) (width / scaleFactor));
                                        }
                                    } else {
                                        if ((normalizedAssetNames[k].contains("_top")) || (normalizedAssetNames[k].contains("_bottom"))) {
                                            backgrounds.put(normalizedAssetNames[k], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), width, (int) (width / scaleFactor), false));
                                        } else {
                                            backgrounds.put(normalizedAssetNames[k], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), (int) (scaleFactor * height), height, false));
                                        }
                                        if (backgrounds.size() == 1) {
                                            backgroundWidth = ((int) (scaleFactor * height));
                                            backgroundHeight = height;
                                        }
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            currentStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();

                        // An IOException ends the whole background loop, so background assets
                        // later in sorted order are not loaded.
                        break;
                    }
                }

            }
        }
        setName = "set1";
        // The preference holds a raw asset name, as the default taken from backgroundNames shows,
        // so it is read through DesCipher.decrypt. The last "_"-separated part starting with "set"
        // wins, cut at its first "."; for a readable name "ground_x_set3.png" setName becomes
        // "set3".
        String[] parts = DesCipher.decrypt(preferences.getString("listBackground", backgroundNames.get(0))).split("_");
        for (String part : parts) {
            if (part.startsWith("set")) {
                if (part.contains(".")) {
                    setName = part.substring(0, part.indexOf("."));
                } else {
                    setName = part;
                }
            }
        }

        try {
            preferences.getString("clock", "clock1");
            preferences.getString("arrow", "arrow1");
            // The chosen object and layer decide which "_object" and "_layer" sprite assets are
            // loaded in the else branch below. The defaults are "object1" and "layer1".
            String object = preferences.getString("object", "object1");
            String layer = preferences.getString("layer", "layer1");
            // The try surrounds the whole loop, so one IOException stops every remaining sprite,
            // spark, firework and stamp from loading.
            for (int i2 = 0; i2 < assetNames.length; i2++) {
                byte[] bitmapData;
                ParticleConfig spriteConfig;
                int percent;
                int numFrames;
                // spark_, firework_ and stamp_ assets take this branch. A sprite_ asset goes to
                // the else branch when the screen is not square and its name carries no tag of
                // the other orientation ("_hor"/"_landscape" or "_vert"/"_portrait").
                if (!normalizedAssetNames[i2].startsWith("sprite_") || ((width >= height) || normalizedAssetNames[i2].contains("_hor") || normalizedAssetNames[i2].contains("_landscape")) && ((width <= height) || normalizedAssetNames[i2].contains("_vert") || normalizedAssetNames[i2].contains("_portrait"))) {
                    // Spark assets match by prefix, while firework and stamp assets match anywhere
                    // in the name. The firework test comes first. Any other asset reaching this
                    // branch, such as a sprite_ asset on a square screen, is not loaded.
                    if (normalizedAssetNames[i2].startsWith("spark_") || normalizedAssetNames[i2].contains("firework_") || normalizedAssetNames[i2].contains("stamp_")) {
                        bitmapData = DesCipher.decryptStream(context.getAssets().open(assetNames[i2]));
                        currentStream = new ByteArrayInputStream(bitmapData);
                        // Fireworks and sparks are forced to STAR motion whatever their tags say.
                        // Stamps keep the motion parseSprite found. Each config is added before
                        // its strip is built.
                        spriteConfig = parseSprite(normalizedAssetNames[i2], width, height);
                        if (normalizedAssetNames[i2].contains("firework_")) {
                            spriteConfig.setMotion(MotionType.STAR);
                            spriteConfig.setName(normalizedAssetNames[i2]);
                            fireworkSprites.add(spriteConfig);
                        } else if (normalizedAssetNames[i2].contains("stamp_")) {
                            spriteConfig.setName(normalizedAssetNames[i2]);
                            stampSprites.add(spriteConfig);
                        } else {
                            spriteConfig.setMotion(MotionType.STAR);
                            spriteConfig.setName(normalizedAssetNames[i2]);
                            sprites.add(spriteConfig);
                        }
                        BitmapFactory.decodeStream(currentStream, null, decodeOptions);
                        percent = spriteConfig.getPercent();
                        numFrames = spriteConfig.getFrameCount();
                        // Shrink the strip width until it splits evenly into frames
                        for (int k = 0; k <= 100; k++) {
                            // Strip height is percent% of backgroundHeight, and its width keeps
                            // the image aspect minus k. For example, percent 10 and
                            // backgroundHeight 1920 give 192 high; an 800x100 image gives 1536
                            // wide, which splits into 8 frames at k=0. With 7 frames, k=3 gives
                            // 1533, which is 7 times 219.
                            int stripWidth = (percent * backgroundHeight / 100 * decodeOptions.outWidth) / decodeOptions.outHeight - k;
                            if (isWholeNumber((double) stripWidth / numFrames)) {
                                try {
                                    if (normalizedAssetNames[i2].contains("firework_")) {
                                        fireworkFrames.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), (((percent * backgroundHeight / 100) * decodeOptions.outWidth) / decodeOptions.outHeight) - k, (percent * backgroundHeight) / 100, true));
                                    } else if (normalizedAssetNames[i2].contains("stamp_")) {
                                        stampFrames.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), (((percent * backgroundHeight / 100) * decodeOptions.outWidth) / decodeOptions.outHeight) - k, (percent * backgroundHeight) / 100, true));
                                    } else {
                                        particleFrames.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), (((percent * backgroundHeight / 100) * decodeOptions.outWidth) / decodeOptions.outHeight) - k, (percent * backgroundHeight) / 100, true));
                                    }
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                                // Stops at the first width that divides evenly, even if creating
                                // the bitmap failed. If none of the 101 widths divides, no frame
                                // bitmap is added for this asset.
                                break;
                            }
                        }
                        currentStream.close();
                    }
                } else {
                    // A sprite tagged "_object" loads only if its name contains the chosen object,
                    // and one tagged "_layer" only if it contains the chosen layer. Untagged
                    // sprites always load.
                    if ((!normalizedAssetNames[i2].contains("_object")) || (normalizedAssetNames[i2].contains(object))) {
                        if ((!normalizedAssetNames[i2].contains("_layer")) || (normalizedAssetNames[i2].contains(layer))) {
                            bitmapData = DesCipher.decryptStream(context.getAssets().open(assetNames[i2]));
                            currentStream = new ByteArrayInputStream(bitmapData);
                            if (normalizedAssetNames[i2].contains("blankstub")) {
                                try {
                                    LinkedHashMap<String, Bitmap> spriteImages = new LinkedHashMap<>();

                                    // A blankstub sprite keeps its native decoded size.
                                    spriteImages.put(normalizedAssetNames[i2], BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length));
                                    spriteImageMaps.add(spriteImages);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                spriteConfig = parseSprite(normalizedAssetNames[i2], width, height);
                                spriteConfig.setName(normalizedAssetNames[i2]);
                                BitmapFactory.decodeStream(currentStream, null, decodeOptions);
                                percent = spriteConfig.getPercent();
                                numFrames = spriteConfig.getFrameCount();
                                float scaleFactor = (float) decodeOptions.outWidth / decodeOptions.outHeight;
                                // Edge sprites follow the frame rather than the percent rule.
                                // "_top" and "_bottom" sprites are scaled to backgroundWidth wide,
                                // and "_left" and "_right" sprites to the screen height, each
                                // keeping the image aspect. All other sprites use the even-split
                                // strip search.
                                if ((spriteConfig.getName().contains("_top")) || (spriteConfig.getName().contains("_bottom"))) {
                                    LinkedHashMap<String, Bitmap> spriteImages = new LinkedHashMap<>();
                                    spriteImages.put(normalizedAssetNames[i2], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), backgroundWidth, (int) (backgroundWidth / scaleFactor), true));
                                    spriteImageMaps.add(spriteImages);
                                } else if ((spriteConfig.getName().contains("_left")) || (spriteConfig.getName().contains("_right"))) {
                                    LinkedHashMap<String, Bitmap> spriteImages = new LinkedHashMap<>();
                                    spriteImages.put(normalizedAssetNames[i2], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), (int) (scaleFactor * height), height, true));
                                    spriteImageMaps.add(spriteImages);
                                } else {
                                    // Same strip-width search as for sparks. A map is added to
                                    // spriteImageMaps only when a dividing width is found and the
                                    // bitmap is created.
                                    for (int k = 0; k <= 100; k++) {
                                        if (isWholeNumber((double) (((percent * backgroundHeight / 100 * decodeOptions.outWidth) / decodeOptions.outHeight) - k) / numFrames)) {
                                            try {
                                                LinkedHashMap<String, Bitmap> spriteImages = new LinkedHashMap<>();

                                                spriteImages.put(normalizedAssetNames[i2], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), (((percent * backgroundHeight / 100) * decodeOptions.outWidth) / decodeOptions.outHeight) - k, (percent * backgroundHeight) / 100, true));
                                                spriteImageMaps.add(spriteImages);
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                            break;
                                        }
                                    }
                                }
                                currentStream.close();
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Scans the sorted names and stops at the first one carrying an effect tag together with
        // "_default". It writes that effect to the "effect" preference on every construction,
        // replacing whatever was stored there.
        SharedPreferences.Editor prefsEditor = preferences.edit();

        for (String name : normalizedAssetNames) {
            if ((name.contains("drops_on_glass")) &&
                    (name.contains("_default"))) {
                // The remove is committed before the put, so the put always changes the stored
                // value. The registered listener is therefore notified and "effect" is recorded in
                // changedPreferences.
                prefsEditor.remove("effect");
                prefsEditor.commit();
                prefsEditor.putString("effect", "drops_on_glass");
                prefsEditor.commit();
                break;
            }
            if ((name.contains("misted_glass")) &&
                    (name.contains("_default"))) {
                prefsEditor.remove("effect");
                prefsEditor.commit();
                prefsEditor.putString("effect", "misted_glass");
                prefsEditor.commit();
                break;
            }
            if ((name.contains("frozen_glass")) &&
                    (name.contains("_default"))) {
                prefsEditor.remove("effect");
                prefsEditor.commit();
                prefsEditor.putString("effect", "frozen_glass");
                prefsEditor.commit();
                break;
            }
            if ((name.contains("crash_glass")) &&
                    (name.contains("_default"))) {
                prefsEditor.remove("effect");
                prefsEditor.commit();
                prefsEditor.putString("effect", "crash_glass");
                prefsEditor.commit();
                break;
            }
            if ((name.contains("bullet_holes")) &&
                    (name.contains("_default"))) {
                prefsEditor.remove("effect");
                prefsEditor.commit();
                prefsEditor.putString("effect", "bullet_holes");
                prefsEditor.commit();
                break;
            }
            // From here on the stored values carry an "_enabled" suffix, matching the strings
            // compared when the effect is applied below. The glass effects above are stored under
            // their plain names.
            if ((name.contains("overlay_")) &&
                    (name.contains("_default"))) {
                prefsEditor.remove("effect");
                prefsEditor.commit();
                prefsEditor.putString("effect", "overlay_enabled");
                prefsEditor.commit();
                break;
            }
            if ((name.contains("_rain")) &&
                    (name.contains("_default"))) {
                prefsEditor.remove("effect");
                prefsEditor.commit();
                prefsEditor.putString("effect", "rain_enabled");
                prefsEditor.commit();
                break;
            } else if ((name.contains("_snowfall")) &&
                    (name.contains("_default"))) {
                prefsEditor.remove("effect");
                prefsEditor.commit();
                prefsEditor.putString("effect", "snowfall_enabled");
                prefsEditor.commit();
                break;
            } else if ((name.contains("fog_")) &&
                    (name.contains("_default"))) {
                prefsEditor.remove("effect");
                prefsEditor.commit();
                prefsEditor.putString("effect", "fog_enabled");
                prefsEditor.commit();
                break;
            } else if ((name.contains("web_")) &&
                    (name.contains("_default"))) {
                prefsEditor.remove("effect");
                prefsEditor.commit();
                prefsEditor.putString("effect", "web_enabled");
                prefsEditor.commit();
                break;
            } else if ((name.contains("_random")) &&
                    (name.contains("_default"))) {
                prefsEditor.remove("effect");
                prefsEditor.commit();
                prefsEditor.putString("effect", "random_enabled");
                prefsEditor.commit();
                break;
            }
        }
        BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher);

        this.extraParticles = new ArrayList<>();
        // Without layered backgrounds a single full-screen bitmap is loaded. Outside gallery mode
        // it is the chosen background. In gallery mode it is the first background, and a task
        // preloads the second, which requires backgroundNames to hold at least two entries.
        if (backgrounds.size() == 0) {
            if (!galleryMode) {
                background = loadBackground(context, preferences.getString("listBackground", backgroundNames.get(0)), width, height);
            } else {
                background = loadBackground(context, backgroundNames.get(0), width, height);
                new BackgroundLoadTask().execute(backgroundNames.get(1));
            }
            backgroundWidth = background.getWidth();
        }
        this.effect = this.preferences.getString("effect", "none");
        // At most one effect flag is set. Fog is scaled to the background frame, while web,
        // overlay and glass images are cropped to the screen size. Sparks, fireworks and stamps
        // need only their flag, since their frames were loaded above.
        if (this.effect.equals("fog_enabled")) {
            this.fogEnabled = true;
            this.fogBitmap = loadFogBitmap(context, this.backgroundWidth, this.backgroundHeight);
        } else if (this.effect.equals("web_enabled")) {
            this.overlayEnabled = true;
            this.overlayBitmap = loadOverlayBitmap(context, "web_", null, width, height);
        } else if (this.effect.equals("overlay_enabled")) {
            this.overlayEnabled = true;
            this.overlayBitmap = loadOverlayBitmap(context, "overlay_", null, width, height);
        } else if (this.effect.equals("sparks_enabled")) {
            this.sparksEnabled = true;
        } else if (this.effect.equals("fireworks_enabled")) {
            this.fireworksEnabled = true;
        } else if (this.effect.equals("stamps_enabled")) {
            this.stampsEnabled = true;
        } else if ((this.effect.equals("misted_glass")) || (this.effect.equals("drops_on_glass")) || (this.effect.equals("frozen_glass")) || (this.effect.equals("crash_glass")) || (this.effect.equals("bullet_holes"))) {
            this.glassEnabled = true;
            // For glass effects the stored effect value is itself the text searched for in asset
            // names by loadOverlayBitmap.
            this.overlayBitmap = loadOverlayBitmap(context, this.effect, null, width, height);
        }
        this.renderables = new ArrayList<>();
        // i now serves as the particle id. It advances once per sprite that produces particles,
        // not once per particle.
        i = 0;
        for (LinkedHashMap<String, Bitmap> spriteMap : spriteImageMaps) {
            for (String key : spriteMap.keySet()) {
                // Sprites bound to an effect get particles only while that effect is the stored
                // one: "_random", "_rain", "_snowfall" and "_drops" sprites are skipped otherwise.
                if (key.contains("_random") && !effect.equals("random_enabled")
                        || key.contains("_rain") && !effect.equals("rain_enabled")
                        || key.contains("_snowfall") && !effect.equals("snowfall_enabled")
                        || key.contains("_drops") && !effect.equals("drops_on_glass")) {
                    continue;
                }
                ParticleConfig spriteConfig = parseSprite(key, width, height);
                // Bouncy sprites create many particles. The count defaults to 100 for RAIN and
                // SNOWFALL types, 80 for other "_random" sprites and 5 for the rest. It is read
                // from an int preference keyed by the sprite name. A false "<name>Enabled"
                // preference skips the sprite without advancing i.
                if (spriteConfig.isBouncy()) {
                    if (preferences.getBoolean(key + "Enabled", true)) {
                        int defaultCount = 5;
                        if ((!spriteConfig.getType().equals(MotionType.RAIN)) && (!spriteConfig.getType().equals(MotionType.SNOWFALL))) {
                            if (key.contains("_random")) {
                                defaultCount = 80;
                            }
                        } else {
                            defaultCount = 100;
                        }
                        int count = preferences.getInt(key, defaultCount);
                        // Snowfall particles get the screen size as their area. Other bouncy
                        // particles get the background width and a height of 0.
                        if (spriteConfig.getType().equals(MotionType.SNOWFALL)) {
                            for (int n = 0; n < count; n++) {
                                renderables.add(new Particle(context, i, spriteMap.get(key), spriteConfig, width, height, width, height));
                            }
                        } else if (backgrounds.size() == 0) {
                            for (int n = 0; n < count; n++) {
                                renderables.add(new Particle(context, i, spriteMap.get(key), spriteConfig, width, height, background.getWidth(), 0));
                            }
                        } else {
                            for (int n = 0; n < count; n++) {
                                renderables.add(new Particle(context, i, spriteMap.get(key), spriteConfig, width, height, backgroundWidth, 0));
                            }
                        }
                        i++;
                    }
                } else if (backgrounds.size() == 0) {
                    if ((key.contains("_left")) ||
                            (key.contains("_right")) || (
                            key.contains("_top")) ||
                            (key.contains("_bottom"))) {
                        renderables.add(new Particle(context, i, spriteMap.get(key), spriteConfig, width, height, 0, 0));
                    } else {
                        renderables.add(new Particle(context, i, spriteMap.get(key), spriteConfig, width, height, background.getWidth(), background.getHeight()));
                    }
                    i++;
                } else {
                    if ((key.contains("_left"))
                            || (key.contains("_right")) || (
                            key.contains("_top")) ||
                            (key.contains("_bottom"))) {
                        renderables.add(new Particle(context, i, spriteMap.get(key), spriteConfig, width, height, 0, 0));
                    } else {
                        renderables.add(new Particle(context, i, spriteMap.get(key), spriteConfig, width, height, backgroundWidth, backgroundHeight));
                    }
                    i++;
                }
            }
        }
        ready = true;
    }

    /**
     * Only the first call builds the engine. Later calls return it and ignore their arguments, so
     * a size change has to go through onSizeChanged.
     */
    public static WallpaperEngine getInstance(Context context, int width, int height) {
        if (instance == null) {
            instance = new WallpaperEngine(context, width, height);
        }
        return instance;
    }

    private Bitmap loadBackground(Context context, String name, int width, int height) {
        // Accepts a raw asset name, or a preference value holding one, and turns it into the
        // readable form first. A readable name shorter than two characters returns null.
        name = DesCipher.decrypt(name);
        if (name.length() < 2) {
            return null;
        }
        String[] availableFiles = null;
        // Its own options and stream: BackgroundLoadTask runs this while the main thread decodes.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            availableFiles = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Takes the first asset, in unsorted listing order, whose readable name contains the
        // requested name. A name that is part of several asset names therefore matches whichever
        // is listed first.
        for (String fileName : availableFiles) {
            if (DesCipher.decrypt(fileName).contains(name)) {
                byte[] bitmapData = null;
                try {
                    bitmapData = DesCipher.decryptStream(context.getAssets().open(fileName));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                InputStream stream = new ByteArrayInputStream(bitmapData);
                BitmapFactory.decodeStream(stream, null, options);
                float screenFactor = (float) width / height;
                float scaleFactor = (float) options.outWidth / options.outHeight;
                try {
                    // When the screen is relatively wider, the image fits the width and is cropped
                    // to the screen height around its centre. For example, a 900x2000 image (0.45)
                    // on 1080x1920 scales to 1080x2400, and the crop starts at
                    // y=(2400-1920)/2=240.
                    if (screenFactor > scaleFactor) {
                        Bitmap tempBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                        float actualToScaledFactor = width / scaleFactor;

                        return Bitmap.createBitmap(Bitmap.createScaledBitmap(tempBitmap, width, (int) actualToScaledFactor, true), 0, ((int) (actualToScaledFactor - height)) / 2, width, height);
                    }
                    // Otherwise the image fits the height and keeps its full width without
                    // cropping: a 2000x1000 image on 1080x1920 stays 3840x1920. horizontalOffset
                    // later centres such a wide background.
                    return Bitmap.createBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), (int) (scaleFactor * height), height, true), 0, 0, (int) (scaleFactor * height), height);
                } catch (OutOfMemoryError outOfMemError) {
                    try {
                        if (screenFactor > scaleFactor) {
                            Bitmap tempBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                            float actualToScaledFactor = width / scaleFactor;

                            return Bitmap.createBitmap(Bitmap.createScaledBitmap(tempBitmap, width, (int) actualToScaledFactor, false), 0, ((int) (actualToScaledFactor - height)) / 2, width, height);
                        }
                        return Bitmap.createBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), (int) (scaleFactor * height), height, false), 0, 0, (int) (scaleFactor * height), height);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no readable name contains the requested one, or when every matching asset
        // failed to decode.
        return null;
    }

    /**
     * Uses the first "fog_" asset in sorted order, scaled to the given width with its aspect kept
     * and no cropping. A 500x1000 fog image at width 1080 becomes 1080x2160. If scaling throws,
     * the next fog asset is tried. Returns null when none succeeds.
     */
    private Bitmap loadFogBitmap(Context context, int width, int height) {
        decodeOptions.inJustDecodeBounds = true;
        for (String assetName : assetNames) {
            if (DesCipher.decrypt(assetName).contains("fog_")) {
                byte[] bitmapData = null;
                try {
                    bitmapData = DesCipher.decryptStream(context.getAssets().open(assetName));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                currentStream = new ByteArrayInputStream(bitmapData);
                BitmapFactory.decodeStream(currentStream, null, decodeOptions);
                float actualToScaledFactor = (float) decodeOptions.outWidth / decodeOptions.outHeight;
                try {
                    return Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), width, (int) (width / actualToScaledFactor), true);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private Bitmap loadOverlayBitmap(Context context, String name, String backgroundName, int width, int height) {
        // As in loadBackground, a name shorter than two characters returns null before any asset
        // is read.
        if (name.length() < 2) {
            return null;
        }
        // This local setName shadows the field and filters assets only when backgroundName is
        // given. The shown calls all pass null, so for them only the name and orientation tests
        // apply.
        String setName = "set1";
        if (backgroundName != null) {
            String[] values = DesCipher.decrypt(backgroundName).split("_");
            for (String value : values) {
                if (value.startsWith("set")) {
                    if (value.contains(".")) {
                        setName = value.substring(0, value.indexOf("."));
                    } else {
                        setName = value;
                    }
                }
            }
        }

        decodeOptions.inJustDecodeBounds = true;
        for (String assetName : assetNames) {
            String decodedAssetName = DesCipher.decrypt(assetName);
            // Takes the first asset containing the name. It must carry the chosen set when
            // backgroundName is given, and it must not be tagged for the other orientation.
            if ((decodedAssetName.contains(name)) && ((backgroundName == null) || (decodedAssetName.contains("_" + setName))) && (((width < height) || (!decodedAssetName.contains("_vert"))) && ((width >= height) || (!decodedAssetName.contains("_hor"))))) {
                byte[] bitmapData = null;
                try {
                    bitmapData = DesCipher.decryptStream(context.getAssets().open(assetName));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                currentStream = new ByteArrayInputStream(bitmapData);
                BitmapFactory.decodeStream(currentStream, null, decodeOptions);
                float screenFactor = (float) width / height;
                float scaleFactor = (float) decodeOptions.outWidth / decodeOptions.outHeight;
                try {
                    // "_top" and "_bottom" overlays fit the width without cropping. All others are
                    // centre-cropped to exactly width by height. For example, a 2000x1000 image on
                    // 1080x1920 scales to 3840x1920 and is cropped from x=(3840-1080)/2=1380.
                    if ((decodedAssetName.contains("_bottom")) || (decodedAssetName.contains("_top"))) {
                        return Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), width, (int) (width / scaleFactor), true);
                    }
                    try {
                        if (screenFactor > scaleFactor) {
                            Bitmap tempBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                            float actualToScaledFactor = width / scaleFactor;

                            return Bitmap.createBitmap(Bitmap.createScaledBitmap(tempBitmap, width, (int) actualToScaledFactor, true), 0, ((int) (actualToScaledFactor - height)) / 2, width, height);
                        }
                        Bitmap tempBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                        float actualToScaledFactor = scaleFactor * height;
                        return Bitmap.createBitmap(Bitmap.createScaledBitmap(tempBitmap, (int) actualToScaledFactor, height, true), ((int) (actualToScaledFactor - width)) / 2, 0, width, height);
                    } catch (OutOfMemoryError outOfMemError) {
                        try {
                            if (screenFactor > scaleFactor) {
                                Bitmap tempBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                                float actualToScaledFactor = width / scaleFactor;

                                return Bitmap.createBitmap(Bitmap.createScaledBitmap(tempBitmap, width, (int) actualToScaledFactor, false), 0, ((int) (actualToScaledFactor - height)) / 2, width, height);
                            }
                            Bitmap tempBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                            float actualToScaledFactor = scaleFactor * height;
                            return Bitmap.createBitmap(Bitmap.createScaledBitmap(tempBitmap, (int) actualToScaledFactor, height, false), ((int) (actualToScaledFactor - width)) / 2, 0, width, height);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private boolean isWholeNumber(double value) {
        // Subtracts the truncated value. For example, 1533/7=219.0 gives true and 1536/7≈219.43
        // gives false.
        return value - (int) value == 0.0d;
    }

    /**
     * Reads one setting from each "_"-separated part of the name, with any extension cut at the
     * first ".". Parts are checked in this if-else order, and a later part of the same kind
     * replaces an earlier one. Motion starts as STATIC, and unknown parts are ignored.
     */
    private ParticleConfig parseSprite(String name, int width, int height) {
        ParticleConfig config = new ParticleConfig();
        config.setName(name);
        config.setMotion(MotionType.STATIC);
        String[] values = name.split("_");
        // Speeds scale with the larger screen side, so portrait and landscape give the same speed
        // for the same tag.
        int gravityAdjustment = width > height ? width : height;
        for (String tag : values) {
            if (tag.contains(".")) {
                tag = tag.split("\\.")[0];
            }
            if (tag.endsWith("fr")) {
                // "12fr" splits at the first letter, leaving "12". A tag with no leading digits
                // makes Integer.parseInt throw NumberFormatException.
                config.setFrameCount(Integer.parseInt(tag.split("[a-z]")[0]));
            } else if (tag.endsWith("pr")) {
                // A tag such as "10pr" makes the sprite strip 10% of backgroundHeight tall in the
                // loaders above.
                config.setPercent(Integer.parseInt(tag.split("[a-z]")[0]));
            } else if (tag.endsWith("pos")) {
                // A tag like "10pos20pos" splits into "10" and "20", giving anchor (10, 20). A
                // leading "n" on a coordinate makes it negative, so "n10pos5pos" gives (-10, 5).
                String[] coords = tag.split("pos");
                int x = coords[0].startsWith("n") ? Integer.parseInt(coords[0].replaceFirst("n", "-")) : Integer.parseInt(coords[0]);
                int y = coords[1].startsWith("n") ? Integer.parseInt(coords[1].replaceFirst("n", "-")) : Integer.parseInt(coords[1]);
                config.setAnchor(new Point(x, y));
            } else if (tag.equals("tr")) {
                config.setTransparent(true);
            } else if (tag.equals("sin")) {
                config.setSinusoidal(true);
            } else if (tag.endsWith("ms")) {
                // A tag such as "80ms" sets the frame delay to 80. Because the endsWith tests come
                // in order, any tag ending in "fr" or "pr" has already been taken before this
                // check.
                config.setFrameDelay(Integer.parseInt(tag.split("[a-z]")[0]));
            } else if (tag.endsWith("left")) {
                // Edge tags set fixed anchors of ±50 on one axis. They replace a "pos" anchor from
                // an earlier part, and a later "pos" part replaces them.
                config.setAnchor(new Point(-50, 0));
            } else if (tag.endsWith("right")) {
                config.setAnchor(new Point(50, 0));
            } else if (tag.endsWith("top")) {
                config.setAnchor(new Point(0, -50));
            } else if (tag.endsWith("bottom")) {
                config.setAnchor(new Point(0, 50));
            } else if (tag.endsWith("gr")) {
                int gravityPercent;
                float gravityScaled;
                // Any "n" makes the speed negative. The digits must come first, as in "5ngr",
                // which gives -9 on a 1920-pixel side; with "n5gr" the first piece of the split is
                // empty and parseInt throws.
                if (tag.contains("n")) {
                    gravityPercent = Integer.parseInt(tag.split("[a-z]")[0]);
                    if (gravityPercent == 0) {
                        config.setVerticalSpeed(0);
                    } else {
                        gravityScaled = (((float) gravityAdjustment) * ((float) gravityPercent)) / 1000.0f;
                        if (gravityScaled < 1.0f) {
                            config.setVerticalSpeed(-1);
                        } else {
                            config.setVerticalSpeed(-((int) gravityScaled));
                        }
                    }
                } else {
                    gravityPercent = Integer.parseInt(tag.split("[a-z]")[0]);
                    if (gravityPercent == 0) {
                        config.setVerticalSpeed(0);
                    } else {
                        gravityScaled = (((float) gravityAdjustment) * ((float) gravityPercent)) / 1000.0f;
                        if (gravityScaled < 1.0f) {
                            config.setVerticalSpeed(1);
                        } else {
                            config.setVerticalSpeed((int) (gravityScaled));
                        }
                    }
                }
            } else if (tag.endsWith("wd")) {
                // Wind follows the same rules as gravity but sets horizontal speed: "3wd" on a
                // 1920 side gives 5, and "3nwd" gives -5.
                if (tag.contains("n")) {
                    int windPercent = Integer.parseInt(tag.split("[a-z]")[0]);
                    if (windPercent == 0) {
                        config.setHorizontalSpeed(0);
                    } else {
                        float windScaled = (((float) gravityAdjustment) * ((float) windPercent)) / 1000.0f;
                        if (windScaled < 1.0f) {
                            config.setHorizontalSpeed(-1);
                        } else {
                            config.setHorizontalSpeed(-((int) windScaled));
                        }
                    }
                } else {
                    int windPercent = Integer.parseInt(tag.split("[a-z]")[0]);
                    if (windPercent == 0) {
                        config.setHorizontalSpeed(0);
                    } else {
                        float windScaled = (((float) gravityAdjustment) * ((float) windPercent)) / 1000.0f;
                        if (windScaled < 1.0f) {
                            config.setHorizontalSpeed(1);
                        } else {
                            config.setHorizontalSpeed((int) windScaled);
                        }
                    }
                }
            } else if (tag.equals("firefly")) {
                config.setMotion(MotionType.FIREFLY);
            } else if (tag.equals("star")) {
                config.setMotion(MotionType.STAR);
            } else if (tag.equals("butterfly")) {
                config.setMotion(MotionType.BUTTERFLY);
            } else if (tag.equals("bubble")) {
                config.setMotion(MotionType.BUBBLE);
            } else if (tag.equals("leaf")) {
                config.setMotion(MotionType.LEAF);
            } else if (tag.equals("cloud")) {
                config.setMotion(MotionType.CLOUD);
            } else if (tag.equals("fish")) {
                config.setMotion(MotionType.FISH);
            } else if (tag.equals("bird")) {
                config.setMotion(MotionType.BIRD);
            } else if (tag.equals("diamond")) {
                config.setMotion(MotionType.DIAMOND);
            } else if (tag.equals("flower")) {
                config.setMotion(MotionType.FLOWER);
            } else if (tag.equals("heart")) {
                config.setMotion(MotionType.HEART);
            } else if (tag.equals("snow")) {
                config.setMotion(MotionType.SNOW);
            } else if (tag.equals("coffee")) {
                config.setMotion(MotionType.COFFEE);
            } else if (tag.equals("nut")) {
                config.setMotion(MotionType.NUT);
            } else if (tag.equals("rain")) {
                config.setMotion(MotionType.RAIN);
            } else if (tag.equals("snowfall")) {
                config.setMotion(MotionType.SNOWFALL);
            } else if (tag.equals("pumpkin")) {
                config.setMotion(MotionType.PUMPKIN);
            } else if (tag.equals("spider")) {
                config.setMotion(MotionType.SPIDER);
            } else if (tag.equals("bat")) {
                config.setMotion(MotionType.BAT);
            } else if (tag.equals("meteor")) {
                config.setMotion(MotionType.METEOR);
            } else if (tag.equals("static")) {
                config.setMotion(MotionType.STATIC);
            } else if (tag.equals("rotate")) {
                // Animation keywords are tracked apart from motion, so a name can combine one of
                // each, such as "leaf" and "rotate".
                config.setAnimation(AnimationType.ROTATE);
            } else if (tag.equals("pendulum")) {
                config.setAnimation(AnimationType.PENDULUM);
            } else if (tag.equals("scale")) {
                config.setAnimation(AnimationType.SCALE);
            } else if (tag.equals("press")) {
                config.setAnimation(AnimationType.PRESS);
            } else if (tag.equals("firework")) {
                config.setAnimation(AnimationType.FIREWORK);
            } else if (tag.equals("stamp")) {
                config.setAnimation(AnimationType.STAMP);
            }
        }
        return config;
    }

    private void playSoundData(final Context context, final byte[] data) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // "volumeLevel" runs from 0 to 100 and becomes a 0 to 1 player volume. The default 50
        // gives 0.5 on both channels.
        final float volume = preferences.getInt("volumeLevel", 50) / 100.0f;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // MediaPlayer is given a file path, so the bytes are first written to a
                    // temporary file in the app's cache directory on a background thread.
                    File tempMp3 = File.createTempFile("TCL", "mp3", context.getCacheDir());
                    try (FileOutputStream fos = new FileOutputStream(tempMp3)) {
                        fos.write(data);
                    }
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(tempMp3.getPath());
                    // The player has the file open now, so the cache keeps no copy.
                    tempMp3.delete();
                    mediaPlayer.setVolume(volume, volume);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    // The listener is attached after start. Only completion, or stopSound, clears
                    // soundPlaying.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            soundPlaying = false;
                        }
                    });
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Removes the registration made in the constructor.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Shows the background preloaded by BackgroundLoadTask and starts loading the next one. The
     * index starts at 2 because entries 0 and 1 are already shown and preloaded; past the end of
     * the list (two backgrounds, or a shorter list after a rotation) it goes back to 0.
     */
    public void nextBackground() {
        background = pendingBackground;
        if (backgroundIndex >= backgroundNames.size()) {
            backgroundIndex = 0;
        }
        new BackgroundLoadTask().execute(backgroundNames.get(backgroundIndex));
        backgroundIndex++;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Duplicates are dropped, so a key changed several times appears once, in the position of
        // its first change.
        if (!changedPreferences.contains(key)) {
            changedPreferences.add(key);
        }
    }

    /**
     * Returns false without playing when sound is switched off, a sound is already marked as
     * playing, or no sounds were loaded. Otherwise it releases the current player and starts the
     * requested sound asynchronously.
     */
    public boolean playSound(Context context) {
        if (!preferences.getBoolean("volumeLevelEnabled", true)) {
            return false;
        }
        if (soundPlaying) {
            return false;
        }

        if (soundData == null || soundData.size() == 0) {
            return false;
        }

        stopSound();
        // "-1" means a random sound. Any other value is parsed as an index into soundData, so "2"
        // plays the third loaded sound.
        if (!preferences.getString("sounds", "-1").equals("-1")) {
            playSoundData(context, soundData.get(Integer.parseInt(preferences.getString("sounds", "-1"))));
        } else {
            playSoundData(context, soundData.get(random.nextInt(soundData.size())));
        }
        // Set before the asynchronous playback starts, so a second call made right away returns
        // false.
        soundPlaying = true;
        return true;
    }

    /**
     * Applies each queued key in list order, with ready false for the duration. A call that
     * arrives while another is running returns at once and applies nothing.
     */
    public void applyPreferenceChanges(ArrayList<String> changedKeys) {
        if (updating) {
            return;
        }
        this.ready = false;
        updating = true;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Recomputed first because the listBackground branch below depends on it.
        galleryMode = this.preferences.getString("listBackground", hasClockBackground ? this.backgroundNames.get(0) : "gallery").equals("gallery");
        for (String key : changedKeys) {
            Bitmap bitmap = null;
            if (key.equals("listBackground")) {
                // Only the single-background mode reloads here. Layered backgrounds are not
                // reloaded for a new listBackground value, but setName is updated either way.
                if (backgrounds.size() == 0) {
                    if (!galleryMode) {
                        background = loadBackground(context, this.preferences.getString("listBackground", this.backgroundNames.get(0)), this.screenWidth, this.screenHeight);
                    } else {
                        background = loadBackground(context, this.backgroundNames.get(0), this.screenWidth, this.screenHeight);
                        new BackgroundLoadTask().execute(this.backgroundNames.get(1));
                    }
                }
                setName = "set1";
                String[] decodedSetNames = DesCipher.decrypt(preferences.getString("listBackground", this.backgroundNames.get(0))).split("_");
                for (String part : decodedSetNames) {
                    if (part.startsWith("set")) {
                        if (part.contains(".")) {
                            part = part.substring(0, part.indexOf("."));
                        }
                        this.setName = part;
                    }
                }
            } else {
                int i;
                String fileName;
                // Removes every "_object" particle, then loads the first sprite asset for the
                // current orientation whose readable name contains the new object. "none" only
                // removes. On a square screen no asset passes the orientation test, so nothing is
                // added.
                if (key.equals("object")) {
                    String objectName = this.preferences.getString(key, "object1");
                    for (i = this.renderables.size() - 1; i >= 0; i--) {
                        if (this.renderables.get(i).getConfig().getName().contains("_object")) {
                            this.renderables.remove(i);
                        }
                    }
                    if (!objectName.equals("none")) {
                        for (i = 0; i < this.assetNames.length; i++) {
                            fileName = DesCipher.decrypt(this.assetNames[i]);
                            if ((fileName.startsWith("sprite_")) && (fileName.contains(objectName)) && (((this.screenWidth < this.screenHeight) && ((!fileName.contains("_hor")) && (!fileName.contains("_landscape")))) || ((this.screenWidth > this.screenHeight) && ((!fileName.contains("_vert")) && (!fileName.contains("_portrait")))))) {
                                try {
                                    byte[] bitmapData = DesCipher.decryptStream(context.getAssets().open(this.assetNames[i]));
                                    this.currentStream = new ByteArrayInputStream(bitmapData);
                                    ParticleConfig spriteConfig = parseSprite(fileName, this.screenWidth, this.screenHeight);

                                    spriteConfig.setName(fileName);
                                    BitmapFactory.decodeStream(this.currentStream, null, this.decodeOptions);
                                    int percent = spriteConfig.getPercent();
                                    for (int k = 0; k <= 100; k++) {
                                        // Same even-split width search as in the constructor, with
                                        // the strip height as percent% of backgroundHeight.
                                        if (isWholeNumber((double) (((this.backgroundHeight * percent) / 100) * this.decodeOptions.outWidth / this.decodeOptions.outHeight - k) / spriteConfig.getFrameCount())) {
                                            try {
                                                bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), ((((this.backgroundHeight * percent) / 100) * this.decodeOptions.outWidth) / this.decodeOptions.outHeight) - k, (this.backgroundHeight * percent) / 100, true);
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                            // Inserted at a random position in the draw list,
                                            // the end included.
                                            int position = random.nextInt(renderables.size() + 1);
                                            this.renderables.add(position, new Particle(context, position, bitmap, spriteConfig, this.screenWidth, this.screenHeight, this.screenWidth, this.screenHeight));
                                            break;
                                        }
                                    }
                                    this.currentStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                } else if (key.equals("layer")) {
                    // Same steps as for "object", applied to "_layer" sprites. The new particle is
                    // appended at the end, and its id is its own index because both size()
                    // arguments are read before the add.
                    String layerName = this.preferences.getString(key, "layer1");
                    for (i = this.renderables.size() - 1; i >= 0; i--) {
                        if (this.renderables.get(i).getConfig().getName().contains("_layer")) {
                            this.renderables.remove(i);
                        }
                    }
                    if (!layerName.equals("none")) {
                        for (i = 0; i < this.assetNames.length; i++) {
                            fileName = DesCipher.decrypt(this.assetNames[i]);
                            if ((fileName.startsWith("sprite_")) && (fileName.contains(layerName)) && (((this.screenWidth < this.screenHeight) && ((!fileName.contains("_hor")) && (!fileName.contains("_landscape")))) || ((this.screenWidth > this.screenHeight) && ((!fileName.contains("_vert")) && (!fileName.contains("_portrait")))))) {
                                try {
                                    byte[] bitmapData = DesCipher.decryptStream(context.getAssets().open(this.assetNames[i]));
                                    this.currentStream = new ByteArrayInputStream(bitmapData);
                                    ParticleConfig spriteConfig = parseSprite(fileName, this.screenWidth, this.screenHeight);
                                    spriteConfig.setName(fileName);
                                    BitmapFactory.decodeStream(this.currentStream, null, this.decodeOptions);
                                    int percent = spriteConfig.getPercent();
                                    for (int k = 0; k <= 100; k++) {
                                        if (isWholeNumber((double) (((this.backgroundHeight * percent) / 100) * this.decodeOptions.outWidth / this.decodeOptions.outHeight - k) / spriteConfig.getFrameCount())) {
                                            try {
                                                bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), ((((this.backgroundHeight * percent) / 100) * this.decodeOptions.outWidth) / this.decodeOptions.outHeight) - k, (this.backgroundHeight * percent) / 100, true);
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                            this.renderables.add(this.renderables.size(), new Particle(context, this.renderables.size(), bitmap, spriteConfig, this.screenWidth, this.screenHeight, this.screenWidth, this.screenHeight));
                                            break;
                                        }
                                    }
                                    this.currentStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                } else if (key.equals("effect")) {
                    // Recycles the old fog and overlay bitmaps and clears every effect flag. It
                    // then removes all particles of effect-bound sprites before setting up the new
                    // effect, so only one effect's particles exist at a time.
                    this.effect = this.preferences.getString("effect", "none");
                    if (this.fogBitmap != null) {
                        this.fogBitmap.recycle();
                    }
                    this.fogEnabled = false;
                    if (this.overlayBitmap != null) {
                        this.overlayBitmap.recycle();
                    }
                    this.overlayEnabled = false;
                    this.sparksEnabled = false;
                    this.fireworksEnabled = false;
                    this.stampsEnabled = false;
                    this.glassEnabled = false;
                    this.effectActive = false;
                    for (int m = this.renderables.size() - 1; m >= 0; m--) {
                        if ((this.renderables.get(m).getConfig().getName().contains("_random")) || (this.renderables.get(m).getConfig().getName().contains("_drops")) || (this.renderables.get(m).getConfig().getName().contains("_rain")) || (this.renderables.get(m).getConfig().getName().contains("_snowfall"))) {
                            this.renderables.remove(m);
                        }
                    }
                    if (this.effect.equals("fog_enabled")) {
                        this.fogEnabled = true;
                        this.fogBitmap = loadFogBitmap(this.context, this.backgroundWidth, this.backgroundHeight);
                    } else if (this.effect.equals("web_enabled")) {
                        this.overlayEnabled = true;
                        this.overlayBitmap = loadOverlayBitmap(this.context, "web_", null, this.screenWidth, this.screenHeight);
                    } else if (this.effect.equals("overlay_enabled")) {
                        this.overlayEnabled = true;
                        this.overlayBitmap = loadOverlayBitmap(this.context, "overlay_", null, this.screenWidth, this.screenHeight);
                    } else if (this.effect.equals("sparks_enabled")) {
                        this.sparksEnabled = true;
                    } else if (this.effect.equals("fireworks_enabled")) {
                        this.fireworksEnabled = true;
                    } else if (this.effect.equals("stamps_enabled")) {
                        this.stampsEnabled = true;
                    } else if ((this.effect.equals("misted_glass")) || (this.effect.equals("drops_on_glass")) || (this.effect.equals("frozen_glass")) || (this.effect.equals("crash_glass")) || (this.effect.equals("bullet_holes"))) {
                        this.glassEnabled = true;
                        this.overlayBitmap = loadOverlayBitmap(this.context, this.effect, null, this.screenWidth, this.screenHeight);
                        // Unlike the constructor, these branches use fixed counts rather than
                        // count preferences: 10 particles per "_drops" sprite, 80 per "_random"
                        // sprite and 100 per rain or snowfall sprite. Each particle's id is its
                        // map's index in spriteImageMaps.
                        if (this.effect.equals("drops_on_glass")) {
                            for (LinkedHashMap<String, Bitmap> spriteMap : this.spriteImageMaps) {
                                for (String spriteName : spriteMap.keySet()) {
                                    if (spriteName.startsWith("sprite_")) {
                                        if (spriteName.contains("_drops")) {
                                            ParticleConfig spriteConfig = parseSprite(spriteName, this.screenWidth, this.screenHeight);
                                            for (int n = 0; n < 10; n++) {
                                                this.renderables.add(new Particle(this.context, this.spriteImageMaps.indexOf(spriteMap), spriteMap.get(spriteName), spriteConfig, this.screenWidth, this.screenHeight, this.screenWidth, this.screenHeight));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (this.effect.equals("random_enabled")) {
                        for (LinkedHashMap<String, Bitmap> spriteMap : this.spriteImageMaps) {
                            for (String spriteName : spriteMap.keySet()) {
                                if (spriteName.startsWith("sprite_")) {
                                    if (spriteName.contains("_random")) {
                                        ParticleConfig spriteConfig = parseSprite(spriteName, this.screenWidth, this.screenHeight);
                                        for (int n = 0; n < 80; n++) {
                                            this.renderables.add(new Particle(this.context, this.spriteImageMaps.indexOf(spriteMap), spriteMap.get(spriteName), spriteConfig, this.screenWidth, this.screenHeight, this.screenWidth, this.screenHeight));
                                        }
                                    }
                                }
                            }
                        }
                    } else if (this.effect.equals("rain_enabled")) {
                        for (LinkedHashMap<String, Bitmap> spriteMap : this.spriteImageMaps) {
                            for (String spriteName : spriteMap.keySet()) {
                                if (spriteName.startsWith("sprite_")) {
                                    if (spriteName.contains("_rain")) {
                                        ParticleConfig spriteConfig = parseSprite(spriteName, this.screenWidth, this.screenHeight);
                                        for (int n = 0; n < 100; n++) {
                                            this.renderables.add(new Particle(this.context, this.spriteImageMaps.indexOf(spriteMap), spriteMap.get(spriteName), spriteConfig, this.screenWidth, this.screenHeight, this.screenWidth, this.screenHeight));
                                        }
                                    }
                                }
                            }
                        }
                    } else if (this.effect.equals("snowfall_enabled")) {
                        for (LinkedHashMap<String, Bitmap> spriteMap : this.spriteImageMaps) {
                            for (String spriteName : spriteMap.keySet()) {
                                if (spriteName.startsWith("sprite_")) {
                                    if (spriteName.contains("_snowfall")) {
                                        ParticleConfig spriteConfig = parseSprite(spriteName, this.screenWidth, this.screenHeight);
                                        for (int n = 0; n < 100; n++) {
                                            this.renderables.add(new Particle(this.context, this.spriteImageMaps.indexOf(spriteMap), spriteMap.get(spriteName), spriteConfig, this.screenWidth, this.screenHeight, this.screenWidth, this.screenHeight));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (key.contains("sprite_")) {
                    // The key is either "<sprite>Enabled", a toggle, or "<sprite>", a count. Both
                    // reduce to the sprite name here.
                    String name = key.split("Enabled")[0];
                    ParticleConfig spriteConfig = parseSprite(name, this.screenWidth, this.screenHeight);
                    int index = 0;
                    int j = 0;
                    // index is the 1-based position of the name among sprite_ assets in sorted
                    // order. With sprite_a, sprite_b and sprite_c, sprite_b gives 2. A name that
                    // is not found gives the total number of sprite_ assets.
                    for (String assetName : this.normalizedAssetNames) {
                        if (assetName.startsWith("sprite_")) {
                            index++;
                            if (assetName.equals(name)) {
                                break;
                            }
                        }
                    }

                    // Takes the bitmap loaded for this name, which stays null if the sprite was
                    // never loaded.
                    for (LinkedHashMap<String, Bitmap> spriteMap : this.spriteImageMaps) {
                        for (String spriteName : spriteMap.keySet()) {
                            if (spriteName.equals(name)) {
                                bitmap = spriteMap.get(spriteName);
                            }
                        }
                        if (bitmap != null) {
                            break;
                        }
                    }
                    if (key.contains("Enabled")) {
                        // Turning a sprite on appends count particles, default 7, without removing
                        // any already present. Turning it off removes every particle with that
                        // name.
                        if (this.preferences.getBoolean(key, true)) {
                            int count = this.preferences.getInt(name, 7);
                            if (this.backgrounds.size() == 0) {
                                for (j = 0; j < count; j++) {
                                    this.renderables.add(new Particle(this.context, index, bitmap, spriteConfig, this.screenWidth, this.screenHeight, this.background.getWidth(), 0));
                                }
                            } else {
                                for (j = 0; j < count; j++) {
                                    this.renderables.add(new Particle(this.context, index, bitmap, spriteConfig, this.screenWidth, this.screenHeight, this.backgroundWidth, 0));
                                }
                            }
                        } else {
                            for (j = this.renderables.size() - 1; j >= 0; j--) {
                                if (this.renderables.get(j).getConfig().getName().equals(name)) {
                                    this.renderables.remove(this.renderables.get(j));
                                }
                            }
                        }
                    } else {
                        // A count change removes all particles of this sprite, then adds the new
                        // count back.
                        for (j = this.renderables.size() - 1; j >= 0; j--) {
                            if (this.renderables.get(j).getConfig().getName().equals(name)) {
                                this.renderables.remove(this.renderables.get(j));
                            }
                        }
                        int count = this.preferences.getInt(name, 7);
                        if (this.backgrounds.size() == 0) {
                            for (j = 0; j < count; j++) {
                                this.renderables.add(new Particle(this.context, index, bitmap, spriteConfig, this.screenWidth, this.screenHeight, this.background.getWidth(), 0));
                            }
                        } else {
                            for (j = 0; j < count; j++) {
                                this.renderables.add(new Particle(this.context, index, bitmap, spriteConfig, this.screenWidth, this.screenHeight, this.backgroundWidth, 0));
                            }
                        }
                    }
                }
            }
        }
        this.updating = false;
        this.ready = true;
    }

    /**
     * Releases the player even when it is idle, so it cannot be reused after this. An
     * IllegalStateException from the player is printed and ignored, and soundPlaying is cleared
     * either way.
     */
    public boolean stopSound() {
        if (this.mediaPlayer == null) {
            return false;
        }
        try {
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        this.soundPlaying = false;
        return true;
    }

    /**
     * Rebuilds for a new screen size. It re-picks the background list, reloads layered
     * backgrounds, or the single one, for the new orientation, recentres through horizontalOffset
     * and repositions every particle. Sprite and frame bitmaps keep the sizes they were given at
     * construction.
     */
    public void onSizeChanged(int width, int height) {
        this.ready = false;
        this.screenWidth = width;
        this.screenHeight = height;
        if (this.portraitNames.size() == 0) {
            this.backgroundNames = this.landscapeNames;
        } else if (this.landscapeNames.size() == 0) {
            this.backgroundNames = this.portraitNames;
        } else if (this.screenWidth < this.screenHeight) {
            this.backgroundNames = this.portraitNames;
        } else {
            this.backgroundNames = this.landscapeNames;
        }

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        if (hasClockBackground) {
            galleryMode = this.preferences.getString("listBackground", this.backgroundNames.get(0)).equals("gallery");
        } else {
            galleryMode = this.preferences.getString("listBackground", "gallery").equals("gallery");
        }
        if (this.backgrounds != null) {
            // Cleared so the first layer loaded in the new orientation sets backgroundWidth and
            // backgroundHeight through the size()==1 checks.
            this.backgrounds.clear();
        }
        float screenFactor = (float) this.screenWidth / this.screenHeight;
        try {
            for (int i = 0; i < this.assetNames.length; i++) {
                // Same orientation test and scaling rules as the constructor. A square screen
                // again loads no layered background.
                if ((this.normalizedAssetNames[i].contains("background")) && ((this.screenWidth < this.screenHeight) &&
                        (!this.normalizedAssetNames[i].contains("_hor")) &&
                        (!this.normalizedAssetNames[i].contains("_landscape")) || (this.screenWidth > this.screenHeight) &&
                        (!this.normalizedAssetNames[i].contains("_vert")) && (!this.normalizedAssetNames[i].contains("_portrait")))) {
                    byte[] bitmapData = DesCipher.decryptStream(this.context.getAssets().open(this.assetNames[i]));
                    this.currentStream = new ByteArrayInputStream(bitmapData);
                    if (this.normalizedAssetNames[i].contains("blankstub")) {
                        this.backgrounds.put(this.normalizedAssetNames[i], BitmapFactory.decodeStream(this.currentStream, null, null));
                    } else {
                        BitmapFactory.decodeStream(this.currentStream, null, this.decodeOptions);
                        float scaleFactor = (float) this.decodeOptions.outWidth / this.decodeOptions.outHeight;
                        try {
                            if (screenFactor > scaleFactor) {
                                this.backgrounds.put(this.normalizedAssetNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), this.screenWidth, (int) (this.screenWidth / scaleFactor), true));
                                if (this.backgrounds.size() == 1) {
                                    this.backgroundWidth = this.screenWidth;
                                    this.backgroundHeight = (int) (this.screenWidth / scaleFactor);
                                }
                            } else {
                                if ((this.normalizedAssetNames[i].contains("_top")) || (this.normalizedAssetNames[i].contains("_bottom"))) {
                                    this.backgrounds.put(this.normalizedAssetNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), this.screenWidth, (int) (this.screenWidth / scaleFactor), true));
                                } else {
                                    this.backgrounds.put(this.normalizedAssetNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), (int) (this.screenHeight * scaleFactor), this.screenHeight, true));
                                }
                                if (this.backgrounds.size() == 1) {
                                    this.backgroundWidth = (int) (this.screenHeight * scaleFactor);
                                    this.backgroundHeight = this.screenHeight;
                                }
                            }
                        } catch (OutOfMemoryError outOfMemError) {
                            try {
                                if (screenFactor > scaleFactor) {
                                    this.backgrounds.put(this.normalizedAssetNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), this.screenWidth, (int) (this.screenWidth / scaleFactor), false));
                                    if (this.backgrounds.size() == 1) {
                                        this.backgroundWidth = this.screenWidth;
                                        this.backgroundHeight = (int) (this.screenWidth / scaleFactor);
                                    }
                                } else {
                                    if ((this.normalizedAssetNames[i].contains("_top")) || (this.normalizedAssetNames[i].contains("_bottom"))) {
                                        this.backgrounds.put(this.normalizedAssetNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), this.screenWidth, (int) (this.screenWidth / scaleFactor), false));
                                    } else {
                                        this.backgrounds.put(this.normalizedAssetNames[i], Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length), (int) (this.screenHeight * scaleFactor), this.screenHeight, false));
                                    }
                                    if (this.backgrounds.size() == 1) {
                                        this.backgroundWidth = (int) (this.screenHeight * scaleFactor);
                                        this.backgroundHeight = this.screenHeight;
                                    }
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }

                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        this.currentStream.close();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (this.backgrounds.size() == 0) {
            if (!this.galleryMode) {
                this.background = loadBackground(this.context, this.preferences.getString("listBackground", this.backgroundNames.get(0)), this.screenWidth, this.screenHeight);
            } else {
                this.background = loadBackground(this.context, this.backgroundNames.get(0), this.screenWidth, this.screenHeight);
                new BackgroundLoadTask().execute(this.backgroundNames.get(1));
            }
            // In single-background mode the frame is the background's width and the screen height.
            this.backgroundWidth = this.background.getWidth();
            this.backgroundHeight = this.screenHeight;
            // Centres a wider background. A 3840-wide background on a 1080-wide screen gives an
            // offset of (3840-1080)/2=1380.
            this.horizontalOffset = (this.background.getWidth() - this.screenWidth) / 2;
        } else {
            this.horizontalOffset = (this.backgroundWidth - this.screenWidth) / 2;
        }
        // Particles are moved to fit the new frame rather than created again, so their count and
        // order stay the same.
        for (Particle particle : this.renderables) {
            particle.reposition(this.screenWidth, this.screenHeight, this.backgroundWidth, this.backgroundHeight);
        }
        this.ready = true;
    }

    /**
     * Loads one background by name off the main thread into pendingBackground, which
     * nextBackground later shows. loadBackground uses its own options and stream, so the task
     * never touches the shared decodeOptions or currentStream.
     */
    private class BackgroundLoadTask extends AsyncTask<String, String, Void> {
        @Override
        protected Void doInBackground(String... names) {
            pendingBackground = loadBackground(context, names[0], screenWidth, screenHeight);
            return null;
        }
    }
}
