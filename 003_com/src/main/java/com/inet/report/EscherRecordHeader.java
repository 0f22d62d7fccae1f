/*
 * Builds the fixed 8-byte header that comes before each Escher drawing record. A type from the
 * nested enum gives the record id, a default instance and the version. The caller gives the body
 * length. writeTo then emits the three fields in order through a StreamWriter and returns the
 * number of bytes it wrote.
 */
package com.inet.report;

import com.inet.report.util.StreamWriter;

public class EscherRecordHeader {

  enum EscherRecordType {
    DggContainer(0xF000, 0, 0xF), // 0
    Dgg(0xF006, 0, 0), // 1
    BstoreContainer(0xF001, -1, 0xF), // 2
    BSEntry(0xF007, -1, 2),	// 3
    /**
     * The record id is offset by the PNG blip type and the instance is its secondary code, so both
     * values come from EscherBlip rather than being fixed here.
     */
    BLIP_PNG(0xF018 + EscherBlip.BlipType.PNG.getBlipType(), EscherBlip.BlipType.PNG.getSecondaryCode(), 0), // 4 
    OPT(0xF00B, -1, 3), // 5
    SPLITMENUCOLORS(0xF11E, -1, 0), // 6
    DgContainer(0xF002, 0, 0xF), // 7
    Dg(0xF008, -1, 0), // 8
    SpGrContainer(0xF003, 0,0xF), // 9
    SpContainer(0xF004, 0, 0xF), // 10
    SpGr(0xF009, 0, 1), // 11
    Sp(0xF00A, -1, 2), // 12
    ClientAnchor(0xF010, 0, 0), // 13
    ClientData(0xF011, 0, 0); // 14

    private final int recordType;
    private final int instance;
    private final int version;

    EscherRecordType(int recordType, int instance, int version) {
      this.recordType = recordType;
      this.instance = instance;
      this.version = version;
    }

    int getRecordType() {
      return recordType;
    }

    int getInstance() {
      return instance;
    }

    int getVersion() {
      return version;
    }
  }

  private int type; // recordId
  private int instance;
  private int version;
  private int length;

  EscherRecordHeader (EscherRecordType recordType, int length) {
    this (recordType.getRecordType(), recordType.getInstance(), recordType.getVersion(), length);
  }
  /**
   * Keeps the enum's record id and version but replaces its instance, for records whose instance
   * changes with each use.
   */
  EscherRecordHeader (EscherRecordType recordType, int instance, int length) {
    this(recordType.getRecordType(), instance, recordType.getVersion(), length);
  }

  private EscherRecordHeader (int type, int instance, int version, int length) {
    this.type = type;
    this.instance = instance;
    this.version = version;
    this.length = length;
  }

  int writeTo(StreamWriter writer) {
    // Instance fills the upper 12 bits of the first short and version the low 4, e.g. instance 5
    // with OPT's version 3 gives 0x53.
    writer.writeShort(instance << 4 | version);
    writer.writeShort(type);
    writer.writeInt(length);
    // The count is constant because the layout is always two shorts plus one int.
    return 8;
  }
}
