/*
 * Prepares the document page. In the final pass a DocumentModel choice is replaced by a plain
 * DocumentVO copy with its localized texts resolved and its comment emptied. copyDocument turns a
 * model into fixed values for one locale; any other DocumentVO is duplicated through its own copy
 * method.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.server.model.DocumentModel;

import java.util.Locale;

public class DocumentTransfer extends BaseTransfer {

    /**
     * {@inheritDoc}
     */
    @Override
    public void preparePage( Page emptyPage, TransferContext transferContext, boolean isFinal )
            throws TransferException, PageLoadException {
        // Only models are replaced, and only when isFinal is set; a plain DocumentVO choice stays
        // as it is.
        if (isFinal && emptyPage.getUserChoices() instanceof DocumentModel) {
            // the comment is cleared in the copy
            DocumentVO newView = copyDocument((DocumentVO)emptyPage.getUserChoices(), transferContext.getUserLocale());
            // The comment is cleared after copying, so the localized comment that copyDocument set
            // does not survive.
            newView.setComment("");
            emptyPage.setUserChoices(newView);
        }
        super.initPage(emptyPage, transferContext, isFinal);
    }

    /**
     * copy from the DocumentModel a DocumentVO because it has dynamic Texts.
     */
    public static DocumentVO copyDocument( DocumentVO src, Locale locale ) {
        // A model's comment and report title depend on the locale, so they are resolved once into
        // fixed strings; the five other properties are copied directly.
        if (src instanceof DocumentModel) {
            DocumentModel dSrc = (DocumentModel)src;
            DocumentVO dst = new DocumentVO();
            dst.setAuthor(dSrc.getAuthor());
            dst.setComment(dSrc.getComment(locale));
            dst.setDate(dSrc.getDate());
            dst.setPageNumber(dSrc.getPageNumber());
            dst.setRecordNumber(dSrc.getRecordNumber());
            dst.setReportTitle(dSrc.getReportTitle(locale));
            dst.setTime(dSrc.getTime());
            return dst;
        }
        return src.copy();
    }

}
