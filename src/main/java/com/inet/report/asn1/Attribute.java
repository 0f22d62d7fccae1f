package com.inet.report.asn1;

/**
 * Class for creating an unsigned or signed attribute of a certificate.
 */
public class Attribute
{
    /**
     * Stored but not encoded by anything in this class.
     */
    private String attributeOid;

    private byte[] data;

    /**
     * Constructor for Attribute class.
     * 
     * @param attributeOid string value to add
     * @param data byte array to be added
     */
    Attribute( String attributeOid, byte[] data )
    {
        this.attributeOid = attributeOid;
        this.data = data;
    }

}
