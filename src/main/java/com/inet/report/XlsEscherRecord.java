/*
 * Holds one drawing record; the constructor stores name, data and type, and sets the shape, shape
 * reference and blip references to -1 until they are assigned.
 */
package com.inet.report;

import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;

public class XlsEscherRecord implements Serializable {
  short type;

  // index of the shape in the drawingblock stream
  int shapeId;

  int shapeRef;

  int blipRef;

  int dataSize;

  int instanceCount;

  int reserved;

  short nameLength; // name length plus one, at most 32

  String name;

  MemoryStream data;

  public XlsEscherRecord( String name, MemoryStream data, int refId, short type ) {
    this.data = data;
    this.type = type;
    this.shapeId = -1;
    this.shapeRef = -1;
    this.blipRef = -1;
    this.name = name;
    // A six-character name gives 7; a forty-character name is capped at 32.
    nameLength = (short)( name.length() + 1 );
    if( nameLength > 32 ) {
      nameLength = 32;
    }
    // Without data, dataSize stays 0.
    if( data != null ) {
      dataSize = data.size();
    }
  }
}
