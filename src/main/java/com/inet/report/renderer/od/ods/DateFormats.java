/*
 * Splits a SimpleDateFormat pattern into runs and tags each run with a numeric level used by the
 * ODS date styles. parsePattern first groups identical consecutive pattern characters into
 * DatePart objects tagged with the letter's code, keeping quoted text together. It then rewrites
 * each code to a level chosen by the run length and drops letters it has no level for. DatePart
 * holds the run text and level and compares by both.
 */
package com.inet.report.renderer.od.ods;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for the Java DateTime formats.
 */
class DateFormats {

  // number:style - short, long
  // day : day-style - long, short
  // month : month-style - long, short, text-style:text-transform=full
  // year : year-style - long, short
  // week : week-style
  // hours : hours-style - long, short, am-pm
  // minutes : minutes-style - long, short
  // seconds : seconds-style - long, short , decimal-places

  static class DatePart {

    private StringBuilder buffer = new StringBuilder();

    private int level;

    DatePart(int level, String single) {
      this.level = level;
      if (single != null) {
        buffer.append(single);
      }
    }

    DatePart(int level) {
      this(level, null);
    }

    int getLevel() {
      return level;
    }

    void setLevel(int level2) {
      this.level = level2;
    }

    String getText() {
      return buffer != null ? buffer.toString() : null;
    }

    int getSize() {
      return buffer.length();
    }

    void append(char ch) {
      buffer.append(ch);
    }

    /**
     * StringBuilder has identity equality, so hashCode and equals compare its toString contents
     * instead.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((buffer == null) ? 0 : buffer.toString().hashCode());
      result = prime * result + level;
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      DatePart other = (DatePart)obj;
      if (buffer == null) {
        if (other.buffer != null) {
          return false;
        }
      } else if (other.buffer == null) {
        if (buffer != null) {
          return false;
        }
      } else if (!buffer.toString().equals(other.buffer.toString())) {
        return false;
      }
      if (level != other.level) {
        return false;
      }
      return true;
    }

  }

  /**
   * Maps each SimpleDateFormat pattern letter to a code from 0 to 17; any other character returns
   * -1 and is treated as literal text.
   */
  private static int codeOf(char ch) {
    switch (ch) {
      case 'G':
        return 0;
      case 'y':
        return 1;
      case 'M':
        return 2;
      case 'd':
        return 3;
      case 'k':
        return 4;
      case 'H':
        return 5;
      case 'm':
        return 6;
      case 's':
        return 7;
      case 'S':
        return 8;
      case 'E':
        return 9;
      case 'D':
        return 10;
      case 'F':
        return 11;
      case 'w':
        return 12;
      case 'W':
        return 13;
      case 'a':
        return 14;
      case 'K':
        return 15;
      case 'h':
        return 16;
      case 'z':
        return 17;
    }
    return -1;
  }

  /**
   * Parse the given java DateTime format pattern into significant parts. And map them to ODS level.
   * 
   * @param format
   *          SimpleDateFormat
   * @return List of elements
   */
  static List<DatePart> parsePattern(SimpleDateFormat format) {
    String pattern = format.toPattern();

    char lch = 0;
    List<DatePart> parsed = new ArrayList<>();
    DatePart sb = null;
    boolean insideLiteral = false;
    for (int i = 0; i < pattern.length(); i++) {
      char ch = pattern.charAt(i);
      // A run ends whenever the character changes outside quotes. For dd.MM.yyyy this yields dd,
      // ., MM, ., yyyy, and ", " yields two separate literal parts.
      if (lch != 0 && ch != lch && !insideLiteral) {
        parsed.add(sb);
        sb = null;
      }
      // Quote characters toggle literal mode and are themselves appended to the literal run, so
      // 'at' stays one part, quotes included.
      if (ch == '\'') {
        if (insideLiteral) {
          insideLiteral = false;
        } else {
          insideLiteral = true;
        }
      }
      int code = codeOf(ch);
      if (insideLiteral || code < 0) {
        if (sb == null) {
          // A literal run starts at level 1020 and keeps it through the mapping stage.
          sb = new DatePart(1020);
        }
        sb.append(ch);
      } else {
        if (sb == null) {
          sb = new DatePart(code);
        }
        sb.append(ch);
      }
      lch = ch;
    }
    // Flushes the final run; inside the loop a run is only added when the next one begins.
    parsed.add(sb);
    // now check parsed parts, unsupported fields are dropped
    List<DatePart> mapped = new ArrayList<>();
    for (DatePart part : parsed) {
      int level = part.getLevel();
      int size = part.getSize();
      // Each run holds at least one character. Tracing dd.MM.yyyy: dd (size 2) gets 1009, MM (size
      // 2) gets 1013, yyyy (size 4) gets 1017, and the dots keep 1020.
      switch (level) {
        case 1020: // literal
          break;
        case 0: // G
          if (size >= 4) {
            part.setLevel(1019);
          } else {
            part.setLevel(1018);
          }
          break;
        case 1: // y
          if (size > 2) {
            part.setLevel(1017);
          } else {
            part.setLevel(1016);
          }
          break;
        // Month runs of 1, 2, 3, and 4 or more letters get 1012, 1013, 1014 and 1015 respectively.
        case 2: // M
          if (size > 3) {
            part.setLevel(1015);
          } else if (size == 3) {
            part.setLevel(1014);
          } else if (size == 2) {
            part.setLevel(1013);
          } else if (size == 1) {
            part.setLevel(1012);
          }
          break;
        case 3: // d
          if (size > 1) {
            part.setLevel(1009);
          } else {
            part.setLevel(1008);
          }
          break;
        // h and H runs share levels 1001 and 1002; the a marker is kept separately at 1007.
        case 16: // h
        case 5: // HHH
          if (size > 1) {
            part.setLevel(1002);
          } else {
            part.setLevel(1001);
          }
          break;
        case 6: // mmm
          if (size > 1) {
            part.setLevel(1004);
          } else {
            part.setLevel(1003);
          }
          break;
        case 7: // sss
          if (size > 1) {
            part.setLevel(1006);
          } else {
            part.setLevel(1005);
          }
          break;
        case 9: // EEE
          if (size > 3) {
            part.setLevel(1011);
          } else {
            part.setLevel(1010);
          }
          break;
        case 14: // a - am, pm immer lang
          part.setLevel(1007);
          break;
        // Letters without a case here, such as k, K, S, D, F, w, W and z, are skipped by continue
        // and never reach mapped.
        default:
          continue;
      }
      mapped.add(part);
    }
    return mapped;
  }

}
