package com.inet.report.config.util.misc;

import com.inet.lib.swing.LaF;

import java.awt.Color;
import java.awt.Toolkit;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;

/**
 * A numeric text field using {@link NumberDocument} as its default
 * document implementation.
 * <p>
 * It also provides a shortcut for setting values given Long or Double objects,
 * and can be normalized by re-reading its contents and reformatting it using
 * the {@link DecimalFormat} object in place.
 * </p>
 */
public class NumberField extends JTextField implements
    NumberDocument.InsertErrorListener, Tristate {

  /* (non-Javadoc)
   * @see com.inet.report.config.util.misc.Tristate#isTristate()
   */
  @Override
  public boolean isTristate() {
    return m_tristate;
  }

  /**
   * @see com.inet.report.config.util.misc.Tristate#setTristate(boolean)
   */
  @Override
  public void setTristate( boolean set ) {
    // The normal background is saved before the tristate colour is applied, so it can be restored
    // later.
    if( set ) {
      m_tristate = true;
      m_bg = getBackground();
      setBackground( LaF.TRISTATE );
    } else {
      m_tristate = false;
      // If tristate was never set, there is no saved colour and the background is left unchanged.
      if( m_bg != null ) {
        setBackground( m_bg );
      }
    }
  }

  private boolean m_tristate = false;

  private Color m_bg = null;

  /**
   * Any edit by the user ends the tristate display; pure attribute changes do not.
   */
  class TristateResetListener implements DocumentListener {

    @Override
    public void changedUpdate( DocumentEvent e ) {
    }

    @Override
    public void insertUpdate( DocumentEvent e ) {
      setTristate( false );
    }

    @Override
    public void removeUpdate( DocumentEvent e ) {
      setTristate( false );
    }
  }

  /**
   * Build a NumberField.
   */
  public NumberField() {
    this( null, 0, null );
  }

  /**
   * Build a NumberField with the specified DecimalFormat object for formatting
   * and parsing.
   * 
   * @param decimalFormat
   *            The DecimalFormat object that will be used for formatting and
   *            parsing.
   * @param columns
   *            The number of columns used for rendering.
   * @param initialText
   *            The initial text.
   */
  public NumberField( String initialText, int columns, DecimalFormat decimalFormat ) {
    // Passing a null document makes JTextField call createDefaultModel, so the cast to
    // NumberDocument below holds. The initial text passes through NumberDocument's checks with the
    // default format, before the given format is applied.
    super( (Document)null, initialText, columns );
    NumberDocument numberDocument = (NumberDocument)getDocument();
    if( decimalFormat != null ) {
      numberDocument.setFormat( decimalFormat );
    }
    numberDocument.addDocumentListener( new TristateResetListener() );
    // The field registers itself as the document's only error listener, so another
    // setInsertErrorListener on this document will throw.
    numberDocument.setInsertErrorListener( this );
  }

  /**
   * Equivalent to <code>NumberField(null, columns, decimalFormat)</code>.
   * 
   * @see #NumberField(String, int, DecimalFormat)
   */
  public NumberField( int columns, DecimalFormat decimalFormat ) {
    this( null, columns, decimalFormat );
  }

  /**
   * Equivalent to <code>NumberField(initialText, 0, null)</code>.
   * 
   * @see #NumberField(String, int, DecimalFormat)
   */
  public NumberField( String initialText ) {
    this( initialText, 0, null );
  }

  /**
   * Equivalent to <code>NumberField(initialText, columns, null)</code>.
   * 
   * @see #NumberField(String, int, DecimalFormat)
   */
  public NumberField( String initialText, int columns ) {
    this( initialText, columns, null );
  }

  /**
   * Change the NumberDocument's format.
   * 
   * @param format
   *            The new format.
   */
  public void setFormat( DecimalFormat format ) {
    ( (NumberDocument)getDocument() ).setFormat( format );
  }

  /**
   * The current format.
   * 
   * @return The format object managing input and output of data.
   */
  public DecimalFormat getFormat() {
    return ( (NumberDocument)getDocument() ).getFormat();
  }

  /**
   * Refresh the current format.<br>
   * This ensures that all format data are correct for the in-place text.
   */
  public void refreshFormat() {
    // Re-reads the separators and prefixes after the DecimalFormat object has been changed in
    // place.
    setFormat( getFormat() );
  }

  /**
   * Read, check validity and return data as a Double.
   * 
   * @return the contents of this NumberField as a Double.
   */
  public Double parseDouble() throws ParseException {
    return ( (NumberDocument)getDocument() ).parseDouble();
  }

  /**
   * Read, check validity and return data.
   * 
   * @return the contents of this NumberField as a Java object Number.
   */
  public Number parseNumber() throws ParseException {
    return ( (NumberDocument)getDocument() ).parseNumber();
  }

  /**
   * Format the specified Number value and set it as the text on this
   * NumberField.
   * 
   * @param value
   *            The value to be settign as the contents of this field.
   */
  public void setValue( Number value ) {
    setText( getFormat().format( value ) );
  }

  /**
   * Format the specified Number value and set it as the text on this
   * NumberField.
   * 
   * @param value
   *            The value to be settign as the contents of this field.
   */
  public void setValue( long value ) {
    setText( getFormat().format( value ) );
  }

  /**
   * Format the specified Number value and set it as the text on this
   * NumberField.
   * 
   * @param value
   *            The value to be settign as the contents of this field.
   */
  public void setValue( double value ) {
    setText( getFormat().format( value ) );
  }

  /**
   * Normalize data.<br>
   * This uses parseNumber to get the instance's property value, then
   * reformats it using the current DecimalFormat and sets this
   * value as the NumberField's text.
   */
  public void normalize() throws ParseException {
    // Throws ParseException and leaves the text untouched if the current text is not a complete
    // number.
    setText( getFormat().format( parseNumber() ) );
  }

  /**
   * Implemented from the InsertErrorListener interface to emit a beep when an
   * invalid character is typed.
   */
  @Override
  public void onInsertError( NumberDocument numberDocument, int offs, String str, AttributeSet attributeSet ) {
    Toolkit.getDefaultToolkit().beep();
  }

  /**
   * Overriden from JTextField to provide an implementation calling
   * {@link NumberDocument} as its default Document object.
   */
  @Override
  protected Document createDefaultModel() {
    return new NumberDocument();
  }

  /**
   * Overridden to provide the same specification as {@link Object#toString}.
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return getClass().getName() + '@' + Integer.toHexString( hashCode() );
  }

} // class NumberField
