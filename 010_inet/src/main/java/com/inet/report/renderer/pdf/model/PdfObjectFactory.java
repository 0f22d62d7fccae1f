package com.inet.report.renderer.pdf.model;

import com.inet.font.layout.StyledFontKey;
import com.inet.report.renderer.doc.DocStyle;
import com.inet.report.renderer.doc.DocumentInfo;
import com.inet.report.renderer.pdf.PdfImageData;
import com.inet.report.renderer.pdf.interactive.ActionAnnotation;
import com.inet.report.renderer.pdf.interactive.AnnotationDict;
import com.inet.report.renderer.pdf.interactive.CheckBoxField;
import com.inet.report.renderer.pdf.interactive.ComboBoxField;
import com.inet.report.renderer.pdf.interactive.FormField;
import com.inet.report.renderer.pdf.interactive.FormField2;
import com.inet.report.renderer.pdf.interactive.InteractiveContext;
import com.inet.report.renderer.pdf.interactive.ListBoxField;
import com.inet.report.renderer.pdf.interactive.PushButtonField;
import com.inet.report.renderer.pdf.interactive.RadioButtonGroup;
import com.inet.report.renderer.pdf.interactive.SubmitButton;
import com.inet.report.renderer.pdf.interactive.TextField;
import com.inet.report.renderer.pdf.interactive.WidgetAnnotation;
import com.inet.report.renderer.pdf.model.PdfObject.ObjectKind;
import com.inet.report.renderer.pdf.model.structure.IntValue;
import com.inet.report.renderer.pdf.model.structure.ParentTree;
import com.inet.report.renderer.pdf.model.structure.StructElement;
import com.inet.report.renderer.pdf.model.structure.StructTreeRoot;
import com.inet.report.renderer.pdf.model.structure.StructTreeRoot.Role;
import com.inet.report.renderer.pdf.model.structure.TypedStructElement;
import com.inet.report.renderer.pdf.sec.Encryptor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Factory for objects within a one pdf document. This will assign consecutive object numbers.
 */
public class PdfObjectFactory {

  /**
   * The target document.
   */
  private PdfDocument owner;

  /**
   * The current object counter.
   */
  private AtomicInteger objectCounter = new AtomicInteger();

  /**
   * List of indirect objects created.
   */
  private List<PdfObject> indirectObjects;

  /**
   * List of indirect objects stored at the foot.
   */
  private List<PdfObject> footObjects;

  /**
   * List of field names in the document.
   */
  private List<String> fieldNames;

  /**
   * Create a new object for the parent document.
   * 
   * @param owner target document
   */
  public PdfObjectFactory( PdfDocument owner ) {
    this.owner = owner;
    // The lists and the counter are set up only by reset, so it must run before any object is
    // registered.
    reset();
  }

  /**
   * Create a new dictionary object.
   * 
   * @param direct true to create a direct object
   * @return a new dictionary
   */
  public PdfDictionary newDictionary( boolean direct ) {
    // An indirect dictionary is numbered and listed at once by the PdfObject constructor.
    return new PdfDictionary( owner, direct ? ObjectKind.DIRECT : ObjectKind.INDIRECT );
  }

  /**
   * Create a new content stream.
   * 
   * @param indirectFoot true to write it at the foot of the document
   * @return the content stream
   */
  public ContentStream newStream( boolean indirectFoot ) {
    // A stream is never direct, since PDF allows streams only as indirect objects. The flag
    // chooses between the body list and the foot list.
    return new ContentStream( owner, indirectFoot ? ObjectKind.INDIRECT_FOOT : ObjectKind.INDIRECT );
  }

  /**
   * Assign a new object number to an object and increase the internal object counter.
   * 
   * @param object the object that needs an object number.
   */
  private void assignNumber( PdfObject object ) {
    // Numbers start at 1 after reset, because object 0 is the head of the free list in the
    // cross-reference table. Each call takes the next value, so numbers are unique and without
    // gaps.
    object.setObjectNumber( objectCounter.incrementAndGet() );
  }

  /**
   * Create a new page in a {@link PdfPageTree}.
   * 
   * @param kidParent parent node
   * @return the new page
   */
  public PdfPage newTreeNode( PdfPageTree kidParent ) {
    return new PdfPage( owner, kidParent );
  }

  /**
   * Create the information object containing information about the document.
   * 
   * @param docInfo info to be stored
   * @return new document info
   */
  public DocumentInfoObject newDocumentInfo( DocumentInfo docInfo ) {
    DocumentInfoObject docInfoObject = new DocumentInfoObject( owner, docInfo );
    // Numbered here instead of through addIndirect. The info object therefore ends up in neither
    // list and must be written by whoever holds it.
    assignNumber( docInfoObject );
    return docInfoObject;
  }

  /**
   * Create the dictionary with encryption information for a document.
   * 
   * @param encryptor the encryption parameters
   * @return an object for storing the parameters
   */
  public ObjectRef newEncryptDictionary( Encryptor encryptor ) {
    ObjectRef encryptDictObject = new ObjectRef( owner, encryptor );
    assignNumber( encryptDictObject );
    return encryptDictObject;
  }

  /**
   * Create a new referencable place hold for resources.
   * 
   * @return the object id
   */
  public ObjectId newResources() {
    return new ObjectId( owner );
  }

  /**
   * Create a new page tree.
   * 
   * @param imageData the source data
   * @return the new page tree
   */
  public PdfPageTree newFontObject( PdfImageData imageData ) {
    return new PdfPageTree( owner, imageData );
  }

  /**
   * Register indirect objects.
   * 
   * @param object the new indirect object
   */
  public void addIndirect( PdfObject object ) {
    // Numbers are assigned at registration, so each list is in ascending number order. Body and
    // foot numbers interleave.
    assignNumber( object );
    indirectObjects.add( object );
  }

  /**
   * Register indirect objects that will be written at the foot of the document.
   * 
   * @param indirectFont the new indirect object
   */
  public void addFootIndirect( PdfObject indirectFont ) {
    assignNumber( indirectFont );
    footObjects.add( indirectFont );
  }

  /**
   * Get the counter that contains the last object number.
   * 
   * @return the counter for object numbers
   */
  public AtomicInteger getCounter() {
    // The value equals the highest number assigned so far, e.g. 42 after 42 assignments. This is
    // the live counter, not a copy.
    return objectCounter;
  }

  /**
   * Get the list of objects that will be written as indirect objects.
   * 
   * @return indirect objects
   * @see #addIndirect(PdfObject)
   */
  public List<PdfObject> getIndirectObjects() {
    return indirectObjects;
  }

  /**
   * Get the list of objects that will be written as indirect objects at the foot of the document.
   * 
   * @return indirect objects
   * @see #addFootIndirect(PdfObject)
   */
  public List<PdfObject> getFootObjects() {
    return footObjects;
  }

  /**
   * Reset all objects.
   */
  public void reset() {
    // New lists replace the old ones, so lists returned earlier by the getters keep their
    // contents. Field names are not reset.
    objectCounter.set( 0 );
    indirectObjects = new ArrayList<PdfObject>( 20 );
    footObjects = new ArrayList<PdfObject>( 20 );
  }

  /**
   * Create a submit action.
   * 
   * @param submitFlags the submit flags
   * @param url target url
   * @return the created action
   */
  public ActionAnnotation newActionItem( int submitFlags, String url ) {
    return new SubmitButton( owner, submitFlags, url );
  }

  /**
   * Create a new form dictionary.
   * 
   * @return the form dictionary
   */
  public AcroForm newArrayObject() {
    return new AcroForm( owner );
  }

  /**
   * Creates a FormField with a given parent
   * 
   * @param x left position of all elements
   * @param y bottom of the widget.
   * @param w width of the text field.
   * @param h height of the text field.
   * @param style of the text field.
   * @param type the type of the field
   * @param valueChoice possible values
   * @param selectKey the font of the field
   * @param page located of the field
   * @param parent the parent field or null
   * @param fieldName the name of the field or null; a name that is already used is dropped
   * @return the object that was created
   */
  public FormField2 newFormField( double x, double y, double w, double h, DocStyle style, int type, String[] valueChoice, StyledFontKey selectKey, PdfPage page, InteractiveContext parent, String fieldName ) {
    // Field names are checked across the whole factory. A second field named "total" is created
    // without a name.
    if( fieldNames == null ) {
      fieldNames = new ArrayList<String>();
    }
    if( fieldName != null ) {
      if( fieldNames.contains( fieldName ) ) {
        // a name that is already used is dropped
        fieldName = null;
      } else {
        fieldNames.add( fieldName );
      }
    }
    FormField field;
    FormField2 formField;
    // Types 0 to 5 are text, push button, check box, radio group, list box and combo box. Any
    // other value throws.
    switch( type ) {
      case 0:
        formField = field = new TextField( owner, valueChoice, parent, fieldName );
        formField.layoutWidget( x, y, w, h, style, selectKey );
        break;
      case 1:
        formField = field = new PushButtonField( owner, valueChoice, parent, fieldName );
        formField.layoutWidget( x, y, w, h, style, selectKey );
        break;
      case 2:
        formField = field = new CheckBoxField( owner, valueChoice, parent, fieldName );
        formField.layoutWidget( x, y, w, h, style, selectKey );
        break;
      // One unnamed subfield per choice is added as a page annotation; the group itself is not an
      // annotation. With null or empty choices the group is returned without layout and is not
      // attached to the parent. The early return skips the shared code below.
      case 3:
        // first create the parent group of all radio boxes
        RadioButtonGroup radioGroup = new RadioButtonGroup( owner, valueChoice, parent, fieldName );
        // second create the radio boxes
        if( valueChoice != null && valueChoice.length != 0 ) {
          for( int i = 0; i < valueChoice.length; i++ ) {
            FormField pdfFormField = new FormField( owner, valueChoice, FormField2.FieldType.SUBFIELD, null, 0, radioGroup );
            radioGroup.addKid( pdfFormField );
            page.addAnnotation( pdfFormField );
          }
          radioGroup.layoutWidget( x, y, w, h, style, selectKey );
          if( parent != null ) {
            parent.addKid( radioGroup );
          }
        }
        return radioGroup;
      case 4:
        formField = field = new ListBoxField( owner, valueChoice, parent, fieldName );
        formField.layoutWidget( x, y, w, h, style, selectKey );
        break;
      case 5:
        formField = field = new ComboBoxField( owner, valueChoice, parent, fieldName );
        formField.layoutWidget( x, y, w, h, style, selectKey );
        break;
      default:
        throw new IllegalArgumentException( "Unknown type of field" + type );
    }
    // For every type except 3, the field is attached to its parent and then added as an annotation
    // of the page.
    if( formField != null && parent != null ) {
      parent.addKid( formField );
    }
    if( field != null ) {
      page.addAnnotation( field );
    }
    return formField;
  }

  /**
   * create a new action record
   * 
   * @param actionTrigger what the action is for
   * @param actionType ignored
   * @param url arguments for opening this action
   * @return a new action record
   */
  public AnnotationDict newAction( String actionTrigger, int actionType, String url ) {
    return new AnnotationDict( owner, actionTrigger, url );
  }

  /**
   * Create a widget annotation for the given bounds.
   * 
   * @param x left position
   * @param y bottom position
   * @param w width
   * @param h height
   * @param style the style
   * @param docFont the font
   * @return the new annotation
   */
  public Annotation newWidgetAnnotation( double x, double y, double w, double h, DocStyle style, StyledFontKey docFont ) {
    // The widget takes corner coordinates, so x = 10 and w = 50 give a right edge of 60.
    return new WidgetAnnotation( owner, x, y, x + w, y + h, style, docFont, 4 );
  }

  /**
   * Create an appearance stream for a text.
   * 
   * @param textOfCheck the text
   * @param x left position of the text.
   * @param y bottom of the text.
   * @param style of the text field.
   * @param docFont the font
   * @return the built appearance stream
   */
  public AppearanceStream newTextAnnotation( String textOfCheck, double x, double y, DocStyle style, StyledFontKey docFont ) {
    return new AppearanceStream( owner, textOfCheck, x, y, style, docFont );
  }

  /**
   * Create a new structure element.
   * 
   * @param parent parent container
   * @param standardRole the role of the element
   * @param parentPage the page of this element
   * @return the new element
   */
  public StructElement newStructureElement( StructElement parent, Role standardRole, PdfPage parentPage ) {
    return new TypedStructElement( owner, parent, standardRole, parentPage );
  }

  /**
   * Create the root structure element of a pdf document.
   * 
   * @return the tree root
   */
  public StructTreeRoot newStructureTree() {
    return new StructTreeRoot( owner );
  }
  
  /**
   * Create the parent tree.
   * 
   * @return the parent tree
   */
  public ParentTree newStructureRoot() {
    return new ParentTree(owner);
  }

  public IntValue newStructureNumber(int value) {
    return new IntValue(value);
  }

}
