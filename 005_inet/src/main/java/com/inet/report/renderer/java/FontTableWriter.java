package com.inet.report.renderer.java;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.FontUtils;
import com.inet.font.cache.FontCacheLocator;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.SubFontTTInfo;
import com.inet.font.layout.TTFontLayout;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesApplier;
import com.inet.report.layout.WrappedFontLayout;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.UniqueStringCollector;
import com.inet.report.renderer.doc.CellBorder;
import com.inet.shared.utils.MemoryStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the font table of the viewer: lookup/creation of {@link FontContext}s and embedded
 * truetype info, and serialization of the font table binary section.
 */
public class FontTableWriter {
    private static final ConfigValue<Boolean> compressFonts = new ConfigValue<>( ConfigKey.COMPRESS_FONT_VIEWER );

    /** map installed truetype fonts to sub fonts. */
    private Map<SubFontTT, SubFontTTInfo> subFontInfos = new HashMap<>();
    /** The list of cell border styles. */
    private ArrayList<CellBorder> borderStyles = new ArrayList<>();

    /** The list of font contexts used in the JRI rep */
    private List<FontContext> fontContexts = new ArrayList<>();
    /** FontContext lookup: map from 'fontname + style + size' to FontContext id */
    private HashMap<String, Integer> fontIndexByKey = new HashMap<>();
    /** font info by name. */
    private HashMap<String, SubFontTTInfo> fontInfoByName = new HashMap<>();

    private UniqueStringCollector renderer;
    private ReplacingFontFinder fontFinder;

    /** id counter for unique subtype ids, id 0 is not used. */
    private int idCounter = 0;

    /**
     * Creates a new {@link FontTableWriter} instance.
     *
     * @param renderSource The font render source.
     */
    public FontTableWriter( FontRenderSource renderSource ) {
        this.renderer = renderSource.fontNameCollector;
        this.fontFinder = renderSource.fontFinder;
    }

    /**
     * Adds a cell border style.
     *
     * @param border {@link CellBorder}.
     * @return the id/index of the added one
     */
    int addBorderStyle( CellBorder border ) {
        // Returns the index of an equal style already in the list, so each distinct border is
        // written once; the search runs from the newest entry.
        for( int i = borderStyles.size() - 1; i >= 0; i-- ) {
            if( borderStyles.get( i ).equals( border ) ) {
                return i;
            }
        }
        borderStyles.add( border );
        return borderStyles.size() - 1;
    }

    /**
     * Retrieves the index for a font if it exists, otherwise it creates and registers a new JRI
     * font-ind-ctx and returns the index.
     *
     * @param fontName The name of the font
     * @param style The font style
     * @param size The font size
     * @return The index
     */
    final int getFontIndex( String fontName, int style, int size ) {
        // The key concatenates name, style, a space and size, so "Arial" style 1 size 200 gives
        // "Arial1 200"; the space keeps style and size digits apart.
        String fontkey = fontName + style + ' ' + size;
        Integer index = fontIndexByKey.get( fontkey );
        if( index != null ) {
            return index.intValue();
        }
        FontLayout fontLayout = loadFontLayout( fontName, style, size, null );
        fontContexts.add( new FontContext( fontLayout, 0, style ) );
        int id = fontContexts.size() - 1;
        fontIndexByKey.put( fontkey, new Integer( id ) );
        return id;
    }

    /**
     * Add a font context to the internal list.
     *
     * @param fontContext the font context
     * @return the index of the added one
     */
    int addFontContext( FontContext fontContext ) {
        FontLayout fl = fontContext.getFontLayout();
        // Must build the key exactly as getFontIndex does, so a context added here and a later
        // lookup by name, style and size share one index.
        String fontkey = fl.getName() + fontContext.getCcStyle() + ' ' + fl.getSizeTwips();
        Integer idx = fontIndexByKey.get( fontkey );
        if( idx != null ) {
            return idx.intValue();
        }

        fontContexts.add( fontContext );

        int id = fontContexts.size() - 1;
        fontIndexByKey.put( fontkey, new Integer( id ) );
        return id;
    }

    /**
     * Loads the font layout for the given font. An embedded truetype font is returned directly, otherwise the
     * layout is taken from the font cache.
     *
     * @param fontNameStringList The font name
     * @param style The font style
     * @param sizeTwips font size in twips, see {@link FontLayout}
     * @param metricsName not used
     * @return The FontLayout
     */
    public FontLayout loadFontLayout( String fontNameStringList, int style, int sizeTwips, String metricsName ) {
        boolean nativeFont = false;
        TTFontLayout embeddedFont = FontCacheLocator.get().getFontCache().getTTFontLayout( fontNameStringList, style,
                                                                                           sizeTwips,
                                                                                           fontFinder );
        // An embedded truetype layout is returned directly; a non-embedded one only marks the font
        // as native for the cache lookup below.
        if( embeddedFont != null ) {
            if( embeddedFont.isEmbedded() ) {
                return embeddedFont;
            }
            nativeFont = true;
        }

        String fontName;
        // With native fonts the name is used as given and collected; otherwise it goes through the
        // font mapping first.
        if( PropertiesApplier.isUseNativeFonts() ) {
            fontName = fontNameStringList;
            renderer.addIfAbsent( fontName );
        } else {
            fontName = FontUtils.getFontMapping( fontNameStringList );
        }
        return FontCacheLocator.get().getFontCache().getFontLayout( fontName, style, sizeTwips, nativeFont );
    }

    /**
     * Generate unique id for subtypes.
     *
     * @return Returns id
     */
    public int nextId() {
        // Pre-increment makes the first id 1, keeping 0 unused.
        return ++idCounter;
    }

    /**
     * Write font table.
     *
     * @param out stream to write the data
     * @param docOutput data output consumer
     */
    public void writeTable( MemoryStream out, DocumentOutput docOutput ) {
        //write jri font ctx
        writeFontContexts( fontContexts, docOutput, out );

        //write list of cell border styles
        out.writeUTF8Int( 12 );
        // The position after tag 12 is kept so the total length of all border records can be
        // inserted there once the loop ends.
        int cbGlobalSize = out.size();
        for( int i = 0; i < borderStyles.size(); i++ ) {
            CellBorder cb = borderStyles.get( i );
            int drawWidth = cb.getLineWidth();
            // A border with no line on any side and no width gets width 20 instead of 0.
            if( cb.getLeftLineStyle() == 0 && cb.getRightLineStyle() == 0 && cb.getTopLineStyle() == 0
                            && cb.getBottomLineStyle() == 0 && drawWidth == 0 ) {
                // default width if no line and no width is set
                drawWidth = 20;
            }

            out.writeUTF8Int( 15 );
            int pos = out.size();
            out.writeUTF8Int( cb.getLeftLineStyle() );
            out.writeUTF8Int( cb.getRightLineStyle() );
            out.writeUTF8Int( cb.getTopLineStyle() );
            out.writeUTF8Int( cb.getBottomLineStyle() );
            out.writeUTF8Int( drawWidth );
            out.writeUTF8Int( cb.getBorderColor() );
            out.writeUTF8Int( cb.getBackColor() );
            // A drop shadow is written as the value 4, no shadow as 0.
            out.writeUTF8Int( cb.hasDropShadow() ? 4 : 0 );
            out.insertUTF8Int( pos, out.size() - pos );
        }
        out.insertUTF8Int( cbGlobalSize, out.size() - cbGlobalSize );
        // Border styles are cleared after writing, so indices returned by addBorderStyle only stay
        // valid until the next table write.
        borderStyles.clear();
    }

    /**
     * Adds an embedded truetype font. A font that is already registered by name or sub font is only embedded once;
     * if the char count has grown, the font data is rewritten.
     *
     * @param subtt the subtt of the font
     * @param uniqueName must be unique to all other fonts
     * @param charCount number of glyphs in the font
     * @param docOutput data output consumer
     * @return {@link SubFontTTInfo}
     * @throws IOException : If a error happens at stream writing
     */
    SubFontTTInfo addEmbeddedFont( SubFontTT subtt, String uniqueName, int charCount, DocumentOutput docOutput ) throws IOException {
        SubFontTTInfo info = fontInfoByName.get( uniqueName );
        if( info == null ) {
            // A font already embedded under another name is reused through its sub font, so the
            // same glyph data is written only once.
            info = subFontInfos.get( subtt );
        }

        if( info == null ) {
            // Ids start at 1 and follow insertion order, because setFontData below addresses the
            // stored block as id - 1 and id 0 in the table means no embedded font.
            int id = fontInfoByName.size() + 1;
            info = new SubFontTTInfo( subtt, id, charCount );
            fontInfoByName.put( uniqueName, info );
            docOutput.addFontData( buildFontData( info ) );
            subFontInfos.put( subtt, info );
        } else if( info.charCount < charCount ) {
            // rewrite the same sub font with new size
            info.charCount = charCount;
            docOutput.setFontData( buildFontData( info ), info.id - 1 );
        }
        return info;
    }

    /**
     * Build the FontData JRI block of the whole SubFontTTInfo.
     *
     * @param info SubFontTT information
     * @return the FontData JRI block
     * @throws IOException see {@link MemoryStream}
     */
    private byte[] buildFontData( SubFontTTInfo info ) throws IOException {
        // The initial capacity is a size estimate of 500 bytes per glyph; the stream is not
        // limited to it.
        MemoryStream out = new MemoryStream( ( info.charCount * 500 ) );
        FontBlockMarkers.writeStart( out );
        //write font id
        out.writeUTF8Int( 52 );
        int idPos = out.size();
        out.writeUTF8Int( info.id );
        // Each field is written first and its byte length is then inserted before it at the saved
        // position, so a reader can skip unknown fields.
        out.insertUTF8Int( idPos, out.size() - idPos );
        //write char count
        out.writeUTF8Int( 53 );
        int charOPos = out.size();
        out.writeUTF8Int( info.charCount );
        out.insertUTF8Int( charOPos, out.size() - charOPos );
        //write font data
        out.writeUTF8Int( 54 );
        int ttPos = out.size();
        {
            //compress font data
            boolean compress = compressFonts.get().booleanValue();
            // The flag is written before the data so the reader knows whether to decompress the
            // bytes that follow.
            out.writeUTF8Boolean( compress );
            byte[] compBuf = info.subFontTT.toByteArray( compress, false );
            out.writeUTF8Int( compBuf.length );
            out.write( compBuf );
        }
        out.insertUTF8Int( ttPos, out.size() - ttPos );
        FontBlockMarkers.writeEnd( out );
        return out.toByteArray();
    }

    /**
     * Writes the list of font contexts.
     *
     * @param fontCtx The {@link FontContext}s to write
     * @param docOutput data output consumer
     * @param out stream to write the data
     */
    void writeFontContexts( List<FontContext> fontCtx, DocumentOutput docOutput, MemoryStream out ) {
        //write list of font name
        out.writeUTF8Int( 10 );
        int globalSize = out.size();
        for( FontContext fontContext : fontCtx ) {
            int fontId = 0;
            int charCount = 0;
            int style = fontContext.getCcStyle();
            FontLayout fontLayout = resolveLayout( fontContext ).unwrap();
            // Only embedded truetype layouts get a font id; every other font is written with id 0
            // and char count 0.
            if( fontLayout instanceof TTFontLayout && ( (TTFontLayout)fontLayout ).isEmbedded() ) {
                try {
                    // embedded fonts with different style are not allowed to use the same key
                    String fontDataKey = fontLayout.getName() + fontContext.getCcStyle();
                    SubFontTT subfont = (SubFontTT)( (TTFontLayout)fontLayout ).getInstalledFontTT();
                    charCount = subfont.getCharCount();
                    // A sub font with no glyphs is not embedded and keeps id 0.
                    if( charCount > 0 ) {
                        fontId = addEmbeddedFont( subfont, fontDataKey, charCount, docOutput ).id;
                        // remove the native style from embedded fonts
                        style &= ~( (TTFontLayout)fontLayout ).getNativeStyle();
                    }
                } catch( Throwable t ) {
                    BaseUtils.error( "problem while creating embedded font '" + fontLayout.getName() + "':" );
                    BaseUtils.error( t );
                    fontId = 0;
                    charCount = 0;
                }
            }

            out.writeUTF8Int( 13 );
            int pos = out.size();
            out.writeStringJava2( fontLayout.getName() );
            out.writeUTF8Int( style );
            out.writeUTF8Int( fontLayout.getSizeTwips() );
            out.writeUTF8Int( fontId );
            out.writeUTF8Int( charCount );
            out.insertUTF8Int( pos, out.size() - pos );
        }
        out.insertUTF8Int( globalSize, out.size() - globalSize );
    }

    /**
     * Unwraps the layout and, for a wrapped layout, returns its base layout, which is the one
     * whose name, size and embedding are written.
     */
    private static FontLayout resolveLayout( FontContext fontContext ) {
        FontLayout fontLayout = fontContext.getFontLayout().unwrap();
        if( fontLayout instanceof WrappedFontLayout ) {
            return( (WrappedFontLayout)fontLayout ).getBaseLayout();
        }
        return fontLayout;
    }
}
