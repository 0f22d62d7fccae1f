package com.inet.report;

import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportElementType;
import com.inet.report.parser.ReportXmlHandler;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.util.AttributeUtils;
import com.inet.report.list.ElementList;
import com.inet.report.list.PropertyMap;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Band of a report area that owns report elements; element add, move and copy calls go to the
 * container created in the constructor, while parsing, naming, alignment and XML writing work
 * directly on the element list.
 */
public class Section extends Region implements ElementContainer {

    private boolean suppressIfBlank;

    private FormulaField suppressIfBlankFormula;

    private boolean underlayFollow;

    private FormulaField underlayFollowFormula;

    private final ElementContainer container;

    static final int STRUCTURES_MAX_COMPARE_SIZE = 100;

    private int levelIndex = -1;

    boolean flags[];

    public static final int DEFAULT_HEIGHT = 375;

    private static final boolean SUBREPORTS_SHOULD_BE_IN_FRONT = false;

    private boolean useColor;

    Section(int type, ReportRenderer renderer) {
        super(type, renderer);
        container = new SectionElementContainer(renderer, this);
    }

    /**
     * Maps the section type code to its owning area: fixed areas for page, report and detail
     * bands, a group header or footer search for types 31 and 32. Unknown types and a missing area
     * both end in IllegalStateException, so this never returns null.
     */
    public Object getParent() throws IllegalStateException {
        Area result = null;
        switch (type) {
        case 25:
            result = renderer.pageHeaderArea;
            break;
        case 26:
            result = renderer.pageFooterArea;
            break;
        case 28:
            result = renderer.reportHeaderArea;
            break;
        case 29:
            result =  renderer.reportFooterArea;
            break;
        case 31:
            result = findParentArea(false);
            break;
        case 32:
            result = findParentArea(true);
            break;
        case 34:
            result = renderer.detailArea;
            break;
        default:
            throw new IllegalStateException("Illegal Section type: " + this.type);
        }
        if (result != null) {
            return result;
        }
        throw new IllegalStateException("Parent for Section not available. Type: " + type);
    }

    /**
     * Scans every group for a header (or footer) area that holds this exact section instance. A
     * group whose area or section array is null is skipped, and the later groups are still
     * searched.
     */
    private Area findParentArea(boolean isParentFooter) {
        Group gr;
        Area res = null;
        for (int i = 0; i < renderer.getGroups().length; i++) {
            gr = renderer.getGroups()[i];
            if (gr != null) {
                Area a;
                if (isParentFooter) {
                    a = gr.footer;
                } else {
                    a = gr.header;
                }
                if (a == null || a.sections == null) {
                    continue;
                }
                for (int j = 0; j < a.sections.length; j++) {
                    if (a.sections[j] == this) {
                        res = a;
                        return a;
                    }
                }
            }
        }

        return res;
    }

    /**
     * Returns the level of this section in the group hierarchy, used by the csv export.
     * 
     * @return level index of this section
     */
    int getExportLevel() {
        // The detail band sits one level below the deepest group: with groups.length 5 the detail
        // level is 3. Group headers and footers start at index 2, so a section found in group i
        // gets level i - 1.
        switch (type) {
        case 34:
            return renderer.getGroups().length - 2;
        case 31:
        case 32:
            boolean headerArea = (type == 31);
            for (int i = 2; i < renderer.getGroups().length; i++) {
                Group gr = renderer.getGroups()[i];
                Area a = headerArea ? gr.header : gr.footer;
                for (int j = 0; j < a.sections.length; j++) {
                    if (a.sections[j] == this) {
                        return i - 1;
                    }
                }
            }
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("csv export: section " + this + " proceeded with lev 0");
            }
            // Reached only when the section is in no group area; level 0 keeps the export going.
            return 0; // should not happen
        default:
            return 0;
        }
    }

    @Override
    public String paramString() {
        StringBuffer text = new StringBuffer();
        text.append("Section");
        text.append(" type:");
        text.append(this.getTypeAsString());
        text.append('(').append(this.type);
        text.append(')');
        // indexOf can throw while the section is detached from its area; -1 keeps paramString
        // usable for logging.
        text.append(" indexOf:");
        int index;
        try {
            index = this.indexOf();
        } catch (Exception ex) {
            index = -1;
        }
        text.append(index);
        return text.toString();
    }

    void attachElement(Element element) {
        element.section = this;
        getElementList().add(element);
    }

    /**
     * Parses the clipboard bytes into this section and returns the last element added. On any
     * failure the element list and the subreport list are cut back to their sizes before the
     * paste, so a rejected paste leaves no partial element behind.
     */
    public Element pasteElement(Object data) throws ReportException {
        int oldSize = getElementList().size();
        // Remembered so a pasted subreport can be checked and, on failure, rolled back.
        int oldSizeExtended = renderer.subreports == null ? 0 : renderer.subreports.size();
        Element elem = null;

        try {
            ReportXmlHandler xmlHandler = new ReportXmlHandler();
            xmlHandler.parseWith(this, ReportElementType.Element, (byte[]) data);
            if (oldSize == getElementList().size()) {
                throw new ReportException("The copy does not include an Element.", 0);
            }

            elem = getElementList().getElement(getElementList().size() - 1);

            // check elem type
            if (elem instanceof Subreport) { // is subreport
                // A subreport element must have brought a new subreport renderer with it; without
                // one the element would point at nothing.
                if (renderer.subreports == null || oldSizeExtended == renderer.subreports.size()) {
                    throw new ReportException("The copy does not include a Subreport.", 0);
                }
            } else if (elem instanceof CrossTab) {
                // Crosstabs are rejected in page header, page footer and detail sections.
                switch (type) {
                case 25:
                case 26:
                case 34:
                    Object[] params = {};
                    throw ReportExceptionFactory.createReportException(ErrorCode.pasteCrosstabNotAllowed, params);
                }
            }

            // reinforce references:
            // 1. clear all
            elem.resetReferences();
            // 2. add any
            elem.setReferences();

        } catch (Throwable t) {
            // Element/ section elements are reset to original size
            if (oldSize < getElementList().size()) {
                getElementList().setSize(oldSize);
            }
            // Subreports are reset to original size
            if (renderer.subreports != null && oldSizeExtended < renderer.subreports.size()) {
                while (renderer.subreports.size() > oldSizeExtended) {
                    renderer.subreports.remove(renderer.subreports.size() - 1);
                }
            }
            BaseUtils.printStackTrace(t);
            throw ReportExceptionFactory.createReportExceptionWithCause(t);
        }

        return (elem);
    }

    /**
     * Grows the section height so the element fits; the height never shrinks here. For a line the
     * height is raised to the line's y once its y passes the bottom; other elements need
     * y + height, e.g. y 300, height 120 in a 375 high section gives 420.
     */
    void placeElement(Element elem, boolean add) throws ReportException {

        if (elem instanceof AbstractLineElement) {
            // set section height if necessary
            if (((AbstractLineElement) elem).getY() > height) {
                height = ((AbstractLineElement) elem).getY();
            }
            elem.section = this;
        } else {
            // set section height if necessary
            if (elem.height + elem.y > height) {
                height = elem.height + elem.y;
            }
            elem.section = this;
        }
        if (add) {
            getElementList().add(elem);
        }
    }

    /**
     * Used by the parser and factory paths that have no way to report failure: errors are logged
     * and the element may not be in the list.
     */
    void addElementQuietly(Element elem) {
        try {
            placeElement(elem, true);
        } catch (Exception ex) { // Exception may be a ReportException
            BaseUtils.info(ex.getMessage());
            BaseUtils.printStackTrace(ex);
        }
    }

    public void moveElement(Element elem, Section newParent) throws ReportException {
        container.moveElement(elem, newParent.container);
    }

    public Vector getElementsV() {
        return container.getElementsV();
    }

    public Element[] getElements() {
        return container.getElements();
    }

    /**
     * Resets render flags before a new render pass. Crosstabs (type 49) also get their column
     * cursor reset. Elements of subreport sections get only the rendered flag cleared, not the
     * render state.
     */
    void resetElementsForRender(ReportCreatorHolder reportCreator, RenderBand elemRender) {
        Element[] elements = getElements();
        elemRender.setPrepared(false);

        for (int idx = 0; idx < elements.length; ++idx) {
            Element elem = elements[idx];
            elem.rendered = false;
            elem.renderState = elem.initialRenderState;
            if (elem.type == 49) {
                ((CrossTab) elem).lastColumnIndex = -1;
            }
        }
        // reset the elements of the subreports
        if (reportCreator.subreports != null) {
            for (int idx2 = 0; idx2 < reportCreator.subreports.size(); ++idx2) {
                ReportRenderer report = reportCreator.subreports.get(idx2);
                ArrayList secs = report.getSections();
                if (secs.size() > 0) {
                    for (int idx3 = 0; idx3 < secs.size(); ++idx3) {
                        Element[] sectionElements = ((Section) secs.get(idx3)).getElements();
                        for (int idx4 = 0; idx4 < sectionElements.length; ++idx4) {
                            Element elem = sectionElements[idx4];
                            elem.rendered = false;
                            if (elem.type == 49) {
                                ((CrossTab) elem).lastColumnIndex = -1;
                            }
                        }
                    }
                }
                // A subreport still running from an earlier pass is stopped and waited for, so it
                // does not write into the new pass.
                if (!report.isFinished() && report.isStarted()) {
                    report.stopAndWait();
                }
            }
        }

    }

    /**
     * Adds a FieldElement containing a Field to a Section.
     * The position of the FieldElement has to be defined by the user!
     * 
     * @param field contains the Field which value is to be displayed
     * @param x starting point on the x axis
     * @param y starting point on the y axis
     * @param width of FieldElement
     * @param height of FieldElement
     * @return FieldElement
     * @throws ReportException
     */
    public FieldElement addFieldElement(Field field, int x, int y, int width, int height) throws ReportException {
        // Checked separately because the binary-type check below reads field.getValueType().
        if (field == null) {
            throw new IllegalArgumentException("Parameter 'field' is null.");
        }
        int valType = field.getValueType();
        // Value type 14 is rejected; the comment marks these as binary fields, which cannot be
        // shown as a field element.
        if ((field != null) && (valType == 14)) { // avoid display of binary fields
            Object[] params = {};
            throw ReportExceptionFactory.createReportException(ErrorCode.NoBinaryFieldElement, params);
        }
        return container.addFieldElement(field, x, y, width, height);
    }

    /**
     * Also builds elements while parsing, where field is null; initFromField runs after the
     * element is added so the element already belongs to this section.
     */
    private FieldElement createFieldElement(Field field, int x, int y, int w, int h) {
        FieldElement fieldElem = new FieldElement(renderer, this);
        fieldElem.setField(field);
        fieldElem.x = x;
        fieldElem.y = y;
        fieldElem.width = w;
        fieldElem.height = h;
        addElementQuietly(fieldElem);
        fieldElem.initFromField();
        return fieldElem;
    }

    /**
     * Adds a DatabasePicture containing a Field to a Section.
     * The position of the DatabasePicture has to be defined by the user!
     * 
     * @param field Field containing the database picture
     * @return DatabasePicture which was added to the Section, or null on error
     */
    public DatabasePicture addDatabasePicture(Field field, int x, int y, int width, int height) {
        DatabasePicture picture = null;
        try {
            picture = container.addDatabasePicture(field, x, y, width, height);
        } catch (Exception e) {
            picture = null;
            e.printStackTrace();
        }
        return picture;
    }

    /**
     * Adds a Box to a Section.
     * The position and size of the box has to be defined by the user.
     * 
     * @param x start position on x axis
     * @param y start position on y axis
     * @param width the width of the box
     * @param height the height of the box
     * @return Box which was added to the Section
     */
    public Box addBox(int x, int y, int width, int height) {
        return container.addBox(x, y, width, height);
    }

    /**
     * same as addBox but with additional parent section.
     */
    public Box addBox(int x, int y, int width, int height, int offsetY2, Section dynParent) {
        return container.addBox(x, y, width, height, offsetY2, dynParent);
    }

    public CrossTab addCrossTab(int x, int y, SummaryField summary) {
        return container.addCrossTab(x, y, summary);
    }

    /**
     * Uses the container's sized crosstab factory when it can; otherwise it falls back to
     * addCrossTab, which ignores width and height.
     */
    CrossTab addCrossTabChecked(int x, int y, int width, int height, SummaryField summary) {
        if (container instanceof SectionElementContainer) {
            return ((SectionElementContainer) container).createCrossTab(x, y, width, height, summary);
        }
        return container.addCrossTab(x, y, summary);
    }

    /**
     * Adds a chart to a section.
     * The position and size of the chart have to be defined by the user, an
     * example would be <code>section.addChart2(style,0,0,100,100)</code>.
     * 
     * @param style
     * @param posX the left edge of the chart
     * @param posY the top edge of the chart
     * @param width of the chart
     * @param height of the chart
     * @return Chart2 which was added to the section
     */
    public Chart2 addChart2(ChartStyle style, int posX, int posY, int width, int height) {
        return container.addChart2(style, posX, posY, width, height);
    }

    /**
     * Adds a horizontal line to a section.
     * Horizontal lines can only be lines of zero height.
     * 
     * @param x starting position on the x axis
     * @param y starting position on the y axis
     * @param width the width of the line
     * @return horizontal Line or null
     */
    public Line addHorizontalLine(int x, int y, int width) {
        return container.addHorizontalLine(x, y, width);
    }

    /**
     * Adds a JavaBean to a section.
     * 
     * @param classname
     * @param x
     * @param y
     * @param width Width of the bean
     * @param height Height of the bean
     * @return JavaBean
     * @throws com.inet.report.ReportException containing detail message
     */
    public JavaBean addJavaBean(String classname, int x, int y, int width, int height) throws ReportException {
        return container.addJavaBean(classname, x, y, width, height);
    }

    /**
     * Adds a vertical line to a section.
     * Vertical Lines can only be lines of zero width.
     * 
     * @param x starting position of the line on the x axis
     * @param yStart starting position on the y axis
     * @param yEnd end position on the y axis, must be larger than yStart
     * @return vertical Line or null
     */
    public Line addVerticalLine(int x, int yStart, int yEnd) {
        return container.addVerticalLine(x, yStart, yEnd);
    }

    /**
     * Adds a vertical line to a section and set the end section.
     * 
     * @param x starting position of the line on the x axis
     * @param yStart starting position on the y axis
     * @param yEnd end position on the y axis, must be larger than yStart
     * @param endSection the end section, maybe null.
     * @return vertical Line
     */
    public Line addVerticalLine(int x, int yStart, int yEnd, Section endSection) {
        return container.addVerticalLine(x, yStart, yEnd, endSection);
    }

    /**
     * Adds a Picture to a Section.
     * The position and the size of the picture has to be defined by the user.
     * <table border=1>
     * <tr><td>Example</td><td>addPicture(100,50,200,300,"c:\\test.png");</td></tr>
     * </table>
     * 
     * @param x the x-position
     * @param y the y-position
     * @param width the width
     * @param height the height
     * @param filename a local filename
     * @return Picture that was added to the Section
     * @throws com.inet.report.ReportException containing detail message
     * @see #addPicture(int, int, int, int, File)
     */
    public Picture addPicture(int x, int y, int width, int height, String filename) throws ReportException {
        return container.addPicture(x, y, width, height, filename);
    }

    /**
     * Adds a Picture to a Section.<br>
     * This does the same as {@link #addPicture(int, int, int, int, String)}
     * 
     * @param x the x-position
     * @param y the y-position
     * @param width the width
     * @param height the height
     * @param file the picture file
     * @return Picture that was added to the Section
     * @throws com.inet.report.ReportException containing detail message
     * @see #addPicture(int, int, int, int, String)
     */
    public Picture addPicture(int x, int y, int width, int height, File file) throws ReportException {
        return container.addPicture(x, y, width, height, file);
    }

    /**
     * same as addPicture(int,int,int,int,String);
     */
    public Picture addPicture(int x, int y, int width, int height, int[] rgbPixels) throws ReportException {
        return container.addPicture(x, y, width, height, rgbPixels);
    }

    /**
     * same as addPicture(int,int,int,int,String);
     */
    public Picture addPicture(int x, int y, int width, int height, byte[] imageBytes) throws ReportException {
        return container.addPicture(x, y, width, height, imageBytes);
    }

    /**
     * same as addPicture(int,int,int,int,String);
     */
    public Picture addPicture(int x, int y, int width, int height, BufferedImage image) throws ReportException {
        return container.addPicture(x, y, width, height, image);
    }

    /**
     * Reads the whole file into an array sized by File.length(). A file larger than
     * Integer.MAX_VALUE bytes truncates the size on the int cast. If the file gets shorter while
     * being read, the rest of the array stays zero.
     */
    static byte[] readFileBytes(File file) throws ReportException {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));

            int bytesRead = 0;
            // read may return fewer bytes than asked for, so the loop keeps reading until the
            // array is full or EOF.
            for (int offset = 0; offset < size; offset += bytesRead) {
                bytesRead = bis.read(bytes, offset, size - offset);
                if (bytesRead < 0) { // EOF
                    break;
                }
            }

            return bytes;
        } catch (IOException e) {
            Object[] params = { file };
            // Every IO failure, not only a missing file, is reported with the report-not-found
            // error code.
            throw ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.RptNotFound, params);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                BaseUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Bounds order from AttributeUtils.getBounds is x, y, width, height.
     */
    private Picture parsePicture(Attributes attrs) {
        int[] r = AttributeUtils.getBounds(attrs);
        Picture picture = new Picture(renderer, this);
        picture.x = r[0];
        picture.y = r[1];
        picture.width = r[2];
        picture.height = r[3];

        addElementQuietly(picture);
        return picture;
    }

    /**
     * Returns the next new unused index for embedding a picture.
     * 
     * @param re the report renderer holding the embedded content
     * @return the highest used embedding index plus one
     */
    static final int nextEmbeddingIndex(ReportRenderer re) {
        int maxIdx = 0;
        for (String url : re.getEmbeddedContent().keySet()) {
            if (url.startsWith("embedding ")) {
                int idx = Integer.parseInt(url.substring("embedding ".length()));
                if (idx > maxIdx) {
                    maxIdx = idx;
                }
            }
        }

        return maxIdx + 1;
    }

    public void copyContent(Section section) {
        container.copyContent(section.container);
    }

    /**
     * Creates a new {@link Subreport} object inside the report, and a new
     * {@link ReportEngine} for the subreport.
     * <br>
     * Example:
     * <code>Subreport subr = section.addSubreport(0, 0, 100, 100)</code>
     * The engine of the subreport can then be accessed with
     * {@link Subreport#getEngine()}.
     *
     * @param x the x-position of the Subreport
     * @param y the y-position of the Subreport
     * @param width the width of the Subreport
     * @param height the height of the Subreport
     * @param structure the source of the subreport
     * @return the added {@link Subreport} object
     * @see #addSubreport(int, int, int, int)
     * @throws ReportException, MalformedURLExcepion or FileNotFoundException
     */
    public Subreport addSubreport(int x, int y, int width, int height, String structure)
            throws ReportException, MalformedURLException, FileNotFoundException {
        return container.addSubreport(x, y, width, height, structure);
    }

    /**
     * Creates a new {@link Subreport} object inside the report, and a new
     * {@link ReportEngine} for the subreport.
     * <br>
     * Example:
     * <code>Subreport subr = section.addSubreport(0, 0, 100, 100)</code>
     * The engine of the subreport can then be accessed with
     * {@link Subreport#getEngine()}.
     * 
     * @param x the x-position of the Subreport
     * @param y the y-position of the Subreport
     * @param width the width of the Subreport
     * @param height the height of the Subreport
     * @return the added {@link Subreport} object
     * @see #addSubreport(int, int, int, int, String)
     */
    public Subreport addSubreport(int x, int y, int width, int height) {
        return container.addSubreport(x, y, width, height);
    }

    /**
     * Adds a piece of text to the section.
     * The position and size of the text has to be defined by the user.
     * 
     * @param x the x-position
     * @param y the y-position
     * @param width the width
     * @param height the height
     * @return the added Text object
     */
    public Text addText(int x, int y, int width, int height) {
        return container.addText(x, y, width, height);
    }

    /**
     * Removes the specified Element from a Section.
     * 
     * @param elem the Element to be removed
     */
    public void remove(final Element elem) {
        if (elem == null) {
            throw new IllegalArgumentException("Parameter 'elem' is null");
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug(LocalizedMessages.getMsg("removing", elem.paramString())); //$NON-NLS-1$
        }

        // A null result from the list means the element was not in this section.
        if (getElementList().remove(elem) == null) {
            throw new IllegalArgumentException("Element not found");
        }

        // Pictures (type 46) can share embedded content by index; only the list of this section is
        // checked for other users.
        if (elem.type == 46) {
            int embeddingIndex = ((Picture) elem).embeddingIndex;
            boolean foundOtherPict = false;
            for (int i = 0; i < getElementList().size(); ++i) {
                Element e = getElementList().getElement(i);
                if (e.type == 46) {
                    if (((Picture) e).embeddingIndex == embeddingIndex) {
                        foundOtherPict = true;
                        break;
                    }
                }
            }
            // the embedded picture is removed if no other picture uses it
            if (!foundOtherPict) {
                final String url = "embedding " + embeddingIndex;
                renderer.getEmbeddedContent().remove(url);
            }
        } else if (elem.type == 39) {
            // Subreport elements (type 39) own a renderer in renderer.subreports, matched by id.
            int subreportID = ((Subreport) elem).subreportId;
            for (int i = 0; i < renderer.subreports.size(); ++i) {
                if (renderer.subreports.get(i).id == subreportID) {
                    renderer.subreports.remove(i);
                    break;
                }
            }
        }

        // Detach comes before resetReferences and onRemoved, so those run on an element that no
        // longer has a section.
        elem.section = null;
        elem.resetReferences();
        elem.onRemoved();

        Fields.fireChanged(renderer, null, 3);
    }

    /**
     * Returns the section name depending on the specified number.<br>
     * For instance: 1 returns 'b' and 26 returns 'aa'
     * 
     * @param sectionNumber
     * @return section name
     * @throws ReportException is thrown if <b>sectionNumber</b> is smaller than
     *             zero
     */
    public String getSectionNameByNumber(int sectionNumber) throws ReportException {
        String name = "";
        if (sectionNumber < 0) {
            Object[] params = {};
            throw ReportExceptionFactory.createReportException(ErrorCode.outOfRange, params);
        }
        int mod = sectionNumber / 26;
        int rest = sectionNumber % 26;
        if (mod != 0) {
            name += getSectionNameByNumber(mod - 1);
        }
        name += LETTERS[rest];

        return name;
    }

    private final static char LETTERS[] = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
            'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };

    /**
     * Returns the name of the section (for example: RH, PHa, GF2b).
     * 
     * @return name of the section
     * @throws ReportException
     */
    public String getName()
            throws ReportException {
        // Names follow the pattern area code, then for groups a 1-based group number, then a
        // letter suffix. The suffix is left off when the area has exactly one section. Page areas
        // of a subreport (renderer id not 0) have no name.
        int j;
        int i;
        Group group = null;
        Area area = null;
        int number = 0;
        boolean isLastSection = false;

        switch (type) {
        case 34:
            {
                number = renderer.detailArea.indexOfSection(this);
                int max = renderer.detailArea.getSectionCount();
                // With number 0 and max 1 this is the only section of the area, so no letter
                // suffix is added.
                if (number == 0 && number == max - 1) {
                    return "D";
                }
                return "D" + getSectionNameByNumber(number);
            }
        case 31:

            // The loop stops at the first match, so group is the group that holds this section.
            headerLoop:
            for (i = 2; i < renderer.getGroups().length; i++) {
                group = renderer.getGroups()[i];
                area = group.header;
                for (j = 0; j < area.getSectionCount(); j++) {
                    if (area.getSection(j) == this) {
                        number = area.indexOfSection(this);
                        // j equals the last index and number is 0 only when the area has exactly
                        // one section.
                        if (number == 0 && j == (area.getSectionCount() - 1)) {
                            isLastSection = true;
                        }
                        break headerLoop;
                    }
                }
            }
            if (isLastSection) {
                return "GH" + (group.indexOf() + 1);
            }
            return "GH" + (group.indexOf() + 1) + getSectionNameByNumber(number);

        case 32:

            footerLoop:
            for (i = 2; i < renderer.getGroups().length; i++) {
                group = renderer.getGroups()[i];
                area = group.footer;
                if (area != null) {
                    for (j = 0; j < area.getSectionCount(); j++) {
                        if (area.getSection(j) == this) {
                            number = area.indexOfSection(this);
                            if (number == 0 && j == (area.getSectionCount() - 1)) {
                                isLastSection = true;
                            }
                            break footerLoop;
                        }
                    }
                }
            }
            if (isLastSection) {
                return "GF" + (group.indexOf() + 1);
            }
            return "GF" + (group.indexOf() + 1) + getSectionNameByNumber(number);
        case 28:
            number = renderer.reportHeaderArea.indexOfSection(this);
            int max = renderer.reportHeaderArea.getSectionCount();
            if (number == 0 && number == max - 1) {
                return "RH";
            }
            return "RH" + getSectionNameByNumber(number);
        case 29:
            number = renderer.reportFooterArea.indexOfSection(this);
            max = renderer.reportFooterArea.getSectionCount();
            if (number == 0 && number == max - 1) {
                return "RF";
            }
            return "RF" + getSectionNameByNumber(number);
        case 25:
            if (renderer.id == 0) {
                number = renderer.pageHeaderArea.indexOfSection(this);
                max = renderer.pageHeaderArea.getSectionCount();
                if (number == 0 && number == max - 1) {
                    return "PH";
                }
                return "PH" + getSectionNameByNumber(number);
            }
            return "";
        case 26:
            if (renderer.id == 0) {
                number = renderer.pageFooterArea.indexOfSection(this);
                max = renderer.pageFooterArea.getSectionCount();
                if (number == 0 && number == max - 1) {
                    return "PF";
                }
                return "PF" + getSectionNameByNumber(number);
            }
            return "";
        default:
            return "";
        }
    }

    /**
     * Sets the suppressIfBlank PropertyField. This flag specifies, should
     * the section be shown if no data is availible. 
     * 
     * @param suppressIfBlank
     */
    public void setSuppressIfBlank(boolean suppressIfBlank) {
        this.suppressIfBlank = suppressIfBlank;
    }

    /**
     * @return if the section should be suppressed if no data is availible
     */
    public boolean getSuppressIfBlank() {
        return suppressIfBlank;
    }

    /**
     * Sets a new formula to the suppressIfBlank property.
     * 
     * @param formula
     */
    public void setSuppressIfBlankFormula(FormulaField formula) {
        FormulaField.clearFormula(suppressIfBlankFormula);
        this.suppressIfBlankFormula = initPropertyFormula(formula, 1087, "suppress empty section");
    }

    /**
     * Returns the formula used to define the suppressIfBlank property.
     * The result will be null, if no formula is used.
     * 
     * @return formula used to define the suppressIfBlank property or null
     */
    public FormulaField getSuppressIfBlankFormula() {
        return suppressIfBlankFormula;
    }

    /**
     * Sets the underlayFollow PropertyField. If this flag is set to true,
     * a section that follows the section will be printed behind the current
     * section.
     * 
     * @param underlayFollow
     */
    public void setUnderlayFollow(boolean underlayFollow) {
        this.underlayFollow = underlayFollow;
    }

    /**
     * @return whether the following section is printed behind this section
     */
    public boolean getUnderlayFollow() {
        return underlayFollow;
    }

    /**
     * Sets the underlayFollowFormula. PropertyField. This formula specifies, if
     * a section that follows the section will be printed behind the current
     * section.
     * 
     * @param underlayFollowFormula
     */
    public void setUnderlayFollowFormula(FormulaField underlayFollowFormula) {
        FormulaField.clearFormula(this.underlayFollowFormula);
        this.underlayFollowFormula = initPropertyFormula(underlayFollowFormula, 1086, "underlay following section");
    }

    /**
     * @return the underlayFollowFormula
     */
    public FormulaField getUnderlayFollowFormula() {
        return underlayFollowFormula;
    }

    public int getReportElementsCount() {
        return container.getReportElementsCount();
    }

    public Element getReportElement(int index) {
        return container.getReportElement(index);
    }

    /**
     * Writes the Section tag with type, width and height, then the properties, then each element
     * in list order.
     */
    void writeXml(PrintWriter pw, int indent) {
        String spaces = BaseUtils.getSpaces(indent);
        pw.print(spaces + "<" + "Section" + XmlWriter.attribute("type", getTypeAsString())
                + XmlWriter.attribute("width", XmlWriter.intToString(width))
                + XmlWriter.attribute("height", XmlWriter.intToString(height)) + ">\n");
        writeSectionProperties(pw, indent + 1);
        for (int i = 0; i < getElementList().size(); i++) {
            getElementList().getElement(i).writeXml(pw, indent + 1);
        }
        pw.print(spaces + "<" + "/" + "Section" + ">\n");
    }

    /**
     * Properties are written into a buffer first, so the SectionProperties wrapper is left out
     * when nothing differs from the defaults.
     */
    void writeSectionProperties(PrintWriter pw, int indent) {
        String spaces = BaseUtils.getSpaces(indent);

        indent = indent + 1;
        StringBuffer propBuffer = new StringBuffer();
        writeProperties(propBuffer, indent);
        if (propBuffer.length() > 0) {
            pw.print(spaces + "<" + "SectionProperties" + ">\n");
            pw.print(propBuffer.toString());
            pw.print(spaces + "<" + "/" + "SectionProperties" + ">\n");
        }
    }

    /**
     * Aligns elements whose y positions differ by at most <code>diff</code> and replaces
     * the element list of this section with the sorted result.
     * 
     * @param diff allowed difference of aligned elements
     * @param allElements whether subreports are included
     * @param collectRedundants whether the handled elements are collected and returned
     * @return the handled elements or null if they are not collected
     */
    ElementList replaceElements(int diff, boolean allElements, boolean collectRedundants) {

        ElementList output = new ElementList();
        ElementList redundantFields = null;
        if (collectRedundants) {
            redundantFields = new ElementList();
        }
        int j;
        for (int i = 0; i < getElementList().size(); i++) {
            Element elem = getElementList().getElement(i);
            if (elem.x >= 0) {

                // true for a horizontal line within this section
                boolean isLine = false;
                switch (elem.type) {
                case 35:
                case 36:
                    // A suppressed text or field with no suppress formula is never shown, so it is
                    // left out unless its field has type 13.
                    if (elem.isSuppress() && elem.getSuppressFormula() == null && elem.field != null && elem.field.type != 13) {
                        continue;
                    }
                    break;
                case 37:
                    {
                        Line line = (Line) elem;
                        // A horizontal line in this section has y equal to y2 and ends in this
                        // section; vertical lines of that kind are dropped.
                        boolean isVertical = line.x == line.getX2();
                        if (line.y == line.getY2() && line.getEndSection() == line.section) {
                            isLine = true;
                        }
                        if (isLine) {
                            if (isVertical) {
                                continue;
                            }
                            // Endpoints are swapped so that x is at most x2; the sort below
                            // compares x.
                            if (line.x > line.getX2()) {
                                int x2 = line.getX2();
                                line.setX2(line.x);
                                line.x = x2;
                            }
                            break;
                        }
                        // Vertical lines ending in this section are made to run from top to
                        // bottom.
                        if (isVertical && this == line.getEndSection() && line.y > line.getY2()) {
                            int y2 = line.getY2();
                            line.setY2(line.y);
                            line.y = y2;
                        }
                        break;
                    }
                case 38:
                case 42:
                case 46:
                case 48:
                case 49:
                case 68:
                    break;
                case 39:
                    {
                        if (!allElements) {
                            continue;
                        }
                        ReportRenderer actRe = null;
                        for (j = 0; j < renderer.subreports.size(); j++) {
                            ReportRenderer re = renderer.subreports.get(j);
                            if (re.id == ((Subreport) elem).subreportId) {
                                actRe = re;
                                break;
                            }
                        }
                        if (actRe == null) {
                            continue;
                        }
                        break;
                    }
                default:
                    continue;
                }

                // insert the element sorted by y and x, aligning it with an element in the same row
                for (j = output.size() - 1; j >= 0; j--) {
                    Element check = output.getElement(j);
                    if (elem.y > check.y - diff) {
                        if (elem.y > check.y + diff) {
                            if (j == output.size() - 1) {
                                output.add(elem);
                            } else {
                                output.insert(elem, j + 1);
                            }
                            break;
                        }
                        // adjust y value to the element in the same row
                        elem.y = check.y;
                        if (isLine) {
                            ((AbstractLineElement) elem).setY2(elem.y);
                        }
                        if (elem.x > check.x - diff) {
                            if (j == output.size() - 1) {
                                output.add(elem);
                            } else {
                                output.insert(elem, j + 1);
                            }
                            break;
                        }
                    }
                }
                // position start element
                if (j == -1) {
                    output.insert(elem, 0);
                }
                if (collectRedundants) {
                    redundantFields.add(elem);
                }
            }
        }
        // The sorted list replaces the section contents; elements that were skipped are removed
        // from the section.
        replaceElements(output);

        return redundantFields;
    }

    /**
     * Aligns the text and field elements whose y positions differ by at most
     * <code>lines</code>. Lines and elements of type 38 are dropped, all other
     * elements are appended after the aligned ones.
     * 
     * @param lines allowed difference of aligned elements
     */
    void alignElements(int lines) {

        List input = new ArrayList<>();
        ElementList output = new ElementList();
        int j;
        for (int i = 0; i < getElementList().size(); i++) {
            Element elem = getElementList().getElement(i);
            if (elem.x >= 0) {
                switch (elem.type) {
                case 35:
                case 36:
                    // Unlike replaceElements, a suppressed element with a null field is also
                    // skipped here.
                    if (elem.isSuppress() && elem.getSuppressFormula() == null && (elem.field == null || elem.field.type != 13)) {
                        break;
                    }
                    for (j = output.size() - 1; j >= 0; j--) {
                        Element check = output.getElement(j);
                        if (elem.y > check.y - lines) {
                            if (elem.y > check.y + lines) {
                                if (j == output.size() - 1) {
                                    output.add(elem);
                                } else {
                                    output.insert(elem, j + 1);
                                }
                                break;
                            }
                            // adjust y value to the element in the same row
                            elem.y = check.y;
                            if (elem.x > check.x - lines) {
                                if (j == output.size() - 1) {
                                    output.add(elem);
                                } else {
                                    output.insert(elem, j + 1);
                                }
                                break;
                            }
                        }
                    }
                    // position start element
                    if (j == -1) {
                        output.insert(elem, 0);
                    }
                    break;

                case 37:
                case 38:
                    break;

                default:
                    input.add(elem);
                    break;
                }
            }
        }
        // If no text or field was aligned, the output stays empty and every element of the section
        // is removed.
        if (output.size() != 0) {
            for (int i = 0; i < input.size(); i++) {
                output.add((Element) input.get(i));
            }
        }

        replaceElements(output);
    }

    @Override
    public int indexOf() {
        // getParent throws instead of returning null, so the null check never takes effect.
        Area area = (Area) getParent();
        if (area != null) {
            for (int i = 0; i < area.getSectionCount(); i++) {
                if (area.sections[i] == this) {
                    return i;
                }
            }
            throw new IllegalStateException("Section not found in parent area.");
        }
        throw new IllegalStateException("Parent area of section not found.");
    }

    /**
     * Reorders the elements of this section by type: elements of type 38 first,
     * then lines, then all other elements.
     */
    void sortElementsByType() {
        // trailingElements is always empty. Subreports (type 39) go with the other elements. The
        // order inside each group stays the same as before.
        int oldSize = getElementList().size();
        int i = 0;
        Element elem = null;
        ElementList boxElements = new ElementList();
        ElementList lineElements = new ElementList();
        ElementList otherElements = new ElementList();
        ElementList trailingElements = new ElementList();

        for (i = 0; i < oldSize; i++) {
            elem = getElementList().getElement(i);
            switch (elem.type) {
            case 37:
                lineElements.add(elem);
                break;
            case 38:
                boxElements.add(elem);
                break;
            case 39:
                otherElements.add(elem);
                break;
            default:
                otherElements.add(elem);
                break;
            }
        }
        getElementList().setSize(0);
        // reinsert in new ordering
        getElementList().addAll(boxElements);
        getElementList().addAll(lineElements);
        getElementList().addAll(otherElements);
        getElementList().addAll(trailingElements);
    }

    /**
     * An element not in this list may belong to a crosstab's description section; it is then moved
     * there.
     */
    void reinsertElement(Element elem, int index) {
        if (getElementList().contains(elem)) {
            // elem moved within a section
            getElementList().remove(elem);
            getElementList().insert(elem, index);
        } else {
            if (elem == null) {
                throw new IllegalArgumentException("Element is null.");
            }
            Element parent = elem.parentElement;
            if (parent instanceof CrossTab) {
                ((CrossTab) parent).getDescriptionSection().reinsertElement(elem, index);
            } else {
                throw new IllegalStateException("Parent section does not contain this element.");
            }
        }
    }

    @Override
    void setVisibleState(boolean isVisible, boolean areElementsVisible) {
        visible = isVisible;
    }

    @Override
    void changeAllAliases(String oldAlias, String newAlias, Datasource affectedDS) throws ReportException {
        super.changeAllAliases(oldAlias, newAlias, affectedDS);

        for (int i = 0; i < getElementList().size(); i++) {
            ((Element) getElementList().getObjectAt(i)).changeAllAliases(oldAlias, newAlias, affectedDS);
        }
    }

    @Override
    public void setReferences() {
        super.setReferences();
        for (int i = 0; i < getElementList().size(); i++) {
            ((Element) getElementList().getObjectAt(i)).setReferences();
        }
    }

    @Override
    public void resetReferences() {
        super.resetReferences();
        for (int i = 0; i < getReportElementsCount(); i++) {
            getReportElement(i).resetReferences();
        }
    }

    @Override
    public List getPropertyFormulas() {
        List ret = super.getPropertyFormulas();
        if (this.suppressIfBlankFormula != null) {
            ret.add(this.suppressIfBlankFormula);
        }
        if (underlayFollowFormula != null) {
            ret.add(underlayFollowFormula);
        }
        return ret;
    }

    boolean contains(Element elem) {
        return getElementList().indexOf(elem) != -1;
    }

    public void setUseColor(boolean useColor) {
        this.useColor = useColor;
    }

    public boolean getUseColor() {
        return this.useColor;
    }

    /**
     * The main report, or an on-demand subreport, uses the paper width minus the left and right
     * margins. An embedded subreport uses the width of its element. If the engine cannot be
     * reached, the width from Region is used.
     */
    @Override
    public int getWidth() {
        try {
            if (renderer.id == 0 || renderer.getEngine().getSubReportElement().isOnDemand()) {
                ReportProperties reportProperties = renderer.getEngine().getReportProperties();
                return reportProperties.getPaperWidth() - reportProperties.getMarginLeft() - reportProperties.getMarginRight();
            } else {
                return renderer.getEngine().getSubReportElement().getWidth();
            }
        } catch (ReportException e) {
            return super.getWidth();
        }
    }

    /**
     * Removes all elements of this section, plus any line in another section whose end lies in
     * this section, so no line is left pointing at a section that is gone.
     */
    void removeElementsFromAreas() throws ReportException {
        Engine engine = renderer.getEngine();
        int areaCount = engine.getAreaCount();
        for (int i = 0; i < areaCount; i++) {
            Area area = engine.getArea(i);
            if (area == null) {
                continue;
            }
            int sectionCount = area.getSectionCount();
            for (int j = 0; j < sectionCount; j++) {
                Section section = area.getSection(j);
                Vector<Element> elements = section.getElementsV();
                // Removing while iterating relies on getElementsV giving a Vector apart from the
                // live list.
                for (Element e : elements) {
                    if (section == this) { // remove yourself
                        remove(e);
                    } else {
                        if (e instanceof AbstractLineElement) {
                            AbstractLineElement line = (AbstractLineElement) e;
                            if (line.getEndSection() == this) {
                                section.remove(line);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public NodeParser parseElement(ReportElementType reType, String nodeName, Attributes attrs, Map<String, Object> meta)
            throws FatalParserException {

        // Returns the parser for a child node, or null when the node needs no handler. Element
        // nodes with an unknown type fall back to the default element type.
        NodeParser parser = null;
        Area.AreaAttribute type = Area.AreaAttribute.fromName(nodeName);
        switch (type) {
        case SectionProperties:
            break;
        case PropertyFormula:
            return super.parseElement(reType, nodeName, attrs, meta);
        case Element:
            String reTypeStr = attrs.getValue("type");
            if (reTypeStr != null) { // valid Element
                Element.ElementType elemType = Element.ElementType.defaultElementType;
                try {
                    elemType = Element.ElementType.valueOf(reTypeStr);
                } catch (IllegalArgumentException ex) {
                    // getting a element that this parser can't handle.
                }
                switch (elemType) {
                case LINE:
                case BOX:
                    parser = createElementOfType(elemType, attrs);
                    break;
                case TEXT:
                    parser = parseTextElement(attrs);
                    break;
                case FIELD:
                    parser = parseFieldElement(attrs);
                    break;
                case PICTURE:
                    parser = parsePicture(attrs);
                    break;
                case DATABASE_PICTURE:
                    parser = parseDatabasePicture(attrs);
                    break;
                case SUBREPORT:
                    parser = parseSubreport(attrs);
                    break;
                case CHART:
                    parser = parseChart(attrs);
                    break;
                case CROSSTAB:
                    parser = parseCrossTab(attrs);
                    break;
                case JAVABEAN:
                    parser = parseJavaBean(attrs);
                    break;
                case SIGNATURE:
                    parser = parseSignatureForm(attrs);
                    break;
                default:
                    // cant be created by this parser
                    break;
                }
            }
            break;
        default:
            applyAttribute(type, attrs);
            break;
        }

        return parser;

    }

    @Override
    public void parseEndElement(ReportElementType reType, String nodeName, Map<String, Object> meta)
            throws FatalParserException {
        // nothing to do
    }

    @Override
    public void parseText(String text, Map<String, Object> meta) {
        // nothing to do
    }

    /**
     * Attributes that are missing or not numeric stay 0; a bad number stops reading the attributes
     * that follow it.
     */
    private NodeParser createElementOfType(Element.ElementType elemType, Attributes attrs) {
        AbstractLineElement ret = null;
        int x = 0, y = 0;
        int width = 0, height = 0;
        int x2 = 0, y2 = 0;
        try {
            String attrValue = null;
            attrValue = attrs.getValue(AttributeUtils.Attribute.x_position.name());
            if (attrValue != null) {
                x = Integer.parseInt(attrValue);
            }
            attrValue = attrs.getValue(AttributeUtils.Attribute.y_position.name());
            if (attrValue != null) {
                y = Integer.parseInt(attrValue);
            }
            attrValue = attrs.getValue(AttributeUtils.Attribute.width.name());
            if (attrValue != null) {
                width = Integer.parseInt(attrValue);
            }
            attrValue = attrs.getValue(AttributeUtils.Attribute.height.name());
            if (attrValue != null) {
                height = Integer.parseInt(attrValue);
            }
            // line additional complements
            attrValue = attrs.getValue(AttributeUtils.Attribute.x2_position.name());
            if (attrValue != null) {
                x2 = Integer.parseInt(attrValue);
            }
            attrValue = attrs.getValue(AttributeUtils.Attribute.y2_position.name());
            if (attrValue != null) {
                y2 = Integer.parseInt(attrValue);
            }
        } catch (IllegalArgumentException ex) {
            // wrong element
        }
        Fields flowFields = null;
        try {
            flowFields = renderer.getFields();
        } catch (Exception exc) {
        }
        switch (elemType) {
        case LINE:
            // A width above 0 marks a horizontal line; otherwise the line is built from the two
            // endpoints with style and width 0.
            if (width > 0) { // setting for horizontal line
                ret = addHorizontalLine(x, y, width);
            } else { // setting for normal line
                Line line = new Line(renderer, this);
                line.x = x;
                line.y = y;
                line.setX2(x2);
                line.setY2(y2);
                line.lineStyle = 0;
                line.lineWidth = 0;
                addElementQuietly(line);
                ret = line;
            }
            if ((flowFields != null) && (flowFields.lineRegistry != null)) {
                flowFields.lineRegistry.register((Line) ret);
            }
            break;
        case BOX:
            // Box width comes from x2 - x rather than from the width attribute, and y2 is passed
            // as the bottom offset.
            ret = addBox(x, y, x2 - x, height, y2, null);
            if ((flowFields != null) && (flowFields.lineRegistry != null)) {
                flowFields.lineRegistry.register((Box) ret);
            }
            break;
        default:
            // cant be created by this parser
            break;
        }
        return ret;
    }

    private NodeParser parseTextElement(Attributes attrs) {
        NodeParser ret = null;
        int[] position = AttributeUtils.getBounds(attrs);
        if (AttributeUtils.isValidBounds(position)) {
            ret = addText(position[0], position[1], position[2], position[3]);
        }
        return ret;
    }

    private NodeParser parseFieldElement(Attributes attrs) {
        NodeParser ret = null;
        int[] position = AttributeUtils.getBounds(attrs);
        if (AttributeUtils.isValidBounds(position)) {
            ret = createFieldElement(null, position[0], position[1], position[2], position[3]);
        }
        return ret;
    }

    private NodeParser parseJavaBean(Attributes attrs) {
        NodeParser ret = null;
        int[] position = AttributeUtils.getBounds(attrs);
        if (AttributeUtils.isValidBounds(position)) {
            String className = "";
            String attrValue = attrs.getValue("classname");
            if (attrValue != null) {
                className = attrValue;
            }
            try {
                ret = addJavaBean(className, position[0], position[1], position[2], position[3]);
            } catch (ReportException e) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(e);
                }
                try {
                    ret = addJavaBean("com.inet.report.beans.ErrorJavaBean", position[0], position[1], position[2],
                            position[3]);
                    Properties p = new Properties();
                    p.put("ErrorJavaBean.originalClassName", className);
                    ((JavaBean) ret).setBeanProperty("properties", p);
                } catch (ReportException e1) {
                    BaseUtils.error(e1);
                }
            }
            attrValue = attrs.getValue("paintToImage");
            // If the error bean also failed, ret is null here and setting paintToImage throws
            // NullPointerException.
            if (attrValue != null) {
                ((JavaBean) ret).setPaintToImage(Boolean.valueOf(attrValue));
            }
        }
        return ret;
    }

    private NodeParser parseSubreport(Attributes attrs) {
        int[] position = AttributeUtils.getBounds(attrs);
        if (AttributeUtils.isValidBounds(position)) {
            return addSubreport(position[0], position[1], position[2], position[3]);
        }
        return null;
    }

    private NodeParser parseChart(Attributes attrs) {
        int[] position = AttributeUtils.getBounds(attrs);
        if (AttributeUtils.isValidBounds(position)) {
            return addChart2(Chart2.DEFAULT_CHART_STYLE, position[0], position[1], position[2], position[3]);
        }
        return null;
    }

    private NodeParser parseDatabasePicture(Attributes attrs) {
        NodeParser ret = null;
        int[] position = AttributeUtils.getBounds(attrs);
        if (AttributeUtils.isValidBounds(position)) {
            ret = addDatabasePicture(null, position[0], position[1], position[2], position[3]);
        }
        return ret;
    }

    private NodeParser parseCrossTab(Attributes attrs) {
        NodeParser ret = null;
        int[] position = AttributeUtils.getBounds(attrs);
        if (AttributeUtils.isValidBounds(position)) {
            // The crosstab starts empty: rows, columns and cells are filled in by the child nodes
            // that follow.
            CrossTab crossTab = addCrossTabChecked(position[0], position[1], position[2], position[3], null);
            CrossTabGridLineFormat.initDefaultGrid(crossTab);
            crossTab.rows = null;
            crossTab.columns = null;
            crossTab.cells = null;
            crossTab.extraHeight = 0;
            crossTab.extraWidth = 0;
            crossTab.lastRowIndex = 0;
            ret = crossTab;
        }
        return ret;
    }

    public SignatureForm addSignatureForm(int x, int y, int width, int height) {
        return container.addSignatureForm(x, y, width, height);
    }

    private NodeParser parseSignatureForm(Attributes attrs) {
        NodeParser ret = null;
        int[] position = AttributeUtils.getBounds(attrs);
        if (AttributeUtils.isValidBounds(position)) {
            ret = addSignatureForm(position[0], position[1], position[2], position[3]);
        }
        return ret;
    }

    /**
     * Despite the name, properties are copied from newSection into this section. The two formulas
     * at the end are shared, not cloned.
     */
    public void copyProperties(Section newSection) {
        super.copyRegionProperties(newSection);

        // copy properties
        setSuppressOnDrillDown(newSection.isSuppressOnDrillDown());
        setSuppressOnDrillDownFormula(newSection.getSuppressOnDrillDownFormula());
        setAtBottomOfPage(newSection.isAtBottomOfPage());
        setAtBottomOfPageFormula(newSection.getAtBottomOfPageFormula());
        setNewPageBefore(newSection.isNewPageBefore());
        setNewPageBeforeFormula(newSection.getNewPageBeforeFormula());
        setNewPageAfter(newSection.isNewPageAfter());
        setNewPageAfterFormula(newSection.getNewPageAfterFormula());
        setResetPageNumber(newSection.isResetPageNumber());
        setResetPageNumberFormula(newSection.getResetPageNumberFormula());

        this.suppressIfBlank = newSection.suppressIfBlank;
        this.suppressIfBlankFormula = newSection.suppressIfBlankFormula;
        this.underlayFollow = newSection.underlayFollow;
        this.underlayFollowFormula = newSection.underlayFollowFormula;
    }

    void replaceElements(ElementList newElements) {
        ((ElementContainerImpl) container).replaceElements(newElements);
    }

    ElementList getElementList() {
        return ((ElementContainerImpl) container).getElementList();
    }

    public void copyContent(SimpleElementContainer cloneSectionContainer) {
        container.copyContent(cloneSectionContainer);
    }

    public void moveElement(Element element, SimpleElementContainer targetContainer) throws ReportException {
        container.moveElement(element, targetContainer);
    }

    /**
     * Prepares this section for a data export: only the visible field elements
     * (type 36) are kept, except some special fields.
     * 
     * @return number of elements, after cleaning
     */
    public int cleanForDataExport() {
        ElementList output = new ElementList();
        Element elem;
        for (int i = 0; i < getElementList().size(); i++) {
            elem = getElementList().getElement(i);
            switch (elem.getType()) {
            case 36:
                {
                    boolean isVisible = true;
                    FormulaField suppressFormula = elem.getSuppressFormula();
                    if (suppressFormula == null) {
                        isVisible = !elem.isSuppress();
                    } else {
                        Field field = elem.getField();
                        if (field != null && field.getType() == 10) {
                            switch (((SpecialField) field).specialType) {
                            case 7:
                            case 9:
                            case 17:
                                continue;
                            default:
                                break;
                            }
                        }
                        try {
                            if (suppressFormula.getEvaluateTimeReal() == 0) {
                                // If the evaluator gives no Boolean, the formula is evaluated
                                // directly; if that also gives no Boolean, the element stays
                                // visible.
                                Object result = renderer.getFormulaEvaluator().evaluate(false, suppressFormula);
                                if (result instanceof Boolean) {
                                    isVisible = !((Boolean) result).booleanValue();
                                } else {
                                    Object directResult = suppressFormula.evaluate((Field) null, (Object) null);
                                    if (directResult instanceof Boolean) {
                                        isVisible = !((Boolean) directResult).booleanValue();
                                    }
                                }
                            }
                        } catch (ReportException e) {
                            BaseUtils.error(e);
                        }
                    }
                    if (!isVisible && (elem.field == null || elem.field.type != 13)) {
                        break;
                    }
                    Field field = elem.getField();
                    if (field != null && field.getType() == 10) {
                        switch (((SpecialField) field).specialType) {
                        case 7:
                        case 9:
                        case 17:
                            continue;
                        default:
                            break;
                        }
                    }
                    output.addElement(elem);
                    break;
                }
            default:
                break;
            }
        }

        replaceElements(output);

        return getElementList().size();
    }

    @Override
    void writeProperties(StringBuffer xml, int indent) {
        super.writeProperties(xml, indent);
        // Only values that differ from the defaults in suppressFlags are written.
        if (!suppressFlags.matchesBoolean(1087, suppressIfBlank)) {
            XmlWriter.appendValueElement(xml, indent, Area.AreaAttribute.SuppressEmptySection.name(),
                    XmlWriter.booleanToString(suppressIfBlank));
        }
        if (!suppressFlags.matchesBoolean(1086, underlayFollow)) {
            XmlWriter.appendValueElement(xml, indent, Area.AreaAttribute.UnderlayFollowingSection.name(),
                    XmlWriter.booleanToString(underlayFollow));
        }
        if (this.suppressIfBlankFormula != null) {
            suppressIfBlankFormula.saveProperty(xml, indent, "suppress empty section"); //NO18N
        }
        if (underlayFollowFormula != null) {
            underlayFollowFormula.saveProperty(xml, indent, "underlay following section"); //NO18N
        }

    }

    @Override
    void applyAttribute(Area.AreaAttribute type, Attributes attrs) {
        // Nodes without a value attribute are ignored entirely, the base class included.
        String attrValue = attrs.getValue("value");
        if (attrValue == null) {
            return;
        }
        super.applyAttribute(type, attrs);
        switch (type) {
        case SuppressEmptySection:
            this.suppressIfBlank = Boolean.valueOf(attrValue);
            break;
        case UnderlayFollowingSection:
            this.underlayFollow = Boolean.valueOf(attrValue);
            break;
        default:
            break;
        }
    }

    private static final PropertyMap suppressFlags = new PropertyMap();

    @Override
    void applyStringProperty(int property, String value) {
        switch (property) {
        case 1086:
            this.underlayFollow = Boolean.valueOf(value);
            break;
        case 1087:
            this.suppressIfBlank = Boolean.valueOf(value);
            break;
        default:
            super.applyStringProperty(property, value);
            break;
        }
    }

    @Override
    void applyFormulaProperty(int property, FormulaField formula) {
        switch (property) {
        case 1086:
            setUnderlayFollowFormula(formula);
            break;
        case 1087:
            setSuppressIfBlankFormula(formula);
            break;
        default:
            super.applyFormulaProperty(property, formula);
            break;
        }
    }

    void setLevelIndex(int levelIndex) {
        this.levelIndex = levelIndex;
    }

    int getLevelIndex() {
        return levelIndex;
    }

}
