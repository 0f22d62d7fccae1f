/*
 * Writes the document Info dictionary from the given DocumentMetaData. Author, creator, title,
 * subject and keywords are written only when they are non-null and non-empty, so an empty field
 * leaves its key out. Each value is turned into bytes and handed to WriteUtil together with this
 * object's id and context.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.config.font.FontUtils;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.writers.WriteUtil;
import com.inet.report.util.MemoryStream;

/**
 * Model class for PDF Info dictionary.
 *
 */
public class PDFInfo extends PDFAbstractDictionary {

    private DocumentMetaData metaData;

    /**
     * Constructor.
     *
     * @param context            the PDFContext
     * @param metaData meta data of the PDF document
     */
    protected PDFInfo(final PDFContext context, final DocumentMetaData metaData) {
        // Passing DIRECT means the constructor does not add this object to the factory's indirect
        // lists; PDFObjectFactory.createInfo gives it an id afterwards, and that id is the one
        // passed to WriteUtil.
        super(context, Type.DIRECT);
        this.metaData = metaData;
    }

    /**
     * Writes the Info Dictionary data.
     *
     */
    @Override
    protected void writeInternal0(final MemoryStream clickPageStream) {
        String str;
        str = metaData.getAuthor();
        if (str != null && str.length() > 0) {
            clickPageStream.write(Constants.AUTHOR_KEY);
            WriteUtil.writeEncryptedOrEscaped(FontUtils.getBytes(str), clickPageStream, getObjectIDInt(), getContext());
        }
        str = metaData.getCreator();
        if (str != null && str.length() > 0) {
            // The creator value is written under the Constants.PRODUCER key.
            clickPageStream.write(Constants.PRODUCER);
            WriteUtil.writeEncryptedOrEscaped(FontUtils.getBytes(str), clickPageStream, getObjectIDInt(), getContext());
        }
        if (metaData.getCreationTime() != null) {
            // A single creation time fills both the creation and the modification date, so the two
            // entries are always equal.
            clickPageStream.write(Constants.CREATDATE);
            WriteUtil.writeDateInfo(metaData.getCreationTime(), clickPageStream, getObjectIDInt(), getContext());
            clickPageStream.write(Constants.MODDATE);
            WriteUtil.writeDateInfo(metaData.getCreationTime(), clickPageStream, getObjectIDInt(), getContext());
        }

        str = metaData.getTitle();
        if (str != null && str.length() > 0) {
            clickPageStream.write(Constants.TITLE_KEY);
            WriteUtil.writeEncryptedOrEscaped(FontUtils.getBytes(str), clickPageStream, getObjectIDInt(), getContext());
        }
        str = metaData.getSubject();
        if (str != null && str.length() != 0) {
            clickPageStream.write(Constants.SUBJECT_KEY);
            WriteUtil.writeEncryptedOrEscaped(FontUtils.getBytes(str), clickPageStream, getObjectIDInt(), getContext());
        }

        // Unlike the other fields, the keywords are read again from the metadata at each use
        // instead of being held in str.
        if (metaData.getKeyWords() != null && metaData.getKeyWords().length() > 0) {
            clickPageStream.write(Constants.KEYWORDS_KEY);
            WriteUtil.writeEncryptedOrEscaped(FontUtils.getBytes(metaData.getKeyWords()), clickPageStream, getObjectIDInt(), getContext());
        }
    }
}
