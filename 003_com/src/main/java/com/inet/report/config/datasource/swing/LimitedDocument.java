package com.inet.report.config.datasource.swing;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The class <code>LimitedDocument</code> limits the number of characters
 * contained in a PlainDocument instance.
 */
public class LimitedDocument extends PlainDocument {

  private final int size;

  /**
   * Create limiter.
   * 
   * @param size maximum number of characters.
   */
  public LimitedDocument(int size) {
    this.size = size;
  }

  /**
   * {@inheritDoc}
   */
  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
    int len = getLength();
    // Example: size 10 with 8 characters present; inserting "abcde" adds "ab" and beeps. A full
    // document inserts nothing and only beeps.
    if ((len + str.length()) <= size) {
      super.insertString(offs, str, a);
    } else {
      // if text can accept some characters, add fitting substring
      if (len < size) {
        super.insertString(offs, str.substring(0, size - len), a);
      }
      Toolkit.getDefaultToolkit().beep();
    }
  }

}
