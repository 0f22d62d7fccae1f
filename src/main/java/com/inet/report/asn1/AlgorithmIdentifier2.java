/*
 * Holds an object identifier string and parameter bytes. SignedData's constructor accepts one of
 * these but does not keep it.
 */
package com.inet.report.asn1;

public class AlgorithmIdentifier2 {

    private String oid; // Object Identifier
    private byte[] parameters;

    AlgorithmIdentifier2( String oid, byte[] parameters ) {
        this.oid = oid;
        this.parameters = parameters;
    }
}
