package com.inet.report.renderer.pdf.interactive;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.pdf.interactive.painters.CheckBoxPainter;
import com.inet.report.renderer.pdf.model.PDFAnnotation;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFForm;
import com.inet.report.util.MemoryStream;

import java.awt.geom.Rectangle2D;

/**
 * PDFCheckBoxField creates the four state of a checkbox. Two of state are for
 * control itself and the other two are for corresponding caption.
 * <p>
 * The control itself, and two states to be create are "Off" and "On" state.
 * States of the caption are same as control states. For example control "On"
 * state must have mark to indicate its checkboxness.
 * <p>
 * On the other hand, caption "On" state shouldn't have any mark. (same reason
 * is valid for "Off" states)
 * <p>
 * The mark is drawn with the Zapf Dingbats font.
 */
public class PDFCheckBoxField extends PDFAnnotField
{

  /** Static field for default field name generation. */
  private static int count;

  /** Size of the form to be created. */
  private static final int FORM_WIDTH_PT = 16;

  /** Check box has two button state On or OFF. */
  private static final int STATE_COUNT = 2;

  /**
   * Cache for rendering {@link PDFForm forms}.
   *
   */
  private PDFFormCache formCache = new PDFFormCache();

  /**
   * Creates a {@link PDFCheckBoxField} with the specified values and adds it to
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
  public PDFCheckBoxField( PDFContext context, String[] values, PDFGroupField parent, String fieldName )
  {
    super( context, values, FieldType.CHECKBOX, ( fieldName != null ) ? fieldName : FieldType.CHECKBOX.getFieldName() + count++,
        PDFFieldPropertiesValue.getDefaultFlags( FieldType.CHECKBOX ), parent );
  }

  /**
   * Creates the widget annotation with the appearance states of the control
   * and of its caption.
   */
  @Override
  public void attachAnnotations( double x, double y, double width, double height, Adornment sBorders, FontContext fontContext )
  {
    // create annotation for A/P state control
    PDFAnnotation ann;
    double boxWidth = FORM_WIDTH_PT;
    double boxHeight = FORM_WIDTH_PT;

    ann = getContext().getObjectFactory().getWidgetAnnot( x + LEFT_PADDING_CHK - boxWidth / 2, y - height / 2 - boxHeight / 2,
        boxWidth, boxHeight, sBorders, fontContext );
    String[] values = getValues();
    String normFormName = ( values != null && values.length != 0 ) ? values[0] : "";
    // create appearance object

    PDFAPObject ap = getContext().getObjectFactory().getAPObject( normFormName, STATE_COUNT, PDFAPObject.NORMAL_APPEARENCE );

    PDFForm normalForm = formCache.getOnForm();
    if( normalForm == null )
    {
      // create normal appearance
      normalForm = getContext().getObjectFactory().createXForm( PDFAPObject.NORMAL_APPEARENCE, boxWidth, boxHeight, sBorders,
          fontContext );
      // cache the form
      formCache.setOnForm( normalForm );
    }
    // use zapfdingbat
    getContext().getFontHandler().getPDFFont( "ZapfDingbats", 0, 0xF0, "", normalForm );
    normalForm.setPainter( new CheckBoxPainter() );

    // create off appearance for control
    PDFForm offform = formCache.getOffForm();
    if( offform == null )
    {
      offform = getContext().getObjectFactory().createXForm( "Off", boxWidth, boxHeight, sBorders, fontContext );
      formCache.setOffForm( offform );
    }
    offform.setPainter( new CheckBoxPainter() );

    // set states of annotation
    ap.addForm( normalForm );
    ap.addForm( offform );

    // set states of the annotation onject
    ann.addAppearenceObj( ap );

    // caption
    ap = getContext().getObjectFactory().getAPObject( normFormName, STATE_COUNT, PDFAPObject.NORMAL_APPEARENCE );
    normalForm = getContext().getObjectFactory().createXForm( PDFAPObject.NORMAL_APPEARENCE, boxWidth, boxHeight, sBorders,
        fontContext );
    // use zapfdingbat
    getContext().getFontHandler().getPDFFont( "ZapfDingbats", 0, 0xF0, "", normalForm );
    normalForm.setPainter( new CheckBoxPainter() );

    offform = getContext().getObjectFactory().createXForm( "Off", boxWidth, boxHeight, sBorders, fontContext );
    offform.setPainter( new CheckBoxPainter() );

    // set states of annotation
    ap.addForm( normalForm );
    ap.addForm( offform );

    // set states of caption of the annotation onject
    ann.addAppearenceObj( ap );

    ann.setCaptionRect( new Rectangle2D.Double( x + 2 * 18, y, width - 64, height ) );

    setAnnot( ann );
  }

  /**
   * @see com.inet.report.renderer.pdf.interactive.PDFAnnotField#writeInternal0(com.inet.report.util.MemoryStream)
   */
  @Override
  protected void writeInternal0( MemoryStream outputStream )
  {
    super.writeInternal0( outputStream );

    PDFGroupField parent = getParent();
    if( parent != null && parent.getFieldType() != FieldType.ACROFORM )
    {
      outputStream.writeASCII( "/Parent " );
      outputStream.writeIntAsString( parent.getObjectIDInt() );
      outputStream.writeASCII( "" );
    }

    int spi = getStructParentIndex();
    if( spi != -1 )
    {
      outputStream.writeASCII( "/StructParent " );
      outputStream.writeIntAsString( spi );
      outputStream.write( '\n' );
      outputStream.writeASCII( "" + this.getFieldName() + ")" );
      outputStream.write( '\n' );
    }

  }

  /**
   * Always converts this field to be drawn as annotation.
   * 
   * @return true
   * @see com.inet.report.renderer.pdf.model.PDFAbstractDictionary#mustDrawBackBox()
   */
  @Override
  public boolean mustDrawBackBox()
  {
    return true;
  }
}
