package com.inet.viewer.archive;

import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Factory to create data for the report library archive.
 */
public class ArchiveFactory {

    /**
     * Return the archive version.
     *
     * @return the archive version
     */
    static String getArchiveVersion() {
        // This value is stored in the info section and repeated in every zip entry comment written
        // by ArchiveRenderData.writeArchive.
        return "1.0";
    }

    /**
     * Create a new RenderData from the given archive.
     *
     * @param archive the input data
     * @return the RenderData object
     * @throws ViewerException if the data could not be imported.
     */
    public static RenderData load(InputStream archive) throws ViewerException {
        try {
            // A missing pages section raises ViewerException from inside load, which is unchecked,
            // so it passes this catch unchanged. Only IOExceptions get wrapped.
            return ArchiveRenderData.load(archive);
        } catch (IOException e) {
            throw ViewerException.createViewerException(e);
        }
    }

    /**
     * Store RenderData into an archive file.
     *
     * @param archive the output data
     * @param data    the RenderData to write
     * @throws ViewerException if the data could not be exported.
     */
    public static void store(OutputStream archive, RenderData data) throws ViewerException {
        try {
            if (data instanceof ArchiveRenderData) {
                ArchiveRenderData.writeArchive(archive, (ArchiveRenderData)data);
            } else {
                // Any other RenderData is first copied in full, every page, the group tree and the
                // fonts, so the source must still be able to serve its data here.
                ArchiveRenderData.writeArchive(archive, new ArchiveRenderData(data));
            }
        } catch (IOException e) {
            throw ViewerException.createViewerException(e);
        }
    }

    /**
     * Create a new exportable JAR file. This will export the RenderData into an archive file that can be viewed using
     * the viewer classes. This library archive contains the viewer classes and the serialized data. This
     * means that one file is sufficient to view the report.
     *
     * @param archive - the archive file to write
     * @param data    - the report data
     * @throws ViewerException - if any error occurs
     */
    public static void storeWithViewer(OutputStream archive, RenderData data) throws ViewerException {
        try {
            if (data instanceof ArchiveRenderData) {
                copyJarWithData(archive, (ArchiveRenderData)data);
            } else {
                copyJarWithData(archive, new ArchiveRenderData(data));
            }
        } catch (IOException e) {
            throw ViewerException.createViewerException(e);
        }
    }

    /**
     * Write a new JAR file containing the viewer library classes and the serialized RenderData.
     *
     * @param out  the output stream
     * @param data the source of the data
     * @throws IOException if an IO error occurs
     */
    private static void copyJarWithData(OutputStream out, ArchiveRenderData data) throws IOException {
        // For a class loaded from a JAR the URL looks like "jar:<jar
        // url>!/com/inet/viewer/archive/ArchiveFactory.class". The text between "jar:" and '!' is
        // the URL of the library JAR to copy.
        URL url = ArchiveFactory.class.getResource("ArchiveFactory.class");
        if (url == null) {
            throw new IOException("Could not find class ArchiveFactory");
        }
        String path = url.toString();
        String header = "jar:";
        int i = path.indexOf(header);
        // A class loaded from a plain directory gives a "file:" URL, so there is no library JAR to
        // copy.
        if (i == -1) {
            throw new IOException("Could not find ReportViewer.jar library in classpath");
        }
        int end = path.indexOf('!', i);
        String jarFile = path.substring(i + header.length(), end);
        InputStream in = new URL(jarFile).openStream();
        ZipInputStream zin = new ZipInputStream(in);
        ZipOutputStream zout = new ZipOutputStream(out);
        ZipEntry e;
        try {
            while ((e = zin.getNextEntry()) != null) {
                // Each library entry is copied with its metadata, so the result is still a usable
                // viewer library.
                ZipEntry copy = new ZipEntry(e);
                copy.setCompressedSize(-1);
                zout.putNextEntry(copy);
                new StreamCopier(zin, zout).copyAll();
                zout.closeEntry();
            }
        } finally {
            in.close();
        }
        // The archive is added last, as a nested zip inside the single entry "data.jra".
        // ArchiveRenderData.load recognizes that name and reads the entry's content as an archive.
        zout.putNextEntry(new ZipEntry("data.jra"));
        ArchiveFactory.store(zout, data);
        zout.closeEntry();
        // finish, not close, completes the JAR without closing the caller's stream.
        zout.finish();
    }
}
