package com.ibm.ts.utils.file;

import com.ibm.ts.utils.exceptions.TSFileException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the server's file utilities; the copying is handed on to commons-io.
 */
public class FileUtils {

    /** Copies the contents of src into dest, creating dest; a missing src copies nothing. */
    public static void copyDirectory(File src, File dest) throws TSFileException {
        if (!src.exists())
            return;
        try {
            org.apache.commons.io.FileUtils.copyDirectory(src, dest);
        } catch (IOException e) {
            throw new TSFileException("Could not copy " + src + " to " + dest, e);
        }
    }

    public static void copyFile(File src, File destFile) throws TSFileException {
        try {
            org.apache.commons.io.FileUtils.copyFile(src, destFile);
        } catch (IOException e) {
            throw new TSFileException("Could not copy " + src + " to " + destFile, e);
        }
    }

    public static void copyFileToDir(File src, File dir) throws TSFileException {
        try {
            org.apache.commons.io.FileUtils.copyFileToDirectory(src, dir);
        } catch (IOException e) {
            throw new TSFileException("Could not copy " + src + " to " + dir, e);
        }
    }

    /** Deletes a file or a whole folder. */
    public static void deleteFile(File f) {
        org.apache.commons.io.FileUtils.deleteQuietly(f);
    }

    /** Empties a folder; a missing folder is left alone. */
    public static void deleteDirectoryContents(File dir) {
        File[] children = dir.listFiles();
        if (children != null)
            for (File child : children)
                deleteFile(child);
    }

    public static void makeDirs(String path) {
        new File(path).mkdirs();
    }

    /** True when f has no children: a missing path, a plain file or an empty folder. */
    public static boolean isEmptyDirectory(File f) {
        String[] children = f.list();
        return children == null || children.length == 0;
    }

    /** Copies in to out and closes neither. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
