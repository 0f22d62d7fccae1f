package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.encode.Decoder;
import com.inet.report.formula.Formula;
import com.inet.report.formula.VariableReferences;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.formula.userfunctions.UserFunctionsStoreImpl;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.list.DatabaseFieldList;
import com.inet.report.translation.Translations;

import java.awt.FontMetrics;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Mainly a data container for structured data from the decoder.<br>
 * Hides many methods from developers (user).
 */
public abstract class Report implements Serializable {

    /**
     * The report specific properties as defined in the report.
     */
    private final ReportProperties properties;

    private Engine engine;

    private transient Formula formula;

    /**
     * The variables that are defined within this report.
     */
    VariableReferences references;

    private final DatabaseTables dbTables;

    private final SummaryInfo summaryInfo = new SummaryInfo();

    /**
     * Receives this report while it is still being constructed.
     */
    private final Fields fields = new Fields((RendererBase) this);

    /**
     * The database field that are available within this report
     */
    private DatabaseFieldList dbFields = new DatabaseFieldList();

    /**
     * All formula fields used in this report.
     */
    FormulaField[] fmFields;

    /**
     * all special fields used in this report
     */
    SpecialField[] spFields;

    /**
     * all prompts fields used in this report
     */
    private PromptField[] prompts = new PromptField[0];

    /**
     * Store for additional user defined formula functions.
     */
    UserFunctionsStoreImpl userFunctions = new UserFunctionsStoreImpl();

    /**
     * So called group fields, representing the column that will be grouped by.
     */
    GroupField[] grFields;

    /**
     * A collection of summary fields used in this report.
     */
    SummaryField[] summaryFields;

    /**
     * The list of sql fields used within this report.
     */
    SQLField[] sqlFields;

    SortField[] sorts;

    private FormulaField recordSelection;

    private FormulaField groupSelection;

    private ArrayList<Section> sections;

    private Group[] areaPairs;

    Area pageHeaderLink;

    Area pageFooterLink;

    /**
     * The report header.
     */
    Area reportHeaderLink;

    /**
     * The report footer.
     */
    Area reportFooterLink;

    Area detailLink;

    /**
     * Subreports defined within this report, can be null.
     */
    ArrayList<RendererBase> subReports;

    /**
     * Reference number of this report; 0 for the main report.
     */
    int id;

    int rptNum;

    /**
     * The database product version, empty if not defined.
     */
    String databaseProductVersion = "";

    /**
     * The database product name, empty if not defined.
     */
    String databaseProductName = "";

    int stopEngineAt;

    URL reportUrl;

    /**
     * Built once when the class loads.
     */
    static String creator = "i-net Clear Reports " + Engine.getVersion();

    IntList pagesHeight;

    int currentPageHeaderHeight;

    private Date currentDate;

    Throwable threadException;

    int printHeight_withoutFooter;

    public int currentPage;

    public int pageOffset;

    /**
     * The locale currently used at the server (= current Locale).
     */
    public Locale serverLocale = Locale.getDefault();

    /**
     * The current resource locale
     */
    public Locale ressourceLocale = serverLocale;

    /**
     * The locale sent by the client.
     */
    public Locale clientLocale = ressourceLocale;

    private HashMap<String, Decoder> structures;

    private Translations translations;

    private boolean onDemand;

    /**
     * -1 until setNumeralLanguage is called.
     */
    private int numeralLanguage = -1;

    /**
     * Provides additional Java functions for the formulas of this report.
     */
    private MethodProvider formulaMethodProvider;

    /**
     * Whether the fast row source is to be used.
     */
    transient Boolean useFastRowSource;

    public Report(RendererBase<?> parent, VariableReferences references) {
        try {
            if (parent != null) {
                // Only subreports get this placeholder URL. A failure to create it is ignored.
                reportUrl = new URL("file://");
            }
        } catch (Exception ex) {
        }
        dbTables = new DatabaseTables((RendererBase) this);
        // The engine is not set yet, so properties start with whatever getEngine returns now.
        // setEngine later updates them.
        properties = new ReportProperties(getDbTables(), getEngine());

        // A subreport gets its own copy of the parent's references. Without a parent a fresh set
        // is used.
        if (references == null) {
            this.references = new VariableReferences();
        } else {
            this.references = new VariableReferences(references);
        }
        setFormula(new Formula((RendererBase) this, this.references));

        if (parent != null) {
            // The provider is taken from the parent once, at construction. A later
            // setMethodProvider on the parent does not reach this subreport.
            getFormula().setMethodProvider(((Report) parent).formulaMethodProvider);
        }
    }

    @Nullable
    abstract Report getParent();

    public boolean isMain() {
        return id == 0;
    }

    public static String wrappingString(String s, FontMetrics fm, int width) {
        return wrappingString(s, fm, width, false);
    }

    /**
     * Breaks s into lines no wider than width, joined with '\n'. A null s is returned as null.
     * With fineWrapping only the first line is returned. If not even one character fits, s is
     * returned unchanged.
     */
    public static String wrappingString(String s, FontMetrics fm, int width, boolean fineWrapping) {
        if (s != null) {
            int start = 0;
            int space = 0;
            StringBuilder sbtemp = new StringBuilder(s.length());

            // start becomes -1 once the rest of the text fits, which ends the loop.
            while (start != -1) {
                int end = start;
                int br = s.indexOf("\n", end);
                int newEnd = -1;
                String temp = null;

                while (end >= start) {
                    end = s.indexOf(' ', end);

                    // A line break that comes before the next space closes the line here, so words
                    // are never joined across it.
                    if (br != -1 && (br < end || end == -1)) {
                        int to = br + 1;
                        // For a CRLF pair the CR is kept out of the line text.
                        if (br > 0 && s.charAt(br - 1) == '\r') {
                            br--;
                        }
                        temp = s.substring(start, br);
                        // The text up to the break is too wide: cut after the last word that fit,
                        // or at the break itself when no word fit.
                        if (fm.stringWidth(temp) > width) {
                            if (newEnd < start) {
                                newEnd = to;
                            }

                            temp = s.substring(start, newEnd);
                            int length = Math.min(newEnd + 1, s.length());

                            // In fine mode, drop characters from the end until the piece is
                            // narrower than width.
                            if (fineWrapping) {
                                while (length > start) {
                                    temp = s.substring(start, length);

                                    // wrap until space
                                    if (fm.stringWidth(temp) < width) {
                                        break;
                                    }
                                    length--;
                                }
                                break;
                            }
                        } else {
                            // Everything up to the break fits. The next line starts after the
                            // newline, and br moves to the following newline.
                            newEnd = to;
                            br = s.indexOf("\n", to);
                        }

                        break;
                    }

                    String temp2;
                    if (end == -1) {
                        temp2 = s.substring(start);
                    } else {
                        temp2 = s.substring(start, end);
                    }

                    // Adding this word would exceed width, so the line stays at the last fitting
                    // word held in temp.
                    if (fm.stringWidth(temp2) > width) {
                        break;
                    }
                    temp = temp2;
                    newEnd = end;

                    // end is -1 when the rest of the text fits. newEnd is then -1 too, so start
                    // becomes -1 and the outer loop ends.
                    if (end == -1) {
                        break;
                    }
                    end++;
                }

                // No whole word fits, so the line is cut at the last character that still fits.
                if (temp == null) {
                    int charWidth = 0;
                    int length = 0;

                    for (length = start; length < s.length(); length++) {
                        int cw = fm.charWidth(s.charAt(length));
                        if (charWidth + cw > width) {
                            break;
                        }
                        charWidth += cw;
                    }

                    if (fineWrapping) {
                        return s.substring(start, length);
                    }

                    if (sbtemp.length() > 0) {
                        sbtemp.append('\n');
                    }

                    // Even the first character is wider than width. Returning here keeps start
                    // from never advancing.
                    if (start == length) {
                        return s;
                    }

                    sbtemp.append(s.substring(start, length));

                    start = length;
                } else {
                    if (fineWrapping) {
                        return temp;
                    }

                    if (sbtemp.length() > 0) {
                        sbtemp.append('\n');
                    }
                    sbtemp.append(temp);
                    start = newEnd;
                }
                // Leading spaces of the next line are skipped. The start >= 0 check covers the end
                // marker -1.
                while ((start >= 0) && (start < s.length()) && (s.charAt(start) == ' ')) {
                    start++;
                }
            }
            s = sbtemp.toString();
        }
        return s;
    }

    /**
     * Array form of wrappingString. Each element is one line. A null or empty s gives a single ""
     * element. A lone CR also counts as a line break. Spaces after a word stay at the end of its
     * line instead of being skipped.
     */
    public static String[] wrappingString_(String s, FontMetrics fm, int width, boolean fineWrapping) {
        String[] strArray = new String[1];
        strArray[0] = "";
        if (s == null || s.length() == 0) {
            return strArray;
        }

        // The first character alone is too wide. The result is that character, or "" in fine mode.
        if (fm.stringWidth(s.substring(0, 1)) > width) {
            if (fineWrapping) {
                strArray[0] = "";
            } else {
                strArray[0] = s.substring(0, 1);
            }
            return strArray;
        }

        if (s != null) {
            int start = 0;
            int space = 0;
            ObjectList strVector = new ObjectList();

            while (start != -1) {
                int end = start;
                int br = s.indexOf("\n", end);
                // A CR directly before an LF is left to the LF check. Any other CR found earlier
                // counts as a break of its own.
                int br2 = s.indexOf("\r", end);
                if (br == -1) {
                    br = br2;
                } else if (br2 != -1 && br2 < br && br2 + 1 != br) {
                    br = br2;
                }

                int newEnd = -1;
                String temp = null;

                while (end >= start) {
                    end = s.indexOf(' ', end);

                    if (br != -1 && (br < end || end == -1)) {
                        int to = br + 1;
                        // For CRLF the CR is excluded. Any other CR left in the text is shown as a
                        // space.
                        if (br > 0 && s.charAt(br) == '\n' && s.charAt(br - 1) == '\r') {
                            br--;
                            temp = s.substring(start, br).replace('\r', ' ');
                        } else {
                            temp = s.substring(start, br);
                        }
                        if (fm.stringWidth(temp) > width) {
                            if (newEnd < start) {
                                newEnd = to;
                            }
                            temp = s.substring(start, newEnd);
                            int length = newEnd + 1;
                        } else {
                            newEnd = to;
                            br = s.indexOf("\n", to);
                            br2 = s.indexOf("\r", to);
                            if (br == -1) {
                                br = br2;
                            } else if (br2 != -1 && br2 < br && br2 + 1 != br) {
                                br = br2;
                            }
                        }

                        break;
                    }

                    String temp2;
                    if (end == -1) {
                        temp2 = s.substring(start);
                    } else {
                        temp2 = s.substring(start, end);
                    }

                    if (fm.stringWidth(temp2) > width) {
                        break;
                    }
                    temp = temp2;
                    newEnd = end;

                    // The space after a fitting word is kept on this line, so the next line starts
                    // after it.
                    if (end != -1 && s.charAt(end) == ' ') {
                        newEnd++;
                        end++;
                    }

                    if (end == -1) {
                        break;
                    }
                    end++;
                }

                if (temp == null) {
                    int temswidth = 0;
                    int length = 0;
                    for (length = start; length < s.length(); length++) {
                        int cw = fm.charWidth(s.charAt(length));
                        if (temswidth + cw > width) {
                            // If not even one character fits, it is taken anyway so that start
                            // always moves forward.
                            if (temswidth == 0) {
                                length++;
                            }
                            break;
                        }
                        temswidth += cw;
                    }

                    if (fineWrapping) {
                        strVector.addElement(s.substring(start, length));
                        break;
                    } else if (start < length) {
                        strVector.addElement(s.substring(start, length));
                    } else if (start == 0) {
                        // Nothing could be taken at the very start: -1 ends the loop.
                        length = -1;
                    }
                    start = length;
                } else {
                    // Fine mode returns only the first line. A line without spaces is shortened
                    // character by character until it is narrower than width.
                    if (fineWrapping) {
                        if (temp.indexOf(" ") == -1) {
                            int length = temp.length();
                            while (length > start) {
                                temp = s.substring(start, length);
                                if (fm.stringWidth(temp) < width) {
                                    break; // wrap until space
                                }
                                length--;
                            }
                        }
                        strVector.addElement(temp);
                        break;
                    }
                    strVector.addElement(temp);
                    start = newEnd;
                }
            }

            String[] strs = new String[strVector.size()];
            strVector.copyInto(strs);
            return strs;
        }
        return null;
    }

    @Override
    public String toString() {
        if (isMain()) {
            return "mainreport";
        }
        return "subreport id=" + id;
    }

    /**
     * Deserializes this report and re-establishes the transient formula members once the object graph is read.<br>
     *
     * @param stream the current {@link java.io.ObjectInputStream} used for
     *               deserialization.
     * @throws IOException            If an I/O error occurs while reading the stream.
     * @throws ClassNotFoundException if the class of a serialized object cannot be found
     * @see java.io.ObjectInputStream
     */
    private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Formula is transient. It can only be rebuilt in the validation callback, which runs
        // after the whole object graph is read, when subReports and each report's references are
        // already filled.
        stream.defaultReadObject();
        stream.registerValidation(new ObjectInputValidation() {

            @Override
            public void validateObject() throws InvalidObjectException {

                // re-establish transient members
                RendererBase<?> renderer = (RendererBase<?>) Report.this;
                setFormula(new Formula(renderer, renderer.references));
                if (subReports != null) {
                    for (int r = 0; r < subReports.size(); r++) {
                        // Each subreport gets a new Formula on its own references. The method
                        // provider is only set on this report's formula below.
                        Report.this.subReports.get(r).setFormula(new Formula(Report.this.subReports.get(r), Report.this.subReports.get(r).references));
                    }
                }
                getFormula().setMethodProvider(formulaMethodProvider);
            }

        }, 0);
    }

    /**
     * Set the current date.
     *
     * @param currentDate the current date
     */
    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    /**
     * Get the current date.
     *
     * @return the current date
     */
    public Date getCurrentDate() {
        return currentDate;
    }

    /**
     * @param engine The engine to set.
     */
    public void setEngine(Engine engine) {
        this.engine = engine;
        // Keeps the properties' engine in step with this report's.
        getReportProperties().engine = engine;
    }

    /**
     * @return Returns the engine.
     */
    public Engine getEngine() {
        return engine;
    }

    @Nonnull
    public ArrayList<Section> getSections() {
        // Built lazily and cached. clearSectionList must be called after areas or groups change,
        // or stale sections are returned.
        if (sections == null) {
            sections = generateAllSectionList();
        }
        return sections;
    }

    /**
     * Discards the cached section list so that it is rebuilt on the next access.
     */
    void clearSectionList() {
        sections = null;
    }

    /**
     * Collects sections in a fixed area order: 1, 4, 0, 3, then 5 + 2g for every group, then 6 +
     * 2g for every group, then 2. With two groups: 1, 4, 0, 3, 5, 7, 6, 8, 2. A ReportException
     * stops collecting, and the partial list is returned and cached.
     */
    private ArrayList<Section> generateAllSectionList() {
        ArrayList<Section> allSections = new ArrayList<Section>();
        try {
            addAllSectionsToList(allSections, engine.getArea(1));
            addAllSectionsToList(allSections, engine.getArea(4));
            addAllSectionsToList(allSections, engine.getArea(0));
            addAllSectionsToList(allSections, engine.getArea(3));
            for (int g = 0; g < getGroupCount(); g++) {
                addAllSectionsToList(allSections, engine.getArea(5 + 2 * g));
            }
            for (int g = 0; g < getGroupCount(); g++) {
                addAllSectionsToList(allSections, engine.getArea(6 + 2 * g));
            }
            addAllSectionsToList(allSections, engine.getArea(2));
        } catch (ReportException e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
        }
        return allSections;
    }

    private static void addAllSectionsToList(ArrayList<Section> allSections, Area area) {
        if (area != null) {
            for (int s = 0; s < area.getSectionCount(); s++) {
                allSections.add(area.getSection(s));
            }
        }
    }

    Map<String, Decoder> getStructures() {
        if (structures == null) {
            structures = new HashMap<>();
        }
        return structures;
    }

    void setPrompts(PromptField[] prompts) {
        this.prompts = prompts;
    }

    PromptField[] getPrompts() {
        return prompts;
    }

    /**
     * A name of the form "#n#rest" is looked up as prompt "rest" in subreport n, counted from 1.
     * If n is too large or does not parse as an int, this report's own prompts are searched with
     * the full name.
     */
    PromptField getPromptByName(String name) {
        PromptField pf;
        // subreport prompt / i18n: #1#<subreportprompt.name>
        if (subReports != null) {
            String number = "^#(\\d+)#(.*)";
            Pattern p = Pattern.compile(number);
            Matcher m = p.matcher(name);
            if (m.find()) {
                try {
                    int index = Integer.valueOf(m.group(1));
                    if (subReports.size() >= index) {
                        RendererBase subReport = subReports.get(index - 1);
                        return subReport.getPromptByName(m.group(2));
                    }
                } catch (NumberFormatException nfe) {
                    // invalid subreport number, search the own prompts
                }
            }
        }

        PromptField[] prompts = getPrompts();
        if (prompts != null && name != null) {
            for (int p = 0; p < prompts.length; p++) {
                pf = prompts[p];
                // Names match case-insensitively, and the first match wins.
                if (name.equalsIgnoreCase(pf.name)) {
                    return pf;
                }
            }
        }
        return null;
    }

    /**
     * @return the reportProperties
     */
    public ReportProperties getReportProperties() {
        return this.properties;
    }

    /**
     * @return The databaseTables.
     */
    public DatabaseTables getDbTables() {
        return this.dbTables;
    }

    /**
     * @param dbFields The dbFields to set.
     */
    protected void setDbFields(DatabaseFieldList dbFields) {
        this.dbFields = dbFields;
    }

    /**
     * @return The dbFields.
     */
    public DatabaseFieldList getDbFields() {
        return this.dbFields;
    }

    /**
     * @return Returns the fields that occur in this report.
     */
    public Fields getFields() {
        return fields;
    }

    /**
     * @param translations the translations to set
     */
    void setTranslations(Translations translations) {
        this.translations = translations;
    }

    /**
     * @return translations
     */
    Translations getTranslations() {
        return translations;
    }

    public void setRecordSelectionFormula(FormulaField recordSelectionFormula) {
        this.recordSelection = recordSelectionFormula;
    }

    public FormulaField getRecordSelectionFormula() {
        return recordSelection;
    }

    public FormulaField setGroupSelection(FormulaField groupSelection) {
        this.groupSelection = groupSelection;
        // Returns its argument so the call can be chained.
        return groupSelection;
    }

    public FormulaField getGroupSelection() {
        return groupSelection;
    }

    void setFormula(Formula formula) {
        this.formula = formula;
        // userFunctions keeps its own formula reference, so the formula must always be replaced
        // through this method.
        userFunctions.setFormulaRef(formula);
    }

    public Formula getFormula() {
        return formula;
    }

    public void setAreaPairs(@Nonnull Group[] areaPairs) {
        this.areaPairs = areaPairs;
    }

    /**
     * Retrieves the <code>AreaPairs</code> in a renderer.<br>
     *
     * @return AreaPairs
     */
    @Nonnull
    public Group[] getAreaPairs() {
        return this.areaPairs;
    }

    public Area getArea(String areaCode) throws IllegalArgumentException {
        if ("RH".equals(areaCode)) {
            return reportHeaderLink;
        }
        if ("PH".equals(areaCode)) {
            return pageHeaderLink;
        }
        if ("D".equals(areaCode)) {
            return detailLink;
        }
        if ("RF".equals(areaCode)) {
            return reportFooterLink;
        }
        if ("PF".equals(areaCode)) {
            return pageFooterLink;
        }

        // Group areas are named "GH<n>" and "GF<n>". The leading pairs are skipped: two when the
        // page pair exists, else one.
        if (areaPairs != null) {
            int i = 2;
            if (!getHasPageAreaPair()) {
                i = 1;
            }
            for (; i < areaPairs.length; i++) {
                if (("GH" + areaPairs[i].indexOf()).equals(areaCode)) {
                    return areaPairs[i].headerLink;
                }
                if (("GF" + areaPairs[i].indexOf()).equals(areaCode)) {
                    return areaPairs[i].footerLink;
                }
            }
        }
        // Unknown codes, including null, end here.
        throw new IllegalArgumentException("No Area with specified name was found: " + areaCode);
    }

    /**
     * Returns the <code>SummaryInfo</code> in a renderer.<br>
     *
     * @return SummaryInfo
     */
    public SummaryInfo getSummaryInfo() {
        return this.summaryInfo;
    }

    void setOnDemand(boolean onDemand) {
        this.onDemand = onDemand;
    }

    boolean isOnDemand() {
        return onDemand;
    }

    boolean getHasPageAreaPair() {
        // Only the main report, when not on demand, has the extra leading page pair.
        return !isOnDemand() && isMain();
    }

    /**
     * Find and return the number of <code>Group</code>s in a renderer.<br>
     *
     * @return grpCount
     */
    public int getGroupCount() {
        // areaPairs holds the leading pairs, one pair per group, and one final pair. Example: 5
        // pairs in a main report that is not on demand give 5 - 3 = 2 groups.
        return areaPairs == null ? 0 : areaPairs.length - (getHasPageAreaPair() ? 3 : 2);
    }

    /**
     * Returns the <code>Group</code> at some index in this
     * <code>Report</code>.
     *
     * @param index group number.
     * @return The <code>Group</code> at the index
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    public Group getGroup(int index) throws IndexOutOfBoundsException {
        // Group 0 is areaPairs[2], or areaPairs[1] without the page pair. The bound check excludes
        // the final pair. With 5 pairs and the page pair, indexes 0 and 1 are valid, and index 2
        // (pair 4) is rejected.
        int i = index + (getHasPageAreaPair() ? 2 : 1);
        if (index < 0 || areaPairs.length <= i + 1) {
            String error = "Group index out of range: " + index;
            BaseUtils.error(error);
            throw new IndexOutOfBoundsException(error);
        }

        return areaPairs[i];
    }

    /**
     * Returns the native helper for accessing the report header.<br>
     *
     * @return a <code>Area</code> object
     */
    public Area getReportHeader() {
        return this.reportHeaderLink;
    }

    /**
     * Returns the native helper for accessing the report footer.<br>
     *
     * @return a <code>Area</code> object
     */
    public Area getReportFooter() {
        return this.reportFooterLink;
    }

    /**
     * Returns the native helper for accessing the page header.<br>
     *
     * @return a <code>Area</code> object
     */
    public Area getPageHeader() {
        return this.pageHeaderLink;
    }

    /**
     * Returns the native helper for accessing the page footer.<br>
     *
     * @return a <code>Area</code> object
     */
    public Area getPageFooter() {
        return this.pageFooterLink;
    }

    /**
     * Returns the native helper for accessing the detail area.<br>
     *
     * @return a <code>Area</code> object
     */
    public Area getDatailArea() {
        return this.detailLink;
    }

    void setNumeralLanguage(int numeralLanguage) {
        this.numeralLanguage = numeralLanguage;
    }

    public int getNumeralLanguage() {
        return numeralLanguage;
    }

    public static Formula getFormula(Engine engine) {
        return engine.renderer.getFormula();
    }

    public void setMethodProvider(MethodProvider formulaMethodProvider) {
        this.formulaMethodProvider = formulaMethodProvider;
    }

    /**
     * This will add a {@link java.lang.Exception} to the engine and print its stack trace.<br>
     *
     * @param exception the {@link java.lang.Exception} to add
     */
    public void addLoadException(@Nonnull Exception exception) {
        // The list is created on first use. The engine must already be set.
        if (engine.loadExceptions == null) {
            engine.loadExceptions = new ArrayList<Exception>();
        }
        engine.loadExceptions.add(exception);
        BaseUtils.printStackTrace(exception);
    }

    /**
     * Returns how many subreports are defined in this report.
     *
     * @return How many subreports are defined in this report.
     */
    public int getSubReportCount() {
        return subReports != null ? subReports.size() : 0;
    }

    /**
     * Returns the i subreport within this report, where {@code index} defines the position i in the list.<br>
     * Only the direct subreports of the current report will be returned. Sub-subreports can't be returned.<br>
     *
     * @param index the position i in the list
     * @return the i subreport within this report
     * @throws com.inet.report.ReportException if the given {@code index} is out of range, or this report has no subreports
     */
    public RendererBase getSubReport(int index) throws ReportException {
        try {
            int subreportCount = getSubReportCount();
            // The error code differs between a top-level report and a subreport.
            if (subreportCount <= 0) {
                if (getParent() == null) {
                    throw ReportExceptionFactory.createReportException(ErrorCode.NoSubReports);
                } else {
                    throw ReportExceptionFactory.createReportException(ErrorCode.SubReport_NoSubReports);
                }
            }
            if (index < 0 || index >= subreportCount) {
                throw ReportExceptionFactory.createReportException(ErrorCode.InvalidArgument, "getSubReport", String.valueOf(index));
            }
            return subReports.get(index);
        } catch (Throwable e) {
            // Every failure, including the ReportExceptions thrown above, is rewrapped with the
            // original as its cause.
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

}
