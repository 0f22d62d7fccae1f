package com.inet.font.truetype;

import com.inet.annotations.InternalApi;
import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.font.FontFamily;
import com.inet.font.cache.FontCacheUtil;
import com.inet.logging.LogID;
import com.inet.logging.LogManager;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocal;
import com.inet.thread.SessionLocator;

import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * A utility class for handling temporary fonts in sessions.
 */
@InternalApi
public class SessionFontFactoryCache {

    /**
     * Maps each registered cache key (name combined with style) to the font registered under it in
     * the current session.
     */
    private static final SessionLocal<Map<String, SessionFontHolder>> fontHolders = new SessionLocal<>();
    /**
     * Identifies font byte arrays already written to a temporary file in this session, so the same
     * font is not written twice.
     */
    private static final SessionLocal<Set<FontKey>> sessionFontKeys = new SessionLocal<>();

    /**
     * Writes the font data to a temporary file and registers it as a font of the current session. If the same font is
     * already registered in this session, this method does nothing. Otherwise, a temporary file is created, which is
     * registered for deletion on shutdown.
     *
     * @param font the java.awt.Font instance
     * @param fontFile the byte data of the font file
     * @throws IOException if the file could not be written
     * @see #sessionFontHolders()
     */
    public static void addTempFont( Font font, byte[] fontFile ) throws IOException {
        FontKey fontKey = new FontKey( font, fontFile );
        RunnableSession currentSession = SessionLocator.getCurrent();

        // The duplicate check and the later insert hold the session lock separately, so two
        // threads adding the same font at once can both write a file.
        synchronized( currentSession ) {
            Set<FontKey> sessionFonts = sessionFontKeys.get();
            if( sessionFonts != null && sessionFonts.contains( fontKey ) ) {
                return;
            }
        }
        File defaultDir = HardDiskExternalDataWriterFactory.getDefaultDir();
        File tempFile;
        // The file goes into the external data directory instead of the system temp directory,
        // with the log ID in its name.
        tempFile = File.createTempFile( "FontPool_S" + LogID.getID() + "_TTFont", ".ttf", defaultDir );
        try (OutputStream outputStream = new FileOutputStream( tempFile )) {
            outputStream.write( fontFile );
        }
        // Covers files that are still present when the process ends. Files released earlier are
        // deleted through TempFontFile.
        ShutdownManager.deleteOnShutdown( tempFile );
        // Passing true makes the session own the file, so it is released when the session is
        // cleaned up.
        addTempFont( tempFile, true );

        synchronized (currentSession) {
            Set<FontKey> sessionFonts = sessionFontKeys.get();
            if( sessionFonts == null ) {
                sessionFonts = new HashSet<>();
                sessionFontKeys.set(sessionFonts);
            }
            // The key is recorded only after the file is registered, so a failed write or parse
            // leaves no key and a later call tries again.
            sessionFonts.add( fontKey );
        }
    }

    /**
     * Temporary fonts are kept in a session-local map in the current session.
     *
     * @param fontPath The font file.
     * @param deleteOnSessionEnd Delete the font file on session end.
     * @throws IllegalArgumentException If the font path is null or points to a directory instead of a file.
     */
    public static void addTempFont( File fontPath, boolean deleteOnSessionEnd ) {
        if( fontPath == null || fontPath.isDirectory() ) {
            throw new IllegalArgumentException( "The font path of a session font must point to a font file." );
        }
        // A file that yields no font entries is accepted silently. It is then neither registered
        // nor deleted here.
        registerFontNames( TrueTypeFontParser.getFonts( fontPath.getAbsolutePath() ), fontPath, deleteOnSessionEnd );
    }

    /**
     * This method is used for installing a new font file which can contain one or more font parts.
     *
     * @param fonts the font entries
     * @param fontFile the font file
     * @param deleteOnSessionEnd Delete the font file on session end.
     */
    private static void registerFontNames( FontEntry[] fonts, File fontFile, boolean deleteOnSessionEnd ) {
        if( fonts == null ) {
            return;
        }

        // One shared TempFontFile counts the references from every name of every face in this
        // file.
        TempFontFile tempFontFile = new TempFontFile( fontFile );

        try {
            for( FontEntry fontEntry : fonts ) {
                // A set, so that a name that is the same as the family name key is counted only
                // once.
                Set<String> cacheKeys = new HashSet<>();

                String[] names = fontEntry.getNames();
                if( names == null || names.length == 0 ) {
                    LogManager.getApplicationLogger().error( "Cannot add temporary font, it has no name" );
                    continue;
                }

                for( String name : names ) {
                    // A name gets the entry's style only if it carries style information itself.
                    // Otherwise it is keyed as plain.
                    int style = fontEntry.hasStyleName( name ) ? fontEntry.getStyle() : 0;
                    String cacheKey = FontCacheUtil.createKey( name, style );
                    cacheKeys.add( cacheKey );
                }

                FontFamily fontFamily = fontEntry.getFontFamily();
                if( fontFamily.getName() != null ) {
                    String name = FontCacheUtil.createKey( fontFamily.getName(), fontEntry.getStyle() );
                    cacheKeys.add( name );
                }

                // Each key adds one reference, so the file stays until every key has been replaced
                // or released.
                cacheKeys.forEach( name -> putFontName( tempFontFile, deleteOnSessionEnd, fontEntry, name ) );
            }
        } finally {
            // The file is marked initialized only after all names are registered, so it is deleted
            // as soon as no registered name refers to it anymore.
            tempFontFile.markInitialized();
        }
    }

    private static void putFontName( TempFontFile tempFile, boolean deleteOnSessionEnd, FontEntry fontEntry, String name ) {
        RunnableSession currentSession = SessionLocator.getCurrent();
        synchronized (currentSession) {
            tempFile.acquire();
            // An existing entry under the same name is replaced. If it owned a different file,
            // that file loses one reference.
            SessionFontHolder holder = sessionFontHolders().put( name, new SessionFontHolder( fontEntry, tempFile, deleteOnSessionEnd ) );
            // the replaced font no longer references its file under this name
            if( holder != null && holder.deleteOnSessionEnd && !tempFile.equals( holder.tempFile ) ) {
                holder.tempFile.release();
            }
        }
    }

    /**
     * Creates the map lazily, so callers never get null within a session.
     */
    protected static Map<String, SessionFontHolder> sessionFontHolders() {
        Map<String, SessionFontHolder> fontMap = fontHolders.get();
        if( fontMap == null ) {
            fontMap = new HashMap<>();
            fontHolders.set(fontMap);
        }
        return fontMap;
    }

    /**
     * The lookup never creates the map, so reads from a session without fonts leave it empty and
     * return null.
     */
    static FontEntry getFontEntry( String hashedFontName ){
        Map<String, SessionFontHolder> map = fontHolders.get();
        if(map != null) {
            SessionFontHolder holder = map.get( hashedFontName );
            return holder != null ? holder.fontEntry : null;
        }
        return null;
    }

    /**
     * Initializes the session-local font map and font key set for the current session.
     */
    public static void startForCurrentSession() {
        sessionFontHolders();

        Set<FontKey> sessionFonts = sessionFontKeys.get();
        if( sessionFonts == null ) {
            sessionFontKeys.set( new HashSet<>() );
        }
    }

    /**
     * The values are copied before release because releasing can delete files while the map is
     * still being cleared.
     */
    public static void cleanupForCurrentSession() {
        RunnableSession session = SessionLocator.getCurrent();
        synchronized ( session ) {
            Map<String, SessionFontHolder> sessionFonts = sessionFontHolders();
            new ArrayList<>( sessionFonts.values() ).forEach( SessionFontHolder::release );
            sessionFonts.clear();

            Set<FontKey> fontKeys = sessionFontKeys.get();
            if (fontKeys != null) {
                fontKeys.clear();
            }
        }
    }

    /**
     * Binds a font entry to its backing file. Only holders with deleteOnSessionEnd take part in
     * reference counting.
     */
    private static class SessionFontHolder {
        private FontEntry fontEntry;
        private TempFontFile tempFile;
        private boolean deleteOnSessionEnd;

        public SessionFontHolder( FontEntry fontEntry, TempFontFile tempFile, boolean deleteOnSessionEnd ) {
            this.fontEntry = fontEntry;
            this.tempFile = tempFile;
            this.deleteOnSessionEnd = deleteOnSessionEnd;
        }

        private void release() {
            if( deleteOnSessionEnd ) {
                tempFile.release();
            }
        }
    }

    /**
     * Identity of a font blob made from its length, a CRC of at most the first 2048 bytes, and the
     * AWT name and family. Two files that differ only after byte 2048 but share these values count
     * as the same font.
     */
    private static class FontKey {

        private long crc;
        private int length;
        private String name;
        private String family;
        private int keyHash;

        public FontKey( Font font, byte[] fontFile ) {
            length = fontFile.length;
            CRC32 crc32 = new CRC32();
            crc32.update( fontFile, 0, Math.min( 2048, fontFile.length ) );
            crc = crc32.getValue();
            this.name = font.getName();
            this.family = font.getFamily();
            // The int sum may overflow, which is harmless because it only has to be consistent
            // with equals.
            keyHash = length + (int)crc + name.hashCode() + family.hashCode();
        }

        @Override
        public boolean equals( Object obj ) {
            if( !(obj instanceof FontKey) ) {
                return false;
            }

            FontKey other = (FontKey)obj;

            return length == other.length
                && crc == other.crc
                && name.equals( other.name )
                && family.equals( other.family )
            ;
        }

        @Override
        public int hashCode() {
            return keyHash;
        }
    }

    /**
     * Reference count for a temporary file. It is deleted once it is initialized and no reference
     * is left, and a count of Integer.MIN_VALUE marks it as deleted.
     */
    private static class TempFontFile {
        private File file;
        private boolean initialized = false;
        private int refCount = 0;

        public TempFontFile( File file ) {
            this.file = file;
        }

        /**
         * Adds a reference to this file. Must be called before the file is marked initialized.
         */
        public void acquire() {
            // Integer.MIN_VALUE is the marker that the file was already deleted.
            if( refCount == Integer.MIN_VALUE ) {
                throw new IllegalStateException( "Cannot use an already deleted temporary font file! (" + file.getName() + ")" );
            }
            if( initialized ) {
                throw new IllegalStateException( "Cannot modify an already initialized font referencing! (" + file.getName() + ")" );
            }
            refCount++;
        }

        /**
         * Removes a reference to this file.
         * Can be called both before and after the font file has been marked initialized.
         */
        public void release() {
            // Holders with deleteOnSessionEnd false never acquire, so only owning holders may call
            // this.
            refCount--;
            deleteIfUnused();
        }

        /**
         * Mark the font initialized. From now on the file is deleted once it has no references.
         */
        public void markInitialized() {
            // Until this point the count can drop to zero without deleting the file, because names
            // are still being added.
            initialized = true;
            deleteIfUnused();
        }

        private void deleteIfUnused() {
            if( refCount <= 0 && initialized ) {
                ShutdownManager.delete( file );
                refCount = Integer.MIN_VALUE;
            }
        }

        /**
         * Equality is by path, but hashCode is not overridden, so these objects must not be used
         * as keys of a hash collection.
         */
        @Override
        public boolean equals( Object obj ) {
            if( !(obj instanceof TempFontFile) ) {
                return false;
            }
            TempFontFile other = (TempFontFile)obj;
            return file.equals( other.file );
        }
    }

}
