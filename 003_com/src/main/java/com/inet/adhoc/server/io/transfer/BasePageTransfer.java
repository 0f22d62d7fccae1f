/*
 * Default TransferHandler in which every step is empty: initialisation, preparation and the final
 * filter change nothing, the two navigation checks never throw, and applying changes reports
 * success. Subclasses such as DataViewTransfer override only the steps a page type needs and
 * inherit the rest.
 */
package com.inet.adhoc.server.io.transfer;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.Locale;
import java.util.Map;

/**
 * BasePageTransfer is a {@link TransferHandler} that does nothing and accepts all changes. Subclasses override the
 * steps they need.
 */
public class BasePageTransfer implements TransferHandler
{

    /**
     * {@inheritDoc}
     */
    public void initPage( Page page, TransferContext pageProvider, boolean mobile ) throws TransferException,
        WrappedTransferException
    {

    }

    /**
     * {@inheritDoc}
     */
    public void prepareChanges( Page page, TransferContext pageProvider )
    {

    }

    /**
     * {@inheritDoc}
     */
    public boolean applyChangesToPage( Page page, VO userChoices, TransferContext pageProvider )
        throws TransferException, WrappedTransferException
    {
        // Returns true without storing the choices, so for a page type with no transfer of its own
        // the change counts as accepted and the page is left as it was.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void canChangeToPage( Page from, Page to, Locale userLocale ) throws TransferException,
        WrappedTransferException
    {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void canAdvanceFromPage( Page from, Locale userLocale, TransferContext pageProvider )
        throws TransferException, WrappedTransferException
    {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void finalFilter( Page targetPage, Map<String, XMLSerializable> userInputDataMap, Locale userLocale )
    {

    }
}
