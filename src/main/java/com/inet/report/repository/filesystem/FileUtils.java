package com.inet.report.repository.filesystem;

import com.inet.lib.util.IOFunctions;
import com.inet.report.repository.RepositoryServerPlugin;

import java.io.File;
import java.io.FileInputStream;

/**
 * Helper class to read a file to a byte array and to delete folders.
 */
public class FileUtils {

    /**
     * Read a file from the file system.
     *
     * @param file the file
     * @return an byte array or null in case of an error or non existing file
     */
    public static byte[] readBytes(File file) {
        // Directories and missing files give null without any log entry.
        if (!file.isFile()) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return IOFunctions.readBytes(fis);
        } catch (Exception ex) {
            RepositoryServerPlugin.LOGGER.error(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.cclog.file.copy.read", ex.getMessage()));
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
                // Ignore
            }
        }
    }

    /**
     * Method to recursively delete a folder.
     * 
     * @param folder path to recursively delete
     * @return true if and only if the file or directory is successfully deleted,
     * false otherwise
     */
    static boolean deleteRecursively(File folder) {
        boolean ok = true;
        if (folder.isDirectory()) {
            File[] content = folder.listFiles();
            // A folder that cannot be listed is left in place yet reported as success.
            if (content == null) {
                RepositoryServerPlugin.LOGGER.warn(RepositoryServerPlugin.REPOSITORY_MSG.getMsg("error.listfiles", folder.getAbsolutePath()));
                return ok;
            }
            for (int i = 0; i < content.length; i++) {
                if (content[i].isDirectory()) {
                    // Deletion goes on after a failure so as many entries as possible are removed;
                    // the result is false if any one failed.
                    ok = deleteRecursively(content[i]) && ok;
                } else {
                    ok = content[i].delete() && ok;
                }
            }
            // The folder itself can only be deleted after its contents, since delete fails on
            // non-empty directories.
            ok = folder.delete() && ok;
        }

        return ok;
    }
}
