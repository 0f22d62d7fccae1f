package com.inet.html;

import com.inet.editor.InetTextPane;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledEditorKit;

/**
 * The editor kit for HTML: makes {@link InetHtmlDocument}s and reads HTML into them.
 */
public class InetHtmlEditorKit extends StyledEditorKit {

    /**
     * The modifier of the keyboard shortcuts: Command on macOS, else Ctrl.
     */
    public static final int SHORTCUT_KEY_MASK = InetTextPane.SHORTCUT_KEY_MASK;

    /**
     * The type of the content this kit reads.
     * @return "text/html"
     */
    @Override
    public String getContentType() {
        return "text/html";
    }

    /**
     * Create an empty HTML document.
     * @return the document
     */
    @Override
    public InetHtmlDocument createDefaultDocument() {
        return new InetHtmlDocument();
    }

    /**
     * Read HTML into an {@link InetHtmlDocument}; other documents get the text as it is.
     */
    @Override
    public void read( Reader in, Document doc, int pos ) throws IOException, BadLocationException {
        if( doc instanceof InetHtmlDocument ) {
            ( (InetHtmlDocument)doc ).parse( in, pos );
        } else {
            super.read( in, doc, pos );
        }
    }
}
