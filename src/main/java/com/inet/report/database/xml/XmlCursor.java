package com.inet.report.database.xml;

/**
 * Interface to read a xml document
 *
 */
interface XmlCursor {
  /**
   * Moves the cursor to the next element or the end and returns an Integer
   * to indicate which state it is after moving. Use this to determine the next step:
   * <ol>
   * <li>XMLStreamConstants.START_ELEMENT
   * <li>XMLStreamConstants.END_ELEMENT
   * <li>XMLStreamConstants.END_DOCUMENT
   * </ol>
   * After getting to the end you have to call <code>close()</code>.
   * @return next state of the cursor. 
   * @throws Exception
   */
  int next() throws Exception;
  
  /**
   * get the name of the xml node this cursor is at.
   * @return the local name
   */
  String getLocalName();
  
  /**
   * return the value of the xml node (cdata)
   * @return the text
   */
  String getText();
  
  /**
   * closes this reader. This method will also close the stream that was queried
   * when the reader was created.
   * @throws Exception
   */
  void close() throws Exception;

  /**
   * Get the value for the given attribute name
   * @param name the attribute name
   * @return the attribute value or null
   */
  String getAttribute(String name);

  /**
   * get the namespace of the cursors current node
   * @return the namespace url
   */
  String getNamespaceURI();
}
