package com.inet.pdfc.plugin.pdfparser;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.cache.font.SerializableGeneralFont;
import com.inet.pdfc.model.FontInfo;
import com.inet.pdfc.util.RattleSort;
import com.inet.pdfc.util.Sample;
import com.inet.pdfview.PDFParser;
import com.inet.pdfview.font.BuiltinFont;
import com.inet.pdfview.font.OutlineFont;
import com.inet.pdfview.font.PDFFont;
import com.inet.pdfview.font.PDFFontDescriptor;
import com.inet.pdfview.font.PDFFontToUnicodeMap;
import com.inet.pdfview.font.PDFGlyph;
import com.inet.pdfview.font.Type0Font;
import com.inet.pdfview.font.Type3Font;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Cache of font information for PDF fonts. The italic detection on the glyph shapes is done delayed, only when the style is requested.
 */
@JsonData
@InternalApi
public class FontInfoCache
{

    private static final Pattern KEY_PATTERN = Pattern.compile( "[A-Z]{6}" );

    private static final Pattern ENCODED_PATTERN = Pattern.compile( "#([0-9A-F]{2})" );

    /**
     * A map containing font information so we do not need to create an fontmetrics for each string
     */
    private HashMap<PDFFont, PDFFontInfo> cache = new HashMap<>();

    /** Cache of derivated fonts. Key in this map is the basefont, not the derived Font itself. */
    private Map<Font, Map<Object, Font>> derivedFonts = new ConcurrentHashMap<>();

    private boolean ignoreUnicodeMapping;

    private boolean isCrystalReportsExport;

    public FontInfoCache( boolean isCrystal )
    {
        isCrystalReportsExport = isCrystal;
    }

    public void setIgnoreUnicodeMapping( boolean ignoreUnicodeMapping )
    {
        this.ignoreUnicodeMapping = ignoreUnicodeMapping;
    }

    /**
     * Font infos are created lazily and kept per PDFFont for the lifetime of this cache.
     */
    public FontInfo getFontInfo( PDFFont font )
    {
        PDFFontInfo fontInfo = cache.get( font );
        if( fontInfo == null )
        {
            fontInfo = new PDFFontInfo( font, isCrystalReportsExport );
            cache.put( font, fontInfo );
        }
        return fontInfo;
    }
    public void setCrystalReportsExport( boolean isCrystalReportsExport )
    {
        this.isCrystalReportsExport = isCrystalReportsExport;
    }

    /**
     * Derive a font by using a new font size. The derived font is stored in an internal cache.
     *
     * @param font original font
     * @param height the new font size
     * @return the derived font.
     */
    private Font deriveFont( @Nonnull Font font, float height )
    {
        HashMap<TextAttribute, Object> map = new HashMap<>();
        map.put( TextAttribute.SIZE, Float.valueOf( height ) );
        return deriveFont( font, map );
    }

    /**
     * Derive a font by using different properties. The derived font is stored in an internal cache.
     *
     * @param font original font
     * @param attributes set of attributes to modify the base font.
     * @return the derived font.
     */
    public @Nonnull Font deriveFont( @Nonnull Font font, @Nonnull HashMap<TextAttribute, Object> attributes )
    {
        Font clone;
        Map<Object, Font> derivals = derivedFonts.get( font );
        // The size warnings are only logged; nothing is ever evicted from the derived font caches.
        if( derivedFonts.size() > 1000 )
        {
            PDFParser.LOGGER.debug( "Many derivated fonts in the cache, currently " + derivedFonts.size() + ". This can be a performance issue!" );
        }
        if( derivals != null )
        {
            if( derivals.size() > 1000 )
            {
                PDFParser.LOGGER.debug( "Many derivated fonts in the cache for one font(" + font + "), currently " + derivals.size()
                    + ". This can be a performance issue!" );
            }
            // The attribute map is the lookup key, so callers must not change it after passing it
            // in.
            clone = derivals.get( attributes );
            if( clone == null )
            {
                clone = addDerivative( font, attributes, derivals );
            }
        }
        else
        {
            // The check then put is not atomic; concurrent callers may each create a map and one
            // set of derivatives is lost, which only costs recomputation.
            derivals = new ConcurrentHashMap<>();
            derivedFonts.put( font, derivals );
            clone = addDerivative( font, attributes, derivals );
        }
        return clone;
    }

    private static @Nonnull Font addDerivative( @Nonnull Font font, @Nonnull HashMap<TextAttribute, Object> attributes, @Nonnull Map<Object, Font> derivals )
    {
        Font clone;
        // Serializable general fonts derive through their own method so the result stays
        // serializable.
        if( font instanceof SerializableGeneralFont )
        {
            clone = ( (SerializableGeneralFont)font ).deriveSerializableFont( attributes );
        }
        else
        {
            clone = font.deriveFont( attributes );
        }
        derivals.put( attributes, clone );
        return clone;
    }

    /**
     * The Font information for the font
     */
    @JsonData
    @InternalApi
    public class PDFFontInfo extends PDFFontInfoSerializable
    {

        private static final double ITALIC_ANGLE = 0.1;

        @Nonnull
        private static final AffineTransform IDENTITY = new AffineTransform();

        private static final long serialVersionUID = 8592625767968348243L;

        private PDFFont.Subtype type;

        private String fontName;

        private String actualFontName;

        private String familyName;

        private int style;

        private int hashCode;

        private HashMap<Integer, FontMetrics> fontMetricsMap;

        private PDFFont pdfFont;

        private float ascend = Float.NaN;

        /** If true a font contains a whitespace or whitespace like glyph. */
        private boolean hasWhiteSpace = true;

        /** The width of an whitespace at font size 100. */
        private int ws100;

        @Nonnull
        private final String @Nonnull [] FONTSTYLEITALIC = {
                                                             "It", "LightItalic", "LtIt", "RomanSCObliqued", "BookIt", "LightIt", "Obl", "LightIta",
                                                             "LightIt", "CondensedIta", "BookOblique", "MediIta", "LightObl", "MediumItalic", "MdIt",
                                                             "LightCnObl", "MdObl", "MediumOblique"
        };

        @Nonnull
        private final String @Nonnull [] FONTSTYLEBOLD = {
                                                           "Bold", "SemiBold", "Black", "Heavy", "Bd", "Hvy", "Demi", "BlackCn", "BlkCn",
                                                           "BdCn", "DemiBold", "BlackSemiExt", "Xbold"
        };

        @Nonnull
        private final String @Nonnull [] FONTSTYLEBOLDITALIC = {
                                                                 "Bolditalic", "BoldIt", "BdIt", "SemiBoldIt", "HeavyOblique", "BlackOblique",
                                                                 "HeavyItalic", "BoldIta", "BlackItalic", "BkCdIt", "SemiCnIt"
        };

        /** if set it is clear that the italica detection was ran */
        private boolean scanned;

        public PDFFontInfo( PDFFont font, boolean isCrystal )
        {
            pdfFont = font;

            // get the font subtype (Type1, Truetype, Type0...)
            PDFFont.Subtype ft = font.getSubtype();

            String ps = font.getBaseFont();
            type = ft;

            // parse the fontname
            setWinFontNameAndStyle( ps, isCrystal );

            // is bold or italic set direct in the font; this overrides
            // the style from the fontname
            int s = font.getStyle();
            // A positive style from the font overrides the name-based style completely rather than
            // being combined with it.
            if( s > 0 )
            {
                style = s;
            }

            // Create a hash code for the font
            hashCode = ( fontName != null ? fontName.hashCode() : 0 ) + ( familyName != null ? familyName.hashCode() : 0 ) + style;

            if( font instanceof BuiltinFont )
            {
                BuiltinFont bi = (BuiltinFont)font;
                if( bi.getActualFontName() != null )
                {
                    actualFontName = normalizeName( bi.getActualFontName(), false );
                }
            }
            hasWhiteSpace = hasWSGlyph();
            // Without a space glyph, a fallback width of 150 times the ascent ratio is used; e.g.
            // ascent 1.0 gives 150.
            ws100 = hasWhiteSpace ? getMetrics( 500 ).charWidth( ' ' ) : (int)( getAscent() * 150 );
        }

        /**
         * Get the ascent of the font. If the Ascent of the descripture is set the result is {@link PDFFontDescriptor#getAscent()} / 2048.d. If not is 1.d or
         * set correct in case of an outline font.
         *
         * @return the ascent in range 0..1
         */
        private double getAscent()
        {
            if( pdfFont instanceof OutlineFont )
            {
                return ( (OutlineFont)pdfFont ).getAscent();
            }
            if( pdfFont.getDescriptor() == null )
            {
                return 1.0d;
            }
            int a = pdfFont.getDescriptor().getAscent();
            // Descriptor ascents are divided by 2048, a common TrueType units-per-em value; e.g.
            // 1854 gives about 0.905. Zero or negative falls back to 1.0.
            return a > 0 ? a / 2048.d : 1.0d;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getActualFontName()
        {
            return actualFontName != null ? actualFontName : getFontName();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasWhiteSpace()
        {
            return hasWhiteSpace;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            return fontName + ( actualFontName != null ? "(actual: " + actualFontName + ")" : "" ) + ", type:" + pdfFont.getClass().getSimpleName();
        }

        /**
         * Check if this font has a whitespace glyph.
         *
         * @return true if has whitespace, false also for a corrupt font
         */
        private boolean hasWSGlyph()
        {
            try
            {
                PDFGlyph space = pdfFont.getGlyph( ' ', null, false );
                // A missing space glyph, or one that maps back to ' ', is looked up again through
                // the ToUnicode map unless mapping is ignored.
                if( !ignoreUnicodeMapping && ( space == null || space.getChar() == ' ' ) )
                {
                    // try to map the char
                    PDFFontToUnicodeMap map = pdfFont.getUnicodeMapping();
                    if( map != null )
                    {
                        int code = map.findGlyphCode( ' ' );
                        space = pdfFont.getGlyph( (char)code, null, false );
                    }
                }
                if( space == null || space.getShape() == null )
                {
                    return false;
                }
                double advance = space.getAdvance().getX();
                // Some fonts store no advance for the space, so the right edge of the shape bounds
                // is used as the width.
                if( advance <= 0 )
                {
                    advance = space.getShape().getBounds2D().getMaxX();
                }
                return advance > 0;
            }
            catch( IllegalArgumentException ex )
            {
                // corrupt font
                return false;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double getWSWidth( float fontSize )
        {
            // ws100 is a width measured at size 500, so width per point is ws100 / 500; times 20
            // gives the documented size 100 basis, hence fontSize * ws100 / 25. E.g. ws100 = 125
            // at fontSize 10 yields 50.
            return ( fontSize * ws100 ) / 25f;
        }

        /**
         * The fontMetrics of the underlying font
         *
         * @param size the fontsize
         * @return FontMetrics of the fontsize
         */
        @Override
        public FontMetrics getMetrics( int size )
        {
            if( fontMetricsMap == null )
            {
                fontMetricsMap = new HashMap<>();
            }
            Integer key = size;
            FontMetrics fm = fontMetricsMap.get( key );
            if( fm != null )
            {
                return fm;
            }
            Font pf = pdfFont.getAWTFont();
            if( pf == null )
            {
                pf = new Font( getFontName(), style, size );
            }
            else
            {

                pf = deriveFont( pf, size );
            }
            fm = Toolkit.getDefaultToolkit().getFontMetrics( pf );
            fontMetricsMap.put( key, fm );
            return fm;
        }

        /**
         * The ascend in percent
         *
         * @param size the font size
         * @return the ascend scaled by the font size
         */
        @Override
        public float getAscend( int size )
        {
            // NaN marks the ascent as not yet computed; once set it is reused for every size.
            if( Float.isNaN( ascend ) )
            {
                ascend = getAscend( pdfFont );
            }
            return ascend * size;
        }

        private float getAscend( PDFFont font )
        {
            // ascent in percent
            // try the font data
            float oascent = 0f;
            if( font instanceof OutlineFont )
            {
                oascent = ( (OutlineFont)font ).getAscent();
            }
            else if( font instanceof Type0Font )
            {
                Type0Font type0Font = (Type0Font)font;
                float tempascent = 0;
                for( int i = 0; i < type0Font.getDescendantCount(); i++ )
                {
                    tempascent += getAscend( type0Font.getDescendantFont( i ) );
                }
                // The composite ascent is the average over its descendants; with no descendants
                // this is 0 / 0 and yields NaN.
                oascent = tempascent / type0Font.getDescendantCount();
            }
            else if( font instanceof Type3Font )
            {
                oascent = (float)( (Type3Font)font ).getBaseAscend();
                // This assigns the cached field directly, also when called for a descendant, which
                // overwrites the parent's cached ascent.
                ascend = oascent;
            }

            // get the metrics
            float fascent;
            if( font == pdfFont )
            {
                FontMetrics fm = getMetrics( 200 );
                fascent = fm.getMaxAscent() / 200f;
            }
            else
            {
                // Descendant fonts get a temporary info object just to obtain metrics; the Crystal
                // flag is not passed on.
                PDFFontInfo fp = new PDFFontInfo( font, false );
                FontMetrics fm = fp.getMetrics( 200 );
                fascent = fm.getMaxAscent() / 200f;
            }

            // The larger of the font-data and AWT-metric ascents wins, then it is halved until at
            // most 125%; e.g. 3.0 becomes 0.75.
            float ascent = Math.max( oascent, fascent );
            // don't allow more than 125%
            while( ascent > 1.25f )
            {
                ascent = ascent / 2f;
            }

            return ascent;
        }

        /**
         * Take the name and find out if it is italic and bold
         *
         * @param s the font name
         * @param isCrystal true for a Crystal Reports export
         */
        private void setWinFontNameAndStyle( String s, boolean isCrystal )
        {

            fontName = normalizeName( s, isCrystal );

            PDFFontDescriptor fd = pdfFont.getDescriptor();

            String name = fontName.toLowerCase();

            // indexOf > 0 ignores a match at position 0, so a name starting with "bold" does not
            // set the flag here.
            style |= name.indexOf( "bold" ) > 0 ? Font.BOLD : 0;
            style |= name.indexOf( "italic" ) > 0 ? Font.ITALIC : 0;
            style |= name.indexOf( "oblique" ) > 0 ? Font.ITALIC : 0;

            // compute the font family
            if( fd != null && fd.getFontName() != null && !fd.getFontName().equals( fd.getFontFamilyName() ) )
            {
                // we have a font family entry
                familyName = normalizeName( fd.getFontFamilyName(), isCrystal );
            }
            else
            {
                familyName = fontName;
            }

            // Only the first "bold" occurrence is cut from the family name.
            int b = familyName.toLowerCase().indexOf( "bold" );
            if( b != -1 )
            {
                // found bold text in the familyname
                familyName = familyName.substring( 0, b ) + familyName.substring( b + "bold".length() );
                style |= Font.BOLD;
            }
            familyName = familyName.trim();
            // A trailing "Roman" is dropped except for Times fonts, where it is part of the
            // family.
            if( familyName.toLowerCase().endsWith( "roman" ) && !familyName.toLowerCase().contains( "times" ) )
            {
                familyName = familyName.substring( 0, familyName.length() - "roman".length() ).trim();
            }
            if( familyName.toLowerCase().endsWith( "regular" ) )
            {
                familyName = familyName.substring( 0, familyName.length() - "regular".length() ).trim();
            }
            int it = familyName.toLowerCase().indexOf( "italic" );
            if( it != -1 )
            {
                // found italic text in the familyname
                familyName = ( familyName.substring( 0, it ) + familyName.substring( it + "italic".length() ) ).trim();
                style |= Font.ITALIC;
            }
            else
            {
                int obl = familyName.toLowerCase().indexOf( "oblique" );
                if( obl != -1 )
                {
                    // found oblique text in the familyname
                    familyName = ( familyName.substring( 0, obl ) + familyName.substring( obl + "oblique".length() ) ).trim();
                    style |= Font.ITALIC;
                }
            }

            // For names starting with "Adv" the suffix checks run from ".BI" to ".I" so a
            // bold-italic marker is not taken for plain bold.
            if( familyName.startsWith( "Adv" ) )
            {
                if( familyName.contains( ".BI" ) )
                {
                    style |= Font.BOLD;
                    style |= Font.ITALIC;
                }
                else if( familyName.contains( ".B" ) )
                {
                    style |= Font.BOLD;
                }
                else if( familyName.contains( ".I" ) )
                {
                    style |= Font.ITALIC;
                }
            }

            // Try to parse the style from the last part of the fontname
            if( s.contains( "-" ) )
            {

                String p[] = s.split( "-" );
                String st = p[p.length - 1];
                // The style tables are matched by prefix of the last dash part, so "BoldItalicMT"
                // matches "BoldIt"; flags are only ever added, never removed.
                for( String s2 : FONTSTYLEBOLDITALIC )
                {
                    if( st.startsWith( s2 ) )
                    {
                        style |= Font.BOLD;
                        style |= Font.ITALIC;
                    }
                }

                for( String s2 : FONTSTYLEBOLD )
                {
                    if( st.startsWith( s2 ) )
                    {
                        style |= Font.BOLD;
                    }
                }
                for( String s2 : FONTSTYLEITALIC )
                {
                    if( st.startsWith( s2 ) )
                    {
                        style |= Font.ITALIC;
                    }
                }

            }

            //remove MT and PS - replaceAll does not work because we have to do this from right to left
            while( familyName.matches( ".*(MT|PS)$" ) )
            {
                familyName = familyName.substring( 0, familyName.length() - 2 ).trim();
            }
            // Camel case is split into words: "TimesNewRoman" becomes "Times New Roman", but a
            // capital not followed by lowercase stays joined.
            familyName = familyName.replaceAll( "([a-z])([A-Z])(?=[a-z])", "$1 $2" ).trim();
        }

        /**
         * remove unnecessary chars from font names
         *
         * @param s the font name
         * @param isCrystalReports true for a Crystal Reports export
         * @return the normalized font name
         */
        private String normalizeName( String s, boolean isCrystalReports )
        {
            //convert hex #54 style chars
            String o = s;
            Matcher m = ENCODED_PATTERN.matcher( o );
            StringBuffer buf = null;
            while( m.find() )
            {
                if( buf == null )
                {
                    // The buffer is only created on the first "#XX" escape, so names without
                    // escapes are returned untouched.
                    buf = new StringBuffer( o.length() - 2 );
                }
                String del = m.group( 1 );
                if( del == null )
                {
                    continue;
                }
                // Each "#XX" hex pair becomes one byte decoded with the platform charset;
                // quoteReplacement keeps '$' and '\' literal.
                m.appendReplacement( buf, Matcher.quoteReplacement( new String( new byte[]{
                                                                 (byte)Integer.parseInt( del, 16 )
                                                } ) ) );

            }
            if( buf != null )
            {
                m.appendTail( buf );
                o = buf.toString();
            }

            // remove the subset prefix separated by a '+'
            int r = o.indexOf( '+' );
            if( r != -1 )
            {
                int rlast = o.lastIndexOf( '+' );
                // With several '+' signs everything from the last one onward is cut before the
                // subset prefix is handled.
                if( rlast != r )
                {
                    // cut everything after the last '+'
                    o = o.substring( 0, rlast );
                }
                if( isCrystalReports )
                {
                    if( r == o.length() - 1 )
                    {
                        // ends with a plus
                        o = o.substring( 0, r );
                    }
                    else
                    {
                        String key = o.substring( r + 1 );
                        // For Crystal Reports the six capital letters may follow the name instead
                        // of preceding it; a key after '+' at index 6 is still taken as the name,
                        // since it then looks like a normal leading prefix.
                        if( key.length() == 6 && KEY_PATTERN.matcher( key ).matches() && r != 6 )
                        {
                            o = o.substring( 0, r );
                        }
                        else
                        {
                            o = key;
                        }
                    }
                }
                else if( r < o.length() - 1 )
                {
                    // A normal subset prefix "ABCDEF+Name" keeps only the part after the first
                    // '+'; a trailing '+' is just cut.
                    o = o.substring( r + 1 );
                }
                else
                {
                    // ends with a plus
                    o = o.substring( 0, r );
                }
            }

            if( o.startsWith( "Courier" ) )
            {
                // Courier variants such as "CourierNew" collapse to plain "Courier".
                o = o.replaceFirst( "Courier\\w+", "Courier" );
            }

            // use a space instead of "-"
            if( o.indexOf( '-' ) != -1 )
            {
                o = o.replace( '-', ' ' );
            }

            if( o.indexOf( ',' ) != -1 )
            {
                // use a space instead of ","
                o = o.replace( ',', ' ' );
            }
            return o;
        }

        /**
         * @return The name of the font family like 'Arial Black'
         */
        @Override
        public String getFamilyName()
        {
            return familyName;
        }

        /**
         * @return The style of the font. This can a combination of different styles like bold and italic. The base style (without a combination with other
         *         styles) are defined in Font.PLAIN, Font.BOLD or Font.ITALIC. For bold and italic Font.BOLD | Font.ITALIC is returned.
         */
        @Override
        public int getStyle()
        {
            // The glyph scan is costly, so it runs at most once and only while no italic flag is
            // known yet; a font already italic from its name is never scanned.
            if( !scanned && ( style & Font.ITALIC ) == 0 )
            {
                scanForItalic();
                scanned = true;
            }
            return style;
        }

        /*
         * check for italic text by measuring the angles of the
         * path segments of the glyph shapes
         */
        private void scanForItalic()
        {
            PDFFont pf = pdfFont;
            // For a composite font only the first descendant is examined.
            if( pf instanceof Type0Font )
            {
                pf = ( (Type0Font)pf ).getDescendantFont( 0 );
            }

            if( pf instanceof OutlineFont )
            {

                // Builtin fonts are skipped because their style comes from the name alone.
                if( pf instanceof BuiltinFont )
                {
                    return;
                }

                OutlineFont ol = (OutlineFont)pf;

                int f = ol.getFirstChar();
                int l = ol.getLastChar();
                int count = 0;

                f = f < 0 ? 0 : f;
                // A negative last char means no range is known, so the whole 16-bit char range
                // 0..0xFFFF is scanned; an empty range (first > last) disables the scan.
                if( f > ( l = l < 0 ? 0xFFFF : l ) )
                {
                    return;
                }

                List<AngleWeight> anglesAndWeights = new ArrayList<>();

                // At most 256 glyphs with a shape are measured, which bounds the cost for large
                // CID ranges such as 0..0xFFFF.
                for( int i = f; i <= l && count < 256; i++ )
                {
                    PDFGlyph gl = ol.getGlyph( (char)i, null, true );
                    if( gl == null )
                    {
                        // No gylph for this code
                        continue;
                    }

                    GeneralPath gp = gl.getShape();
                    if( gp != null )
                    {
                        count++;

                        getAngles( gp, anglesAndWeights );
                    }
                }

                if( anglesAndWeights.size() == 0 )
                {
                    return;
                }

                // rattlesort
                List<Sample<AngleWeight>> samples = new RattleSort<AngleWeight>( a -> a.angle ).sort( anglesAndWeights, Math.PI / 180 );
                if( samples.size() == 0 )
                {
                    return;
                }

                // try to get the angle with the highest weight
                List<AngleWeight> weightedAngles = samples.stream()
                                                          .map( g -> new AngleWeight( g.doubleValue(), g.getOccurrences().stream().mapToDouble( a -> a.weight ).sum() ) )
                                                          .collect( Collectors.toCollection( ArrayList::new ) );
                // Sorting is descending by weight, and for equal weight descending by angle, so
                // index 0 is always the dominant stroke direction.
                weightedAngles.sort( ( g1, g2 ) ->
                {
                    double diff = g2.weight - g1.weight;
                    if( diff != 0 )
                    {
                        // use weight first
                        return (int)Math.signum( diff );
                    }
                    // use angle second, curve text may be directed to vertical texts
                    return (int)Math.signum( g2.angle - g1.angle );
                } );

                AngleWeight maxAngle = weightedAngles.get( 0 );
                boolean italic = isItalic( maxAngle );
                if( italic )
                {
                    // vertical text must be taken into account. But if vertical text occurres only twice as often as the horizontal one we ignore
                    // it.
                    AngleWeight horizontal = weightedAngles.stream().filter( a -> !isItalic( a ) ).findFirst().orElse( null );
                    // If vertical strokes have more than half the weight of the slanted winner
                    // (winner <= 2 * vertical), the font stays upright; e.g. weights 150 slanted
                    // vs. 80 vertical keep it non italic.
                    if( horizontal != null && maxAngle.weight <= horizontal.weight * 2 )
                    {
                        // vertical text occurs at least the half as often as the horizontal one
                        return;
                    }
                    if( weightedAngles.size() > 1 )
                    {
                        // only 90° angle on paths is not enough, consider the 2nd most angle
                        AngleWeight secondAngle = weightedAngles.get( 1 );
                        // When the second bucket has more than half the winner's weight, the two
                        // may be mirror slants around 90°.
                        if( maxAngle.weight <= secondAngle.weight * 2 )
                        {
                            // if the angles are supplementary and the percentage of second angle big, we skip combining them
                            double m1 = ( Math.PI / 2 - maxAngle.angle );
                            double m2 = ( Math.PI / 2 - secondAngle.angle );
                            // Opposite signs of the distance to 90° with a sum below 0.025 rad
                            // mean the slants nearly cancel, as in a symmetric glyph, so italic is
                            // not set.
                            if( Math.signum( m1 ) != Math.signum( m2 ) && ( m1 + m2 ) < 0.025 )
                            {
                                return;
                            }
                        }
                    }
                    style |= Font.ITALIC;
                }
            }
        }

        /**
         * An angle counts as italic when it differs from vertical (PI / 2) by more than
         * ITALIC_ANGLE, i.e. 0.1 rad, about 5.7°.
         */
        private boolean isItalic( AngleWeight maxAngle )
        {
            // the angles are unsigned
            return Math.abs( maxAngle.angle - Math.PI / 2 ) > ITALIC_ANGLE;
        }

        private static class AngleWeight
        {
            private double angle;

            private double weight;

            public AngleWeight( double angle, double weight )
            {
                this.angle = angle;
                this.weight = weight;
            }
        }

        /**
         * Calculate the angles of drawn lines on the font path. This can be used to detected italic fonts.
         *
         * @param gp the path
         * @param retValue the list where all angles are added to, must NOT be null
         */
        private void getAngles( GeneralPath gp, List<AngleWeight> retValue )
        {
            float xOld = 0;
            float yOld = 0;
            float xStart = 0;
            float yStart = 0;

            PathIterator pi = gp.getPathIterator( IDENTITY );
            double angle;
            double weight;
            while( !pi.isDone() )
            {
                float[] coords = new float[6];
                angle = Double.NaN;
                weight = Double.NaN;
                switch( pi.currentSegment( coords ) )
                {
                    case PathIterator.SEG_MOVETO:
                        xOld = coords[0];
                        yOld = coords[1];

                        xStart = xOld;
                        yStart = yOld;
                        break;
                    // A close without earlier length-producing segments still records an angle,
                    // but its weight stays NaN, so the closing edge is never added to the list.
                    case PathIterator.SEG_CLOSE:
                        // Draw to Start
                        if( !( xOld == xStart && yOld == yStart ) )
                        {
                            // not already at the starting point
                            angle = Math.atan2( yStart - yOld, xStart - xOld );
                        }
                        xOld = xStart;
                        yOld = yStart;
                        break;
                    case PathIterator.SEG_LINETO:
                        // skip lines without length
                        if( xOld == coords[0] && yOld == coords[1] )
                        {
                            break;
                        }
                        angle = Math.atan2( coords[1] - yOld, coords[0] - xOld );
                        weight = Point2D.distance( xOld, yOld, coords[0], coords[1] );
                        xOld = coords[0];
                        yOld = coords[1];
                        break;
                    // Curves are reduced to their chord from start to end point; control points
                    // are ignored, so a strongly bowed curve with a vertical chord counts as
                    // vertical.
                    case PathIterator.SEG_QUADTO:
                        // approx with line
                        angle = Math.atan2( coords[3] - yOld, coords[2] - xOld );
                        weight = Point2D.distance( xOld, yOld, coords[2], coords[3] );
                        xOld = coords[2];
                        yOld = coords[3];
                        break;
                    case PathIterator.SEG_CUBICTO:
                        // approx with line
                        angle = Math.atan2( coords[5] - yOld, coords[4] - xOld );
                        weight = Point2D.distance( xOld, yOld, coords[4], coords[5] );
                        xOld = coords[4];
                        yOld = coords[5];
                        break;
                    default:
                        break;
                }
                // Only segments steeper than 45° are kept, since mostly horizontal strokes tell
                // nothing about slant. The range is open, so exactly 45° and 135° are dropped too.
                if( !Double.isNaN( angle ) && !Double.isNaN( weight ) && Math.abs( angle ) > Math.PI / 4 && Math.abs( angle ) < 3 * Math.PI / 4 )
                {
                    // 0° - 45° and 135° - 180° are non italic angles
                    if( angle < 0 )
                    {
                        angle += Math.PI;
                    }
                    AngleWeight e = new AngleWeight( angle, weight );
                    retValue.add( e );
                }
                pi.next();
            }
        }

        /**
         * @return the type
         */
        public PDFFont.Subtype getType()
        {
            return type;
        }

        /**
         * @return the fontName
         */
        @Override
        public String getFontName()
        {
            return fontName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( Object obj )
        {
            if( obj instanceof PDFFontInfo )
            {
                PDFFontInfo fi = (PDFFontInfo)obj;
                if( ( fontName != null ? !fontName.equals( fi.fontName ) : fi.fontName != null ) )
                {
                    return false;
                }
                if( ( familyName != null ? !familyName.equals( fi.familyName ) : fi.familyName != null ) )
                {
                    return false;
                }
                return style == fi.style;
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode()
        {
            return hashCode;
        }

        /**
         * Serialization writes a detached snapshot without the PDFFont, metrics or lazy state;
         * getStyle there returns the style as it was at write time.
         */
        private Object writeReplace()
        {
            return new PDFFontInfoSerializable( this );
        }
    }

    /**
     * Implementation of a serializable font that only contains the values filled by PDFFontInfo.
     */
    @JsonData
    @InternalApi
    public static class PDFFontInfoSerializable implements FontInfo, Serializable
    {
        private static final long serialVersionUID = 5076657757527464481L;

        private String fontName;

        private String actualFontName;

        private String familyName;

        private int style;

        private int hashCode;

        private float ascent = Float.NaN;

        private PDFFontInfoSerializable()
        {
            // only for deserialization
        }

        public PDFFontInfoSerializable( PDFFontInfo pdfFontInfo )
        {
            fontName = pdfFontInfo.fontName;
            familyName = pdfFontInfo.familyName;
            style = pdfFontInfo.style;
            hashCode = pdfFontInfo.hashCode;
            ascent = pdfFontInfo.ascend;
            actualFontName = pdfFontInfo.actualFontName;
        }

        /**
         * Note: The methods call throws an UnsupportedOperationException.
         */
        @Override
        public double getWSWidth( float fontSize )
        {
            // Whitespace width and metrics need the live PDF font, which the snapshot does not
            // keep.
            throw new UnsupportedOperationException( "After Serialization/deserialization you cannot invoke this with" + fontSize );
        }

        /**
         * Note: The methods call throws an UnsupportedOperationException.
         */
        @Override
        public FontMetrics getMetrics( int size )
        {
            throw new UnsupportedOperationException( "After Serialization/deserialization you cannot invoke this with" + size );
        }

        @Override
        public float getAscend( int size )
        {
            // A NaN ascent is returned unchanged because it was never computed before
            // serialization.
            if( Float.isNaN( ascent ) )
            {
                return ascent;
            }
            return ascent * size;
        }

        @Override
        public String getFamilyName()
        {
            return familyName;
        }

        @Override
        public int getStyle()
        {
            return style;
        }

        @Override
        public String getFontName()
        {
            return fontName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getActualFontName()
        {
            return actualFontName != null ? actualFontName : getFontName();
        }

        @Override
        public boolean equals( Object obj )
        {
            // Any FontInfo compares equal on font name, family name and style, while the
            // PDFFontInfo subclass only accepts its own type, so equality is not symmetric between
            // the two.
            if( obj instanceof FontInfo )
            {
                FontInfo fi = (FontInfo)obj;
                if( ( fontName != null ? !fontName.equals( fi.getFontName() ) : fi.getFontName() != null ) )
                {
                    return false;
                }
                if( ( familyName != null ? !familyName.equals( fi.getFamilyName() ) : fi.getFamilyName() != null ) )
                {
                    return false;
                }
                return style == fi.getStyle();
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return hashCode;
        }
    }
}
