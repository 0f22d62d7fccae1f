package com.inet.report;

import com.inet.report.encode.EncodedImage;
import com.inet.report.encode.BmpEncoder;
import com.inet.report.encode.ImageDecoders;
import com.inet.report.list.ElementList;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Vector;

/**
 * Holds the elements placed in the description area of a {@link CrossTab}.
 */
public class CrossTabDescriptionSection extends ReportComponent {

    private ElementList elementList = new ElementList();

    /**
     * {@link Section} which this object contains.
     */
    Section section;

    CrossTab crossTab;

    /**
     * Transient, so it is not serialized; readObject and rebuildListeners create a fresh one and
     * attach it to every listed element.
     */
    transient DescriptionElementsListener elementsListener = new DescriptionElementsListener();

    /**
     * Shares the report and Section of the cross tab, so elements created here belong to the cross
     * tab's section.
     */
    CrossTabDescriptionSection( CrossTab pCrossTab ) {
        super(69, pCrossTab.report);
        section = pCrossTab.section;
        crossTab = pCrossTab;
    }

    /**
     * Create a box element with given position and size.
     *
     * @param pX      x position
     * @param pY      y position
     * @param pWidth  width of box
     * @param pHeight height of box
     * @return the Box just created.
     * @throws ReportException
     */
    public Box addBox( int pX, int pY, int pWidth, int pHeight ) throws ReportException {
        Box box = new Box(report, section);
        placeElement(box, pX, pY, pWidth, pHeight);
        return box;
    }

    /**
     * Adds a FieldElement for the given field.
     *
     * @param pField  the field shown by this element.
     * @param pX      x position
     * @param pY      y position 
     * @param pWidth  width of field element
     * @param pHeight height of field element
     * @return the FieldElement just created
     * @throws ReportException
     */
    public FieldElement addFieldElement( Field pField, int pX, int pY, int pWidth, int pHeight ) throws ReportException {

        try {
            if (pField.getValueType() == 14) {
                throw ReportExceptionFactory.createReportException(report.getMessages(), "NoBinaryFieldElement");
            }
        } catch (ReportException re) {
            throw re;
        }
        FieldElement fieldElement = new FieldElement(report, section);
        fieldElement.setField(pField);
        fieldElement.refresh();
        Fields.updateFieldUsage( report.getMessages(), fieldElement.dataField, 2 );
        placeElement(fieldElement, pX, pY, pWidth, pHeight);
        return fieldElement;
    }

    /**
     * Creates an empty line
     *
     * @param pX          x position
     * @param pY          y position
     * @param pLineLength length of line inserted
     * @param pLineWidth  width of line inserted
     * @return the Line auto inserted
     * @throws ReportException
     */
    public Line addLine( int pX, int pY, int pLineLength, int pLineWidth ) throws ReportException {
        // The line keeps only a top border, so it is drawn along the top edge of its bounding box.
        Line line = new Line(report, section);
        line.leftLineStyle = 0; // no left or right line
        line.topLineStyle = 1; // but a top line
        // The larger of length and width sets the direction and the smaller is set to 0. Length
        // 2000 and width 20 place a box 2000 wide and 0 high. Length 10 and width 500 place a box
        // 0 wide and 500 high. Equal values give a horizontal line.
        if (pLineWidth > pLineLength) {
            pLineLength = 0;
        } else {
            pLineWidth = 0;
        }
        placeElement(line, pX, pY, pLineLength, pLineWidth);
        return line;
    }

    /**
     * Embeds a JavaBean with the given class name into the report.
     *
     * @param pBeanClassName the full qualified classname (e.g. "javax.swing.JButton").
     * @param pX             x position
     * @param pY             y position
     * @param pWidth         width of field element
     * @param pHeight        height of field element
     *
     * @return the JavaBean object which represents the embedded bean.
     * @throws ReportException
     */
    public JavaBean addJavaBean( String pBeanClassName, int pX, int pY, int pWidth, int pHeight ) throws ReportException {
        JavaBean javaBean = new JavaBean( report, section );
        javaBean.section = section;
        javaBean.setBeanClassName( pBeanClassName );
        placeElement( javaBean, pX, pY, pWidth, pHeight );
        return javaBean;
    }

    /**
     * Inserts a picture loaded from the file with the given name at the given position and with the given size.
     *
     * @param fileName name of the file.
     * @param pX       x position
     * @param pY       y position
     * @param pWidth   width of picture
     * @param pHeight  height of picture
     * @return the Picture just created
     * @throws ReportException
     */
    public Picture addPicture( int pX, int pY, int pWidth, int pHeight, String fileName ) throws ReportException {
        return addPicture( pX, pY, pWidth, pHeight, new File( fileName ) );
    }

    public Picture addPicture( int pX, int pY, int pWidth, int pHeight, File pFile ) throws ReportException {
        // Reads the whole file into memory before it is decoded.
        byte[] file = Section.readFileBytes( pFile );
        return addPicture( pX, pY, pWidth, pHeight, file );
    }

    /**
     * Inserts a picture with the specified width and height and the specified position on the report page.
     *
     * @param imageIntArray  the picture data as int values
     * @param pX             x position
     * @param pY             y position
     * @param pWidth         width of field element
     * @param pHeight        height of field element
     * @return the Picture just created
     * @throws ReportException
     */
    public Picture addPicture( int pX, int pY, int pWidth, int pHeight, int[] imageIntArray ) throws ReportException {
        // split every int into four bytes, highest byte first
        byte[] copy = new byte[imageIntArray.length * 4];
        for (int n = 0; n < imageIntArray.length; n++) {
            // Big-endian split: 0x01020304 gives the bytes 01, 02, 03, 04. The result has four
            // times as many entries as the input.
            copy[n * 4] = (byte)(imageIntArray[n] >> 24);
            copy[n * 4 + 1] = (byte)(imageIntArray[n] >> 16);
            copy[n * 4 + 2] = (byte)(imageIntArray[n] >> 8);
            copy[n * 4 + 3] = (byte)imageIntArray[n];
        }
        return addPicture( pX, pY, pWidth, pHeight, copy );
    }

    /**
     * Inserts a picture into the report, given by the buffer.
     *
     * @param fileData   the picture data.
     * @param pX         x position
     * @param pY         y position
     * @param pWidth     width of picture
     * @param pHeight    height of picture
     * @return the added Picture
     * @throws ReportException
     */
    public Picture addPicture( int pX, int pY, int pWidth, int pHeight, byte[] fileData ) throws ReportException {
        EncodedImage image = null;
        // The data is decoded before the size is checked, so bad data fails here whatever size is
        // requested.
        image = ImageDecoders.createDecoder(fileData, 0, fileData.length);
        // A negative width or height means the picture takes the natural size of the image instead
        // of the given one.
        if (pWidth < 0 || pHeight < 0) {
            return addEmbeddedPicture( pX, pY, image );
        }
        return addSizedPicture( pX, pY, pWidth, pHeight, image );
    }

    /**
     * Inserts the given image as a picture into the report.
     *
     * @param pImage  the image to add as embedding
     * @return the added Picture
     * @throws ReportException
     */
    public Picture addPicture( int pX, int pY, int pWidth, int pHeight, BufferedImage pImage ) throws ReportException {
        try {
            // The colour model's pixel size sets the BMP bit depth. Any failure, encoding
            // included, is rethrown as a ReportException.
            int pixelSize = pImage.getColorModel().getPixelSize();
            return addPicture( pX, pY, pWidth, pHeight, new BmpEncoder().encode( pImage, pixelSize ) );
        } catch (Exception e) {
            throw ReportExceptionFactory.createWrapException(report.getMessages(), e);
        }
    }

    private Picture addEmbeddedPicture( int pX, int pY, EncodedImage pEncodedImage ) throws ReportException {
        // Runs before an embedding id is taken and before the image goes into report.embeddings.
        Section.checkPictureBounds( pX, pY, pEncodedImage, report );
        Image image = pEncodedImage.getImage();
        String prefix = "embedding ";
        int embeddingId = Section.nextEmbeddingId(report);
        // The key "embedding " plus id must match the key that remove() builds, or the embedding
        // stays in the report after its Picture is removed.
        String name = new StringBuffer().append(prefix).append(embeddingId).toString();

        report.embeddings.put(name, pEncodedImage);
        Picture pictureElement = new Picture(report, section);
        pictureElement.embeddingId = embeddingId;

        // size of the loaded image in twips
        placeElement( pictureElement, pX, pY, image.getWidth( ImageDecoders.getComponent() ) * 15,
                image.getHeight( ImageDecoders.getComponent() ) * 15 );
        return pictureElement;
    }

    private Picture addSizedPicture( int pX, int pY, int pWidth, int pHeight, EncodedImage pEncodedImage ) throws ReportException {
        Section.checkPictureBounds( pX, pY, pEncodedImage, report );
        String prefix = "embedding ";
        int embeddingId = Section.nextEmbeddingId(report);
        // Same key format as addEmbeddedPicture; remove() relies on it.
        String name = new StringBuffer().append(prefix).append(embeddingId).toString();
        
        report.embeddings.put(name, pEncodedImage);

        Picture pictureElement = new Picture(report, section);
        pictureElement.embeddingId = embeddingId;

        placeElement( pictureElement, pX, pY, pWidth, pHeight );
        return pictureElement;
    }

    /**
     * Inserts a picture which binary pixelstream comes from a database.
     *
     * @param fileField contains the binary pixelstream.
     * @param pX        x position.
     * @param pY        y position.
     * @param pWidth    width of field.
     * @param pHeight   height of field.
     * @return          a database picture element
     */
    public DatabasePicture addDatabasePicture( Field fileField, int pX, int pY, int pWidth, int pHeight ) {
        // Sets the fields directly and does not call placeElement, so it has no negative-value
        // check. The element is registered afterwards.
        DatabasePicture pictureComponent = new DatabasePicture(report, section );
        pictureComponent.xPosition = pX;
        pictureComponent.yPosition = pY;
        pictureComponent.height = pHeight;
        pictureComponent.width = pWidth;
        pictureComponent.setField( fileField );
        registerElement( pictureComponent );
        return pictureComponent;
    }

    /**
     * Creates an empty text element.
     *
     * @param pX      x position.
     * @param pY      y position.
     * @param pWidth  width of text area.
     * @param pHeight height of text area.
     * @return        the added text area.
     */
    public Text addText( int pX, int pY, int pWidth, int pHeight ) {

        // Checked before the Text is created, so negative input creates nothing. placeElement
        // checks the same values again.
        if (pX < 0) {
            throw ExceptionFactory.negativeParamException( report.getMessages(), "x", pX);
        }

        if (pY < 0) {
            throw ExceptionFactory.negativeParamException( report.getMessages(), "y", pY);
        }

        if (pWidth < 0) {
            throw ExceptionFactory.negativeParamException( report.getMessages(), "width", pWidth);
        }

        if (pHeight < 0) {
            throw ExceptionFactory.negativeParamException( report.getMessages(), "height", pHeight);
        }

        Text textComponent = new Text(report, section);
        // Starts with no paragraphs, so the text element is empty.
        textComponent.paragraphs = new Paragraph[ 0];
        placeElement( textComponent, pX, pY, pWidth, pHeight );
        return textComponent;
    }

    /**
     * Sets the position and size of the given element, checks them and adds the element to {@link #elementList}.
     *
     * @param pElement Element which position and size should be set.
     * @param pX       new x position
     * @param pY       new y position
     * @param pWidth   new width
     * @param pHeight  new height
     */
    private void placeElement( Element pElement, int pX, int pY, int pWidth, int pHeight ) {

        // The setters run before this section's listener is attached, so these calls are not
        // vetoed by its bounds check.
        pElement.parentElement = crossTab;

        pElement.setX(pX);
        pElement.setY(pY);
        pElement.setWidth(pWidth);
        pElement.setHeight(pHeight);

        // Checked after the setters, so a failing element already holds the new values, but it is
        // never listed and gets no listener.
        if (pX < 0) {
            throw ExceptionFactory.negativeParamException( report.getMessages(), "x", pX);
        }

        if (pY < 0) {
            throw ExceptionFactory.negativeParamException( report.getMessages(), "y", pY);
        }

        if (pWidth < 0) {
            throw ExceptionFactory.negativeParamException( report.getMessages(), "width", pWidth);
        }

        if (pHeight < 0) {
            throw ExceptionFactory.negativeParamException( report.getMessages(), "height", pHeight);
        }


        // Order matters: listener, then list, then field usage. From here on, moves or resizes
        // outside the section are vetoed.
        pElement.addVetoableChangeListener(elementsListener);

        elementList.add(pElement);
        if (pElement.dataField != null) {
            Fields.updateFieldUsage( report.getMessages(), pElement.dataField, 2 );
        }
    }

    /**
     * Registers an Element with this Section.
     *
     * @param pElement  the Element to register.
     */
    final void registerElement( Element pElement ) {
        // Same as placeElement but keeps the element's current position and size and does no range
        // check.
        pElement.parentElement = crossTab;

        pElement.addVetoableChangeListener(elementsListener);
        elementList.add(pElement);
        if (pElement.dataField != null) {
            Fields.updateFieldUsage( report.getMessages(), pElement.dataField, 2 );
        }
    }

    /**
     * Moves elements in the elementList of this Section.
     *
     * @param pElement element to move.
     * @param pIndex   new index.
     * @throws ReportException .
     */
    final void reinsertElement( Element pElement, int pIndex ) throws ReportException {
        // Checked first so that the list is left unchanged when the element is foreign. pIndex
        // applies to the list after the element has been taken out.
        if (!elementList.contains(pElement)) {
            throw ReportExceptionFactory.createReportException( report.getMessages(), "CrossTabDescriptionSection does not contain this element.");
        }
        elementList.remove(pElement);
        elementList.insert(pElement, pIndex);
    }

    /**
     * Removes an Element from this {@link Section}.
     *
     * @param pElement element to be removed.
     * @throws ReportException
     */
    public void remove( Element pElement ) throws ReportException {
        // paramString and the message are built only when detailed logging is on.
        if (ReportLogger.isDetailEnabled()) {
            ReportLogger.logDebug( report.getMessages().getMsg( "removing", pElement.paramString()));
        }
        // A null result means the element was not listed. The exception comes before any other
        // state changes.
        Element removeElement = elementList.remove(pElement);
        if (removeElement == null) {
            throw ReportExceptionFactory.createReportException( report.getMessages(), "elementNotFound");
        }

        // Type 46 is handled as a Picture. Its embedding is dropped under the same key that the
        // add methods used.
        if (pElement.type == 46) {
            String resourceKey = "embedding " + ((Picture)pElement).embeddingId;
            report.embeddings.remove(resourceKey);
        }

        // The element is detached and its references reset before listeners hear of the removal.
        pElement.section = null;
        pElement.resetReferences();

        pElement.fireElementRemoved();

        Fields.updateFieldUsage( report.getMessages(), null, 3);

    }

    /**
     * Returns a vector containing all ReportElements in this Section.
     *
     * @return Vector with ReportElements
     */
    public Vector getElementsV() {
        return elementList.toVector();
    }

    /**
     * Gets the reportelements indexed.
     *
     * @return the elements in an array.
     */
    public Element[] getElements() {
        return elementList.toArray();
    }

    /**
     * Checks if this element is a subelement of this section.
     *
     * @param pElement  to check for containing in this section.
     * @return true if the element is in this section.
     */
    public boolean contains( Element pElement ) {
        return elementList.contains(pElement);
    }

    /**
     * x-position of <code>this</code> relative to the CrossTab on the page.
     * Changing this value is not possible.
     * If you want to set the <code>x</code>-position use {@link #placeElement(Element, int, int, int, int)}
     *
     * @param newX new x-position in twips
     */
    public void setX( int newX ) {
        // do nothing
    }

    /**
     * y-position of <code>this</code> relative to the CrossTab on the page.
     * Changing this value is not possible.
     * If you want to set the <code>y</code>-position use {@link #placeElement(Element, int, int, int, int)}
     *
     * @param newY new y-position in twips
     */
    public void setY( int newY ) {
        // do nothing
    }


    /**
     * Returns the x-position of the CrossTab.
     *
     * @return the x-position of the CrossTab.
     */
    public int getX() {
        return crossTab.getX();
    }

    /**
     * Returns the y-position of the CrossTab.
     *
     * @return the y-position of the CrossTab.
     */
    public int getY() {
        return crossTab.getY();
    }

    /**
     * Set the width of <code>this</code>.
     * Changing this value is not possible.
     * If you want to set the <code>Width</code> use {@link #placeElement(Element, int, int, int, int)}
     *
     * @param newWidth new width.
     */
    public void setWidth( int newWidth ) {
        // do nothing
    }

    /**
     * Set the height of <code>this</code>.
     * Changing this value is not possible.
     * If you want to set the <code>Height</code> use {@link #placeElement(Element, int, int, int, int)}
     *
     * @param newHeight new height.
     */
    public void setHeight( int newHeight ) {
        // do nothing
    }

    private void updateSize() {
        // Example: first row 1000 wide, grid line 4 width 20, 5 rows, grid line 0 width 10 gives
        // 1000 + 20 + 3 * 10 = 1050. With fewer than 3 rows only the first two terms count.
        int width = crossTab.getRow( 0 ).getWidth() // first CrossTabRow 
                + crossTab.getGridLineWidth( 4 )
                + Math.max( crossTab.getRowCount() - 2, 0 ) * crossTab.getGridLineWidth( 0 );
        int height = crossTab.getColumn( 0 ).getHeight() // first column
                + crossTab.getGridLineWidth( 8 )
                + Math.max( crossTab.getColumnCount() - 2, 0) * crossTab.getGridLineWidth( 7 );

        // Calls the superclass setters because this class's own setX, setY, setWidth and setHeight
        // do nothing.
        super.setHeight( height );
        super.setWidth( width );
    }

    /**
     * Size needed by the elements, measured from the cross tab's origin. An empty list gives 0 x
     * 0, and elements left of or above the origin never make it negative.
     */
    final Dimension getExtent() {
        Dimension size = new Dimension(0, 0);
        for(int i = 0; i < elementList.size(); i++) {
            Element element = (Element)elementList.getItem(i);
            // Example: cross tab x 500, element x 700 and width 300 gives a width of 500.
            size.width = Math.max( element.getX() + element.getWidth() - crossTab.getX(),  size.width );
            size.height = Math.max( element.getY() + element.getHeight() - crossTab.getY(), size.height );
        }
        return size;
    }

    final void refreshSize() {
        updateSize();
    }

    /**
     * Writes the position fields directly, which bypasses the setters and so the veto listener.
     * Line elements also move their end point so they keep their length and direction.
     */
    final void shiftElements( int pDx, int pDy ) {
        for (int i = 0; i < elementList.size(); i++) {
            ((ReportComponent)elementList.getItem(i)).xPosition += pDx;
            ((ReportComponent)elementList.getItem(i)).yPosition += pDy;
            if (elementList.getItem(i) instanceof AbstractLineElement) {
                ((AbstractLineElement)elementList.getItem(i)).x2 += pDx;
                ((AbstractLineElement)elementList.getItem(i)).y2 += pDy;
            }
        }
    }

    /**
     *
     * @see com.inet.report.ReportComponent#setReferences()
     */
    public void setReferences() {
        super.setReferences();

        for (int i = 0; i < getElements().length; i++) {
            getElements()[i].setReferences();
        }
    }

    /**
     *
     * @see ReportComponent#resetReferences()
     */
    public void resetReferences() {
        super.resetReferences();

        for (int i = 0; i < getElements().length; i++) {
            getElements()[i].resetReferences();
        }
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        // The default fields must be read first, because rebuildListeners walks the restored
        // elementList.
        in.defaultReadObject();
        rebuildListeners();
    }

    /**
     * Recreates all serializable listeners.
     */
    final void rebuildListeners() {
        // Replaces the listener instance and attaches it to every listed element.
        elementsListener = new DescriptionElementsListener();

        Element element;
        for (int i = 0; i < elementList.size(); ++i) {
            element = (Element)elementList.getItem(i);
            element.addVetoableChangeListener(elementsListener);
        }
    }

    final void writeXml( PrintWriter pWriter, final int level ) throws ReportException {
        String indent = XmlUtil.indent( level );
        int count = elementList.size();
        // The count attribute equals the number of child elements written below it.
        pWriter.println(indent + "<" + "CrosstabSection" +
                XmlUtil.attributeXml( "count", XmlUtil.intToString(count) ) +
                XmlUtil.attributeXml( "width", XmlUtil.intToString( width )) +
                XmlUtil.attributeXml( "height", XmlUtil.intToString( height )) +
                ">");
        for (int j = 0; j < elementList.size(); j++) {
            elementList.getElement( j ).writeElement( pWriter, level + 1 );
        }
        pWriter.println(indent + "<" + "/" + "CrosstabSection" + ">");
    }

    /**
     * The place where the Section is in the Report.
     *
     * @return always 0
     */
    public int indexOf() throws ReportException {
        return 0;
    }

    /**
     * Vetoes moving or resizing an element outside of the {@link CrossTabDescriptionSection}.
     */
    final class DescriptionElementsListener implements VetoableChangeListener, Serializable {

        private final CrossTabDescriptionSection owner;

        DescriptionElementsListener() {
            owner = CrossTabDescriptionSection.this;
        }

        /**
         * Checks are in absolute coordinates: x from the cross tab and width from updateSize. With
         * owner x 1000 and width 2000, an element 300 wide may take x from 1000 to 2700. A move is
         * tested with the element's current size, and a resize with its current position. Other
         * property names always pass.
         */
        public final void vetoableChange( PropertyChangeEvent event ) throws PropertyVetoException {
            int newVal;
            Element element = (Element)event.getSource();
            if (event.getPropertyName().equals("x_position")) {
                // Assumes the new value is an Integer. Any other type fails with a
                // ClassCastException.
                newVal = ((Integer)event.getNewValue()).intValue();
                if (newVal < owner.getX() || newVal + element.getWidth() > owner.getX() + owner.getWidth()) {
                    throw new PropertyVetoException("move outside forbidden", event);
                }
            } else if (event.getPropertyName().equals("width")) {
                newVal = ((Integer)event.getNewValue()).intValue();
                if (element.getX() < owner.getX() || element.getX() + newVal > owner.getX() + owner.getWidth()) {
                    throw new PropertyVetoException("move outside forbidden", event);
                }
            } else if (event.getPropertyName().equals("y_position")) {
                newVal = ((Integer)event.getNewValue()).intValue();
                if (newVal < owner.getY() || newVal + element.getHeight() > owner.getY() + owner.getHeight()) {
                    throw new PropertyVetoException("move outside forbidden", event);
                }
            } else if (event.getPropertyName().equals("height")) {
                newVal = ((Integer)event.getNewValue()).intValue();
                if (element.getY() < owner.getY() || element.getY() + newVal > owner.getY() + owner.getHeight()) {
                    throw new PropertyVetoException("move outside forbidden", event);
                }
            }
        }
    }

}
