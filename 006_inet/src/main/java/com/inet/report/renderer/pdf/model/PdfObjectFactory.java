package com.inet.report.renderer.pdf.model;

import com.inet.font.layout.TextStyle;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.image.ImageData;
import com.inet.report.renderer.pdf.interactive.Action2;
import com.inet.report.renderer.pdf.interactive.Annotation;
import com.inet.report.renderer.pdf.interactive.AnnotationParams;
import com.inet.report.renderer.pdf.interactive.AppearanceDictionary;
import com.inet.report.renderer.pdf.interactive.CheckBoxField;
import com.inet.report.renderer.pdf.interactive.ComboBoxField;
import com.inet.report.renderer.pdf.interactive.FormField;
import com.inet.report.renderer.pdf.interactive.InteractiveMeasures;
import com.inet.report.renderer.pdf.interactive.ListBoxField;
import com.inet.report.renderer.pdf.interactive.RadioButtonField;
import com.inet.report.renderer.pdf.interactive.SubmitFormAction;
import com.inet.report.renderer.pdf.interactive.TextField;
import com.inet.report.renderer.pdf.interactive.WidgetAppearance;
import com.inet.report.renderer.pdf.model.structure.ParentedStructureElement;
import com.inet.report.renderer.pdf.model.structure.StructureElement;
import com.inet.report.renderer.pdf.model.structure.StructureMcr;
import com.inet.report.renderer.pdf.model.structure.StructureRoleMap;
import com.inet.report.renderer.pdf.model.structure.StructureTree;
import com.inet.report.renderer.pdf.sec.EncryptionSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates PDF objects and manages their object numbers.
 */
public class PdfObjectFactory {

    /**
     * Every object created here is tied to this document; the factory never switches documents.
     */
    private PdfDocument document;
    /**
     * Object numbers start at 1, because the counter is incremented before it is read; reset()
     * sets it back to 0.
     */
    private AtomicInteger objectCounter = new AtomicInteger();
    /**
     * Objects that got a number from addDirectObject or addIndirectObject are kept in these lists,
     * in the order they were added.
     */
    private List<PdfAnnotationKind> directObjects, indirectObjects;

    /**
     * Created on first use, so a factory that never makes a form field keeps it null; reset() does
     * not clear it.
     */
    private List<String> usedFieldNames;

    /**
     * @param document the document the created objects belong to
     */
    public PdfObjectFactory( PdfDocument document ) {
        this.document = document;
        reset();
    }

    /**
     * Create a new Dictionary.
     * 
     * @param direct if it is a direct object.
     * @return the Dictionary
     */
    public PdfDictionary newDictionary( boolean direct ) {
        // No number is assigned here; only objects passed to assignNumber, addDirectObject or
        // addIndirectObject get one.
        return new PdfDictionary( document, direct ? PdfAnnotationKind.Mode.DIRECT : PdfAnnotationKind.Mode.INDIRECT );
    }

    /**
     * Create a new ContentWriter.
     * 
     * @param dataStream if it is a DataStream.
     * @return the PdfContentWriter
     */
    public PdfContentWriter newContentWriter( boolean dataStream ) {
        // A data stream uses INDIRECT_FOOT mode; any other content writer uses plain INDIRECT.
        return new PdfContentWriter( document, dataStream ? PdfAnnotationKind.Mode.INDIRECT_FOOT : PdfAnnotationKind.Mode.INDIRECT );
    }

    /**
     * Each call uses the next counter value, so numbers are unique until reset(). Giving the same
     * object a number twice replaces its earlier number.
     */
    private void assignNumber( PdfAnnotationKind object ) {
        object.setNumber( objectCounter.incrementAndGet() );
    }

    /**
     * Create a new Reference
     * 
     * @param parent the parent of the page.
     * @return the reference
     */
    public PdfReference newReference( PdfPages parent ) {
        return new PdfReference( document, parent );
    }

    /**
     * Create a new info dictionary for document info parameters.
     * 
     * @param docSettings the metaData
     * @return the info Object
     */
    public PdfInfo newInfo( DocumentMetaData docSettings ) {
        // The info dictionary gets a number right away, so it takes the next free number at the
        // moment of this call.
        PdfInfo info = new PdfInfo( document, docSettings );
        assignNumber( info );
        return info;
    }

    /**
     * Create a new Encryption Object.
     * 
     * @param encryptionSettings the EncryptionSettings
     * @return the Encryption Object.
     */
    public PdfEncryption newEncryption( EncryptionSettings encryptionSettings ) {
        // Like the info object, the encryption object is numbered as soon as it is created.
        PdfEncryption encryption = new PdfEncryption( document, encryptionSettings );
        assignNumber( encryption );
        return encryption;
    }

    /**
     * @return the outline Object
     */
    public PdfOutlines newOutlines() {
        return new PdfOutlines( document );
    }

    /**
     * Create a new Pages Object.
     * 
     * @param image the ImageData
     * @return the new Pages Object
     */
    public PdfPages newPages( ImageData image ) {
        return new PdfPages( document, image );
    }

    /**
     * Create a new Submit ActionObject
     * 
     * @param flags the flags
     * @param url the url
     * @return the SubmitFormAction
     */
    public Action2 newSubmitAction( int flags, String url ) {
        return new SubmitFormAction( document, flags, url );
    }

    /**
     * @return the NamedDestinations
     */
    public PdfNamedDestinations newNamedDestinations() {
        return new PdfNamedDestinations( document );
    }

    /**
     * Create a new FormField
     * 
     * @param x the x-position
     * @param y the y-position
     * @param width the width
     * @param height the height.
     * @param adornment the adornment including the border and background
     * @param flags the type of the field
     * @param values the values
     * @param ts the TextStyle
     * @param parent the parent page
     * @param screenAnnotation the parameters the field is added to, can be null
     * @param name the name of the FormField
     * @return the new FormField Object.
     */
    public FormField newFormField( double x, double y, double width, double height, Adornment adornment, int flags, String[] values,
            TextStyle ts, PdfReference parent, AnnotationParams screenAnnotation, String name ) {
        // Names are compared with equals over a list, so each lookup costs time linear in the
        // number of names used.
        if( usedFieldNames == null ) {
            usedFieldNames = new ArrayList<String>();
        }
        // The first field with a given name keeps it. A later field with the same name is created
        // with a null name, so two fields never share a name. For example, "a", "a", "b" become
        // "a", null, "b".
        if( name != null ) {
            // a name that is already used is dropped
            if( usedFieldNames.contains( name ) ) {
                name = null;
            } else {
                usedFieldNames.add( name );
            }
        }
        Annotation annotation = null;
        FormField field = null;
        // flags selects the field kind: 0 text, 1 check box, 2 radio button, 3 push button, 4
        // combo box, 5 list box. Any other value throws, after the name has already been recorded
        // as used.
        switch( flags ) {
            case 0:
                field = annotation = new TextField( document, values, screenAnnotation, name );
                field.createAppearance( x, y, width, height, adornment, ts );
                break;
            case 1:
                field = annotation = new CheckBoxField( document, values, screenAnnotation, name );
                field.createAppearance( x, y, width, height, adornment, ts );
                break;
            case 2:
                field = annotation = new RadioButtonField( document, values, screenAnnotation, name );
                field.createAppearance( x, y, width, height, adornment, ts );
                break;
            case 4:
                field = annotation = new ComboBoxField( document, values, screenAnnotation, name );
                field.createAppearance( x, y, width, height, adornment, ts );
                break;
            case 5:
                field = annotation = new ListBoxField( document, values, screenAnnotation, name );
                field.createAppearance( x, y, width, height, adornment, ts );
                break;
            // The push button returns early, so the shared registration after the switch is
            // skipped. Its sub fields are added to the page one by one, and the button itself is
            // never added as an annotation.
            case 3:
                InteractiveMeasures pushButton = new InteractiveMeasures( document, values, screenAnnotation, name );
                // With null or empty values the button gets no sub fields, no appearance, and is
                // not added to screenAnnotation, but it is still returned.
                if( values != null && values.length != 0 ) {
                    // one sub field for each value
                    for( int i = 0; i < values.length; i++ ) {
                        // Each sub field receives the whole values array, not just values[i]; the
                        // loop only sets how many sub fields are made.
                        annotation = new Annotation( document, values, FormField.Type.SUBFIELD, null, 0, pushButton );
                        pushButton.addChild( annotation );
                        parent.addAnnotation( annotation );
                    }
                    pushButton.createAppearance( x, y, width, height, adornment, ts );
                    if( screenAnnotation != null ) {
                        screenAnnotation.addField( pushButton );
                    }
                }
                return pushButton;
            default:
                throw new IllegalArgumentException( "Unknown type of field" + flags );
        }
        // Registration comes after createAppearance, so the field is complete before it is added
        // to the parameters and the page.
        if( field != null && screenAnnotation != null ) {
            screenAnnotation.addField( field );
        }
        if( annotation != null ) {
            // parent must not be null for field kinds 0 to 5, and for kind 3 whenever values is
            // not empty.
            parent.addAnnotation( annotation );
        }
        return field;
    }

    /**
     * Create a new AppearanceDictionary
     * 
     * @param value the value
     * @param flags not used
     * @param state the state
     * @return the new AppearanceDictionary
     */
    public AppearanceDictionary newAppearanceDictionary( String value, int flags, String state ) {
        return new AppearanceDictionary( document, value, state );
    }

    /**
     * Create a new WidgetAnnotation
     * 
     * @param x the x-position
     * @param y the y-position
     * @param width the width
     * @param height the height
     * @param adornment the adornment including the border and the background
     * @param style the TextStyle
     * @return the WidgetAnnotation
     */
    public PdfAnnotationWidget newWidgetAnnotation( double x, double y, double width, double height, Adornment adornment, TextStyle style ) {
        // The widget takes corner coordinates: x1 = x + width and y1 = y + height. For example,
        // x=10 and width=5 give x1=15.
        return new WidgetAppearance( document, x, y, x + width, y + height, adornment, style, 4 );
    }

    /**
     * Creates a new AppearanceStream
     * 
     * @param type the type
     * @param width the width
     * @param height the height
     * @param adornment the adornment
     * @param ts the TextStyle
     * @return the new AppearanceStream Object.
     */
    public AppearanceStream newAppearanceStream( String type, double width, double height, Adornment adornment, TextStyle ts ) {
        return new AppearanceStream( document, type, width, height, adornment, ts );
    }

    /**
     * Create a new StructureElement
     * 
     * @param parent the parent element
     * @param type the kind of the element
     * @param page the page
     * @return the new StructureElement.
     */
    public StructureElement newStructureElement( StructureElement parent, StructureTree.Kind type, PdfReference page ) {
        return new ParentedStructureElement( document, parent, type, page );
    }

    /**
     * @return the StructureTree
     */
    public StructureTree newStructureTree() {
        return new StructureTree( document );
    }

    /**
     * @return the RoleMap
     */
    public StructureRoleMap newStructureRoleMap() {
        return new StructureRoleMap( document );
    }

    /**
     * @param pageIndex the index
     * @return the Mcr Object
     */
    public StructureMcr newStructureMcr( int pageIndex ) {
        return new StructureMcr( pageIndex );
    }

    /**
     * Add a new DirectObject
     * 
     * @param kind the object
     */
    public void addDirectObject( PdfAnnotationKind kind ) {
        // The object is numbered when it is added, so its number shows the order in which it was
        // added.
        assignNumber( kind );
        directObjects.add( kind );
    }

    /**
     * Add a new IndirectObject
     * 
     * @param kind the object
     */
    public void addIndirectObject( PdfAnnotationKind kind ) {
        assignNumber( kind );
        indirectObjects.add( kind );
    }

    /**
     * Getter for objectCounter.
     * 
     * @return the objectCounter
     */
    public AtomicInteger getObjectCounter() {
        // The live counter is returned, so a caller that changes it also changes the numbers given
        // out later.
        return objectCounter;
    }

    /**
     * Getter for directObjects
     * 
     * @return the direct Objects
     */
    public List<PdfAnnotationKind> getDirectObjects() {
        // The internal list is returned, not a copy. reset() replaces the list, so a reference
        // taken earlier becomes stale.
        return directObjects;
    }

    /**
     * Getter for indirectObjects
     * 
     * @return the indirect Objects
     */
    public List<PdfAnnotationKind> getIndirectObjects() {
        return indirectObjects;
    }

    /**
     * Resets the object counter and the object lists.
     */
    public void reset() {
        objectCounter.set( 0 );
        // New lists are created instead of clearing the old ones, so lists handed out earlier keep
        // their contents.
        directObjects = new ArrayList<PdfAnnotationKind>( 20 );
        indirectObjects = new ArrayList<PdfAnnotationKind>( 20 );
    }

}
