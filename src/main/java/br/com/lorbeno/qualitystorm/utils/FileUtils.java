/*
 * Gathers static file helpers: mapping between Uris and Files, managing "cache", "images" and
 * "log" folders under the app's private files directory, and moving bytes between files, streams
 * and arrays through a 32 KB buffer. Uri lookups go through the application context from AppBase
 * and query the MediaStore DATA column for a filesystem path. Folder getters create their folder
 * on demand, while the matching delete helpers remove it recursively through forceDelete. Copy
 * loops read until the stream reports no more bytes, and zip packs flat entries, named by file
 * name, into an existing archive.
 */
package br.com.lorbeno.qualitystorm.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    public static final String MIME_TYPE_PDF = "application/pdf";
    public static final String MIME_TYPE_IMAGE = "image/*";

    /**
     * Wraps FileProvider with the app's fixed authority; the file must lie under a path declared
     * for that authority, otherwise FileProvider throws IllegalArgumentException.
     */
    public static Uri getUriForFile(Context context,File fromFile){
        return FileProvider.getUriForFile(context,"br.com.lorbeno.qualitystormapp.randon.provider",fromFile);
    }

    public static File getFileFromUri(Uri fromUri){
        if(fromUri.toString().contains("content:")){
            if(fromUri.toString().contains("media")){
                return getFileFromMedia(fromUri);
            }else{
                return getFileFromExternal(fromUri);
            }
        }else{
            //if the Uri begins with "file://", you should be able to to get the file directly
            return new File(fromUri.getPath());
        }
    }

    /**
     * Two-step lookup: takes column 0 of the first row as a document id, then finds that _id in
     * the external images table and returns its DATA path. Returns null if either query has no row
     * or the path is empty.
     */
    private static File getFileFromExternal(Uri fromUri){
        String filePath = null;
        Cursor c = null;
        try {
            c = AppBase.getInstance().getContentResolver().query(fromUri, null, null, null, null);
            if (!c.moveToFirst()) {
                return null;
            }
            String documentId = c.getString(0);
            // Keeps only the text after the last colon, so an id like "image:57" becomes "57"; an
            // id without a colon is kept whole.
            documentId = documentId.substring(documentId.lastIndexOf(":") + 1);
            // Closed before c is reassigned, because the finally block only closes whichever
            // cursor c holds last.
            c.close();
            c = AppBase.getInstance().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_id = ? ", new String[]{documentId}, null);
            if (!c.moveToFirst()) {
                return null;
            }
            filePath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
            c.close();
            if (!TextUtils.isEmpty(filePath)) {
                return new File(filePath);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Reads the DATA column from the first row of the given Uri; returns null for no cursor, no
     * row or an empty path. getColumnIndexOrThrow throws IllegalArgumentException if the provider
     * has no such column.
     */
    private static File getFileFromMedia(Uri fromUri){
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = AppBase.getInstance().getContentResolver().query(fromUri,  proj, null, null, null);
            if (cursor == null) return null;
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (!cursor.moveToFirst()) {
                return null;
            }
            String filePath = cursor.getString(column_index);
            cursor.close();
            if (!TextUtils.isEmpty(filePath)) {
                return new File(filePath);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Uses only the path part of the parsed string, so it suits file Uris; a failed delete and any
     * exception (logged) both give false.
     */
    public static boolean deleteFileUri(String uri) {
        boolean result;
        try {
            Uri parsedUri = Uri.parse(uri);
            File file = new File(parsedUri.getPath());
            result = file.delete();
        } catch(Exception e) {
            QLog.e(FileUtils.class, e);
            result = false;
        }

        return result;
    }

    /**
     * A null File from getFileFromUri makes delete throw NullPointerException, which is caught and
     * gives false; exceptions raised by the lookup itself are not caught here.
     */
    public static boolean deleteUri(Uri uri) {
        boolean result;
        File file = FileUtils.getFileFromUri(uri);
        try {
            result = file.delete();
        } catch(Exception e) {
            QLog.e(FileUtils.class, e);
            result = false;
        }

        return result;
    }

    /**
     * Resolves subfolder, then fileName, under the shared external storage root; nothing is
     * created on disk.
     */
    public static File getFile(String subfolder, String fileName) {
        File f = new File(android.os.Environment.getExternalStorageDirectory(), subfolder);
        f = new File(f, fileName);
        return f;
    }

    public static File getFile(String path) {
        return new File(path);
    }

    /**
     * Drops a query string, takes the text after the last dot, cuts it at the first "%" or "/",
     * and lowercases it. Examples: "a/b.JPG?x=1" gives "jpg", "dir.v2/file" gives "v2", and text
     * with no dot gives null.
     */
    public static String getFileExt(String filePath) {
        String fileName = filePath;
        if (fileName.indexOf("?") > -1) {
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }
        if (fileName.lastIndexOf(".") == -1) {
            return null;
        } else {
            fileName = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (fileName.indexOf("%") > -1) {
                fileName = fileName.substring(0, fileName.indexOf("%"));
            }
            if (fileName.indexOf("/") > -1) {
                fileName = fileName.substring(0, fileName.indexOf("/"));
            }

            return fileName.toLowerCase();
        }
    }

    /**
     * Returns null when MimeTypeMap does not know the extension.
     */
    public static String getMimeType(String filePath) {
        String fileExt = getFileExt(filePath);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
    }

    /**
     * Decodes with the platform default charset; on an I/O error it prints the trace and returns
     * the lines read so far, possibly none, instead of throwing.
     */
    public static List<String> linesFromAssetFile(String fileAsset) {

        List<String> sql = new LinkedList<>();
        BufferedReader reader = null;

        try {
            // open the file for reading
            reader = new BufferedReader(new InputStreamReader(AppBase.getInstance().getAssets().open(fileAsset)));

            String line;

            // read every line of the file into the line-variable, on line at the time
            while (( line = reader.readLine() ) != null) {
                // Adiciona o comando na lista Sql
                sql.add(line);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return sql;
    }

    /**
     * 32 * 1024 = 32768 bytes per read, shared by every copy, read and zip loop.
     */
    private static final int BUFFER_LENGTH = 32 * 1024;

    /**
     * Creates only the folder, not the file: returns files/images/img_<random UUID>.jpg, or null
     * if the folder is missing and cannot be made.
     */
    public static File createTempFileFromImages(Context context) {
        File folder = new File(context.getFilesDir(), "images");
        if (!folder.exists() && !folder.mkdirs()) {
            QLog.e(FileUtils.class, new Exception("Temp file cannot be created"));

            return null;
        }
        String fileName = "img_" + UUID.randomUUID().toString() + ".jpg";
        return new File(folder, fileName);
    }

    /**
     * The file already exists on disk, empty, when this returns, in the directory named by
     * java.io.tmpdir.
     */
    public static File createTempFile() throws IOException {
        return File.createTempFile("tmp_", "");
    }

    /**
     * ext is given without a dot, so "pdf" yields a name like tmp_<random digits>.pdf.
     */
    public static File createTempFile(String ext) throws IOException {
        return File.createTempFile("tmp_", "."+ext);
    }

    /**
     * A failed mkdirs is only logged, so the returned folder may not exist; the images and log
     * getters below behave the same way.
     */
    public static File getCacheFolder() {
        File folder = new File(AppBase.getInstance().getFilesDir(), "cache");
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                QLog.d(FileUtils.class, "Failed to create directory");
            }
        }

        return folder;
    }

    /**
     * Same folder that createTempFileFromImages and writeTemp write into.
     */
    public static File getImageFolder() {
        File folder = new File(AppBase.getInstance().getFilesDir(), "images");
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                QLog.d(FileUtils.class, "Failed to create directory");
            }
        }

        return folder;
    }

    public static File getLogFolder() {
        File folder = new File(AppBase.getInstance().getFilesDir(), "log");
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                QLog.d(FileUtils.class, "Failed to create directory");
            }
        }

        return folder;
    }

    /**
     * Removes the folder with all its contents; a later getCacheFolder call recreates it empty.
     */
    public static void deleteCacheFolder() {
        File folder = new File(AppBase.getInstance().getFilesDir(), "cache");
        if (folder.exists()) {
            FileUtils.forceDelete(folder);
        }
    }

    public static void deleteImagesFolder() {
        File folder = new File(AppBase.getInstance().getFilesDir(), "images");
        if (folder.exists()) {
            FileUtils.forceDelete(folder);
        }
    }

    public static void deleteLogFolder() {
        File folder = new File(AppBase.getInstance().getFilesDir(), "log");
        if (folder.exists()) {
            FileUtils.forceDelete(folder);
        }
    }

    /**
     * Depth-first: children go before their directory because File.delete fails on a non-empty
     * directory. If the file still exists afterwards, Context.deleteFile is tried with just its
     * name, which addresses a file of that name in the app's private files directory. A null or
     * missing file does nothing.
     */
    public static void forceDelete(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f : files) {
                    forceDelete(f);
                }
            }
            file.delete();
            if (file.exists()) {
                AppBase.getInstance().getApplicationContext().deleteFile(file.getName());
            }
        }
    }

    /**
     * -1 separates a null or missing file from an empty one, which gives 0.
     */
    public static long length(File file) {
        long _length = -1;
        if (file != null && file.exists()) {
            _length = file.length();
        }

        return _length;
    }

    /**
     * A null file gives null; a missing file throws FileNotFoundException from the stream
     * constructor.
     */
    public static byte[] read(File file) throws IOException {
        if (file == null) return null;

        try (FileInputStream is = new FileInputStream(file)) {
            return read(is);
        }
    }

    /**
     * Closing the buffered wrapper also closes is, so callers must not reuse the stream
     * afterwards.
     */
    public static byte[] read(InputStream is) throws IOException {
        if (is == null) return null;
        try (BufferedInputStream bis = new BufferedInputStream(is);
             ByteArrayOutputStream bos = new ByteArrayOutputStream();) {

            byte[] buffer = new byte[BUFFER_LENGTH];
            int l;
            do {
                l = bis.read(buffer);
                if (l > 0) {
                    bos.write(buffer, 0, l);
                }
            } while (l > 0);
            bos.flush();

            return bos.toByteArray();
        }
    }

    /**
     * Sizes the buffer from available(), the count readable without blocking, reads into it once
     * and decodes it as UTF-8; an empty resource or any exception (logged) gives null.
     */
    public static String readFromResource(int resourceId) {
        InputStream is = AppBase.getInstance().getApplicationContext().getResources().openRawResource(resourceId);
        if (is == null) return null;

        String content = null;
        try (BufferedInputStream bis = new BufferedInputStream(is)) {

            int available = bis.available();
            if (available > 0) {
                byte[] buffer = new byte[available];

                is.read(buffer);
                is.close();
                content = new String(buffer, "UTF-8");
            }
        } catch (Exception ex) {
            QLog.e(FileUtils.class, ex);
        }

        return content;
    }

    /**
     * A null file is ignored silently; a null data array throws NullPointerException from
     * ByteArrayInputStream.
     */
    public static void write(File file, byte[] data) throws IOException {
        if (file == null) return;

        try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
            write(file, bais);
        }
    }

    /**
     * Creates or truncates the file before copying; is is closed when the copy ends, because its
     * wrapper is closed.
     */
    public static void write(File file, InputStream is) throws IOException {
        if (file == null) return;

        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
             BufferedInputStream  bis = new BufferedInputStream(is);
            ) {
            byte[] buffer = new byte[BUFFER_LENGTH];
            int l;
            do {
                l = bis.read(buffer);
                if (l > 0) {
                    bos.write(buffer, 0, l);
                }
            } while (l > 0);

            bos.flush();
        }
    }

    /**
     * Returns null, leaving is unread, when the images folder cannot be made.
     */
    public static File writeTemp(InputStream is) throws IOException {
        File file = createTempFileFromImages(AppBase.getInstance());
        if (file != null) {
            write(file, is);
        }

        return file;
    }

    /**
     * Overwrites fileDst; a null argument means no copy and no error. Closing the
     * BufferedOutputStream flushes its remaining buffer, so no explicit flush is needed.
     */
    public static void copy(File fileSrc, File fileDst) throws IOException {
        if (fileSrc == null || fileDst == null) return;

        try (BufferedInputStream  bis = new BufferedInputStream(new FileInputStream(fileSrc));
             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileDst));
             ) {
            byte[] buffer = new byte[BUFFER_LENGTH];
            int l;
            do {
                l = bis.read(buffer);
                if (l > 0) {
                    bos.write(buffer, 0, l);
                }
            } while (l > 0);
        }
    }

    /**
     * Gives the same result as read(InputStream): the whole stream as a byte array, with is closed
     * afterwards.
     */
    public static byte[] getBytes(InputStream is) throws IOException  {
        if (is == null) return null;

        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             BufferedInputStream  bis = new BufferedInputStream(is);
             ) {

            byte[] buffer = new byte[BUFFER_LENGTH];

            int l;
            do {
                l = bis.read(buffer);
                if (l > 0) {
                    bos.write(buffer, 0, l);
                }
            } while (l > 0);
            bos.flush();

            return bos.toByteArray();
        }
    }

    /**
     * Returns null when the file is missing or cannot be opened (logged); the caller owns the
     * returned stream and must close it.
     */
    public static InputStream getInputStream(File file) {
        InputStream is = null;
        if (file.exists()) {
            try {
                is = new FileInputStream(file);
            } catch (Exception ex) {
                QLog.e(FileUtils.class, ex);
            }
        }

        return is;
    }

    /**
     * Writes a single zero byte and replaces any existing content, so afterwards the file exists
     * with length 1.
     */
    public static void touch(File file) throws IOException {
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));) {
            bos.write(0);
            bos.flush();
        }
    }

    /**
     * Writes only when zipFile already exists, overwriting its old content. Each entry is named by
     * the text after the last separator of the file's absolute path, so two files with the same
     * name make putNextEntry throw a ZipException, which is logged and makes the result false.
     * Returns true only when every file was copied, and deletes the archive otherwise.
     */
    public static boolean zip(File zipFile, File[] files) throws IOException {
        boolean exists = zipFile.exists();
        if (exists) {
            String sep = System.getProperty("file.separator");
            try(ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
                // Cleared first so that any exception before the loop completes leaves it false
                // and triggers the deletion below.
                exists = false;
                try {
                    byte[] buffer = new byte[BUFFER_LENGTH];
                    for(File file : files) {
                        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), BUFFER_LENGTH);) {
                            zos.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(sep) + 1)));
                            int l;
                            do {
                                l = bis.read(buffer);
                                if (l > 0) {
                                    zos.write(buffer, 0, l);
                                }
                            } while (l > 0);
                            zos.flush();
                        }
                    }
                    exists = true;
                } catch (Exception ex) {
                    QLog.e(FileUtils.class, ex);
                }
            }
        }

        // Also reached when zipFile never existed; in that case there is nothing to delete.
        if (!exists) {
            if (zipFile.exists()) {
                forceDelete(zipFile);
            }
        }
        return exists;
    }
}
