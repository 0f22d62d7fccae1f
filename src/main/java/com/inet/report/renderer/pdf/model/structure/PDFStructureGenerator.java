/*
 * Builds the tagged-PDF structure tree while pages are rendered, keeping a current container and a
 * stack of the containers above it. Each start call pushes the current container and makes a new
 * child element of a given role current; the matching end call pops back, so starts and ends must
 * nest exactly. Text boxes, graphics, inline images and captions also write BDC/EMC operators into
 * the content stream and register their element in the page's collector under the next MCID.
 * Annotations, links and form fields instead get their own parent-tree entry, whose index is
 * handed to the object. startPage precedes each page's content so MCIDs restart at 0.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.layout.Chunk;
import com.inet.report.renderer.pdf.interactive.PDFField;
import com.inet.report.renderer.pdf.interactive.PDFGroupField;
import com.inet.report.renderer.pdf.model.PDFContext;
import com.inet.report.renderer.pdf.model.PDFHyperlink;
import com.inet.report.renderer.pdf.model.PDFImage;
import com.inet.report.renderer.pdf.model.PDFPage;
import com.inet.report.util.MemoryStream;

import java.util.Stack;

public class PDFStructureGenerator {

    /**
     * Supplies the object factory for the tree, the elements and the marked-content items.
     */
    private PDFContext context;

    /**
     * ParentTree contains PDF objects as ItemParentCollector, ObjParent
     */
    private ParentTree parentTree;

    /**
     * Root StructElem
     */
    private StructTreeRoot root;

    /**
     * Node that new elements and content items attach to; it starts as the root.
     */
    private NodeContainer currentContainer;

    /**
     * Page recorded in new elements and object references; null until the first startPage.
     */
    private PDFPage currentPage;

    /**
     * the open link container, closed by closeLinkContainer()
     */
    private NodeContainer linkContainer;

    /**
     * the current group field, e.g. radio buttons
     */
    private PDFGroupField currentGroupField;

    /**
     * Containers to return to; each start pushes and each end pops, so one end too many throws
     * EmptyStackException.
     */
    private Stack<NodeContainer> stack;

    /**
     * add Marked content to structure
     */
    public final static boolean WRITE_IMAGE_AS_MCID = true;

    public PDFStructureGenerator( PDFContext context ) {
        this.context = context;
        parentTree = context.getObjectFactory().createParentTree();
        root = context.getObjectFactory().createStructTreeRoot();
        // The root keeps the parent tree so it can write its /ParentTree reference.
        root.setParentTree( parentTree );
        currentContainer = root;
        stack = new Stack<>();
    }

    /**
     *   new structures for new page
     *
     * @param currentPage page
     */
    public void startPage( PDFPage currentPage ) {

        // Dropping the collector makes the first marked content on this page create a new one,
        // restarting MCIDs at 0 and giving the page its own parent-tree index.
        parentTree.clearPageItemCollector();

        this.currentPage = currentPage;
        currentPage.setTabSequence();
    }

    public void startSection() {
        startNodeContainer( StructTreeRoot.RoleMap.SECT );
    }

    public void endSection() {
        endNodeContainer();
    }

    public void startSubreport() {
        startNodeContainer( StructTreeRoot.RoleMap.SUBR );
    }

    /**
     * Insert TextBox in structure
     */
    public void startTextBox( MemoryStream stream ) {
        // The element is created before the marked content so the MCID item is added to it and not
        // to the enclosing node.
        startNodeContainer( StructTreeRoot.RoleMap.PARA );
        startMarkedContent( StructTreeRoot.RoleMap.PARA, stream );
    }

    /**
     * close TextBox in structure
     */
    public void endTextBox( MemoryStream stream ) {
        // EMC is written before popping, the reverse of the start order.
        endMarkedContent( stream );
        endNodeContainer();
    }

    /**
     * open Graphics in structure
     */
    public void startGraphics( MemoryStream stream ) {
        startNodeContainer( StructTreeRoot.RoleMap.GRAPHICS );
        startMarkedContent( StructTreeRoot.RoleMap.PARA, stream );
    }

    /**
     * close Graphics in structure
     */
    public void endGraphics( MemoryStream stream ) {
        endMarkedContent( stream );
        endNodeContainer();
    }

    /**
     * Tags an image as a referenced object: an IMAGE element gets an object-reference child, and
     * the image receives the element's parent-tree index. The element is closed before returning,
     * so no end call follows.
     */
    public void includeImageObjectNode( MemoryStream stream, PDFImage image, String name, String alternate ) {

        startNodeContainer( StructTreeRoot.RoleMap.IMAGE );

        // The entry is created after the element is pushed, so it points to the IMAGE element
        // rather than to its parent.
        final ObjParent objParent = parentTree.addObjRef( currentContainer );
        ObjectContentItem contentItem = new ObjectContentItem( image.getObjectID(), currentPage );
        currentContainer.addChild( contentItem );
        image.setStructParentIndex( objParent.getParentIndex() );

        // Blank or whitespace-only text sets no alternate text; e.g. "  Logo " is stored as
        // "Logo".
        if( alternate != null && alternate.trim().length() != 0 ) {
            String trimText = alternate.trim();
            if( trimText.length() != 0 )
                currentContainer.setAlternateText( trimText );
        } 
        endNodeContainer();
    }

    /**
     * Opens a LINKED_CONTENT container and a LINK element inside it that holds the annotation
     * reference. Popping LINK leaves LINKED_CONTENT current, so the following link content lands
     * beside LINK until closeLinkContainer.
     */
    public void startLinkNode( PDFHyperlink hyperlink ) {
        startNodeContainer( StructTreeRoot.RoleMap.LINKED_CONTENT );
        startNodeContainer( StructTreeRoot.RoleMap.LINK );

        final ObjParent objParent = parentTree.addObjRef( currentContainer );
        ObjectContentItem contentItem = new ObjectContentItem( hyperlink.getObjectID(), currentPage );
        currentContainer.addChild( contentItem );
        hyperlink.setStructParentIndex( objParent.getParentIndex() );

        endNodeContainer();

        // A non-null value tells closeLinkContainer that one pop is still owed.
        linkContainer = currentContainer;
    }

    /**
     * Only radio button groups open a container; other field types leave the structure as it is.
     * The group is remembered so that SUBFIELD fields are accepted.
     */
    public void startGroupField( PDFField field ) {
        PDFField.FieldType type = field.getFieldType();
        switch( type ) {
            case RADIOBUTTONS:
                currentGroupField = (PDFGroupField)field;
                startNodeContainer( StructTreeRoot.RoleMap.RADIO_BTN_GROUP );
                break;
        }
    }

    public void finishGroupField( PDFField field ) {
        PDFField.FieldType type = field.getFieldType();
        switch( type ) {
            case RADIOBUTTONS:
                // Clearing the group makes startFormField reject later SUBFIELD fields until a new
                // group starts.
                currentGroupField = null;
                endNodeContainer();
                break;
        }
    }

    /**
     * TEXT fields close their element at once, so finishFormField does nothing for them; checkbox,
     * list, combo box, button and sub field each leave exactly one container open for
     * finishFormField to pop. Radio button groups must go through startGroupField instead.
     */
    public void startFormField( PDFField field ) {
        PDFField.FieldType type = field.getFieldType();
        switch( type ) {
            case RADIOBUTTONS:
                throw new IllegalArgumentException( " invalid type of annotation field: RadioButtons" );
            case CHECKBOX:
                startCheckBox( field );
                break;
            case TEXT:
                startTextBox( field );
                break;
            case LIST:
                startListBox( field );
                break;
            case COMBOBOX:
                startComboBox( field );
                break;
            case BUTTON:
                startButton( field );
                break;
            case SUBFIELD:
                if( currentGroupField == null ) {
                    throw new IllegalArgumentException( " invalid type of sub field: group field is not defined" );
                }
                startSubField( field );
                break;
        }
    }

    private void startSubField( PDFField field ) {

        // The element type is chosen from the open group's type, not from the sub field's.
        PDFField.FieldType type = currentGroupField.getFieldType();
        switch( type ) {
            case RADIOBUTTONS:
                startRadioButtonSubField( field );
                break;
        }
    }

    private void startCheckBox( PDFField field ) {

        // FORM is nested inside CHECK_BOX and receives the widget reference; popping FORM leaves
        // CHECK_BOX open for finishFormField.
        startNodeContainer( StructTreeRoot.RoleMap.CHECK_BOX );
        startNodeContainer( StructTreeRoot.RoleMap.FORM );
        // Each form element links its widget in the same way: a parent-tree entry pointing at the
        // element, an object-reference child naming the widget and the current page, and the entry
        // index stored on the field; e.g. with entries 0 to 4 already present, the field gets
        // index 5.
        ObjParent objParent = parentTree.addObjRef( currentContainer );
        ObjectContentItem contentItem = new ObjectContentItem( field.getObjectID(), currentPage );
        currentContainer.addChild( contentItem );
        field.setStructParentIndex( objParent.getParentIndex() );
        endNodeContainer();
    }

    private void startTextBox( PDFField field ) {

        startNodeContainer( StructTreeRoot.RoleMap.TEXT_BOX );
        ObjParent objParent = parentTree.addObjRef( currentContainer );
        ObjectContentItem contentItem = new ObjectContentItem( field.getObjectID(), currentPage );
        currentContainer.addChild( contentItem );
        field.setStructParentIndex( objParent.getParentIndex() );
        // Closing here is why finishFormField has no TEXT case.
        endNodeContainer();
    }

    private void startListBox( PDFField field ) {

        startNodeContainer( StructTreeRoot.RoleMap.LIST );
        ObjParent objParent = parentTree.addObjRef( currentContainer );
        ObjectContentItem contentItem = new ObjectContentItem( field.getObjectID(), currentPage );
        currentContainer.addChild( contentItem );
        // The LIST element stays open; finishFormField pops it.
        field.setStructParentIndex( objParent.getParentIndex() );
    }

    private void startComboBox( PDFField field ) {

        startNodeContainer( StructTreeRoot.RoleMap.COMBO_BOX );
        ObjParent objParent = parentTree.addObjRef( currentContainer );
        ObjectContentItem contentItem = new ObjectContentItem( field.getObjectID(), currentPage );
        currentContainer.addChild( contentItem );
        field.setStructParentIndex( objParent.getParentIndex() );
    }

    /**
     * Insert a signature field in structure; closed by endSignatureField()
     *
     * @param field the signature field
     */
    public void startSignatureField( PDFField field ) {

        // Stays open until endSignatureField pops it.
        startNodeContainer( StructTreeRoot.RoleMap.SIGNATURE );
        ObjParent objParent = parentTree.addObjRef( currentContainer );
        ObjectContentItem contentItem = new ObjectContentItem( field.getObjectID(), currentPage );
        currentContainer.addChild( contentItem );
        field.setStructParentIndex( objParent.getParentIndex() );
    }

    private void startButton( PDFField field ) {

        startNodeContainer( StructTreeRoot.RoleMap.BUTTON );
        ObjParent objParent = parentTree.addObjRef( currentContainer );
        ObjectContentItem contentItem = new ObjectContentItem( field.getObjectID(), currentPage );
        currentContainer.addChild( contentItem );
        field.setStructParentIndex( objParent.getParentIndex() );
    }

    private void startRadioButtonSubField( PDFField field ) {

        startNodeContainer( StructTreeRoot.RoleMap.RADIO_BTN );
        ObjParent objParent = parentTree.addObjRef( currentContainer );
        ObjectContentItem contentItem = new ObjectContentItem( field.getObjectID(), currentPage );
        currentContainer.addChild( contentItem );
        field.setStructParentIndex( objParent.getParentIndex() );
    }

    public void finishFormField( PDFField field ) {
        PDFField.FieldType type = field.getFieldType();
        switch( type ) {
            case CHECKBOX:
            case LIST:
            case COMBOBOX:
            case BUTTON:
            case SUBFIELD:
                endNodeContainer();
                break;
        }
    }

    /**
     * The previous container is pushed before it is replaced, so endNodeContainer can restore it;
     * the new element is created under the current container and stamped with the current page.
     */
    private void startNodeContainer( StructTreeRoot.RoleMap format ) {
        stack.push( currentContainer );
        currentContainer = context.getObjectFactory().createStructElement( currentContainer, format, currentPage );
    }

    private void endNodeContainer() {
        // Pops without checking the role, so a missed or extra end shifts all later content to the
        // wrong parent.
        currentContainer = stack.pop();
    }

    /**
     * Adds a node that contents the reference marked content
     *
     * Marked Content Structure /StructName <</MCID index >>BDC
     *
     * @param format the format of node
     */
    private void startMarkedContent( StructTreeRoot.RoleMap format, MemoryStream stream ) {
        // The first call on a page creates the collector and gives the page its parent-tree index;
        // the MCID is the collector's current size, so IDs on a page run 0, 1, 2 in call order.
        ItemParentCollector container = parentTree.getPageParents( currentPage );
        int index = container.size();

        // Emits e.g. "/PARA <</MCID 2>> BDC" followed by a newline; the tag is the enum name,
        // which the root's role map resolves to a standard type.
        stream.write( '/' );
        stream.writeASCII( format.toString() );
        stream.writeASCII( " <</MCID " );
        stream.writeIntAsString( index );
        stream.writeASCII( ">> BDC" );
        stream.write( '\n' );

        MarkedContentItem mcItem = context.getObjectFactory().createMarkedContentItem( index );
        currentContainer.addChild( mcItem );
        // Adding the element at position index makes the page's array map MCID n to the element
        // that holds it; e.g. the third marked sequence on a page gets MCID 2 and is the third ID
        // in that array.
        container.add( currentContainer );
    }

    private void endMarkedContent( MemoryStream stream ) {
        // The newlines keep EMC apart from the surrounding content operators.
        stream.write( '\n' );
        stream.writeASCII( "EMC" );
        stream.write( '\n' );
    }

    public StructTreeRoot getStructureTreeRoot() {
        return root;
    }

    /**
     * Tags an inline image as marked content inside an IMAGE element instead of as an object
     * reference; the element stays open until finishImageContent.
     */
    public void startImageContent( MemoryStream stream, PDFImage image, String name, String alternate ) {
        startNodeContainer( StructTreeRoot.RoleMap.IMAGE );

        startMarkedContent( StructTreeRoot.RoleMap.IMAGE, stream );

        if( alternate != null && alternate.trim().length() != 0 ) {
            String trimText = alternate.trim();
            if( trimText.length() != 0 )
                currentContainer.setAlternateText( trimText );
        }
    }

    public void finishImageContent( MemoryStream stream ) {
        // Popping only changes the current container and EMC only writes to the stream, so their
        // order does not affect the output.
        endNodeContainer();
        endMarkedContent( stream );
    }

    /**
     * Pops one level, expected to be the LINKED_CONTENT container from startLinkNode; with no open
     * link it does nothing, so repeated calls pop nothing extra.
     */
    public void closeLinkContainer() {
        if( linkContainer != null ) {
            endNodeContainer();
            linkContainer = null;
        }
    }

    /**
     * Insert a caption in structure
     */
    public void startCaption( Chunk caption, MemoryStream stream ) {
        startNodeContainer( StructTreeRoot.RoleMap.CAPTION );
        startMarkedContent( StructTreeRoot.RoleMap.CAPTION, stream );
    }

    public void finishCaption( MemoryStream stream ) {
        // Same order as for text boxes: EMC first, then the pop.
        endMarkedContent( stream );
        endNodeContainer();
    }

    public void endSignatureField() {
        endNodeContainer();
    }
}
