package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.IOFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Checks the log file size every 100 records and rolls it into numbered zip archives.
 */
public abstract class FileArchiver extends StaticInit {

    /**
     * Approximate frequency (in number of log record) at which the archiver is run
     */
    private static final int ARCHIVE_CHECK_FREQUENCY = 100;

    /**
     * Starting at the threshold makes the first record trigger a size check.
     */
    private int archiveCounter = ARCHIVE_CHECK_FREQUENCY;

    private static final ConfigValue<Integer> maxLogSizeConfig = new ConfigValue<>(ConfigKey.LOG_MAXSIZE);

    private static final ConfigValue<Integer> maxNumberConfig = new ConfigValue<>(ConfigKey.LOG_MAXNUMBER);

    /**
     * set to true if archiving should be stopped because of an error (e.g. file size exceeded but couldn't clear
     * the log file)
     */
    private boolean archivingDisabled;

    /**
     * @return The current file where the data is logged or null it logging is to the console.
     */
    @Nullable
    protected abstract File getFile();

    /**
     * Archive the current file if too big.
     */
    protected void archivIfNeeded() {
        archiveCounter++;
        if (archiveCounter >= ARCHIVE_CHECK_FREQUENCY) {
            archiveFile();
        }
    }

    /**
     * Write a header to the new created file.
     *
     * @param os the stream to the file
     * @throws IOException if there is another error that will disable future archiving
     */
    protected void writeNewFileHeader(OutputStream os) throws IOException {
        // UTF-8 byte order mark
        os.write(new byte[]{-17, -69, -65});
    }

    /**
     * Archive the logfile if it is too big.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    private final synchronized void archiveFile() {
        // The counter is reset even when there is no file or archiving is off, so the next check
        // comes after 100 more records.
        archiveCounter = 0;
        File logFile = getFile();
        if (logFile == null) {
            return;
        }

        long fileSize = logFile.length();

        // The size is compared in MB; integer division drops partial KB, so 5 MB + 1023 bytes
        // counts as 5 MB.
        if (!archivingDisabled && (fileSize / 1024) / 1024f > getMaxLogSize()) {
            // get archive directory path and base filename
            String target = logFile.getParent() + File.separator + logFile.getName();

            // find the first archive filename that do not exist
            File targetFile = null;
            String targetFileName = null;
            try {
                int i = 1;
                // Picks the lowest free number, e.g. app.log.1.zip exists, so app.log.2.zip is
                // used.
                while (targetFile == null || targetFile.exists()) {
                    targetFileName = target + "." + (i++) + ".zip";
                    targetFile = new File(targetFileName);
                }

                // zip the log file to archive directory
                zipFile(logFile, targetFile);

                // clear the content of log file (and recreate header)
                try {
                    FileOutputStream fileOut = new FileOutputStream(logFile);
                    writeNewFileHeader(fileOut);
                    fileOut.close();
                } catch (IOException e) {
                    LogManager.getConfigLogger().error("unable to clear log file! stopping archiving...");
                    // Archiving stays off for the rest of this instance's life, because each later
                    // check would zip the same full file again.
                    archivingDisabled = true; // write to log file is broken... stop archiving
                }

                // delete old transfer archives if so configured
                if (maxNumberConfig.get() > 0) {
                    deleteOldArchives(logFile);
                }
            } catch (IOException e) {
                LogManager.getConfigLogger().error("unable to archive log file to " + targetFileName);
            }
        }
    }

    /**
     * @return the max log size as defined in the Configuration
     */
    protected int getMaxLogSize() {
        return maxLogSizeConfig.get();
    }

    /**
     * Zip the file to archive directory
     *
     * @param toZip the file to be archived
     * @param targetZip the zip file
     * @throws IOException if reading or writing fails
     */
    private static void zipFile(File toZip, File targetZip) throws IOException {
        FileOutputStream fos = new FileOutputStream(targetZip);
        ZipOutputStream zos = new ZipOutputStream(fos);
        try {
            zos.putNextEntry(new ZipEntry(toZip.getName()));

            // This input stream is not closed when the copy fails; only the zip streams are closed
            // in finally.
            FastBufferedInputStream fis = new FastBufferedInputStream(new FileInputStream(toZip), 1024);
            IOFunctions.copyData(fis, zos);
            zos.closeEntry();
            zos.finish();
            zos.flush();
            fos.flush();
            fis.close();
        } finally {
            // close streams
            zos.close();
            fos.close();
        }
    }

    /**
     * Make sure there won't be more than the maximum number of archive transfer files defined in the configuration.<br>
     *
     * @param logFile the logFile used to detect the archive directory location and filename
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Admin config the file")
    private static void deleteOldArchives(@Nonnull File logFile) {
        final File archiveDirectory = logFile.getParentFile();

        // get all zip file with same base name plus extension digits
        String[] files = archiveDirectory.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // The name must begin with the log file name and end in .<digits>.zip, which
                // matches the pattern zipFile writes.
                return name.startsWith(logFile.getName()) && name.matches(".*\\.\\d+\\.zip");
            }
        });

        // sort files by date - oldest first
        Arrays.sort(files, new java.util.Comparator<String>() {

            @Override
            @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "no risk, only sorting")
            public int compare(String o1, String o2) {
                return Long.compare(new File(archiveDirectory, o1).lastModified(),
                    new File(archiveDirectory, o2).lastModified());
            }
        });

        // delete oldest file as necessary
        int maxNumber = maxNumberConfig.get();
        if (files.length > maxNumber && maxNumber > 0) {
            int count = files.length - maxNumber;
            for (int i = 0; i < count; i++) {
                File fileToDelete = new File(archiveDirectory, files[i]);
                if (!fileToDelete.delete()) {
                    LogManager.getConfigLogger().error("unable to delete old log file " + files[i]);
                }
            }
        }
    }
}
