package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaVariables;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.list.FieldList;
import com.inet.report.rowsource.RowSource;
import com.inet.report.summary.ValueSeries;
import com.inet.report.translation.Translations;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ReportBase implements Serializable {

    /** The ReportProperties represents all the formatting properties of the report */
    final ReportProperties reportProperties;

    /** PlaceHolder content */
    public static final transient Component placeholderPanel = new Panel();

    // The engine of the report
    private Engine engine;

    /** The expression evaluator */
    transient EvalContext formulaEvaluator;

    boolean flagA = false;

    boolean flagB = false;

    /** The database tables of the report. */
    private final DatabaseTables databaseTables;

    /**
     * The SummaryInfo holds information about the title, subject, author, keywords, comments,
     * template etc.
     */
    final SummaryInfo                summaryInfo           = new SummaryInfo();

    /** All variables stored at run time */
    FormulaVariables                 formulaStore;

    /**
     * The <code>Fields</code> object collects all types of fields and is used to locate and handle them.
     */
    private Fields                   fields;

    /** The list model fields */
    private DatabaseFieldList        listModel             = new DatabaseFieldList();

    /** The formula fields of the report */
    FormulaField[]                   formulaFields;

    /** The run time fields of the report */
    SpecialField[]                   specialFields;

    /** The prompt fields */
    private PromptField[]            promptFields          = new PromptField[0];

    /** The prompts of the report */
    PromptField[]                   promptFieldArray;

    /** The group fields of the report */
    GroupField[]                     groupFields;

    /** The summary fields of the report */
    SummaryField[]                   summaryFields;

    /*
     * The summary bases of the report.
     */
    protected ValueSeries[]                  summaryFieldBases;

    /**
     * All sql fields
     */
    SQLField[] sqlFields;

    /** The sort fields of the report */
    SortField[]                      sortFields;

    FormulaField                     formulaField;

    /** The selection formula field */
    public FormulaField              selectionFormulaField;

    /** The buffered list of all sections of the report */
    private ArrayList                areaList;

    /*
     * The group objects of the report
     */
    protected Group[]                groups;

    /*
     * The group objects in sort order
     */
    protected Group[]                sortedGroups;

    /** The page header area. */
    Area                             pageHeaderArea;

    /** The report header area. */
    Area                             reportHeaderArea;

    /** The report footer area. */
    Area                             reportFooterArea;

    /** The page footer area. */
    Area                             pageFooterArea;

    /** The detail area. */
    Area                             detailArea;

    /** The array of subreports. */
    ArrayList                        subreports;

    /*
     * 0 is the main report, subreports are 1 based
     */
    int                              subreportId;

    int                              tableEntry;

    String                           prefix                = "";

    String                           suffix                = "";

    /** The RowSource instance for this report/sub report */
    protected RowSource              pageSource;

    /**
     * A further row source of the report
     */
    RowSource                rowSource;

    /**
     * Whether the report is enabled
     */
    protected boolean                enabled               = true;

    /**
     * Whether the report is read only
     */
    private boolean                  readOnly              = false;

    /**
     * The list layout of the report
     */
    private com.inet.report.list.FieldList listLayout;

    /** the current page limit */
    int                              pageLimit;

    /*
     * The base URL of the report
     */
    URL                              baseUrl               = null;

    /*
     * The product and version string of the engine
     */
    static String                    versionString         = "Sample Reporting " + Engine.getVersion();

    /**
     * The stored page positions
     */
    IntList                          pageBreaks;

    /**
     * The total number of pages of the report
     */
    int                              pageTotal;

    /**
     * The last produced error
     */
    Throwable                        lastError;

    /**
     * State flags.
     */
    int                              stateFlags;

    /** The width of the report page. */
    public int                       widthValue;

    /** The height of the report page. */
    public int                       heightValue;

    /**
     * The object map which is needed to trace OLE objects or images. To every key represented within
     * the String, the matching object is stored
     */
    private HashMap                  objectMap;

    /**
     * The <code>Translations</code> object collects all fixed text used in report.
     */
    private Translations             translations;

    /**
     * Utility method to create a transparent image
     * 
     * @param w the width of the image
     * @param h the height of the image
     * @return the image with area size w*h
     */
    public static Image createBlankImage( int w, int h ) {
	BufferedImage planeImage = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
	Graphics2D graphics = (Graphics2D)planeImage.getGraphics();
	Color defaultColor = new Color( 1f, 1f, 1f, 0f ); // transparent color
	graphics.setColor( defaultColor );
	graphics.fillRect( 0, 0, w, h );
	graphics.dispose();
	return planeImage;
    }

    /**
     * Returns the row count of the page source
     *
     * @return the row count of the page source, 0 if there is none
     */
    public int getColumnCount() {
        return pageSource == null ? 0 : pageSource.getRowCount();
    }

    // forwarding methods to pageSource to meet API requirements with Report
    /**
     * Returns the current position of the page source plus one
     *
     * @return the current position plus one, 0 if there is no page source
     */
    public int getRowCount() {
        if (pageSource == null)
            return 0;
        int position = pageSource.getPosition() + 1;
        if (position < 1)
            if (pageSource.isAfterLast()) {
                return 1;
            } else {
                return position;
            }
        return position;
    }

    /**
     * Sets the current position to row#
     *
     * @param RowNr The row index. The range is 0... (less than getRowCount)
     */
    public void setPosition(int RowNr) {
        if (pageSource != null)
            pageSource.setPosition(RowNr - 1);
    }

    /** The report state of a default engine. */
    private static final ReportContext2 defaultEngine = (new Engine()).engineState;

    /** The default locale. */
    public Locale defaultLocale;

    /** The print locale. */
    public Locale printLocale;

    /** The display locale, used in the <code>ListModel</code>. */
    public Locale displayLocale;

    /** The current page number of the current document. */
    int pageIndex;

    /*
     * A transient cached flag
     */
    transient Boolean cachedFlag;

    public ReportBase() {
        this(null);
    }

    public ReportBase(ReportContext2 parent) {
        defaultLocale = Locale.getDefault();
        printLocale = defaultLocale;
        displayLocale = printLocale;
        pageIndex = -1;
        try {
            if (parent != null) {
                baseUrl = new URL("file://");
            }
        } catch (Exception ex) {
            ; // Ignore
        }

        databaseTables = new DatabaseTables((ReportContext2)this);
        reportProperties = new ReportProperties( getDatabaseTables(),
        	getEngine() );
        if (parent == null) {
            formulaStore = new FormulaVariables();
            formulaEvaluator = new EvalContext((ReportContext2)this, formulaStore );
        } else {
            formulaStore = new FormulaVariables(parent.formulaStore);
            formulaEvaluator = new EvalContext((ReportContext2)this, formulaStore );
        }
    }

    /**
     * Utility method to wrap a text
     *
     * @param text the string to be wrapped
     * @param fm the used font metrics
     * @param fieldWidth the field width
     * @return the wrapped text
     */
    public static String wrapText(String text, FontMetrics fm, int fieldWidth) {
        return wrapTextLimited(text, fm, fieldWidth, false);
    }

    /**
     * Utility method to wrap a text
     *
     * @param text the string to be wrapped
     * @param fm the used font metrics
     * @param fieldWidth the field width
     * @param limit true - only use one line
     * @return the wrapped text
     */
    public static String wrapTextLimited(String text, FontMetrics fm, int fieldWidth, boolean limit) {
        if (text == null) {
            return text;
        }
        int lastContentPos = 0;
        StringBuffer t = new StringBuffer(text.length());
        while (lastContentPos != -1) {
            int cpos = lastContentPos;
            int lnfPos = text.indexOf("\n", cpos);
            String sub;
            int spaceOfLastFit = -1; //-1 nothing, otherwise the end of the last fitting part
            String result = null;
            for (; cpos >= lastContentPos; cpos++) {
                cpos = text.indexOf(' ', cpos);
                if (lnfPos != -1 && (lnfPos < cpos || cpos == -1)) { //check line breaks
                    int len = lnfPos;
                    if (len > 0 && text.charAt(lnfPos - 1) == '\r') {
                        len--;
                    }
                    result = text.substring(lastContentPos, len);
                    if (fm.stringWidth(result) > fieldWidth) {
                        if (spaceOfLastFit < lastContentPos) {
                            spaceOfLastFit = lnfPos + 1;
                        }
                        result = text.substring(lastContentPos, spaceOfLastFit);
                        if (limit) {
                            // shorten the line until it fits
                            for (int end = Math.min(spaceOfLastFit + 1, len); end > lastContentPos; end--) {
                                result = text.substring(lastContentPos, end);
                                if (fm.stringWidth(result) < fieldWidth) {
                                    break;
                                }
                            }
                            return result;
                        }
                    } else {
                        // only take according to \n if otherwise fits into line
                        spaceOfLastFit = lnfPos + 1;
                    }
                    break;
                }
                if (cpos == -1) {
                    sub = text.substring(lastContentPos);
                } else {
                    sub = text.substring(lastContentPos, cpos);
                }
                if (fm.stringWidth(sub) > fieldWidth) {
                    break;
                }
                result = sub;
                spaceOfLastFit = cpos;
                if (cpos == -1) {
                    break;
                }
            }
            if (result == null) { //no space found and result not set
                cpos = 0;
                int width = 0;
                int checkPos = lastContentPos;
                for (int i = lastContentPos; i < text.length(); i++) {
                    int cWidth = fm.charWidth(text.charAt(i));
                    if ((width + cWidth) <= fieldWidth) {
                        width += cWidth;
                        cpos++;
                    } else {
                        break;
                    }
                }

                if (limit)
                    return text.substring(lastContentPos, checkPos + cpos);
                else {
                    if (cpos == 0) {
                        // not even one character fits, take it anyway to move on
                        cpos++;
                    }
                    if (t.length() > 0) {
                        t.append('\n');
                    }
                    t.append(text.substring(lastContentPos, checkPos + cpos));
                    lastContentPos = cpos + checkPos; // set to last content pos
                }
            } else {
                if (limit) {
                    return result;
                }
                if (t.length() > 0) {
                    t.append('\n');
                }
                t.append(result);
                lastContentPos = spaceOfLastFit;  // new segment
            }

            // skip leading spaces of the next line
            while (lastContentPos >= 0 && lastContentPos < text.length() && text.charAt(lastContentPos) == ' ') {
                lastContentPos++;
            }
        }
        return t.toString();
    }

    /**
     * Split simulates words wrap of the line, if the text width is greater than the field.
     *
     * @param text the string to be wrapped
     * @param fm the used font metrics
     * @param fieldWidth the field width
     * @param simple true if only the first line is needed
     * @return the wrapped text
     */
    public static String[] splitLines(String text, FontMetrics fm, int fieldWidth, boolean simple) {
        String[] arr = { "" };
        if (text == null || text.length() == 0) {
            return arr;
        }
        if (fm.stringWidth(text.substring(0, 1)) > fieldWidth) {
            if (simple)
                arr[0] = ""; // no segmentation, if not set
            else
                arr[0] = text.substring(0, 1);
            return arr;
        }
        int lastContentPos = 0;
        if (text == null) {
            return null;
        }
        ObjectList segments = new ObjectList();
        while (lastContentPos != -1) {
            int cpos = lastContentPos;
            int lnfPos = text.indexOf("\n", cpos);
            int lnfPos2 = text.indexOf("\r", cpos);
            if (lnfPos == -1 || (lnfPos2 != -1 && lnfPos2 < lnfPos && lnfPos2 + 1 != lnfPos)) {
                lnfPos = lnfPos2;
            }
            String sub;
            int spaceOfLastFit = -1; //-1 nothing, otherwise the end of the last fitting part
            String result = null;
            for (; cpos >= lastContentPos; cpos++) {
                cpos = text.indexOf(' ', cpos);
                if (lnfPos != -1 && (lnfPos < cpos || cpos == -1)) { //check line breaks
                    int len = lnfPos;
                    if (len > 0 && text.charAt(lnfPos) == '\n' && text.charAt(lnfPos - 1) == '\r') {
                        len--;
                        sub = text.substring(lastContentPos, len).replace('\r', ' ');
                    } else
                        sub = text.substring(lastContentPos, len);
                    result = sub;
                    if (fm.stringWidth(sub) > fieldWidth) {
                        if (spaceOfLastFit < lastContentPos) {
                            spaceOfLastFit = lnfPos + 1;
                        }
                        result = text.substring(lastContentPos, spaceOfLastFit);
                    } else {
                        // only take according to \n if otherwise fits into line
                        spaceOfLastFit = lnfPos + 1;
                    }
                    break;
                }
                if (cpos == -1) {
                    sub = text.substring(lastContentPos);
                } else {
                    sub = text.substring(lastContentPos, cpos);
                }
                if (fm.stringWidth(sub) > fieldWidth) {
                    break;
                }
                result = sub;
                spaceOfLastFit = cpos;
                if (cpos != -1 && text.charAt(cpos) == ' ') { // skip space
                    spaceOfLastFit++;
                    cpos++;
                }
                if (cpos == -1) {
                    break;
                }
            }
            if (result == null) { //no space found and result not set
                /*
                 * search character by character to include all characters so that mathematic symbols are rendered.
                 */
                cpos = 0;
                int width = 0;
                int checkPos = lastContentPos;
                for (int i = lastContentPos; i < text.length(); i++) {
                    int cWidth = fm.charWidth(text.charAt(i));
                    if ((width + cWidth) > fieldWidth) {
                        if (width == 0) {
                            cpos++;
                        }
                        break;
                    }
                    width += cWidth;
                    cpos++;
                }
                if (simple) { // need only maximum possible substring
                    segments.addElement(text.substring(lastContentPos, checkPos + cpos));
                    lastContentPos = -1;
                    continue; // end cycle
                } else {
                    if (lastContentPos < (checkPos + cpos))
                        segments.addElement(text.substring(lastContentPos, checkPos + cpos));
                    else if (lastContentPos == 0) {
                        lastContentPos = -1; // no segment fits anything
                        continue;
                    }
                    lastContentPos = checkPos + cpos; // next loop
                }
            } else {
                if (simple) {
                    // a single word that does not fit - shorten it character by character
                    if (result.indexOf(" ") == -1) {
                        int index = result.length();
                        while (index > lastContentPos) {
                            result = text.substring(lastContentPos, index);
                            if (fm.stringWidth(result) < fieldWidth) {
                                break;
                            }
                            index--;
                        }
                    }
                    segments.addElement(result); // put all words of the line
                    lastContentPos = -1;
                    continue; // end cycle
                }
                segments.addElement(result);
                lastContentPos = spaceOfLastFit; // new segment
            }
        }
        String[] res = new String[segments.size()];
        segments.copyInto(res);
        return res;
    }

    /**
     * @return Returns the defaultEngine.
     */
    public static ReportContext2 getDefaultEngine() {
        return defaultEngine;
    }

    /**
     * Returns a string representation of the report.
     *
     * @return The string representation of the report
     */
    @Override
    public String toString() {
        if (subreportId == 0) {
            return "mainreport";
        } else {
            return "subreport id=" + subreportId;
        }
    }

    /**
     * Reads this object from the specified input stream.
     *
     * @param p Input stream to read from
     *
     * @exception IOException Error when reading from input stream
     * @exception ClassNotFoundException Class not found
     */
    private void readObject(ObjectInputStream p) throws IOException, ClassNotFoundException {
        p.defaultReadObject();

        formulaEvaluator = new EvalContext((ReportContext2)this, formulaStore);
        if (subreports != null) {
            for (int i = 0; i < subreports.size(); i++) {
                ((ReportContext2)subreports.get(i)).formulaEvaluator = new EvalContext(((ReportContext2)subreports.get(i)),
                    ((ReportContext2)subreports.get(i)).formulaStore);
            }
        }
    }

    /**
     * Sets the creation date.
     *
     * @param date Creation date
     */
    public void setCreationDate(Date date) {
        this.creationDate = date;
    }

    /**
     * Returns the creation date.
     *
     * @return The date which has been set, otherwise null
     */
    public Date getCreationDate() {
        return this.creationDate;
    }

    private Date creationDate;

    /**
     * @param engine The engine to set.
     */
    public void setEngine(Engine engine) {
        this.engine = engine;
        reportProperties.engine = engine;
    }

    /**
     * @return Returns the engine.
     */
    public Engine getEngine() {
        return engine;
    }

    /**
     * Returns the sections of all areas of the report. The list is built on the first call and
     * buffered.
     *
     * @return the list of section objects
     */
    ArrayList getAreas() {
        if (areaList == null) {
            areaList = collectSections();
        }
        return areaList;
    }


    /**
     * If the areas list has been built, clear it for next time
     */
    void clearAreas() {
        areaList = null;
    }

    private ArrayList collectSections() {
        ArrayList sections = new ArrayList();
        try {
            addSections(sections, engine.getArea(1));
            addSections(sections, engine.getArea(4));
            addSections(sections, engine.getArea(0));
            addSections(sections, engine.getArea(3));
            for (int i = 0; i < engine.getGroupCount(); i++) {
                addSections(sections, engine.getArea(5 + (2 * i)));
            }
            for (int i = 0; i < engine.getGroupCount(); i++) {
                addSections(sections, engine.getArea(6 + (2 * i)));
            }
            addSections(sections, engine.getArea(2));
        } catch (ReportException e) {
            if (BaseUtils.isDebugEnabled()) {
                BaseUtils.logDebug(e);
            }
        }
        return sections;
    }

    private void addSections(ArrayList sections, Area section) {
        if (section != null) {
            for (int i = 0; i < section.getSectionCount(); i++) {
                sections.add(section.getSection(i));
            }
        }
    }

    /**
     * Sets the FieldList of the list layout
     * 
     * @param newLayout the FieldList to be set
     */
    public void setListLayout(FieldList newLayout) {
        listLayout = newLayout;
    }

    /**
     * Returns the FieldList of the list layout
     */
    public FieldList getListLayout() {
        return listLayout;
    }

    Map getObjectMap() {
        if (objectMap == null) {
            objectMap = new HashMap();
        }
        return objectMap;
    }

    void setPromptFields(PromptField[] promptFields) {
        this.promptFields = promptFields;
    }

    PromptField[] getPromptFields() {
        return promptFields;
    }

    PromptField findPromptField(String name) {
        if (subreports != null) {
            Pattern pattern = Pattern.compile("^#(\\d+)#(.*)");
            Matcher m = pattern.matcher(name);
            if (m.find()) {
                int subID;
                try {
                    subID = Integer.valueOf(m.group(1));
                    if (subreports.size() >= subID) {
                        return ((ReportContext2)subreports.get(subID - 1)).findPromptField(m.group(2));
                    }
                } catch (NumberFormatException e) {
                    // no action
                }
            }
        }
        PromptField[] prompts = getPromptFields();
        if (prompts == null || name == null) {
            return null;
        }
        for (int i = 0; i < prompts.length; i++) {
            if (name.equalsIgnoreCase(prompts[i].name)) {
                return prompts[i];
            }
        }
        return null;
    }

    protected ReportProperties getReportProperties2() {
        return reportProperties;
    }

    /**
     * Defines an engine report read only
     *
     * @param readOnly true - read only
     */
    protected void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Returns whether the report is read only
     *
     * @return true if the report is read only
     */
    protected boolean isReadOnly() {
        return readOnly;
    }

    protected DatabaseTables getDatabaseTables() {
        return databaseTables;
    }

    protected void setListModel(DatabaseFieldList listModel) {
        this.listModel = listModel;
    }

    protected DatabaseFieldList getListModel() {
        return listModel;
    }

    void setFields(Fields fields) {
        this.fields = fields;
    }

    Fields getFields2() {
        return fields;
    }
    
    void setTranslations(Translations translations) {
        this.translations = translations;
    }
    
    Translations getTranslations() {
        return translations;
    }
}
