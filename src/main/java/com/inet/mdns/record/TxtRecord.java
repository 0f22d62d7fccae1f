package com.inet.mdns.record;

import com.inet.mdns.MDNSOutputStream;

/**
 * Encapsulation of the mDNS TXT record.
 *
 */
public class TxtRecord extends Record {

  private String text;

  /**
   * Create a TXT record with the given domain and text
   *
   * @param domain the domain
   * @param text the text
   */
  public TxtRecord(String domain, String text) {
    super(domain);
    this.text = text;
  }


  /**
   * Writes the text as the record data.
   */
  @Override
  void writeData(MDNSOutputStream outputStream) {
    // The whole text is written as one length-prefixed string, which matches Record.read reading a
    // single string. Null text fails here.
    outputStream.writeLengthAndUTF(text, 0, text.length());
  }

  /**
   * The text of this TXT record
   *
   * @return the text
   */
  public String getText() {
    return text;
  }

  @Override
  public String toString() {
    return super.toString() + " " + getText();
  }

  @Override
  public int getType() {
    return TYPE_TXT;
  }

}
