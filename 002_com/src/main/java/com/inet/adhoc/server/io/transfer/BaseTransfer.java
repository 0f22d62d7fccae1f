/*
 * Supplies a no-op page transfer handler in which every preparation, initialization, validation
 * and filter hook does nothing and throws nothing. Subclasses override only the hooks their page
 * type needs. Because the validation hooks return normally, a page handled by this class never
 * blocks advancing or changing pages.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.Locale;
import java.util.Map;

/**
 * A basic, empty implementation of {@link PageTransferHandler}. Extend from this class and implement special paragraphs for
 * your page model.
 */
public class BaseTransfer implements PageTransferHandler{

    /**
     * {@inheritDoc}
     */
    @Override
    public void preparePage( Page emptyPage, TransferContext transferContext, boolean isFinal )
            throws TransferException, PageLoadException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initPage( Page previousPage, TransferContext transferContext, boolean isFinal )
            throws TransferException, PageLoadException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean applyChangesToPage( Page fieldPage, VO fieldVO, TransferContext transferContext )
            throws TransferException, PageLoadException {
        // Returning true reports the stored value as accepted, so callers go on as if it was
        // applied. Subclasses return false when the value does not fit, for example on a wrong
        // page type or a null store.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareChanges( Page pageFrom, TransferContext transferContext ) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void canAdvanceFromPage( Page fromPage, Locale locale, TransferContext transferContext )
            throws TransferException, PageLoadException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void canChangeToPage( Page fromPage, Page toPage, Locale locale )
            throws TransferException, PageLoadException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finalFilter( Page page, Map<String, XMLSerializable> layoutData, Locale locale ) {
    }


}
