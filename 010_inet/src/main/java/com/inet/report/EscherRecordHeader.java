package com.inet.report;

import com.inet.shared.utils.MemoryStream;

/**
 * Kopfdaten eines Escher Records
 *
 */
public class EscherRecordHeader
{
    /**
     * Ein Aufzaehlung, die alle immer genutzten Typen von Kopfdaten enthaelt
     */
    enum EscherRecordType
    {
        /**
         * Each constant holds the record type code, a default instance and a version.
         */
        DggContainer(61440,0,0xF),
        Dgg(61446,0,0x0),
        
        BstoreContainer(61441,-1,0xF),
        BSEntry(61447,-1,0x2),
        /**
         * The type code is 61464 plus the PNG blip type, and the instance is the PNG blip size.
         */
        BLIP_PNG(61464+XlsDrawingWriter.ImageFormat.PNG.getBlipType(),XlsDrawingWriter.ImageFormat.PNG.getBlipSize(),0x0),
        OPT(61451,-1,0x3),
        SPLITMENUCOLORS(61726,-1,0),
        
        DgContainer(61442,0,0xF), // Drawing Container
        Dg(61448,-1,0x0),
        
        SpGrContainer(61443, 0,0xF), // shape group container
        SpContainer(61444,0,0xF), // shape container
        SpGr(61449,0,1), // shape group
        Sp(61450,-1,0x2), // shape
        ClientAnchor(61456,0,0x0),
        ClientData(61457,0,0x0);
        
        private final int typeCode;
        
        private final int instanceCode;
        
        private final int version;
        
        EscherRecordType(int typeCode, int instanceCode, int version ) {
            this.typeCode=typeCode;
            this.instanceCode=instanceCode;
            this.version=version;
        }

        int getTypeCode()
        {
            return typeCode;
        }
        
        int getInstanceCode()
        {
            return instanceCode;
        }
        
        int getVersion(){
            return version;
        }
    }

    private int type;

    private int instance;

    private int version;

    private int length;
    
    /**
     * Einfachen Record-Header erzeugen
     * 
     * @param type von Record
     * @param length gewuenschte Laenge
     */
    EscherRecordHeader( EscherRecordType type, int length )
    {
        this( type.getTypeCode(), type.getInstanceCode(), type.getVersion(), length );
    }
    
    /**
     * Einfachen Record-Header erzeugen
     * 
     * @param type von Record
     * @param instance von Record
     * @param length gewuenschte Laenge
     */
    EscherRecordHeader( EscherRecordType type, int instance, int length )
    {
        // instance replaces the type's default instance.
        this( type.getTypeCode(), instance, type.getVersion(), length );
    }

    /**
     * Einfachen Record erzeugen
     * 
     * @param type des Escher Record
     * @param instance des Escher Record
     * @param version des Escher Records
     * @param length Laenge der folgenden Daten
     */
    private EscherRecordHeader( int type, int instance, int version, int length )
    {
        this.type = type;
        this.instance = instance;
        this.version = version;
        this.length = length;
    }

    /**
     * Schreibe Escher Record
     *
     * @param data zum Schreiben
     * @return Byte count
     */
    int write( MemoryStream data )
    {
        // The first short packs the instance above a 4-bit version. Example: instance 0 and
        // version 0xF give 0x000F. The header is always 8 bytes, and length counts only the data
        // after it.
        int value = (instance << 4) | version;
        data.writeInversShort( value );
        data.writeInversShort( type );
        data.writeInverseInt( length );
        return 8;
    }
}
