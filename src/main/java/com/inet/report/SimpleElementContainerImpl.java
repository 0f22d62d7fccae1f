/*
 * Creates report elements (boxes, lines, field elements, database pictures, pictures, Java beans
 * and text) inside one section. Each add method checks the coordinates, sets the geometry, appends
 * the element to an ElementList, marks the section as its parent and then calls the resizeParent
 * hook with the owner. Picture data is kept as a Decoder in the renderer's structures map under
 * "embedding N" keys, and identical image bytes reuse an existing entry. Removing an element drops
 * a picture's entry once no remaining picture uses it, removes a matching subreport from the
 * renderer and fires remove and refresh events.
 */
package com.inet.report;

import com.inet.lib.util.IOFunctions;
import com.inet.report.encode.Decoder;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.encode.ErrDecoder;
import com.inet.report.encode.RawEncoder;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.ElementList;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This class stores model elements.
 */
class SimpleElementContainerImpl implements SimpleElementContainer, Serializable {
    /**
     * The Section we are in.
     */
    private Section section;

    /**
     * The Renderer we belong to.
     */
    private RendererBase renderer;

    /**
     * Owner is responsible for resizing header,details sections
     */
    private ReportComponent owner;

    /**
     * A List containing the report elements.
     */
    private ElementList elementList = new ElementList();

    SimpleElementContainerImpl(RendererBase renderer, Section section, ReportComponent owner) {
        this.section = section;
        this.renderer = renderer;
        this.owner = owner;
    }

    /**
     * Setting parentSection ties the element to this container's section; remove() clears it
     * again.
     */
    void addToContainer(Element elem) {
        elementList.addElement(elem);
        elem.parentSection = section;
    }

    ElementList getElementList() {
        return elementList;
    }

    /**
     * Checks run in the order x, y, width, height, and the first negative value throws. The
     * picture path passes 0 for both sizes, so negative picture sizes get through here and act as
     * an "auto size" request.
     */
    void checkPositionAndSize(int x, int y, int width, int height) throws IllegalArgumentException {
        if (x < 0) {
            throw ExceptionFactory.createNegativeParameterException("x", x, null);
        }
        if (y < 0) {
            throw ExceptionFactory.createNegativeParameterException("y", y, null);
        }
        if (width < 0) {
            throw ExceptionFactory.createNegativeParameterException("width", width, null);
        }
        if (height < 0) {
            throw ExceptionFactory.createNegativeParameterException("height", height, null);
        }
    }

    void setElementCoordinatesAndSize(Element elem, int x, int y, int width, int height) {
        elem.x = x;
        elem.y = y;
        elem.width = width;
        elem.height = height;
    }

    // hook for subclasses, does nothing here
    protected void resizeParent(ReportComponent comp, int y){};
    
    RendererBase getRenderer() {
        return renderer;
    }

    ReportComponent getOwner() {
        return owner;
    }

    /**
     * The end corner is derived from the start and size, e.g. x=10, width=50 gives x2=60. The hook
     * receives the top edge y, not y + height.
     */
    public Box addBox(int x, int y, int width, int height) {
        checkPositionAndSize(x, y, width, height);
        Box box = new Box(renderer, section);
        setElementCoordinatesAndSize(box, x, y, width, height);
        box.setX2(x + width);
        box.setY2(y + height);
        addToContainer(box);
        resizeParent(owner, y);
        return box;
    }

    /**
     * A null field is accepted here. The refresh event is only fired when a field is set.
     */
    public DatabasePicture addDatabasePicture(Field field, int x, int y, int width, int height) {
        checkPositionAndSize(x, y, width, height);
        DatabasePicture pic = new DatabasePicture(renderer, section);
        setElementCoordinatesAndSize(pic, x, y, width, height);
        pic.setField(field);
        addToContainer(pic);
        resizeParent(owner, y + height);
        if (field != null) {
            Fields.initiateRefreshEvent(renderer, pic.getField(), 2);
        }
        return pic;
    }

    /**
     * The null check comes before the geometry check, so a null field always reports a
     * NullPointerException. Fields with value type 14 are rejected with the NoBinaryFieldElement
     * error.
     */
    public FieldElement addFieldElement(Field field, int x, int y, int width, int height) throws ReportException {
        if (field == null) {
            throw new NullPointerException("field is null");
        }
        checkPositionAndSize(x, y, width, height);
        if (field.getValueType() == 14) {
            throw ReportExceptionFactory.createReportException(ErrorCode.NoBinaryFieldElement, new Object[0]);
        }
        FieldElement fieldElement = new FieldElement(renderer, section);
        setElementCoordinatesAndSize(fieldElement, x, y, width, height);
        fieldElement.setField(field);
        addToContainer(fieldElement);
        resizeParent(owner, y + height);
        // Properties are initialised only after the element has been attached to the section, and
        // the field refresh event follows last.
        fieldElement.initProperties();
        Fields.initiateRefreshEvent(renderer, field, 2);
        return fieldElement;
    }

    /**
     * A horizontal line has zero height and the end point (x + width, y), e.g. x=5, y=20,
     * width=100 ends at (105, 20). Only the top line style is switched on.
     */
    public Line addHorizontalLine(int x, int y, int width) {
        checkPositionAndSize(x, y, width, 0);
        Line line = new Line(renderer, section);
        setElementCoordinatesAndSize(line, x, y, width, 0);
        line.setX2(x + width);
        line.setY2(y);
        line.leftLineStyle = 0;
        line.topLineStyle = 1;
        addToContainer(line);
        resizeParent(owner, y);
        return line;
    }

    /**
     * The mirror of addHorizontalLine: zero width, end point (x, y + height), and only the left
     * line style is switched on.
     */
    public Line addVerticalLine(int x, int y, int height) {
        checkPositionAndSize(x, y, 0, height);
        Line line = new Line(renderer, section);
        setElementCoordinatesAndSize(line, x, y, 0, height);
        line.setX2(x);
        line.setY2(y + height);
        line.leftLineStyle = 1;
        line.topLineStyle = 0;
        addToContainer(line);
        resizeParent(owner, y);
        return line;
    }

    /*
     * (non JavaDoc)
     * @see com.inet.report.SimpleElementContainer#addJavaBean(String, int, int, int, int)
     */
    @Override
    public JavaBean addJavaBean(String beanClassName, int x, int y, int width, int height) throws ReportException {
        // The bean class name is stored before the geometry; no check of the name is done here.
        checkPositionAndSize(x, y, width, height);
        JavaBean bean = new JavaBean(renderer, section);
        bean.setBeanClassName(beanClassName);
        setElementCoordinatesAndSize(bean, x, y, width, height);
        addToContainer(bean);
        resizeParent(owner, y + height);
        return bean;
    }

    /**
     * The image's colour model pixel size is used as the bit depth for RawEncoder. Any exception,
     * including one from a null image, is wrapped in a ReportException.
     */
    public Picture addPicture(int x, int y, int width, int height, java.awt.image.BufferedImage im) throws ReportException {
        try {
            int bithdepth = im.getColorModel().getPixelSize();
            return addPicture(x, y, width, height, new RawEncoder().encodeImage(im, bithdepth));
        } catch (Exception ioex) {
            throw ReportExceptionFactory.createReportExceptionWithCause(ioex);
        }
    }

    public Picture addPicture(int x, int y, int width, int height, String file) throws ReportException {
        return addPicture(x, y, width, height, new File(file));
    }

    /**
     * DecoderFactory picks a decoder for the whole array. A failed decode arrives as an ErrDecoder
     * and is thrown in the private overload.
     */
    public Picture addPicture(int x, int y, int width, int height, byte[] file) throws ReportException {
        return addPicture(x, y, width, height, DecoderFactory.getDecoder(file, 0, file.length));
    }

    /**
     * A read failure is reported as RptNotFound with the file as its argument.
     */
    public Picture addPicture(int x, int y, int width, int height, File file) throws ReportException {
        byte[] bytes;
        try {
            bytes = IOFunctions.readBytes(file);
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.RptNotFound, file);
        }
        return addPicture(x, y, width, height, bytes);
    }

    /**
     * Each ARGB int becomes four bytes in the order alpha, red, green, blue, e.g. 0x11223344 gives
     * 0x11, 0x22, 0x33, 0x44. The resulting array goes through the byte[] overload and its decoder
     * factory.
     */
    public Picture addPicture(int x, int y, int width, int height, int[] argb_data) throws ReportException {
        byte[] data = new byte[argb_data.length*4];
        for (int i = 0; i < argb_data.length; i++) {
            int pixel = argb_data[i];
            int base = i*4;
            data[base + 0] = (byte)(pixel>>24);
            data[base + 1] = (byte)(pixel>>16);
            data[base + 2] = (byte)(pixel>>8);
            data[base + 3] = (byte)(pixel>>0);
        }
        
        return addPicture(x, y, width, height, data);
    }
    
    /**
     * All public addPicture variants end here. Only x and y are checked, because a negative width
     * or height means "take the size from the image".
     */
    private Picture addPicture(int x, int y, int width, int height, Decoder decoder) throws ReportException {
        checkPositionAndSize(x, y, 0, 0);
        if(decoder instanceof ErrDecoder){
        	throw ((ErrDecoder)decoder).getReportException();
        }
        // The scales stay 1 when there is no decoder, so the image size is then used unscaled.
        double resolutionScaleX = 1, resolutionScaleY = 1;
        if(decoder != null)
        {
        	resolutionScaleX = decoder.getResolutionScaleX();
        	resolutionScaleY = decoder.getResolutionScaleY();
        }
        // if picture size is not defined set our own height and width depending on picture size
		if (width < 0 || height < 0) {
			width = (int)(decoder.getWidth() * resolutionScaleX);
			height = (int)(decoder.getHeight() * resolutionScaleY);
		}
		
		// The search for an identical image only runs when the map holds between 1 and 99 entries.
		// A match compares the full byte buffers and takes the numeric suffix of its "embedding "
		// key.
		int structureIndex = -1;
		Map structure = renderer.getStructures();
		if (!structure.isEmpty() && structure.size() < 100) {
			byte[] imageBytes = decoder.getBuffer();
			for (Iterator it = structure.entrySet().iterator(); it.hasNext();) {
				Map.Entry ent = (Map.Entry)it.next();
				String key = (String)ent.getKey();
				Decoder dec = (Decoder)ent.getValue();
				if (dec != null) {
					if (Arrays.equals(imageBytes, dec.getBuffer())) {
						try {
							structureIndex = Integer.parseInt(key.substring("embedding ".length()));
							break;
						} catch (RuntimeException ex) {
							// key has no numeric id, keep searching
						}
					}
				}
			}
		}
        
        // No reusable entry was found, so the decoder is registered under a fresh id one above the
        // highest existing one.
        if(structureIndex == -1) {
            structureIndex = nextStructuresId( renderer );
            String key = "embedding " + structureIndex;
            renderer.getStructures().put(key, decoder);
        }
        Picture pc = new Picture(renderer,section);
        setElementCoordinatesAndSize(pc, x, y, width, height);
        // The picture refers to its image data only through this id, so several pictures may share
        // one structures entry.
        pc.structurID = structureIndex;
        addToContainer(pc);
        resizeParent(owner, y + height);
        return pc;
    }
    
    /**
     * Calculates the next free structure id for embedded objects.
     *    
     * @param renderer The renderer to check up the structure of the rpt file.
     * @return The next free structure id.
     */
    static final int nextStructuresId(RendererBase renderer) {
        // Scans only keys starting with "embedding " and returns the largest numeric suffix plus
        // one, e.g. "embedding 3" and "embedding 7" give 8, and an empty map gives 1.
        int structureID = 0;
        @SuppressWarnings("unchecked")
        Set<String> keys = renderer.getStructures().keySet();
        for(String key: keys){
        	if(key.startsWith("embedding ")){
        		int nextStructureID=Integer.parseInt(key.substring("embedding ".length()));
        		if(nextStructureID>structureID){
        			structureID=nextStructureID;
        		}
        	}
        }
        return structureID+1;
    }  

    /**
     * A new text starts with an empty paragraph array rather than null.
     */
    public Text addText(int x, int y, int width, int height) throws IllegalArgumentException {
        checkPositionAndSize(x, y, width, height);
        Text tx = new Text(renderer, section);
        tx.elements = new Paragraph[0];
        setElementCoordinatesAndSize(tx, x, y, width, height);
        addToContainer(tx);
        resizeParent(owner, y + height);
        return tx;
    }

    public Vector getElementsV() {
        return elementList.toVector();
    }

    public Element[] getElements() {
        return elementList.toArray();
    }

    public Element getReportElement(int i) {
        return elementList.elementAt(i);
    }

    public int getReportElementsCount() {
        return elementList.size();
    }

    /**
     * Removes the specified element from this SimpleElementContainer.
     *
     * @param elem  Element to remove.
     */
    public void remove(Element elem) {
        // Both a null element and an element that is not in this container throw
        // IllegalArgumentException before any state changes.
        if (elem == null) {
            throw new IllegalArgumentException("Parameter 'elem' is null");
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug(Msg.getMsg("removing", elem.paramString())); //NON-NLS
        }
        if (elementList.removeElement(elem) == null) {
            throw new IllegalArgumentException("Element not found");
        }
        // For a type 46 element (handled as a Picture), the structures entry is kept while any
        // remaining picture still uses the same structurID, so shared image data survives until
        // its last user is removed.
        if (elem.type == 46) {
            int structurId = ((Picture)elem).structurID;
            boolean found = false;
            for (int i=0; i<elementList.size(); i++) {
                Element e = elementList.elementAt(i);
                if (e.type == 46 && ((Picture)e).structurID == structurId) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                String id = "embedding " + structurId;
                renderer.getStructures().remove(id);
            }
        } else if (elem.type == 39) {
            int rptId = ((Subreport)elem).rptId;
            for(int i=0;i<renderer.subReports.size();i++){
            	if(renderer.subReports.get(i).id==rptId){
            		renderer.subReports.remove(i);
            		break;
            	}
            }
        }
        elem.parentSection = null; // important for resetting elements parent reference

        // clear some inner references within the element
        elem.resetReferences();
        // initiate RemoveEvent
        elem.initiateRemoveEvent();
        // The refresh is fired with no field and code 3 once the element has been fully detached.
        Fields.initiateRefreshEvent(renderer, null, 3);
    }

    /**
     * Replaces the list as a whole; the parentSection of the elements in the new list is not
     * changed here.
     */
    void setElementList(ElementList elementList) {
        this.elementList = elementList;
    }
}
