package com.inet.font.type1.structs;

import com.inet.font.type1.StandardStrings;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The String INDEX.<br>
 * This contains the non-standard strings used in font dictionaries.
 */
public class StringIndex extends IndexBlock {
  /**
   * The strings read from this index.
   */
  private String[] names;

  /** The map with new strings. */
  private Map<String, Integer> map;

  /**
   * Instantiates a new string index.
   *
   * @param offset
   *          the offset
   * @param size
   *          the size
   * @param db
   *          the db
   * @throws EOFException
   *           the EOF exception
   */
  StringIndex(int offset, int size, CffDataReader db) throws EOFException {
    super(offset, size, db);
  }

  /**
   * Reads the strings of this index.
   *
   * @return the strings
   * @throws EOFException
   *           the EOF exception
   */
  String[] readNames() throws EOFException {
    CffDataReader reader = getReader();
    int p = reader.getPosition();
    reader.seek(getOffset());
    int count = getReader().readInt(2);
    names = new String[count];
    for (int i = 0; i < count; i++) {
      IndexItem ix = getEntry(i);
      names[i] = new String(getReader().getBuffer(), ix.getStart(), ix.getLength());
    }
    reader.seek(p);
    return names;
  }

  /**
   * Gets the string at the position specified by StringID.
   *
   * @param sid
   *          StringID
   * @return string, if <code>sid</code> references to a built in string or to a name in names[]
   */
  String getString(int sid) {
    if (sid < StandardStrings.NAMES.length) {
      return StandardStrings.NAMES[sid];
    }
    sid -= StandardStrings.NAMES.length;
    return names[sid];
  }

  /**
   * Adds a string to the string index.
   *
   * @param s
   *          the string
   * @return the int
   */
  int addString(String s) {
    if (map != null) {
      // search in added
      Integer in = map.get(s);
      if (in != null) {
        return in.intValue();
      }
    } else {
      map = new LinkedHashMap<String, Integer>();
    }
    int sid = StandardStrings.NAMES.length + map.size();
    map.put(s, sid);
    return sid;
  }

  /**
   * Checks for a string with that <code>sid</code> is part from standard strings.
   * @param sid StringId
   * @return true if String ID is part of the StandardStrings
   */
  boolean isStandard(int sid) {
    return sid < StandardStrings.NAMES.length;
  }

  /**
   * Write strings.
   *
   * @param ms
   *          the stream
   */
  void writeStrings(MemoryStream ms) {
    int count = map.size();
    ms.writeShort(count);
    if (count == 0) {
      return;
    }

    // write name offsets
    ms.write(offSize);

    /** write the strings into a stream */
    MemoryStream streamForOffsets = new MemoryStream();
    // an iterator over the keys, values are integers
    Iterator<String> keysIt = map.keySet().iterator();
    String strVal;
    int lastpos = 1; // is a must
    ms.writeInt(lastpos, offSize);

    // write the keys as ASCII and the offsets behind each of them
    while (keysIt.hasNext()) {
      strVal = (String) keysIt.next();
      streamForOffsets.writeASCII(strVal);
      // write offsets in read stream so offsets equal for the string data stream
      ms.writeInt(lastpos + streamForOffsets.size(), offSize);
    }
    streamForOffsets.writeTo(ms);
  }

}
