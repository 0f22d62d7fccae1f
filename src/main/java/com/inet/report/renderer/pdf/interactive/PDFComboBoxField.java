package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.model.PDFAnnotation;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.util.MemoryStream;

/**
 * Choice fields contain several text items, one or more of which may be
 * selected as the value of the field. There are two kinds of choice fields:
 * list box: A list box shall display a scrolling list of available options,
 * any one or more of which may be selected. combo box: A combo box shall
 * consist of a drop-down list together with an editable text box in which the
 * user may enter a choice of his or her own, in addition to the predefined
 * choices offered by the drop-down list.
 * <p>
 * The caption of widget annotation of this field is printed in the same style
 * as the field value.
 */
public class PDFComboBoxField extends PDFAnnotField
{

  /** Static field for default field name generation. */
  private static int elemID;

  /** Field's selected value. */
  private String selectedVal;

  /** Font context */
  private FontContext fontContext;

  /**
   * Creates a {@link PDFComboBoxField} with the specified values and adds it to
   * it parent.
   * 
   * @param context
   *          reference to the {@link PDFContext}
   * @param values
   *          values to be set to this field
   * @param parent
   *          parent field to add this field to
   * @param fieldName
   *          Name of the acroForm field
   */
  public PDFComboBoxField( PDFContext context, String[] values, PDFGroupField parent, String fieldName )
  {

    super( context, values, FieldType.COMBOBOX, ( fieldName != null ) ? fieldName : FieldType.COMBOBOX.getFieldName() + elemID++,
        PDFFieldPropertiesValue.getDefaultFlags( FieldType.COMBOBOX ), parent );
  }

  /**
   * @see com.inet.report.renderer.pdf.interactive.PDFAnnotField#attachAnnotations(double,
   *      double, double, double, com.inet.report.renderer.doc.Adornment,
   *      com.inet.report.layout.FontContext)
   */
  @Override
  public void attachAnnotations( double x, double y, double width, double height, Adornment sBorders, FontContext fontContext )
  {
    this.fontContext = fontContext;

    double boxWidth = width;
    double boxHeight = height;

    // create annotation
    PDFAnnotation wannot = getContext().getObjectFactory().getWidgetAnnot( x, y - boxHeight, boxWidth, boxHeight, sBorders,
        fontContext );
    setAnnot( wannot );
  }

  /**
   * @see com.inet.report.renderer.pdf.interactive.PDFAnnotField#writeInternal0(com.inet.report.util.MemoryStream)
   */
  @Override
  protected void writeInternal0( MemoryStream outputStream )
  {
    super.writeInternal0( outputStream );

    if( isSelectedValueAvailable() )
    {
      outputStream.writeASCII( "" + selectedVal );
      outputStream.write( '\n' );
    }
    // add opt string
    final String[] opt = getValues();
    if( opt != null )
    {
      outputStream.writeASCII( "/Opt[" );
      outputStream.write( '\n' );
      for( int optTemp = 0; optTemp < opt.length; optTemp++ )
      {
        outputStream.write( '(' );
        outputStream.writeASCII( escapeLiteral( opt[optTemp] ) );
        outputStream.write( ')' );
        outputStream.write( '\n' );
      }
      outputStream.write( ']' );
      outputStream.write( '\n' );
    }
    int spi = getStructParentIndex();
    if( spi != -1 )
    {
      outputStream.writeASCII( "" + getFieldName() + ")" );
      outputStream.write( '\n' );
    }
    
    // Write Default Appearance.
    String org = fontContext.getFontLayout().getName();
    String fkey = org + "";
    byte[] ref = getContext().getFontHandler().getPDFFont( fkey, 0, 0xf0, "", null ).getObjectID();
    String name = org.replace( " ", "" );
    outputStream.writeASCII( "" + name + "" );
    outputStream.writeASCII( "/DR<</Font<</" + name + " " );
    outputStream.write( ref );
    outputStream.writeASCII( ">>>>" );
 }

  /**
   * Returns true if the selected item exist in this field's values.
   * 
   * 
   * @return true if selected value is one of the field's values.
   */
  private boolean isSelectedValueAvailable()
  {
    String[] values = getValues();
    if( selectedVal == null || values == null )
    {
      return false;
    }
    for( int index = 0; index < values.length; index++ )
    {
      if( selectedVal.equals( values[index] ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Escapes backslashes and parentheses for use inside a PDF literal string.
   */
  private static String escapeLiteral( String text )
  {
    if( text == null )
    {
      return null;
    }
    StringBuilder sb = new StringBuilder( text.length() );
    for( int i = 0; i < text.length(); i++ )
    {
      char c = text.charAt( i );
      if( c == '(' || c == ')' || c == '\\' )
      {
        sb.append( '\\' );
      }
      sb.append( c );
    }
    return sb.toString();
  }
}
