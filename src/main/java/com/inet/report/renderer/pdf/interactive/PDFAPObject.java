package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PDFAbstractDictionary;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFForm;
import com.inet.report.renderer.pdf.model.PDFObject;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.List;

/**
 * PDFAPObject is appearance state and appearance stream for an annotation of
 * type Widget that includes on/off setting features e.g checkbox, option
 * button (radio button). Normally this structure has two state ,"On" and "Off".
 * "On" state reference with corresponding appearance state (e.g onForm, CheckBox
 * in Checked state). "Off" state reference with corresponding appearance state
 * (e.g offForm, CheckBox in unChecked state).
 */
public class PDFAPObject extends PDFAbstractDictionary
{

  /** Normal appearance. */
  public static final String NORMAL_APPEARENCE = "";

  /** Down appearance. */
  public static final String D_APPEARENCE = "";

  /** Current field's appearance (ie. "Down (D)" or "Normal (N)") */
  private String appearenceType = NORMAL_APPEARENCE;

  /** Appearance states of this object. */
  private List<PDFForm> pdfForms;

  /**
   * Name of the "On" state. If this string is empty, "Yes" is used.
   */
  private String onStateName;



  /**
   * Class constructor. This initializes the appearence object with values.
   * 
   * @param context
   *          pdf context
   * @param _onStateName
   *          true state name of attached widget annotation.
   * @param _appearenceType
   *          type of appearence , could be (Normal, Down)
   */
  public PDFAPObject( PDFContext context, String _onStateName, String _appearenceType )
  {
    super( context, PDFObject.Type.DIRECT );
    onStateName = _onStateName;
    appearenceType = _appearenceType;
  }



  /**
   * Write content of the this object.
   * 
   * @param out
   *          output stream.
   */
  @Override
  protected void writeInternal0( MemoryStream out )
  {
    if( pdfForms == null || pdfForms.size() == 0 )
      return;
    // write appearence stream in direct.
    out.writeASCII( "/" + appearenceType );
    if( pdfForms.size() == 1 )
    {
      out.write( ' ' );
      out.writeIntAsString( pdfForms.get( 0 ).getObjectIDInt() );
      out.writeASCII( "" );
      return;
    }
    out.writeASCII( "<<" );
    for( int forTemp = 0; forTemp < pdfForms.size(); forTemp++ )
    {
      out.write( '/' );
      if( pdfForms.get( forTemp ).getFormName().equals( PDFAPObject.NORMAL_APPEARENCE ) )// is
      // on
        // form
        // ?
        out.writeASCII( normalize( onStateName ) );
      else
        out.writeASCII( "Off" );
      out.write( ' ' );
      out.writeIntAsString( pdfForms.get( forTemp ).getObjectIDInt() );
      out.writeASCII( "" );
    }
    out.writeASCII( ">>" );
  }



  /**
   * Adds appearance state to this object.
   * 
   * @param _pdfForm
   *          xObject to be added.
   */
  public void addForm( PDFForm _pdfForm )
  {
    if( pdfForms == null )
      pdfForms = new ArrayList<PDFForm>();
    pdfForms.add( _pdfForm );
  }



  /**
   * Returns appearance state of this object.
   * 
   * @return appearance state.
   */
  public List<PDFForm> getForms()
  {
    return pdfForms;
  }



  /**
   * Writes the content of this appearence object to the output stream.
   * 
   * @param out
   *          stream for writing
   */
  public void writeApperance( MemoryStream out )
  {
    writeInternal0( out );
  }

  /**
   * returns the state for this ap
   * @return state name 
   */
  public String getOnStateName()
  {
    return onStateName;
  }


  /**
   * Removes all white spaces from the given string. If the string was null or
   * only whitespaces "Yes" is returned.
   * 
   * @param val
   *          the input string
   * @return the string without all white spaces
   */
  private String normalize( String val )
  {

    if( val == null || val.trim().length() == 0 )
      return "Yes";
    StringBuilder sb = new StringBuilder();
    for( int i = 0; i < val.length(); i++ )
    {
      char c = val.charAt( i );
      if( Character.isWhitespace( c ) )
        continue;
      sb.append( c );
    }
    return sb.toString();
  }
}
