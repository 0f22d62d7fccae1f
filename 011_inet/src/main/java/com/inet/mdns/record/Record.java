package com.inet.mdns.record;

import com.inet.mdns.MDNSInputStream;
import com.inet.mdns.MDNSOutputStream;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import javax.annotation.Nullable;

/**
 * DNS-SD Record
 */
public abstract class Record {

  /**
   * type IPv4
   */
  public static final int TYPE_A = 0x0001;

  /**
   * type PTR
   */
  public static final int TYPE_PTR = 0x000c;

  /**
   * type TXT
   */
  public static final int TYPE_TXT = 0x0010;

  /**
   * type IPv6 AAAA
   */
  public static final int TYPE_AAAA = 0x001c;
  /**
   * type SRV
   */
  public static final int TYPE_SRV = 0x0021;
  /**
   * type ANY
   */
  public static final int TYPE_ANY = 0x00FF;

  public static final int CLASS_INTERNET = 0x0001;

  public static final int TTL = 30;

  private String name;


  /**
   * read a record
   *
   * @param eis {@link MDNSInputStream}
   * @return {@link Record} or null if unknown type
   * @throws IOException if not a record
   */
  @Nullable
  public static Record read(MDNSInputStream eis) throws IOException {
    String name = eis.readName();
    int type = eis.readUnsignedShort();
    // Class and TTL are read only to advance the stream; their values are discarded.
    eis.readUnsignedShort(); // class
    eis.readInt(); // read ttl
    int length = eis.readUnsignedShort();

    switch (type) {
      case TYPE_TXT:
        // The first length-prefixed string is read; the rest of the record data is skipped.
        if (length == 0) {
          return new TxtRecord(name, "");
        }
        int txtLength = eis.read();
        TxtRecord txt = new TxtRecord(name, eis.readUTF(txtLength));
        eis.skip(length - 1 - txtLength);
        return txt;
      case TYPE_A:
        if (length != 4) {
          throw new IOException("IPv4 address length != 4");
        }
        return new ARecord(name, (Inet4Address)InetAddress.getByAddress(eis.readBytes(4)));
      case TYPE_AAAA:
        if (length != 16) {
          throw new IOException("IPv6 address length != 16");
        }
        return new AAAARecord(name, (Inet6Address)InetAddress.getByAddress(eis.readBytes(16)));
      case TYPE_PTR:
        return new PtrRecord(name, eis.readName());
      case TYPE_SRV:
        // SRV payload order is priority, weight, port, then target name; the three shorts are read
        // in that exact order, matching SrvRecord.writePayloadTo.
        return new SrvRecord(name, eis.readUnsignedShort(), eis.readUnsignedShort(), eis.readUnsignedShort(),
            eis.readName());

      default:
        // Unknown types are skipped by their declared length so the stream stays aligned for the
        // next record; null is returned for them.
        eis.skip(length);
        break;
    }
    return null;
  }

  /**
   * Create a new record.
   *
   * @param name in UTF-8
   */
  protected Record(String name) {
    this.name = name;
  }

  /**
   * write to the stream
   *
   * @param eos where to write
   */
  public void writeTo(MDNSOutputStream eos) {
    eos.writeName(name);
    eos.writeShort(getType());
    // The high bit of the class field is set on every written record in addition to the internet
    // class, giving 0x8001.
    eos.writeShort(CLASS_INTERNET | 0x8000); // class is internet with the high bit set
    eos.writeInt(TTL); // time to live

    // The payload goes to a separate buffer first because its byte length must be written before
    // the payload itself.
    MDNSOutputStream eos2 = new MDNSOutputStream();
    writePayloadTo(eos2);
    byte[] result = eos2.toByteArray();
    eos.writeShort(result.length);
    eos.write(result, 0, result.length);
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * Write the payload to the stream.
   *
   * @param eos where to write
   */
  abstract void writePayloadTo(MDNSOutputStream eos);

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [" + name + "]";
  }

  /**
   * @return the record type e.g. {@link #TYPE_A}
   */
  public abstract int getType();
}
