package com.inet.editor;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.css.HTML;
import com.inet.html.utils.ImageInliner;
import com.inet.html.utils.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Converts HTML: to plain text, and to HTML whose styles are all inline, so it keeps its look without its style sheet.
 */
public class HtmlConverter {

    /**
     * No instances.
     */
    private HtmlConverter() {
        // only helpers
    }

    /**
     * Get the text of HTML as the kit lays it out: tags removed, entities resolved, a line end after each block.
     * @param html the HTML
     * @return the text, empty if the HTML can not be read
     */
    public static String html2text( String html ) {
        if( html == null ) {
            return "";
        }
        try {
            InetHtmlDocument doc = parse( html, null );
            return doc.getText( 0, doc.getLength() );
        } catch( IOException | BadLocationException ex ) {
            Logger.error( ex );
            return "";
        }
    }

    /**
     * Convert HTML to HTML with the rules of its style sheet written into the style attributes of the elements.
     * @param html the HTML
     * @return the converted HTML, or the given HTML if it can not be converted
     */
    public static String html2inlinedHtml( String html ) {
        return html2inlinedHtml( html, false, null );
    }

    /**
     * Convert HTML to HTML with the rules of its style sheet written into the style attributes of the elements.
     * @param html the HTML
     * @param bodyOnly true to return only the body, e.g. to show the HTML inside another page
     * @param base the URL relative images resolve against; if set, the images are loaded and written as data URLs
     * @return the converted HTML, or the given HTML if it can not be converted
     */
    public static String html2inlinedHtml( String html, boolean bodyOnly, URL base ) {
        if( html == null ) {
            return null;
        }
        try {
            InetHtmlDocument doc = parse( html, base );
            if( base != null ) {
                new ImageInliner().inlineImages( doc );
            }
            Element root = doc.getRootElements()[0];
            if( bodyOnly ) {
                for( int i = 0; i < root.getElementCount(); i++ ) {
                    if( root.getElement( i ).getAttributes().getAttribute( StyleConstants.NameAttribute ) == HTML.Tag.BODY ) {
                        root = root.getElement( i );
                        break;
                    }
                }
            }
            StringWriter out = new StringWriter();
            InetHtmlWriter writer = new InetHtmlWriter( out, root );
            writer.setInlineMode( true );
            writer.write();
            return out.toString();
        } catch( IOException | BadLocationException ex ) {
            Logger.error( ex );
            return html;
        }
    }

    private static InetHtmlDocument parse( String html, URL base ) throws IOException, BadLocationException {
        InetHtmlDocument doc = new InetHtmlDocument();
        if( base != null ) {
            doc.setBase( base );
        }
        doc.parse( new StringReader( html ), 0 );
        return doc;
    }
}
