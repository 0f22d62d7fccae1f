package com.inet.report;

import com.inet.report.beans.ErrorJavaBean;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.i18n.Msg;
import com.inet.report.list.ElementList;
import com.inet.report.list.IntPropertyMap;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.XMLTag;
import com.inet.report.renderer.base.ElementState;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.util.ParserUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * <code>Section</code> defines the data area to be printed.
 * <p>
 * A Area normally contains at least one section.
 */
public class Section extends Region implements ElementContainer {

    private boolean suppressBlank;

    private FormulaField suppressBlankFormula;

    private boolean underlayFollow;

    private FormulaField underlayFollowFormula;

    private final ElementContainer container;

    final static int STRUCTURES_MAX_COMPARE_SIZE = 100;

    /**
     * Internal index of this section, -1 if not set.
     */
    private int secIdx = -1;

    /**
     * Visibility flags of the elements of this section.
     */
    boolean[] visibles;

    /**
     * The default height is 375.
     */
    public static final int DEFAULT_HEIGHT = 375;

    private final static boolean SUBREPORTS_SHOULD_BE_IN_FRONT = false;

    /**
     * true => Section uses the alternating highlighting color.
     */
    private boolean useColor;

    /**
     * alphabet
     */
    private static final char[] ALPH = new char[] {
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'
    };

    private static final IntPropertyMap defaultAttributesAreaSection = new IntPropertyMap();

    /** create Section
     * @param arg_type Section type
     * @param rend the renderer of the report
     */
    Section(int arg_type, RendererBase rend){
        super(arg_type, rend);
        // All element handling is delegated to this container, and getElementList casts it to
        // SimpleElementContainerImpl.
        container = new ElementContainerImpl(rend, this);
    }

    /**
     * Returns the <code>Area</code> that this <code>Section</code> belongs to.
     *
     * @return The parent <code>Area</code>.
     *
     * @throws IllegalStateException
     *             This exception is thrown if the area related to this Section could not be found.
     * @see Area
     */
    public Object getParent() throws IllegalStateException {
        Area p;
        switch (type){
        case 28: // report header
            p = renderer.reportHeaderLink;
            break;
        case 29: // report footer
            p = renderer.reportFooterLink;
            break;
        case 25: // page header
            p = renderer.pageHeaderLink;
            break;
        case 26: // page footer
            p = renderer.pageFooterLink;
            break;
        case 31: // group header
            p = getArea(false);
            break;
        case 32: // group footer
            p = getArea(true);
            break;
        case 34: // details
            p = renderer.detailLink;
            break;
        default:
            throw new IllegalStateException("Illegal Section type: " + type);
        }
        if( p == null ) {
            throw new IllegalStateException("Parent for Section not available. Type: " + type);
        }
        return p;
    }

    /**
     * look for the header/footer area this Section section belongs to; returns null if not found
     */
    private Area getArea(boolean footer){
        for(int i = 0; i < renderer.getAreaPairs().length; i++){
            Group gr = renderer.getAreaPairs()[i];
            if( gr == null ) {
                continue;
            }
            Area le = footer ? gr.footerLink : gr.headerLink;
            // A group that has no area or no sections is skipped, and the later groups are still
            // searched.
            if( le == null || le.sections == null ) {
                continue;
            }
            for(int k = 0; k < le.sections.length; k++){
                if( le.sections[k] == this ) {
                    return le;
                }
            }
        }
        return null;
    }

    /**
     * The position  of the Area in a group area pair if this Area is a footer or header Area.
     * @return  the position  of the Area in a group area pair if this Area is a footer or header Area, 0 otherwise.
     */
    int getGroupLevel() {
        boolean footer;
        switch (type){
        case 28:
        case 25:
        case 29:
        case 26:
            return 0;
        case 32: // group footer
            footer = true;
            break;
        case 31: // group header
            footer = false;
            break;
        case 34: // details
            // A details section reports the deepest group level, which is the number of area pairs
            // minus the two non-group pairs.
            return renderer.getAreaPairs().length - 2;
        default:
            return 0;
        }
        // The group number is i - 1, so the first group (at index 2) reports level 1 and level 0
        // stays reserved for the non-group areas.
        for(int i = 2; i < renderer.getAreaPairs().length; i++){
            Group gr = renderer.getAreaPairs()[i];
            Area le = footer ? gr.footerLink : gr.headerLink;
            for(int k = 0; k < le.sections.length; k++){
                if( le.sections[k] == this ) {
                    return i - 1;
                }
            }
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug("csv export: section " + this + " proceeded with lev 0");
        }
        return 0;
    }

    /**
     * Gets a string describing the state of this section.
     * 
     * @return a string describing the state of this <code>Section</code>
     */
    @Override
    public String paramString() {
        StringBuilder sb = new StringBuilder();
        sb.append( "Section type:" ).append( getTypeAsString() ).append( '(' ).append( type ).append( ") indexOf:" );
        int io;
        try {
            // indexOf may throw when no parent is linked yet; -1 is then shown so that the
            // description never fails.
            io = indexOf();
        } catch( Exception e ) {
            io = -1;
        }
        sb.append( io );
        return sb.toString();
    }

    /**
     * Appends an element to this section without changing the size of the section.
     *
     * @param e <code>ReportElement</code> to be added.
     */
    void add(Element e) {
        e.parentSection = this;
        getElementList().addElement(e);
    }

    /**
     * Adds a copy of an element to the section. The element can be pasted to this section using the method <code>pasteElement</code>.
     *
     * @param cpy Element to be added.
     * @return Instance of the new element.
     * @throws ReportException
     *             If element to paste is not an element or too large.
     * @see Element#copyElement()
     */
    @Override
    public Element pasteElement(Object cpy) throws ReportException {
        return container.pasteElement(cpy);
    }

    /**
     * Adds an element to the <code>Section<code> and recalulates the correct size of the <code>Section</code>. This method is for internal
     * use after loading a report.
     *
     * @param arg_elem Element.
     * @param arg_add If switch is <code>true</code>, then Element is added to the Section, otherwise only the size of the section and the
     *            parent of the element are updated.
     * @exception ReportException
     */
    void addRDC(Element arg_elem, boolean arg_add) throws ReportException {
        if( arg_elem instanceof AbstractLineElement ) {
            // For line elements only the start y is checked. If it lies below the current height,
            // the height is raised to that y.
            if(  (((AbstractLineElement)arg_elem).getY() ) > height )
                height = ((AbstractLineElement)arg_elem).getY();
            arg_elem.parentSection = this;
        } else {
            // The section grows so that the element's bottom edge fits. For example, y 200 with
            // height 300 raises a height of 375 to 500. The section never shrinks here.
            if( arg_elem.getHeight() + arg_elem.y > height )
                height = arg_elem.getHeight() + arg_elem.y;
            arg_elem.parentSection = this;
        }
        if(arg_add) {
            getElementList().addElement(arg_elem);
        }
    }

    /**
     * Adds an element to the <code>Section<code> and recalulates the correct size of the <code>Section</code>. This method is for internal
     * use after loading a report.
     *
     * @param arg_elem Element.
     */
    void addRDC(Element arg_elem){
        try {
            addRDC(arg_elem, true);
        } catch (Exception e) {
            BaseUtils.info(e.getMessage());
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * Moves an element from this section to another section in the same report.
     *
     * @param arg_elem ReportElement to be moved.
     * @param to the section to move the element to.
     * @throws ReportException
     *             If the element could not be moved.
     */
    public void moveElement( Element arg_elem, Section to ) throws ReportException {
        container.moveElement(arg_elem, to.container);
    }

    /**
     * Gets a Vector of all ReportElements that belong to this section.
     *
     * @see #getElements()
     */
    @Override
    public Vector getElementsV() {
        return container.getElementsV();
    }

    /**
     * Returns all elements of this section.
     *
     * @return Array of ReportElement.
     */
    @Override
    public Element [] getElements()
    {
    	return container.getElements();
    }

    void reset(Report rep, SectionState sectionStateObject)
    {
        // Clears the per-pass state so the section can be rendered again. Each element's lastValue
        // is rolled back to its secondLastValue.
        sectionStateObject.setWriteNotFinish(false);
        sectionStateObject.setPrintOnlyCrossTab(false);
        int cnt = sectionStateObject.getElementCount();
        for (int i=0; i<cnt; i++)
        {
            ElementState es = sectionStateObject.getElement(i);
            es.reset();
            Element e = es.getModel();
            e.writeNotFinish = false;
            e.lastValue = e.secondLastValue;
        }
        if(rep.subReports != null)
        {
            for(int i=0; i < rep.subReports.size(); i++){
                RendererBase srep = rep.subReports.get(i);
                ArrayList<Section> secs = srep.getSections();
                if( secs.size() > 0 ){
                    for(int j = 0; j<secs.size(); j++){
                        Element [] elems = secs.get(j).getElements();
                        for( int k = 0,s2 = elems.length; k<s2; k++ ){
                            elems[k].writeNotFinish = false;
                        }
                    }
                }
                // Subreports that started but did not finish are stopped so that a new pass starts
                // from a clean state.
                if( !srep.isFinished() ){
                    if( srep.isStarted() ) srep.stopRenderer();
                }
            }
        }
    }

    /**
     * Adds an element to the section that represents a field of the report. If the <code>Field</code> is a field of type 'binary', no
     * <code>FieldElement</code> is added. In this case the <code>ReportException</code> is thrown. Instead call the method
     * <code>addDatabasePicture</code>.<br>
     *
     * @param fi Field that is assigned to the new element.
     * @param x Specifies the horizontal position of the new element within the section.
     * @param y Specifies the vertical position of the new element within the section.
     * @param width Specifies the width of the new element within the section.
     * @param height Specifies the height of the new element within the section.
     * @return The instance of the new element
     * @throws ReportException
     *             If field is a binary field; in this case, the method <code>addDatabasePicture</code> should be used instead.
     * @throws IllegalArgumentException if the field is null
     * @see #addDatabasePicture
     */
    @Override
    public FieldElement addFieldElement(Field fi, int x, int y, int width, int height) throws ReportException {
        if(fi == null) {
            throw new IllegalArgumentException( "Parameter 'field' is null." );
        } if( fi.getValueType() == 14 ) { // binary
            throw ReportExceptionFactory.createReportException(com.inet.report.i18n.ErrorCode.NoBinaryFieldElement, new Object[0]);
        }

        return container.addFieldElement(fi, x, y, width, height);
    }

    /**
     * This path is used while parsing and may run with a null field. It bypasses the binary check
     * of the public method, and addRDC grows the section to fit the element.
     */
    private FieldElement addFieldElementImpl(Field fi, int x, int y, int width, int height) {
        FieldElement fel = new FieldElement(renderer, this);
        fel.setField(fi);
        fel.x = x;
        fel.y = y;
        fel.width = width;
        fel.height = height;
        addRDC(fel);
        fel.initProperties();
        return fel;
    }

    /**
     * Adds an image from a database as element to the section.
     *
     * @param arg_field Database field that delivers the picture.
     * @param arg_x Specifies the horizontal position of the new element within the section.
     * @param arg_y Specifies the vertical position of the new element within the section.
     * @return The instance of the new element, or null if it could not be added
     * @see #addFieldElement
     */
    @Override
    public DatabasePicture addDatabasePicture(Field arg_field, int arg_x, int arg_y, int width, int height){
        // Any failure is printed and null is returned instead of an exception, so callers must
        // check for null.
        try {
            return container.addDatabasePicture(arg_field, arg_x, arg_y, width, height);
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
            return null;
        }
    }

    /**
     * Adds a new box to the section.
     *
     * @param arg_x Specifies the horizontal position of the new element within the section.
     * @param arg_y Specifies the vertical position of the new element within the section.
     * @param arg_width Specifies the width of the new element.
     * @param arg_height Specifies the height of the new element.
     * @return The instance of the new element
     */
    @Override
    public Box addBox(int arg_x, int arg_y, int arg_width, int arg_height) {
        return container.addBox(arg_x, arg_y, arg_width, arg_height);
    }

    @Override
    public Box addBox(int x1, int y1, int x2, int y2, int endY, Section endSection) {
        return container.addBox(x1, y1, x2, y2, endY, endSection);
    }

    /**
     * Adds a new CrossTab object to the Section.
     *
     * @param x Specifies the horizontal position of the new element within the section.
     * @param y Specifies the vertical position of the new element within the section.
     * @param field For the CrossTab a summary field is required to be evaluated.
     * @return The instance of the new element
     * @see CrossTab
     */
    @Override
    public CrossTab addCrossTab(int x, int y, SummaryField field){
        return container.addCrossTab(x, y, field);
    }

    /**
     * Adds a new Chart object to the section.<br>
     * For further details see the Chart object ({@link Chart2}).
     *
     * @param style Specifies the chart style.
     * @param x Specifies the horizontal position of the new element within the section.
     * @param y Specifies the vertical position of the new element within the section.
     * @param width Specifies the width of the new element.
     * @param height Specifies the height of the new element.
     * @return The instance of the new element
     */
    @Override
    public Chart2 addChart2( ChartStyle style, int x, int y, int width, int height ) {
        return container.addChart2( style, x, y, width, height );
    }

    @Override
    public Line addHorizontalLine(int arg_x, int arg_y, int arg_width) {
        return container.addHorizontalLine(arg_x, arg_y, arg_width);
    }

    @Override
    public JavaBean addJavaBean(String javaBeanClassName, int x, int y , int width, int height) throws ReportException {
        return container.addJavaBean(javaBeanClassName, x, y, width, height);
    }

    /**
     * Adds a new vertical line to the section.<br>
     * Use this method only, if you are sure that the line and the new item are both within the section.
     *
     * @param arg_x Specifies the horizontal position of the new element within the section.
     * @param arg_y Specifies the vertical position of the new element within the section.
     * @param arg_height Specifies the height of the new element.
     * @return The instance of the new element
     */
    @Override
    public Line addVerticalLine(int arg_x, int arg_y, int arg_height){
        return container.addVerticalLine(arg_x, arg_y, arg_height);
    }

    /**
     * Adds a new vertical line to the section.
     *
     * @param arg_x Specifies the horizontal position of the new element within the section.
     * @param arg_y Specifies the vertical position of the new element within the section.
     * @param height Specifies the height of the new element.
     * @param section Specifies the section that contains the end of the line.
     * @return The instance of the new element
     */
    @Override
    public Line addVerticalLine(int arg_x, int arg_y, int height, Section section){
        return container.addVerticalLine(arg_x, arg_y, height, section);
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, String url ) throws ReportException {
        return container.addPicture( x, y, width, height, url );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, File f ) throws ReportException {
        return container.addPicture( x, y, width, height, f );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, int[] pic ) throws ReportException {
        return container.addPicture( x, y, width, height, pic );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, byte[] b ) throws ReportException {
        return container.addPicture( x, y, width, height, b );
    }

    @Override
    public Picture addPicture( int x, int y, int width, int height, BufferedImage image ) throws ReportException {
        return container.addPicture( x, y, width, height, image );
    }

    /**
     * returns the next index for internal structures (embedded images, subreport)
     * @param renderer current renderer
     * @return index which was not used to id structures
     */
    final static int nextStructuresId(RendererBase renderer){
        // Finds the highest number used in "embedding N" keys and returns one more. With keys
        // "embedding 3" and "embedding 7" the result is 8; with none it is 1.
        int cMax = 0;
        for (String key : renderer.getStructures().keySet()) {
            if (key.startsWith("embedding ")) { //$NON-NLS-1$
                // Any key with this prefix and a non-numeric suffix makes parseInt throw
                // NumberFormatException.
                cMax = Math.max(cMax, Integer.parseInt(key.substring("embedding ".length()))); //$NON-NLS-1$
            }
        }
        return cMax + 1;
    }

    /**
     * Copies all elements of the given section to this section. The elements will just be appended to this section.
     *
     * @param sec The section to add a copy of all its elements to this section.
     * @see #getElements()
     */
    public void copyContent( Section sec ) {
        container.copyContent(sec.container);
    }

    @Override
    public Subreport addSubreport( int x, int y, int width, int height, String name ) throws ReportException,
            MalformedURLException, FileNotFoundException 
    {
        return container.addSubreport( x, y, width, height, name );
    }

    @Override
    public Subreport addSubreport( int x, int y, int width, int height )
    {
        return container.addSubreport( x, y, width, height );
    }

    @Override
    public Text addText( int x, int y, int width, int height )
    {
        return container.addText( x, y, width, height );
    }

    @Override
    public FormFieldElement addFormField( int x, int y, int width, int height )
    {
        return container.addFormField( x, y, width, height );
    }

    /**
     * Add Inteactive Sorting Element
     */
    @Override
    public InteractiveSorting addInteractiveSorting( Field sortType, int x, int y, int width, int height ) {
        return container.addInteractiveSorting( sortType, x, y, width, height );
    }

    /**
     * Removes an element from its current section. For the element a remove event is initiated.
     *
     * @param elem <code>ReportElement</code> to be removed from its section.
     * @throws IllegalArgumentException Thrown, if <code>elem</code> is null or not found in this section.
     * @see Element#initiateRemoveEvent()
     */
    @Override
    public void remove( com.inet.report.Element elem ) {
        if ( elem == null ) throw new IllegalArgumentException( "Parameter 'elem' is null" );
        if ( BaseUtils.isDebug() ) BaseUtils.debug( Msg.getMsg("removing", elem.paramString()) );
        // The element must be taken out of the list before the scan below, so that the scan only
        // sees the remaining elements.
        if ( getElementList().removeElement( elem ) == null ) {
            throw new IllegalArgumentException( "Element not found" );
        }
        if( elem.type == 46 ) // picture
        {   int stuID = ((Picture)elem).structurID;
            // The embedded image structure may be shared by several pictures. It is only dropped
            // once no remaining picture of this section refers to the same structure id.
            boolean exist = false;
            for( int i=0; i<getElementList().size(); i++  ){
                com.inet.report.Element e = getElementList().elementAt(i);
                if( e.type == 46 && ((Picture)e).structurID == stuID){
                    exist = true;
                    break;
                }
            }
            if( !exist ){
                String key = "embedding " + stuID;
                renderer.getStructures().remove(key);
            }
        }else if( elem.type == 39 ){   // subreport
            int id = ((Subreport)elem).rptId;
            // Only the first subreport renderer with a matching id is removed.
            for(int i = 0; i < renderer.subReports.size(); i++ ){
                RendererBase subReport = renderer.subReports.get( i );
                if( subReport.id == id ) {
                    renderer.subReports.remove( i );
                    break;
                }
            }
        }
        // Detaching the element and clearing its references comes before the remove event.
        // Afterwards the fields are asked to refresh, since the removed element may have held
        // field references.
        elem.parentSection = null;
        elem.resetReferences();
        elem.initiateRemoveEvent();
        Fields.initiateRefreshEvent( renderer, null, 3 );
    }

    /**
     * calcs the suffix for section name in an excel sheet
     *
     * @param number number of section
     * @return section name suffix
     * @throws ReportException the section number is out of range
     */
    public String getSectionNameByNumber(int number) throws ReportException{
        String zw = "";
        if( number < 0 ){
            throw ReportExceptionFactory.createReportException(com.inet.report.i18n.ErrorCode.outOfRange, new Object[0]);
        }
        // Bijective base-26 numbering: 0 to 25 map to a to z, 26 maps to aa and 27 to ab. For
        // example, 27 / 26 = 1 and 27 % 26 = 1, so the recursion is called with 0 for the prefix
        // "a", then "b" is appended.
        int idx = number / ALPH.length;
        int v1 = number % ALPH.length;
        if(idx != 0){
            // The minus one makes the prefix start at "a" instead of skipping a digit. Without it,
            // 26 would give "ba" instead of "aa".
            zw += getSectionNameByNumber(idx - 1);
        }
        zw += ALPH[v1];
        return zw;
    }

    /**
     * Returns the name of this section, e.g. "PH", "GH1a" or "D".
     *
     * @return String the section name or an empty String if no name is available.
     * @throws ReportException if the section index is out of range
     */
    public String getName() throws ReportException {
        Group gr = null;
        int iidx=0;
        int nX=0;
        switch (type) {
        case 25: // page header
            if( renderer.id != 0 ) {
                return ""; // sections of subreports have no name
            }
            iidx = renderer.pageHeaderLink.getSectionIdx(this);
            nX = renderer.pageHeaderLink.getSectionCount();
            // A section that is both the first and the last (the only section in its area) gets
            // the bare prefix without a letter suffix.
            if( iidx == 0 && iidx == nX - 1 ) {
                return "PH";
            }
            return "PH" + getSectionNameByNumber(iidx);
        case 26: // page footer
            if( renderer.id != 0 ) {
                return ""; // sections of subreports have no name
            }
            iidx = renderer.pageFooterLink.getSectionIdx(this);
            nX = renderer.pageFooterLink.getSectionCount();
            if( iidx == 0 && iidx == nX - 1 ) {
                return "PF";
            }
            return "PF"+ getSectionNameByNumber(iidx);
        case 28: // report header
            iidx = renderer.reportHeaderLink.getSectionIdx(this);
            nX = renderer.reportHeaderLink.getSectionCount();
            if( iidx == 0 && iidx == nX - 1 ) {
                return "RH";
            }
            return "RH" + getSectionNameByNumber(iidx);
        case 29: // report footer
            iidx = renderer.reportFooterLink.getSectionIdx(this);
            nX = renderer.reportFooterLink.getSectionCount();
            if( iidx == 0 && iidx == nX - 1 ) {
                return "RF";
            }
            return "RF" + getSectionNameByNumber(iidx);
        case 31: // group header
            boolean onSectionOnly = false;
            headerGroups:
            for(int gri=2; gri<renderer.getAreaPairs().length; gri++){
                gr = renderer.getAreaPairs()[gri];
                Area le = gr.headerLink;
                for(int k = 0; k<le.getSectionCount(); k++){
                    if( le.getSection(k) == this ) {
                        iidx = le.getSectionIdx(this);
                        // k is compared with the count here, so onSectionOnly is only true when
                        // index 0 is also the last position in the area.
                        if( iidx == 0 && k == le.getSectionCount()-1 ) {
                            onSectionOnly = true;
                        }
                        break headerGroups;
                    }
                }
            }
            if( onSectionOnly ) {
                // If no header area contains this section, gr is left at the last group scanned.
                // The name is then built from that group with iidx 0.
                return "GH" + (gr.indexOf()+1);
            }
            return "GH" + (gr.indexOf()+1) + getSectionNameByNumber(iidx);
        case 32: // group footer
            onSectionOnly = false;
            gr = null;
            footerGroups:
            for(int gri=2; gri<renderer.getAreaPairs().length; gri++){
                gr = renderer.getAreaPairs()[gri];
                Area le = gr.footerLink;
                // A group may have no footer area; a null footer is skipped so that the search
                // goes on to the next group.
                if( le != null ) {
                    for(int k = 0; k<le.getSectionCount(); k++){
                        if( le.getSection(k) == this ) {
                            iidx = le.getSectionIdx(this);
                            if( iidx == 0 && k == le.getSectionCount()-1 ) {
                                onSectionOnly = true;
                            }
                            break footerGroups;
                        }
                    }
                }
            }
            if( onSectionOnly ) {
                return "GF" + (gr.indexOf()+1);
            }
            return "GF" + (gr.indexOf()+1) + getSectionNameByNumber(iidx);
        case 34: // details
            iidx = renderer.detailLink.getSectionIdx(this);
            if( iidx == 0 && iidx == renderer.detailLink.getSectionCount()-1){
                return "D";
            }
            return "D" + getSectionNameByNumber(iidx);
        default:
            return "";
        }
    }

    /**
     * Sets if a section should be suppressed if it is totally empty.
     *
     * @param arg A boolean that determines if this section should be suppressed.
     * @see #getSuppressIfBlankFormula()
     */
    public void setSuppressIfBlank( boolean arg ) {
        suppressBlank = arg;
    }


    /**
     * Determines if a section should be suppressed if it is totally empty.
     *
     * @return Value of the property "suppress if empty" as boolean.
     * @see #setSuppressIfBlankFormula(FormulaField)
     */
    public boolean getSuppressIfBlank() {
        return suppressBlank;
    }

    /**
     * Sets the formula that defines if a section should be suppressed when it is totally empty.
     *
     * @param f A formula field.
     * @see #setSuppressIfBlank(boolean)
     * @see #getSuppressIfBlankFormula()
     */
    public void setSuppressIfBlankFormula( FormulaField f ){
        FormulaField.resetOldFormulaReferences( suppressBlankFormula );
        // References of the old formula are cleared first, so that a replaced formula no longer
        // counts as in use.
        suppressBlankFormula = setPropertyFormulaType( f, 1087, "suppress empty section" );
    }

    /**
     * Gets the formula that defines if a section should be suppressed when it is totally empty.
     *
     * @return The formula field if one has been set.
     * @see #getSuppressIfBlank()
     * @see #setSuppressIfBlankFormula(FormulaField)
     */
    public FormulaField getSuppressIfBlankFormula() {
        // When no formula is set, the boolean flag supplies the default value of the returned
        // formula.
        return PropertyConstants.setPropertyDefault( suppressBlankFormula, suppressBlank );
    }

    /**
     * Sets if a section should be printed under the following sections.
     *
     * @param arg A boolean that determines if this section should be underlaid.
     * @see #getUnderlayFollowFormula()
     */
    public void setUnderlayFollow( boolean arg ) {
        underlayFollow = arg;
    }

    /**
     * Determines if a section should be printed under the following sections.
     *
     * @return Value of the property "underlay following section" as boolean.
     * @see #setUnderlayFollowFormula(FormulaField)
     */
    public boolean getUnderlayFollow() {
        return underlayFollow;
    }

    /**
     * Sets the formula that defines if a section should printed under the following sections.
     *
     * @param f A formula field.
     * @see #setUnderlayFollow(boolean)
     * @see #getUnderlayFollowFormula()
     */
    public void setUnderlayFollowFormula( FormulaField f ){
        FormulaField.resetOldFormulaReferences( underlayFollowFormula );
        underlayFollowFormula = setPropertyFormulaType( f, 1086, "underlay following section" );
    }

    /**
     * Gets the formula that defines if a section should be printed under the following sections.
     *
     * @return The formula field if one has been set.
     * @see #getUnderlayFollow()
     * @see #setUnderlayFollowFormula(FormulaField)
     */
    public FormulaField getUnderlayFollowFormula() {
        return PropertyConstants.setPropertyDefault( underlayFollowFormula, underlayFollow );
    }

    /**
     * Gets the number of elements that belong to this section.
     */
    @Override
    public int getReportElementsCount() {
        return container.getReportElementsCount();
    }

    /**
     * Gets a ReportElement specified by the index.
     *
     * @see #getElementsV()
     * @see #getElements()
     */
    @Override
    public com.inet.report.Element getReportElement( int index ) {
        return container.getReportElement( index );
    }

    /**
     * Creates the XML for the Section. This method is for internal use.
     *
     * @param arg Writer: A writer for the XML document.
     * @param indent The indentation level.
     */
    void saveXML2(PrintWriter arg, int indent){
        String empty = BaseUtils.getIndent(indent);
        arg.print(empty + "<"+ "Section" + CoderXML.printParameter("type", getTypeAsString())
                + CoderXML.printParameter("width", CoderXML.printInteger(width))
                + CoderXML.printParameter("height", CoderXML.printInteger(height)) + ">\n");
        printSectionPropertiesXML2(arg, indent + 1);
        for(int k = 0; k<getElementList().size(); k++){
            com.inet.report.Element elem = getElementList().elementAt(k);
            elem.saveXML2(arg, indent + 1);
        }
        arg.print(empty + "</"+"Section"+">\n");
    }

    void printSectionPropertiesXML2(PrintWriter arg, int indent){
        String empty = BaseUtils.getIndent(indent);
        indent++;
        StringBuilder zw = new StringBuilder();
        printPropertiesXML2(zw, indent);
        if( zw.length() > 0 ){
            arg.print(empty + "<"+ "SectionProperties"+">\n");
            arg.print(zw.toString());
            arg.print(empty + "</"+"SectionProperties"+">\n");
        }
    }

    /**
     * Sorts the elements of this section by their position and removes the elements that are not exported.
     *
     * @param dY tolerance for elements in the same row
     * @param includeSubreports whether subreport elements are kept
     * @param fillDeleted whether the kept elements should also be returned in a separate list
     * @return the kept elements if <code>fillDeleted</code> is true, otherwise null
     */
    public ElementList sortAndFilterSectionElements(int dY, boolean includeSubreports, boolean fillDeleted ){
        ElementList newList = new ElementList();
        ElementList deletedElements = null;
        if(fillDeleted) {
            deletedElements = new ElementList();
        }

      // Elements with negative x are always left out. The kept elements are then placed by
      // insertion: rows are ordered by y, and within a row by x.
      for( int i=0; i<getElementList().size(); i++ ) {
          com.inet.report.Element elem = getElementList().elementAt( i );
        //sorting elements
          if(elem.x < 0) {
              continue;
          }
          boolean horChanged = false;
          int elT = elem.type;
          switch( elT ) {
              case 37: // line
                  Line line = (Line)elem;
                  // A horizontal line is one whose start and end y are equal inside this section.
                  // If both x values are also equal the line has no extent and is dropped.
                  boolean vertical = line.x == line.getX2();
                  if(line.y == line.getY2() && line.getEndSection() == line.parentSection) {
                      horChanged = true;
                      if( vertical ) {
                          // line without extent
                          continue;
                      }
                      // The end points are swapped so that x never exceeds x2. This changes the
                      // line object itself, not a copy.
                      boolean negative = line.x > line.getX2();
                      if(negative){
                          int d = line.getX2();
                          line.setX2(line.x);
                          line.x = d;
                      }
                      break;
                  } else {
                      // A vertical line ending in this section is normalised the same way, so that
                      // y is not greater than y2.
                      if( vertical && this == line.getEndSection() ) {
                          boolean negative = line.y > line.getY2();
                          if(negative){
                              int d = line.getY2();
                              line.setY2(line.y);
                              line.y = d;
                          }
                      }
                  }
               break;
              case 35:
              case 36:
                  // Suppressed field or text elements with no suppress formula are dropped, unless
                  // their field type is 13.
                  if( elem.isSuppress() && elem.getSuppressFormula() == null && elem.getField() != null && elem.getField().type != 13 ){
                      continue;
                  }
                  break;
              case 39: // subreport
                  if(!includeSubreports){
                      continue;
                  }
                  RendererBase rr = null;
                  // A subreport element is only kept when its renderer is still among the
                  // subreports.
                  for(int j=0; j<renderer.subReports.size(); j++){
                      RendererBase r = renderer.subReports.get(j);
                      if(r.id == ((Subreport)elem).rptId){
                          rr = r;
                          break;
                      }
                  }
                  if( rr == null ) {
                      continue;
                  }
               break;
              case 38:
              case 42:
              case 46:
              case 48:
              case 49:
              case 68:
                  break;

              default:
                  continue;
          }
          int k;
          for(k=newList.size()-1; k>=0 ;k--){
              com.inet.report.Element elB = newList.elementAt(k);
              // Elements closer than dY in y count as one row. Their y is snapped to the row's y,
              // which moves the element itself. For example, with dY 10, y 105 next to y 100
              // becomes 100.
              if( elem.y > elB.y - dY ){
                  if( elem.y > elB.y + dY){
                      if( k == newList.size()-1) {
                          newList.addElement(elem);
                      }else {
                          newList.insertElementAt(elem, k+1);
                      }
                      break;
                  }
                  //paste in line
                  elem.y = elB.y;
                  // After snapping, a horizontal line keeps y2 equal to y so it stays horizontal.
                  if(horChanged){
                      ((AbstractLineElement)elem).setY2(elem.y);
                  }
                  if(elem.x > elB.x - dY){
                      if( k == newList.size()-1) {
                          newList.addElement(elem);
                      } else {
                          newList.insertElementAt(elem, k+1);
                      }
                      break;
                  }
              }
          }
          // If no earlier element was found above it, the element goes to the front.
          if(k == -1){
              //on first position
              newList.insertElementAt(elem, 0);
          }
          // Every kept element is also collected here, so the return value is the kept list
          // despite the parameter name.
          if(fillDeleted) {
              deletedElements.addElement(elem);
          }
      }
      // The section's element list is replaced, so dropped elements are no longer part of this
      // section afterwards.
      setElementList(newList);
      return deletedElements;
    }

    void sortElements_CSV(int dY){
        List <com.inet.report.Element> l = new ArrayList<com.inet.report.Element>();
        ElementList newList = new ElementList();
        for( int i=0; i<getElementList().size(); i++ ) {
            com.inet.report.Element elem = getElementList().elementAt( i );
            if(elem.x < 0) {
                continue;
            }
            switch( elem.type ) {
                case 35:
                case 36:
                    // Unlike the general sort, a suppressed element with no field is dropped here
                    // as well.
                    if( elem.isSuppress() && elem.getSuppressFormula() == null
                            && (elem.getField() == null || elem.getField().type != 13) ){
                        continue;
                    }
                    int k;
                    for(k=newList.size()-1; k>=0 ;k--){
                        com.inet.report.Element elB = newList.elementAt(k);
                        if( elem.y > elB.y - dY ){
                            if( elem.y > elB.y + dY){
                                if( k == newList.size()-1) {
                                    newList.addElement(elem);
                                }else {
                                    newList.insertElementAt(elem, k+1);
                                }
                                break;
                            }
                            //paste in line
                            elem.y = elB.y;
                            if(elem.x > elB.x - dY){
                                if( k == newList.size()-1) {
                                    newList.addElement(elem);
                                } else {
                                    newList.insertElementAt(elem, k+1);
                                }
                                break;
                            }
                        }
                    }
                    if( k == -1 ) {
                        newList.insertElementAt( elem, 0 );
                    }
                    break;
                case 37:
                case 38:
                   // Lines and boxes are dropped entirely from CSV output.
                   break;
                default:
                    l.add(elem);
                    break;
            }
        }
        // All other element types are appended after the sorted field and text elements. If no
        // field or text element was kept, they are discarded as well and the section ends up
        // empty.
        if( newList.size()!= 0 ) {
            for( int i = 0; i < l.size(); i++ ) {
                newList.addElement( l.get( i ) );
            }
        }
        setElementList(newList);
    }

  
    /**
     * Returns the index of this section in its parent area.
     *
     * @throws IllegalStateException
     *             If the parent area could not be determined
     * @return the index in the report area
     */
    @Override
    public int indexOf() {
        // getParent throws for unknown types or a missing area, so this method throws instead of
        // returning -1.
        com.inet.report.Area parentArea = (com.inet.report.Area) getParent();
        if( parentArea != null ) {
            for( int i = 0; i < parentArea.getSectionCount(); i++ ) {
                if( parentArea.sections[i] == this ) {
                    return i;
                }
            }
            throw new IllegalStateException( "Section not found in parent area." );
        }
        throw new IllegalStateException( "Parent area of section not found." );
    }

    void sortElements(){
        int l = getElementList().size();
        ElementList linestemp = new ElementList();
        ElementList boxestemp = new ElementList();
        ElementList subtemp = new ElementList();
        // beantemp is never filled; the default case sends every other type to subtemp.
        ElementList beantemp = new ElementList();
        for(int i=0; i<l; i++) {
            com.inet.report.Element el = getElementList().elementAt(i);
            switch(el.type){
                case 39:
                    subtemp.addElement(el);
                    break;
                case 37:
                    linestemp.addElement(el);
                    break;
                case 38:
                    boxestemp.addElement(el);
                    break;
                default:
                    subtemp.addElement(el);
                    break;
            }
        }
        // The resulting z-order puts boxes first, then lines, then all other elements, each group
        // in its original relative order.
        getElementList().setSize(0);
        getElementList().addAll(boxestemp);
        getElementList().addAll(linestemp);
        getElementList().addAll(subtemp);
        getElementList().addAll(beantemp);
    }

    void setZPosition(com.inet.report.Element el, int pos){
        // If the element is not directly in this section, it may be inside a crosstab. In that
        // case the crosstab's description section handles the reordering.
        if( getElementList().contains( el ) ){
            getElementList().removeElement(el);
            getElementList().insertElementAt(el, pos);
        }else if( el == null ){
            throw new IllegalArgumentException("Element is null.");
        }
        else
        {
            com.inet.report.Element parent = el.parentElement;
            if( parent instanceof CrossTab ) {
                ((CrossTab)parent).getDescriptionSection().setZPosition(el, pos);
            }
            else
            {
                throw new IllegalStateException("Parent section does not contain this element.");
            }
        }
    }

    /**
     * Only the flag is stored; the fireEvent argument is ignored.
     */
    @Override
    void setSuppressCR(boolean flag, boolean fireEvent) {
        this.suppress = flag;
    }

    /**
     * Changes all aliases of a database table in the section and its elements.
     *
     * @param oldAl Aliase to be changed.
     * @param newAl New aliase.
     * @param ds Datasource.
     * @throws ReportException
     */
    @Override
    void changeAllAliases(String oldAl, String newAl, Datasource ds) throws ReportException {
        super.changeAllAliases( oldAl, newAl, ds );
        for( int i = 0; i < getElementList().size(); i++ ) {
            com.inet.report.Element re = (com.inet.report.Element)getElementList().getObjectAt( i );
            re.changeAllAliases( oldAl, newAl, ds );
        }
    }


    /* relations */
    /**
     * sets all references of this section and its elements
     */
    @Override
    public void setReferences() {
        super.setReferences();
        for( int i = 0; i < getElementList().size(); i++ ) {
            com.inet.report.Element re =(com.inet.report.Element)getElementList().getObjectAt( i );
            re.setReferences();
        }
    }

    /**
     * resets all references of this section and its elements
     */
    @Override
    public void resetReferences() {
        super.resetReferences();
        for( int i = 0; i < getReportElementsCount(); i++ ) {
            com.inet.report.Element re = getReportElement( i );
            re.resetReferences();
        }
    }

    /**
     * Returns a list of all <code>formulas</code> that are assigned to properties of the section.<br>
     * Other formulas in the section such as in element texts and new elements are not considered.
     *
     * @return A list of all formulas that are assigned to properties of this section.
     */
    @Override
    public List<FormulaField> getPropertyFormulas() {
        List<FormulaField> l = super.getPropertyFormulas();
        l.add( getSuppressIfBlankFormula() );
        l.add( getUnderlayFollowFormula() );
        return l;
    }

    boolean contains(com.inet.report.Element el){
        return getElementList().indexOf(el) != -1;
    }

    /**
     * Sets the flag, whether this section uses the alternating highlighting color or not.
     *
     * @param usecol If true, the section cooperated in coloring.
     * @see #getUseColor
     */
    public void setUseColor(boolean usecol) {
        useColor = usecol;
    }

    /**
     * Determines whether the Section works together with the coloring or not.
     *
     * @return the actual boolean value..
     * @see #setUseColor
     */
    public boolean getUseColor(){
        return useColor ;
    }

    /**
     * Returns the width of the section: the printable paper width for the main report and on-demand subreports, otherwise the width of
     * the subreport element.
     */
    @Override
    public int getWidth() {
        try {
            // The main report (id 0) and on-demand subreports use the paper width minus the
            // margins, while embedded subreports use their element's width. For example, paper
            // 12240 with margins 1000 and 1000 gives 10240.
            if( renderer.id == 0 || renderer.getEngine().getSubReportElement().isOnDemand() ) {
                ReportProperties prop = renderer.getEngine().getReportProperties();
                return prop.getPaperWidth() - prop.getMarginLeft() - prop.getMarginRight();
            }
            return renderer.getEngine().getSubReportElement().getWidth();
        } catch (ReportException e) {
            return super.getWidth();
        }
    }

    void removeReferencingElements() throws ReportException {
        Engine engine = renderer.getEngine();
        final int areaCount = engine.getAreaCount();
        for (int arI = 0; arI < areaCount; arI++) {
            Area ar = engine.getArea(arI);
            if (ar != null) {
                for (int seI = 0, sections = ar.getSectionCount(); seI < sections; seI++) {
                    Section se = ar.getSection(seI);
                    // Iterates over the Vector from getElementsV while remove() changes the
                    // element list. This relies on that Vector being separate from the live list.
                    for (Element e : (Vector<Element>)se.getElementsV()) {
                        if (se == this) {// remove elements from this section
                            remove(e);
                        }
                        // remove elements with endsection == this (e.g. box, line) from all other sections
                        else if (e instanceof AbstractLineElement) {
                            // Lines and boxes in other sections that end in this section are
                            // removed too, because their end would otherwise refer to a section
                            // being discarded.
                            if (((AbstractLineElement)e).getEndSection() == this) {
                                se.remove(e);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public NodeParser parseElement( XMLTag tag, String elementName, Attributes attributes, Map<String, Object> parser ) throws FatalParserException
    {
        NodeParser result = null;

        Area.AttributeTag memberTag = Area.AttributeTag.getValueOf(elementName);

        switch (memberTag) {
        case SectionProperties:
            // Returning null means no child parser; the nested property tags arrive one by one
            // through the default branch.
            return null;
        case PropertyFormula:
            return super.parseElement(tag, elementName, attributes, parser);
        case Element:
            String type = attributes.getValue("type");
            if (type != null) {
                Element.ElementTypes elementType = null;
                try {
                    // An unknown element type is recorded as a load exception, and that element is
                    // skipped without stopping the load.
                    elementType = Element.ElementTypes.valueOf(type);
                } catch (IllegalArgumentException e) {
                    renderer.addLoadException(e);
                    return null;
                }

                switch (elementType) {
                case Line:
                case Box:
                    // Lines and boxes are read from their own coordinate attributes, so they skip
                    // the positive-dimension check below.
                    return addLineBoxToSection(elementType, attributes);
                default:
                    break;
                }

                int[] dimension = ParserUtils.readXYWidthHeight(attributes);
                // Elements with any negative position or size are silently skipped.
                if (ParserUtils.isAllPositive(dimension)) {
                    NodeParser element = null;
                    switch (elementType) {
                    case Text:
                        element = addText(dimension[0], dimension[1], dimension[2], dimension[3]);
                        break;
                    case FieldElement:
                        element = addFieldElementImpl(null, dimension[0], dimension[1], dimension[2], dimension[3]);
                        break;
                    case Picture:
                        // add a picture element at the specified position
                        Picture pictureElement = new Picture(renderer, this);
                        pictureElement.x = dimension[0];
                        pictureElement.y = dimension[1];
                        pictureElement.width = dimension[2];
                        pictureElement.height = dimension[3];
                        add(pictureElement);
                        element = pictureElement;
                        break;
                    case BlobField:
                        element = addDatabasePicture(null, dimension[0], dimension[1], dimension[2], dimension[3]);
                        break;
                    case Subreport:
                        element = addSubreport(dimension[0], dimension[1], dimension[2], dimension[3]);
                        break;
                    case Diagram:
                        element = addChart2(Chart2.DEFAULT_CHART_STYLE, dimension[0], dimension[1], dimension[2], dimension[3]);
                        break;
                    case Crosstab:
                        CrossTab crossTabElement = new CrossTab(renderer, this);
                        crossTabElement.x = dimension[0];
                        crossTabElement.y = dimension[1];
                        crossTabElement.width = dimension[2];
                        crossTabElement.height = dimension[3];
                        // Crosstabs built while parsing start with the grid shown, and later
                        // attributes may override it.
                        crossTabElement.getOptions().setShowGrid(true);
                        add(crossTabElement);
                        element = crossTabElement;
                        break;
                    case JavaBean:
                        element = addJavaBeanToSection(attributes, dimension);
                        break;
                    case SignatureForm:
                        element = addSignatureForm(dimension[0], dimension[1], dimension[2], dimension[3]);
                        break;
                    case FormFieldElement:
                        element = addFormField(dimension[0], dimension[1], dimension[2], dimension[3]);
                        break;
                    case InteractiveSorting:
                        element = addInteractiveSorting(null, dimension[0], dimension[1], dimension[2], dimension[3]);
                        break;

                    default:
                        renderer.addLoadException(new RuntimeException("Not implemented element type: " + elementType));
                        break;
                    }
                    // A null result, for example from an unimplemented type or a failed database
                    // picture, makes the parser skip the element's content.
                    result = element;
                }
            }
            break;
        default:
            readSectionProps(memberTag, attributes);
            break;
        }

        return result;
    }

    @Override
    public void parseEndElement( XMLTag tag, String elementName, Map<String, Object> parser ) throws FatalParserException
    {
    }

    @Override
    public void parseText( String uri, Map<String, Object> parser )
    {
    }

    private NodeParser addLineBoxToSection(Element.ElementTypes elementType, Attributes attributes)
    {
        AbstractLineElement insertingObject = null;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int width = 0;
        int height = 0;
        try
        {
            String attr = null;

            attr = attributes.getValue(ParserUtils.PositionParameters.x_position.name());

            if (attr != null)
            {
                x1 = Integer.parseInt(attr);
            }
            attr = attributes.getValue(ParserUtils.PositionParameters.y_position.name());
            if (attr != null)
            {
                y1 = Integer.parseInt(attr);
            }
            attr = attributes.getValue(ParserUtils.PositionParameters.width.name());
            if (attr != null)
            {
                width = Integer.parseInt(attr);
            }
            attr = attributes.getValue(ParserUtils.PositionParameters.height.name());
            if (attr != null)
            {
                height = Integer.parseInt(attr);
            }
            attr = attributes.getValue(ParserUtils.PositionParameters.x2_position.name());
            if (attr != null)
            {
                x2 = Integer.parseInt(attr);
            }
            attr = attributes.getValue(ParserUtils.PositionParameters.y2_position.name());
            if (attr != null)
            {
                y2 = Integer.parseInt(attr);
            }

        }
        catch (IllegalArgumentException e)
        {
        }

        Fields f = null;
        try
        {
            f = renderer.getFields();
        }
        catch (Exception e)
        {
        }

        switch (elementType)
        {
        case Line:
            // A positive width means a horizontal line. Otherwise the line is built from its two
            // end points and gets both line styles set to 0.
            if (width > 0)
            {
                insertingObject = addHorizontalLine(x1, y1, width);
            }
            else
            {

                Line line = new Line(renderer, this);
                line.x = x1;
                line.y = y1;
                line.setX2(x2);
                line.setY2(y2);
                line.leftLineStyle = 0;
                line.topLineStyle = 0;

                addRDC(line);
                insertingObject = line;

            }
            // Every parsed line and box is also registered in the fields' redLines list when that
            // list exists.
            if (f != null && f.redLines != null)
            {
                f.redLines.addElement((Line)insertingObject);
            }
            break;
        case Box:
            // The box width is taken from x2 - x1. Here y2 is passed as the end y, and the end
            // section argument is null.
            insertingObject = addBox(x1, y1, x2 - x1, height, y2, null);

            if (f != null && f.redLines != null)
            {
                f.redLines.addElement((Box)insertingObject);
            }
            break;
        default:
            break;
        }

        return insertingObject;
    }

    private NodeParser addJavaBeanToSection(Attributes attributes, int[] dimension)
    {
        JavaBean insertingObject = null;
        if(ParserUtils.isAllPositive(dimension))
        {
            String className = "";
            String attr = attributes.getValue("classname");
            if (attr != null)
            {
                className = attr;
            }
            try
            {
                insertingObject = addJavaBean(className, dimension[0], dimension[1], dimension[2], dimension[3]);
            }
            catch (ReportException e)
            {
                renderer.addLoadException(e);
                try
                {
                    // A class that cannot be loaded is replaced by a placeholder bean that records
                    // the original class name, so the report can still load and save.
                    insertingObject = addJavaBean(ErrorJavaBean.CLASS_NAME, dimension[0], dimension[1], dimension[2], dimension[3]);
                    Properties properties = new Properties();
                    properties.put("ErrorJavaBean.originalClassName", className);
                    insertingObject.setBeanProperty("properties", properties);
                }
                catch (ReportException e1)
                {
                    BaseUtils.error(e1);
                }
            }

            attr = attributes.getValue("paintToImage");
            if (attr != null)
            {
                insertingObject.setPaintToImage(Boolean.valueOf(attr));
            }
        }
        return insertingObject;
    }

    @Override
    public SignatureForm addSignatureForm( int x, int y, int width, int height ) {
        return container.addSignatureForm( x, y, width, height );
    }

    public void copyProperties( Section sec ) {
        super.copyProperties( sec );
        setSuppressOnDrillDown( sec.isSuppressOnDrillDown() );
        setSuppressOnDrillDownFormula( sec.getSuppressOnDrillDownFormula() );
        setAtBottomOfPage( sec.isAtBottomOfPage() );
        setAtBottomOfPageFormula( sec.getAtBottomOfPageFormula() );
        setNewPageBefore( sec.isNewPageBefore() );
        setNewPageBeforeFormula( sec.getNewPageBeforeFormula() );
        setNewPageAfter( sec.isNewPageAfter() );
        setNewPageAfterFormula( sec.getNewPageAfterFormula() );
        setResetPageNumber( sec.isResetPageNumber() );
        setResetPageNumberFormula( sec.getResetPageNumberFormula() );
        suppressBlank = sec.suppressBlank;
        // Formula fields are shared with the source section, not copied, and the old formulas'
        // references are not reset.
        suppressBlankFormula = sec.suppressBlankFormula;
        underlayFollow = sec.underlayFollow;
        underlayFollowFormula = sec.underlayFollowFormula;
    }

    void setElementList( ElementList arg_elementList ) {
        ((SimpleElementContainerImpl)container).setElementList( arg_elementList );
    }

    ElementList getElementList() {
        return ((SimpleElementContainerImpl)container).getElementList();
    }

    @Override
    public void copyContent( SimpleElementContainer container ) {
        this.container.copyContent( container );
    }

    @Override
    public void moveElement( com.inet.report.Element arg_elem, SimpleElementContainer to ) throws ReportException {
        this.container.moveElement( arg_elem, to );
    }

    /**
     * remove all objects (only for data export) the elements have to be ordered with ascending y position
     */
    public int cleanForDataExport() {
        ElementList ne = new ElementList();
        int t;
        for( int i = 0; i < getElementList().size(); i++ ) {
            Element re = getElementList().elementAt( i );
            switch( re.getType() ) {
                case 36:
                    boolean enabled = true;
                    FormulaField formula = re.getSuppressFormula();
                    if( formula == null ) {
                        enabled = !re.isSuppress();
                    } else {
                        Field fi = re.getField();
                        if( fi != null && fi.getType() == 10 ) {
                            t = ((SpecialField)fi).operation;
                            // These special fields are skipped before their suppress formula is
                            // evaluated, so no formula work is done for elements that are never
                            // exported.
                            if( t == 7 || t == 9 || t == 17 ) continue; // special fields with these operations are not exported
                        }
                        try {
                            // The formula is evaluated here only when its evaluation time is 0.
                            // Any other evaluation time leaves enabled at true, so the element is
                            // kept.
                            if( formula.getEvaluateTimeReal() == 0 ) {
                                // The data provider's cached value is tried first. Direct
                                // evaluation is the fallback, and a non-Boolean result from both
                                // leaves the element enabled.
                                Object o = renderer.getDataProvider().getFieldValueByField( false, formula );
                                if( o instanceof Boolean ) {
                                    enabled = !((Boolean)o).booleanValue();
                                } else {
                                    o = formula.eval( null, null );
                                    if( o instanceof Boolean ) {
                                        enabled = !((Boolean)o).booleanValue();
                                    }
                                }
                            }
                        } catch( ReportException e ) {
                            BaseUtils.error( e );
                        }
                    }
                    // Elements whose field type is 13 are kept even when suppressed. The
                    // special-field check is repeated because the branch without a formula never
                    // ran it.
                    if( enabled || re.getField() != null && re.getField().type == 13 ) {
                        Field fi = re.getField();
                        if( fi != null && fi.getType() == 10 ) {
                            t = ((SpecialField)fi).operation;
                            if( t == 7 || t == 9 || t == 17 ) continue; // special fields with these operations are not exported
                        }
                        ne.insertElementIsAscendingOrder( re );
                    }
                    break;
                default:
            }
        }
        setElementList( ne );
        return getElementList().size();
    }

    /**
     * Creates xml description of the section properties.
     *
     * @param arg A builder for the XML document.
     * @param indent The indentation level.
     */
    @Override
    void printPropertiesXML2( StringBuilder arg, int indent ) {
        super.printPropertiesXML2( arg, indent );
        // Only values that differ from the defaults are written, which keeps the saved XML
        // minimal.
        if( !defaultAttributesAreaSection.checkBoolean( 1087, suppressBlank ) ) {
            CoderXML.printAttributeXML2( arg, indent, Area.AttributeTag.SuppressEmptySection.name(), CoderXML.printBoolean( suppressBlank ) );
        }
        if( !defaultAttributesAreaSection.checkBoolean( 1086, underlayFollow ) ) {
            CoderXML.printAttributeXML2( arg, indent, Area.AttributeTag.UnderlayFollowingSection.name(), CoderXML.printBoolean( underlayFollow ) );
        }
        if( suppressBlankFormula != null ) {
            suppressBlankFormula.savePropertyFormulaXML2( arg, indent, "suppress empty section" ); //$NON-NLS-1$
        }
        if( underlayFollowFormula != null ) {
            underlayFollowFormula.savePropertyFormulaXML2( arg, indent, "underlay following section" ); //$NON-NLS-1$
        }
    }

    @Override
    void readSectionProps(Area.AttributeTag tag, Attributes attr ){
        String value = attr.getValue("value");
        // A property tag without a value attribute is ignored completely, and even the superclass
        // properties are not read.
        if( value == null ){
            return;
        }
        super.readSectionProps(tag, attr);

        switch (tag) {
        case SuppressEmptySection:
            suppressBlank = Boolean.valueOf(value).booleanValue();
            break;
        case UnderlayFollowingSection:
            underlayFollow = Boolean.valueOf(value).booleanValue();
            break;
        default:
            break;
        }
    }

    /**
     * Read properties of the saved report.
     *
     * @param id Numeric id of serialized property.
     * @param value Value of the property as text.
     */
    @Override
    void readSectionProps(int id, String value) {
        // Ids 1086 and 1087 belong to this class; all other ids are passed on to the superclass.
        switch( id ) {
            case 1086: // underlay following section
                underlayFollow = Boolean.valueOf( value ).booleanValue();
                break;
            case 1087: // suppress empty section
                suppressBlank = Boolean.valueOf( value ).booleanValue();
                break;
        	default:
        		super.readSectionProps( id, value );
        }
    }

    /**
     * Sets a formula field to a property of this area.
     *
     * @param id Numeric id of the property that accepts this formula.
     * @param form The formula field that must fit to the id.
     * @see PropertyConstants
     */
    @Override
    void readAreaFormulas(int id, FormulaField form) {
        switch( id ) {
            case 1086: // underlay following section
                this.setUnderlayFollowFormula( form );
                break;
            case 1087: // suppress empty section
                this.setSuppressIfBlankFormula( form );
                break;
        	default:
        		super.readAreaFormulas( id, form );
        }
    }

    /**
     * Sets the internal section index <code>secIdx</code>.
     *
     * @param sectionNr The internal index of the section.
     * @see Area#getSectionIdx(Section)
     */
    void setSecIdx( int sectionNr ) {
        secIdx = sectionNr;
    }

    /**
     * Returns the internal section index <code>secIdx</code>.
     *
     * @return The internal index of the section, -1 if not set.
     */
    int getSecIdx() {
        return secIdx;
    }

    @Override
    public List<Element> getSubComponents() {
        // Returns a fixed-size list; adding or removing through it does not change the section.
        return java.util.Arrays.asList( container.getElements() );
    }

}
