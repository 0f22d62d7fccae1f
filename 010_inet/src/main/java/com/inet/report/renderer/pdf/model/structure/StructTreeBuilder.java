package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.layout.LayoutElement;
import com.inet.report.renderer.pdf.interactive.FormField2;
import com.inet.report.renderer.pdf.interactive.FormField2.FieldType;
import com.inet.report.renderer.pdf.interactive.InteractiveContext;
import com.inet.report.renderer.pdf.model.ImageObject;
import com.inet.report.renderer.pdf.model.LinkAnnotation;
import com.inet.report.renderer.pdf.model.PdfDocument;
import com.inet.report.renderer.pdf.model.PdfPage;
import com.inet.report.renderer.pdf.model.structure.StructTreeRoot.Role;
import com.inet.shared.utils.MemoryStream;

import java.util.Stack;

/**
 * Builder for a structure tree.
 * 
 */
public class StructTreeBuilder
{
    /**
     * Builder keeps the current element plus a stack of its ancestors; every begin must be matched
     * by exactly one end, or later elements attach to the wrong parent and an extra end fails with
     * an empty stack.
     */
    private StructTreeRoot root;

    private PdfDocument document;

    private StructElement current;

    private InteractiveContext radioGroup;

    private Stack<StructElement> stack;

    private ParentTree parentTree;

    private PdfPage page;

    private StructElement pendingLink;

    /**
     * Creates a new structure tree builder.
     * 
     * @param document The document to be builded.
     */
    public StructTreeBuilder( PdfDocument document )
    {
        this.document = document;

        parentTree = document.getObjectFactory().getParentTree();
        root = document.getObjectFactory().getStructTreeRoot();
        root.setParentTree( parentTree );

        current = root;
        stack = new Stack<StructElement>();
    }

    /**
     * Starts the structure elements of a new page.
     * 
     * @param page The PdfPage.
     */
    public void beginPage( PdfPage page )
    {
        // Forces a fresh page array on the next marked content, so MCIDs restart at 0 for each
        // page.
        parentTree.resetArray();
        this.page = page;
        page.enableTabs();
    }

    /**
     * Create an element for a new section.
     */
    public void beginSection()
    {
        beginElement( Role.SECT );
    }

    /**
     * Close an element for a section.
     */
    public void endSection()
    {
        endElement();
    }

    /**
     * Create an element of the role SUBR.
     */
    public void beginSubroutine()
    {
        beginElement( Role.SUBR );
    }

    /**
     * Create an element for a paragraph.
     * 
     * @param stream The stream where the pdf elements are written to.
     */
    public void beginParagraph( MemoryStream stream )
    {
        beginElement( Role.PARA );
        writeMarkedStart( Role.PARA, stream );
    }

    /**
     * Close an element for a paragraph.
     * 
     * @param stream The stream where the pdf elements are written to.
     */
    public void endParagraph( MemoryStream stream )
    {
        writeMarkedEnd( stream );
        endElement();
    }

    /**
     * Create an element for a graphics object.
     * 
     * @param stream The stream where the pdf elements are written to.
     */
    public void beginGraphics( MemoryStream stream )
    {
        beginElement( Role.GRAPHICS );
        // The marked content tag is P while the structure element has the GRAPHICS role.
        writeMarkedStart( Role.PARA, stream );
    }

    /**
     * Close an element for a graphics object.
     * 
     * @param stream The stream where the pdf elements are written to.
     */
    public void endGraphics( MemoryStream stream )
    {
        writeMarkedEnd( stream );
        endElement();
    }

    /**
     * Create the elements for a link.
     * 
     * @param link The link.
     */
    public void addLink( LinkAnnotation link )
    {

        // Leaves a Div open around the link: only the inner LINK element is closed here, the outer
        // one stays current until endPendingLink.
        beginElement( Role.LINKED_CONTENT );

        beginElement( Role.LINK );

        // Parent tree key is taken before the reference is added; the link annotation stores that
        // key as its StructParent.
        ElementRef elementRef = parentTree.addElementRef( current );
        ObjectReference objectRef = new ObjectReference( link.getReference(), page );
        current.addKid( objectRef );

        // The link's StructParent key must match the ElementRef index, otherwise the annotation
        // does not resolve to its element.
        link.setStructParent( elementRef.getIndex() );

        endElement();

        pendingLink = current;
    }

    /**
     * Create an element for radio button group.
     * 
     * @param field The radio button.
     */
    public void beginRadioGroup( FormField2 field )
    {
        FieldType type = field.getFieldType();
        switch ( type )
        {
            case RADIOBUTTONS:
                // Remembered so that later SUBFIELD fields can be attached as radio buttons;
                // cleared again in endRadioGroup.
                radioGroup = (InteractiveContext)field;
                beginElement( Role.RADIO_BTN_GROUP );
                break;
            default:
        }
    }

    /**
     * Close the element for a radio button group.
     * 
     * @param field The radio button.
     */
    public void endRadioGroup( FormField2 field )
    {
        FieldType type = field.getFieldType();
        switch ( type )
        {
            case RADIOBUTTONS:
                radioGroup = null;
                endElement();
                break;
            default:
        }
    }

    /**
     * Creates an element for a form field.
     * 
     * @param field The form field.
     */
    public void addField( FormField2 field )
    {
        FieldType type = field.getFieldType();
        switch ( type )
        {
            case RADIOBUTTONS:
                // Radio groups must go through beginRadioGroup and endRadioGroup, not addField.
                throw new IllegalArgumentException( " invalid type of annotation field: RadioButtons" );
            case CHECKBOX:
                addCheckBoxField( field );
                break;
            case TEXT:
                addTextField( field );
                break;
            case LIST:
                addListField( field );
                break;
            case COMBOBOX:
                addComboField( field );
                break;
            case BUTTON:
                addButtonField( field );
                break;
            case SUBFIELD:
                // A subfield is accepted only inside an open radio group.
                if ( radioGroup != null )
                {
                    addSubField( field );
                }
                else
                {
                    throw new IllegalArgumentException( " invalid type of sub field: group field is not defined" );
                }
                break;
            default:
        }
    }

    private void addSubField( FormField2 field )
    {
        FieldType type = radioGroup.getFieldType();
        switch ( type )
        {
            case RADIOBUTTONS:
                addRadioButtonField( field );
                break;
            default:
        }
    }

    /**
     * Opens two elements but closes only the inner FORM one; the CHECK_BOX element stays open
     * until endField.
     */
    private void addCheckBoxField( FormField2 field )
    {

        beginElement( Role.CHECK_BOX );

        beginElement( Role.FORM );

        ElementRef elementRef = parentTree.addElementRef( current );
        ObjectReference objectRef = new ObjectReference( field.getReference(), page );
        current.addKid( objectRef );

        field.setStructParent( elementRef.getIndex() );

        endElement();
    }

    /**
     * Opens and closes its element here, so endField has no TEXT case.
     */
    private void addTextField( FormField2 field )
    {

        beginElement( Role.TEXT_BOX );

        ElementRef elementRef = parentTree.addElementRef( current );
        ObjectReference objectRef = new ObjectReference( field.getReference(), page );
        current.addKid( objectRef );

        field.setStructParent( elementRef.getIndex() );

        endElement();
    }

    /**
     * This and the following field methods leave their element open; the matching endField or
     * closeElement must pop it.
     */
    private void addListField( FormField2 field )
    {

        beginElement( Role.LIST );

        ElementRef elementRef = parentTree.addElementRef( current );

        ObjectReference objectRef = new ObjectReference( field.getReference(), page );
        current.addKid( objectRef );

        field.setStructParent( elementRef.getIndex() );

    }

    private void addComboField( FormField2 field )
    {

        beginElement( Role.COMBO_BOX );

        ElementRef elementRef = parentTree.addElementRef( current );

        ObjectReference objectRef = new ObjectReference( field.getReference(), page );
        current.addKid( objectRef );

        field.setStructParent( elementRef.getIndex() );

    }

    /**
     * Creates an element for a signature field.
     * 
     * @param field The signature field.
     */
    public void addSignatureField( FormField2 field )
    {

        beginElement( Role.SIGNATURE );

        ElementRef elementRef = parentTree.addElementRef( current );

        ObjectReference objectRef = new ObjectReference( field.getReference(), page );
        current.addKid( objectRef );

        field.setStructParent( elementRef.getIndex() );

    }

    private void addButtonField( FormField2 field )
    {

        beginElement( Role.BUTTON );

        ElementRef elementRef = parentTree.addElementRef( current );

        ObjectReference objectRef = new ObjectReference( field.getReference(), page );
        current.addKid( objectRef );

        field.setStructParent( elementRef.getIndex() );

    }

    private void addRadioButtonField( FormField2 field )
    {

        beginElement( Role.RADIO_BTN );

        ElementRef elementRef = parentTree.addElementRef( current );

        ObjectReference objectRef = new ObjectReference( field.getReference(), page );
        current.addKid( objectRef );

        field.setStructParent( elementRef.getIndex() );

    }

    /**
     * Close the element for a form field.
     * 
     * @param field The form field.
     */
    public void endField( FormField2 field )
    {
        // Only types whose add method left an element open are popped here; TEXT and RADIOBUTTONS
        // fall through with no change.
        FieldType type = field.getFieldType();
        switch ( type )
        {
            case CHECKBOX:
                endElement();
                break;
            case LIST:
                endElement();
                break;
            case COMBOBOX:
                endElement();
                break;
            case BUTTON:
                endElement();
                break;
            case SUBFIELD:
                endElement();
                break;
            default:
        }
    }

    /**
     * The new element is made a kid of the current one before becoming current.
     */
    private void beginElement( Role role )
    {
        stack.push( current );
        current = document.getObjectFactory().createStructElement( current, role, page );
    }

    private void endElement()
    {
        // Throws EmptyStackException when ends outnumber begins.
        current = stack.pop();
    }

    private void writeMarkedStart( Role role , MemoryStream stream )
    {
        // Append marked content to the graphics stream
        PageStructArray array = parentTree.getArrayForPage( page );
        // The array size before adding is the next free MCID, for example the third marked
        // sequence on a page gets MCID 2.
        int size = array.size();

        stream.write( (byte)'/' );
        stream.writeASCII( role.toString() );
        stream.writeASCII( " <</MCID " );
        stream.writeIntAsString( size );
        stream.writeASCII( ">> BDC" );
        stream.write( (byte)'\n' );

        // The same MCID is stored as a kid so the element points to its content, and the element
        // is added to the page array so the content points back.
        IntValue intValue = document.getObjectFactory().createIntValue( size );

        // Add the marked content id of the current element and register the element in the page array
        current.addKid( intValue );
        array.add( current );
    }

    private void writeMarkedEnd( MemoryStream stream )
    {
        stream.write( (byte)'\n' );
        stream.writeASCII( "EMC" );
        stream.write( (byte)'\n' );
    }

    /**
     * @return The root of the structure tree.
     */
    public StructTreeRoot getRoot()
    {
        return root;
    }

    /**
     * Create an element for a image.
     * 
     * @param stream The stream where the pdf elements are written to.
     * @param image The image.
     * @param imageAlt A alternative text for the image.
     * @param imageText The text of the image if it is a text.
     */
    public void addImage( MemoryStream stream , ImageObject image , String imageAlt , String imageText )
    {
        beginElement( Role.IMAGE );
        // Whitespace-only text is ignored; trimmed text becomes the image's ActualText and Alt.
        if ( imageText != null && imageText.trim().length() != 0 )
        {
            String value = imageText.trim();
            if ( value.length() != 0 )
            {
                current.setText( value );
            }
        }
        writeMarkedStart( Role.IMAGE, stream );
    }

    /**
     * Close the element for an image.
     * 
     * @param stream The stream where the pdf elements are written to.
     */
    public void endImage( MemoryStream stream )
    {
        // Pops before EMC, unlike the other end methods, which write EMC first.
        endElement();
        writeMarkedEnd( stream );
    }

    /**
     * Close the element for a link.
     */
    public void endPendingLink()
    {
        // Does nothing if no link is pending, so calling it twice is harmless.
        if ( pendingLink != null )
        {
            endElement();
            pendingLink = null;
        }
    }

    /**
     * Create an element for a caption.
     * 
     * @param current The element for the caption.
     * @param stream The stream where the pdf elements are written to.
     */
    public void beginCaption( LayoutElement current , MemoryStream stream )
    {
        beginElement( Role.CAPTION );
        writeMarkedStart( Role.CAPTION, stream );
    }

    /**
     * Close the element for a caption.
     * 
     * @param stream The stream where the pdf elements are written to.
     */
    public void endCaption( MemoryStream stream )
    {
        writeMarkedEnd( stream );
        endElement();
    }

    /**
     * Close the element.
     */
    public void closeElement()
    {
        endElement();
    }
}
