package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.interactive.painters.ButtonPainter;
import com.inet.report.renderer.pdf.model.PDFAnnotation;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFForm;
import com.inet.report.util.MemoryStream;

/**
 * Button fields represent interactive controls(widgets) on the screen that the
 * user can manipulate with the mouse and they include three different types
 * (i.e pushbuttons, checkboxes, and radio buttons).
 */
public class PDFButtonField extends PDFAnnotField
{

  private static int fieldID;

  /** Submit action of the button. */
  private PDFAction action;

  /** Number of the button's states. */
  private static final int STATE_COUNT = 1;

  /** Button's flags. */
  private int flags;

  /**
   * Creates a PushButton field with given values.
   * 
   * @param context
   *          context
   * @param values
   *          values of field.
   * @param parent
   *          field's parent.
   * @param fieldName
   *          Name of the acroForm field
   */
  public PDFButtonField( PDFContext context, String[] values, PDFGroupField parent, String fieldName )
  {
    super( context, values, FieldType.BUTTON, ( fieldName != null ) ? fieldName : FieldType.BUTTON.getFieldName() + fieldID++,
        PDFFieldPropertiesValue.getDefaultFlags( FieldType.BUTTON ), parent );

    flags = PDFFieldPropertiesValue.getDefaultActionFlags();
    // activates submit action to the first value if values are given
    if( values != null && values.length != 0 )
    {
      action = getContext().getObjectFactory().getSubmitAction( flags, values[0] );
    }
  }

  /**
   * @see com.inet.report.renderer.pdf.interactive.PDFAnnotField#attachAnnotations(double,
   *      double, double, double, com.inet.report.renderer.doc.Adornment,
   *      com.inet.report.layout.FontContext)
   */
  @Override
  public void attachAnnotations( double x, double y, double width, double height, Adornment sBorders, FontContext fontContext )
  {

    double boxWidth = width;
    double boxHeight = height;

    // create annotation
    PDFAnnotation wannot = getContext().getObjectFactory().getWidgetAnnot( x, y - boxHeight, boxWidth, boxHeight, sBorders,
        fontContext );

    // create appearance object
    PDFAPObject ap = getContext().getObjectFactory().getAPObject( null, STATE_COUNT, PDFAPObject.NORMAL_APPEARENCE );
    PDFForm normalForm = getContext().getObjectFactory().createXForm( "Off", boxWidth, boxHeight, sBorders, fontContext );
    normalForm.setPainter( new ButtonPainter() );
    ap.addForm( normalForm );
    // set this object to be reference of widget annotation , also appearence
    // object and
    // links appearence object to it's annotation
    wannot.addAppearenceObj( ap );
    setAnnot( wannot );
  }

  /**
   * @see com.inet.report.renderer.pdf.interactive.PDFAnnotField#writeInternal0(com.inet.report.util.MemoryStream)
   */
  @Override
  protected void writeInternal0( MemoryStream outputStream )
  {
    super.writeInternal0( outputStream );
    if( action != null )
    {
      action.writeDirect( outputStream );
    }
    int spi = getStructParentIndex();
    if( spi != -1 )
    {
      outputStream.writeASCII( "" + getFieldName() + ")" );
      outputStream.write( '\n' );
    }

  }

}
