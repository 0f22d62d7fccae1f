/*
 * Holds one question entry and writes it in wire order: the name, then the type and the class as
 * 16-bit values.
 */
package com.inet.mdns;

public class Question {

    private String name;
    private int recordType;
    private int recordClass;

    public Question( final String name, final int recordType, final int recordClass ) {
        this.name = name;
        this.recordType = recordType;
        this.recordClass = recordClass;
    }

    public void writeTo( final MDNSOutputStream out ) {
        out.writeName( name );
        out.writeShort( recordType );
        out.writeShort( recordClass );
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + ' ' + recordType + ' ' + recordClass;
    }
}
