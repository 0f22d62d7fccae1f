package com.inet.report.config.util.misc;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A numeric document taking a DecimalFormat object to generate its
 * content. It analyzes the document inputs by using the DecimalFormat's
 * ParsePosition mechanism.
 * <p>
 * It also allows special handling of events linked to the insertion of
 * erroneous chars (see setInsertErrorListener).
 */
public class NumberDocument extends PlainDocument {

  protected InsertErrorListener insertErrorListener;

  protected DecimalFormat format;

  protected char decimalSeparator;

  protected char groupingSeparator;

  protected String positivePrefix;

  protected String negativePrefix;

  protected int positivePrefixLength;

  protected int negativePrefixLength;

  protected String positiveSuffix;

  protected String negativeSuffix;

  protected int positiveSuffixLength;

  protected int negativeSuffixLength;

  protected ParsePosition parsePosition = new ParsePosition( 0 );

  protected final static DecimalFormat DEFAULT_FORMAT = new DecimalFormat();

  public NumberDocument() {
    setFormat( (DecimalFormat)null );
  }

  /**
   * Setup for a specific DecimalFormat object.
   * 
   * @param format
   *            The DecimalFormat object to use. Pass null to use the default
   *            format.
   */
  public void setFormat( DecimalFormat format ) {
    if( format == null ) {
      // The shared default is cloned so that changes to this document's format do not affect other
      // documents.
      this.format = (DecimalFormat)DEFAULT_FORMAT.clone();
    } else {
      this.format = format;
    }
    // Separators, prefixes and suffixes are cached here. If the format object changes afterwards,
    // setFormat must be called again; refreshFormat in NumberField does this.
    decimalSeparator = this.format.getDecimalFormatSymbols().getDecimalSeparator();
    groupingSeparator = this.format.getDecimalFormatSymbols().getGroupingSeparator();

    positivePrefix = this.format.getPositivePrefix();
    positivePrefixLength = positivePrefix.length();
    negativePrefix = this.format.getNegativePrefix();
    negativePrefixLength = negativePrefix.length();

    positiveSuffix = this.format.getPositiveSuffix();
    positiveSuffixLength = positiveSuffix.length();
    negativeSuffix = this.format.getNegativeSuffix();
    negativeSuffixLength = negativeSuffix.length();
  }

  /**
   * @return the instance's DecimalFormat object.
   */
  public DecimalFormat getFormat() {
    return format;
  }

  /**
   * Parse whole document to get a number.
   * 
   * @return Integer or Double object
   */
  public Number parseNumber() throws ParseException {
    try {
      final String text = getText( 0, getLength() );
      final ParsePosition parsePosition = this.parsePosition;
      parsePosition.setIndex( 0 );
      Number result = this.format.parse( text, parsePosition );
      // The whole text must be consumed. For example "12x" stops at index 2, which is not 3, and
      // is rejected even though "12" would parse.
      if( parsePosition.getIndex() != getLength() ) {
        throw new ParseException( "Not a valid number: " + text, 0 );
      }
      return result;
    } catch( BadLocationException ble ) {
      // should never happen...
      throw new ParseException( "Not a valid number", 0 );
    }
  }

  /**
   * Parse whole document to get a floating point number (double).
   * 
   * @return Double object
   */
  public Double parseDouble() throws ParseException {
    Number result = parseNumber();
    // DecimalFormat.parse returns a Long for whole numbers, so Longs are widened here and any
    // other Number type is rejected.
    if( ( result instanceof Long ) || ( result instanceof Double ) ) {
      if( result instanceof Long ) {
        result = new Double( result.doubleValue() );
      }
      return (Double)result;
    } else {
      throw new ParseException( "Not a valid double", 0 );
    }
  }

  //
  // Overriding inherited methods.
  //

  /**
   * This inserts the given string if the resulting document content is a
   * valid number, a partial prefix, or ends with a grouping or decimal
   * separator that may still be completed. Otherwise the registered
   * InsertErrorListener is notified.
   * 
   * @see javax.swing.text.Document#insertString(int, java.lang.String,
   *      javax.swing.text.AttributeSet)
   */
  @Override
  public void insertString( int offs, String str, AttributeSet attributeSet )
                                                                             throws BadLocationException {
    if( ( str != null ) && ( str.length() != 0 ) ) {
      final AbstractDocument.Content content = getContent();
      int length = content.length();
      int newLength = length;
      final ParsePosition parsePosition = this.parsePosition;
      parsePosition.setIndex( 0 );

      // The trailing argument length - offs - 1 leaves out the last character of the content,
      // which for a PlainDocument is the implicit newline. Example: content "12\n", offs 1, str
      // "5" gives "152".
      String string = content.getString( 0, offs ) + str +
          content.getString( offs, length - offs - 1 );

      boolean isPositive = string.startsWith( positivePrefix );
      boolean isNegative = string.startsWith( negativePrefix );
      newLength = string.length();

      // If the new string starts with neither prefix, the suffix handling
      // is skipped.
      if( isPositive || isNegative ) {
        boolean usePositiveSpec;
        String suffix;
        int suffixLength;
        int prefixLength;

        // When one prefix starts with the other, for instance "" and "-", both match, and the
        // longer prefix wins.
        if( isPositive && isNegative ) {
          // If both positive and negative specs match, the positive one is
          // used only if its prefix is longer.
          if( positivePrefixLength > negativePrefixLength ) {
            usePositiveSpec = true;
          } else {
            usePositiveSpec = false;
          }
        } else {
          usePositiveSpec = isPositive;
        }

        if( usePositiveSpec ) {
          suffix = positiveSuffix;
          suffixLength = positiveSuffixLength;
          prefixLength = positivePrefixLength;
        } else {
          suffix = negativeSuffix;
          suffixLength = negativeSuffixLength;
          prefixLength = negativePrefixLength;
        }

        // Text that consists only of the prefix, such as "-", is an accepted intermediate state.
        if( newLength == prefixLength ) {
          // Special case: the document contains only the prefix.
          // This is a valid state so we insert the new string and
          // leave it at that.
          super.insertString( offs, str, attributeSet );
          return;
        }

        // Some formats have no suffix, so we must accept the string
        // as is when we see it doesn't contain one.
        if( !string.endsWith( suffix ) ) {
          // The string is incomplete. Conform to the user's need
          // and add a suffix to the end, but avoid duplicate
          // characters (when the suffix is larger than one char).
          int i = suffixLength - 1;
          // Appends only the part of the suffix not yet typed. For example, with suffix " %" and
          // text "5 ", only "%" is added, not a second space.
          while( i > 0 ) {
            // Note that the string always has more than prefixLength
            // number of characters: the check above guarantees that
            // newLength != prefixLength
            if( string.regionMatches( newLength - i, suffix, 0, i ) ) {
              string += suffix.substring( i );
              break;
            }
            i--;
          }
          if( i == 0 ) {
            // Fast-track: no match between the string's end and
            // the suffix. Just concatenate it to the end of the
            // string.
            string += suffix;
          }
          newLength = string.length();
        }
      }

      // The suffix was added only to the test string; the actual insertion below uses str
      // unchanged.
      this.format.parse( string, parsePosition );
      int index = parsePosition.getIndex();
      // Accepted: a full parse, a partial prefix, or a trailing grouping or decimal separator that
      // the parser alone would stop before, such as "1," or "1.".
      if( ( index == newLength ) || // Have a valid number
          ( ( positivePrefixLength > 0 ) && ( index < positivePrefixLength ) &&
              ( newLength <= positivePrefixLength ) &&
          string.regionMatches( 0, positivePrefix, 0, newLength ) ) || // only a partial prefix
          ( ( negativePrefixLength > 0 ) && ( index < negativePrefixLength ) &&
              ( newLength <= negativePrefixLength ) &&
          string.regionMatches( 0, negativePrefix, 0, newLength ) ) || // only a partial prefix

      ( format.isGroupingUsed() && ( string.charAt( length - 1 ) == groupingSeparator ) && ( string.indexOf( decimalSeparator ) == -1 ) ) ||
          ( !format.isParseIntegerOnly() && ( string.charAt( length - 1 ) == decimalSeparator ) && ( string.indexOf( decimalSeparator ) == length - 1 ) ) ) {
        // Rejected input is dropped without a change; the listener only gets notified.
        super.insertString( offs, str, attributeSet );
      } else if( insertErrorListener != null ) {
        insertErrorListener.onInsertError( this, offs, str, attributeSet );
      }
    }
  }

  /**
   * The unique InsertErrorListener allowed.
   * 
   * @param listener
   *            the InsertErrorListener to add to this document.
   * @throws IllegalArgumentException
   *        if an InsertErrorListener is already registered
   */
  public void setInsertErrorListener( InsertErrorListener listener ) {
    // Only one listener is allowed, so a second registration throws instead of replacing the
    // first.
    if( insertErrorListener == null ) {
      insertErrorListener = listener;
    } else {
      throw new IllegalArgumentException( "InsertErrorListener already registered" );
    }
  }

  /**
   * If the given listener is the InsertErrorListener registered, remove it.
   * Do nothing otherwise.
   * 
   * @param listener
   *            the InsertErrorListener to remove
   */
  public void removeInsertErrorListener( InsertErrorListener listener ) {
    // Identity comparison: only the listener that is registered can clear itself.
    if( insertErrorListener == listener ) {
      insertErrorListener = null;
    }
  }

  /**
   * An interface to handle events when inserting erroneous data.
   */
  public interface InsertErrorListener {

    /**
     * Method called when invalid data is inserted.
     * 
     * @param numberDocument
     *            the faulting document
     * @param offs
     *            the offset argement of insertString
     * @param str
     *            the str argument of insertString
     * @param attributeSet
     *            the AttributeSet argument of insertString
     */
    public void onInsertError( NumberDocument numberDocument, int offs, String str, AttributeSet attributeSet );

  }

} // class NumberDocument
