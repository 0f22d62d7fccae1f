package com.inet.report.renderer.pdf.model;

import com.inet.font.layout.LayoutFont;
import com.inet.shared.utils.MemoryStream;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A PdfFont
 */
public abstract class PdfFont extends PdfDictionary {

    private long id;

    private int style;

    private String key;

    private Set<String> aliases = new HashSet<>();

    private boolean bold;

    private boolean italic;

    private boolean embedded;

    private HashSet<Object> usedChars = new HashSet<Object>();

    /**
     * @param document the document to hook in
     * @param id the id of this font
     * @param style the font style
     * @param alias name under which the font is linked
     */
    protected PdfFont( PdfDocument document, long id, int style, String alias ) {
        super( document, ObjectKind.INDIRECT_FOOT );
        this.id = id;
        this.style = style;
        addAlias( alias );
    }

    /**
     * @param text the text
     * @return true if can be encoded to this font and false if not
     */
    public abstract boolean canEncode( String text );

    /**
     * @return id the id of this font
     */
    public long getId() {
        return id;
    }

    /**
     * @return the font type
     */
    public abstract int getType();

    /**
     * @param alias an alias name
     */
    public void addAlias( @Nonnull String alias ) {
        // Stored lowercased with the default locale, as in containsAlias, so both sides match; a
        // null alias throws, including from the constructor.
        aliases.add( alias.toLowerCase() );
    }

    /**
     * Check if Font ALias is known
     * 
     * @param alias name of the font alias
     * @param lowercase ignored
     * @return -true if font alias exist in list
     */
    public boolean containsAlias( String alias, boolean lowercase ) {
        // Lookup is case-insensitive whatever the lowercase flag says.
        alias = alias.toLowerCase();
        for( String a : aliases ) {
            if( a.equals( alias ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param key the key which is used in the document
     */
    public void setKey( String key ) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    protected void writeContent( MemoryStream ms ) {
        // /Type and /Subtype come before the generic entries, so subclasses must not also put
        // "Type" or "Subtype".
        ms.write( PdfConstants.FontType );
        ms.write( PdfConstants.SubtypeKey );
        writeSubtype( ms );
        // A space separates the subtype value from the next key.
        ms.write( 32 );
        super.writeContent( ms );
    }

    /**
     * writes the /Subtype value to the document
     * @param ms the document stream
     */
    protected abstract void writeSubtype( @Nonnull MemoryStream ms );

    public int getStyle() {
        return style;
    }

    /**
     * Creates a LayoutFont for this Text
     * @param text the text
     * @param size the font size
     * @return LayoutFont
     */
    public abstract LayoutFont layoutText( @Nonnull String text, int size );

    /**
     * Writes the font data to the stream
     * @param text the text
     * @param ms the document stream
     */
    public abstract void writeData( String text, MemoryStream ms );

    /**
     * @return true if font is embedded and should bold
     */
    public boolean isBold() {
        return bold;
    }

    /**
     * @return true if font is embedded and should italic
     */
    public boolean isItalic() {
        return italic;
    }

    /**
     * @return true if font is embedded, otherwise false
     */
    public boolean isEmbedded() {
        return false;
    }

    /**
     * Derive new font
     * 
     * @param aliasName the alias name
     * @param newStyle the new style
     * @return the derived font, or null
     */
    public PdfFont deriveFont( String aliasName, int newStyle ) {
        return null;
    }

    /**
     * @param flag bold or italic flag
     */
    public void applyFlag( int flag ) {
        // 1 sets bold, 2 sets italic, and 3 falls through to case 2 to set both; other values are
        // ignored, and flags are never cleared.
        switch( flag ) {
        case 1:
            bold = true;
            break;
        case 3:
            bold = true;
        case 2:
            italic = true;
            break;
        default:
            break;
        }
    }

    /**
     * @return the embedded flag
     */
    public boolean isEmbeddedFlag() {
        return embedded;
    }

    /**
     * add a used char to an internal list
     * 
     * @param c the char to add
     */
    public void addUsedChar( Object c ) {
        usedChars.add( c );
    }
}
