/*
 * Writes the app's logcat output to timestamped files in the log folder, and lists, counts, clears
 * and deletes those files. Shell commands are started with Runtime.exec and never waited on. Fixed
 * sleeps stand in for completion, so create and clear block the calling thread for several
 * seconds.
 */
package br.com.lorbeno.qualitystorm.helpers;

import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.IntentUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatHelper {
    private static SimpleDateFormat DateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
    private static final String PATTERN_CMD_LOGCAT_DUMP = "logcat -d -f %s";
    private static final String PATTERN_CMD_LOGCAT_FILENAME = "qualitystorm_%s_applog.logcat";
    private static final String PATTERN_CMD_LOGCAT_CLEAR = "logcat -b all -c";

    /**
     * Returns null if a file with the same second-level timestamp already exists or if anything
     * throws; the file is only dumped into when createNewFile made it.
     */
    public static File create() {
        File fileLogcat = null;
        String fileName = String.format(PATTERN_CMD_LOGCAT_FILENAME, DateFormatter.format(new Date()));
        File file = new File(FileUtils.getLogFolder(), fileName);

        try {
           if (file.createNewFile()) {
               String command = String.format(PATTERN_CMD_LOGCAT_DUMP, file.getAbsolutePath());
               Runtime.getRuntime().exec(command);
               // exec returns as soon as the process starts, so the 4-second pause gives logcat
               // time to write before the file is returned.
               Thread.sleep(4000);
               fileLogcat = file;
           }
        } catch (Exception e) {
            QLog.e(LogcatHelper.class, e);
        }

        return fileLogcat;
    }

    /**
     * Clears every logcat buffer ("-b all") and blocks 5 seconds so later output is not mixed with
     * the cleared entries.
     */
    public static void clear() {
        try {
            Runtime.getRuntime().exec(PATTERN_CMD_LOGCAT_CLEAR);
            Thread.sleep(5000);
        } catch (Exception e) {
            QLog.e(IntentUtils.class, e);
        }
    }

    public static File[] list() {
        // The suffix test "logcat" matches the ".logcat" names create() makes. A null from
        // listFiles, for example for an unreadable folder, becomes an empty array.
        File[] files = FileUtils.getLogFolder().listFiles(file -> file.getAbsolutePath().endsWith("logcat"));

        return files != null ? files : new File[0];
    }

    public static long count() {
        return list().length;
    }

    public static void deleteFiles() {
        File[] files = LogcatHelper.list();

        if (files.length > 0) {
            for (File file : files) {
                FileUtils.forceDelete(file);
            }
        }
    }
}
