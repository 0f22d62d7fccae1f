package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.IAnnotation;
import com.inet.report.renderer.pdf.model.PDFAnnotation;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.util.MemoryStream;

/**
 * <code>PDFAnnotField</code> class represents an interactive field of type pdf
 * annotation (Widget) i.e: this type of field has an Annotation dictionary that
 * contains annotation information. Currently widget annotations are supported
 * for itself, this means this object can be used as annotation. However
 * {@link IAnnotation} still implemented to support widget annotations for
 * subtypes.
 */
public class PDFAnnotField extends PDFField implements IAnnotation
{

  /** Annotation. */
  private PDFAnnotation annot;

  /** Left padding used for check boxes. */
  protected static final int LEFT_PADDING_CHK = 18;

  /**
   * Creates a interactive field and sets it's values.
   * 
   * @param context
   *          the context for this field
   * @param values
   *          field's value(s).
   * @param ft
   *          the type of this field.
   * @param fieldName
   *          field's name
   * @param flags
   *          field's flags.
   * @param parent
   *          the parent field.
   */
  public PDFAnnotField( PDFContext context, String[] values, FieldType ft, String fieldName, int flags, PDFGroupField parent )
  {
    super( context, values, ft, fieldName, flags, parent );
  }

  /**
   * @see com.inet.report.renderer.pdf.model.PDFAbstractDictionary#writeInternal0(com.inet.report.util.MemoryStream)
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
    }

    if( annot != null )
      annot.writeAnnotation( outputStream );
  }

  /**
   * @see com.inet.report.renderer.pdf.model.IAnnotation#getAnnot()
   */
  @Override
  public PDFAnnotation getAnnot()
  {
    return annot;
  }

  /**
   * @see com.inet.report.renderer.pdf.model.IAnnotation#setAnnot(com.inet.report.renderer.pdf.model.PDFAnnotation)
   */
  @Override
  public void setAnnot( PDFAnnotation annot )
  {
    this.annot = annot;
  }

  /**
   * Writes the direct access of this object(the field dictionary itself, rather
   * than an indirect reference to it) to the output stream.
   * 
   * @param outputStream
   *          stream for writing
   */
  @Override
  public void writeReference( MemoryStream outputStream )
  {
    writeDirect( outputStream );
  }
}
