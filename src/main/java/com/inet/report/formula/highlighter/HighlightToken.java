package com.inet.report.formula.highlighter;

/**
 * This class represents a single token, which should be highlighted
 */
public class HighlightToken
{

  /**
   * The different types of highlights
   */
  public enum HighlightType
                            {
                                     /**
                                      * reserved word like 'true' or 'false' or 'if'
                                      */
                                     reservedWord,
                                     /**
                                      * a numeric value
                                      */
                                     number,
                                     /**
                                      * a string value
                                      */
                                     string,
                                     /**
                                      * a date or date time value
                                      */
                                     dateTime,
                                     /**
                                      * a operator like '=' or '-' or '*'
                                      */
                                     operator,
                                     /**
                                      * the name of a variable
                                      */
                                     variable,
                                     /**
                                      * the name of a return variable
                                      */
                                     returnVariable,
                                     /**
                                      * the name of a constant
                                      */
                                     constant,
                                     /**
                                      * the name of a function, which is a build in function
                                      */
                                     function,
                                     /**
                                      * the name of a custom user defined function
                                      */
                                     userFunction,
                                     /**
                                      * the name of a call to a custom user defined java function
                                      */
                                     userJavaFunction,
                                     /**
                                      * a field reference
                                      */
                                     fieldReference,
                                     /**
                                      * a regular comment
                                      */
                                     comment,
                                     /**
                                      * something unknown: an unknown function, variable or the like.
                                      */
                                     unknown,
  }

  /**
   * Offset into the formula string where the token starts, counted from the start of the whole
   * string and not from the start of its row.
   */
  private final int offset;

  /**
   * Number of characters covered by the token; the token ends at offset + length, exclusive.
   */
  private final int length;

  /**
   * Row of the token as reported by the scanner; kept here for callers, but only offset and length
   * appear in toString.
   */
  private final int row;

  private final HighlightType type;

  /**
   * @param offset the offset of the token in the parsed string
   * @param length the length of the token
   * @param row the row in which the token was found
   * @param type the type
   */
  public HighlightToken( int offset, int length, int row, HighlightType type )
  {
    // Plain value object: nothing is checked, so a negative offset or length, or a null type, is
    // stored as it is given.
    this.offset = offset;
    this.length = length;
    this.type = type;
    this.row = row;
  }

  /**
   * @return the offset of the token in the parsed string
   */
  public int getOffset()
  {
    return offset;
  }

  /**
   * @return the length of the token
   */
  public int getLength()
  {
    return length;
  }

  /**
   * @return The type of this token
   */
  public HighlightType getType()
  {
    return type;
  }

  @Override
  public String toString()
  {
    // Prints the type with start and exclusive end, e.g. offset 4 and length 3 give "number(4:7)".
    return "" + type + "(" + offset + ":" + ( offset + length ) + ")";
  }
}
