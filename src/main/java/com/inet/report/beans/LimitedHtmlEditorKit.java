package com.inet.report.beans;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * HTMLEditorKit whose default documents are loaded synchronously
 * and do not preserve unknown tags.
 */
final class LimitedHtmlEditorKit extends HTMLEditorKit {

    /**
     * Every document this kit creates is built this way, including documents made by setText or
     * read.
     */
    public final Document createDefaultDocument() {
        AbstractDocument doc = (AbstractDocument) super.createDefaultDocument();
        // do not use asynchronous loading here
        doc.setAsynchronousLoadPriority(-1);
        // The threshold and the unknown-tag setting are only applied when the superclass really
        // returned an HTMLDocument.
        if (doc instanceof HTMLDocument) {
            ((HTMLDocument) doc).setPreservesUnknownTags(false);
            ((HTMLDocument) doc).setTokenThreshold(100000);
        }
        return doc;
    }
}
