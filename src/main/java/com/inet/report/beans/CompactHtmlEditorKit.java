package com.inet.report.beans;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This is a special HTMLEditorKit that creates a synchronously loaded document without unknown tags.
 */
class CompactHtmlEditorKit extends HTMLEditorKit {
	/**
	 * the serialVersionUID
	 */
	private static final long serialVersionUID = -9073911882729277366L;

	/**
	 * Creates the default document with synchronous loading and without unknown tags.
	 */
	public Document createDefaultDocument(){
		AbstractDocument doc = (AbstractDocument)super.createDefaultDocument();
		// A negative priority makes the document load synchronously, so content is complete when
		// reading returns.
		doc.setAsynchronousLoadPriority( -1 );
		// Unknown tags are dropped. The high token threshold makes the parser insert content in
		// large batches.
		if( doc instanceof HTMLDocument ) {
			((HTMLDocument)doc).setPreservesUnknownTags( false );
			((HTMLDocument)doc).setTokenThreshold( 100000 );
		}
		return doc;
	}
}
