package com.inet.report.config.font;

import com.inet.report.BaseUtils;
import com.inet.report.config.ConfigurationManager;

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
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Utilities for loading and looking up embedded TrueType fonts.
 */
public class FontUtil {

    /**
     * Global enabled switch.
     */
    public static boolean enabled = true;

    /**
     * The cache of fonts.
     */
    private static final HashMap fontCache = new HashMap( 128 );

    /**
     * The cache of font metrics.
     */
    private static final HashMap metricsCache = new HashMap( 128 );

    /**
     * Set of all embedded TrueType fonts by the font name. Maps font names to instances of class FontFace.
     */
    private static HashMap<String, FontFace> fontsByName = null;

    /**
     * Set of all embedded TrueType font file paths by the font names (possibly aliases). Key is String, value is String.
     */
    private static HashMap<String, String> fontPaths = null;

    /**
     * List of all font families having at least one embedded TrueType font. Elements of type FontFamily.
     */
    private static ArrayList<FontFamily> fontFamilies;

    /**
     * Words which are recognized as bold/italic indicators in font family names.
     */
    private static final String[][] styleWords = {{"Bold", "Fett", "Negreta", "fed", " Negrita", "Lihavoitu", "Gras"}, {"Italic", "Cursiva", "kurzíva", "kursiv", "Kursiv", "Kursivoitu", "Italique", "Corsivo"}};

    private static HashMap<String, Font> embeddedFonts;

    /**
     * Cache of normalized font names, keyed by the font name followed by the style.
     */
    private static HashMap<String, String> normalizedNames = new HashMap<>();

    /**
     * A set of all font names. Used for better performance when a font name should be found but does not exactly match a
     * name of a font installed. Keys are font names in lower case, values are normalized font names as present in the set
     * of embedded font.
     */
    private static HashMap<String, String> lowerCaseNames = new HashMap<>();

    /**
     * A list of loaded TrueType fonts and their attributes. Each entry is of type TrueTypeFontInfo.
     */
    private static final Vector loadedHandles = new Vector();

    /**
     * Returns a cached font, creating it from an embedded font file or by name if necessary.
     * 
     * @param name the font name
     * @param style the font style
     * @param size the font size
     * @return the {@link Font}
     */
    @SuppressWarnings("deprecation")
    public static final Font getFont( String name, int style, int size ) {
        // Only the bold (1) and italic (2) bits are kept, so the style is always 0 to 3 and any
        // other flags share one cache entry.
        style = style & 3;
        StringBuffer buffer = new StringBuffer(name);
        // The key is the name followed by the style and the size as single chars, e.g. ("Arial",
        // 1, 12) gives "Arial" plus the chars 1 and 12.
        buffer.append((char) style);
        buffer.append((char) size);
        String key = buffer.toString();
        Font font = (Font)fontCache.get(key);
        if (font == null) {
            // Only names registered by loadFonts are read from a font file. Before loadFonts has
            // run, or for any other name, the font is taken from the system by name.
            if (fontsByName != null && fontsByName.containsKey(name)) {
                String path = (String)fontPaths.get(name);
                // The file is read again on every cache miss. Try-with-resources closes the stream
                // even when createFont fails.
                try (FileInputStream input = new FileInputStream(path)) {
                    font = Font.createFont(Font.TRUETYPE_FONT, input);
                    if (font != null) {
                        // The float cast selects the size overload of deriveFont. deriveFont(int)
                        // would set the style instead, which is done next.
                        font = font.deriveFont((float)size);
                        font = font.deriveFont(style);
                    }
                } catch (FileNotFoundException e) {
                    // Read errors are only logged. The font stays null and the lookup by name
                    // below is used.
                    BaseUtils.warning2(e);
                } catch (FontFormatException e) {
                    BaseUtils.warning2(e);
                } catch (IOException e) {
                    BaseUtils.warning2(e);
                }
            }
            // Also reached when reading the embedded file failed.
            if (font == null) {
                font = new Font(name, style, size);
            }
            if (font != null) {
                fontCache.put(key, font);
            }
        }
        return font;
    }

    /**
     * Get font matrics from a cache, or create and put the font metrics to the cache.
     * 
     * @param font the font.
     * @return the matrics.
     */
    public static final FontMetrics getFontMetrics( Font font ) {
        // Keyed by the Font itself, so fonts equal in name, style, size and transform share one
        // metrics object. Entries are never removed.
        FontMetrics metrics = (FontMetrics)metricsCache.get( font );
        if( metrics == null ) {
            metrics = Toolkit.getDefaultToolkit().getFontMetrics( font );
            metricsCache.put( font, metrics );
        }
        return metrics;
    }

    /**
     * Scans the font directories and finds TrueType fonts. The fonts found are registered here.
     */
    public static final void loadFonts() {
        ArrayList<String> paths = readFontPath();
        int count = 0;
        // All four maps are replaced before scanning, so a second call drops earlier registrations
        // from them. A caller reading them during a scan sees a partial set.
        fontsByName = new HashMap<>();
        fontPaths = new HashMap<>();
        embeddedFonts = new HashMap<>();
        fontFamilies = new ArrayList<>();
        for( String path : paths ) {
            try {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Load ttf fonts from font path: '" + path + "'" );
                }
                File file = new File( path );
                if( file.isDirectory() ) {
                    String[] names = null;
                    try {
                        names = file.list();
                    } catch( SecurityException ex ) {
                        BaseUtils.error( "Font path '" + path + "' can't be accessed: " + ex.getMessage() );
                        continue;
                    }
                    // File.list returns null on an I/O error even for a directory. The path is
                    // skipped and scanning goes on with the next one.
                    if( names == null ) {
                        BaseUtils.error( "I/O Error by reading font path '" + path + "'" );
                        continue;
                    }
                    for( int fileIndex = 0; fileIndex < names.length; fileIndex++ ) {
                        String lowerName = names[fileIndex].toLowerCase();
                        // The extension test uses the lower-cased name, so ".TTF" is accepted too.
                        // Other files in the directory are ignored.
                        if( lowerName.endsWith( ".ttf" ) || lowerName.endsWith( ".ttc" ) || lowerName.endsWith( ".tte" ) ) {
                            if( !( path.endsWith( " \\" ) || path.endsWith( "/" ) ) ) {
                                path += File.separator;
                            }
                            String fontPath = path + names[fileIndex];
                            try {
                                // A collection file can hold several faces. A null result means
                                // the file could not be read, and it is skipped.
                                FontFace[] faces = TrueTypeFontReader.loadFontFaces( fontPath );
                                if( faces == null ) {
                                    if( BaseUtils.isDebug() ) {
                                        BaseUtils.debug( "can't read the font from '" + fontPath + "'" );
                                    }
                                } else {
                                    for( int faceIndex = 0; faceIndex < faces.length; faceIndex++ ) {
                                        String[] faceNames = faces[faceIndex].getNames();
                                        if( faceNames == null || faceNames.length == 0 ) {
                                            BaseUtils.info( "font names not found in file '" + fontPath + "'" );
                                        } else {
                                            if( BaseUtils.isParanoid() ) {
                                                BaseUtils.paranoid( "installed font [" + count + "]:" );
                                            }
                                            // Counts faces with at least one name, not files, so a
                                            // collection of three faces adds three.
                                            count++;
                                            for( int nameIndex = 0; nameIndex < faceNames.length; nameIndex++ ) {
                                                if( faceNames[nameIndex] != null && faceNames[nameIndex].length() != 0 ) {

                                                    if( BaseUtils.isParanoid() ) {
                                                        BaseUtils.paranoid( "font name: " + faceNames[nameIndex] );
                                                    }
                                                    // only aliases of the face are mapped with the face's style
                                                    int style = 0;
                                                    if( faces[faceIndex].hasAlias( faceNames[nameIndex] ) ) {
                                                        style = faces[faceIndex].getStyle();
                                                    }
                                                    // A plain name "Arial" gives the key "Arial0". A
                                                    // later file registering the same key replaces the
                                                    // earlier path and face.
                                                    String key = normalizeFontName( faceNames[nameIndex], style );
                                                    fontPaths.put( key, fontPath );
                                                    fontsByName.put( key, faces[faceIndex] );
                                                    // Only face names feed the case-insensitive index;
                                                    // the family keys registered below do not.
                                                    lowerCaseNames.put( key.toLowerCase(), key );

                                                }
                                            }

                                            FontFamily family = faces[faceIndex].getFamily();
                                            if( family.getName() == null ) {
                                                BaseUtils.warning( "font family name not found" );
                                            } else {
                                                addFontFamily( family );
                                                // The family is registered again with the face's own
                                                // style, so "Arial" with a bold face gives "Arial1"
                                                // even when the face names carry no style word.
                                                String key = normalizeFontName( family.getName(), faces[faceIndex].getStyle() );
                                                fontPaths.put( key, fontPath );
                                                fontsByName.put( key, faces[faceIndex] );
                                                // The localized family name gets its own key for the
                                                // same file, so either name finds the face.
                                                if( family.hasLocalizedName() ) {
                                                    String localKey = normalizeFontName( family.toString(), faces[faceIndex].getStyle() );
                                                    fontPaths.put( localKey, fontPath );
                                                    fontsByName.put( localKey, faces[faceIndex] );
                                                }
                                                // With several faces per family, the family keeps
                                                // the path of the last face scanned.
                                                family.setFontPath( fontPath );
                                                if( faces[faceIndex].isSupportsUnicode() ) {
                                                    family.setSymbolicFlag();
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch( Exception e ) {
                                BaseUtils.printStackTrace( e );
                            }
                        }
                    }
                } else {
                    BaseUtils.error( "No such directory: '" + path + "'" );
                }
            } catch( Exception ex ) {
                // Nulling fontsByName makes findFont return null for every name until loadFonts
                // runs again.
                BaseUtils.error( "Exception while loading fonts from font path." );
                BaseUtils.error( ex );
                fontsByName = null;
            }
        }
        BaseUtils.info( "Count of installed fonts : " + count );
    }

    /**
     * Returns the font face registered under the given name.
     * 
     * @param name the name of a font.
     * @return the font face, or null if none is registered.
     */
    private static final FontFace findFont( String name ) {
        if( name == null ) {
            BaseUtils.info( "font name null" );
            return null;
        }
        // Also null before loadFonts has run.
        if( fontsByName == null ) {
            return null;
        }
        // Registered keys end with a style digit, so the name must already be normalized, e.g.
        // "Arial0".
        return fontsByName.get( name.trim() );
    }

    /**
     * Get a font wrapper without a provider. It will be loaded, if necessary.
     * 
     * @param name the font name
     * @param style the style to load. Possible bold, italic or regular
     * @param subfont if true, create a subfont.
     * @return the font wrapper
     */
    public static final FontWrapper getWrappedFont( String name, int style, boolean subfont ) {
        return findWrappedFont( name, style, null, subfont );
    }

    /**
     * Get a font wrapper. It will be loaded, if necessary.
     * 
     * @param name the font name
     * @param style the style
     * @param provider a provider to a PDF library
     * @param subfont if true, create a subfont.
     * @return the font wrapper
     */
    public static final FontWrapper findWrappedFont( String name, int style, FontProvider2 provider, boolean subfont ) {
        // Masking first keeps the style digit of the normalized key within 0 to 3.
        style = style & 3;
        String normalizedName = normalizeFontName( name, style );

        boolean needBoldSynthetic = false;
        boolean needItalicSynthetic = false;
        FontFace fontFile = findFont( normalizedName );
        FontWrapper rc = null;
        // Try to find the synthetic version
        if( ( fontFile == null ) && ( style != Font.PLAIN ) ) {
            fontFile = findFont( normalizeFontName( name, Font.PLAIN ) );
            switch( style ) {
                case Font.BOLD:
                    needBoldSynthetic = true;
                    break;
                case Font.ITALIC:
                    needItalicSynthetic = true;
                    break;
                case Font.BOLD | Font.ITALIC:
                    needBoldSynthetic = true;
                    needItalicSynthetic = true;
                    break;
                default:
                    break;
            }
        }

        if( fontFile == null ) {
            // Case-insensitive retry. lowerCaseNames maps the lower-cased key back to the
            // registered key, e.g. "arial0" to "Arial0".
            String loweredCaseName = lowerCaseNames.get( normalizedName.toLowerCase() );
            if( loweredCaseName != null ) {
                // First try the font name
                fontFile = findFont( loweredCaseName );
                // Try the synthetic version, if necessary
                if( ( fontFile == null ) && ( style != Font.PLAIN ) ) {
                    // The last char of a normalized key is the style digit, so replacing it with
                    // '0' gives the plain key, e.g. "Arial3" becomes "Arial0".
                    fontFile = findFont( loweredCaseName.substring( 0, loweredCaseName.length() - 1 ) + '0' );
                    switch( style ) {
                        case Font.BOLD:
                            needBoldSynthetic = true;
                            break;
                        case Font.ITALIC:
                            needItalicSynthetic = true;
                            break;
                        case Font.BOLD | Font.ITALIC:
                            needBoldSynthetic = true;
                            needItalicSynthetic = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        if( fontFile != null ) {
            TrueTypeFontInfo fontInfo = fontFile.createFont( needBoldSynthetic, needItalicSynthetic, style, provider );
            // Embedded fonts get a subsetter so the glyphs used are recorded; others get a plain
            // wrapper.
            if( fontInfo.isEmbedded() ) {
                rc = new TrueTypeFontSubsetter( fontInfo, subfont );
            } else {
                rc = new FontWrapper( fontInfo );
            }
        }
        // Null when no face is registered under the name, its plain variant or its
        // case-insensitive form.
        return rc;

    }

    /**
     * Retrieve the PDF font. If not present, it will be loaded.
     * 
     * @param name the font name
     * @param style the style
     * @param provider the PDF provider, not passed on when loading
     * @return the pdf font.
     */
    public static final TrueTypeFontInfo findFontHandle( String name, int style, FontProvider2 provider ) {
        // A null name throws NullPointerException here.
        name = name.trim();
        TrueTypeFontInfo foundFont = null;
        int i;
        // Linear search. A handle matches when any of its names equals the name, ignoring case and
        // surrounding spaces, and its style equals the unmasked style.
        for( i = 0; i < loadedHandles.size(); i++ ) {
            foundFont = (TrueTypeFontInfo)loadedHandles.elementAt( i );
            int j;
            for( j = 0; j < foundFont.fontNames.length; j++ ) {
                if( foundFont.fontNames[j].trim().equalsIgnoreCase( name ) && foundFont.getStyle() == style ) {
                    break;
                }
            }
            // The inner loop ended early on a match only if j is still below the name count.
            if( j < foundFont.fontNames.length ) {
                break;
            }
        }
        // i equals the size only when no handle matched. foundFont, which still holds the last
        // handle examined, is then replaced by a new one, and the provider is not passed on.
        if( i == loadedHandles.size() ) {
            foundFont = createFontHandle( name, style, null );
            if( foundFont != null ) {
                // Failed creations are not cached, so they are attempted again on each call.
                loadedHandles.addElement( foundFont );
            }
        }

        return foundFont;
    }

    /**
     * Add a PDF font.
     * 
     * @param name the font name
     * @param style the style
     * @param provider the PDF provider.
     * @return the added font.
     */
    public static final TrueTypeFontInfo createFontHandle( String name, int style, FontProvider2 provider ) {
        style = style & 3;
        FontFace fontFile = findFont( normalizeFontName( name, style ) );
        boolean needBoldSynthetic = false;
        boolean needItalicSynthetic = false;
        TrueTypeFontInfo handle = null;
        // Try to find the synthetic version
        if( fontFile == null ) {
            // This lookup uses the plain key of the name. The synthetic flags only
            // matter if it finds a face.
            fontFile = findFont( normalizeFontName( name, Font.PLAIN ) );
            switch( style ) {
                case Font.BOLD:
                    needBoldSynthetic = true;
                    break;
                case Font.ITALIC:
                    needItalicSynthetic = true;
                    break;
                case Font.BOLD | Font.ITALIC:
                    needBoldSynthetic = true;
                    needItalicSynthetic = true;
                    break;
                default:
                    break;
            }
        }
        if( fontFile != null ) {
            handle = fontFile.createFont( needBoldSynthetic, needItalicSynthetic, style, provider );
        }
        return handle;
    }

    /**
     * Returns a list of {@link FontFamily} with all embedded fonts.
     * 
     * @return the list of fonts.
     */
    @SuppressWarnings("unchecked")
    public static List<FontFamily> getFontFamilies( boolean onlySelectedPathfonts ) {
        // The first call loads the fonts; later calls don't rescan. The returned list is a shallow
        // copy: callers may change it but share the FontFamily objects.
        if( fontFamilies == null ) {
            loadFonts();
        }
        // return a copy of the list
        return (List<FontFamily>)fontFamilies.clone();
    }

    /**
     * Cleans the name of a font from words that represent styles, thus preparing it for a match that returns the correct
     * physical font file.
     * 
     * @param nameToNormalize name of a font probably containing style names
     * @param style the style that needs to be drawn
     * @return normalized font name (without style names)
     */
    public static String normalizeFontName( String nameToNormalize, int style ) {
        style = style & 3;
        String normalizedName;

        // The key doubles as the plain result, e.g. ("Arial Bold", 0) returns "Arial Bold0"
        // unchanged. Style words are only stripped for styled requests.
        String key = nameToNormalize + style;

        // plain names are not searched for style words
        if( style == Font.PLAIN ) {
            return key;
        }

        // this should be faster if there is anything in the cache
        String ac = normalizedNames.get( key );
        if( ac != null ) {
            return ac;
        }

        // styleWords[0] holds bold words and styleWords[1] italic words, so adding i + 1 adds 1
        // (Font.BOLD) or 2 (Font.ITALIC) for each group found.
        int styleFont = 0;
        for( int i = 0; i < styleWords.length; i++ ) {
            int position = -1;
            int wordsEnd = -1;

            for( int j = 0; j < styleWords[i].length; j++ ) {
                // Matching is case-sensitive and on substrings. Only the first word found in each
                // group is removed, and only once.
                position = nameToNormalize.indexOf( styleWords[i][j] );
                if( position != -1 ) {
                    wordsEnd = position + styleWords[i][j].length();
                    break;
                }
            }
            if( position != -1 ) {
                // Both halves are trimmed and joined without a space, e.g. "Arial Bold Narrow"
                // becomes "ArialNarrow".
                nameToNormalize = ( ( nameToNormalize.substring( 0, position ) ).trim() ) + ( ( nameToNormalize.substring( wordsEnd ) ).trim() );
                styleFont = styleFont + i + 1;
            }
        }

        // Style words in the name and the requested style are combined by OR, e.g. ("Arial Bold",
        // Font.ITALIC) gives "Arial3".
        normalizedName = nameToNormalize + ( style | styleFont );

        normalizedNames.put( key, normalizedName );

        return normalizedName;
    }

    /**
     * Add a font family to the list of all font families.
     * 
     * @param fontFamily the new font family.
     */
    private static void addFontFamily( FontFamily fontFamily ) {
        // Duplicates are detected by equals, so the list keeps the first equal family object.
        for( int i = 0; i < fontFamilies.size(); i++ ) {
            if( fontFamilies.get( i ).equals( fontFamily ) ) {
                return;
            }
        }
        fontFamilies.add( fontFamily );
    }

    /**
     * Reads the font paths from the current configuration.
     * 
     * @return the list of font directories, each ending with a slash
     */
    private static ArrayList<String> readFontPath() {
        // get path
        ArrayList<String> pathList = new ArrayList<String>();
        String pathString = ConfigurationManager.getInstance().getCurrent().get( "FontPath" );
        // Without a configured path the list is empty and loadFonts registers no fonts.
        if( pathString == null ) {
            BaseUtils.info( "Font path for embedded fonts has not been set in the i-net Crystal-Clear configuration" );
            return pathList;
        }
        if( pathString.length() == 0 ) {
            BaseUtils.info( "Font path for embedded fonts not defined in the i-net Crystal-Clear configuration" );
            return pathList;
        }
        // Backslashes become slashes before splitting, so "C:\Fonts" and "C:/Fonts/" compare equal
        // below.
        pathString = pathString.replace( '\\', '/' );
        // split
        StringTokenizer pathTokenizer = new StringTokenizer( pathString, ",", false );
        while( pathTokenizer.hasMoreElements() ) {
            // Tokens are trimmed, and empty tokens, e.g. from ",,", are skipped.
            String path = pathTokenizer.nextToken().trim();
            if( path.length() != 0 ) {
                if( !path.endsWith( "/" ) ) {
                    // all same formated...
                    path += "/";
                }
                // check duplication
                boolean dup = false;
                for( String p : pathList ) {
                    // Compared ignoring case, so "C:/Fonts/" and "c:/fonts/" keep only the first.
                    if( p.equalsIgnoreCase( path ) ) {
                        dup = true;
                        break;
                    }
                }

                if( !dup ) {
                    pathList.add( path );
                }

            }
        }

        return pathList;
    }


    /**
     * Returns (heuristically) if this character is a double byte character.
     * <p>
     * Characters from e000 to f8ff (private use area) and from 8140 to 8dfe are assumed to be double byte.
     * </p>
     * 
     * @param ch the char to check
     * @return true if this character is a double byte character.
     */
    public static boolean isDoubleByteChar( char ch ) {

        // The private use area U+E000 to U+F8FF counts as double byte.
        if( ch >= 0x0000e000 && ch <= 0x0000f8ff ) {
            return true;
        }

        if( ch < 0x00008140 ) {
            return false;
        }

        // 0x8140 up to 0x8DFE is double byte. All other values, including those above U+F8FF, are
        // not.
        return ( ch < 0x00008dff );
    }

    /**
     * Checks whether an embedded font is registered for the name and style.
     * 
     * @param name the font name
     * @param style the style
     * @return true if the font was found
     */
    public static boolean hasFont(String name, int style) {
        // Exact lookup only: unlike findWrappedFont, there is no plain or case-insensitive
        // fallback.
        return findFont(normalizeFontName(name, style)) != null;
    }
}
