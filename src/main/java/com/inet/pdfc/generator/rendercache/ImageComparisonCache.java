package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.cache.PersistenceStoreMap;
import com.inet.cache.internal.AbstractMap;
import com.inet.lib.json.Bon;
import com.inet.pdfc.generator.postcompare.IPostComparator;
import com.inet.pdfc.results.FieldTypeResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cache to store image comparison data. The cache is cleaned when the comparison settings change. The images are compared via
 * findBitmapDiff or using a {@link IPostComparator}, whereas the post compare results overwrites the former results. However, the previous images
 * comparison method needs to be called in order to determine if both images are already the same, which is why the result of
 * {@link #getComparisonResult(PersistenceKey, PersistenceKey, long)} is basically a mix of the result of both methods. In a rare case,
 * although the images are differnet the block-based comparison might inaccuratly find both images to be the same, in which case there would be no
 * results for the {@link IPostComparator}.
 */
@InternalApi
public class ImageComparisonCache
{

    /**
     * This one entry holds the Settings that every other entry in the store was computed with.
     */
    private static final PersistenceKey settingsKey = PersistenceKey.create( "imagecomparisonsettings" );

    /**
     * The outcome of comparing two images via findBitmapDiff.
     *
     */
    public enum ComparisonOutcome
    {
        /**
         * Pixel perfect match without intensity tolerance or positional differences.
         */
        equal,
        /**
         * 4x4 block aware compare, has no mismatch at all.
         */
        blockDiff,
        /**
         * Has complex differences and did not fall into the former categories.
         */
        different
    }

    @Nonnull
    private final AbstractMap store;

    /**
     * Once set, it stays set. There is no way back to writable.
     */
    private boolean readOnly;

    /**
     * @param store the store to write through to.
     */
    public ImageComparisonCache( @Nonnull AbstractMap store )
    {
        this.store = store;
    }

    /**
     * This will prevent any modifications to the cache.
     */
    public void setReadOnly()
    {
        readOnly = true;
    }

    /**
     * Set the {@link Settings} to use on this cache. If the values of settings are different than the currently set one, the cache is cleared.
     * @param settings {@link Settings}
     */
    public synchronized void ensureSettings( @Nonnull Settings settings )
    {
        // A store with no settings yet, or with settings from an older cacheSchemaVersion, never
        // equals the new settings. Either case wipes every cached result.
        if( settings.equals( store.get( settingsKey ) ) )
        {
            return;
        }
        // The store is cleared even when read-only, but the new settings are then not written.
        // Every later call with the same settings therefore clears again.
        store.clear();
        if( readOnly )
        {
            return;
        }
        store.put( settingsKey, settings );
    }

    /**
     * @param image1Key The key of the first image.
     * @param image2Key The key of the second image.
     * @param occurrence the occurrence, if not matching {@code null} is returned.
     * @return the {@link ComparisonOutcome} or {@code null},
     */
    public @Nullable ComparisonOutcome getComparisonResult( @Nullable PersistenceKey image1Key, @Nullable PersistenceKey image2Key, long occurrence )
    {
        // An entry stored for another occurrence counts as a miss, but it stays in the store.
        // Because putComparisonResult skips existing keys, that old entry is never replaced.
        ComparisonResultEntry entry = findComparisonEntry( image1Key, image2Key );
        return entry != null && entry.getOccurrence( ) == occurrence ? entry.getComparisonResult( ) : null;
    }

    /**
     * @param image1Key The key of the first image.
     * @param image2Key The key of the second image.
     * @param occurrence the occurrence, if not matching {@code null} is returned.
     * @return the {@link PostCompareResultEntry} or {@code null},
     */
    public @Nullable ImageComparisonCache.PostCompareResultEntry getPostCompareResult( @Nullable PersistenceKey image1Key, @Nullable PersistenceKey image2Key, long occurrence )
    {
        PostCompareResultEntry entry = findPostCompareEntry( image1Key, image2Key );
        return entry != null && entry.getOccurrence( ) == occurrence ? entry : null;
    }

    /**
     * @param image1Key The key of the first image.
     * @param image2Key The key of the second image.
     * @param occurrence the occurrence, required for comparing whether the cached entry is still applicable.
     * @param result the result of a findBitmapDiff.
     */
    public void putComparisonResult( @Nullable PersistenceKey image1Key, @Nullable PersistenceKey image2Key, long occurrence, @Nonnull ComparisonOutcome result )
    {
        if( image1Key == null || image2Key == null )
        {
            return;
        }
        // The first result stored for a key pair wins. Later puts are ignored, even if they carry
        // another occurrence or outcome.
        if( findComparisonEntry( image1Key, image2Key ) != null )
        {
            return;
        }
        putEntry( comparisonKey( image1Key, image2Key ), new ComparisonResultEntry( result, occurrence ) );
    }

    /**
     * @param image1Key The key of the first image.
     * @param image2Key The key of the second image.
     * @param occurrence the occurrence, required for comparing whether the cached entry is still applicable.
     * @param result the result of a post compare.
     * @param comparisonResult the result of a findBitmapDiff.
     */
    public void putPostCompareResult( @Nullable PersistenceKey image1Key, @Nullable PersistenceKey image2Key, long occurrence,
                                      IPostComparator.@Nullable PostCompareResult result, @Nullable ComparisonOutcome comparisonResult )
    {
        if( image1Key == null || image2Key == null )
        {
            return;
        }
        // The findBitmapDiff outcome is stored before the post compare entry, so both lookups can
        // succeed for the same pair. The skip-if-present rule applies to each of them separately.
        if( comparisonResult != null )
        {
            putComparisonResult( image1Key, image2Key, occurrence, comparisonResult );
        }
        if( findPostCompareEntry( image1Key, image2Key ) != null )
        {
            return;
        }
        // A null post compare result is still stored, so a later lookup with a matching occurrence
        // returns an entry whose result is null.
        putEntry( postCompareKey( image1Key, image2Key ), new PostCompareResultEntry( result, occurrence ) );
    }

    private @Nullable ImageComparisonCache.ComparisonResultEntry findComparisonEntry( @Nullable PersistenceKey image1Key, @Nullable PersistenceKey image2Key )
    {
        if( image1Key == null || image2Key == null )
        {
            return null;
        }
        Object object = store.get( comparisonKey( image1Key, image2Key ) );
        // If the stored value has another type, or the key is missing, the result is null. The
        // caller then treats it as not cached.
        return object instanceof ComparisonResultEntry entry ? entry : null;
    }

    private @Nullable ImageComparisonCache.PostCompareResultEntry findPostCompareEntry( @Nullable PersistenceKey image1Key, @Nullable PersistenceKey image2Key )
    {
        if( image1Key == null || image2Key == null )
        {
            return null;
        }
        Object object = store.get( postCompareKey( image1Key, image2Key ) );
        return object instanceof PostCompareResultEntry entry ? entry : null;
    }

    /**
     * Self explaining, clears the cache!
     */
    public void clear()
    {
        store.clear();
    }

    /**
     * @return the size of the memory segment
     */
    public long getMemorySize()
    {
        return store.getMemorySize();
    }

    /**
     * @return the size of the swap segment
     */
    public long getSwapSize()
    {
        return store.getSwapSize();
    }

    /**
     * @return the overall size together with swapped entries.
     */
    public long size()
    {
        return store.size();
    }

    /**
     * @throws IOException on write error
     */
    public void swapAll() throws IOException
    {
        // The IOException is rethrown as it is so it is not wrapped twice. Any other exception
        // from swapping is wrapped so callers only deal with IOException.
        try
        {
            store.swapAll();
        }
        catch( IOException e )
        {
            throw e;
        }
        catch( Exception e )
        {
            throw new IOException( e );
        }
    }

    /**
     * @param prepareReuseForCaching if {@code false}, the cache is cleared before the store is closed
     */
    void clearForFinalize( boolean prepareReuseForCaching )
    {
        // With prepareReuseForCaching true, entries are kept so a later instance over the same
        // store can reuse them.
        if( !prepareReuseForCaching )
        {
            store.clear();
        }
        // Only a PersistenceStoreMap is closed here. Other store types stay open.
        if( store instanceof PersistenceStoreMap )
            store.close();
    }


    private void putEntry( @Nonnull PersistenceKey key, @Nonnull Object entry )
    {
        // All writes go through this method, so a read-only cache throws here instead of silently
        // dropping results. The guard stands at the public put methods only after their duplicate
        // check.
        if( readOnly )
            throw new IllegalStateException( "Read only document created by version 25.10 or earlier cannot be modifed by this version. Create a new comparison instead." );
        store.put( key, entry );
    }

    private static @Nonnull PersistenceKey comparisonKey( @Nonnull PersistenceKey image1Key, @Nonnull PersistenceKey image2Key )
    {
        return PersistenceKey.create( "imagecomparisoncomparison" + pairHash( image1Key, image2Key ) );
    }

    private static @Nonnull PersistenceKey postCompareKey( @Nonnull PersistenceKey image1Key, @Nonnull PersistenceKey image2Key )
    {
        return PersistenceKey.create( "imagecomparisonpostcompare" + pairHash( image1Key, image2Key ) );
    }

    /**
     * The hash covers both keys in order, so (a, b) and (b, a) are separate entries. Each string
     * is length-prefixed and the two keys are split by '|', so different key pairs do not run
     * together into the same byte stream. For example, "ab"+"c" and "a"+"bc" digest as "2:ab1:c"
     * and "1:a2:bc".
     */
    private static @Nonnull String pairHash( @Nonnull PersistenceKey image1Key, @Nonnull PersistenceKey image2Key )
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance( "SHA-256" );
            addKeyToDigest( digest, image1Key );
            digest.update( (byte)'|' );
            addKeyToDigest( digest, image2Key );
            byte[] bytes = digest.digest();
            // SHA-256 gives 32 bytes, which become 64 lowercase hex characters, two per byte with
            // the high nibble first.
            StringBuilder result = new StringBuilder( bytes.length * 2 );
            for( byte b : bytes )
            {
                result.append( Character.forDigit( ( b >> 4 ) & 0xf, 16 ) );
                result.append( Character.forDigit( b & 0xf, 16 ) );
            }
            return result.toString();
        }
        catch( NoSuchAlgorithmException e )
        {
            throw new IllegalStateException( e );
        }
    }

    private static void addKeyToDigest( @Nonnull MessageDigest digest, @Nonnull PersistenceKey key )
    {
        addStringToDigest( digest, key.keyValue() );
        Object runtimeData = key.getRuntimeData( );
        // A null runtime data value hashes the same as one whose toString() is empty, so keys that
        // differ only in that way share an entry.
        addStringToDigest( digest, runtimeData != null ? runtimeData.toString( ) : "" );
    }

    private static void addStringToDigest( @Nonnull MessageDigest digest, @Nonnull String value )
    {
        byte[] bytes = value.getBytes( StandardCharsets.UTF_8 );
        digest.update( Integer.toString( bytes.length ).getBytes( StandardCharsets.UTF_8 ) );
        digest.update( (byte)':' );
        digest.update( bytes );
    }

    @JsonData
    public static class ComparisonResultEntry implements InetSerializable<ComparisonResultEntry, ComparisonResultEntrySerializer>, Serializable
    {


        @Nullable
        private ComparisonOutcome comparisonResult;

        private long occurrence;

        /**
         * Default constructor.
         */
        public ComparisonResultEntry()
        {
            // runtime only
        }

        public ComparisonResultEntry( @Nonnull ComparisonOutcome comparisonResult, long occurrence )
        {
            this.comparisonResult = comparisonResult;
            this.occurrence = occurrence;
        }

        public long getOccurrence()
        {
            return occurrence;
        }

        public void setOccurrence( long occurrence )
        {
            this.occurrence = occurrence;
        }

        public @Nullable ComparisonOutcome getComparisonResult()
        {
            return comparisonResult;
        }

        public void setComparisonResult( @Nullable ComparisonOutcome comparisonResult )
        {
            this.comparisonResult = comparisonResult;
        }

        @Override public ComparisonResultEntrySerializer getSerializer()
        {
            return new ComparisonResultEntrySerializer();
        }
    }

    @JsonData
    public static class ComparisonResultEntrySerializer implements InetSerializer<ComparisonResultEntry, ComparisonResultEntrySerializer>
    {

        @Override public void write( @Nonnull OutputStream out, ComparisonResultEntry object ) throws IOException
        {
            // Each serialized entry starts with a format byte of 1, followed by the Bon binary
            // form. read() skips this byte without checking its value.
            out.write( 1 );
            new Bon( ).toBinary( object, out );
        }

        @Override public ComparisonResultEntry read( @Nonnull InputStream in ) throws IOException
        {
            // The leading format byte is skipped here, so it must match the single byte that
            // write() emits.
            in.read( );
            return new Bon( ).fromBinary( in, ComparisonResultEntry.class );
        }
    }

    @JsonData
    public static class PostCompareResultEntry implements InetSerializable<PostCompareResultEntry, PostCompareResultEntrySerializer>, Serializable
    {


        @Nullable
        private IPostComparator.PostCompareResult postCompareResult;

        private long occurrence;

        /**
         * Default constructor.
         */
        public PostCompareResultEntry()
        {
            // runtime only
        }

        public PostCompareResultEntry( @Nullable IPostComparator.PostCompareResult postCompareResult, long occurrence )
        {
            this.postCompareResult = postCompareResult;
            this.occurrence = occurrence;
        }

        public long getOccurrence()
        {
            return occurrence;
        }

        public void setOccurrence( long occurrence )
        {
            this.occurrence = occurrence;
        }

        public IPostComparator.@Nullable PostCompareResult getPostCompareResult()
        {
            return postCompareResult;
        }

        public void setPostCompareResult( IPostComparator.@Nullable PostCompareResult postCompareResult )
        {
            this.postCompareResult = postCompareResult;
        }

        @Override public PostCompareResultEntrySerializer getSerializer()
        {
            return new PostCompareResultEntrySerializer();
        }
    }

    @JsonData
    public static class PostCompareResultEntrySerializer implements InetSerializer<PostCompareResultEntry, PostCompareResultEntrySerializer>
    {

        @Override public void write( @Nonnull OutputStream out, PostCompareResultEntry object ) throws IOException
        {
            out.write( 1 );
            new Bon( ).toBinary( object, out );
        }

        @Override public PostCompareResultEntry read( @Nonnull InputStream in ) throws IOException
        {
            // The leading format byte is skipped, matching the one written by write().
            in.read( );
            HashMap dateMap = new HashMap<>();
            // The post compare result needs the FieldTypeResolver so that Bon can rebuild its
            // field types when reading it back.
            return (PostCompareResultEntry)new Bon( ).fromBinary( in, PostCompareResultEntry.class, dateMap, new FieldTypeResolver() );
        }
    }

    /**
     * The Settings object is used to compare whether the stored results can be used.
     *
     */
    @JsonData
    public static class Settings implements InetSerializable<Settings, SettingsSerializer>, Serializable
    {

        private int cacheSchemaVersion;

        private double pixelTolerance;

        private boolean useMediumValue;

        private boolean showArea;

        private boolean metaComparison;

        private double sizeTolerance;

        /**
         * Default constructor.
         */
        public Settings()
        {
            // runtime only
        }

        /**
         * @param pixelTolerance the tolerance for equality
         * @param useMediumValue switch that decides whether the average value or the smallest difference is used as mismatch value.
         * @param showArea whether the area is shown.
         * @param metaComparison whether text has been compared.
         * @param sizeTolerance the tolerance for size equality
         */
        public Settings( double pixelTolerance, boolean useMediumValue, boolean showArea, boolean metaComparison, double sizeTolerance )
        {
            // Raising this number makes new Settings unequal to any stored ones, so ensureSettings
            // clears results cached under the older layout.
            this.cacheSchemaVersion = 3;
            this.pixelTolerance = pixelTolerance;
            this.useMediumValue = useMediumValue;
            this.showArea = showArea;
            this.metaComparison = metaComparison;
            this.sizeTolerance = sizeTolerance;
        }

        public int getCacheSchemaVersion()
        {
            return cacheSchemaVersion;
        }

        public double getPixelTolerance()
        {
            return pixelTolerance;
        }

        public boolean isUseMediumValue()
        {
            return useMediumValue;
        }

        public boolean isShowArea()
        {
            return showArea;
        }

        public boolean isMetaComparison()
        {
            return metaComparison;
        }

        public double getSizeTolerance()
        {
            return sizeTolerance;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + cacheSchemaVersion;
            long temp;
            temp = Double.doubleToLongBits( pixelTolerance );
            result = prime * result + (int)( temp ^ ( temp >>> 32 ) );
            result = prime * result + ( useMediumValue ? 1231 : 1237 );
            result = prime * result + ( showArea ? 1231 : 1237 );
            result = prime * result + ( metaComparison ? 1231 : 1237 );
            temp = Double.doubleToLongBits( sizeTolerance );
            result = prime * result + (int)( temp ^ ( temp >>> 32 ) );
            return result;
        }

        @Override
        public boolean equals( Object obj )
        {
            if( this == obj )
                return true;
            if( obj instanceof Settings other )
            {
                // Doubles are compared with Double.compare, so NaN equals NaN, while 0.0 and -0.0
                // differ. This matches the doubleToLongBits hashing in hashCode.
                return this.cacheSchemaVersion == other.cacheSchemaVersion
                        && Double.compare( this.pixelTolerance, other.pixelTolerance ) == 0
                        && this.useMediumValue == other.useMediumValue
                        && this.showArea == other.showArea
                        && this.metaComparison == other.metaComparison
                        && Double.compare( this.sizeTolerance, other.sizeTolerance ) == 0;
            }
            return false;
        }

        @Override public SettingsSerializer getSerializer()
        {
            return new SettingsSerializer();
        }
    }

    @JsonData
    public static class SettingsSerializer implements InetSerializer<Settings, SettingsSerializer>
    {

        @Override public void write( @Nonnull OutputStream out, Settings object ) throws IOException
        {
            out.write( 1 );
            new Bon( ).toBinary( object, out );
        }

        @Override public Settings read( @Nonnull InputStream in ) throws IOException
        {
            // The leading format byte is skipped, matching the one written by write().
            in.read( );
            return new Bon( ).fromBinary( in, Settings.class );
        }
    }
}
