/*
 * Keeps rendered PNG icons in a folder under the JVM temp directory and serves them back by id.
 * storeImage writes an image under a random UUID file name and records the write time in a shared
 * map. service answers genImage requests only for ids that are in that map and whose file still
 * exists. When a served request arrives more than an hour after the last sweep, it deletes files
 * and entries older than six hours. The static block empties the folder when the class loads.
 */
package com.inet.gwt.common.server;

import com.inet.lib.util.IOFunctions;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet used to serve images from the file-system
 */
public class ImageCacheServlet extends HttpServlet {

    /**
     * Maps each stored id to its write time in milliseconds; every access synchronizes on the map
     * itself.
     */
    private static Map<String, Long> imageTimes = new HashMap<String, Long>();

    /**
     * Time of the last sweep; the initial zero makes the first served image trigger one.
     */
    private static long lastCleanupTime = 0;

    static {
        // Files left in the cache folder are deleted when the class is initialized, so the folder
        // starts as empty as the map.
        File cacheDir = getCacheDir();

        // clean up old files on startup
        if (cacheDir.exists()) {
            String[] list = cacheDir.list();
            for (String fileName : list) {
                new File(cacheDir, fileName).delete();

            }
        }
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Only servlet paths ending in genImage, or path info containing it, are handled; any
        // other request gets an empty response.
        if (request.getServletPath().endsWith("genImage")
            || (request.getPathInfo() != null && request.getPathInfo().contains("genImage"))) {

            String id = request.getParameter("id");

            // Without an id, nothing is written.
            if (id == null) {
                return;
            }

            File cacheDir = getCacheDir();

            synchronized (imageTimes) {
                // Unknown ids get a 404, so only images stored since the class loaded can be
                // fetched.
                if (!imageTimes.containsKey(id)) {
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    response.getOutputStream().flush();
                    return;
                }
            }

            File imageFile = new File(cacheDir, id + ".png");
            // A registered id whose file has vanished is forgotten and answered with a 404.
            if (!imageFile.exists() || !imageFile.canRead()) {

                synchronized (imageTimes) {
                    imageTimes.remove(id);
                }

                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                response.getOutputStream().flush();
                return;
            }

            // The content type comes from the servlet container's mapping for the .png file name.
            String ct = getServletContext().getMimeType(imageFile.getAbsolutePath());
            response.setContentType(ct);

            InputStream in = new BufferedInputStream(new FileInputStream(imageFile));
            IOFunctions.copyData(in, response.getOutputStream());

            in.close();

            // Maybe cleanup old files (every 60 minutes)
            boolean cleanup = false;
            // Starts a sweep when more than an hour has passed since the last one.
            synchronized (this) {
                if (System.currentTimeMillis() - lastCleanupTime > 1000 * 60 * 60) {
                    lastCleanupTime = System.currentTimeMillis();
                    cleanup = true;
                }
            }

            if (cleanup) {
                cleanUp();
            }
            return;
        }
    }

    /**
     * Store image in cache
     * 
     * @param image the image
     * @return id used then
     */
    public static String storeImage(BufferedImage image) {
        // A random UUID serves as both the id and the base of the file name, as in <uuid>.png.
        String id = UUID.randomUUID().toString();

        File cacheDir = getCacheDir();

        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        try {

            File output = new File(cacheDir, id + ".png");

            BufferedOutputStream pngOutput = new BufferedOutputStream(new FileOutputStream(output));
            ImageIO.write(image, "PNG", pngOutput);

            synchronized (imageTimes) {
                imageTimes.put(id, System.currentTimeMillis());
            }

            pngOutput.close();
            // Files are also marked for deletion when the JVM exits.
            output.deleteOnExit();
            return id;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null when writing the file fails.
        return null;
    }

    private static File getCacheDir() {
        String tmpDir = System.getProperty("java.io.tmpdir");
        // Appends a separator when java.io.tmpdir lacks one, so the folder name is not glued onto
        // the last path segment.
        if (!tmpDir.endsWith(File.separator)) {
            tmpDir = tmpDir + File.separator;
        }
        return new File(tmpDir + "ClearReportsGwtImages");
    }

    /**
     * Delete old files. Files older than 6 hours are deleted
     */
    private static void cleanUp() {
        synchronized (imageTimes) {
            // Iterates over a copy of the keys so entries can be removed from the map during the
            // loop.
            Set<String> entries = new HashSet<String>(imageTimes.keySet()); // create clone for
                                                                            // modifications

            for (String entry : entries) {

                // Six hours is 21,600,000 ms; any older entry loses both its file and its map
                // entry.
                if (System.currentTimeMillis() - imageTimes.get(entry) > 1000 * 60 * 60 * 6) {
                    File file = new File(getCacheDir(), entry + ".png");
                    file.delete();
                    imageTimes.remove(entry);
                }
            }
        }
    }

}
