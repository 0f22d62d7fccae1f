package com.inet.font.truetype;

import com.inet.annotations.InternalApi;
import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.font.FontFamily;
import com.inet.font.cache.FontNameProcessor;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import javax.annotation.SuppressFBWarnings;

/**
 * A Class that provide a synchronized FontFactory Cache for each Session.
 */
@InternalApi
public class SessionFontFactoryCache
{
  /**
   * Per-session map from composite font name to its registered temporary font.
   */
  private static final SessionLocal<Map<String, SessionFontEntry>> fontMapLocal = new SessionLocal<>();

  /**
   * Per-session keys of font byte arrays already written, so the same data is not written to disk
   * twice.
   */
  private static final SessionLocal<Set<SessionFontKey>> sessionKeys = new SessionLocal<>();

  /**
   * Per session the action that registers its fonts when the first font is looked up.
   */
  private static final Map<Object, Runnable> onDemandRegistrations = Collections.synchronizedMap( new WeakHashMap<>() );

  /**
   * Sets the action that registers the fonts of a session. It runs on each font lookup in that session, so it must
   * return at once when the fonts are already registered.
   *
   * @param session the session
   * @param registration the action that registers the fonts with {@link #addTempFont(Font, byte[])}
   */
  public static void setOnDemandRegistration( Object session, Runnable registration )
  {
    onDemandRegistrations.put( session, registration );
  }

  /**
   * @param font the font
   * @param fontFile The TrueTypeFont font data (bytes of a font)
   */
  public static void addTempFont( Font font, byte[] fontFile ) throws IOException
  {
    addTempFont( font, fontFile, null );
  }

  /**
   * @param font the font
   * @param fontFile The TrueTypeFont font data (bytes of a font)
   * @param cmapAddition mapping of CMap to be added (may be null)
   */
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
  public static void addTempFont( Font font, byte[] fontFile, Map<Character, char[]> cmapAddition ) throws IOException
  {
    SessionFontKey fontKey = new SessionFontKey( font, fontFile );
    // check if we are already in a session
    if( !SessionLocator.exists() )
    {
      LogManager.getApplicationLogger().warn( "No Session was set for adding Temporory Font" );
      return;
    }

    // synchronize on session
    RunnableSession session = SessionLocator.getCurrent();
    // The duplicate check and the key insertion are in separate synchronized blocks, so two
    // threads adding the same font at once can both write a file.
    synchronized( session )
    {
      // check if we already added this font
      Set<SessionFontKey> keys = sessionKeys.get();
      if( keys != null && keys.contains( fontKey ) )
        return;
    }

    // write the font data to a temporary file in the default directory
    File tempFontLocation = HardDiskExternalDataWriterFactory.getDefaultDir();
    File tempFontFile = File.createTempFile( "FontPool_S" + LogID.getID() + "_TTFont", ".ttf", tempFontLocation );

    try(OutputStream os = new FileOutputStream( tempFontFile ))
    {
      os.write( fontFile );
    }
    if( LogManager.getApplicationLogger().isDebug() )
      LogManager.getApplicationLogger().debug( "Storing session font: " + font + " to " + tempFontFile );
    // Schedule deletion of temp file:
    ShutdownManager.deleteOnShutdown( tempFontFile );
    loadFontFile( tempFontFile, true, cmapAddition );

    // remember the key so the font is not stored again
    synchronized( session )
    {
      Set<SessionFontKey> keys = sessionKeys.get();
      if( keys == null )
      {
        keys = new HashSet<>();
        sessionKeys.set( keys );
      }
      keys.add( fontKey );
    }

  }

  /**
   * Register a temporary font for the current session.
   *
   * @param fontPath
   *          to a TrueType font file
   * @param deleteOnSessionEnd
   *          if the file should be automatically deleted when the session ends
   *
   */
  public static void addTempFont( File fontPath, boolean deleteOnSessionEnd )
  {
    loadFontFile( fontPath, deleteOnSessionEnd, null );
  }

  private static void loadFontFile( File ttfPath, boolean deleteOnSessionEnd, Map<Character, char[]> cMap )
  {
    if( ttfPath == null || ttfPath.isDirectory() )
      throw new IllegalArgumentException( "The font path of a session font must point to a font file." );

    FontFactory[] factories = FontCollection.getFontFactories( ttfPath.getAbsolutePath() );

    if( cMap != null && factories != null )
    {
      // A collection file yields several factories, and the CMap addition cannot be tied to one of
      // them.
      if( factories.length > 1 )
      {
        // If the CMap addition cannot be applied unambiguously, it is ignored.
        LogManager.getApplicationLogger().error( "PDF CMap addition for font '" + ttfPath.getName() + "' is ambiguous (maps to more than one font file) and will be ignored" );
        cMap = null;
      }
      else
      {
        factories[0].setCMapAddition( cMap );
      }
    }
    registerFontFactories( factories, ttfPath, deleteOnSessionEnd );
  }

  private static void registerFontFactories( FontFactory[] factories, File ttfPath, boolean deleteOnSessionEnd )
  {
    if( factories == null )
    {
      return;
    }
    // One TempFontFile is shared by all names of all factories from this file. Its reference count
    // decides when the file is deleted.
    TempFontFile ttfRef = new TempFontFile( ttfPath );
    try
    {
      for( FontFactory factory : factories )
      {
        Set<String> names = new HashSet<>();
        String[] factoryNames = factory.getFullNames();
        if( factoryNames == null || factoryNames.length == 0 )
        {
          LogManager.getApplicationLogger().error( "Cannot add temporary font, it has no name" );
          continue;
        }

        // add full names
        for( String fullName : factoryNames )
        {
          // Full names that match the family name get the factory's style; other full names are
          // registered as plain.
          int suggestedStyle = factory.hasFamilyName( fullName ) ? factory.getStyle() : Font.PLAIN;
          names.add( FontNameProcessor.getCompositeName( fullName, suggestedStyle ) );
        }

        // add family name
        FontFamily family = factory.getFamily();
        if( family.getName() != null )
        {
          names.add( FontNameProcessor.getCompositeName( family.getName(), factory.getStyle() ) );
        }

        names.forEach( name -> registerFontName( ttfRef, deleteOnSessionEnd, factory, name ) );
      }
    }
    finally
    {
      // Marking initialized in finally allows deletion even if registration failed partway. A file
      // with no references is deleted here at once.
      ttfRef.markInitialized();
    }
  }

  private static void registerFontName( TempFontFile ttfRef, boolean deleteOnSessionEnd, FontFactory factory, String fontName )
  {
    synchronized( SessionLocator.getCurrent() )
    {
      ttfRef.addReference();
      SessionFontEntry oldEntry = getFontMap().put( fontName, new SessionFontEntry( factory, ttfRef, deleteOnSessionEnd ) );
      if( oldEntry != null )
      {
        // A replaced entry releases its file only when it was marked for deletion and points to a
        // different file.
        if( oldEntry.deleteOnSessionEnd && !ttfRef.equals( oldEntry.fileRef ) )
        {
          // delete files that are replaced in this session
          oldEntry.fileRef.removeReference();
        }
      }
    }
  }

  protected static Map<String, SessionFontEntry> getFontMap()
  {
    Map<String, SessionFontEntry> fontMap = fontMapLocal.get();
    if( fontMap == null )
    {
      fontMap = new HashMap<>();
      fontMapLocal.set( fontMap );
    }
    return fontMap;
  }

  static FontFactory getFontFactory( String compositeFontName )
  {
    Object session = SessionLocator.getCurrent();
    Runnable registration = session != null ? onDemandRegistrations.get( session ) : null;
    if( registration != null )
    {
      registration.run();
    }
    // was the font registered as temporary font in this session?
    Map<String, SessionFontEntry> fontMap = fontMapLocal.get();
    if( fontMap != null )
    {
      SessionFontEntry entry = fontMap.get( compositeFontName );
      return entry != null ? entry.factory : null;
    }
    return null;
  }

  /**
   * Initialize the cache for the current session. Call
   * {@link #cleanupForCurrentSession()} to clear{@link SessionLocal}s used internally.
   */
  public static void startForCurrentSession()
  {
    // Creates the session map and key set up front so later calls find them.
    getFontMap();
    Set<SessionFontKey> keys = sessionKeys.get();
    if( keys == null )
    {
      sessionKeys.set( new HashSet<>() );
    }
  }

  /**
   * Clears {@link SessionLocal}s that may hold references in the current session, especially temporary fonts.
   */
  public static void cleanupForCurrentSession()
  {
    // Synchronize on session to prevent that session fonts are modified while we remove SessionLocal's:
    synchronized( SessionLocator.getCurrent() )
    {
      Map<String, SessionFontFactoryCache.SessionFontEntry> fontMap = getFontMap();
      if( LogManager.getApplicationLogger().isDebug() && !fontMap.isEmpty() )
      {
        String names = fontMap.keySet().stream().collect( Collectors.joining( "," ) );
        LogManager.getApplicationLogger().debug( "Clearing session fonts: " + names );
      }

      // Call release for all entries before clearing!
      // otherwise we lose the info which files can be deleted.
      new ArrayList<>( fontMap.values() ).forEach( SessionFontEntry::release );
      fontMap.clear();

      Set<SessionFontKey> keys = sessionKeys.get();
      if( keys != null )
      {
        keys.clear();
      }
    }
  }

  private static class SessionFontEntry
  {

    private FontFactory factory;

    private TempFontFile fileRef;

    private boolean deleteOnSessionEnd;

    public SessionFontEntry( FontFactory factory, TempFontFile fileRef, boolean deleteOnSessionEnd )
    {
      this.factory = factory;
      this.fileRef = fileRef;
      this.deleteOnSessionEnd = deleteOnSessionEnd;
    }

    private void release()
    {
      if( deleteOnSessionEnd )
      {
        fileRef.removeReference();
      }
    }

  }

  /**
   * Identifies font data by length, a CRC over at most the first 2048 bytes, and the font and
   * family names. Data that differs only after 2 KB with equal length and names counts as a
   * duplicate.
   */
  private static class SessionFontKey
  {

    // CRC32 of the first bytes of the font data
    private long crc;

    // length of the font data
    private int length;

    // reduces probability of collisions
    private String fontName;

    private String familyName;

    private int hash;

    public SessionFontKey( Font font, byte[] bytes )
    {
      this.length = bytes.length;
      CRC32 crc = new CRC32();
      // only the first 2 KB are checksummed
      crc.update( bytes, 0, Math.min( 2048, bytes.length ) );
      this.crc = crc.getValue();

      fontName = font.getName();
      familyName = font.getFamily();

      // Precomputed once and consistent with equals, since equal keys share all four inputs.
      hash = length + (int)this.crc + fontName.hashCode() + familyName.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
      if( !(obj instanceof SessionFontKey) )
      {
        // not the right key
        return false;
      }

      SessionFontKey other = (SessionFontKey)obj;
      return length == other.length && crc == other.crc && fontName.equals( other.fontName ) && familyName.equals( other.familyName );
    }

    @Override
    public int hashCode()
    {
      return hash;
    }
  }

  /**
   * Provide synchronized access to font files.
   */
  private static class TempFontFile
  {

    /**
     * Location of the file.
     */
    private File file;

    /**
     * true if all references were added once
     */
    private boolean initialized = false;

    /**
     * Number of references to the file.
     */
    private int refCount = 0;

    /**
     * @param ttfPath the font file
     */
    public TempFontFile( File ttfPath )
    {
      this.file = ttfPath;
    }

    /**
     * Increase the reference counter of the file. A file that was deleted cannot be used anymore.
     */
    public void addReference()
    {
      // Integer.MIN_VALUE marks a deleted file, so any later use fails instead of pointing to a
      // missing file.
      if( refCount == Integer.MIN_VALUE )
      {
        throw new IllegalStateException( "Cannot use an already deleted temporary font file! (" + file.getName() + ")" );
      }
      // References may only be added before markInitialized, so the count cannot rise again after
      // deletion has been allowed.
      if( initialized )
      {
        throw new IllegalStateException( "Cannot modify an already initialized font referencing! (" + file.getName() + ")" );
      }

      refCount++;
    }

    /**
     * Decrease the reference counter and delete if it reaches zero.
     */
    public void removeReference()
    {
      refCount--;
      deleteIfUnused();
    }

    /**
     * Mark the file as initialized.
     */
    public void markInitialized()
    {
      initialized = true;
      deleteIfUnused();
    }

    private void deleteIfUnused()
    {
      // Before initialization a count of zero does not delete, because references are still being
      // added during registration.
      if( refCount <= 0 && initialized )
      {
        ShutdownManager.delete( file );
        refCount = Integer.MIN_VALUE; // end marker to detect later actual use
      }
    }

    /**
     * Equality uses the file only. hashCode is not overridden, so equal instances can hash
     * differently.
     */
    @Override
    public boolean equals( Object obj )
    {
      if( !(obj instanceof TempFontFile) )
      {
        return false;
      }
      return file.equals( ((TempFontFile)obj).file );
    }

  }

}
