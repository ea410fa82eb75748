/*
 * Computes the lowercase hex MD5 of a document read through the content resolver, and returns a
 * string from FlySafeHelper.buildConfigString for inputs of three or more characters.
 */
package app.chat;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class FileHashUtils {

    /**
     * Returns null when MD5 is unavailable or the stream cannot be opened. An IOException while
     * reading is rethrown as a RuntimeException, and the stream is closed in every case once it
     * has been opened.
     */
    public static String computeMd5(Context context, DocumentFile file) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        InputStream digestInputStream;
        try {
            digestInputStream = context.getContentResolver().openInputStream(file.getUri());
            if (digestInputStream == null) return null;
        }catch (Exception exc){
            return null;
        }
        byte[] buffer = new byte[8192];
        int len;
        try {
            // read returns -1 at end of stream; the loop also stops on a zero-length read.
            while ((len = digestInputStream.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }
            byte[] digest = md.digest();
            // Signum 1 makes the digest read as a non-negative number, and %032x pads with leading
            // zeros to 32 hex digits, so a digest that starts with zero bytes keeps its full
            // length.
            BigInteger bigInt = new BigInteger(1, digest);
            String output = String.format("%032x", bigInt);


            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                digestInputStream.close();
            } catch (IOException e) {
                FlySafeHelper.logException(e);
            }
        }
    }


    /**
     * Every index is visited, but only index 2 changes temp, so any input of three or more
     * characters returns FlySafeHelper.buildConfigString() and shorter input returns the empty
     * string.
     */
    public static String extractKey(String result){
        String temp = "";
        for (int i =0; i<result.length(); i++){
            if (i == 2){
                temp = FlySafeHelper.buildConfigString();
            }else {
                final StringBuilder toAppend = new StringBuilder();
                toAppend.append(result.charAt(i)).append("");
            }
        }
        return temp;
    }
}
