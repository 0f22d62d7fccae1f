package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.util.MemoryStream;

/**
 * Actions are used to define operations that can be performed when interactive
 * objects such as annotations and form fields are activated.
 */
public class PDFAction extends PDFObject
{

  private int actionFlags;

  /**
   * Creates a new action with the flags specified.
   * 
   * @param context
   *          context
   * @param actionFlags
   *          Actions flags to be set to the field. 
   */
  public PDFAction( PDFContext context, int actionFlags )
  {
    super( context, Type.DIRECT );
    this.actionFlags = actionFlags;
  }

  /**
   * Writes the content of an action object to an output stream.
   * 
   * @param outputStream
   *          writing action object content to a stream
   */
  @Override
  protected void writeInternal( MemoryStream outputStream )
  {
    if( actionFlags != 0 )
    {
      outputStream.writeASCII( "/A<</Flags " + actionFlags );
      outputStream.write( '\n' );
    }
  }

}
