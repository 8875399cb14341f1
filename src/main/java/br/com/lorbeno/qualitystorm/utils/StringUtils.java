/*
 * Static helpers that handle text and control the Android soft keyboard. They split and join
 * lines, strip accents, read a stream into UTF-8 text, make bcrypt hashes and random hex tokens,
 * and encode short strings in base 36. The only shared value is one constant bound, and the
 * private constructor stops the class from being instantiated. The keyboard and hashing helpers
 * log any exception through QLog and do not rethrow it.
 */
package br.com.lorbeno.qualitystorm.utils;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.mindrot.jbcrypt.BCrypt;

public final class StringUtils {

    /**
     * Exclusive upper bound, parsed from a base-36 literal, that stringToBase36 compares the
     * numeric value of its input against.
     */
    private static final BigInteger LIMITE_SUPERIOR = new BigInteger("1Z141Z", 36);

    private StringUtils() {
    }

    public static String newLine() {
        return System.getProperty("line.separator");
    }

    public static String firstLetterUppercase(String target) {
        // Needs at least one character: an empty string makes substring(0, 1) throw, and null
        // throws too.
        return target.substring(0, 1).toUpperCase() + target.substring(1);
    }

    public static void hideKeyboard(AppCompatActivity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            try {
                @SuppressWarnings("static-access")
                InputMethodManager inputManager = (InputMethodManager) activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e) {
                QLog.e(StringUtils.class, e);
            }
        }
    }

    public static String[] getLines(String text) {
        // Runs of CR and LF count as one separator, so blank lines disappear: "a\r\n\r\nb" gives
        // ["a", "b"].
        return text.split("[\\r\\n]+");
    }

    public static String mergeLines(String[] text) {
        StringBuilder strb = new StringBuilder();
        for (int i = 0; i < text.length; i++) {
            strb.append(text[i] + newLine());
        }
        // Removes the last character of the trailing separator; an empty array returns "".
        if (strb.length() > 0) {
            strb.delete(strb.length() - 1, strb.length());
        }
        return strb.toString();
    }

    public static void showKeyboard(AppCompatActivity activity, EditText etText) {
        // Focus is requested first so that showSoftInput has a focused target view.
        etText.requestFocus();
        try {
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            @SuppressWarnings("static-access")
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(activity.INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(etText, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            QLog.e(StringUtils.class, e);
        }
    }

    public static String removeAccents(String string) {
        if (string == null) {
            return null;
        }
        // NFD splits accented letters into a base letter plus combining marks, which the pattern
        // then deletes, so "ação" becomes "acao".
        String nfdNormalizedString = Normalizer.normalize(string, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("");
    }

    public static String getStringFromInputStream(InputStream stream) throws Exception {
        try (BufferedInputStream is = new BufferedInputStream(stream)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] in = new byte[16384];
            int read;
            // Reads 16 KB chunks until read returns 0 or -1.
            do {
                read = is.read(in);
                if (read > 0) {
                    baos.write(in, 0, read);
                }
            } while (read > 0);
            String result = new String(baos.toByteArray(), "UTF-8");
            // A body equal to "null" in any letter case is returned as "{}".
            if (result.equalsIgnoreCase("null")) {
                result = "{}";
            }
            return result;
        }
    }

    public static String getDigest(String... params) {
        String input = "";
        for (int i = 0; i < params.length; i++) {
            // Joins the params with dots: ("a", "b") becomes "a.b", and no params gives "".
            input += params[i] + ".";
        }
        if (input.endsWith(".")) {
            input = input.substring(0, input.length() - 1);
        }
        try {
            // Cost 12 means 2^12 rounds. The salt is new on each call, so the same input gives
            // different hashes. Null is returned on failure.
            return BCrypt.hashpw(input, BCrypt.gensalt(12));
        } catch (Exception e) {
            QLog.e(StringUtils.class, e);
        }
        return null;
    }

    public static String createToken() {
        byte[] rand = new byte[16];
        new SecureRandom().nextBytes(rand);
        // 16 random bytes are hashed to a 16-byte MD5 digest, which is hex-encoded to 32 lowercase
        // characters.
        return new String(Hex.encodeHex(DigestUtils.md5(rand)));
    }

    public static String stringToBase36(String texto) {
        byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
        // Signum 1 reads the bytes as an unsigned big-endian number, so "A" (0x41) becomes 65,
        // which is "1T" in base 36.
        BigInteger valor = new BigInteger(1, bytes); // Converte os bytes em um BigInteger
        // Verifica se o valor gerado é menor que o limite superior convertido de "1Z141Z"
        if (valor.compareTo(LIMITE_SUPERIOR) < 0) {
            return valor.toString(36).toUpperCase(); // Converte o valor para base 36
        } else {
            // Se o valor não for menor que o limite superior, lança uma exceção
            throw new IllegalArgumentException("O valor gerado é maior ou igual ao limite de 1Z141Z.");
        }
    }
}
