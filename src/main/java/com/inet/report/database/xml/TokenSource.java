package com.inet.report.database.xml;

/**
 * Reader to retrieve next token of a xml/json document.
 * Token types: 1 element start, 2 element end, 4 data, 8 document ended.
 */
interface TokenSource
{

  /**
   * @return the next token.
   * @throws Exception if reading the data fails
   */
  int nextToken() throws Exception;

  /**
   * Gets the name of the current element.
   * 
   * @return the name
   */
  String getName();

  /**
   * Gets the text value of a data token.
   * 
   * @return the text value, may be null
   * @throws Exception if reading the data fails
   */
  String getText() throws Exception;

  /**
   * Tells whether the current text value was quoted in the source data.
   *
   * @return true if this text was quoted
   */
  boolean isQuoted();

  /**
   * Closes the underlying reader.
   * 
   * @throws Exception if closing fails
   */
  void close() throws Exception;

  /**
   * Gets the value of the attribute with the given name or prefix.
   * 
   * @param name the attribute name
   * @return null when no attribute exists or the attribute value
   */
  String getAttribute( String name );

  /**
   * Gets the namespace of the current element.
   * 
   * @return the namespace or null
   */
  String getNamespace();
}
