/*
 * Writes runtime-supplied TrueType bytes to a temporary .ttf file, parses its faces and registers
 * each face in a per-thread map so findFont can return it later on the same thread. Each face is
 * keyed under each of its names and under its family name plus style. The temp file is tracked in
 * a per-thread holder whose finalizer deletes it. Another thread sees an empty map and finds none
 * of these fonts.
 */
package com.inet.font.truetype;

import com.inet.font.FontFamily;
import com.inet.font.cache.FontNameNormalizer;
import com.inet.logging.LogManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A Pool of provided true type fonts.
 */
public class FontPool {

    /**
     * Temporary fonts of the current thread by normalized name
     */
    private static ThreadLocal<HashMap<String, FontEntry>> fontMapHolder = new ThreadLocal<>() {
        @Override
        protected HashMap<String, FontEntry> initialValue() {
            // Each thread lazily gets its own empty map, so fonts added on one thread are
            // invisible to others.
            return createFontMap();
        }

        protected HashMap<String, FontEntry> createFontMap() {
            return new HashMap<>();
        }
    };
    /**
     * An instance, which will hold the temporary files and delete them when it is finalized
     */
    private static ThreadLocal<TempFileHolder> tempHolder  = new ThreadLocal() {
        @Override
        protected Object initialValue() {
            return createTempHolder();
        }

        protected TempFileHolder createTempHolder() {
            return new TempFileHolder();
        }
    };
    /**
     * Internal class, which is used only to delete temporary fonts
     */
    private static class TempFileHolder {
        private List<File> tempFiles = new ArrayList<>();
        @Override
        protected void finalize() throws Throwable {
            // Deletion happens only when the garbage collector finalizes the holder, and the JVM
            // gives no timing guarantee; deleteOnExit covers JVM shutdown.
            for (File file : tempFiles) {
                file.delete();
            }
            super.finalize();
        }

    }
    /**
     * Add font to the internal pool
     *
     * @param fontFile - bytes of the font file
     */
    public static void addTempFont(byte[] fontFile){
        try {
            final File file = File.createTempFile("FontPool_TTFont", ".ttf");
            final BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
            // The font is loaded from the file path, so the bytes must be fully written and the
            // stream closed before parsing.
            stream.write(fontFile);
            stream.close();
            file.deleteOnExit();
            //load the font
            final List<FontEntry> fontFaces = TrueTypeFont.loadFontFaces(file.getAbsolutePath());
            for (FontEntry  fontFace: fontFaces) {
                String[] fontNames = fontFace.getFontNames();
                if(fontNames == null || fontNames.length == 0) {
                    LogManager.getApplicationLogger().error("Cannot add temporary font, it has no name");
                    continue;
                }
                for (String fontName : fontNames) {
                    // The face style is folded into the key only for alternate names; other names
                    // are normalized with style 0.
                    final String name = FontNameNormalizer.normalizeName(fontName, fontFace.hasAlternateName(fontName)?fontFace.getStyle(): 0);
                    fontMapHolder.get().put(name, fontFace);
                }
                final FontFamily fontFamily = fontFace.getFontFamily();
                final String fontFamilyName = fontFamily.getName();
                if(fontFamilyName == null) {
                    LogManager.getApplicationLogger().warn("temp font family name not found");
                    // Skipping here also skips the family key and the temp-file registration below
                    // for this face.
                    continue;
                }
                final String name = FontNameNormalizer.normalizeName(fontFamilyName, fontFace.getStyle());
                fontMapHolder.get().put(name, fontFace);
                // The file is added once per face with a family name, so a collection with two
                // faces is listed twice.
                tempHolder.get().tempFiles.add(file);
            }
        } catch (IOException e) {
            // Write or parse failures are only logged; the caller gets no signal and nothing is
            // registered.
            LogManager.getApplicationLogger().error(e);
        }
    }

    /**
     * Get temp font
     *
     * @param name - font name
     */
    static FontEntry findFont(String name) {
        // The name is looked up exactly as given, so callers must pass the same normalized form
        // used as the key.
        final FontEntry fontEntry = fontMapHolder.get().get(name);
        return fontEntry;
    }

}
