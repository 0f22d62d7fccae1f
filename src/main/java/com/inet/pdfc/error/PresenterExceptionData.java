package com.inet.pdfc.error;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.pdfc.util.Pair;

/**
 * An exception without the reference to the Throwable, but with a reference to the presenter and the compared documents.
 *
 */
@JsonData
@PublicApi
public class PresenterExceptionData extends ExceptionData {

    private String presenterName, firstDocument, secondDocument;

    /**
     * Create a new instance where all datas must be filled later with reflection
     */
    PresenterExceptionData() {
    }

    /**
     * Create a new instance for presenters.
     *
     * @param exData the data of the Throwable
     * @param presenterName the name of the presenter, which is currently running when Throwable occured
     * @param documents the names of the currently compared documents
     */
    public PresenterExceptionData( ExceptionData exData, String presenterName, Pair<String> documents ) {
        // Copies the fields, so exData may be any ExceptionData, including another presenter one.
        super(exData.getErrorCode(), exData.getErrorClass(), exData.getMessage(), exData.getStack());
        this.presenterName = presenterName;
        // Pair.get(true) is taken as the first document and get(false) as the second; documents
        // must not be null.
        this.firstDocument = documents.get(true);
        this.secondDocument = documents.get(false);
    }

    /**
     * Get the name of the presenter, which is currently running
     *
     * @return name of presenter
     */
    public String getPresenterName() {
        return presenterName;
    }

    /**
     * Get the name of the currently first compared document
     *
     * @return name of the first document
     */
    public String getFirstDocument() {
        return firstDocument;
    }

    /**
     * Get the name of the currently second compared document
     *
     * @return name of the second document
     */
    public String getSecondDocument() {
        return secondDocument;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Nests the base text, which includes the stack with line breaks, inside the quotes.
        return "PresenterExceptionData{" +
                "presenterName='" + presenterName + '\'' +
                ", firstDocuments='" + firstDocument + '\'' +
                ", secondDocuments='" + secondDocument + '\'' +
                ", exceptionDat='" + super.toString() + '\'' +
                '}';
    }
}
