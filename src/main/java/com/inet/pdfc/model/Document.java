package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.PdfcException;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * Document with one or more pages interface.
 *
 */
@InternalApi
public interface Document extends AutoCloseable {

    /**
     * Query the reading orientation of the document content.
     * 
     * @return the reading orientation
     */
    TextOrientation getTextOrientation();

    /**
     * Sets current {@link IProfile} for Document individual behaviors
     * 
     * @param profile the {@link IProfile}
     */
    void setProfile( IProfile profile );

    /**
     * Get the pages from this document.<br/>
     * The progress will return the percentage state for the pages to load.
     *
     * @param progress - progress listener from where percentage information is hook on, can be null
     * @param documentType the second page request value
     * @return the enumeration of all contained pages
     * @see #getPages(DocumentProgressListener, int, int) 
     * @deprecated use {@link #getPages(DocumentProgressListener, int, int)}
     */
    @Deprecated
    EnumerationProgress getPages( DocumentProgressListener progress, int documentType );

    /**
     * Get the pages from this document.<br/>
     * The progress will return the percentage state for the pages to load.
     *
     * @param listener - progress listener from where percentage information is hook on, can be null
     * @param skip value passed to {@link #getPages(DocumentProgressListener, int)}
     * @param numOfPages maximum number of pages to return, a negative value for all
     * @return the enumeration of the contained pages
     */
    default EnumerationProgress getPages( DocumentProgressListener listener, int skip, int numOfPages ) {
        // The skip value is passed through as the second argument of the older overload.
        EnumerationProgress pages = getPages( listener, skip );
        // A negative limit returns the underlying enumeration unwrapped, so progress comes from it
        // and not from the page count.
        if( numOfPages < 0 ) {
            return pages;
        }
        return new EnumerationProgress() {
            
            private int pagesRead = 0;

            @Override
            public double getProgress() {
                if( pagesRead == 0 ) {
                    return 0;
                }
                // Progress is pages read over the limit, capped at 1. For example, 3 of 4 gives
                // 0.75. It does not reach 1 when the document has fewer pages than the limit.
                return Math.min( 1.0, pagesRead / (double)numOfPages );
            }

            @Override
            public boolean hasMoreElements() {
                // Stops at the limit even when more pages are available.
                return pagesRead < numOfPages && pages.hasMoreElements();
            }

            @Override
            public Page nextElement() throws PdfcException, NoSuchElementException {
                // Counted before the fetch, so a page that throws still counts toward the limit.
                pagesRead++;
                return pages.nextElement();
            }
        };
    }

    /**
     * Close the document and free all resources.
     */
    @Override
    void close();

    /**
     * Cancel any processing that is in progress.
     */
    default void cancel() {
        //do nothing
    }

    /**
     * Query an estimation of the pages in this document.<br/>
     * The result is just an estimation and can be wrong.
     *
     * @return the estimated page count
     */
    int getEstimatedPageNum();

    /**
     * Gets the meta data of the document.<br/>
     * <p>
     * If a entry is available, then it must be a String.
     *
     * @return map with the attributes from the document. Never <code>null</code>
     */
    default @Nonnull Map<String, String> getMetaData() {
        // A new map on every call, so the default never returns null and callers may change it.
        return new HashMap<>();
    }

    /**
     * The title meta data entry
     */
    String META_TITLE = "title";

    /**
     * The author meta data entry
     */
    String META_AUTHOR = "author";

    /**
     * The producer meta data entry
     */
    String META_PRODUCER = "producer";

    /**
     * The creation date meta data entry
     */
    String META_CREATION_DATE = "creationDate";

    /**
     * The modified date meta data entry
     */
    String META_MODIFIED_DATE = "modifiedDate";

    /**
     * All possible text orientation for a document.
     *
     */
    @InternalApi
    public enum TextOrientation {

        /** Left to Right */
        LEFTTORIGHT,

        /** Right to Left */
        RIGHTTOLEFT,

        /** Top to Bottom */
        TOPTOBUTTON,

        /** Bottom to Top */
        BOTTOMTOTOP
    }

    /**
     * Type of paging to use for a document.
     *
     */
    @InternalApi
    public enum Paging{
        PAGED,
        CONTINUOUS
    }

}
