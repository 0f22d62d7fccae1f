/*
 * Writes the entries of the PDF document information dictionary from a DocumentMetaData: author,
 * producer, creation and modification dates, title, subject and keywords. Each present text value
 * is turned into bytes with FontUtils and handed to PdfStringWriter together with this object's
 * number and its document. Null or empty values are skipped, so the entries written depend on the
 * metadata.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.font.FontUtils;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

/**
 *
 * Writer of the /Info dict of the PDF.
 */
public class DocumentInfoWriter extends PdfContentObject {

    /**
     * Read on every write, so changes to the metadata before writing show up in the output.
     */
    private DocumentMetaData documentInfo;

    /**
     *
     * @param doc the document of the writer
     * @param documentInfo The document info that should be written.
     */
    protected DocumentInfoWriter(PdfDocument doc, DocumentMetaData documentInfo) {
        // ObjectType.DIRECT marks this as a direct object, written inside the dictionary that
        // points to it.
        super(doc, ObjectType.DIRECT);
        this.documentInfo = documentInfo;
    }

    @Override
    protected void writeDictionaryEntries(MemoryStream out) {
        // Each entry is optional: a null or empty string writes neither the key nor a value, so
        // metadata with nothing set writes no entries.
        String author = documentInfo.getAuthor();
        if (author != null && author.length() > 0) {
            out.write(PdfSyntax.AUTHOR_KEY);
            PdfStringWriter.writeEncryptedString(FontUtils.getBytes(author), out, this.getObjectNumber(), getDocument());
        }

        String creator = documentInfo.getCreator();
        if (creator != null && creator.length() > 0) {
            // The creator value goes under the /Producer key; no /Creator key is written.
            out.write(PdfSyntax.PRODUCER_KEY);
            PdfStringWriter.writeEncryptedString(FontUtils.getBytes(creator), out, this.getObjectNumber(), getDocument());
        }
        if (documentInfo.getCreationDate() != null) {
            // The same creation date is written for both /CreationDate and /ModDate; the
            // metadata's dates are only read through getCreationDate.
            out.write(PdfSyntax.CREATION_DATE_KEY);
            PdfStringWriter.writeDate(documentInfo.getCreationDate(), out, this.getObjectNumber(), getDocument());
            out.write(PdfSyntax.MOD_DATE_KEY);
            PdfStringWriter.writeDate(documentInfo.getCreationDate(), out, this.getObjectNumber(), getDocument());
        }
        String title = documentInfo.getTitle();
        if (title != null && title.length() > 0) {
            out.write(PdfSyntax.TITLE_INFO_KEY);
            PdfStringWriter.writeEncryptedString(FontUtils.getBytes(title), out, this.getObjectNumber(), getDocument());
        }
        String subject = documentInfo.getSubject();
        if (subject != null && subject.length() != 0) {
            out.write(PdfSyntax.SUBJECT_KEY);
            PdfStringWriter.writeEncryptedString(FontUtils.getBytes(subject), out, this.getObjectNumber(), getDocument());
        }
        if (documentInfo.getKeywords() != null && documentInfo.getKeywords().length() > 0) {
            out.write(PdfSyntax.KEYWORDS_KEY);
            PdfStringWriter.writeEncryptedString(FontUtils.getBytes(documentInfo.getKeywords()), out, this.getObjectNumber(), getDocument());
        }
    }
}
