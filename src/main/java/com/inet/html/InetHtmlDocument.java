package com.inet.html;

import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.Selector;
import com.inet.html.css.StyleResolver;
import com.inet.html.css.Styles;
import com.inet.html.finder.AttributeFinder;
import com.inet.html.parser.DocType;
import com.inet.html.parser.converter.DisplayValue;
import com.inet.html.parser.converter.LengthUnit;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.UndoableEdit;

/**
 * The model of an HTML document. The element tree follows the HTML: an html root element with head and body, block
 * elements as branches and text runs (tag {@link HTML.Tag#CONTENT}) and monolithic tags (img, br, hr) as leaves. The
 * {@link InetHtmlParser} builds the tree; the {@link StyleResolver} of the document resolves the CSS values of the
 * elements and caches them in the elements.
 */
public class InetHtmlDocument extends DefaultStyledDocument implements CssDocument {

    /** Property: the media of the output, e.g. "print"; images are then loaded synchronously. */
    public static final String PROPERTY_MEDIA = "media";

    /** Property: Integer, the count of blanks the writer indents nested tags with; 0 for no indent. */
    public static final String PROPERTY_INDENT_SPACE = "indentSpace";

    /** Property: the {@link InetHtmlConfiguration} of the document. */
    public static final String PROPERTY_CONFIGURATION = "configuration";

    /** Property: how long words are broken, {@link #BREAK_MODE_WORDBREAK} or {@link #BREAK_MODE_WORDBREAKINLINE}. */
    public static final String PROPERTY_BREAK_MODE = "breakMode";

    /** Property: Number, the width of a tab in blanks. */
    public static final String PROPERTY_TAB_WIDTH = "tabWidth";

    /** Property: Boolean.FALSE to draw characters the font has not with that font instead of a fallback font. */
    public static final String PROPERTY_USE_FONT_FALLBACK = "useFontFallback";

    /** Property: Boolean.TRUE to drop CSS properties the kit does not know. */
    public static final String PROPERTY_DROP_UNKNOWN_STYLES = "dropUnknownStyles";

    /** Property: Number, the milliseconds after which parsing stops and keeps what was read. */
    public static final String PROPERTY_TIMEOUT = "timeout";

    /** Property: Boolean.FALSE to read tags with a namespace prefix (e.g. o:p) as unknown tags. */
    public static final String PROPERTY_IGNORE_NAMESPACES = "ignoreNamespaces";

    /** Property: an AttributeSet with the CSS font values (family, size, weight, color) the root element starts with. */
    public static final String PROPERTY_DEFAULT_FONT = "defaultFont";

    /** Property: {@link Styles} whose rules are added to the rules of every parsed HTML, e.g. "body { margin: 0 }". */
    public static final String PROPERTY_PERSISTENT_STYLES = "persistentStyles";

    /** Break mode: a word longer than the line is broken at any character. */
    public static final Object BREAK_MODE_WORDBREAK = "wordbreak";

    /** Break mode: a word longer than the line is broken at any character, also inside inline blocks. */
    public static final Object BREAK_MODE_WORDBREAKINLINE = "wordbreakinline";

    /**
     * The attribute key that marks an element whose CSS values are resolved and cached.
     */
    public static final Object FLAG_INIT = new Object() {
        @Override
        public String toString() {
            return "jwe-init";
        }
    };

    private static final ConcurrentHashMap<String, String> STRING_CACHE = new ConcurrentHashMap<String, String>();

    private static final Element[] EMPTY = new Element[0];

    private final StyleResolver styleResolver = new StyleResolver();

    private URL base;

    private DocType docType = new DocType();

    private boolean preservesUnknownTags = true;

    private int tokenThreshold = Integer.MAX_VALUE;

    /**
     * Create an empty document.
     */
    public InetHtmlDocument() {
        super();
    }

    /**
     * Get a shared instance of the string, so equal tag and attribute texts are stored once.
     * @param value the text
     * @return the shared text, null for null
     */
    public static String getCachedString( String value ) {
        if( value == null ) {
            return null;
        }
        String cached = STRING_CACHE.putIfAbsent( value, value );
        return cached != null ? cached : value;
    }

    /**
     * The charset a ChangedCharSetException of the parser asks for, e.g. from &lt;meta content="text/html;
     * charset=UTF-8"&gt;.
     * @param ex the exception
     * @return the charset name
     */
    public static String getEncoding( ChangedCharSetException ex ) {
        String spec = ex.getCharSetSpec();
        if( ex.keyEqualsCharSet() ) {
            return spec;
        }
        int idx = spec.toLowerCase().indexOf( "charset=" );
        if( idx < 0 ) {
            return spec;
        }
        String charset = spec.substring( idx + 8 ).trim();
        int end = charset.indexOf( ';' );
        return end >= 0 ? charset.substring( 0, end ).trim() : charset;
    }

    /**
     * Whether the element is a block that holds a line flow of its own, e.g. p, h1, div, li or td.
     * @param element the element
     * @return true for a paragraph like element
     */
    public static boolean isParagraph( Element element ) {
        if( element == null || element.isLeaf() ) {
            return false;
        }
        Object name = element.getAttributes().getAttribute( StyleConstants.NameAttribute );
        if( name == HTML.Tag.IMPLIED ) {
            return true;
        }
        if( name == HTML.Tag.CONTENT ) {
            return false;
        }
        DisplayValue display = StyleResolver.getAttributeValue( element, AttributeFinder.DISPLAY );
        if( display == null ) {
            return false;
        }
        switch( display.getDisplay() ) {
            case DisplayValue.BLOCK:
            case DisplayValue.LIST_ITEM:
            case DisplayValue.TABLE_CELL:
            case DisplayValue.TABLE_CAPTION:
                return true;
            default:
                return false;
        }
    }

    /**
     * The root is an html element with a single empty line; parsing replaces it.
     */
    @Override
    protected AbstractElement createDefaultRoot() {
        writeLock();
        try {
            SimpleAttributeSet attrs = new SimpleAttributeSet();
            attrs.addAttribute( StyleConstants.NameAttribute, HTML.Tag.HTML );
            BranchElement root = new BranchElement( null, attrs );
            SimpleAttributeSet content = new SimpleAttributeSet();
            content.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
            root.replace( 0, 0, new Element[] { new LeafElement( root, content, 0, 1 ) } );
            return root;
        } finally {
            writeUnlock();
        }
    }

    @Override
    public Element createLeafElement( Element parent, AttributeSet a, int p0, int p1 ) {
        return new LeafElement( parent, a, p0, p1 );
    }

    @Override
    public Element createBranchElement( Element parent, AttributeSet a ) {
        return new BranchElement( parent, a );
    }

    /**
     * Create a branch for a tag without attributes, e.g. the tr the parser adds around a td written without one.
     * @param parent the parent
     * @param name the tag, a {@link HTML.Tag} or the name of an unknown tag
     * @return the new branch, not yet added to the parent
     */
    public Element createBranchElement( Element parent, Object name ) {
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        attrs.addAttribute( StyleConstants.NameAttribute, name );
        return createBranchElement( parent, attrs );
    }

    /**
     * The content of the document, for the parser that changes it directly.
     * @return the content
     */
    public Content getContentImpl() {
        return getContent();
    }

    /**
     * The length of the content including the line end at the end.
     * @return the length
     */
    public int getModelLength() {
        return getContent().length();
    }

    /**
     * The style resolver with the style sheets of this document.
     * @return the resolver
     */
    public StyleResolver getStyleResolver() {
        return styleResolver;
    }

    /**
     * Whether the text runs of an element read the styles of their tag; they take the styles of the parent element.
     * @return false
     */
    @Override
    public boolean readStylesOfVirtualTags() {
        return false;
    }

    /**
     * The configuration of the document.
     * @return the configured or the default configuration
     */
    public InetHtmlConfiguration getConfiguration() {
        Object config = getProperty( PROPERTY_CONFIGURATION );
        return config instanceof InetHtmlConfiguration ? (InetHtmlConfiguration)config : InetHtmlConfiguration.getMailEditorConfig();
    }

    /**
     * The URL relative links and images are resolved against: the base tag, else the URL the document was read from.
     * @return the URL or null
     */
    public URL getBase() {
        if( base != null ) {
            return base;
        }
        Object stream = getProperty( StreamDescriptionProperty );
        return stream instanceof URL ? (URL)stream : null;
    }

    /**
     * Set the URL relative links and images are resolved against.
     * @param base the URL
     */
    public void setBase( URL base ) {
        this.base = base;
    }

    /**
     * The document type read from the !DOCTYPE declaration.
     * @return the type
     */
    public DocType getDocType() {
        return docType;
    }

    /**
     * Set the kind of the document type, e.g. 0 (quirks) before parsing; a !DOCTYPE declaration changes it.
     * @param type the index of a {@link DocType.Type}
     */
    public void setDocType( int type ) {
        docType.setType( DocType.Type.values()[type] );
    }

    /**
     * Whether unknown tags are kept in the model and written again.
     * @param preservesTags true to keep them
     */
    public void setPreservesUnknownTags( boolean preservesTags ) {
        this.preservesUnknownTags = preservesTags;
    }

    /**
     * Whether unknown tags are kept in the model.
     * @return true if kept
     */
    public boolean getPreservesUnknownTags() {
        return preservesUnknownTags;
    }

    /**
     * Set after how many read tags views may show a partly read document. The parser fills the model in one go, so
     * this is only kept.
     * @param n the count of tags
     */
    public void setTokenThreshold( int n ) {
        this.tokenThreshold = n;
    }

    /**
     * After how many read tags views may show a partly read document.
     * @return the count of tags
     */
    public int getTokenThreshold() {
        return tokenThreshold;
    }

    /**
     * Set a property of the document, e.g. {@link #PROPERTY_CONFIGURATION}.
     * @param key the key
     * @param value the value
     */
    public void setDocumentProperty( Object key, Object value ) {
        putProperty( key, value );
    }

    /**
     * Set or remove an attribute of an element; the caller holds the write lock (e.g. while parsing).
     * @param attrs the attributes of the element
     * @param key the key
     * @param value the value or null to remove the attribute
     */
    public void addAttribute( AttributeSet attrs, Object key, Object value ) {
        if( attrs instanceof MutableAttributeSet ) {
            if( value == null ) {
                ( (MutableAttributeSet)attrs ).removeAttribute( key );
            } else {
                ( (MutableAttributeSet)attrs ).addAttribute( key, value );
            }
        }
    }

    /**
     * Resolve and cache the CSS values of the element and its children.
     * @param element the element
     */
    public void fillAttributes( Element element ) {
        writeLock();
        try {
            styleResolver.fillAttributesNonLocked( element );
        } finally {
            writeUnlock();
        }
    }

    /**
     * Replace the attributes of an element and resolve its CSS values again.
     * @param element the element
     * @param attrs the new attributes
     * @param replace true to remove the old attributes first, false to add to them
     */
    public void setElementAttributes( Element element, MutableAttributeSet attrs, boolean replace ) {
        writeLock();
        try {
            MutableAttributeSet target = (MutableAttributeSet)element.getAttributes();
            if( replace ) {
                target.removeAttributes( target.copyAttributes() );
            }
            target.addAttributes( attrs );
            styleResolver.fillAttributesNonLocked( element );
            DefaultDocumentEvent event = new DefaultDocumentEvent( element.getStartOffset(), element.getEndOffset() - element.getStartOffset(), DocumentEvent.EventType.CHANGE );
            event.end();
            fireChangedUpdate( event );
        } finally {
            writeUnlock();
        }
    }

    /**
     * Copy the part [p0, p1) of the children of a branch into an other branch.
     * @param source the branch to copy from
     * @param target the empty branch to fill
     * @param p0 the start offset
     * @param p1 the end offset
     */
    public void createCopy( Element source, Element target, int p0, int p1 ) {
        ArrayList<Element> children = new ArrayList<Element>();
        for( int i = 0; i < source.getElementCount(); i++ ) {
            Element child = source.getElement( i );
            int start = Math.max( child.getStartOffset(), p0 );
            int end = Math.min( child.getEndOffset(), p1 );
            if( start > end || ( start == end && child.getEndOffset() > child.getStartOffset() ) ) {
                continue;
            }
            if( child.isLeaf() ) {
                children.add( createLeafElement( target, child.getAttributes(), start, end ) );
            } else {
                Element branch = createBranchElement( target, child.getAttributes().copyAttributes() );
                createCopy( child, branch, start, end );
                children.add( branch );
            }
        }
        ( (BranchElement)target ).replace( 0, target.getElementCount(), children.toArray( EMPTY ) );
    }

    /**
     * Remove an element from its parent and parents that get empty by it; the text stays in the content.
     * @param element the element
     * @param events the list of the changes
     */
    public void removeCompleteImpl( Element element, EventList events ) {
        Element child = element;
        BranchElement parent = (BranchElement)child.getParentElement();
        while( parent != null ) {
            int index = parent.getIndex( (javax.swing.tree.TreeNode)child );
            if( index < 0 ) {
                return;
            }
            Element[] removed = { child };
            parent.replace( index, 1, EMPTY );
            if( events != null ) {
                events.getEventFor( parent, index, removed, EMPTY );
            }
            if( parent.getElementCount() > 0 || parent == getDefaultRootElement() ) {
                return;
            }
            child = parent;
            parent = (BranchElement)parent.getParentElement();
        }
    }

    /**
     * Split a text run in two at an offset.
     * @param leaf the text run
     * @param offset the offset inside the run
     * @param events the list of the changes
     */
    public void splitContentElement( Element leaf, int offset, EventList events ) {
        BranchElement parent = (BranchElement)leaf.getParentElement();
        int index = parent.getIndex( (javax.swing.tree.TreeNode)leaf );
        Element[] added = { createLeafElement( parent, leaf.getAttributes(), leaf.getStartOffset(), offset ),
                        createLeafElement( parent, leaf.getAttributes(), offset, leaf.getEndOffset() ) };
        Element[] removed = { leaf };
        parent.replace( index, 1, added );
        if( events != null ) {
            events.getEventFor( parent, index, removed, added );
        }
    }

    /**
     * Split a branch in two at an offset; both parts keep the children of their range.
     * @param element the branch
     * @param pos the offset
     * @param attrs the attributes of the right part if copyAttributes is false
     * @param events the list of the changes
     * @param addLineEnd true to end the left part with a line end
     * @param copyAttributes true if the right part gets the attributes of the branch
     * @throws BadLocationException if the line end could not be added
     */
    public void splitElement( BranchElement element, int pos, AttributeSet attrs, EventList events, boolean addLineEnd, boolean copyAttributes ) throws BadLocationException {
        int start = element.getStartOffset();
        int end = element.getEndOffset();
        if( pos <= start || pos >= end ) {
            return;
        }
        BranchElement parent = (BranchElement)element.getParentElement();
        if( parent == null ) {
            return;
        }
        int index = parent.getIndex( (javax.swing.tree.TreeNode)element );
        if( addLineEnd ) {
            UndoableEdit edit = getContent().insertString( pos, "\n" );
            if( events != null ) {
                events.addEvent( edit );
            }
            pos++;
            end++;
        }
        Element left = createBranchElement( parent, element.getAttributes().copyAttributes() );
        createCopy( element, left, start, pos );
        Element right = createBranchElement( parent, copyAttributes ? element.getAttributes().copyAttributes() : attrs );
        createCopy( element, right, pos, end );
        Element[] added = { left, right };
        parent.replace( index, 1, added );
        if( events != null ) {
            events.getEventFor( parent, index, new Element[] { element }, added );
        }
        styleResolver.fillAttributesNonLocked( left );
        styleResolver.fillAttributesNonLocked( right );
    }

    /**
     * Read HTML into the document. An empty document is replaced; else the HTML is inserted into the paragraph at the
     * offset.
     * @param reader the HTML
     * @param pos the offset to insert at
     * @throws IOException if reading fails, ChangedCharSetException if a meta tag asks for another charset
     * @throws BadLocationException if pos is not in the document
     */
    public void parse( Reader reader, int pos ) throws IOException, BadLocationException {
        parse( reader, pos, null, false );
    }

    /**
     * Read HTML into the document and fire the changes.
     */
    private void parse( Reader reader, int pos, Object source, boolean keepLeadingSpace ) throws IOException, BadLocationException {
        writeLock();
        try {
            BranchElement root = (BranchElement)getDefaultRootElement();
            BranchElement parent = root;
            if( getContent().length() <= 1 ) {
                // only the initial line: start from an empty root
                root.replace( 0, root.getElementCount(), EMPTY );
                pos = 0;
                styleResolver.clearStyles();
                addPersistentStyles();
                addDefaultFont( root );
            } else {
                Element paragraph = getParagraphElement( pos );
                if( paragraph instanceof BranchElement ) {
                    parent = (BranchElement)paragraph;
                }
            }
            int oldLength = getContent().length();
            EventList events = new EventList( pos );
            new InetHtmlParser().parse( reader, this, parent, pos, events, keepLeadingSpace, source );
            styleResolver.fillAttributesNonLocked( parent );
            events.finish( getContent().length() - oldLength );
        } finally {
            writeUnlock();
        }
    }

    /**
     * Add the rules of {@link #PROPERTY_PERSISTENT_STYLES} to the rules of the document.
     */
    private void addPersistentStyles() {
        Object persistent = getProperty( PROPERTY_PERSISTENT_STYLES );
        if( persistent instanceof Styles ) {
            Styles styles = styleResolver.getStyles();
            for( Selector rule : ( (Styles)persistent ).getRules() ) {
                MutableAttributeSet attrs = new SimpleAttributeSet( rule.getAttributes() );
                styles.addRule( rule.toString(), attrs, persistent, true, false );
            }
            styles.updateIndex();
        }
    }

    /**
     * Set the CSS font values of {@link #PROPERTY_DEFAULT_FONT} as inline style of the root element.
     */
    private void addDefaultFont( BranchElement root ) {
        Object font = getProperty( PROPERTY_DEFAULT_FONT );
        if( font instanceof AttributeSet ) {
            AttributeSet attrs = (AttributeSet)font;
            for( Enumeration<?> names = attrs.getAttributeNames(); names.hasMoreElements(); ) {
                Object name = names.nextElement();
                if( name instanceof CSS.Attribute ) {
                    root.addAttribute( name, attrs.getAttribute( name ) );
                }
            }
        }
    }

    /**
     * Insert HTML, e.g. from the clipboard, in place of a range.
     * @param html the HTML
     * @param p0 the start of the range to replace
     * @param p1 the end of the range to replace
     * @param source the model the HTML comes from, so its style sheets are read once; may be null
     * @throws BadLocationException if the range is not in the document
     * @throws IOException if the HTML can not be read
     */
    public void pasteHTML( String html, int p0, int p1, Object source ) throws BadLocationException, IOException {
        if( p1 > p0 ) {
            remove( p0, p1 - p0 );
        }
        parse( new StringReader( html ), p0, source, true );
    }

    /**
     * Insert a horizontal rule.
     * @param pos the offset
     * @throws IllegalArgumentException if pos is not in the document
     */
    public void insertHRule( int pos ) {
        try {
            pasteHTML( "<hr>", pos, pos, null );
        } catch( BadLocationException ex ) {
            throw new IllegalArgumentException( ex.getMessage(), ex );
        } catch( IOException ex ) {
            // a StringReader does not fail
            throw new IllegalStateException( ex );
        }
    }

    /**
     * Split the paragraph at the offset into two paragraphs, as the Enter key does.
     * @param pos the offset
     * @throws IllegalArgumentException if pos is not in the document
     */
    public void performParagraphBreak( int pos ) {
        writeLock();
        try {
            Element paragraph = getParagraphElement( pos );
            if( !( paragraph instanceof BranchElement ) || paragraph.getParentElement() == null ) {
                insertString( pos, "\n", null );
                return;
            }
            int oldLength = getContent().length();
            EventList events = new EventList( pos );
            if( pos >= paragraph.getEndOffset() - 1 ) {
                // at the end: a new empty paragraph after it
                BranchElement parent = (BranchElement)paragraph.getParentElement();
                int index = parent.getIndex( (javax.swing.tree.TreeNode)paragraph );
                UndoableEdit edit = getContent().insertString( paragraph.getEndOffset(), "\n" );
                events.addEvent( edit );
                Element added = createBranchElement( parent, paragraph.getAttributes().copyAttributes() );
                SimpleAttributeSet content = new SimpleAttributeSet();
                content.addAttribute( StyleConstants.NameAttribute, HTML.Tag.CONTENT );
                content.addAttribute( "CR", Boolean.TRUE );
                int start = paragraph.getEndOffset();
                ( (BranchElement)added ).replace( 0, 0, new Element[] { createLeafElement( added, content, start, start + 1 ) } );
                parent.replace( index + 1, 0, new Element[] { added } );
                events.getEventFor( parent, index + 1, EMPTY, new Element[] { added } );
                styleResolver.fillAttributesNonLocked( added );
            } else {
                splitElement( (BranchElement)paragraph, pos, paragraph.getAttributes(), events, true, true );
            }
            events.finish( getContent().length() - oldLength );
        } catch( BadLocationException ex ) {
            throw new IllegalArgumentException( ex.getMessage(), ex );
        } finally {
            writeUnlock();
        }
    }

    /**
     * Make the paragraphs of a range a list, or change or end the list they are in.
     * @param pos the start of the range
     * @param length the length of the range
     * @param numbered true for a numbered list (ol), false for bullets (ul)
     * @throws BadLocationException if the range is not in the document
     */
    public void changeListStatus( int pos, int length, boolean numbered ) throws BadLocationException {
        HTML.Tag listTag = numbered ? HTML.Tag.OL : HTML.Tag.UL;
        List<Element> paragraphs = getParagraphs( pos, length );
        writeLock();
        try {
            boolean allInList = !paragraphs.isEmpty();
            for( Element p : paragraphs ) {
                if( findListItem( p ) == null ) {
                    allInList = false;
                }
            }
            if( allInList ) {
                List<Element> items = new ArrayList<Element>();
                List<Object> kinds = new ArrayList<Object>();
                for( Element p : paragraphs ) {
                    Element item = findListItem( p );
                    items.add( item );
                    kinds.add( item.getParentElement().getAttributes().getAttribute( StyleConstants.NameAttribute ) );
                }
                for( int i = 0; i < items.size(); i++ ) {
                    Element item = items.get( i );
                    Element list = item.getParentElement();
                    MutableAttributeSet listAttrs = (MutableAttributeSet)list.getAttributes();
                    if( kinds.get( i ) != listTag ) {
                        listAttrs.addAttribute( StyleConstants.NameAttribute, listTag );
                    } else {
                        // the same kind again ends the list: the items become paragraphs
                        ( (MutableAttributeSet)item.getAttributes() ).addAttribute( StyleConstants.NameAttribute, HTML.Tag.P );
                        listAttrs.addAttribute( StyleConstants.NameAttribute, HTML.Tag.DIV );
                    }
                    styleResolver.fillAttributesNonLocked( list );
                }
                DefaultDocumentEvent event = new DefaultDocumentEvent( pos, length, DocumentEvent.EventType.CHANGE );
                event.end();
                fireChangedUpdate( event );
                return;
            }
        } finally {
            writeUnlock();
        }
        // wrap the text of the paragraphs into a new list
        if( paragraphs.isEmpty() ) {
            return;
        }
        int start = paragraphs.get( 0 ).getStartOffset();
        int end = paragraphs.get( paragraphs.size() - 1 ).getEndOffset();
        StringBuilder html = new StringBuilder( "<" ).append( listTag ).append( '>' );
        for( Element p : paragraphs ) {
            int p0 = p.getStartOffset();
            int p1 = Math.max( p0, p.getEndOffset() - 1 );
            html.append( "<li>" ).append( escape( getText( p0, p1 - p0 ) ) ).append( "</li>" );
        }
        html.append( "</" ).append( listTag ).append( '>' );
        try {
            pasteHTML( html.toString(), start, Math.min( end, getLength() ), null );
        } catch( IOException ex ) {
            // a StringReader does not fail
            throw new IllegalStateException( ex );
        }
    }

    /**
     * Change the left margin of the paragraphs of a range.
     * @param step the pixels to change the margin by
     * @param pos the start of the range
     * @param length the length of the range
     * @param increase true to indent, false to outdent
     */
    public void changeIndent( int step, int pos, int length, boolean increase ) {
        List<Element> paragraphs = getParagraphs( pos, length );
        writeLock();
        try {
            for( Element p : paragraphs ) {
                MutableAttributeSet attrs = (MutableAttributeSet)p.getAttributes();
                float margin = 0;
                if( attrs.isDefined( CSS.Attribute.MARGIN_LEFT ) && attrs.getAttribute( CSS.Attribute.MARGIN_LEFT ) instanceof LengthUnit ) {
                    margin = ( (LengthUnit)attrs.getAttribute( CSS.Attribute.MARGIN_LEFT ) ).getValue();
                }
                margin = Math.max( 0, margin + ( increase ? step : -step ) );
                attrs.addAttribute( CSS.Attribute.MARGIN_LEFT, new LengthUnit( (int)margin + "px" ) );
                styleResolver.fillAttributesNonLocked( p );
            }
            DefaultDocumentEvent event = new DefaultDocumentEvent( pos, Math.max( 1, length ), DocumentEvent.EventType.CHANGE );
            event.end();
            fireChangedUpdate( event );
        } finally {
            writeUnlock();
        }
    }

    /**
     * The paragraphs that hold a part of the range.
     */
    private List<Element> getParagraphs( int pos, int length ) {
        ArrayList<Element> list = new ArrayList<Element>();
        int offset = pos;
        do {
            Element p = getParagraphElement( offset );
            if( p == null || list.contains( p ) ) {
                break;
            }
            list.add( p );
            offset = p.getEndOffset();
        } while( offset < pos + length && offset < getLength() );
        return list;
    }

    /**
     * The list item the element is in, or null.
     */
    private static Element findListItem( Element element ) {
        for( Element e = element; e != null; e = e.getParentElement() ) {
            if( e.getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.LI ) {
                Object list = e.getParentElement() == null ? null : e.getParentElement().getAttributes().getAttribute( StyleConstants.NameAttribute );
                return list == HTML.Tag.OL || list == HTML.Tag.UL ? e : null;
            }
        }
        return null;
    }

    /**
     * Escape text for HTML.
     */
    private static String escape( String text ) {
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\n", "" );
    }

    /**
     * Text typed into a text run extends it; the element structure stays as it is.
     */
    @Override
    protected void insertUpdate( DefaultDocumentEvent chng, AttributeSet attr ) {
        // the positions of the leaves move with the text, no element changes
    }

    /**
     * Removed text takes the text runs it covers completely with it.
     */
    @Override
    protected void removeUpdate( DefaultDocumentEvent chng ) {
        int p0 = chng.getOffset();
        int p1 = p0 + chng.getLength();
        EventList events = new EventList( chng );
        removeCovered( getDefaultRootElement(), p0, p1, events );
    }

    private void removeCovered( Element branch, int p0, int p1, EventList events ) {
        for( int i = branch.getElementCount() - 1; i >= 0; i-- ) {
            Element child = branch.getElement( i );
            int start = child.getStartOffset();
            int end = child.getEndOffset();
            if( end <= p0 || start >= p1 ) {
                continue;
            }
            if( start >= p0 && end <= p1 && branch.getElementCount() > 1 ) {
                Element[] removed = { child };
                ( (BranchElement)branch ).replace( i, 1, EMPTY );
                events.getEventFor( (BranchElement)branch, i, removed, EMPTY );
            } else if( !child.isLeaf() ) {
                removeCovered( child, p0, p1, events );
            }
        }
    }

    /**
     * Collects the changes of the content and of the element tree while the parser or an edit changes the document;
     * at the end they are fired as one document event and one undoable edit.
     */
    public class EventList {

        private final DefaultDocumentEvent event;

        private final boolean fire;

        private final List<UndoableEdit> edits = new ArrayList<UndoableEdit>();

        /**
         * Start a list of the changes of an insert at the offset.
         * @param offset the offset
         */
        EventList( int offset ) {
            event = new DefaultDocumentEvent( offset, 0, DocumentEvent.EventType.INSERT );
            fire = true;
        }

        /**
         * Add the changes to an event that is fired by the caller.
         * @param event the event
         */
        EventList( DefaultDocumentEvent event ) {
            this.event = event;
            fire = false;
        }

        /**
         * Add a change of the content.
         * @param edit the change
         */
        public void addEvent( UndoableEdit edit ) {
            if( edit != null ) {
                event.addEdit( edit );
                edits.add( edit );
            }
        }

        /**
         * Add a change of the content.
         * @param edit the change
         */
        public void add( UndoableEdit edit ) {
            addEvent( edit );
        }

        /**
         * Add a change of the children of a branch.
         * @param parent the branch
         * @param index the index of the first changed child
         * @param removed the removed children
         * @param added the added children
         */
        public void getEventFor( BranchElement parent, int index, Element[] removed, Element[] added ) {
            ElementEdit edit = new ElementEdit( parent, index, removed, added );
            event.addEdit( edit );
            edits.add( edit );
        }

        /**
         * Fire the collected changes.
         * @param length the count of characters added
         */
        void finish( int length ) {
            event.end();
            if( fire ) {
                DefaultDocumentEvent done = event;
                if( length > 0 ) {
                    done = new DefaultDocumentEvent( event.getOffset(), length, DocumentEvent.EventType.INSERT );
                    for( UndoableEdit edit : edits ) {
                        done.addEdit( edit );
                    }
                    done.end();
                }
                fireInsertUpdate( done );
                fireUndoableEditUpdate( new UndoableEditEvent( InetHtmlDocument.this, done ) );
            }
        }
    }
}
