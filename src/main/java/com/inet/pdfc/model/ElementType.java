package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.io.Serializable;

/**
 * The different types visited by this implementation, not all of them will be
 * listed below.
 */
@InternalApi
public enum ElementType implements Serializable
{

  /**
   * Textelement
   */

  Text( false ),


  /**
   * A shape (Ellipse) or a Path. Since shapes with a border or with a fill are
   * different classes they have been combined in here.
   *
   * @see com.inet.pdfc.model.ShapeElement
   */
  Shape( false ),


  /**
   * Object containing information for an image.
   *
   * @see com.inet.pdfc.model.ImageElement
   */

  Image( false ),

  /**
   * An image project. The image should be taken from the images map
   * with the cacheKey.
   */
  ImagePart( false ),

  /**
   * A word.
   *
   * @see com.inet.pdfc.model.TextElement
   */
  TextWord( false ),

  /**
   * A bezier curve.
   */

  Curve( false ),

  /**
   * Any line; no matter if horizontal or vertical.
   *
   * @see com.inet.pdfc.model.LineElement
   */
  Line( false ),

  /**
   * Any horizontal line
   *
   * @see com.inet.pdfc.model.LineElement
   */
  LineHorizontal( false ),

  /**
   * Any vertical line
   *
   * @see com.inet.pdfc.model.LineElement
   */
  LineVertical( false ),

  /**
   * Gui-Text control with border
   *
   * @see com.inet.pdfc.model.ControlTextElement
   */

  ControlText( false ),


  /**
   * Gui-Checkbox
   *
   * @see com.inet.pdfc.model.ControlCheckBoxElement
   */
  ControlCheckBox( false ),

  /**
   * Gui-Signature control
   *
   * @see com.inet.pdfc.model.ControlSignatureElement
   */
  ControlSignature( false ),

  /**
   * Gui-Annotation
   */
  Annotation( false ),

  /**
   * Textlines. Consists of many words. Contains following information:
   * <ul>
   * <li>Texts</li>
   * <li>Fonts</li>
   * <li>Foreground color</li>
   * <li>Possibly a location of image</li>
   * </ul>
   *
   * @see com.inet.pdfc.model.TextLineElement
   */
  TextLine( true ),

  /**
   * Paragraphs. Singularly typed textlines contain following information:
   * <ul>
   * <li>Indentation of first lines</li>
   * <li>Line indentation level</li>
   * </ul>
   *
   * @see com.inet.pdfc.model.ParagraphElement
   */
  Paragraph( true ),

  /**
   * Tables. Consists of rows which could again consist of cells. Contains:
   * <ul>
   * <li>Description elements</li>
   * </ul>
   *
   * @see com.inet.pdfc.model.TableElement
   */
  Table( true ),

  /**
   * Table Rows. Row within a Table.
   *
   * @see com.inet.pdfc.model.TableRowElement
   */
  TableRow( true, false ),

  /**
   * Table Columns. Column within a table.
   *
   * @see com.inet.pdfc.model.TableColumnElement
   */
  TableColumn( true, false ),

  /**
   * Table Cells. Cell within a TableRowElement.
   *
   * @see com.inet.pdfc.model.TableCellElement
   */
  TableCell( true, false ),

  /**
   * Header.
   *
   * @see com.inet.pdfc.model.HeaderElement
   */
  Header( true ),

  /**
   * Footer.
   *
   * @see com.inet.pdfc.model.FooterElement
   */
  Footer( true ),

  /**
   * Page Grouping.
   *
   * @see com.inet.pdfc.model.PageElement
   */
  Page( true ),
  /**
   * Structural, and also removed when empty by the one-argument constructor.
   */
  SplittedWord( true ),

  /**
   * A collection of layout elements.
   */
  LayoutGroup( true ),

  /**
   * Low level layout element
   */
  LayoutElement( true ),
  
  /**
   * Unknown
   */
  Unknown( true ),

  /**
   * AcroForms
   */
  ControlList( false ),

  /**
   * A complex graphic element representing a Chart like PieChart etc.
   */
  Chart( true ),

  /**
   * A general block representation
   */
  Block( true ),

  /**
   * information to a DrawableElement, contains current text information.
   *
   * @see com.inet.pdfc.model.TextElement
   */
  TextInfo( false ),
  /**
   * Like all constructors taking only one flag, this one sets removeIfEmpty to true; only the
   * table row, column and cell types pass false.
   */
  Language( false ),
  InternalMarkup( false ),
  
  /**
   * A tag metadata in the PDF, but without structural function.
   */
  Tag( false );

  private final boolean structuralType;
  private final boolean removeIfEmptyFlag;

  /**
   * Defaults removeIfEmpty to true.
   */
  private ElementType( boolean structuralType )
  {
    this( structuralType, true );
  }

  private ElementType( boolean structuralType, boolean removeIfEmptyFlag )
  {
    this.structuralType = structuralType;
    this.removeIfEmptyFlag = removeIfEmptyFlag;
  }

  /**
   * Check if this is a structural type.
   * 
   * @return Return true if a structural and false if a direct drawable type.
   */
  public boolean isStructuralType()
  {
    return structuralType;
  }

  /**
   * Check if elements from this type should be removed if the don't have any children.
   * 
   * @return Return true if empty elements out of this group can be removed.
   */
  public boolean isRemoveIfEmpty()
  {
    return removeIfEmptyFlag;
  }

  /**
   * Return the base 
   * @return the Type
   */
  public ElementType getBaseType()
  {
    // Words fold into Text, and horizontal and vertical lines into Line, so related types compare
    // as one; every other type maps to itself.
    switch(this)
    {
      case Text:
      case TextWord:
        return Text;

      case Line:
      case LineHorizontal:
      case LineVertical:
          return Line;
          
      default:
        return this;
    }    
  }
}
