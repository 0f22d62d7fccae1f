package com.inet.mdns.record;

import com.inet.mdns.MDNSInputStream;
import com.inet.mdns.MDNSOutputStream;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import javax.annotation.Nullable;

/**
 * Encapsulation of a mdns record.
 *
 */
public abstract class Record {

  /** The type of a A record */
  public static final int TYPE_A = 1;

  /** The type of a PTR record */
  public static final int TYPE_PTR = 12;

  /** The type of a TXT record */
  public static final int TYPE_TXT = 16;

  /** The type of a AAAA record */
  public static final int TYPE_AAAA = 28;

  /** The type of a SRV record */
  public static final int TYPE_SRV = 33;

  /** The type for all records */
  public static final int TYPE_ANY = 255;

  /** The internet class */
  public static final int CLASS_INTERNET = 1;

  /* default ttl in seconds */
  public static final int TTL = 30;

  /**
   * Read a record from the stream.
   *
   * @param inputStream the input stream
   * @return the record or null if it is unknown
   * @throws IOException it the stream can not be read
   */
  public static @Nullable Record read(MDNSInputStream inputStream) throws IOException {
    // The fields are read in wire order: name, type, class, ttl and data length. Reordering these
    // reads desynchronizes the stream.
    String domain = inputStream.readName();
    int type = inputStream.readUnsignedShort();
    // The class and the ttl are consumed but not kept. Records built here always get
    // CLASS_INTERNET and TTL when they are written again.
    inputStream.readUnsignedShort(); // class
    inputStream.readInt(); // ttl
    // The data length is checked only for A and AAAA. It is used to skip the data of unknown
    // types and the rest of TXT data; the other types consume their data by parsing it.
    int dataLength = inputStream.readUnsignedShort();
    Record record;
    switch (type) {
      case TYPE_PTR:
        record = new PtrRecord(domain, inputStream.readName());
        break;
      case TYPE_SRV:
        // Arguments are evaluated left to right, so the three shorts map to priority, weight and
        // port in that order.
        record = new SrvRecord(domain, inputStream.readUnsignedShort(), inputStream.readUnsignedShort(),
                               inputStream.readUnsignedShort(), inputStream.readName());
        break;
      case TYPE_TXT:
        // Only one length-prefixed string is read. The first byte of the data gives its length.
        // The remaining strings of the data are skipped.
        if (dataLength == 0) {
          record = new TxtRecord(domain, "");
          break;
        }
        int txtLength = inputStream.read();
        record = new TxtRecord(domain, inputStream.readUTF(txtLength));
        inputStream.skip(dataLength - 1 - txtLength);
        break;
      case TYPE_A:
        if (dataLength != 4) {
          throw new IOException("IPv4 address length != 4");
        }
        record = new ARecord(domain, (Inet4Address)InetAddress.getByAddress(inputStream.readBytes(4)));
        break;
      case TYPE_AAAA:
        if (dataLength != 16) {
          throw new IOException("IPv6 address length != 16");
        }
        record = new AAAARecord(domain, (Inet6Address)InetAddress.getByAddress(inputStream.readBytes(16)));
        break;
      // Unknown types are skipped by their data length, so the following records stay readable.
      // The caller gets null for them.
      default:
        inputStream.skip(dataLength);
        return null;
    }
    return record;
  }

  private String name;

  /**
   * Create a new record for the given name.
   *
   * @param name the name of the record
   */
  protected Record(String name) {
    this.name = name;
  }

  /**
   * Write the record to the stream.
   *
   * @param outputStream the output stream
   */
  public void writeTo(MDNSOutputStream outputStream) {
    outputStream.writeName(name);
    outputStream.writeShort(getType());
    // The class is written with the top bit set. 1 + 0x8000 = 0x8001 marks the record as cache
    // flush.
    outputStream.writeShort(CLASS_INTERNET + 0x8000);// cache flush
    outputStream.writeInt(TTL);
    // The type specific data goes to a separate buffer first, because its length must precede it
    // as a 16-bit value.
    MDNSOutputStream dataOutputStream = new MDNSOutputStream();
    writeData(dataOutputStream);
    byte[] data = dataOutputStream.toByteArray();
    outputStream.writeShort(data.length);
    outputStream.write(data, 0, data.length);
  }

  /**
   * Write the type specific data of the record to the stream.
   *
   * @param outputStream the output stream
   */
  abstract void writeData(MDNSOutputStream outputStream);

  /**
   * Get the name of the record
   *
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * Get the type of the record
   *
   * @return the type
   */
  public abstract int getType();

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [" + name + "]";
  }

}
