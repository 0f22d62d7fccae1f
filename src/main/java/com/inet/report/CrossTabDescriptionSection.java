/*
 * Keeps the elements drawn in a cross-tab's description area and stops them from being moved or
 * resized outside the area's rectangle. The public add and remove methods forward to an inner
 * container whose addToContainer hook attaches a shared vetoable listener to each new element.
 * Elements read from XML take a second path: parseElement builds each one, reads its size and
 * position, then calls addElement, which fills the list and attaches the listener itself. The
 * rectangle takes its x and y from the owning cross-tab, and its width and height change only
 * through setBounds. saveXML2 writes the section back out, and readObject rebuilds the listener
 * after deserialization.
 */
package com.inet.report;

import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.list.ElementList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.util.ParserUtils;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * An holder class containing some information for the CrossTabDescriptionSEction.
 *
 */
public class CrossTabDescriptionSection extends ReportComponent implements SimpleElementContainer {

    /**
     * Element store for this section. getElementList reaches its list through a cast that relies
     * on the constructor assigning a SimpleElementContainerImpl subclass.
     */
    private SimpleElementContainer container;

    /**
     * Copied from the cross-tab when this object is built; parseElement constructs each new
     * element against it.
     */
    private Section parentSection;

    /**
     * Owning cross-tab. It supplies this section's x and y, becomes the parentElement of elements
     * added through addElement, and is the origin used by getMinimumSize.
     */
    private CrossTab ct;

    /**
     * Transient, so it is null after default deserialization until readObject calls
     * registerListeners; one instance is shared by every element, so all use the same bounds
     * check.
     */
    private transient DescriptionElementsListener descriptionElementListener = new DescriptionElementsListener();

    CrossTabDescriptionSection(CrossTab ct) {
        super(69, ct.renderer);
        parentSection = ct.parentSection;
        this.ct = ct;
        // Elements added through the container's add methods pass through addToContainer, which
        // attaches the bounds listener after the normal add; addElement attaches it itself because
        // it writes to the list directly.
        container = new SimpleElementContainerImpl(renderer, parentSection, this) {

            /**
             * {@inheritDoc}
             */
            @Override
            void addToContainer(Element element) {
                super.addToContainer(element);
                element.addVetoableChangeListener(descriptionElementListener);
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Box addBox(int x, int y, int width, int height) {
        // Forwarding to the container sends the new element through addToContainer, so it gets the
        // bounds listener like the others.
        return getContainer().addBox(x, y, width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldElement addFieldElement(Field field, int x, int y, int width, int height) throws ReportException {
        return getContainer().addFieldElement(field, x, y, width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JavaBean addJavaBean(String className, int x, int y, int width, int height) throws ReportException {
        return getContainer().addJavaBean(className, x, y, width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Picture addPicture(int x, int y, int width, int height, String filename) throws ReportException {
        return getContainer().addPicture(x, y, width, height, filename);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Picture addPicture(int x, int y, int width, int height, File filename) throws ReportException {
        return getContainer().addPicture(x, y, width, height, filename);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Picture addPicture(int x, int y, int width, int height, int[] pixel) throws ReportException {
        return getContainer().addPicture(x, y, width, height, pixel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Picture addPicture(int x, int y, int width, int height, byte[] jpegByteArray) throws ReportException {
        return getContainer().addPicture(x, y, width, height, jpegByteArray);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Picture addPicture(int x, int y, int width, int height, BufferedImage pixel) throws ReportException {
        return getContainer().addPicture(x, y, width, height, pixel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatabasePicture addDatabasePicture(Field field, int x, int y, int width, int height) {
        return getContainer().addDatabasePicture(field, x, y, width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Text addText(int x, int y, int width, int height) {
        return getContainer().addText(x, y, width, height);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Line addHorizontalLine(int x, int y, int length) {
        return getContainer().addHorizontalLine(x, y, length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Line addVerticalLine(int x, int y, int length) {
        return getContainer().addVerticalLine(x, y, length);
    }

    /**
     * Add the specified element to this section.
     * NOTE: After adding an element, one of the setBounds methods of
     * {@link com.inet.report.Element} must be called.
     *
     * @param element - element to add
     */
    void addElement(Element element) {
        // Unlike the container's add methods, this path writes straight to the element list, so
        // the parent link, the listener and the field refresh are all done here; the position is
        // not checked on add, hence the setBounds note.
        element.parentElement = ct;
        element.addVetoableChangeListener(descriptionElementListener);
        getElementList().addElement(element);
        // Only elements bound to a field start a refresh of that field in the renderer.
        if (element.getField() != null) {
            Fields.initiateRefreshEvent(renderer, element.getField(), 2);
        }
    }

    /**
     * sets the z order position of the Element
     *
     * @param element - the element to change position
     * @param newPos  - the new z order position
     */
    void setZPosition(Element element, int newPos) {
        // Because the element is removed before it is inserted, newPos indexes the list without
        // it: with [A, B, C], moving A to 2 gives [B, C], then [B, C, A]. An element that is not
        // in this section raises IllegalStateException instead.
        if (getElementList().contains(element)) {
            getElementList().removeElement(element);
            getElementList().insertElementAt(element, newPos);
        } else {
            throw new IllegalStateException("CrossTabDescriptionSection does not contain this element.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(Element element) {
        // Removal is delegated as well, so it goes through the same container that performed the
        // add.
        getContainer().remove(element);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Vector getElementsV() {
        return getElementList().toVector();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element[] getElements() {
        return getElementList().toArray();
    }

    /**
     * Checks whether the given element belongs to this section.
     *
     * @param element - the element to look for
     * @return true if this section contains the element
     */
    public boolean contains(Element element) {
        return getElementList().contains(element);
    }

    /**
     * The setters for x, y, width and height ignore their argument: x and y come from the
     * cross-tab, and the size changes only through setBounds.
     */
    @Override
    public void setX(int x) {
        //its readonly
    }

    @Override
    public void setY(int y) {
        //its readonly
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getX() {
        // Position follows the cross-tab, so the listener's bounds move with it and nothing here
        // needs updating.
        return ct.getX();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getY() {
        return ct.getY();
    }

    @Override
    public void setWidth(int width) {
        //its readonly
    }

    @Override
    public void setHeight(int height) {
        //its readonly
    }

    /**
     * Set the x, y, width and height at time.
     *
     * @param x_y_width_height the x,y,width and height values in that order.
     */
    void setBounds(int... x_y_width_height) {
        // Writes the inherited fields directly, which bypasses the no-op setters. It needs at
        // least four values: extra values are ignored, and fewer end in an
        // ArrayIndexOutOfBoundsException.
        x = x_y_width_height[0];
        y = x_y_width_height[1];
        width = x_y_width_height[2];
        height = x_y_width_height[3];
    }

    /**
     * Returns the smallest size, measured from the cross-tab's origin, that still covers every
     * element's right and bottom edge; an empty section gives 0 by 0. For a cross-tab at x 100 and
     * an element at x 120 with width 50, the width is at least 70.
     */
    Dimension getMinimumSize() {
        Dimension d = new Dimension(0, 0);
        for (int i = 0; i < getElementList().size(); i++) {
            Element e = (Element)getElementList().getObjectAt(i);
            d.width = Math.max(e.getX() + e.getWidth() - ct.getX(), d.width);
            d.height = Math.max(e.getY() + e.getHeight() - ct.getY(), d.height);
        }
        return d;
    }

    /* (non-Javadoc)
    * @see com.inet.report.ReportComponent#setReferences()
    */
    @Override
    public void setReferences() {
        // The section's own references are set before those of its elements.
        super.setReferences();
        for (int i = 0; i < getElements().length; i++) {
            getElements()[i].setReferences();
        }
    }

    /* (non-Javadoc)
    * @see com.inet.report.ReportComponent#resetReferences()
    */
    @Override
    public void resetReferences() {
        // Mirrors setReferences: the section first, then each element.
        super.resetReferences();
        for (int i = 0; i < getElements().length; i++) {
            getElements()[i].resetReferences();
        }
    }

    /**
     * reads the object variables vom stream an initialize the liseners to the elements
     *
     * @param in
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Default fields are restored first so that the element list exists before
        // registerListeners walks it.
        in.defaultReadObject();
        registerListeners();
    }

    /**
     * (re)creates the listener and adds it to all important Objects
     */
    void registerListeners() {
        // A new listener is built because the transient field comes back null; each element loaded
        // from the stream is then given this instance.
        descriptionElementListener = new DescriptionElementsListener();
        for (int j = 0; j < getElementList().size(); j++) {
            Element elem = (Element)getElementList().getObjectAt(j);
            elem.addVetoableChangeListener(descriptionElementListener);
        }
    }

    /**
     * a local listener for all sub elements in this description section.
     *
     * @see #registerListeners()
     */
    private class DescriptionElementsListener implements VetoableChangeListener, Serializable {

        /**
         * {@inheritDoc}
         */
        @Override
        public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
            // Each of the four geometry properties is tested against the section's rectangle,
            // using the new value for the changed property and the element's current values for
            // the rest; any other property passes unchecked. With the section at x 100 and width
            // 200, an element 50 wide may take x from 100 to 250, and x 260 is vetoed because 310
            // exceeds 300.
            Element e = (Element)event.getSource();
            if (event.getPropertyName().equals("x_position")) {
                int v = ((Integer)event.getNewValue()).intValue();
                if (v < getX() || v + e.getWidth() > getX() + getWidth()) {
                    throw new PropertyVetoException("move outside forbidden", event);
                }
            } else if (event.getPropertyName().equals("width")) {
                int v = ((Integer)event.getNewValue()).intValue();
                // The current x is checked as well, so an element already past the left edge
                // cannot change its width at all.
                if (e.getX() < getX() || e.getX() + v > getX() + getWidth()) {
                    throw new PropertyVetoException("move outside forbidden", event);
                }
            } else if (event.getPropertyName().equals("y_position")) {
                int v = ((Integer)event.getNewValue()).intValue();
                if (v < getY() || v + e.getHeight() > getY() + getHeight()) {
                    throw new PropertyVetoException("move outside forbidden", event);
                }
            } else if (event.getPropertyName().equals("height")) {
                int v = ((Integer)event.getNewValue()).intValue();
                if (e.getY() < getY() || e.getY() + v > getY() + getHeight()) {
                    throw new PropertyVetoException("move outside forbidden", event);
                }
            }
        }
    }

    /**
     * @see com.inet.report.ReportComponent#indexOf()
     */
    @Override
    public int indexOf() throws ReportException {
        // This section always reports index 0, whatever its owner holds.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement(XMLTag parent, String uri, Attributes attributes,
                                   Map<String, Object> attributeMap) throws FatalParserException {
        // The uri names the tag. Any tag other than Element, or an Element tag without a type
        // attribute, yields null, and no element is created.
        XMLTag tag = XMLTag.getValueOf(uri);
        Element result = null;
        switch (tag) {
            case Element:
                Element element = null;
                String type = attributes.getValue("type");
                if (type != null) {
                    Element.ElementTypes elementType = Element.ElementTypes.defaultElementType;
                    // An unrecognized type name falls back to defaultElementType rather than
                    // aborting the load; element stays null if that type matches none of the cases
                    // below.
                    try {
                        elementType = Element.ElementTypes.valueOf(type);
                    } catch (IllegalArgumentException iae) {
                        // nothing
                    }
                    switch (elementType) {
                        case Line:
                            element = new Line(renderer, parentSection);
                            break;
                        case Box:
                            element = new Box(renderer, parentSection);
                            break;
                        case Text:
                            // A Text starts with an empty paragraph array, and a FieldElement with
                            // its properties initialized.
                            element = new Text(renderer, parentSection);
                            ((Text)element).elements = new Paragraph[0];
                            break;
                        case FieldElement:
                            element = new FieldElement(renderer, parentSection);
                            ((FieldElement)element).initProperties();
                            break;
                        case JavaBean:
                            element = new JavaBean(renderer, parentSection);
                            String className = attributes.getValue("classname");
                            // A bean whose class name or paintToImage flag cannot be applied is
                            // not dropped. The exception is recorded with the renderer, and the
                            // bean switches to ErrorJavaBean, keeping the requested class name in
                            // its properties. If that fallback also fails, the error is only
                            // logged and the element is still added.
                            try {
                                ((JavaBean)element).setBeanClassName(className);
                                String toImage = attributes.getValue("paintToImage");
                                if (toImage != null) {
                                    ((JavaBean)element).setPaintToImage(Boolean.valueOf(toImage));
                                }
                            } catch (ReportException e) {
                                renderer.addLoadException(e);
                                try {
                                    ((JavaBean)element).setBeanClassName(ErrorJavaBean.CLASS_NAME);
                                    Properties prop = new Properties();
                                    prop.put("ErrorJavaBean.originalClassName", className);
                                    ((JavaBean)element).setBeanProperty("properties", prop);
                                } catch (ReportException e1) {
                                    BaseUtils.error(e1);
                                }
                            }
                            break;
                        case BlobField:
                            element = new DatabasePicture(renderer, parentSection);
                            break;
                        case Picture:
                            element = new Picture(renderer, parentSection);
                            break;
                    }
                    if (element != null) {
                        // Size and position are read before addElement attaches the listener, so
                        // the bounds veto does not apply to loaded coordinates.
                        ParserUtils.readSizeAndPosition(element, attributes);
                        // Only elements that are not field elements are flagged inCrossTable here.
                        if (!(element instanceof FieldElement)) {
                            element.inCrossTable = true;
                        }
                        addElement(element);
                        result = element;
                    }
                }
        }
        return result;
    }

    /**
     * Returns the list of the elements of this section.
     *
     * @return the element list of the container
     */
    ElementList getElementList() {
        // The cast holds because the constructor always assigns a SimpleElementContainerImpl
        // subclass.
        return ((SimpleElementContainerImpl)container).getElementList();
    }

    /**
     * Returns the container that holds the elements of this section.
     *
     * @return the element container
     */
    SimpleElementContainer getContainer() {
        return container;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element getReportElement(int index) {
        return getContainer().getReportElement(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getReportElementsCount() {
        return getContainer().getReportElementsCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Element> getSubComponents() {
        // Arrays.asList gives a fixed-size list over the container's element array.
        return Arrays.asList(getContainer().getElements());
    }

    /**
     * save crosstab description to XML
     *
     * @param writer export stream
     * @param level  indentation depth
     */
    void saveXML2(PrintWriter writer, int level) {
        String indent = BaseUtils.getIndent(level);

        // The width is read through getWidth(), while the height is the field written by
        // setBounds.
        writer.print(indent + "<" + "CrosstabSection"
                                   + CoderXML.printParameter("width", CoderXML.printInteger(getWidth()))
                                   + CoderXML.printParameter("height", CoderXML.printInteger(height))
                                   + ">\n");
        // The type code picks the cast and the writer for each element, and an element whose code
        // matches no case is not written. Each element's inCrossTable flag is cleared before its
        // writer runs, and a Line also has its end section cleared first.
        for (int i = 0; i < getElementList().size(); i++) {
            Element element = getElementList().elementAt(i);
            element.inCrossTable = false;
            switch (element.type) {
                case 37:
                    ((Line)element).setEndSection(null);
                    ((Line)element).saveXML2(writer, level + 1);
                    break;
                case 35:
                    ((Text)element).saveXML2(writer, level + 1);
                    break;
                case 38:
                    ((Box)element).saveXML2(writer, level + 1);
                    break;
                case 36:
                    ((FieldElement)element).saveXML2(writer, level + 1);
                    break;
                case 46:
                    ((Picture)element).saveXML2(writer, level + 1);
                    break;
                case 48:
                    ((DatabasePicture)element).saveXML2(writer, level + 1);
                    break;
                case 68:
                    ((JavaBean)element).saveXML2(writer, level + 1);
                    break;
            }
        }
        writer.print(indent + "<" + "/" + "CrosstabSection" + ">\n");
    }

}
