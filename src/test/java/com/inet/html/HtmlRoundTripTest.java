/*
 * Exercises the HTML editor kit and its helpers: HTML opened in the editor is written out and read
 * again with the same text and structure, and smaller cases cover list numbering, the CSS cascade,
 * undo in the source view, CSS value parsing, a 4 bit bitmap, a radio button and table height. The
 * two find methods search elements by tag and views by type depth first, text cuts out an
 * element's range, and assertStructure combines them.
 */
package com.inet.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.PixelGrabber;
import java.io.StringReader;

import javax.swing.JRadioButton;
import java.awt.image.BufferedImage;

import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.undo.UndoManager;
import javax.swing.text.View;

import org.junit.jupiter.api.Test;

import com.inet.editor.BaseEditor;
import com.inet.editor.SyntaxDocument;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.StyleResolver;
import com.inet.html.finder.GenericFinder;
import com.inet.html.parser.converter.ColorValue;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.BackgroundPosition;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.utils.BMPDecoder;
import com.inet.html.views.TableView;

/**
 * Opens HTML with bold text, a list, a table and a link in the editor (headless, no window), writes it back with the
 * HTML kit and reads the written HTML again: the text and the structure survive.
 */
public class HtmlRoundTripTest
{
    /**
     * A paragraph with a bold run, one list item, one table cell and a link paragraph;
     * assertStructure expects these as four lines of text.
     */
    private static final String HTML_TEXT = "<html><body><p>Hello <b>bold</b> world</p><ul><li>first item</li></ul>"
                    + "<table><tr><td>cell one</td></tr></table><p><a href=\"http://example.com/x\">link text</a></p></body></html>";

    @Test
    public void editorRoundTripsHtml() throws Exception
    {
        BaseEditor editor = new BaseEditor( true, true, false, false );
        editor.setText( HTML_TEXT, true );
        assertInstanceOf( InetHtmlEditorKit.class, editor.getEditor().getEditorKit() );
        InetHtmlDocument opened = assertInstanceOf( InetHtmlDocument.class, editor.getEditor().getDocument() );
        assertStructure( opened );

        // getText writes the document through the editor kit, so the second read starts from the
        // written HTML, not from HTML_TEXT.
        String written = editor.getEditor().getText();
        InetHtmlEditorKit kit = new InetHtmlEditorKit();
        InetHtmlDocument reread = kit.createDefaultDocument();
        kit.read( new StringReader( written ), reread, 0 );
        assertStructure( reread );
        assertEquals( opened.getText( 0, opened.getLength() ), reread.getText( 0, reread.getLength() ), written );
    }

    @Test
    public void numberingBulletListOfTwoItems() throws Exception
    {
        InetHtmlEditorKit kit = new InetHtmlEditorKit();
        InetHtmlDocument doc = kit.createDefaultDocument();
        kit.read( new StringReader( "<html><body><ul><li>one</li><li>two</li></ul></body></html>" ), doc, 0 );
        // The change covers the whole document; the expected text shows both bullet items now
        // under an OL element, one line each.
        doc.changeListStatus( 0, doc.getLength(), true );
        assertEquals( "one\ntwo\n", text( find( doc.getDefaultRootElement(), HTML.Tag.OL ) ) );
    }

    @Test
    public void weakerInheritRuleKeepsColorOfBetterRule() throws Exception
    {
        InetHtmlEditorKit kit = new InetHtmlEditorKit();
        InetHtmlDocument doc = kit.createDefaultDocument();
        // p.x is more specific than .x, so its red must win even though the weaker rule comes
        // later and says inherit.
        kit.read( new StringReader( "<html><head><style>p.x { color: red } .x { color: inherit }</style></head>"
                        + "<body><p class=\"x\">text</p></body></html>" ), doc, 0 );
        // The character element at the start of the word holds the run's attributes; StyleResolver
        // works out the color that applies to it.
        Element content = doc.getCharacterElement( doc.getText( 0, doc.getLength() ).indexOf( "text" ) );
        Object color = StyleResolver.getAttributeValue( content, GenericFinder.getFinder( CSS.Attribute.COLOR ) );
        assertEquals( Color.RED, ( (ColorValue)color ).getValue() );
    }

    /**
     * Undo of a tag typed in the source view restores the colored runs of the text before it.
     */
    @Test
    public void sourceUndoRestoresColoredRuns() throws Exception
    {
        SyntaxDocument doc = new SyntaxDocument();
        UndoManager undo = new UndoManager();
        doc.addUndoableEditListener( undo );
        // The runs are recorded after this first insert, so the undo below is compared with this
        // state and not with an empty document.
        doc.insertString( 0, "<p>Hello</p>", null );
        String before = runs( doc );
        // A start tag inserted at offset 3, right after <p>, can recolor the text behind it;
        // undoing the insert must give back exactly the earlier runs.
        doc.insertString( 3, "<b x=\"1\">", null );
        undo.undo();
        assertEquals( before, runs( doc ) );
    }

    /**
     * Lists each run of the first paragraph as start-end followed by its foreground color, so two
     * states compare as plain strings.
     */
    private static String runs( SyntaxDocument doc )
    {
        StringBuilder runs = new StringBuilder();
        Element para = doc.getDefaultRootElement().getElement( 0 );
        for( int i = 0; i < para.getElementCount(); i++ ) {
            Element run = para.getElement( i );
            runs.append( run.getStartOffset() ).append( '-' ).append( run.getEndOffset() ).append( StyleConstants.getForeground( run.getAttributes() ) ).append( ' ' );
        }
        return runs.toString();
    }

    @Test
    public void verticalKeywordThenCenterPosition()
    {
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        // top sets the vertical position although it comes first, leaving center for the
        // horizontal axis: 0.5 across and 0 down.
        AttributeValue.addCssAtrributes( attrs, CSS.Attribute.BACKGROUND_POSITION, "top center", false );
        BackgroundPosition pos = (BackgroundPosition)attrs.getAttribute( CSS.Attribute.BACKGROUND_POSITION );
        assertEquals( 0.5f, pos.getPercentX().getValue() );
        assertEquals( 0f, pos.getPercentY().getValue() );
    }

    @Test
    public void rgbColorComponentsAreClamped()
    {
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        // Each component is held within 0 to 255: 300 becomes 255, -5 becomes 0 and 128 stays.
        AttributeValue.addCssAtrributes( attrs, CSS.Attribute.COLOR, "rgb(300, -5, 128)", false );
        assertEquals( new Color( 255, 0, 128 ), ( (ColorValue)attrs.getAttribute( CSS.Attribute.COLOR ) ).getValue() );
    }

    @Test
    public void unitlessShortLengthIsKept()
    {
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        AttributeValue.addCssAtrributes( attrs, CSS.Attribute.WIDTH, "10", false );
        LengthUnit width = assertInstanceOf( LengthUnit.class, attrs.getAttribute( CSS.Attribute.WIDTH ) );
        assertEquals( 10f, width.getValue() );
    }

    @Test
    public void fourBitBitmapRowsSkipPadding() throws Exception
    {
        // 10 x 2 pixels, 4 bit: 5 bytes of each 8 byte row hold pixels; bottom row red (index 1), top row green (index 2)
        byte[] bmp = new byte[14 + 40 + 16 * 4 + 16];
        bmp[14] = 40;
        bmp[18] = 10;
        bmp[22] = 2;
        bmp[26] = 1;
        bmp[28] = 4;
        bmp[46] = 16;
        bmp[54 + 4 + 2] = (byte)0xFF;
        bmp[54 + 8 + 1] = (byte)0xFF;
        // Each row takes 8 bytes, so the second row starts 8 bytes after the first at 118; a byte
        // 0x11 or 0x22 fills two 4 bit pixels with one index, and 5 bytes cover the 10 pixels.
        for( int i = 0; i < 5; i++ ) {
            bmp[118 + i] = 0x11;
            bmp[126 + i] = 0x22;
        }
        int[] pixels = new int[20];
        assertTrue( new PixelGrabber( new BMPDecoder( bmp, 0, bmp.length ).getImage(), 0, 0, 10, 2, pixels, 0, 10 ).grabPixels() );
        // Bitmap rows are stored bottom up, so the first stored row, the red one, lands in row 1
        // of the grabbed pixels and the green one in row 0.
        assertEquals( 0xFF00FF00, pixels[0] );
        assertEquals( 0xFFFF0000, pixels[10] );
    }

    @Test
    public void checkedRadioIsSelected()
    {
        BaseEditor editor = new BaseEditor( true, true, false, false );
        editor.setText( "<html><body><form><p><input type=\"radio\" value=\"x\" checked> A</p></form></body></html>", true );
        // The radio input becomes a JRadioButton child of the editor pane, and checked must select
        // it.
        assertTrue( assertInstanceOf( JRadioButton.class, editor.getEditor().getComponent( 0 ) ).isSelected() );
    }

    @Test
    public void tableKeepsItsHeight() throws Exception
    {
        // three rows share the extra space of a 300 pixel table instead of growing past it
        BaseEditor editor = new BaseEditor( true, true, false, false );
        editor.setText( "<html><body><table style=\"height:300px\"><tr><td>one</td></tr><tr><td>two</td></tr><tr><td>three</td></tr></table></body></html>", true );
        JEditorPane pane = editor.getEditor();
        // The pane needs a size and one paint so that its views are laid out; before that the
        // table view has no height to measure.
        pane.setSize( 500, 800 );
        pane.paint( new BufferedImage( 500, 800, BufferedImage.TYPE_INT_RGB ).createGraphics() );
        TableView table = find( pane.getUI().getRootView( pane ) );
        assertNotNull( table );
        int height = table.getOuterHeight();
        // The check allows 300 up to 319 pixels, so rows that pushed the table well past its set
        // height fail.
        assertTrue( height >= 300 && height < 320, String.valueOf( height ) );
    }

    private static TableView find( View view )
    {
        if( view instanceof TableView ) {
            return (TableView)view;
        }
        for( int i = 0; i < view.getViewCount(); i++ ) {
            TableView found = find( view.getView( i ) );
            if( found != null ) {
                return found;
            }
        }
        return null;
    }

    /**
     * The text, the bold run, the list item, the table cell and the link of the document.
     */
    private static void assertStructure( InetHtmlDocument doc ) throws Exception
    {
        assertEquals( "Hello bold world\nfirst item\ncell one\nlink text\n", doc.getText( 0, doc.getLength() ) );
        Element bold = doc.getCharacterElement( doc.getText( 0, doc.getLength() ).indexOf( "bold" ) );
        assertTrue( CSS.isBold( bold ) );
        assertEquals( "bold", text( bold ) );
        assertEquals( "first item\n", text( find( doc.getDefaultRootElement(), HTML.Tag.LI ) ) );
        assertEquals( "cell one\n", text( find( doc.getDefaultRootElement(), HTML.Tag.TD ) ) );
        Element link = find( doc.getDefaultRootElement(), HTML.Tag.A );
        assertEquals( "http://example.com/x", String.valueOf( link.getAttributes().getAttribute( HTML.Attribute.HREF ) ) );
        assertEquals( "link text", text( link ).trim() );
    }

    private static Element find( Element elem, HTML.Tag tag )
    {
        // Compared with ==, so the name attribute must be the very tag object; the first match in
        // depth-first order wins, and null means none.
        if( elem.getAttributes().getAttribute( StyleConstants.NameAttribute ) == tag ) {
            return elem;
        }
        for( int i = 0; i < elem.getElementCount(); i++ ) {
            Element found = find( elem.getElement( i ), tag );
            if( found != null ) {
                return found;
            }
        }
        return null;
    }

    private static String text( Element elem ) throws Exception
    {
        assertNotNull( elem );
        // The range runs to the element's end offset, which for the block elements here includes
        // the closing newline, as in the expected cell one followed by a newline.
        return elem.getDocument().getText( elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset() );
    }
}
