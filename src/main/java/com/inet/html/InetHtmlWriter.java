package com.inet.html;

import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.Selector;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.Styles;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.EmptyValue;
import com.inet.html.parser.converter.SrcDataValue;
import com.inet.html.parser.converter.WhiteSpace;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.text.AbstractWriter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Writes an {@link InetHtmlDocument}, or the subtree of one of its elements, as HTML. The tags come from the element
 * names ({@link HTML.Tag}), the HTML attributes from the {@link HTML.Attribute} keys and the style attribute from the
 * {@link CSS.Attribute} keys of each element, so changes made in the editor (e.g. bold, alignment, indent) are written
 * as inline styles. Line ends the parser added to the model are not written.
 * <p>
 * Block elements start on a line of their own, indented by {@link InetHtmlDocument#PROPERTY_INDENT_SPACE} blanks per
 * level; inline elements and text are written without added white space. In inline mode the declarations of the style
 * sheet rules that match an element are written into its style attribute too, so the HTML keeps its look without the
 * style sheet, e.g. if only the body is written.
 */
public class InetHtmlWriter extends AbstractWriter {

    /**
     * Whether attributes and style declarations are written sorted by name; static, for all writers.
     */
    private static boolean sorted;

    private final InetHtmlDocument doc;

    private final Element root;

    private boolean inlineMode;

    /**
     * Whether the next output starts a new line; no line is started before the first output.
     */
    private boolean startLine;

    private boolean written;

    /**
     * Create a writer for an element and its children.
     * @param w the target
     * @param root the element to write, e.g. the body
     */
    public InetHtmlWriter( Writer w, Element root ) {
        super( w, root );
        this.doc = (InetHtmlDocument)root.getDocument();
        this.root = root;
        initIndent();
    }

    /**
     * Create a writer for a range of a document; elements that are partly in the range are written with the text in
     * the range.
     * @param w the target
     * @param doc the document
     * @param pos the start of the range
     * @param len the length of the range
     */
    public InetHtmlWriter( Writer w, InetHtmlDocument doc, int pos, int len ) {
        super( w, doc, pos, len );
        this.doc = doc;
        this.root = doc.getDefaultRootElement();
        initIndent();
    }

    /**
     * Read the indent of nested blocks from the document.
     */
    private void initIndent() {
        if( getLineSeparator() == null ) {
            Object separator = doc.getProperty( DefaultEditorKit.EndOfLineStringProperty );
            setLineSeparator( separator instanceof String ? (String)separator : System.lineSeparator() );
        }
        Object indent = doc.getProperty( InetHtmlDocument.PROPERTY_INDENT_SPACE );
        setIndentSpace( indent instanceof Number ? ( (Number)indent ).intValue() : 0 );
        setCanWrapLines( false );
    }

    /**
     * Set whether all writers write the attributes and style declarations of an element sorted by name, so equal
     * models give equal HTML.
     * @param sort true to sort
     */
    public static void setSorted( boolean sort ) {
        sorted = sort;
    }

    /**
     * Set whether the declarations of the style sheet rules that match an element are written into its style
     * attribute, and the style sheet is not written.
     * @param inline true for inline styles only
     */
    public void setInlineMode( boolean inline ) {
        this.inlineMode = inline;
    }

    /**
     * Write the element or the range as HTML.
     * @throws IOException if writing fails
     * @throws BadLocationException if the model changes while it is written
     */
    @Override
    public void write() throws IOException, BadLocationException {
        doc.readLock();
        try {
            writeElement( root, false );
        } finally {
            doc.readUnlock();
        }
        getWriter().flush();
    }

    /**
     * Write an element with its children.
     * @param elem the element
     * @param pre whether the white space of the text is kept, e.g. in pre
     */
    private void writeElement( Element elem, boolean pre ) throws IOException, BadLocationException {
        if( !inRange( elem ) && elem != root ) {
            return;
        }
        AttributeSet attrs = elem.getAttributes();
        Object name = attrs.getAttribute( StyleConstants.NameAttribute );
        if( elem.isLeaf() ) {
            writeLeaf( elem, name, pre );
            return;
        }
        pre = pre || isPreformatted( elem );
        boolean block = isBlock( elem );
        String tagName = getTagName( elem, name );
        if( tagName == null ) {
            writeChildren( elem, pre );
            return;
        }
        if( block ) {
            newLine();
        }
        writeStartTag( elem, tagName, false );
        incrIndent();
        if( name == HTML.Tag.HTML && !inlineMode && !hasChild( elem, HTML.Tag.HEAD ) ) {
            writeHeadContent( null );
        }
        if( isEmptyBlock( elem ) ) {
            // an empty block shows as an empty line, like the parser reads it
            out( "&nbsp;" );
        } else {
            writeChildren( elem, pre );
        }
        if( name == HTML.Tag.HEAD && !inlineMode ) {
            writeHeadContent( elem );
        }
        decrIndent();
        if( block && ( name == HTML.Tag.HTML || name == HTML.Tag.HEAD || hasBlockChild( elem ) ) ) {
            newLine();
        }
        out( "</" + tagName + '>' );
    }

    private void writeChildren( Element elem, boolean pre ) throws IOException, BadLocationException {
        for( int i = 0; i < elem.getElementCount(); i++ ) {
            writeElement( elem.getElement( i ), pre );
        }
    }

    /**
     * Write a text run or a tag without content, e.g. img or br.
     */
    private void writeLeaf( Element elem, Object name, boolean pre ) throws IOException, BadLocationException {
        AttributeSet attrs = elem.getAttributes();
        if( attrs.isDefined( "CR" ) ) {
            // a line end the parser added at the end of a block
            return;
        }
        if( name instanceof HTML.Tag && name != HTML.Tag.CONTENT && name != HTML.Tag.IMPLIED ) {
            if( name == HTML.Tag.HR || name == HTML.Tag.META ) {
                newLine();
            }
            writeStartTag( elem, name.toString(), false );
            return;
        }
        if( name instanceof String && attrs.isDefined( "/" ) ) {
            if( doc.getPreservesUnknownTags() ) {
                writeStartTag( elem, (String)name, true );
            }
            return;
        }
        int p0 = Math.max( elem.getStartOffset(), getStartOffset() );
        int p1 = Math.min( elem.getEndOffset(), getEndOffset() );
        p1 = Math.min( p1, doc.getLength() );
        if( p1 <= p0 ) {
            return;
        }
        Map<String, String> own = getAttributes( elem );
        if( !own.isEmpty() ) {
            // character styles set in the editor, e.g. a color
            writeStartTag( elem, HTML.Tag.SPAN.toString(), false );
        }
        writeText( doc.getText( p0, p1 - p0 ), pre );
        if( !own.isEmpty() ) {
            out( "</" + HTML.Tag.SPAN + '>' );
        }
    }

    /**
     * Write text with the HTML characters escaped. Outside of preformatted text a line end is written as br and a
     * blank after a blank as non breaking space, so the parser does not drop it.
     */
    private void writeText( String text, boolean pre ) throws IOException {
        StringBuilder sb = new StringBuilder( text.length() + 16 );
        char last = 0;
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            switch( c ) {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                case '\u00A0':
                    sb.append( "&nbsp;" );
                    break;
                case '\n':
                    sb.append( pre ? "\n" : "<br>" );
                    break;
                case ' ':
                    sb.append( !pre && last == ' ' ? "&nbsp;" : " " );
                    break;
                default:
                    sb.append( c );
            }
            last = c;
        }
        out( sb.toString() );
    }

    /**
     * Write the start tag with the attributes and the style of the element.
     * @param closed true to close the tag with "/&gt;"
     */
    private void writeStartTag( Element elem, String tagName, boolean closed ) throws IOException {
        StringBuilder sb = new StringBuilder( "<" ).append( tagName );
        for( Map.Entry<String, String> entry : getAttributes( elem ).entrySet() ) {
            sb.append( ' ' ).append( entry.getKey() );
            if( entry.getValue() != null ) {
                sb.append( "=\"" ).append( escapeAttribute( entry.getValue() ) ).append( '"' );
            }
        }
        sb.append( closed ? " />" : ">" );
        out( sb.toString() );
    }

    /**
     * The HTML attributes and the style of the element by name; the value null for an attribute without value.
     */
    private Map<String, String> getAttributes( Element elem ) {
        AttributeSet attrs = elem.getAttributes();
        Map<String, String> result = sorted ? new TreeMap<String, String>() : new LinkedHashMap<String, String>();
        Map<String, String> style = sorted ? new TreeMap<String, String>() : new LinkedHashMap<String, String>();
        for( Enumeration<?> names = attrs.getAttributeNames(); names.hasMoreElements(); ) {
            Object key = names.nextElement();
            Object value = attrs.getAttribute( key );
            if( key instanceof CSS.Attribute ) {
                style.put( key.toString(), getCssValue( attrs, (CSS.Attribute)key, value ) );
            } else if( key == HTML.Attribute.STYLE || "CR".equals( key ) || "/".equals( key ) ) {
                // the style is written from the CSS keys, the others are marks of the parser
                continue;
            } else if( key instanceof HTML.Attribute || key instanceof String ) {
                result.put( key.toString(), getHtmlValue( value ) );
            }
        }
        if( inlineMode ) {
            addRuleStyles( elem, attrs, style );
        }
        if( !style.isEmpty() ) {
            StringBuilder sb = new StringBuilder();
            for( Map.Entry<String, String> entry : style.entrySet() ) {
                if( sb.length() > 0 ) {
                    sb.append( "; " );
                }
                sb.append( entry.getKey() ).append( ": " ).append( entry.getValue() );
            }
            result.put( HTML.Attribute.STYLE.toString(), sb.toString() );
        }
        return result;
    }

    /**
     * Add the declarations of the rules of the document's style sheet that match the element and are not set inline;
     * the best rule wins.
     */
    private void addRuleStyles( Element elem, AttributeSet attrs, Map<String, String> style ) {
        Styles styles = doc.getStyleResolver().getStyles();
        if( styles == null || styles.getRuleCount() == 0 ) {
            return;
        }
        Object name = attrs.getAttribute( StyleConstants.NameAttribute );
        if( name == HTML.Tag.CONTENT ) {
            // text runs take the styles of their parent
            return;
        }
        List<Selector> rules = styles.createMatchList( elem, name instanceof HTML.Tag ? (HTML.Tag)name : null );
        for( Selector rule : rules ) {
            AttributeSet declarations = rule.getAttributes();
            for( Enumeration<?> names = declarations.getAttributeNames(); names.hasMoreElements(); ) {
                Object key = names.nextElement();
                if( key instanceof CSS.Attribute && !style.containsKey( key.toString() ) ) {
                    style.put( key.toString(), getCssValue( attrs, (CSS.Attribute)key, declarations.getAttribute( key ) ) );
                }
            }
        }
    }

    /**
     * The text of a CSS value; an image that was inlined into the element (a data URL) replaces the declared one.
     */
    private static String getCssValue( AttributeSet attrs, CSS.Attribute key, Object value ) {
        TemporaryStyle.Attribute cached = TemporaryStyle.getAttribute( key );
        if( cached != null ) {
            Object inlined = attrs.getAttribute( cached );
            if( inlined instanceof SrcDataValue ) {
                value = inlined;
            }
        }
        return String.valueOf( value ).replace( '"', '\'' );
    }

    /**
     * The text of an HTML attribute value, or null for an attribute without value (e.g. nowrap).
     */
    private static String getHtmlValue( Object value ) {
        if( value == null || value instanceof EmptyValue ) {
            return null;
        }
        String text = value.toString();
        if( value instanceof SrcDataValue && text.startsWith( "url(" ) && text.endsWith( ")" ) ) {
            // a data URL read from an HTML attribute prints as CSS value
            text = text.substring( 4, text.length() - 1 );
        }
        return text;
    }

    private static String escapeAttribute( String value ) {
        StringBuilder sb = new StringBuilder( value.length() );
        for( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            switch( c ) {
                case '&':
                    sb.append( "&amp;" );
                    break;
                case '"':
                    sb.append( "&quot;" );
                    break;
                case '<':
                    sb.append( "&lt;" );
                    break;
                case '>':
                    sb.append( "&gt;" );
                    break;
                default:
                    sb.append( c );
            }
        }
        return sb.toString();
    }

    /**
     * Write the title and the rules of the document's style sheet into the head.
     * @param head the head element, or null to write a head of its own if there is something to write
     */
    private void writeHeadContent( Element head ) throws IOException {
        Object title = doc.getProperty( "title" );
        boolean hasTitle = title != null && title.toString().length() > 0;
        Styles styles = doc.getStyleResolver().getStyles();
        boolean hasRules = styles != null && styles.getRuleCount() > 0;
        if( !hasTitle && !hasRules ) {
            return;
        }
        if( head == null ) {
            newLine();
            out( "<head>" );
            incrIndent();
        }
        if( hasTitle ) {
            newLine();
            out( "<title>" );
            writeText( title.toString(), false );
            out( "</title>" );
        }
        if( hasRules ) {
            newLine();
            out( "<style type=\"text/css\">" );
            incrIndent();
            for( Selector rule : styles.getRules() ) {
                newLine();
                out( rule.toString() + " { " + getDeclarations( rule.getAttributes() ) + " }" );
            }
            decrIndent();
            newLine();
            out( "</style>" );
        }
        if( head == null ) {
            decrIndent();
            newLine();
            out( "</head>" );
        }
    }

    /**
     * The CSS declarations of a rule, e.g. "color: red; font-size: 12pt".
     */
    private static String getDeclarations( AttributeSet attrs ) {
        ArrayList<String> list = new ArrayList<String>();
        for( Enumeration<?> names = attrs.getAttributeNames(); names.hasMoreElements(); ) {
            Object key = names.nextElement();
            if( key instanceof CSS.Attribute ) {
                list.add( key + ": " + attrs.getAttribute( key ) );
            }
        }
        if( sorted ) {
            Collections.sort( list );
        }
        StringBuilder sb = new StringBuilder();
        for( String declaration : list ) {
            if( sb.length() > 0 ) {
                sb.append( "; " );
            }
            sb.append( declaration );
        }
        return sb.toString();
    }

    /**
     * The name of the tag to write for a branch, or null to write only its children: an implied paragraph without
     * styles of its own, a span without attributes, or an unknown tag if the document drops them.
     */
    private String getTagName( Element elem, Object name ) {
        if( name == HTML.Tag.IMPLIED ) {
            return hasCssAttributes( elem.getAttributes() ) ? HTML.Tag.DIV.toString() : null;
        }
        if( name == HTML.Tag.SPAN && elem != root && getAttributes( elem ).isEmpty() ) {
            return null;
        }
        if( name instanceof HTML.Tag ) {
            return name.toString();
        }
        if( name instanceof String && doc.getPreservesUnknownTags() ) {
            return (String)name;
        }
        return null;
    }

    private static boolean hasCssAttributes( AttributeSet attrs ) {
        for( Enumeration<?> names = attrs.getAttributeNames(); names.hasMoreElements(); ) {
            if( names.nextElement() instanceof CSS.Attribute ) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasChild( Element elem, HTML.Tag tag ) {
        for( int i = 0; i < elem.getElementCount(); i++ ) {
            if( elem.getElement( i ).getAttributes().getAttribute( StyleConstants.NameAttribute ) == tag ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a branch is a block, which starts on a line of its own.
     */
    private static boolean isBlock( Element elem ) {
        Object name = elem.getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( name == HTML.Tag.HTML || name == HTML.Tag.HEAD || name == HTML.Tag.BODY || name == HTML.Tag.IMPLIED ) {
            return true;
        }
        if( name == HTML.Tag.CONTENT ) {
            return false;
        }
        DisplayValue display = StyleResolver.getAttributeValue( elem, AttributeFinder.DISPLAY );
        if( display == null ) {
            return false;
        }
        switch( display.getDisplay() ) {
            case DisplayValue.INLINE:
            case DisplayValue.INLINE_BLOCK:
            case DisplayValue.INLINE_TABLE:
                return false;
            default:
                return true;
        }
    }

    private static boolean hasBlockChild( Element elem ) {
        for( int i = 0; i < elem.getElementCount(); i++ ) {
            Element child = elem.getElement( i );
            if( !child.isLeaf() && isBlock( child ) ) {
                return true;
            }
            if( child.isLeaf() && child.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.HR ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a block holds nothing but the line end the parser added for an empty block.
     */
    private static boolean isEmptyBlock( Element elem ) {
        if( elem.getElementCount() != 1 || !InetHtmlDocument.isParagraph( elem ) ) {
            return false;
        }
        Element child = elem.getElement( 0 );
        return child.isLeaf() && child.getAttributes().isDefined( "CR" );
    }

    private static boolean isPreformatted( Element elem ) {
        if( elem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.PRE ) {
            return true;
        }
        WhiteSpace whiteSpace = StyleResolver.getAttributeValue( elem, AttributeFinder.WHITE_SPACE );
        return whiteSpace != null && !whiteSpace.isCollapseSpaces();
    }

    /**
     * Start a new indented line before the next output, unless nothing was written yet.
     */
    private void newLine() {
        startLine = written;
    }

    /**
     * Write to the target, after the line end and indent if a new line was asked for.
     */
    private void out( String text ) throws IOException {
        Writer w = getWriter();
        if( startLine ) {
            w.write( getLineSeparator() );
            int blanks = getIndentLevel() * getIndentSpace();
            for( int i = 0; i < blanks; i++ ) {
                w.write( ' ' );
            }
            startLine = false;
        }
        w.write( text );
        written = true;
    }
}
