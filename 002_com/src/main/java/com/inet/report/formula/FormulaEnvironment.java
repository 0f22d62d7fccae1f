package com.inet.report.formula;

import com.inet.report.formula.parser.Token;

import java.io.Serializable;

/**
 * This class contains the exact position of a language construct in the formula source text.
 *
 */
public class FormulaEnvironment implements Serializable {

  /**
   * A position at the start of the source text.
   */
  public static final FormulaEnvironment NONE = new FormulaEnvironment( 0, 0, 0, 0 );

  private int line = 0;

  private int column = 0;

  /**
   * The end and index fields stay -1 unless a constructor or setter fills them, so -1 marks an
   * unknown value.
   */
  private int endLine = -1;

  private int endColumn = -1;

  private int startIndex = -1;

  private int endIndex = -1;

  private int length = -1;

  /**
   * Creates a new instance
   *
   * @param line the line in the source text
   * @param column the column in the source text
   * @param length the visibly space of this element in the formula
   * @param startIndex the character position in the source text
   */
  public FormulaEnvironment( int line, int column, int length, int startIndex ) {
    this.line = line;
    this.endLine = line;
    this.column = column;
    // The length may be negative, but its absolute value still puts the end column right of the
    // start: column 5 with length -3 gives end column 8. endIndex stays -1 here.
    this.endColumn = column + Math.abs( length );
    this.length = length;
    this.startIndex = startIndex;
  }

  /**
   * Creates a new instance.
   *
   * @param token the token that represents the start position of this environment
   * @param end the token that represents the end position of this environment
   */
  public FormulaEnvironment( Token token, Token end ) {
    this.line = token.getRow();
    this.column = token.getColumn();
    this.endLine = end.getRow();
    this.endColumn = end.getColumn() + end.getLength();
    this.startIndex = token.getIndex();
    // endIndex is exclusive. An end token at index 14 with length 2 gives 16, and with a start
    // index of 10 the length is 6.
    this.endIndex = end.getIndex() + end.getLength();
    this.length = endIndex - startIndex;
  }

  /**
   * @return Returns the position as String for error messages
   */
  @Override
  public String toString() {
    return "(@" + line + "," + column + ")";
  }

  /**
   * Clones the object.
   */
  @Override
  public Object clone() {
    // The constructor derives the end column and length from its arguments, so every end, index
    // and length value is set again afterwards to copy this state exactly.
    FormulaEnvironment other = new FormulaEnvironment( line, column, endLine, endColumn );
    other.endLine = endLine;
    other.endColumn = endColumn;
    other.setStartIndex( startIndex );
    other.setEndIndex( endIndex );
    other.setLength( length );
    return other;
  }

  /**
   * Gets the line in the source.
   *
   * @return the line
   */
  public int getLine() {
    return line;
  }

  /**
   * Gets the column in the source.
   *
   * @return the column
   */
  public int getColumn() {
    return column;
  }

  /**
   * Gets the end line in the source.
   *
   * @return the end line
   */
  public int getEndLine() {
    return this.endLine;
  }

  /**
   * Gets the end column in the source.
   *
   * @return the end column
   */
  public int getEndColumn() {
    return this.endColumn;
  }

  /**
   * Gets the start index in the source.
   *
   * @return the index
   */
  public int getStartIndex() {
    return this.startIndex;
  }

  /**
   * Sets the start index.
   *
   * @param startIndex The start index to set
   */
  public void setStartIndex( int startIndex ) {
    this.startIndex = startIndex;
  }

  /**
   * Sets the end index.
   *
   * @param i The end index to set
   */
  public void setEndIndex( int i ) {
    this.endIndex = i;
  }

  /**
   * Gets the length.
   *
   * @return the length
   */
  public int getLength() {
    return this.length;
  }

  /**
   * Sets the length.
   *
   * @param length The length to set
   */
  public void setLength( int length ) {
    this.length = length;
  }

}
