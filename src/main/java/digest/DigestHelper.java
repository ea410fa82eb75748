package digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of the UTF-8 bytes of a text; the server computes the same to check a join link.
 */
public abstract class DigestHelper {

    public static byte[] hash(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // every Java and Android runtime has SHA-256
            throw new IllegalStateException(e);
        }
    }
}
