package com.inet.report.asn1;

/**
 * This Interface declaring that the Object is an summarization of one or more ASN1 Elements. This object can't be build
 * by byte or integer.
 */
public interface ASN1Composed {

    /**
     * Attach the data of this object as asn1 tags.
     *
     * @param writer the writer which is used for writing the tags
     * @param parent the parent Tag
     * @return the created tag.
     */
    public abstract ASN1Tag attachChildElements( ASN1Writer writer, ASN1Tag parent );

}
