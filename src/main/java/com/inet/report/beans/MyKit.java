/*
 * HTML editor kit whose default document loads synchronously, drops unknown tags and uses a large
 * token threshold.
 */
package com.inet.report.beans;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

class MyKit extends HTMLEditorKit {

    private static final long serialVersionUID = -9073911882729277366L;

    @Override
    public Document createDefaultDocument()
    {
        AbstractDocument doc = (AbstractDocument)super.createDefaultDocument();
        // A negative priority makes the document load synchronously, so content is in place as
        // soon as loading returns rather than arriving later on another thread.
        doc.setAsynchronousLoadPriority( -1 );
        if( doc instanceof HTMLDocument )
        {
            ((HTMLDocument)doc).setPreservesUnknownTags( false );
            // raised token threshold so that big html content is rendered
            ((HTMLDocument)doc).setTokenThreshold( 100000 );
        }
        return doc;
    }
}
