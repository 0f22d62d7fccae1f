/*
 * Finds the words of a search in one page's packet data and writes a record for each hit.
 * handleRecord tracks a keyed set of text matrices and the current font size, and it turns each
 * text record into a Chunk placed in page coordinates. run then sorts the chunks into reading
 * order and splits them into one global word list. It matches searchTerms word after word,
 * possibly across chunks, and writes each full match to the shared output with context text and
 * each chunk's highlighted range and position.
 */
package com.inet.report.ajax;

import com.inet.report.ReportException;
import com.inet.report.formula.FormulaErrors;
import com.inet.report.list.IntList;
import com.inet.report.list.StringList;
import com.inet.report.util.ByteWriter;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.regex.Pattern;

public final class SearchResultReader extends AbstractPacketReader {

  private final ByteWriter output;

  /**
   * Values gathered under tag 10; tag 16 picks one by index as the font size of later text.
   */
  private IntList pageOffsets = new IntList();

  /**
   * Filled by handleRecord, copied into chunkArray by run and then set to null.
   */
  private ArrayList chunks = new ArrayList();
  private Chunk[] chunkArray;

  /**
   * All words of all chunks in sorted order; wordOffsets holds, at the same index, the offset just
   * past that word in its chunk's text.
   */
  private StringList words = new StringList();
  private IntList wordOffsets = new IntList();

  private final String[] searchTerms;
  /**
   * Index of the term the next word must match; above 0 while a multi-word match is under way.
   */
  private int termIndex;
  private final int pageNumber;
  /**
   * True when the MATCHCASEMASK bit is set; only when it is false are page words upper-cased.
   */
  private final boolean caseInsensitive;
  private final boolean wildcard;
  private int matchCount;

  /**
   * Key 0 holds the start matrix from the constructor; textMatrix is the entry under matrixKey.
   */
  private final Hashtable matrixByKey = new Hashtable();
  private AffineTransform textMatrix;
  private Integer matrixKey = new Integer( 0 );

  /**
   * Index in chunkArray of the chunk where the current match attempt began.
   */
  int firstMatch;

  private int fontSize;

  private long dateStamp = 0L;

  /*
   * search flags
   */
  public static final int WHOLEWORDMASK = 1 << 0;
  public static final int MATCHCASEMASK = 1 << 1;
  public static final int WILDCARDMASK = 1 << 2;
  public static final int MAXCOUNT = 50;

  SearchResultReader( byte[] data, int length, String[] searchTerms, int page, int flags, ByteWriter output ) {
    super( data, length );

    this.searchTerms = searchTerms;

    this.pageNumber = page;
    this.caseInsensitive = (flags & MATCHCASEMASK) == MATCHCASEMASK;
    this.wildcard = (flags & WILDCARDMASK) == WILDCARDMASK;
    this.output = output;

    textMatrix = AffineTransform.getTranslateInstance( 0, 0 );
    matrixByKey.put( matrixKey, textMatrix );
  }

  final int getMatchCount() {
    return matchCount;
  }

  final void run() throws ReportException {
    readPackets();

    this.chunkArray = new Chunk[chunks.size()];
    chunks.toArray( chunkArray );
    chunks = null;
    sortChunks( chunkArray, new ChunkComperator() );
    // Tokenizing in sorted order gives each chunk a contiguous range of word indices, so a match
    // can run from one chunk's last word into the next chunk.
    for( int i = 0; i < chunkArray.length; i++ ) {
      tokenizeChunk( chunkArray[i] );
    }
    for( int i = 0; i < chunkArray.length; i++ ) {
      Chunk chunk = chunkArray[i];
      for( int j = chunk.wordStart; j < chunk.wordEnd; j++ ) {
        // After a finished or broken attempt the marked chunks are cleared and the scan rewinds to
        // the attempt's first word; j++ then resumes one word later, so each word can start a
        // match.
        if( matchChunk( j, chunk, i ) ) {
          for( int k = firstMatch; k <= i; k++ ) {
            chunkArray[k].charStart = -1;
          }
          i = firstMatch;
          chunk = chunkArray[i];
          j = chunk.firstMatchWord;
        }
      }
    }
  }

  final long getDateStamp() {
    return dateStamp;
  }

  final void handleRecord( int tag ) throws ReportException {
    switch( tag ) {
      // Skips eight compact values and keeps the long as the date stamp reported to AjaxSearch.
      case 6:
        reader.readCompactInt();
        reader.readCompactInt();
        reader.readCompactInt();
        reader.readCompactInt();
        //---
        reader.readCompactInt();
        reader.readCompactInt();
        reader.readCompactInt();
        reader.readCompactInt();
        dateStamp = reader.readLong();
        break;

      case 10:
        // Each entry carries its byte size, so moving to pos + size skips any fields after the
        // kept one.
        while( reader.getPosition() < getChunkEnd() ) {
          reader.readCompactInt();
          int size = reader.readCompactInt();
          int pos = reader.getPosition();
          reader.readString();
          reader.readCompactInt();
          pageOffsets.add( reader.readCompactInt() );
          reader.setPosition( pos + size );
        }
        break;

      case 16:
        fontSize = pageOffsets.get( reader.readCompactInt() );
        break;

      case 100: // save matrix
        int key = reader.readCompactInt();
        matrixKey = new Integer( key );
        // Cloning keeps later changes under the new key from altering the matrix saved under the
        // previous one.
        textMatrix = (AffineTransform)textMatrix.clone();
        matrixByKey.put( matrixKey, textMatrix );
        break;
      case 101: // restore matrix
        matrixByKey.remove( matrixKey );
        setMatrix( 0 );
        break;
      case 102: // set matrix
        setMatrix( reader.readCompactInt() );
        break;
      case 103: // concat text matrix
        // concatenate changes the object stored under matrixKey in place, so the stored entry
        // follows.
        concatMatrix( readMatrix() );
        break;
      case 104: // set text matrix
        textMatrix = readMatrix();
        matrixByKey.put( matrixKey, textMatrix );
        break;

      case 31:
        // Text
        // point.x[compact32]
        // point.y[compact32]
        // four further compact values
        // string[string]
        final int x = reader.readCompactInt();
        final int y = reader.readCompactInt();
        @SuppressWarnings("unused")
        int dx = reader.readCompactInt();
        @SuppressWarnings("unused")
        int dy = reader.readCompactInt();
        @SuppressWarnings("unused")
        int dc = reader.readCompactInt();
        @SuppressWarnings("unused")
        int df = reader.readCompactInt();
        String anStr = reader.readString();

        Chunk ch = new Chunk();
        ch.text = anStr;
        ch.fontSize = fontSize;

        // Mapping through the text matrix gives page coordinates, used for sorting and written
        // with each hit.
        Point origin = new Point( x, y );
        textMatrix.transform( origin, origin );
        
        ch.x = origin.x;
        ch.y = origin.y;
        // -1 marks a chunk holding no part of the current match.
        ch.charStart = -1;
        chunks.add( ch );
        break;
    }
  }

  private void setMatrix( int key ) {
    matrixKey = new Integer( key );
    textMatrix = (AffineTransform)matrixByKey.get( matrixKey );
  }

  private void concatMatrix( AffineTransform other ) {
    textMatrix.concatenate( other );
  }

  /**
   * wordStart and wordEnd form a half-open range; a chunk without words gets an empty range and is
   * skipped in output.
   */
  private final void tokenizeChunk( Chunk chunk ) {
    chunk.wordStart = words.size();
    Tokenizer tokenizer = new Tokenizer( chunk.text );
    String word = tokenizer.nextToken();
    while( word != null ) {
      words.add( word );
      wordOffsets.add( tokenizer.getStart() );
      word = tokenizer.nextToken();
    }

    chunk.wordEnd = words.size();
  }

  /**
   * Returns true when an attempt ends, after a full match, which is emitted first, or when a word
   * fails after earlier terms matched; termIndex then goes back to 0. With terms *FOO and BAR* and
   * words "X ", "FOO ", "BAR": X fails with nothing started, FOO matches term 0 and sets
   * firstMatch, and BAR completes the match.
   */
  private final boolean matchChunk( int wordIndex, Chunk chunk, int chunkIndex ) {
    final String word = words.get( wordIndex );
    if( matches( word, searchTerms[termIndex] ) ) {
      if( termIndex == 0 ) {
        firstMatch = chunkIndex;
      }
      termIndex++;
      int end = wordOffsets.get( wordIndex );
      if( chunk.charStart == -1 ) {
        chunk.firstMatchWord = wordIndex;
        // The stored offset lies just past the token, so subtracting its length gives its start;
        // charEnd uses the trimmed length so trailing spaces are not highlighted.
        chunk.charStart = end - word.length();
      }
      chunk.charEnd = end - word.length() + word.trim().length();
      chunk.lastMatchWord = wordIndex;

      if( termIndex >= searchTerms.length ) { // all words matched
        emitMatch( firstMatch, chunkIndex );
      } else { // continue with next word
        return false;
      }
    }

    if( termIndex > 0 ) { // matching started, but stopped! try again with new chunk
      termIndex = 0;
      return true;
    }
    return false;
  }

  /**
   * Writes a tag 50 record: page, the word before the match, the matched text with a space between
   * chunks, about 20 characters of following words, then the count of chunks holding words and,
   * for each, charStart, charEnd, x and y. The byte length of everything after the tag is inserted
   * at index.
   */
  private final void emitMatch( int firstMatch, int lastMatch ) {
    matchCount++;

    StringBuffer prefix = new StringBuffer();
    StringBuffer searchResult = new StringBuffer();
    StringBuffer postfix = new StringBuffer();

    int count = 0;
    for( int i = firstMatch; i <= lastMatch; i++ ) {
      Chunk chunk = chunkArray[i];
      if( chunk.wordStart >= chunk.wordEnd ) {
        continue;
      }
      count++;

      if( searchResult.length() > 0 ) {
        searchResult.append( ' ' );
      }
      searchResult.append( chunk.text.substring( chunk.charStart, chunk.charEnd ) );

      // prefix (first chunk)
      if( i == firstMatch && chunk.firstMatchWord > 0 ) {
        // Words are indexed across chunks, so this word may come from the preceding chunk.
        final String prefixWord = words.get( chunk.firstMatchWord - 1 );
        prefix.append( prefixWord );
      }

      // postfix (last chunk)
      if( i == lastMatch ) {
        for( int k = chunk.lastMatchWord + 1; postfix.length() < 20 && k < words.size(); k++ ) {
          if( chunk.wordEnd <= k ) {
            if( postfix.length() > 0 ) {
              postfix.append( ' ' );
            }
            chunk = chunkArray[i++];
          }
          final String postfixWord = words.get( k );
          postfix.append( postfixWord );
        }
      }
    }

    // write result
    output.writeCompactInt( 50 );
    int index = output.size();
    output.writeCompactInt( pageNumber );
    output.writeString( prefix );
    output.writeString( (CharSequence)searchResult.toString() );
    output.writeString( postfix );
    output.writeCompactInt( count );
    // Same skip rule as the first loop, so the entries written equal count.
    for( int i = firstMatch; i <= lastMatch; i++ ) {
      Chunk chunk = chunkArray[i];
      if( chunk.wordStart >= chunk.wordEnd ) {
        continue;
      }
      output.writeCompactInt( chunk.charStart );
      output.writeCompactInt( chunk.charEnd );
      output.writeCompactInt( chunk.x );
      output.writeCompactInt( chunk.y );
    }
    output.insertCompactInt( index, output.size() - index );
  }

  /*
   * Matches a word against a search term: as a regular expression in wildcard mode,
   * otherwise with the * and ? wildcards. The word is also tried without trailing separators.
   */
  private final boolean matches( String string, String searchSearch ) {
    string = string.trim();
    if( !caseInsensitive ) {
      string = string.toUpperCase();
    }

    // Pattern.matches needs the whole word to match, hence the .* that AjaxSearch adds; "FOO,"
    // fails FOO but its stripped form passes.
    if( wildcard ) {
      if( Pattern.matches( searchSearch, string ) || Pattern.matches( searchSearch, stripTrailing( string ) ) ) {
        return true;
      }
    } else {
      if( FormulaErrors.wildcardMatch( string, searchSearch ) || FormulaErrors.wildcardMatch( stripTrailing( string ), searchSearch ) ) {
        return true;
      }
    }

    return false;
  }

  private static String stripTrailing( String string ) {
    // remove trailing characters that are neither letters nor digits
    int s = string.length();
    // For "end.)" s drops to 3 and "end" is returned; a word without letters or digits becomes
    // empty.
    while( s > 0 && !Character.isLetterOrDigit( string.charAt( s - 1 ) ) ) {
      s--;
    }
    return string.substring( 0, s );
  }

  private AffineTransform readMatrix() {
    // Java evaluates arguments left to right, so the doubles fill m00, m10, m01, m11, m02 and m12
    // in read order.
    return new AffineTransform( readDouble(), readDouble(), readDouble(), readDouble(), readDouble(), readDouble() );
  }

  private double readDouble() {
    return Double.longBitsToDouble( reader.readLong() );
  }

  /**
   * Splits text into tokens that keep the separators after them; letters, digits, * and ? are word
   * characters, so wildcards stay in one token. "FOO, BAR" gives "FOO, " and "BAR"; in "A ,B" a
   * separator after a space starts its own token, giving "A ", "," and "B".
   */
  static final class Tokenizer {

    private final char[] chars;
    private int pos;

    Tokenizer( String string ) {
      chars = string.toCharArray();
    }

    final String nextToken() {
      int start = pos;

      boolean spaceStartet = false;
      boolean lastSpace = false;
      while( pos < chars.length ) {
        char c = chars[pos];
        if( !Character.isLetterOrDigit( c ) && c != '*' && c != '?' ) { // separator
          if( c == ' ' ) {
            if( pos <= start ) {
              start++; // skip space at start
            } else {
              spaceStartet = true;
              lastSpace = true;
            }
          } else {
            if( lastSpace ) {
              return new String( chars, start, pos - start );
            } else {
              spaceStartet = true;
            }
          }
        } else {
          if( spaceStartet ) {
            return new String( chars, start, pos - start );
          }
        }
        pos++;
      }

      // The rest of the text is the last token; null once only skipped spaces remain.
      if( start < pos ) { // last word ends now with last letter
        return new String( chars, start, pos - start );
      }
      return null;
    }

    /**
     * After nextToken, pos is the offset just past the returned token.
     */
    final int getStart() {
      return pos;
    }
  }

  static final class Chunk {
    String text;
    int fontSize;
    int x;
    int y;
    int wordStart;
    int wordEnd;
    int firstMatchWord;
    int lastMatchWord;
    int charStart; // offset in chunk
    int charEnd;   // offset in chunk
  }

  /**
   * Insertion sort, which tolerates that the line tolerance of ChunkComperator is not transitive.
   */
  private static void sortChunks( Chunk[] chunks, Comparator comparator ) {
    // Insertion sort only compares an element with those before it and keeps equal chunks in input
    // order.
    for( int i = 1; i < chunks.length; i++ ) {
      Chunk chunk = chunks[i];
      int j = i - 1;
      while( j >= 0 && comparator.compare( chunks[j], chunk ) > 0 ) {
        chunks[j + 1] = chunks[j];
        j--;
      }
      chunks[j + 1] = chunk;
    }
  }

  static final class ChunkComperator implements Comparator {

    public final int compare( Object obj1, Object obj2 ) {
      final Chunk lhs = (Chunk)obj1;
      final Chunk rhs = (Chunk)obj2;
      // Chunks whose y values differ by at most a quarter of the two font sizes added share a line
      // and are ordered by x; with sizes 10 and 14 the tolerance is 6, so y 100 and 104 share a
      // line.
      int averageFont = (lhs.fontSize + rhs.fontSize) / 4; // vertical tolerance for the same line
      if( lhs.y < (rhs.y - averageFont) ) {
        return -1; // less
      } else if( lhs.y > (rhs.y + averageFont) ) {
        return 1; // greater
      } else {
        return lhs.x < rhs.x ? -1 : (lhs.x > rhs.x ? 1 : 0);
      }
    }
  }
}
