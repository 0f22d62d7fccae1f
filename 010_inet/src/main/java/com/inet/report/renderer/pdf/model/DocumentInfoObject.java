/*
 * Writes the document's metadata dictionary. For each non-empty property of the supplied
 * DocumentInfo, it appends a key and a string value through PdfValueWriter.writeEncryptedString,
 * passing this object's number and document. The object is built as DIRECT, but
 * PdfObjectFactory.newDocumentInfo assigns it a number right after construction, so the number
 * used for encryption is already set when writeContent runs.
 */
package com.inet.report.renderer.pdf.model;

import static com.inet.report.renderer.pdf.model.PdfConstants.AuthorKey;
import static com.inet.report.renderer.pdf.model.PdfConstants.CreationDateKey;
import static com.inet.report.renderer.pdf.model.PdfConstants.InfoTitleKey;
import static com.inet.report.renderer.pdf.model.PdfConstants.KeywordsKey;
import static com.inet.report.renderer.pdf.model.PdfConstants.ModDateKey;
import static com.inet.report.renderer.pdf.model.PdfConstants.ProducerKey;
import static com.inet.report.renderer.pdf.model.PdfConstants.SubjectKey;

import com.inet.font.FontUtils;
import com.inet.report.renderer.doc.DocumentInfo;
import com.inet.report.renderer.pdf.writers.PdfValueWriter;
import com.inet.shared.utils.MemoryStream;

/**
 * An object that stores document properties in the info section.
 */
public class DocumentInfoObject extends DictionaryObject {

  /**
   * The values are read afresh on every writeContent call, so changes made to this DocumentInfo
   * after construction still reach the output.
   */
  private DocumentInfo docInfo;

  /**
   * Create a new object of this type.
   * 
   * @param document the target document
   * @param docInfo the document properties
   */
  protected DocumentInfoObject( PdfDocument document, DocumentInfo docInfo ) {
    // The object number comes later from newDocumentInfo, not from the registry's addIndirect or
    // addFootIndirect.
    super( document, ObjectKind.DIRECT );
    this.docInfo = docInfo;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeContent( MemoryStream buffer ) {

    String author = docInfo.getAuthor();
    if( author != null && author.length() > 0 ) {
      buffer.write( AuthorKey );
      // Strings are turned into bytes by FontUtils.getBytes, and the object number and document
      // let the writer encrypt per object.
      PdfValueWriter.writeEncryptedString( FontUtils.getBytes( author ), buffer, getObjectNumber(), getDocument() );
    }
    String creator = docInfo.getCreator();
    if( creator != null && creator.length() > 0 ) {
      // The creator value is stored under the /Producer key, and no /Creator entry is written.
      buffer.write( ProducerKey );
      PdfValueWriter.writeEncryptedString( FontUtils.getBytes( creator ), buffer, getObjectNumber(), getDocument() );
    }
    if( docInfo.getCreationDate() != null ) {
      buffer.write( CreationDateKey );
      PdfValueWriter.writeEncryptedString( docInfo.getCreationDate(), buffer, getObjectNumber(), getDocument() );
      // The creation date is written again as the modification date, so both entries always hold
      // the same value.
      buffer.write( ModDateKey );
      PdfValueWriter.writeEncryptedString( docInfo.getCreationDate(), buffer, getObjectNumber(), getDocument() );
    }
    String title = docInfo.getTitle();
    if( title != null && title.length() > 0 ) {
      buffer.write( InfoTitleKey );
      PdfValueWriter.writeEncryptedString( FontUtils.getBytes( title ), buffer, getObjectNumber(), getDocument() );
    }
    String subject = docInfo.getSubject();
    // A null or empty subject leaves the /Subject key out, just as the checks above do for the
    // other properties.
    if( subject != null && subject.length() != 0 ) {
      buffer.write( SubjectKey );
      PdfValueWriter.writeEncryptedString( FontUtils.getBytes( subject ), buffer, getObjectNumber(), getDocument() );
    }
    if( docInfo.getKeywords2() != null && docInfo.getKeywords2().length() > 0 ) {
      buffer.write( KeywordsKey );
      PdfValueWriter.writeEncryptedString( FontUtils.getBytes( docInfo.getKeywords2() ), buffer, getObjectNumber(), getDocument() );
    }
  }

}
