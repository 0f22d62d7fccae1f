package com.inet.report.pool;

import com.inet.report.BaseUtils;
import com.inet.report.FontFamily;
import com.inet.report.ReportConfig;
import com.inet.report.FontContext;
import com.inet.report.layout.AsianCidFont;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Loads and caches fonts from the configured font paths
 */
public final class FontPool {

    /**
     * whether embedded fonts are enabled
     */
    public static boolean embeddedFontsEnabled = true;

    private static final HashMap fontCache = new HashMap( 128 );

    private static final HashMap metricsCache = new HashMap( 128 );

    /* for faster search */
    private static HashMap faceByName = null;

    private static HashMap fontPathByName = null;

    private static ArrayList families;

    /* font paths of the last load */
    private static ArrayList<String> fontPaths;

    /**
     * Constructor
     */
    public FontPool() {
    }

    /**
     * returns a Font instance
     * 
     * @param name  font name
     * @param style font style (plane, bold,...)
     * @param size  font size
     * @return newly created or cached instance
     */
    public final static Font createFont( String name, int style, int size ) {
        // Only the bold and italic bits are kept, so any other style bits map to the same cache
        // key and the same derived font.
        style = style & (Font.BOLD | Font.ITALIC);
        StringBuffer sb = new StringBuffer( name );
        // Style and size are packed into single chars after the name. Size is cast to char, so
        // sizes that differ by 65536 collide; the name is not separated, so "Arial" with style 1
        // and a name ending in char 1 could share a key.
        sb.append( (char)style );
        sb.append( (char)size );
        String key = sb.toString();
        Font font = (Font)fontCache.get( key );
        if( font == null ) {
            // faceByName is null until loadFonts has run, and also after a failed path load has
            // set it to null; the maps are keyed by name plus style digit.
            String faceKey = resolveFontName( name, style );
            if( faceByName != null && faceByName.containsKey( faceKey ) ) {
                String path = (String)fontPathByName.get( faceKey );
                try {
                    // The file stream is not closed here; a font file found by name but unreadable
                    // is logged and falls through to the AWT constructor below.
                    font = Font.createFont( Font.TRUETYPE_FONT, new FileInputStream( path ) );
                    if( font != null ) {
                        font = font.deriveFont( (float)size );
                        // Size is applied first because deriveFont(int) only changes style and
                        // keeps the size just set.
                        font = font.deriveFont( style );
                    }
                } catch( FileNotFoundException fnfEx ) {
                    BaseUtils.logStackTrace( fnfEx );
                } catch( FontFormatException ffEx ) {
                    BaseUtils.logStackTrace( ffEx );
                } catch( IOException ioEx ) {
                    BaseUtils.logStackTrace( ioEx );
                }
            }
            if( font == null ) {
                // Fallback for names not loaded from font paths or whose file failed; AWT
                // substitutes a default face for unknown names, so the result is never null here.
                font = new Font( name, style, size );
            }
            if( font != null ) {
                fontCache.put( key, font );
            }
        }
        return font;
    }

    /**
     * Returns the cached font metrics of the given font.
     *
     * @param font
     *            a AWT font object
     * @return fontmetric
     */
    public final static FontMetrics getFontMetrics2( Font font ) {
        // The cache key is the Font itself and relies on Font.equals and hashCode; entries are
        // never evicted.
        FontMetrics metric = (FontMetrics)metricsCache.get( font );
        if( metric == null ) {
            metric = Toolkit.getDefaultToolkit().getFontMetrics( font );
            metricsCache.put( font, metric );
        }
        return metric;
    }

    /**
     * Loads the default fonts
     */
    public static final void loadFonts() {

        ArrayList paths = readFontPaths();
        // Fonts are reloaded only when the configured path set changed, compared ignoring case and
        // order. Calling again with the same paths keeps all maps untouched.
        if( fontPaths == null || fontPaths.size() != paths.size() || !containsAllIgnoreCase( fontPaths, paths ) ) {
            fontPaths = paths;
        } else {
            return;
        }
        int counter = 0;

        // The lookup maps are replaced, not cleared, so callers holding the old maps keep seeing
        // the old data.
        faceByName = new HashMap();
        fontPathByName = new HashMap();
        aliasMap = new HashMap();
        families = new ArrayList();

        for( String fontpath : fontPaths ) {
            try {
                if( BaseUtils.isDebugEnabled() ) {
                    BaseUtils.logDebug( "Load ttf fonts from font path: " + fontpath );
                }
                File fDir = new File( fontpath );
                if( !fDir.isDirectory() ) {
                    BaseUtils.logInfo( "No such path: " + fontpath );
                    // A missing directory is skipped, so later paths in the list are still
                    // scanned.
                    continue;
                }
                String[] names = fDir.list();
                if( names != null ) {
                    for( int i = 0; i < names.length; i++ ) {
                        String name = names[i].toLowerCase();
                        if( name.endsWith( ".ttf" ) || name.endsWith( ".ttc" ) || name.endsWith( ".tte" ) ) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            // The first test checks a space followed by a backslash, not a lone
                            // backslash. readFontPaths already ends every entry with "/", so
                            // nothing is appended for configured paths.
                            if( !fontpath.endsWith( " \\" ) && !fontpath.endsWith( "/" ) ) {
                                fontpath = fontpath + System.getProperty( "file.separator" );
                            }
                            String path = fontpath + names[i];
                            try {
                                FontFace[] faces = FontCollection.readFaces( path );
                                if( faces != null ) {
                                    for( int j = 0; j < faces.length; j++ ) {
                                        String[] names2 = faces[j].getNames();
                                        if( names2 == null || names2.length == 0 ) {
                                            BaseUtils.logInfo( "font names not found in file '" + path + "'" );
                                        } else {
                                            counter++;
                                            for( int k = 0; k < names2.length; k++ ) {
                                                if( names2[k] == null || names2[k].length() == 0 ) {
                                                    continue;
                                                }
                                                // A face is registered under each of its names; only
                                                // names that are style names carry the face style,
                                                // others count as plain.
                                                int style = faces[j].isStyleName( names2[k] ) ? faces[j]
                                                        .getStyleFlags() : Font.PLAIN;
                                                String name2 = resolveFontName( names2[k], style );
                                                fontPathByName.put( name2, path );
                                                faceByName.put( name2, faces[j] );
                                            }
                                            FontFamily familiy = faces[j].getFamily();
                                            if( familiy.getName() != null ) {
                                                // Families are deduplicated by equals; the family is
                                                // also stored under its name plus style so lookups
                                                // by family and style find this face.
                                                registerFamily( familiy );
                                                String name2 = resolveFontName( familiy.getName(),
                                                        faces[j].getStyleFlags() );
                                                fontPathByName.put( name2, path );
                                                faceByName.put( name2, faces[j] );
                                                if( familiy.hasLocalizedName() ) {
                                                    name2 = resolveFontName( familiy.toString(), faces[j]
                                                            .getStyleFlags() );
                                                    fontPathByName.put( name2, path );
                                                    faceByName.put( name2, faces[j] );
                                                }
                                                familiy.setFontPath( path );
                                                if(faces[j].isSymbolic()){
                                                    familiy.setSymbolicFlag();
                                                }
                                            } else {
                                                BaseUtils.logWarning( "font family name not found" );
                                            }
                                        }
                                    }
                                }
                            } catch( Exception e ) {
                                BaseUtils.logException( e );
                            }
                        }
                    }
                } else {
                    BaseUtils.logInfo( "Either I/O Error or no such font path: " + fontpath );
                    return;
                }
            } catch( Exception e ) {
                BaseUtils.logError( "Exception while loading fonts from font path." );
                BaseUtils.printException( e );
                // After any exception the face map is dropped, so findFace returns null for every
                // name until the next successful reload with changed paths.
                faceByName = null;
            }
        }
        BaseUtils.logInfo( "Count of installed fonts : " + counter );
    }

    /**
     * Tests if every element of the first list is contained in the second list, ignoring case.
     * 
     * @param list1
     *            first list of elements to test
     * @param list2
     *            second list of elements to test against
     * @return all equals
     */
    private static boolean containsAllIgnoreCase( ArrayList list1, ArrayList list2 ) {
        // Returns true for an empty first list. The check is one-directional; callers compare
        // sizes first so equal sizes with all matched means the same set.
        boolean equal = true;
        Iterator it1 = list1.iterator();
        while( it1.hasNext() ) {
            equal = false;
            String item = (String)it1.next();
            Iterator it2 = list2.iterator();
            while( it2.hasNext() ) {
                if( item.equalsIgnoreCase( (String)it2.next() ) ) {
                    equal = true;
                    break;
                }
            }
            if( !equal ) {
                break;
            }
        }
        return equal;
    }

    /**
     * Finds a font by name
     * 
     * @param name
     *            name of the font
     * @return the font face or <code>null</code>
     */
    private static final FontFace findFace( String name ) {
        if( name == null ) {
            BaseUtils.logInfo( "font name null" );
            return null;
        }
        if( faceByName == null ) {
            return null;
        }
        // Names are trimmed before lookup but not case-folded, so keys must match case exactly.
        return (FontFace)faceByName.get( name.trim() );
    }

    /**
     * creates a layoutfont
     * 
     * @param name
     *            font name
     * @param style
     *            font style (bold, italic)
     * @param createFont2D
     *            passed to the scalable layout font
     * @return instance
     */
    public final static LayoutFont createLayoutFont( String name, int style, boolean createFont2D ) {
        return createLayoutFontWithContext( name, style, null, createFont2D );
    }

    /**
     * creates a layoutfont
     * 
     * @param name
     *            font name
     * @param style
     *            font style (bold, italic)
     * @param fontContext
     *            context (locale, fallback fonts)
     * @param createFont2D
     *            passed to the scalable layout font
     * @return instance
     */
    public final static LayoutFont createLayoutFontWithContext( String name, int style, FontContext fontContext, boolean createFont2D ) {

        boolean bold = false;
        boolean italic = false;

        style = style & (Font.BOLD | Font.ITALIC);

        LayoutFont lFont = null;
        // If no face exists for the exact style, the plain face is used and bold or italic are
        // requested as synthetic styles from the layout.
        FontFace face = findFace( resolveFontName( name, style ) );
        if( face == null ) {
            face = findFace( resolveFontName( name, Font.PLAIN ) );
            switch( style ) {
                case Font.BOLD | Font.ITALIC:
                    bold = true;
                    italic = true;
                    break;
                case Font.BOLD:
                    bold = true;
                    break;
                case Font.ITALIC:
                    italic = true;
                    break;
                default:
                    break;
            }
        }
        if( face != null ) {
            PageLayout2 layout = face.createLayout( bold, italic, style, fontContext );
            // Only complete layouts become scalable fonts; incomplete ones get the basic
            // LayoutFont.
            if( layout.isComplete() ) {
                lFont = new ScalableLayoutFont( layout, createFont2D );
            } else {
                lFont = new LayoutFont( layout );
            }
        }

        // Returns null when neither the styled nor the plain name is registered.
        return lFont;
    }

    private static final Vector fontInstances = new Vector();

    /**
     * return a cached instance of the font
     * 
     * @param name
     *            name of the font (no style in the name!)
     * @param style
     *            style of the font (bold or italic)
     * @param fontContext
     *            context (locale, fallback fonts)
     * @return PageLayout2 instance
     */
    public final static PageLayout2 getCachedInstance( String name, int style, FontContext fontContext ) {
        // The cache is matched by any of the layout's name lines, ignoring case, together with the
        // stored style. fontContext is not passed on and is not part of the match.
        name = name.trim();
        int i = 0;
        PageLayout2 layout = null;
        for( ; i < fontInstances.size(); i++ ) {
            layout = (PageLayout2)fontInstances.elementAt( i );
            int j = 0;
            for( ; j < layout.lines.length; j++ ) {
                if( layout.lines[j].trim().equalsIgnoreCase( name ) && layout.getPageNumber() == style ) {
                    break;
                }
            }
            if( j < layout.lines.length ) {
                break;
            }
        }
        // On a miss the new layout is cached only if non-null, so unknown names are looked up
        // again on every call.
        if( i == fontInstances.size() ) {
            layout = getInstance( name, style, null );
            if( layout != null ) {
                fontInstances.addElement( layout );
            }
        }
        return layout;
    }

    /**
     * Finds a font by name
     * 
     * @param name
     *            name of the font
     * @param style
     *            style of the font
     * @param fontContext
     *            context or <code>null</code>
     * @return PageLayout instance
     */
    public final static PageLayout2 getInstance( String name, int style, FontContext fontContext ) {
        boolean bold = false;
        boolean italic = false;
        style = style & (Font.BOLD | Font.ITALIC);

        PageLayout2 layout = null;
        FontFace face = findFace( resolveFontName( name, style ) );
        if( face == null ) {
            // Like createLayoutFontWithContext, the fallback looks up the plain face.
            face = findFace( resolveFontName( name, Font.PLAIN ) );
            switch( style ) {
                case Font.BOLD | Font.ITALIC:
                    bold = true;
                    italic = true;
                    break;
                case Font.BOLD:
                    bold = true;
                    break;
                case Font.ITALIC:
                    italic = true;
                    break;
                default:
                    break;
            }
        }
        if( face != null ) {
            layout = face.createLayout( bold, italic, style, fontContext );
        }
        return layout;
    }

    /**
     * Returns the registered font families.
     * 
     * @param embeddable
     *            currently ignored
     * @return <code>List<FontFamily></code> fontfamilies
     */
    public static List getFamilies( boolean embeddable ) {
        return families;
    }

    /**
     * Create a CID font object from truetype and opentype file
     * 
     * @param path
     *            file path of the font resource
     * @param encoding
     *            unicode-decoder
     * @param style
     *            font style
     * @param faceIndex
     *            index of face (if multiple faces per resource)
     * @return initialized font object
     */
    public static AsianCidFont newFontDescriptor( String path, String encoding, int style, int faceIndex ) {
        return new AsianCidFont( path, encoding, style & (Font.BOLD | Font.ITALIC), faceIndex );
    }

    /**
     * Create font name for hash map of font face. The style will be added because we have only one family object per
     * font name.
     * 
     * @param name
     *            font name
     * @param style
     *            font style
     * @return font name extended with style hint
     */
    public static String resolveFontName( String name, int style ) {
        style = style & (Font.BOLD | Font.ITALIC);
        // The style number is appended to the name, for example "Arial" with bold (1) gives the
        // key "Arial1".
        String key = name + style;
        if( style != 0 ) {
            if( findFace( key ) == null ) {
                int styleAdditive = 0;
                // When no such key exists, localized style words are stripped from the name and
                // counted: bold words add 1 and italic words add 2. For example "Arial Bold" with
                // italic gives "Arial" plus (2 | 1), which is "Arial3".
                for( int i = 0; i < STYLE_KEYWORDS.length; i++ ) {
                    int ip = -1;
                    int ie = -1;
                    for( int j = 0; j < STYLE_KEYWORDS[i].length; j++ ) {
                        // Only the first matching keyword per group is removed, and matching is
                        // case-sensitive.
                        if( (ip = name.indexOf( STYLE_KEYWORDS[i][j] )) != -1 ) {
                            ie = ip + STYLE_KEYWORDS[i][j].length();
                            break;
                        }
                    }
                    if( ip != -1 ) {
                        name = name.substring( 0, ip ).trim() + name.substring( ie ).trim();
                        styleAdditive += i + 1;
                    }
                }
                name = name + (style | styleAdditive);
                return name;
            }
        }
        return key;
    }

    /* additional text tags of styles for font names */
    private static final String[] STYLE_SUFFIXES = { "", " Bold", " Italic", " Bold Italic" };

    private static final String[][] STYLE_KEYWORDS = {
        // bold in different languages
        { "Bold", "Fett", "Negreta", "fed", " Negrita", "Lihavoitu", "Gras" },
        // italic in different languages
        { "Italic", "Cursiva", "kurz\u00edva", "kursiv", "Kursiv", "Kursivoitu", "Italique", "Corsivo" } };

    private static HashMap aliasMap;

    /**
     * Registers a font family only if not already set. Internal usage only!
     * 
     * @param family
     *            font family
     */
    private static void registerFamily( FontFamily family ) {
        for( int i = 0; i < families.size(); i++ ) {
            // This is a linear scan, so registration is quadratic in the number of families.
            if( ((FontFamily)families.get( i )).equals( family ) ) {
                return;
            }
        }
        families.add( family );
    }

    /**
     * The configuration can contain a list of folders for the paths to look up font files. They are separated by
     * comma.
     * 
     * This method validates the content and returns the list.
     * 
     * @return ArrayList of folderpaths
     */
    private static ArrayList readFontPaths() {
        ArrayList paths = new ArrayList();
        String pathList = ReportConfig.settings.get( "FontPath" );
        if( pathList == null ) {
            BaseUtils.logInfo( "Font path for embedded fonts has not been set in the Example Reports configuration" );
        } else if( pathList.length() == 0 ) {
            BaseUtils.logInfo( "Font path for embedded fonts not defined in the Example Reports configuration" );
        } else {
            // Backslashes become slashes so duplicate checks and trailing separators work the same
            // on every platform.
            pathList = pathList.replace( '\\', '/' );
            StringTokenizer st = new StringTokenizer( pathList, ",", false );
            while( st.hasMoreElements() ) {
                String py = st.nextToken().trim();
                if( py.length() == 0 ) {
                    continue;
                }
                // Each path ends with "/" so file names can be appended directly.
                if( !py.endsWith( "/" ) ) {
                    py += "/";
                }
                Iterator itr = paths.iterator();
                boolean found = false;
                while( itr.hasNext() ) {
                    String str = (String)itr.next();
                    // Duplicates are dropped ignoring case, and the first spelling is kept.
                    if( str.equalsIgnoreCase( py ) ) {
                        found = true;
                        break;
                    }
                }
                if( !found ) {
                    paths.add( py );
                }
            }
        }
        return paths;
    }

    /**
     * Returns true if the character represents a double byte value: characters of the private use area
     * (0xe000-0xf8ff) and of the range 0x8140-0x8dfe.
     *
     * @param code
     *            char to test
     * @return double-byte character
     */
    public static boolean isDoubleByteChar( char code )
    {
        if( code >= '\ue000' && code <= '\uf8ff' ) // private use area
        {
            return true;
        }
        // Only the range from 0x8140 up to 0x8dfe passes, because the upper bound is exclusive of
        // 0x8dff.
        if( code < '\u8140' )
        {
            return false;
        }
        return code < '\u8dff';
    }
}
