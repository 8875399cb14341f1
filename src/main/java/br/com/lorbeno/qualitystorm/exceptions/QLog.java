/*
 * Static wrappers over android.util.Log, all gated by one LOG switch. The overloads that take a
 * Class use its simple name as the tag; the others take the tag as given. e(Class, Exception)
 * builds its own text dump of the exception and its stack. It then prints the dump, and it always
 * forwards the exception to Crashlytics, whatever LOG is set to.
 */
package br.com.lorbeno.qualitystorm.exceptions;

import android.util.Log;

import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.utils.StringUtils;

public class QLog {

    /**
     * This is true, so every guarded call writes to Logcat; setting it false silences Logcat, but
     * exceptions still reach Crashlytics.
     */
    private static final boolean LOG = true;

    /**
     * For example, passing DbSchema350To351.class gives the tag "DbSchema350To351".
     */
    private static String makeLogTag(Class clazz) {
        return clazz.getSimpleName();
    }

    public static void i(Class clazz, String message) {
        if (LOG) {
            Log.i(makeLogTag(clazz), message);
        }
    }

    public static void i(String makeLogTag, String message) {
        if (LOG) {
            Log.i(makeLogTag, message);
        }
    }

    public static void e(String makeLogTag, String message) {
        if (LOG) {
            Log.e(makeLogTag, message);
        }
    }

    /**
     * A null exception is ignored entirely: nothing is logged and nothing is reported.
     */
    public static void e(Class clazz, Exception ex) {
        if (ex != null) {
            String exceptionDump = ex.getClass().getName() + ": ";
            // An IOException without a message gives "java.io.IOException: No message".
            if (ex.getMessage() != null) {
                exceptionDump += ex.getMessage();
            } else {
                exceptionDump += "No message";
            }

            StringBuilder sb = new StringBuilder();
            sb.append("Message: ").append(exceptionDump).append(StringUtils.newLine());
            // Each frame becomes a line such as "    at a.B.run(B.java:12)", followed by
            // StringUtils.newLine().
            for (StackTraceElement k : ex.getStackTrace()) {
                sb.append("    at ").append(k.getClassName()).append(".").append(k.getMethodName());
                sb.append("(").append(k.getFileName()).append(":").append(k.getLineNumber()).append(")");
                sb.append(StringUtils.newLine());
            }

            String result = sb.toString();

            if (LOG) {
                Log.e(makeLogTag(clazz), result);
                ex.printStackTrace();
            }

            // This lies outside the LOG check, so the report is sent even when local logging is
            // off.
            FirebaseHelper.Crashlytics.logException(ex);
        }
    }

    public static void v(Class clazz, String message) {
        if (LOG) {
            Log.v(makeLogTag(clazz), message);
        }
    }

    public static void v(String makeLogTag, String message) {
        if (LOG) {
            Log.v(makeLogTag, message);
        }
    }

    public static void d(Class clazz, String message) {
        if (LOG) {
            Log.d(makeLogTag(clazz), message);
        }
    }

    public static void d(String makeLogTag, String message) {
        if (LOG) {
            Log.d(makeLogTag, message);
        }
    }

    public static void w(Class clazz, String message) {
        if (LOG) {
            Log.w(makeLogTag(clazz), message);
        }
    }

    public static void w(String makeLogTag, String message) {
        if (LOG) {
            Log.w(makeLogTag, message);
        }
    }
}
