package com.inet.report;

import com.inet.lib.list.IntList;
import com.inet.report.formula.javafunctions.MethodProvider;
import com.inet.report.i18n.ErrorCode;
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
 * This class contains all fields of a report that this report (or sub report)
 * contains directly.
 *
 */
public abstract class FieldRegistry implements Serializable {

    /**
     * All runtime information about the context (MainReport or SubReport).
     */
    final private ReportProperties reportProperties;

    /**
     * The engine of this report.
     */
    private Engine engine;

    /**
     * The formula context of this report.
     */
    private transient com.inet.report.formula.FormulaTypes formulaContext;

    /**
     * Contains the scope and other formula settings.
     */
    com.inet.report.formula.VariableScopes formulaSettings;

    /**
     * Contains all DB Tables of this report.
     */
    private final DatabaseTables databaseTables;

    /**
     * The record list of this report.
     */
    private com.inet.report.list.DatabaseFieldList recordList = new com.inet.report.list.DatabaseFieldList();

    /**
     * Contains all FormulaField for this report.
     */
    FormulaField[] formulaFields;

    /**
     * Contains all Special Fields of this report.
     */
    SpecialField[] specialFields;

    /**
     * Contains all Prompt Fields of this report.
     */
    private PromptField[] promptFields = new PromptField[0];

    /**
     * Contains all user functions for this report.
     */
    com.inet.report.formula.userfunctions.UserFunctionRegistry userFunctions = new com.inet.report.formula.userfunctions.UserFunctionRegistry();

    /**
     * Contains all GroupFields of this report.
     */
    GroupField[] groupFields;

    /**
     * Contains all SummaryFields of this report.
     */
    SummaryField[] summaryFields;

    /**
     * Contains all SqlFields of this report.
     */
   SQLField[] sqlFields;

    /**
     * Contains all SortFields of this report.
     */
    SortField[] sortFields;

    /**
     * Holds the record selection formula.
     */
    private FormulaField recordSelectionFormula;

    /**
     * Holds the group selection formula.
     */
    private FormulaField groupSelectionFormula;

   
    
    /** the current summary infos */
    private final SummaryInfo summaryInfo;

    /**
     * All Sections of the report, collected on demand.
     */
    private ArrayList<Section> sections;

    /**
     * Contains the groups of this report.
     */
    private Group[] groups;

    /**
     * The page header area of this report.
     */
    Area pageHeaderArea;

    /**
     * The page footer area of this report.
     */
    Area pageFooterArea;

    /**
     * The report header area of this report.
     */
    Area reportHeaderArea;

    /**
     * The report footer area of this report.
     */
    Area reportFooterArea;

    /**
     * The detail area of this report.
     */
    Area detailArea;

    /**
     * The sub reports of this report.
     */
    ArrayList<ReportContext> subReports;

    /**
     * Holds the id of the report. If the id is 0 it is the main report.
     */
    int id;

    /**
     * Holds the subreport level.
     */
    int reportLevel;

    /**
     * Holds the Report Title.
     */
    String reportTitle = "";

    /**
     * Holds the Report Description.
     */
    String reportDescription = "";

    /**
     * Holds the current page.
     */
    int currentPage;

    /**
     * The URL of this Report needed for look up of images.
     */
    URL baseUrl;

    /** The product name with its version. */
    static String productVersion;

    static {
        // Built once when the class loads: a fixed product prefix followed by the value of
        // Engine.getVersion(), so every report shares one string.
        StringBuilder product = new StringBuilder();
        product.append("i-net Clear Reports ").append(Engine.getVersion());
        productVersion = product.toString();
    }

    /**
     * Holds the indexes of the pages.
     */
    IntList pageIndexes;

    /**
     * Contains the page no. of the last page that should be calculated.
     */
    int stopPageNumber;

    /**
     * Holds the date for the report.
     */
    private Date reportDate;

    /**
     * An error of this report.
     */
    Throwable error;
    /**
     * Render counter.
     */
    int renderCount;

    /**
     * The total Width of the Page.
     */
    public int pageWidth;

    /**
     * The total Height of the Page.
     */
    public int pageHeight;

    /**
     * The Locale of this report.
     */
    public Locale locale = Locale.getDefault();

    /**
     * The client Locale of this report.
     */
    public Locale clientLocale = locale;
    
    /**
     * The printer Locale of this report.
     */
    public Locale printLocale = clientLocale;

    /**
     * Created lazily by getEncoders() on first use; stays null until then.
     */
    private HashMap<String, com.inet.report.encode.EncodedPicture> encoderCache;

    private Translations translations;

    /**
     * -1 means that no numeral language is defined.
     */
    private int numeralLanguage = -1;

    private boolean onDemand;
    /**
     * Handed to the formula context of each sub report created with this report as parent, and
     * reapplied to this report's own formula context after deserialization.
     */
    private MethodProvider methodProvider;

    /**
     * A flag that is not serialized.
     */
    transient Boolean cachedFlag;

    /**
     * Basic constructor.
     * 
     * @param parent parent
     * @param settings the report settings, can be <code>null</code>
     */
    public FieldRegistry( ReportContext<?> parent, com.inet.report.formula.VariableScopes settings ) {
        summaryInfo = new SummaryInfo();
        // Both casts require the concrete subclass to be a ReportContext; any other subclass fails
        // here with a ClassCastException.
        fields = new Fields( (ReportContext)this );
        try {
            if ( parent != null ) {
                // Only sub reports get a placeholder file URL; a main report keeps null until it
                // is set elsewhere. A malformed URL is ignored and also leaves it null.
                baseUrl = new URL( "file://" );
            }
        } catch ( Exception e1 ) {
            // ignore malformed URL
        }
        databaseTables = new DatabaseTables( (ReportContext)this );
        // The engine field has not been assigned yet at this point; setEngine later pushes the
        // engine into these properties as well.
        reportProperties = new ReportProperties( getDatabaseTables(), getEngine() );

        // With no settings a default scope object is used; otherwise a new VariableScopes is built
        // from the given settings rather than sharing that instance.
        if ( settings == null ) {
            formulaSettings = new com.inet.report.formula.VariableScopes();
        } else {
            formulaSettings = new com.inet.report.formula.VariableScopes( settings );
        }
        setFormulaContext( new com.inet.report.formula.FormulaTypes( (ReportContext)this, formulaSettings ) );
        if ( parent != null ) {
            // A sub report takes over the parent's method provider as it is at construction time;
            // a later setMethodProvider on the parent does not reach it.
            getFormulaContext().setMethodProvider( ( (FieldRegistry)parent ).methodProvider );
        }
    }

    /**
     * Returns the parent of this report.
     * 
     * @return a {@code FieldRegistry} or {@code null} for the main report
     */
    @Nullable
    abstract FieldRegistry getParent2();

    /**
     * Test if we are the main report or a sub report context.
     * 
     * @return boolean if we are a main report context
     */
    public boolean isMainReport() {
        // Only id 0 is the main report; every sub report has another id.
        return id == 0;
    }

    /**
     * internal method to dissect a long text into a String with line breaks so that
     * the longest of these lines does not run over a specified length (width in
     * pixel).
     *
     * @param sourceText
     *            the String to process
     * @param fm
     *            the font metric to take into account
     * @param maxWidth
     *            the maximum width of a line in pixel units
     * @return a String with line breaks inside where there was enough space between
     *         words
     */
    public static String wrapText( String sourceText, FontMetrics fm, int maxWidth ) {
        return wrapText( sourceText, fm, maxWidth, false );
    }

    /**
     * internal method to dissect a long text into a String with line breaks so that
     * the longest of these lines does not run over a specified length (width in
     * pixel).
     *
     * @param sourceText
     *            the String to process
     * @param fm
     *            the font metric to take into account
     * @param maxWidth
     *            the maximum width of a line in pixels
     * @param returnOneLine
     *            Flag which determines if all lines or only the first line
     *            should be returned
     * @return a String with line breaks inside where there was enough space between
     *         words
     */
    public static String wrapText( String sourceText, FontMetrics fm, int maxWidth, boolean returnOneLine ) {
        // Null input is returned unchanged.
        if ( sourceText == null ) {
            return sourceText;
        }
        int lineBeginPos = 0; // Begin of the new line, start of the loop
        int oldSpace = 0; // last break point
        StringBuilder result = new StringBuilder( sourceText.length() ); // contains the wrapped text
        // The loop ends when lineBeginPos becomes -1, which happens once the last line was taken
        // up to the end of the text. Example with every char 10 px wide and maxWidth 50: "aa bb
        // cc" gives "aa bb" (width 50 still fits) and then "cc", so the result is "aa bb\ncc".
        while ( lineBeginPos != -1 ) { // As long there is something to wrap
            String oldLine = null; // Tries to accommodate the last line during the loop
            int lineBreakSeperator = -1; // contains the position of the new line char
            int space = lineBeginPos;
            lineBreakSeperator = sourceText.indexOf( "\n", space );
            oldSpace = -1;

            // Search for next space, as long there are some
            while ( space >= lineBeginPos ) {
                // the following code may not be very efficient but it makes
                // sure to understand new line and space chars...
                space = sourceText.indexOf( ' ', space );
                // a line break comes before the next space
                if ( lineBreakSeperator != -1 && ( lineBreakSeperator < space || space == -1 ) ) {
                    int nextLineBegin = lineBreakSeperator + 1;
                    int lineEnd = lineBreakSeperator;
                    // leave out the carriage return of a CRLF
                    if ( lineBreakSeperator > 0 && sourceText.charAt( lineBreakSeperator - 1 ) == '\r' ) {
                        lineEnd--;
                    }
                    // The line content excludes the newline and, for CRLF, the carriage return
                    // before it.
                    oldLine = sourceText.substring( lineBeginPos, lineEnd );
                    // A user break occurs.
                    if ( fm.stringWidth( oldLine ) > maxWidth ) {
                        if ( oldSpace < lineBeginPos ) {
                            oldSpace = nextLineBegin;
                        }
                        oldLine = sourceText.substring( lineBeginPos, oldSpace );
                        int lineEndPos = Math.min( oldSpace + 1, lineEnd );
                        if ( returnOneLine ) {
                            // shorten the line until it fits
                            for ( ; lineEndPos > lineBeginPos; lineEndPos-- ) {
                                oldLine = sourceText.substring( lineBeginPos, lineEndPos );
                                if ( fm.stringWidth( oldLine ) < maxWidth ) {
                                    break;
                                }
                            }
                            return oldLine;
                        }
                    } else {
                        lineBreakSeperator = sourceText.indexOf( "\n", nextLineBegin );
                        // The next line then begins right after the newline.
                        oldSpace = nextLineBegin;
                    }
                    break;
                }
                String newLine;
                if ( space == -1 ) {
                    newLine = sourceText.substring( lineBeginPos );
                } else {
                    newLine = sourceText.substring( lineBeginPos, space );
                }
                // if the new test line grows above maxWidth we are done
                if ( fm.stringWidth( newLine ) > maxWidth ) {
                    break;
                }
                oldLine = newLine;
                oldSpace = space;
                if ( space == -1 ) {
                    break;
                }
                space++;
            }
            // The fallback below takes place when not even the first word fits: the line is then
            // filled char by char up to maxWidth.
            int widthsum = 0;
            // If there is no line at all than set the line to its maximum and perform this later
            if ( oldLine == null ) {
                int charINDEX = lineBeginPos;
                // A character will be added to the width and if it exceeds the max width the char is ignored
                while ( charINDEX < sourceText.length() ) {
                    int charWidth = fm.charWidth( sourceText.charAt( charINDEX ) );
                    if ( widthsum + charWidth > maxWidth ) {
                        break;
                    }
                    widthsum += charWidth;
                    charINDEX++;
                }
                // The first line only..
                if ( returnOneLine ) {
                    return sourceText.substring( lineBeginPos, charINDEX );
                }
                // When there is a line existed create a line-break.
                if ( result.length() > 0 ) {
                    result.append( '\n' );
                }
                // Not even one char fits, so lineBeginPos would never advance; returning the
                // original text prevents an endless loop.
                if ( lineBeginPos == charINDEX ) {
                    return sourceText;
                }
                result.append(sourceText.substring( lineBeginPos, charINDEX ));
                lineBeginPos = charINDEX;
            } else {
                // If this is the first line return it
                if ( returnOneLine ) {
                    return oldLine;
                }
                // When there is a line existed create a line-break.
                if ( result.length() > 0 ) {
                    result.append( '\n' );
                }
                // Add the most possible width and keep the index.
                result.append(oldLine);
                // When the text ran to its end, oldSpace is -1, which ends the outer loop.
                lineBeginPos = oldSpace;
            }

            // Searches for the first char that is not a space...
            while ( lineBeginPos >= 0 && lineBeginPos < sourceText.length() && sourceText.charAt( lineBeginPos ) == ' ' ) {
                lineBeginPos++;
            }
        }
        return result.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        if ( isMainReport() ) {
            return "mainreport";
        } else {
            return "subreport id=" + id;
        }
    }

    private void readObject( ObjectInputStream ois ) throws IOException, ClassNotFoundException {
        // step 1 call defaultReadObject() otherwise nothing is restored
        ois.defaultReadObject();
        // formulaContext is transient. It is rebuilt in a validation callback, which runs only
        // after the whole object graph is read, so formulaSettings and the sub reports are
        // restored by then.
        ois.registerValidation( new ObjectInputValidation() {

            @Override
            public void validateObject() throws InvalidObjectException {
                setFormulaContext( new com.inet.report.formula.FormulaTypes( (ReportContext)FieldRegistry.this,
                        ( (ReportContext)FieldRegistry.this ).formulaSettings ) );

                // Each sub report also gets a fresh formula context; only this report's own
                // context receives the method provider again.
                if ( subReports != null ) {
                    for ( int i = 0; i < subReports.size(); i++ ) {
                        subReports.get( i ).setFormulaContext( new com.inet.report.formula.FormulaTypes( subReports.get( i ),
                                subReports.get( i ).formulaSettings ) );
                    }
                }
                getFormulaContext().setMethodProvider( FieldRegistry.this.methodProvider );
            }
        }, 0 );
    }

    /**
     * Setting of the report date.
     * 
     * @param reportDate set report date
     */
    public void setReportDate( Date reportDate ) {
        this.reportDate = reportDate;
    }

    /**
     * Getting of the report date.
     * 
     * @return Date the report date
     */
    public Date getReportDate() {
        return reportDate;
    }

    /**
     * internal method that connects this report and its properties to an engine.
     *
     * @param engine the Engine to be associated with the report.
     */
    public void setEngine( Engine engine ) {
        this.engine = engine;
        // Keeps the report properties tied to the same engine as this report.
        getReportProperties().engine = engine;
    }

    /**
     * internal method to get the Engine instance.
     *
     * @return the Engine this object is related to
     */
    public Engine getEngine() {
        return engine;
    }

    /**
     * Gets the field registry sections.
     * 
     * @return a list of sections
     */
    @Nonnull
    public ArrayList<Section> getSections() {
        // Built on the first call and cached until clearSections(); an empty or partly filled list
        // produced after an error is cached too.
        if( sections == null ) {
            sections = buildSections();
        }
        return sections;
    }

    /**
     * Forces a rebuild of the sections with the next call of getSections().
     */
    void clearSections() {
        sections = null;
    }

    /**
     * Sections are collected in a fixed area order, 1, 4, 0 and 3, then groups, then area 2. The
     * group headers come first (areas 5, 7, ...) and then the group footers (6, 8, ...); with two
     * groups that is 5, 7, 6, 8.
     */
    private ArrayList<Section> buildSections() {
        ArrayList<Section> sectionsTmp = new ArrayList<Section>();
        try {
            addSections( sectionsTmp, engine.getArea( 1 ) );
            addSections( sectionsTmp, engine.getArea( 4 ) );

            addSections( sectionsTmp, engine.getArea( 0 ) );
            addSections( sectionsTmp, engine.getArea( 3 ) );

            for( int i = 0; i < getGroupCount(); i++ ) {
                addSections( sectionsTmp, engine.getArea( 5 + i * 2 ) );
            }
            for( int i = 0; i < getGroupCount(); i++ ) {
                addSections( sectionsTmp, engine.getArea( 6 + i * 2 ) );
            }
            addSections( sectionsTmp, engine.getArea( 2 ) );
        } catch ( ReportException e ) {
            if ( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
            // can't add sections. add no sections! not optimal but not much we can do here.
        }
        return sectionsTmp;
    }

    private static void addSections( ArrayList<Section> sectionsTmp, Area a ) {
        if( a != null ) {
            for( int idx = 0; idx < a.getSectionCount(); idx++ ) {
                sectionsTmp.add( a.getSection( idx ) );
            }
        }
    }

    /**
     * internal method to get the list of all {@link com.inet.report.encode.EncodedPicture}
     *
     * @return cache of encoded pictures
     */
    Map<String, com.inet.report.encode.EncodedPicture> getEncoders() {
        if ( encoderCache == null ) {
            encoderCache = new HashMap<String, com.inet.report.encode.EncodedPicture>();
        }
        return encoderCache;
    }

    /**
     * internal method to set the promptFields.
     *
     * @param promptFields name to set
     */
    void setPromptFields( PromptField[] promptFields ) {
        this.promptFields = promptFields;
    }

    /**
     * internal method to get all prompt fields inside this report.
     *
     * @return all {@link PromptField} of the report.
     */
    PromptField[] getPromptFields() {
        return promptFields;
    }

    /**
     * internal to search for a SubReport prompt.
     *
     * @param name the name of the prompt to find
     * @return the found prompt field or null if not found
     */
    PromptField findPromptField( String name ) {
        if ( subReports != null ) {
            // A name of the form "#n#rest" with a one-based n looks up "rest" in the n-th sub
            // report, so "#2#City" searches "City" in the second one. Since the lookup is
            // recursive, "rest" can again carry such a prefix. If n exceeds the sub report count,
            // the full name is searched among this report's own prompts.
            Pattern p = Pattern.compile( "^#(\\d+)#(.*)" );
            Matcher m = p.matcher( name );
            if ( m.find() ) {
                try {
                    int pos = Integer.valueOf( m.group( 1 ) ).intValue();
                    if ( subReports.size() >= pos ) {
                        return subReports.get( pos - 1 ).findPromptField( m.group( 2 ) );
                    }
                } catch ( NumberFormatException e ) {
                    // ignore invalid numbers
                }
            }
        }
        PromptField[] prompts = getPromptFields();

        if ( prompts == null || name == null ) {
            return null;
        }
        // Names are compared ignoring case, and the first matching prompt wins.
        for ( int i = 0; i < prompts.length; i++ ) {
            if ( name.equalsIgnoreCase( prompts[i].name ) ) {
                return prompts[i];
            }
        }
        return null;
    }

    /**
     * Gets the field registry related engine properties.
     * 
     * @return the report properties
     */
    public ReportProperties getReportProperties() {
        return reportProperties;
    }

    /**
     * Getting all database table.
     * 
     * @return all SQL tables loaded into this report
     */
    public DatabaseTables getDatabaseTables() {
        return databaseTables;
    }

    /**
     * internal method to set the DatabaseFieldList.
     *
     * @param recordList the DatabaseFieldList
     */
    protected void setRecordList( com.inet.report.list.DatabaseFieldList recordList ) {
        this.recordList = recordList;
    }

    /**
     * Returns the record list of this Report.
     *
     * @return the DatabaseFieldList of this report.
     */
    public com.inet.report.list.DatabaseFieldList getRecordList() {
        return recordList;
    }

  

    /** contains the Fields of this Report. */
    private final Fields fields;

    /**
     * Gets the field registry fields.
     * 
     * @return the handle for all fields
     */
    public Fields getFields() {
        return fields;
    }

    /**
     * internal method to set the translation table.
     *
     * @param translations the translation table
     */
    void setTranslations( Translations translations ) {
        this.translations = translations;
    }

    /**
     * internal method to get the translation table.
     * 
     * @return translations the Translations.
     */
    Translations getTranslations() {
        return translations;
    }

    /**
     * interne methode to set the Record Selection Formula.
     *
     * @param field the FormulaField for the selection formula
     */
    public void setRecordSelectionFormula( FormulaField field ) {
        recordSelectionFormula = field;
    }

    /**
     * interne methode to get the Record Selection Formula.
     *
     * @return the FormulaField that contains selection formula
     */
    public FormulaField getRecordSelectionFormula() {
        return recordSelectionFormula;
    }

    /**
     * interne method for the Group Selection Formula.
     *
     * @param field the selection formula of the group
     * @return the FormulaField that has set the selection formula
     */
    public FormulaField setGroupSelectionFormula( FormulaField field ) {
        // Returns the formula just assigned.
        return groupSelectionFormula = field;
    }

    /**
     * interne method to get the Group Selection Formula.
     *
     * @return the FormulaField that has set the selection formula
     */
    public FormulaField getGroupSelectionFormula() {
        return groupSelectionFormula;
    }

    /**
     * interne methode to set the formula context of this report and pass it to
     * the user functions.
     *
     * @param formulaContext the formula context.
     */
    void setFormulaContext( com.inet.report.formula.FormulaTypes formulaContext ) {
        this.formulaContext = formulaContext;
        userFunctions.setFormulaContext( formulaContext );
    }

    /**
     * Gets the formula context of this report.
     *
     * @return the formula context
     */
    public com.inet.report.formula.FormulaTypes getFormulaContext() {
        return formulaContext;
    }

    /**
     * Sets all groups of this report.
     *
     * @param groups the array of groups
     */
    public void setGroups( @Nonnull Group[] groups ) {
        this.groups = groups;
    }

    /**
     * Gets all groups as array.
     *
     * @return all groups
     */
    @Nonnull
    public Group[] getGroupsArray() {
        return groups;
    }

    /**
     * internal method to retrieve a specific area by name of the report.
     *
     * @param name the name of the area to be returned e.g. "RH" (Report Header)
     *            or "D" (Report Detail)
     * @return the area with the specified name
     * @throws IllegalArgumentException if an area with the specified name could not be
     *             found
     */
    public Area getArea( String name ) throws IllegalArgumentException {
        int begin;
        if ( "RH".equals( name ) ) {
            return reportHeaderArea;
        } else if ( "PH".equals( name ) ) {
            return pageHeaderArea;
        } else if ( "D".equals( name ) ) {
            return detailArea;
        } else if ( "RF".equals( name ) ) {
            return reportFooterArea;
        } else if ( "PF".equals( name ) ) {
            return pageFooterArea;
        } else if ( groups != null ) {
            // The first two array entries (main layout) or the first one (other cases) are not
            // searched for "GH"/"GF" names. Group names are built from the group's indexOf()
            // value. Unknown names, and any group name when groups is null, end in the exception
            // below.
            begin = 2;
            if ( !isMainLayout() ) {
                begin--;
            }
            for ( int i = begin; i < groups.length; i++ ) {
                if ( ( "GH" + groups[i].indexOf() ).equals( name ) ) {
                    return groups[i].header;
                } else if ( ( "GF" + groups[i].indexOf() ).equals( name ) ) {
                    return groups[i].footer;
                }
            }
        }
        throw new IllegalArgumentException( "No Area with specified name was found: " + name );
    }

    /**
     * Gets the summary info
     * 
     * @return the summary info that are assigned to the report context
     */
    public SummaryInfo getSummaryInfo() {
        return summaryInfo;
    }

    /**
     * Setting of the isOnDemandSubReport attribute.
     * 
     * @param isOnDemand the value
     */
    void setOnDemand( boolean isOnDemand ) {
        this.onDemand = isOnDemand;
    }

    boolean isOnDemand() {
        return onDemand;
    }

    /**
     * True if this is the main report and not on demand.
     *
     * @return true if this is the main entry point of the report object
     */
    boolean isMainLayout() {
        // An on demand main report is not the main layout; this changes the group array offsets
        // used by getArea, getGroupCount and getGroup.
        return !isOnDemand() && isMainReport();
    }

    /**
     * Returns the number of groups fields of this report context.
     *
     * @return the number of groups that this report has defined.
     */
    public int getGroupCount() {
        // Subtracts the extra array entries that are not counted as groups. Example: 5 entries
        // give 2 groups in the main layout and 3 otherwise; a null array gives 0.
        return groups == null ? 0 : groups.length - ( isMainLayout() ? 3 : 2 );
    }

    /**
     * Returns the Group for the given group number.
     *
     * @param grNum the group number, zero based.
     * @return the group with this number
     * @throws IndexOutOfBoundsException if there is no group with this number
     */
    public Group getGroup( int grNum ) throws IndexOutOfBoundsException {
        // Maps the zero-based group number past the leading entries. Valid numbers are 0 to
        // getGroupCount()-1. Example, main layout with 5 entries: grNum 0 and 1 map to indexes 2
        // and 3, and grNum 2 is rejected.
        int index = grNum + ( isMainLayout() ? 2 : 1 );
        if ( grNum < 0 || groups.length <= index + 1 ) {
            String msg = "Group index out of range: " + grNum;
            BaseUtils.error( msg );
            throw new IndexOutOfBoundsException( msg );
        }
        return groups[index];
    }

    /**
     * Set the language that should be used to create textual representation of
     * numbers.
     *
     * @param numeralLanguage the numeral language or {@code -1} if no language is defined.
     */
    void setNumeralLanguage( int numeralLanguage ) {
        this.numeralLanguage = numeralLanguage;
    }

    /**
     * @return the numeral language or {@code -1} if no language is defined.
     */
    public int getNumeralLanguage() {
        return numeralLanguage;
    }

    /**
     * Gets the formula context of the engine.
     * 
     * @param engine the engine
     * @return the formula context of the report context of the engine
     */
    public static com.inet.report.formula.FormulaTypes formulaContextOf( Engine engine ) {
        return engine.reportContext.getFormulaContext();
    }

    /**
     * Apply a method provider to the current report context
     * 
     * @param methodProvider the method provider
     */
    public void setMethodProvider( MethodProvider methodProvider ) {
        this.methodProvider = methodProvider;
    }

    /**
     * Add some error to the report context
     * @param error - the error that will be added to the report context
     */
    public void addError( @Nonnull Exception error ) {
        // Errors are collected on the engine, not on this report, so all contexts of one engine
        // share one list; the list is created on the first error.
        if(engine.loadExceptions == null) {
            engine.loadExceptions = new ArrayList<Exception>();
        }
        engine.loadExceptions.add( error );
        BaseUtils.printStackTrace( error );
    }
    
    /**
     * Gets the number of sub-reports of this report.
     * 
     * @return the number of sub-reports of this report
     */
    public int getSubReportCount() {
        return subReports != null ? subReports.size() : 0;
    }

    /**
     * Gets a sub report with a specific number. Counting starts at 0.
     * 
     * @param subReportId the index of the sub report
     * @return the sub report context
     * @throws ReportException if there is no such sub report or something failed
     */
    public ReportContext getSubReport( int subReportId ) throws ReportException {
        try {
            int subReportCount = getSubReportCount();
            if ( subReportCount <= 0 ) {
                if ( getParent2() == null ) {
                    // Which error code is used depends on whether this is the main report (no
                    // parent) or a sub report.
                    throw ReportExceptionFactory.createReportException( ErrorCode.NoSubReports );
                } else {
                    throw ReportExceptionFactory.createReportException( ErrorCode.SubReport_NoSubReports );
                }
            }
            if ( subReportId < 0 || subReportId >= subReportCount ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.InvalidArgument, "getSubReport",
                        String.valueOf( subReportId ) ); //$NON-NLS-1$
            }
            return subReports.get( subReportId );
        } catch ( Throwable e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Returns the base URL which is the URL of the document itself. This info
     * is needed in case relative URLs are used.
     *
     * @return the base.
     */
    @Nonnull
    public URL getBaseUrl() {
        // A sub report with a parent always reports the URL of its parent chain, so relative URLs
        // resolve against the main report's document.
        if ( !isMainReport() && getParent2() != null ) {
            return getParent2().getBaseUrl();
        }
        return baseUrl;
    }

}
