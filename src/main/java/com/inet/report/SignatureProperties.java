package com.inet.report;

/**
 * Interface for all signature relevant information
 *
 */
public interface SignatureProperties {

    /**
     * Ordering of the subject information
     */
    int POSITION_LEFT = 0;

    /**
     * Ordering of the subject information
     */
    int POSITION_RIGHT = 1;

    /**
     * Sets the write subject name style.
     * <p>
     * If the WriteSubjectName style is set to true, then the 'Signed by' field value is added to the document.
     * It is only applicable for digitally signed PDF documents.
     *
     * @param writeSubjectName true if the 'Signed by' field value is added to the document
     * @see #getWriteCertificateSubjectName
     */
    void setWriteCertificateSubjectName( boolean writeSubjectName );

    /**
     * Returns the write subject name style.
     * <p>
     * If the WriteSubjectName style is set to true, then the 'Signed by' field value is added to the document.
     * It is only applicable for digitally signed PDF documents (certificate information)
     *
     * @return the writeSubjectName style.
     * @see #setWriteCertificateSubjectName
     */
    boolean getWriteCertificateSubjectName();

    /**
     * Sets the WriteLocation style.
     * <p>
     * If the WriteLocation style is set to true, then the 'Location' field value is added to the document.
     * It is only applicable for digitally signed PDF documents.
     *
     * @param writeLocation the WriteLocation style.
     * @see #getWriteCertificateLocation
     */
    void setWriteCertificateLocation( boolean writeLocation );

    /**
     * Returns the WriteLocation style.
     * <p>
     * If the WriteLocation style is set to true, then the 'Location' field value is added to the document.
     * It is only applicable for digitally signed PDF documents.
     *
     * @return the WriteLocation style.
     * @see #setWriteCertificateLocation
     */
    boolean getWriteCertificateLocation();

    /**
     * Sets the DistinguishedName style.
     * <p>
     * If the WriteDistinguishedName style is set to true, then DN name field value is added to the document.
     * It is only applicable for digitally signed PDF documents. (certificate information)
     *
     * @param writeDistinguishedName the DistinguishedName style.
     * @see #getWriteCertificateDistinguishedName
     */
    void setWriteCertificateDistinguishedName( boolean writeDistinguishedName );

    /**
     * Returns the DistinguishedName style.
     * <p>
     * If the WriteDistinguishedName style is set to true, then DN name field value is added to the document.
     * It is only applicable for digitally signed PDF documents. (certificate information)
     *
     * @return the DistinguishedName style.
     * @see #setWriteCertificateDistinguishedName
     */
    boolean getWriteCertificateDistinguishedName();

    /**
     * Sets the WriteSignDate style.
     * If the WriteSignDate style is set to true, then the sign date field value is added to the document.
     * It is only applicable for digitally signed PDF documents.
     *
     * @param writeSignDate the WriteSignDate style.
     * @see #getWriteCertificateDate
     */
    void setWriteCertificateDate( boolean writeSignDate );

    /**
     * Returns the WriteSignDate style.
     * If the WriteSignDate style is set to true, then the sign date field value is added to the document.
     * It is only applicable for digitally signed PDF documents.
     *
     * @return the WriteSignDate style.
     * @see #setWriteCertificateDate
     */
    boolean getWriteCertificateDate();

    /**
     * Sets the WriteReason style.
     * <p>
     * If the WriteReason style is set to true, then the 'Reason' field is added to the document.
     * It is only applicable for digitally signed PDF documents.
     *
     * @param writeReason the WriteReason style.
     * @see #getWriteCertificateReason
     */
    void setWriteCertificateReason( boolean writeReason );

    /**
     * Returns the WriteReason style.
     * <p>
     * If the WriteReason style is set to true, then the 'Reason' field is added to the document.
     * It is only applicable for digitally signed PDF documents.
     *
     * @return the WriteReason style.
     * @see #setWriteCertificateReason
     */
    boolean getWriteCertificateReason();

    /**
     * Sets the WriteSignerLabels style.
     * <p>
     * If the WriteSignerLabels style is set to true, then labels are written in front of the
     * field information of the signature document part.
     * It is only applicable for digitally signed PDF documents.
     *
     * @param writeSignerLabels the WriteSignerLabels style.
     * @see #getWriteCertificateLabels
     */
    void setWriteCertificateLabels( boolean writeSignerLabels );

    /**
     * Returns the WriteSignerLabels style.
     * <p>
     * If the WriteSignerLabels style is set to true, then labels are written in front of the
     * field information of the signature document part.
     * It is only applicable for digitally signed PDF documents.
     *
     * @return the WriteSignerLabels style.
     * @see #setWriteCertificateLabels
     */
    boolean getWriteCertificateLabels();

    /**
     * Sets the ShowSubjectName style.
     * <p>
     * If the ShowSubjectName style is set to true, then the Subject Name field value is displayed
     * in its own text block of the signature form.
     * It is only applicable for digitally signed PDF documents. (digital ID)
     *
     * @param showSubjectName the ShowSubjectName style.
     * @see #getShowSubjectName
     */
    void setShowSubjectName( boolean showSubjectName );

    /**
     * Returns the ShowSubjectName style.
     * <p>
     * If the ShowSubjectName style is set to true, then the Subject Name field value is displayed
     * in its own text block of the signature form.
     * It is only applicable for digitally signed PDF documents. (digital ID)
     *
     * @return the ShowSubjectName style.
     * @see #setShowSubjectName
     */
    boolean getShowSubjectName();

    /**
     * Sets the DivideField style.
     * <p>
     * If the DivideField style is set to true, then the signature form is divided
     * into two columns, also if only one text block is shown.
     * It is only applicable for digitally signed PDF documents.
     *
     * @param divideField the DivideField style.
     * @see #getDivideField
     */
    void setDivideField( boolean divideField );

    /**
     * Returns the DivideField style.
     * <p>
     * If the DivideField style is set to true, then the signature form is divided
     * into two columns, also if only one text block is shown.
     * It is only applicable for digitally signed PDF documents.
     *
     * @return the DivideField style.
     * @see #setDivideField
     */
    boolean getDivideField();

    /**
     * Sets the TextPosition style.
     * <p>
     * The TextPosition style has two possible values:
     * SignatureForm.POSITION_RIGHT
     * and
     * SignatureForm.POSITION_LEFT
     * and refers to the position of text (Subject information) in a digitally signed PDF document.
     * If the value is POSITION_RIGHT
     * then the Subject information is written in the right side of the signature form
     * and if the value is POSITION_LEFT then the Subject information is written in
     * the left side of the signature form.
     *
     * @param pos the TextPosition style.
     * @see #getTextPosition
     */
    void setTextPosition( int pos );

    /**
     * Returns the TextPosition style.
     * <p>
     * The TextPosition style has two possible values:
     * SignatureForm.POSITION_RIGHT
     * and
     * SignatureForm.POSITION_LEFT
     * and refers to the position of text (Subject information) in a digitally signed PDF document.
     * If the value is POSITION_RIGHT
     * then the Subject information is written in the right side of the signature form
     * and if the value is POSITION_LEFT then the Subject information is written in
     * the left side of the signature form.
     *
     * @return the TextPosition style.
     * @see #setTextPosition
     */
    int getTextPosition();
}
