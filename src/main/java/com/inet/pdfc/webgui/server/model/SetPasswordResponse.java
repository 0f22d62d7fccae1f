package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.webgui.server.events.data.DocumentData;

/**
 * This password was correct.
 */
@JsonData
public class SetPasswordResponse {

    private boolean correct;

    private DocumentData documentData;

    /**
     * Create a new instance
     * 
     * @param correct correct password
     * @param documentData GUID and name of the file
     */
    public SetPasswordResponse( boolean correct, DocumentData documentData ) {
        // documentData may be null when the password was wrong.
        this.correct = correct;
        this.documentData = documentData;
    }
}
