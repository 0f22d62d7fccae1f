package com.inet.report.renderer.pdf.model;

import com.inet.report.layout.FontContext;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentMetaData;
import com.inet.report.renderer.pdf.PDFDocument;
import com.inet.report.renderer.pdf.interactive.PDFAPObject;
import com.inet.report.renderer.pdf.interactive.PDFAction;
import com.inet.report.renderer.pdf.interactive.PDFAnnotField;
import com.inet.report.renderer.pdf.interactive.PDFButtonField;
import com.inet.report.renderer.pdf.interactive.PDFCheckBoxField;
import com.inet.report.renderer.pdf.interactive.PDFComboBoxField;
import com.inet.report.renderer.pdf.interactive.PDFField;
import com.inet.report.renderer.pdf.interactive.PDFGroupField;
import com.inet.report.renderer.pdf.interactive.PDFListField;
import com.inet.report.renderer.pdf.interactive.PDFRadioButtonsField;
import com.inet.report.renderer.pdf.interactive.PDFSubmitAction;
import com.inet.report.renderer.pdf.interactive.PDFTextField;
import com.inet.report.renderer.pdf.interactive.PDFWidgetAnnotation;
import com.inet.report.renderer.pdf.model.structure.MarkedContentItem;
import com.inet.report.renderer.pdf.model.structure.NodeContainer;
import com.inet.report.renderer.pdf.model.structure.ParentTree;
import com.inet.report.renderer.pdf.model.structure.StructElem;
import com.inet.report.renderer.pdf.model.structure.StructTreeRoot;
import com.inet.report.renderer.pdf.sec.Encrypter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A container for indirect objects.
 * <p>
 * If new Indirect objects are registered the id will be generated and set.
 *
 */
public class PDFObjectFactory {

    private PDFContext context;

    //objectid, number does not have to start with 0, but must sorted.
    private AtomicInteger idCounter = new AtomicInteger();

    /**
     * Indirect objects written with the pages.
     */
    private List<PDFObject> indirectPageObjects;

    /**
     * Indirect objects written at the end of the document.
     */
    private List<PDFObject> indirectFootObjects;

    /**
     * List of Names used for AcroForm fields.
     */
    private List<String> formNames;

    /**
     * Constructor.
     *
     * @param context reference to PDFContext
     */
    public PDFObjectFactory(PDFContext context) {
        this.context = context;
        // Creates the lists; without it registration would fail on null lists.
        reset();
    }

    /**
     * Create a new dictionary.
     *
     * @param isDirect true for directly written dictionaries
     * @return the dictionary
     */
    public PDFDefautDictionary createDictionary(boolean isDirect) {
        return new PDFDefautDictionary(context, isDirect ? PDFObject.Type.DIRECT : PDFObject.Type.INDIRECT);
    }

    /**
     * Create a stream.
     *
     * @param footer true if this is stream object will be written in the footer
     * @return the stream
     */
    public PDFStream createStream(boolean footer) {
        return new PDFStream(context, footer ? PDFObject.Type.INDIRECT_FOOT : PDFObject.Type.INDIRECT);
    }

    /**
     * Call this method only if the object is allowed to have an ID! The ID is used to generate the
     * object numbers
     */
    private void initIndirect(final PDFObject object) {
        // Each call consumes a new id, so an object must pass through here only once or it gets
        // two numbers.
        object.setObjectID(idCounter.incrementAndGet());
    }

    /**
     * Create a new page.
     *
     * @param pages parent elements of the page.
     * @return new instance of PDFPage.
     */
    public PDFPage createPage(PDFPages pages) {
        return new PDFPage(context, pages);
    }

    /**
     * Create an Information object with an object id.
     *
     * @param metaData meta data of the PDF document
     * @return the new PDFinfo
     */
    public PDFInfo createInfo(DocumentMetaData metaData) {
        PDFInfo info = new PDFInfo(context, metaData);
        // PDFInfo is DIRECT, so it is not added to either list and its id is set here instead; the
        // caller must write it.
        initIndirect(info);
        return info;
    }

    /**
     * Create an Encryption object with an object id.
     *
     * @param encrypter the encrypter to use
     * @return the new PDFEncryption
     */
    public PDFEncryption createEncryption(Encrypter encrypter) {
        PDFEncryption encryption = new PDFEncryption(context, encrypter);
        // Same as the info object: numbered but not registered in a list.
        initIndirect(encryption);
        return encryption;
    }

    /**
     * Create a Catalog object.
     *
     * @return the new PDFCatalog
     */
    public PDFCatalog createCatalog() {
        return new PDFCatalog(context);
    }

    /**
     * Create a Pages object.
     *
     * @param pageLayout the page layout
     * @return the new PDFPages
     */
    public PDFPages createPages(PDFDocument.PageLayout pageLayout) {
        return new PDFPages(context, pageLayout);
    }

    /**
     * Register an indirect object. The ID is generated in initIndirect(PDFObject). Indirect
     * objects are objects which can be referenced by other objects, so that the object only
     * exists once. Only indirect objects are written to the index.
     *
     * @param object PDFObject which is mapped to a ID.
     */
    public void registerIndirect(PDFObject object) {
        initIndirect(object);
        // Page objects are kept in registration order, which is also id order.
        indirectPageObjects.add(object);
    }

    /**
     * Register an indirect object which is written at the end of the document.
     *
     * @param object PDFObject which is mapped to a ID.
     */
    public void registerIndirectFoot(PDFObject object) {
        initIndirect(object);
        indirectFootObjects.add(object);
    }

    /**
     * Create a new alpha mask.
     *
     * @return PDFAlphaMask
     */
    public PDFAlphaMask createAlphaMask() {
        return new PDFAlphaMask(context);
    }

    public AtomicInteger getIdCounter() {
        return idCounter;
    }

    /**
     * @return the indirectPageObjects
     */
    public List<PDFObject> getIndirectPageObjects() {
        return indirectPageObjects;
    }

    /**
     * @return the indirectFootObjects
     */
    public List<PDFObject> getIndirectFootObjects() {
        return indirectFootObjects;
    }

    /**
     * Reset this factory.
     */
    public void reset() {
        idCounter.set(0);
        // Earlier lists are replaced, not cleared, so holders of the old lists keep their
        // contents.
        indirectPageObjects = new ArrayList<PDFObject>(20);
        indirectFootObjects = new ArrayList<PDFObject>(20);
    }

    /**
     * Return a Submit Action
     *
     * @param iFlags the flags of the submit action
     * @param action the action of the submit
     * @return PDFSubmitAction
     */
    public PDFAction getSubmitAction(int iFlags, String action) {
        return new PDFSubmitAction(context, iFlags, action);
    }

    /**
     * Return a PDFAcroForm
     *
     * @return PDFAcroForm
     */
    public PDFAcroForm createPDFAcroForm() {
        return new PDFAcroForm(context);
    }

    /**
     * Add a HTML input interactice Field
     *
     * @param xPos the x position of the field.
     * @param yPos the y position of the field.
     * @param width the field width.
     * @param height the field height.
     * @param adornment The adornment according to the interactives field.
     * @param fieldType the type of the field: 0 text, 1 button, 2 check box, 3 radio buttons, 4 list, 5 combo box.
     * @param options the options of this interactive field.
     * @param context the FontContext
     * @param page the PDF Page.
     * @param field the parent group field, can be null.
     * @param name the name of the field, can be null.
     * @return the field
     */
    public PDFField getPdfFieldObject(double xPos, double yPos, double width, double height, Adornment adornment, int fieldType, String[] options,
                                      FontContext context, PDFPage page, PDFGroupField field, String name) {
        // The name list is created on first use and is not cleared by reset, so names stay unique
        // across resets.
        if (formNames == null) {
            formNames = new ArrayList<String>();
        }
        if (name != null) {
            // A repeated name is dropped and the field is created without a name.
            if (formNames.contains(name)) {
                // duplicate names are not used, the field stays unnamed
                name = null;
            } else {
                formNames.add(name);
            }
        }
        PDFAnnotField annot = null;
        PDFField fld = null;
        switch (fieldType) {
            case 0: {
                // Create the input field.
                fld = annot = new PDFTextField(this.context, options, field, name);
                // Create form data.
                fld.attachAnnotations(xPos, yPos, width, height, adornment, context);
            }
            break;
            case 1: {
                // Create the input field.
                fld = annot = new PDFButtonField(this.context, options, field, name);
                // Create form data.
                fld.attachAnnotations(xPos, yPos, width, height, adornment, context);
            }
            break;
            case 2: {
                // Create the input field.
                fld = annot = new PDFCheckBoxField(this.context, options, field, name);
                // Create form data.
                fld.attachAnnotations(xPos, yPos, width, height, adornment, context);
            }
            break;
            case 3: { // radiobuttons must have an own group
                // Create the input field.
                PDFRadioButtonsField radiobuttons = new PDFRadioButtonsField(this.context, options, field, name);
                // Without options no sub buttons or annotations are made, and the group is not
                // attached to the parent field.
                if (options == null || options.length == 0) { // Radio Buttons was invalid - without options nothing will happen
                    return radiobuttons;
                }
                // Create form data.
                for (int i = 0; i < options.length; i++) {
                    // One unnamed subfield per option, each added to the page as its own
                    // annotation.
                    PDFAnnotField radioButton =
                            new PDFAnnotField(this.context, options, PDFField.FieldType.SUBFIELD, null, 0, radiobuttons);
                    radiobuttons.addField(radioButton);
                    page.addAnnotation(radioButton);
                }
                radiobuttons.attachAnnotations(xPos, yPos, width, height, adornment, context);
                if (field != null) {
                    field.addField(radiobuttons);
                }
                // Returns early because the radio group itself is not an annotation.
                return radiobuttons;
            }
            case 4: {
                fld = annot = new PDFListField(this.context, options, field, name);
                fld.attachAnnotations(xPos, yPos, width, height, adornment, context);
                break;
            }
            case 5: {
                fld = annot = new PDFComboBoxField(this.context, options, field, name);
                fld.attachAnnotations(xPos, yPos, width, height, adornment, context);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown type of field" + fieldType);
        }
        // fld and annot are the same object in every remaining branch.
        if (fld != null && field != null) {
            field.addField(fld);
        }
        if (annot != null) {
            page.addAnnotation(annot);
        }
        return fld;
    }

    /**
     * Create an AP object. Currently this is fixed to AcroForm Entries.
     *
     * @param entryKey the Type or Key of the AP Object.
     * @param maxLen the maximum length the input field can handle.
     * @param option the selected option of an HTML input field.
     * @return PDFAPObject
     */
    public PDFAPObject getAPObject(String entryKey, int maxLen, String option) {
        // maxLen is not passed on.
        return new PDFAPObject(context, entryKey, option);
    }

    public PDFAnnotation getWidgetAnnot(double xPos, double yPos, double width, double height, Adornment adornment, FontContext context) {
        // The annotation is given as two corners, so width and height become the upper right
        // point.
        return new PDFWidgetAnnotation(this.context, xPos, yPos, xPos + width, yPos + height, adornment, context, 4);
    }

    /**
     * Create an XObject Form PDFObject.
     *
     * @param color form color
     * @return PDFForm
     */
    public PDFForm createXForm(String color, double width, double height, Adornment adornment, FontContext context) {
        return new PDFForm(this.context, color, width, height, adornment, context);
    }

    /**
     * Create a standard element.
     *
     * @param parElement the parent element
     * @param roleMap the role map to use to map this element
     * @param page the current page
     * @return the created element
     */
    public NodeContainer createStructElement(NodeContainer parElement, StructTreeRoot.RoleMap roleMap, PDFPage page) {
        return new StructElem(context, parElement, roleMap, page);
    }

    /**
     * Create the root element.
     *
     * @return the root
     */
    public StructTreeRoot createStructTreeRoot() {
        return new StructTreeRoot(context);
    }

    /**
     * Create the ParentTree.
     *
     * @return the tree
     */
    public ParentTree createParentTree() {
        return new ParentTree(context);
    }

    /**
     * Create a marked content item..
     *
     * @param mcid the current content id
     * @return the item
     */
    public MarkedContentItem createMarkedContentItem(int mcid) {
        return new MarkedContentItem(mcid);
    }
}
