package com.inet.report.database.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reader for Json. Most parts of the Json reading is skipped, and all values are interpreted as
 * String and not as the real type.
 */
@SuppressWarnings("checkstyle:MagicNumber")
public class JsonStreamReader implements TreeDataStreamReader {

  private final Reader reader;

  // push back of a single character
  private boolean usePrevious;
  /**
   * One pushed-back char, which may be -1 at end of input. A second back() before a read
   * overwrites the first.
   */
  private int previous;

  // current event
  private String localName;
  private String text;

  // next event
  private int nextEvent = -1;
  /**
   * A value belongs to the current element when elementLevel >= bracketLevel. bracketLevel counts
   * open '{'.
   */
  private int elementLevel; // first element level---value is 0
  private int bracketLevel;

  private static final String OBJECT = "{";
  /**
   * Stack with OBJECT for each '{' and the enclosing element name for each '['. Entries are
   * compared by identity, so objects must push this exact constant.
   */
  private final ArrayList<String> arrays = new ArrayList<>();

  /**
   * Shared buffer. readQuote and readValue clear it first and return a new String, so earlier
   * results stay intact.
   */
  private final StringBuilder cachesBuilder = new StringBuilder();

  public JsonStreamReader(Reader reader) throws IOException {
    this.reader = reader;
    // The first next() returns this queued start element for the root, with localName set below.
    nextEvent = 1; // start element of the root
    int c = readNonSpace();
    // The char is pushed back so the first parse step sees the bracket again.
    back(c);
    switch (c) {
      case '{':
      case '[': {
        // with bracket the "json" tag is needed
        localName = "json";
        return;
      }
    }
    // check if it is callback with a function call
    StringBuilder prefix = cachesBuilder;
    //noinspection ConstantConditions -- exit over return
    while (true) {
      // Text before '(' becomes the root name, e.g. "cb({...})" gives "cb". The '(' is consumed,
      // and input without '(' ends in IOException.
      c = read();
      switch (c) {
        case '(': {
          // function call detected
          localName = prefix.toString().trim();
          return;
        }
        case -1: {
          throw new IOException("Invalid Json data");
        }
      }
      prefix.append((char)c);
    }
  }

  @Override
  public void close() throws IOException {
    reader.close();
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public String getLocalName() {
    return localName;
  }

  @Override
  public Object getPrefix() {
    return null;
  }

  @Override
  public String getAttributeValue(String namespaceURI) {
    return null;
  }

  @Override
  public String getNamespaceURI() {
    return null;
  }

  @Override
  @SuppressWarnings({"checkstyle:magicnumber", "fallthrough", "PMD.MissingBreakInSwitch"})
  public int next() throws IOException {
    if (nextEvent >= 0) {
      // return next event that was created in a bulk operation (e.g. array)
      // in this case the localName and text was already set
      int ev = nextEvent;
      nextEvent = -1;
      return ev;
    }
    // the last read string is kept over the loop, it is the name for a following ':'
    String name = null;
    //noinspection ConstantConditions -- using return in switch-case statement
    while (true) {
      int c = readNonSpace();
      switch (c) {
        case -1: {
          // End of input first closes the open element, then the queued end document follows.
          nextEvent = 8; // end document
          return 2; // end element
        }
        case '{': {
          arrays.add(OBJECT);
          bracketLevel++;
          break;
        }
        case '}': {
          arrays.remove(arrays.size() - 1);
          bracketLevel--;
          if (elementLevel > bracketLevel) {
            elementLevel--;
            return 2; // end element
          }
          break;
        }
        case '[': {
          // A top-level array gets an extra element named "array".
          if (elementLevel == 0) {
            // add root element if needed
            localName = "array";
            arrays.add(localName);
            return 1; // start element
          }
          // Array items reuse the name of the element holding the array, so every item becomes a
          // sibling element of that name.
          arrays.add(localName);
          break;
        }
        case ']':
          arrays.remove(arrays.size() - 1);
          if (elementLevel >= bracketLevel) {
            elementLevel--;
            return 2; // end element
          }
          break;
        case '\'':
        case '"': {
          // A quoted string is kept in name as the key for a following ':'. Inside an element it
          // is returned as the element text.
          name = readQuote((char)c);
          if (elementLevel >= bracketLevel) {
            text = name;
            nextEvent = 2; // end element
            elementLevel--;
            return 4; // characters
          }
          break;
        }
        case ':': {
          this.localName = name;
          elementLevel++;
          return 1; // start element
        }
        case ',': {
          // detect if we are in object or array
          name = arrays.get(arrays.size() - 1);
          // Identity check against OBJECT. An array entry holds the element name instead.
          if (name != OBJECT) {
            // it is an array, the next item starts a new element with the same name
            this.localName = name;
            // In an array a comma ends the current item if it is still open and starts the next
            // item with the same name.
            if (elementLevel < bracketLevel) {
              elementLevel++;
              return 1; // start element
            }
            nextEvent = 1; // start element
            return 2; // end element
          }
          if (elementLevel >= bracketLevel) {
            elementLevel--;
            return 2; // end element
          }
          break;
        }
        default: {
          back(c);
          // An unquoted value is kept as raw text up to the next ',', ']' or '}'. Whitespace
          // before that delimiter stays in the text, e.g. "1 ," gives "1 ".
          name = readValue();
          if (elementLevel >= bracketLevel) {
            // An unquoted null is no text: the element ends without a value.
            if (name.trim().equals("null")) {
              elementLevel--;
              return 2; // end element
            }
            text = name;
            nextEvent = 2; // end element
            elementLevel--;
            return 4; // characters
          }
        }
      }
    }
  }

  /**
   * Read a char and skip all control chars and white spaces.
   *
   * @return the char
   * @throws IOException
   */
  private int readNonSpace() throws IOException {
    int c;
    do {
      c = read();
    } while (c <= ' ' && c >= 0);
    return c;
  }

  /**
   * Read a char.
   *
   * @return the char
   * @throws IOException
   */
  private int read() throws IOException {
    if (usePrevious) {
      usePrevious = false;
      return previous;
    } else {
      return reader.read();
    }
  }

  /**
   * Set the back position for the last char. The operation to push back on a reader is not supported.
   *
   * @param c the character
   */
  private void back(int c) {
    previous = c;
    usePrevious = true;
  }

  /**
   * Read a String after the quotes was found.<br>
   *
   * @param quote the quote
   * @return the string without quote
   * @throws IOException
   */
  private String readQuote(char quote) throws IOException {
    StringBuilder buffer = cachesBuilder;
    buffer.setLength(0);
    //noinspection ConstantConditions -- exit over return
    while (true) {
      int c = read();
      switch (c) {
        case '\r': // fall through
        case '\n': // fall through
        case -1: {
          // A raw line break or end of input inside quotes is an error.
          throw new IOException("Quotation mark not cloesd.");
        }
        case '\\':
          // read next char
          c = read();
          switch (c) {
            case 'n':
              buffer.append('\n');
              continue;
            case 'r':
              buffer.append('\r');
              continue;
            case 't':
              buffer.append('\t');
              continue;
            case 'b':
              buffer.append('\b');
              continue;
            case 'u':
              StringBuilder hexBuffer = new StringBuilder();
              for (int i = 0; i < 4; i++) {
                // Reads exactly four chars. Bad hex or end of input makes parseInt throw
                // NumberFormatException, not IOException.
                hexBuffer.append((char)read());
              }
              c = Integer.parseInt(hexBuffer.toString(), 16);
              buffer.append((char)c);
              continue;
            case '\'':
            case '\"':
            case '\\':
            case '/':
              buffer.append((char)c);
              continue;
            case 'f':
              buffer.append('\f');
              continue;
            default:
              throw new IOException("Illegal escape character:" + (char)c);
          }
        default:
          if (c == quote) {
            return buffer.toString();
          }
          buffer.append((char)c);
      }
    }
  }

  private String readValue() throws IOException {
    StringBuilder buffer = cachesBuilder;
    buffer.setLength(0);
    while (true) {
      int c = read();
      switch (c) {
        case -1:
          return buffer.toString();
        case ']': // fall through
        case '}': // fall through
        case ',':
          // need to read the comma for the next char or the bracket
          back(c);
          return buffer.toString();
      }
      buffer.append((char)c);
    }
  }
}
