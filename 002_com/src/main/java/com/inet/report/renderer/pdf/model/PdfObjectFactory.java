/*
 * Creates the PDF model objects of one PdfDocument and owns the numbering of indirect objects. The
 * PdfObject constructor calls addIndirect or addFoot for INDIRECT and INDIRECT_FOOT objects; these
 * take the next number from a shared counter and file the object into one of two lists. createInfo
 * and createPage instead number their objects by calling assignObjectNumber themselves, while the
 * other create methods only construct objects with the document. createFormField also remembers
 * field names, so a repeated name is dropped, and places the new widgets on the given page.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.renderer.doc.BorderStyle;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.interactive.AnnotationFlags;
import com.inet.report.renderer.pdf.interactive.AppearanceDict;
import com.inet.report.renderer.pdf.interactive.CheckBox2;
import com.inet.report.renderer.pdf.interactive.ComboBox;
import com.inet.report.renderer.pdf.interactive.FieldGroup;
import com.inet.report.renderer.pdf.interactive.FormField;
import com.inet.report.renderer.pdf.interactive.FormWidget;
import com.inet.report.renderer.pdf.interactive.ListBox;
import com.inet.report.renderer.pdf.interactive.PushButton2;
import com.inet.report.renderer.pdf.interactive.RadioButtons;
import com.inet.report.renderer.pdf.interactive.SubmitForm;
import com.inet.report.renderer.pdf.interactive.TextField2;
import com.inet.report.renderer.pdf.interactive.WidgetAnnotation;
import com.inet.report.renderer.pdf.model.structure.StructureChild;
import com.inet.report.renderer.pdf.model.structure.StructureLevel;
import com.inet.report.renderer.pdf.model.structure.StructureNode;
import com.inet.report.renderer.pdf.model.structure.StructurePages;
import com.inet.report.renderer.pdf.model.structure.StructureTree;
import com.inet.report.renderer.pdf.sec.SecuritySettings;
import com.inet.report.layout.TextAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PdfObjectFactory
{

    /**
     * Numbers start at 1 because incrementAndGet runs before the value is used, leaving object 0
     * for the free entry at the head of the cross-reference table.
     */
    private AtomicInteger objectCounter = new AtomicInteger();

    /**
     * Objects numbered through addIndirect, in the order they were numbered.
     */
    private List<PdfObject> indirectObjects;

    /**
     * Objects numbered through addFoot; createStream sends a stream requested as direct here,
     * because PDF streams must be indirect objects.
     */
    private List<PdfObject> footObjects;

    private PdfDocument document;

    /**
     * Created on the first createFormField call; reset leaves it untouched, so names stay taken
     * across resets.
     */
    private List<String> fieldNames;

    public PdfObjectFactory( PdfDocument document )
    {
        this.document = document;
        // reset also creates both lists, so it has to run before any object can register through
        // addIndirect or addFoot.
        reset();
    }

    public PdfDictionary createDictionary( boolean direct )
    {
        // A direct dictionary gets no number and is written inline by writeTo; an indirect one is
        // numbered and listed during its construction.
        return new PdfDictionary( document, direct ? PdfObject.WriteMode.DIRECT : PdfObject.WriteMode.INDIRECT );
    }

    public ContentStream createStream( boolean direct )
    {
        return new ContentStream( document, direct ? PdfObject.WriteMode.INDIRECT_FOOT : PdfObject.WriteMode.INDIRECT );
    }

    /**
     * setObjectNumber also caches reference bytes such as "5 0 R ", after which PdfObject.writeTo
     * emits the reference instead of the body.
     */
    private void assignObjectNumber( PdfObject obj )
    {
        obj.setObjectNumber( objectCounter.incrementAndGet() );
    }

    public PdfPage createNamedDestination( PdfPageTree parent )
    {
        PdfPage page = new PdfPage( document, parent );
        return page;
    }

    public DocumentInfo createInfo( DocumentMetaData template )
    {
        DocumentInfo info = new DocumentInfo( document, template );
        // DocumentInfo is built in DIRECT mode, so its constructor registers nothing; numbering it
        // here gives it reference bytes without adding it to either list.
        assignObjectNumber( info );
        return info;
    }

    public PdfEncryption createPage( SecuritySettings securitySettings )
    {
        PdfEncryption encryption = new PdfEncryption( document, securitySettings );
        assignObjectNumber( encryption );
        return encryption;
    }

    public PdfDocumentFile createTrailer()
    {
        PdfDocumentFile trailer = new PdfDocumentFile( document );
        return trailer;
    }

    public PdfPageTree createArray( int pageCount, int rootReference )
    {
        PdfPageTree root = new PdfPageTree( document, pageCount, rootReference );
        return root;
    }

    /**
     * Called from the PdfObject constructor, so the object is numbered and listed before its
     * subclass fields are initialized.
     */
    public void addIndirect( PdfObject obj )
    {
        assignObjectNumber( obj );
        indirectObjects.add( obj );
    }

    public void addFoot( PdfObject obj )
    {
        assignObjectNumber( obj );
        footObjects.add( obj );
    }

    public AtomicInteger getObjectCounter()
    {
        return objectCounter;
    }

    public List<PdfObject> getIndirectObjects()
    {
        return indirectObjects;
    }

    public List<PdfObject> getFootObjects()
    {
        return footObjects;
    }

    /**
     * The next number handed out is 1 again and both lists start empty; objects numbered earlier
     * keep their old numbers and reference bytes.
     */
    public void reset()
    {
        objectCounter.set( 0 );
        indirectObjects = new ArrayList<>( 20 );
        footObjects = new ArrayList<>( 20 );
    }

    public AnnotationFlags createLinkAnnotation( int rectangleSize, String linkTarget )
    {
        return new SubmitForm( document, rectangleSize, linkTarget );
    }

    public AcroForm createCatalog()
    {
        return new AcroForm( document );
    }

    public FormField createFormField( double x, double y, double width, double height, BorderStyle border, int fieldFlags, String[] options,
                                      TextAttributes txtAttr, PdfPage page, FieldGroup columnFormField, String fieldName )
    {
        if( fieldNames == null )
        {
            fieldNames = new ArrayList<String>();
        }
        // A name that was already used becomes null, so a second field named "Total" is created
        // without a name while the first keeps it.
        if( fieldName != null )
        {
            if( fieldNames.contains( fieldName ) )
            {
                fieldName = null;
            }
            else
            {
                fieldNames.add( fieldName );
            }
        }
        FormWidget widget = null;
        FormField field = null;
        // fieldFlags selects the field type: 0 text, 1 push button, 2 check box, 3 radio group, 4
        // list box, 5 combo box; any other value throws.
        switch( fieldFlags )
        {
            case 0:
                field = widget = new TextField2( document, options, columnFormField, fieldName );
                field.layoutWidget( x, y, width, height, border, txtAttr );
                break;
            case 1:
                field = widget = new PushButton2( document, options, columnFormField, fieldName );
                field.layoutWidget( x, y, width, height, border, txtAttr );
                break;
            case 2:
                field = widget = new CheckBox2( document, options, columnFormField, fieldName );
                field.layoutWidget( x, y, width, height, border, txtAttr );
                break;
            case 3:
                // The radio group gets one FormWidget kid per option, and each kid, not the group,
                // is added to the page's annotations.
                field = new RadioButtons( document, options, columnFormField, fieldName );
                if( options != null && options.length != 0 )
                {
                    for( int i = 0; i < options.length; i++ )
                    {
                        FormWidget kid = new FormWidget( document, options, FormField.FieldType.SUBFIELD, null, 0, (RadioButtons)field );
                        ( (RadioButtons)field ).addField( kid );
                        page.addAnnotation( kid );
                    }
                    field.layoutWidget( x, y, width, height, border, txtAttr );
                    if( columnFormField != null )
                    {
                        columnFormField.addField( field );
                    }
                }
                // Returns early and skips the shared code below; with null or empty options the
                // group is neither laid out nor added to columnFormField.
                return field;
            case 4:
                field = widget = new ListBox( document, options, columnFormField, fieldName );
                field.layoutWidget( x, y, width, height, border, txtAttr );
                break;
            case 5:
                field = widget = new ComboBox( document, options, columnFormField, fieldName );
                field.layoutWidget( x, y, width, height, border, txtAttr );
                break;
            default:
                throw new IllegalArgumentException( "Unknown type of field" + fieldFlags );
        }
        // Adds the field to its column group and its widget to the page's annotations.
        if( field != null && columnFormField != null )
        {
            columnFormField.addField( field );
        }
        if( widget != null )
        {
            page.addAnnotation( widget );
        }
        return field;
    }

    public AppearanceDict createTextAnnotation( String title, int openState, String content )
    {
        return new AppearanceDict( document, title, content );
    }

    public PdfAnnotation2 createRectAnnotation( double endX, double endY, double startX, double startY, BorderStyle border, TextAttributes txtAttr )
    {
        // The first corner is (endX, endY) and the second adds startX and startY to it, so endX 10
        // and startX 5 give x from 10 to 15.
        return new WidgetAnnotation( document, endX, endY, endX + startX, endY + startY, border, txtAttr, 4 );
    }

    public NoteAnnotation createNoteAnnotation( String title, double width, double height, BorderStyle border, TextAttributes txtAttr )
    {
        return new NoteAnnotation( document, title, width, height, border, txtAttr );
    }

    public StructureNode createStructureChild( StructureNode parent, StructureTree.ElementType elementId, PdfPage page )
    {
        return new StructureChild( document, parent, elementId, page );
    }

    public StructureTree createOutlines()
    {
        return new StructureTree( document );
    }

    public StructurePages createPages()
    {
        return new StructurePages( document );
    }

    public StructureLevel createStructureElement( int level )
    {
        return new StructureLevel( level );
    }

}
