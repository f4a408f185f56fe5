package app.effects;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The text steps around DesCipher's cipher: the key text is handed on as its bytes, and cipher
 * bytes travel as Base64 text in the URL alphabet, which asset file names can hold.
 */
final class TextCodec {

    interface Decoder {
        byte[] decode(String text);
    }

    interface Encoder {
        String encode(byte[] data);
    }

    static Decoder keyDecoder() {
        // The key text becomes its UTF-8 bytes as it stands; it is not read as Base64.
        return text -> text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Throws IllegalArgumentException on text that is not Base64.
     */
    static Decoder textDecoder() {
        return Base64.getUrlDecoder()::decode;
    }

    static Encoder textEncoder() {
        // With no '=' padding the text holds only letters, digits, '-' and '_', and the URL
        // decoder still reads it back.
        return Base64.getUrlEncoder().withoutPadding()::encodeToString;
    }
}
