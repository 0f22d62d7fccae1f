package com.inet.report.asn1;

import com.inet.report.util.MemoryStream;

import java.math.BigInteger;

/**
 * this class is simple DER writer
 */
public class DerWriter {
    private Asn1Object root;

    DerWriter() {
    }

    /**
     * Writes integer to ASN.1 output
     * 
     * @param i
     *        integer value
     * @param parent
     *        Asn1Object
     * @return ASN1Object for this integer value
     */
    Asn1Object writeInteger(int i, Asn1Object parent) {
        Asn1Object o = new Asn1Object(0, false, 2, parent); // INTEGER
        setRoot(o);
        //compute number of trailing replicating bits
        int shift = 24;
        int prev = (i >>> shift) & 0xff;
        while ((shift -= 8) >= 0) {
            if ((i >= 0) && (prev == 0) || (i < 0) && (prev == 0xff)) {
                int curr = (i >>> shift) & 0xff;
                if ( (i >= 0) && (curr & 0x80) != 0 || (i < 0) && (curr & 0x80) == 0) {
                    break;
                }
                prev = curr;
            } else {
                break;
            }
        }
        shift += 8;
        MemoryStream buff = o.getEncoded();
        // shift/8+1 is the byte count, from 1 to 4.
        writeLength(shift / 8 + 1, buff);
        for (; shift >= 0; shift -= 8) {
            buff.write( (i >> shift) & 0xff);
        }
        return o;
    }

    /**
     * Writes integer to ASN.1 output
     * 
     * @param bigInt
     *        BigInteger value
     * @param parent
     *        Asn1Object
     * @return ASN1Object for this integer value
     */
    Asn1Object writeInteger(BigInteger bigInt, Asn1Object parent) {
        Asn1Object o = new Asn1Object(0, false, 2, parent); // INTEGER
        // toByteArray already yields the minimal two's-complement form, so it is written as is.
        setRoot(o);
        byte[] b = bigInt.toByteArray();
        MemoryStream buff = o.getEncoded();
        writeLength(b.length, buff);
        buff.write(b);
        return o;
    }

    /**
     * Writes octet string to ASN.1 output
     * 
     * @param blob
     *        bytes
     * @param parent
     *        Asn1Object
     * @return ASN1Object for this blob
     */
    Asn1Object writeOctetString(byte[] blob, Asn1Object parent) {
        Asn1Object o = new Asn1Object(0, false, 4, parent); // OCTET STRING
        setRoot(o);
        MemoryStream buff = o.getEncoded();
        writeLength(blob.length, buff);
        for (int i = 0; i < blob.length; i++) {
            buff.write(blob[i]);
        }
        return o;
    }

    /**
     * Writes object identifier to ASN.1 output
     * 
     * @param oId
     *        oid as string, elements divided by dots
     * @param parent
     *        Asn1Object
     * @return ASN1Object for this object identifier
     */
    Asn1Object writeObjectIdentifier(String oId, Asn1Object parent) {
        Asn1Object o = new Asn1Object(0, false, 6, parent); // OBJECT IDENTIFIER
        setRoot(o);
        MemoryStream temp = new MemoryStream();
        ObjectIdentifiers.encodeOid(oId, temp);
        MemoryStream wBuff = o.getEncoded();
        writeLength(temp.size(), wBuff);
        temp.writeTo(wBuff);
        return o;
    }

    /**
     * Writes null object to ASN.1 output
     * 
     * @param parent
     *        Asn1Object
     * @return ASN1Object for this null object
     */
    Asn1Object writeNull(Asn1Object parent) {
        Asn1Object o = new Asn1Object(0, false, 5, parent); // NULL
        setRoot(o);
        MemoryStream buff = o.getEncoded();
        // NULL content is empty, so the single zero byte written here is its length.
        buff.write(0);
        return o;
    }

    /**
     * Starts sequence in ASN.1 output
     * 
     * @param parent
     *        Asn1Object
     * @return ASN1Object of parent sequence
     */
    Asn1Object writeSequence(Asn1Object parent) {
        Asn1Object o = new Asn1Object(0, true, 16, parent); // SEQUENCE
        setRoot(o);
        return o;
    }

    /**
     * Starts a set in ANS.1 output
     * 
     * @param parent
     *        Asn1Object
     * @return ASN1Object of parent set
     */
    Asn1Object writeSet(Asn1Object parent) {
        Asn1Object o = new Asn1Object(0, true, 17, parent); // SET
        setRoot(o);
        return o;
    }

    /**
     * Writes content length
     * 
     * @param len
     *        length
     * @param data
     *        output buffer
     */
    static void writeLength(int len, MemoryStream data) {
        // Short form up to 127; otherwise a placeholder byte is replaced by 0x80 | byte count,
        // e.g. 300 gives 82 01 2c.
        if (len <= 127) {
            data.write(len);
        } else {
            int pos = data.size();
            data.write(0);
            boolean started = false;
            for (int shift = 24; shift >= 0; shift -= 8) {
                int i = (len >>> shift) & 0xff;
                if ( i != 0 || started) {
                    data.write(i);
                    started = true;
                }
            }
            int sz = (data.size() - pos - 1) | 0x80;
            data.replaceByte(sz, pos);
        }
    }

    /**
     * Writes tagged value
     * 
     * @param tagClass
     *        tag class (universal, application, etc)
     * @param tagNumber
     *        tag number
     * @param parent
     *        parent object
     * @return Asn1Object
     */
    Asn1Object writeTagged(int tagClass, int tagNumber, Asn1Object parent) {
        Asn1Object o = new Asn1Object(tagClass, true, tagNumber, parent);
        setRoot(o);
        return o;
    }

    MemoryStream getContent() {
        return root == null ? null : root.getEncoded();
    }

    /**
     * Only the first object written becomes root, so the outermost node must be created first.
     */
    private void setRoot(Asn1Object root) {
        if (this.root == null) {
            this.root = root;
        }
    }
}
