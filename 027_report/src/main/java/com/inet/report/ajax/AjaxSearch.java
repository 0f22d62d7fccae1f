/*
 * Searches a report's rendered pages for a phrase and returns the hits as one encoded reply. The
 * term becomes a word list: regular expressions in wildcard mode, *-patterns otherwise. Each
 * page's data from RenderData goes to a SearchResultReader, which appends hit records to the
 * shared ByteWriter. Scanning runs from startPage until pages run out, the hit count reaches
 * MAXCOUNT or 30 seconds pass.
 */
package com.inet.report.ajax;

import com.inet.report.CacheRenderData;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportEncoder;
import com.inet.report.ReportException;
import com.inet.report.list.StringList;
import com.inet.report.util.ByteWriter;
import com.inet.viewer.RenderData;

import java.util.Properties;
import java.util.StringTokenizer;

public final class AjaxSearch {

  final RenderData renderData;

  public AjaxSearch( RenderData renderData ) {
    this.renderData = renderData;
  }

  public AjaxSearch( Properties props, PropertiesChecker pc, Object obj ) {
    this.renderData = new CacheRenderData( props, pc, obj );
  }

  public final byte[] search( String term, int startPage, int flags ) throws ReportException {

    String search = term.trim();
    // With the match-case bit clear the term is upper-cased, and SearchResultReader upper-cases
    // page words under the same condition.
    if( (flags & SearchResultReader.MATCHCASEMASK) == 0 ) {
      search = (flags & SearchResultReader.WILDCARDMASK) == SearchResultReader.WILDCARDMASK ? toUpperCaseKeepEscapes( search ) : search.toUpperCase();
    }

    final boolean wildcard = (flags & SearchResultReader.WILDCARDMASK) == SearchResultReader.WILDCARDMASK;
    final boolean wholeWord = (flags & SearchResultReader.WHOLEWORDMASK) == SearchResultReader.WHOLEWORDMASK;

    String[] words;
    if( wildcard ) {
      StringTokenizer st = new StringTokenizer( search );
      words = new String[st.countTokens()];
      for( int i = 0; i < words.length; i++ ) {
        String word = st.nextToken();
        // Without whole-word matching the first word may be the end of a longer word, so FOO
        // becomes .*FOO.
        if( !wholeWord && i == 0 ) {
          word = ".*" + word;
        }
        words[i] = word;
      }
    } else {
      SearchResultReader.Tokenizer st = new SearchResultReader.Tokenizer( search );
      StringList sl = new StringList();
      String word;
      while( (word = st.nextToken()) != null ) {
        word = word.trim();

        if( !wholeWord && sl.size() == 0 ) {
          word = '*' + word;
        }

        sl.add( word );
      }
      words = sl.toArray();
    }

    // The last word gets a trailing wildcard too, so "foo bar" with no flags set becomes *FOO and
    // BAR*.
    if( !wholeWord ) {
      int lastIndex = words.length - 1;
      if( lastIndex >= 0 ) {
        words[lastIndex] = words[lastIndex] + (wildcard ? ".*" : "*");
      }
    }

    ByteWriter bw = new ByteWriter();
    int page = startPage;
    int totalCount = 0;
    long dateStamp = 0;
    ReportEncoder.writeMagic( bw );
    if( words.length > 0 ) {
      long maxTime = System.currentTimeMillis() + 30000;
      // Limits are checked only between pages, so totalCount can pass MAXCOUNT by one page's hits.
      while( totalCount < SearchResultReader.MAXCOUNT && System.currentTimeMillis() < maxTime ) {
        byte[] data = renderData.getPageData( page );
        if( data == null ) {
          page = 0; // no more pages
          break;
        }
        SearchResultReader srr = new SearchResultReader( data, data.length, words, page, flags, bw );
        srr.run();
        totalCount += srr.getMatchCount();
        dateStamp = srr.getDateStamp();
        page++;
      }
    } else {
      page = 0; // nothing to search for
    }
    // Record 51 holds page - 1, the last page searched or -1 once pages ran out, and the last date
    // stamp; the byte count written after oldSize is inserted at oldSize.
    bw.writeCompactInt( 51 );
    int oldSize = bw.size();
    bw.writeCompactInt( page - 1 );
    bw.writeLong( dateStamp );
    bw.insertCompactInt( oldSize, bw.size() - oldSize );
    ReportEncoder.writeChecksum( bw );
    return bw.toByteArray();
  }

  private static String toUpperCaseKeepEscapes( String regex ) {
    StringBuilder sb = new StringBuilder( regex.length() );
    for( int i = 0; i < regex.length(); i++ ) {
      char c = regex.charAt( i );
      // A backslash and the character after it are kept as they are, so "\d+a" gives "\d+A" and
      // the escape \d does not turn into \D.
      if( c == '\\' && i + 1 < regex.length() ) {
        sb.append( c ).append( regex.charAt( ++i ) );
      } else {
        sb.append( String.valueOf( c ).toUpperCase() );
      }
    }
    return sb.toString();
  }
}
