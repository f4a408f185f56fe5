/*
 * Checks DesCipher's round trips. Names enciphered to URL-alphabet Base64 text come back whole,
 * and raw cipher bytes read from a stream decipher to the same text. An asset stored under an
 * enciphered name decodes to an image, and text it cannot decipher yields an empty string rather
 * than an exception. readAll is checked against a stream that gives at most 100 bytes per read.
 */
package app.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class DesCipherTest {

    @Test
    public void namesComeBackFromTheirFileNameSafeCipherText() {
        // A short background name and a long sprite name with many tags, so cipher text of
        // different lengths is covered.
        for (String name : new String[]{"ground_meadow_vert_set1.png", "sprite_dog_vert_0pos25pos_40pr_2fr_500ms_press.png"}) {
            String cipherText = DesCipher.encrypt(name);
            assertNotEquals(name, cipherText);
            // Only letters, digits, underscore and hyphen, with no padding or slash, so the text
            // can serve as an asset file name.
            assertTrue(cipherText, cipherText.matches("[A-Za-z0-9_-]+"));
            assertEquals(name, DesCipher.decrypt(cipherText));
        }
    }

    @Test
    public void decryptStreamDeciphersWhatTheSameCipherEnciphered() {
        String text = "ground_park_vert_set1.png";
        // decryptStream takes raw cipher bytes, so the Base64 text from encrypt is decoded first.
        byte[] cipherBytes = Base64.getUrlDecoder().decode(DesCipher.encrypt(text));

        assertEquals(text, new String(DesCipher.decryptStream(new ByteArrayInputStream(cipherBytes)), StandardCharsets.UTF_8));
    }

    @Test
    public void theShippedAssetsDecipherToImages() throws IOException {
        InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open(DesCipher.encrypt("sprite_dog_vert_0pos25pos_40pr_2fr_500ms_press.png"));
        byte[] png = DesCipher.decryptStream(in);

        Bitmap strip = BitmapFactory.decodeByteArray(png, 0, png.length);
        // A bitmap of the expected size shows that the deciphered bytes make a whole image.
        assertEquals(120, strip.getWidth());
        assertEquals(60, strip.getHeight());
    }

    @Test
    public void textItCannotDecipherGivesEmpty() {
        // Not Base64, a length that is no whole cipher block, and a block with no valid padding.
        assertEquals("", DesCipher.decrypt("images/clock_font.png"));
        assertEquals("", DesCipher.decrypt("QUJD"));
        assertEquals("", DesCipher.decrypt(Base64.getUrlEncoder().encodeToString(new byte[8])));
    }

    @Test
    public void readAllTakesAStreamToItsEndHoweverFewBytesEachReadGives() throws IOException {
        // 3000 bytes, far more than one read returns here. Their values cycle through all 256 byte
        // values, so any out-of-order copy would show.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read hands over at most 100 bytes, so readAll must keep reading until the
                // stream reports its end: 30 full reads here.
                return super.read(b, off, Math.min(len, 100));
            }
        };
        assertArrayEquals(data, DesCipher.readAll(trickle));
    }
}
