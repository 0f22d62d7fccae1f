/*
 * Writes the document information entries taken from a DocumentProperties object. Each present
 * value is written as its key constant followed by a string from PdfWriterUtils.writeString, which
 * also receives this object's number and the document. Text fields are first turned into bytes
 * with FontUtils.getBytes.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.report.renderer.doc.DocumentProperties;
import com.inet.report.renderer.pdf.writers.PdfWriterUtils;
import com.inet.shared.utils.MemoryStream;

public class DocumentInfo extends EncodingObject {
	private DocumentProperties info;
	
	protected DocumentInfo(PdfDocument document, DocumentProperties info) {
		super( document, IndirectStreamObject.IndirectKind.DIRECT );
		this.info = info;
	}
	
	@Override
	protected void writeInfoEntries(MemoryStream stream) {
		String author = info.getAuthor();
		// Null and empty values are skipped alike, so no key is ever written with an empty string.
		if( author != null && author.length() > 0 ) {
			stream.write( PdfConstants.AUTHOR_KEY );
			PdfWriterUtils.writeString( FontUtils.getBytes( author ), stream, getObjectNumber(), getDocument() );
		}
		String creator = info.getCreator();
		if( creator != null && creator.length() > 0 ) {
			// The creator value is stored under the Producer key.
			stream.write( PdfConstants.PRODUCER_KEY );
			PdfWriterUtils.writeString( FontUtils.getBytes( creator ), stream, getObjectNumber(), getDocument() );
		}
		if( info.getCreationDate() != null ) {
			// The date goes to writeString as returned, without the FontUtils.getBytes conversion
			// the text fields get. The same value fills both CreationDate and ModDate.
			stream.write( PdfConstants.CREATION_DATE_KEY );
			PdfWriterUtils.writeString( info.getCreationDate(), stream, getObjectNumber(), getDocument() );
			stream.write( PdfConstants.MOD_DATE_KEY );
			PdfWriterUtils.writeString( info.getCreationDate(), stream, getObjectNumber(), getDocument() );
		}
		String title = info.getTitle();
		if( title != null && title.length() > 0 ) {
			stream.write( PdfConstants.TITLE_INFO_KEY );
			PdfWriterUtils.writeString( FontUtils.getBytes( title ), stream, getObjectNumber(), getDocument() );
		}
		String subject = info.getSubject();
		if( subject != null && subject.length() != 0 ) {
			stream.write( PdfConstants.SUBJECT_KEY );
			PdfWriterUtils.writeString( FontUtils.getBytes( subject ), stream, getObjectNumber(), getDocument() );
		}
		if( info.getKeywords2() != null && info.getKeywords2().length() > 0 ) {
			stream.write( PdfConstants.KEYWORDS_KEY );
			PdfWriterUtils.writeString( FontUtils.getBytes( info.getKeywords2() ), stream, getObjectNumber(), getDocument() );
		}
	}
}
