package com.inet.report.repository;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;

/**
 * Tokenizer that splits paths at slashes and backslashes.
 */
public class PathTokenizer extends CharTokenizer {

  /**
   * @param input the reader
   */
  public PathTokenizer( Reader input ) {
    super( input );
  }

  /**
   * @see org.apache.lucene.analysis.CharTokenizer#isTokenChar(char)
   */
  @Override
  protected boolean isTokenChar( char c ) {
    // Both separators end a token, so "a/b\c" gives the tokens "a", "b" and "c". Runs of
    // separators give no empty tokens.
    if( '/' == c || '\\' == c ) {
      return false;
    }
    return true;
  }
}
