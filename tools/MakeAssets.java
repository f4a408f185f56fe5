/*
 * Builds every art and sound asset the app loads. The launcher icon is written as a plain PNG;
 * backgrounds, sprite strips, full-screen layers and two WAV tones are first built in memory and
 * then written enciphered into src/main/assets under enciphered names. Images all go through
 * image(), which draws each frame of a strip side by side. Bytes on disk and file names both come
 * from DES, so the app's DesCipher must be on the class path when this runs.
 */
import app.effects.DesCipher;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.imageio.ImageIO;

/**
 * Makes the placeholder art: src/main/res/drawable/launcher.png, and the enciphered assets in
 * src/main/assets, each named DesCipher.encrypt(plain name) and enciphered with the same cipher.
 * Run from the project folder after a build: java -cp target/classes tools/MakeAssets.java
 */
public class MakeAssets {
    /**
     * Relative to the working folder, which is why the tool must be run from the project folder.
     */
    static final Path ASSETS = Path.of("src/main/assets");

    public static void main(String[] args) throws Exception {
        Files.createDirectories(ASSETS);
        // The icon is the only output left unenciphered; it goes into the drawable resources.
        ImageIO.write(image(96, 96, 1, (g, w) -> g.fillOval(8, 8, 80, 80), new Color(0xDAA520)),
                "png", new File("src/main/res/drawable/launcher.png"));

        // Each background is a single 180 by 320 frame filled with one colour.
        fill("ground_meadow_vert_set1.png", new Color(0x3C8D2F));
        fill("ground_park_vert_set1.png", new Color(0x2F6DB5));
        fill("ground_sunset_vert_set2.png", new Color(0xD9682B));

        // The dog: two frames, the second a little lower, as if it breathed.
        sprite("sprite_dog_vert_0pos25pos_40pr_2fr_500ms_press.png", 60, 60, 2, new Color(0xDAA520),
                (g, f) -> g.fillOval(4, 8 + 4 * f, 52, 48 - 4 * f));
        // Wings open and close over four frames.
        sprite("sprite_butterfly_tr_4fr_6pr_3gr_2wd_120ms.png", 40, 40, 4, new Color(0xD02090),
                (g, f) -> g.fillPolygon(diamond(20, 20, 6 + 4 * (f % 2 == 0 ? f : 4 - f), 18)));
        // Each frame narrows by 4 pixels while its x moves right by 2, so the leaf keeps its
        // centre at x 15: 3 + 12, 5 + 10, 7 + 8.
        sprite("sprite_leaf_tr_3fr_5pr_2gr_1wd_200ms_rotate.png", 30, 30, 3, new Color(0x8B4513),
                (g, f) -> g.fillOval(3 + 2 * f, 6, 24 - 4 * f, 18));
        // A 4 pixel bar offset by 1 sits centred in the 6 pixel wide frame.
        sprite("sprite_rain_tr_1fr_4pr_25gr_3wd.png", 6, 40, 1, new Color(0xADD8E6),
                (g, f) -> g.fillRect(1, 0, 4, 40));
        sprite("sprite_snowfall_tr_1fr_2pr_3gr.png", 20, 20, 1, Color.WHITE,
                (g, f) -> g.fillOval(0, 0, 20, 20));
        sprite("sprite_star_random_tr_2fr_3pr_2gr_1wd_300ms.png", 20, 20, 2, new Color(0xFFD700),
                (g, f) -> g.fillPolygon(diamond(10, 10, 10 - 4 * f, 10)));
        sprite("sprite_drops_tr_1fr_3pr_1gr.png", 16, 20, 1, new Color(0x4682B4),
                (g, f) -> g.fillOval(0, 0, 16, 20));
        // The second frame insets the oval by 2 on each side, from 20 to 16 pixels.
        sprite("spark_2fr_5pr.png", 20, 20, 2, new Color(0xFFFF66),
                (g, f) -> g.fillOval(2 * f, 2 * f, 20 - 4 * f, 20 - 4 * f));
        // The burst keeps its centre at 15 while growing: 6 + 9 in the first frame, 0 + 15 in the
        // second.
        sprite("firework_2fr_8pr.png", 30, 30, 2, new Color(0xFF3030),
                (g, f) -> g.fillOval(6 - 6 * f, 6 - 6 * f, 18 + 12 * f, 18 + 12 * f));
        sprite("stamp_paw_12pr.png", 40, 40, 1, new Color(0x6B3E26),
                (g, f) -> g.fillOval(0, 0, 40, 40));

        // Effects laid over the whole scene.
        layer("fog_1.png", new Color(200, 200, 200, 150), (g, w) -> g.fillRect(0, 160, 180, 160));
        // Layers use the same 180 by 320 frame as the backgrounds; this one covers only a small
        // circle.
        layer("overlay_flower.png", new Color(0xFF69B4), (g, w) -> g.fillOval(110, 10, 60, 60));
        // A right triangle with 90 pixel legs in the top left corner.
        layer("web_corner_vert.png", new Color(240, 240, 240, 200),
                (g, w) -> g.fillPolygon(new int[]{0, 90, 0}, new int[]{0, 0, 90}, 3));
        layer("drops_on_glass_vert.png", new Color(70, 130, 180, 70), (g, w) -> g.fillRect(0, 0, 180, 320));
        layer("frozen_glass_vert.png", new Color(255, 255, 255, 110), (g, w) -> g.fillRect(0, 0, 180, 320));

        // The two sounds differ only in pitch.
        write("sound_bark.wav", tone(440));
        write("sound_whine.wav", tone(660));
    }

    /**
     * The points run left, top, right, bottom around the centre (x, y).
     */
    static Polygon diamond(int x, int y, int halfWidth, int halfHeight) {
        return new Polygon(new int[]{x - halfWidth, x, x + halfWidth, x},
                new int[]{y, y - halfHeight, y, y + halfHeight}, 4);
    }

    /** A strip of frames side by side; draw gets each frame's index with the origin on it. */
    static BufferedImage image(int width, int height, int frames, BiConsumer<Graphics2D, Integer> draw, Color color) {
        // One strip holds every frame, so its width is width * frames: four 40 pixel frames make
        // 160.
        BufferedImage image = new BufferedImage(width * frames, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        for (int f = 0; f < frames; f++) {
            // The shift is undone after each frame so that the next shift starts from the strip's
            // origin.
            g.translate(f * width, 0);
            draw.accept(g, f);
            g.translate(-f * width, 0);
        }
        // Releases the Graphics2D once every frame has been drawn.
        g.dispose();
        return image;
    }

    /**
     * A full-frame rectangle in one colour.
     */
    static void fill(String name, Color color) throws Exception {
        layer(name, color, (g, w) -> g.fillRect(0, 0, 180, 320));
    }

    static void layer(String name, Color color, BiConsumer<Graphics2D, Integer> draw) throws Exception {
        // Layers are a single frame, so draw always gets index 0.
        writeImage(name, image(180, 320, 1, draw, color));
    }

    static void sprite(String name, int width, int height, int frames, Color color,
                       BiConsumer<Graphics2D, Integer> draw) throws Exception {
        writeImage(name, image(width, height, frames, draw, color));
    }

    static void writeImage(String name, BufferedImage image) throws Exception {
        // PNG bytes are built in memory, because write has to encipher them before they reach
        // disk.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        write(name, out.toByteArray());
    }

    /** A 0.3 s sine tone as 8 kHz, 8-bit mono WAV. */
    static byte[] tone(int hertz) {
        // 0.3 s at 8000 samples per second is 2400 one-byte samples.
        int samples = 2400;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        // RIFF size is the file length less 8: 36 header bytes after that field plus the data, 36
        // + 2400 = 2436.
        out.writeBytes(le(36 + samples, 4));
        out.writeBytes("WAVEfmt ".getBytes());
        out.writeBytes(le(16, 4));
        // Format 1 is uncompressed PCM, followed by the channel count of 1 for mono.
        out.writeBytes(le(1, 2));
        out.writeBytes(le(1, 2));
        out.writeBytes(le(8000, 4));
        // Byte rate is 8000 samples * 1 channel * 1 byte, then block align 1 and 8 bits per
        // sample.
        out.writeBytes(le(8000, 4));
        out.writeBytes(le(1, 2));
        out.writeBytes(le(8, 2));
        out.writeBytes("data".getBytes());
        out.writeBytes(le(samples, 4));
        for (int i = 0; i < samples; i++) {
            // 8-bit WAV samples are unsigned around 128; amplitude 100 keeps every value between
            // 28 and 228.
            out.write(128 + (int) (100 * Math.sin(2 * Math.PI * hertz * i / 8000.0)));
        }
        return out.toByteArray();
    }

    static byte[] le(int value, int bytes) {
        byte[] out = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // Little-endian: the low byte comes first, so le(2436, 4) gives 0x84, 0x09, 0, 0.
            out[i] = (byte) (value >> (8 * i));
        }
        return out;
    }

    /** Enciphers name and bytes as DesCipher deciphers them: "DES" keyed with its key text's bytes. */
    static void write(String name, byte[] data) throws Exception {
        // A new cipher is set up for each file; bare "DES" takes the provider's default mode and
        // padding.
        Cipher cipher = Cipher.getInstance("DES");
        // DESKeySpec uses only the first 8 bytes of the key text.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec("eXRxZTdvYnllNw==".getBytes())));
        // The file name is enciphered by DesCipher.encrypt, the same form the app stores in
        // preferences, such as listBackground in the tests.
        Files.write(ASSETS.resolve(DesCipher.encrypt(name)), cipher.doFinal(data));
    }
}
