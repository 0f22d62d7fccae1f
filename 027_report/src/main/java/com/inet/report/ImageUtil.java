/*
 * Holds the runtime definition of one report: its fields, formulas, groups, areas, page margins,
 * subreports, locale and summary data. It also offers static helpers for transparent images, text
 * wrapping and a shared GMT calendar. The constructor builds the database tables first, then the
 * report properties from them, then formula scopes, which are derived from a parent report's
 * scopes when one is given. Instances are cast to ReportContext throughout, so every concrete
 * instance must be one. The formula evaluator is transient and is rebuilt by readObject after
 * deserialization, and setEngine attaches the engine to both this object and its properties.
 */
package com.inet.report;

import com.inet.report.formula.FormulaEngine;
import com.inet.report.formula.FormulaScopes;
import com.inet.report.list.ByteArrayList;
import com.inet.report.ColumnList;
import com.inet.report.list.ElementList3;
import com.inet.report.list.FieldList;
import com.inet.report.list.IntList;
import com.inet.report.list.ObjectList;
import com.inet.report.RowSorter;
import com.inet.report.rowsource.RowSource;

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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * CONTAINS CONSTANT DATA THAT DEFINES THE REPORT (used at runtime)
 */
public abstract class ImageUtil implements Serializable {
    /**
     * @serial
     */
    final ReportProperties reportProperties;
    
    /** a dummy Component (for internal use) */

    public static transient Component dummyComponent = new Panel();

    /** GMT calendar, created on first use */

    private static Calendar gmtCalendar;

    /**
     *  The engine of this report config.
     */
    private Engine engine;

    ByteArrayList byteArrayList;

    boolean hasRecordSelection = false, hasGroupSelection = false;
	
	/**
	 *  The database tables of the report.
	 * 
	 */
	final DatabaseTables databaseTables;


    /**
     * @serial
     */
    Fields fields;

    ColumnList formulaOptions = new ColumnList();

    /**
     * @serial
     */
    FormulaField[] formulaFields;

    /**
     * @serial
     */
    SpecialField[] specialFields;

    /**
     * @serial
     */
    PromptField[] promptFields = new PromptField[0];

    /**
     * @serial
     */
    PromptField[] promptValues;

    /**
     * @serial
     */
    GroupField[] groupFields;

    /**
     * @serial
     */
    SummaryField[] summaryFields;

    Object rawValues[][];

    int[][] valueIndexes;

    int[][] valueCounts;

    Object[][][] groupValues;

    /**
     * @serial
     */
    SQLField[] sqlFields;

    /**
     * @serial
     */
    SortField[] sortFields;

    /**
     * @serial
     */
    FormulaField recordFormula;
    public FormulaField groupFormula;

    RowSorter rowSet;

    /**
     * @serial
     */
    protected Group[] groupsA;

    /**
     * @serial
     */
    protected Group[] groupsB;

    /**
     * @serial
     */
    Area headerArea;

    /**
     * @serial
     */
    Area pageHeaderArea;

    /**
     * @serial
     */
    Area detailArea;

    /**
     * @serial
     */
    Area groupFooterArea;

    /**
     * @serial
     */
    Area footerArea;

    /** the subreports of this report */

    ElementList3 subreports;
    /** ID of the subreport, 0 for the main report */
    int subreportId;
    /**
     * Title and description start empty rather than null.
     */
    String title = "";
    String description = "";
    protected RowSource pageSections;
    RowSource pageLayout;
    protected boolean autoLayout = true;
    private FieldList rowSource;
    /**
     * @serial
     */
    int zoom = 0;

    /**
     * @serial
     */
    URL baseUrl = null;
    /**
     * Computed once at class initialization from Engine.getVersion(), so it is shared by all
     * reports in the JVM.
     */
    static String reportTitleVersion = "Acme Reports " + Engine.getVersion();

    IntList listModel;
    int pageCount;
    private Date date;
    
    Throwable lastError;
    int errorCount;
    public int printWidth;
    public int printHeight;
    HashMap embeddedObjects; // embedded objects, keyed by storage name
    int objectType;
    int objectFlags;
    /**
     * Built during class initialization by constructing a whole Engine and keeping its report
     * state; getDefaultReport hands out this one shared instance.
     */
    private static final ReportContext defaultReport = new Engine().reportState;


    public Locale locale = Locale.getDefault();

    /**
     * Starts as the same Locale object as locale; assigning locale later does not change
     * dataLocale.
     */
    public Locale dataLocale = locale;

    /**
     * @serial
     */
    int defaultPage = -1;

    /**
     * @serial
     */
    int leftMargin = 11907;
    int rightMargin = 16839;
    int topMargin = 256;
    int bottomMargin = 0;
    int paperWidth = 720;
    int paperHeight = 720;
    int pageWidth = 720;
    int pageHeight = 720;

    /**
     * Final, so it lives as long as the report; CompoundFileReader's summary reader fills title,
     * subject, author, keywords, comments and template only while they are still null, but always
     * overwrites the created and last-saved dates.
     */
    final SummaryInfo summaryInfo = new SummaryInfo();
    /**
     * Transient, so it is null again after deserialization.
     */
    transient Boolean cachedFlag;

    /**
     * Creates a transparent image.
     */
    public static Image createBlankImage( int width, int height ) {
    	// A new TYPE_INT_ARGB image starts with every pixel zero, which is fully transparent; the
    	// fill paints white with alpha 0, so under the default composite the pixels stay
    	// transparent.
    	BufferedImage image=new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
    	Graphics2D graphics=(Graphics2D)image.getGraphics();
    	Color c=new Color( 1.0f, 1.0f, 1.0f, 0.0f );
    	graphics.setColor( c );
        graphics.fillRect( 0, 0, width, height );
        graphics.dispose();
        return image;
    }

    /**
     * Returns the row count of the page sections, or 0 if there are none.
     */
    public final int getGroupCount() {
        if( pageSections == null ) {
            return 0;
        }
        return pageSections.getRowCount();
    }

    /**
     * Returns the current row of the page sections plus one, or 0 if there are none.
     */
    public final int getFieldCount() {
        if( pageSections == null ) {
            return 0;
        }
        // The current row is turned into a one-based number; skipGroup subtracts the same one, so
        // both methods use one-based positions.
        return pageSections.getCurrentRow() + 1;
    }

    /**
     * Moves the page sections to the given one-based position.
     */
    public final void skipGroup( final int groupIndex ) {
        if( pageSections != null ) {
            pageSections.moveTo( groupIndex - 1 );
        }
    }

    /**
     * Creates a new report config with new formula scopes.
     */
    public ImageUtil() {
        // Passing null means no parent: baseUrl stays null and fresh formula scopes are created.
        this( null );
    }

    /**
     * Creates a new report config; the formula scopes are derived from the given report, if any.
     */
    public ImageUtil( final ReportContext ot ) {
        // A file base URL is set only when a parent report is given; a failure to build it is
        // ignored and leaves baseUrl null.
        try {
            if( ot != null ) {
                baseUrl = new URL( "file://" );
            }
        } catch( Exception t ) {
        }
        // The tables must exist before the properties, which take them as a constructor argument;
        // the engine field is still unset here, so setEngine later assigns the engine to both this
        // object and the properties.
        databaseTables = new DatabaseTables( (ReportContext)this );
        reportProperties = new ReportProperties( databaseTables, getEngine() );
        
        // A subreport's scopes are built from the parent's formulaContext; in both branches the
        // evaluator is bound to this report and its new scopes.
        if( ot == null ) {
            formulaContext = new FormulaScopes();
            formulaEvaluator = new FormulaEngine( (ReportContext)this, formulaContext );
        } else {
            formulaContext = new FormulaScopes( ot.formulaContext );
            formulaEvaluator = new FormulaEngine( (ReportContext)this, formulaContext );
        }
    }

    /** COMPARES ARRAYS */

    static boolean arraysEqual( final byte[] n1, final byte[] n2 ) {
        // A null array throws NullPointerException at the length check; elements are then compared
        // from the last index down, so {1,2} and {1,3} give false on the first comparison.
        if( n1.length != n2.length ) {
            return false;
        }
        int ptr = n1.length;
        while( ptr-- > 0 ) {
            if( n1[ptr] != n2[ptr] ) {
                return false;
            }
        }
        return true;
    }


    /**
     * Wraps the text into lines that fit the given width.
     */
    public static String wrapText( final String text, final FontMetrics fm, final int cellWidth ) {
        // Same as wrapTextLimited without the one-line limit, so every wrapped line is returned,
        // joined by newlines.
        return wrapTextLimited( text, fm, cellWidth, false );
    }

    /**
     * Wraps the text into lines that fit the given width;
     * with onlyOneLine only the first line is returned.
     */
    public static String wrapTextLimited( final String text, final FontMetrics fm, final int cellWidth, final boolean onlyOneLine ) {
        // Null is returned unchanged; width is the start index of the current line, and the loop
        // ends once it becomes -1, when a candidate line reaches the end of the text.
        if( text == null ) {
            return text;
        }
            
        int end = 0;
        int width = 0;
        StringBuffer buffer = new StringBuffer( text.length() );

        // Each pass collects one line; with one pixel per character and cellWidth 5, "aa bb cc"
        // tries "aa" (fits), "aa bb" (fits), "aa bb cc" (too wide), takes "aa bb", moves past the
        // space to index 6, then takes "cc", giving "aa bb\ncc".
        do {
            int innerWidth = width;
            // Compute the end of the first word.
            int lineBreak = text.indexOf( "\n", innerWidth );
            int firstChar = -1;
            String firstWord = null;
            // Each iteration extends the candidate to the next space, and innerWidth++ steps past
            // that space; the scan stops when a candidate is too wide, when no space remains, or
            // when a newline comes first.
            for( ; innerWidth >= width; innerWidth++ ) {
                innerWidth = text.indexOf( ' ', innerWidth );
                int nextSpc = innerWidth;
                // A newline before the next space ends the line there, dropping a preceding
                // carriage return; if that piece is too wide, the line falls back to the last
                // fitting space, or runs through the newline when no space fitted.
                if( lineBreak != -1 && (lineBreak < nextSpc || nextSpc == -1) ) {
                    int firstCharNext = lineBreak + 1;
                    end = lineBreak;
                    if( end > 0 && text.charAt( end - 1 ) == '\r' ) {
                        end--;
                    }
                    firstWord = text.substring( width, end );
                    if( fm.stringWidth( firstWord ) > cellWidth ) {
                        if( firstChar < width ) {
                            firstChar = firstCharNext;
                        }
                        firstWord = text.substring( width, firstChar );
                        firstCharNext = firstChar + 1;
                        //shorten until it fits:
                        if( onlyOneLine ) {
                            // In one-line mode the piece is shortened one character at a time
                            // until it is narrower than the cell; if nothing fits, the loop stops
                            // with just the first character.
                            while( firstCharNext > width ) {
                                firstWord = text.substring( width, firstCharNext-- );
                                if( fm.stringWidth( firstWord ) < cellWidth ) {
                                    break;
                                }
                            }
                            return firstWord;
                        }
                    } else {
                        firstChar = firstCharNext;
                        text.indexOf( "\n", firstChar );
                    }
                    break;
                }
                String lineTry;
                if( nextSpc == -1 ) {
                    lineTry = text.substring( width );
                } else {
                    lineTry = text.substring( width, nextSpc );
                }
                // The first candidate that is too wide ends the scan, and the previous fitting
                // candidate, if any, is kept.
                if( fm.stringWidth( lineTry ) > cellWidth ) {
                    break;
                }
                firstWord = lineTry;
                firstChar = nextSpc;
                if( nextSpc == -1 ) {
                    break;
                }
            }
            // No whole word fits, so characters are added until the next would overflow; outside
            // one-line mode at least one is taken so the loop advances, e.g. a 10-pixel character
            // in a 6-pixel cell becomes its own line.
            if( firstWord == null ) {
                // The string is not broken to lines by a space or newline.
                // Break by character.
                int pixelWidth = 0;
                end = width;
                while( end < text.length() ) {
                    int charWidth = fm.charWidth( text.charAt( end ) );
                    if( pixelWidth + charWidth > cellWidth ) {
                        // take at least one character
                        if( pixelWidth == 0 && !onlyOneLine ) {
                            end++;
                        }
                        break;
                    }
                    pixelWidth += charWidth;
                    end++;
                }
                // In one-line mode the piece can be empty when even the first character is too
                // wide.
                if( onlyOneLine ) {
                    return text.substring( width, end );
                }
                // Lines are joined with newline separators, with none before the first.
                if( buffer.length() > 0 ) {
                    buffer.append( '\n' );
                }
                buffer.append( text.substring( width, end ) );
                width = end;
            } else {
                if( onlyOneLine ) {
                    return firstWord;
                }
                if( buffer.length() > 0 ) {
                    buffer.append( '\n' );
                }
                buffer.append( firstWord );
                // firstChar is the space after the line, or -1 when the line ran to the end, which
                // ends the outer loop; the spaces that follow are skipped so the next line starts
                // on a non-space.
                width = firstChar;
            }
            // skip spaces
            while( width >= 0 && width < text.length() ) {
                if( text.charAt( width ) != ' ' ) {
                    break;
                }
                width++;
            }
        } while( width != -1 );

        return buffer.toString();
    }

    /**
     * Splits the text into lines that fit the given width.
     */

    public static String[] splitText( final String text, final FontMetrics fm, final int cellWidth, final boolean onlyOneLine ) {
        // Null or empty text yields one empty line, never an empty array.
        String[] defaultReturn = {""}; // return and empty string
        if( text == null || text.length() == 0 ) {
            return defaultReturn;
        }
        // If even the first character is wider than the cell, the result is a single line: empty
        // in one-line mode, otherwise that character alone.
        int firstCharWidth = fm.stringWidth( text.substring( 0, 1 ) );
        if( firstCharWidth > cellWidth ) { // the cell is too small => write what you can
            if( onlyOneLine ) {
                defaultReturn[0] = "";
            } else {
                defaultReturn[0] = text.substring( 0, 1 );
            }
            return defaultReturn;
        }
        if( text == null ) {
            return null;
        }
            
        int end = 0;
        int width = 0;
        ObjectList textLines = new ObjectList();

        // Works like wrapTextLimited but collects lines into an array, treats a lone carriage
        // return as a break as well, and skips a single space after each fitting word.
        do {
            int innerWidth = width;
            // Compute the end of the first word.
            int lineBreak = text.indexOf( "\n", innerWidth );
            // A carriage return becomes the break when there is no newline, or when it comes
            // earlier and is not the first half of a CRLF pair; "ab\rcd" with a wide cell breaks
            // at index 2 into "ab" and "cd".
            int skipLen = text.indexOf( "\r", innerWidth );
            if( lineBreak == -1 || (skipLen != -1 && skipLen < lineBreak && skipLen + 1 != lineBreak) ) {
                lineBreak = skipLen;
            }
            int firstChar = -1;
            String firstWord = null;
            for( ; innerWidth >= width; innerWidth++ ) {
                innerWidth = text.indexOf( ' ', innerWidth );
                int nextSpc = innerWidth;
                if( lineBreak != -1 && (lineBreak < nextSpc || nextSpc == -1) ) {
                    int firstCharNext = lineBreak + 1;
                    end = lineBreak;
                    // For CRLF the line ends before the carriage return, and any other carriage
                    // return inside that piece becomes a space.
                    if( end > 0 && text.charAt( end ) == '\n' && text.charAt( end - 1 ) == '\r' ) {
                        end--;
                        firstWord = text.substring( width, end ).replace( '\r', ' ' );
                    } else {
                        firstWord = text.substring( width, end );
                    }
                    // A too-wide piece falls back to the last fitting space, or runs through the
                    // break character when no space fitted.
                    if( fm.stringWidth( firstWord ) > cellWidth ) {
                        if( firstChar < width ) {
                            firstChar = firstCharNext;
                        }
                        firstWord = text.substring( width, firstChar );
                    } else {
                        firstChar = firstCharNext;
                        text.indexOf( "\n", firstChar );
                        text.indexOf( "\r", firstChar );
                    }
                    break;
                }
                String lineTry;
                if( nextSpc == -1 ) {
                    lineTry = text.substring( width );
                } else {
                    lineTry = text.substring( width, nextSpc );
                }
                if( fm.stringWidth( lineTry ) > cellWidth ) {
                    break;
                }
                firstWord = lineTry;
                firstChar = nextSpc;
                // The next line starts one past the space, and only that single space is skipped.
                if( firstChar != -1 && text.charAt( firstChar ) == ' ' ) {
                    firstChar++;
                    innerWidth++; // skip spaces
                }
                if( nextSpc == -1 ) {
                    break;
                }
            }
            if( firstWord == null ) {
                // The string is not broken to lines by a space or newline.
                // Break by character.
                int pixelWidth = 0;
                end = width;
                while( end < text.length() ) {
                    int charWidth = fm.charWidth( text.charAt( end ) );
                    if( pixelWidth + charWidth > cellWidth ) {
                        // take at least one character
                        if( pixelWidth == 0 ) {
                            end++;
                        }
                        break;
                    }
                    pixelWidth += charWidth;
                    end++;
                }
                if( onlyOneLine ) {
                    textLines.add( text.substring( width, end ) );
                    break;
                }
                // An empty piece is not stored; if that happens at the start of the text, end
                // becomes -1 to stop the loop.
                if( width < end ) {
                    textLines.add( text.substring( width, end ) );
                } else if( width == 0 ) {
                    end = -1;
                }
                width = end;
            } else {
                if( onlyOneLine ) {
                    // A single word is shortened from its full length until it is narrower than
                    // the cell; multi-word lines are kept as found.
                    if( firstWord.indexOf( " " ) == -1 ) { // only one word: shorten until it fits
                        for( int i = firstWord.length(); i > width; i-- ) {
                            firstWord = text.substring( width, i );
                            if( fm.stringWidth( firstWord ) < cellWidth ) {
                                break;
                            }
                        }
                    }
                    textLines.add( firstWord );
                    break;
                }
                textLines.add( firstWord );
                width = firstChar;
            }
        } while( width != -1 );

        String[] lines = new String[textLines.size()];
        textLines.copyInto( lines );
        return lines;
    }

    /**
     * Returns the report state of a default engine.
     */
    public static ReportContext getDefaultReport() {
        return defaultReport;
    }

    public String toString() {
        // subreportId 0 marks the main report; any other value is printed, e.g. "subreport id=3".
        if( subreportId == 0 ) {
            return "mainreport";
        } else {
            return "subreport id=" + subreportId;
        }
    }

    /** returns the shared GMT calendar, created on first use */

    public static synchronized Calendar getGmtCalendar() {
        // Created lazily under the class lock; every caller gets the same mutable Calendar, so a
        // change one caller makes is seen by the others.
        if( gmtCalendar == null ) {
            gmtCalendar = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
        }
        return gmtCalendar;
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        // Default fields must be read first because the rebuild uses the deserialized
        // formulaContext; the transient evaluator is null until it is rebuilt here for this report
        // and for each subreport.
        in.defaultReadObject();
        formulaEvaluator = new FormulaEngine( (ReportContext)this, ( (ReportContext)this ).formulaContext );
        if( subreports != null ) {
            for( int i = 0; i < subreports.size(); i++ ) {
                subreports.get( i ).formulaEvaluator = new FormulaEngine( subreports.get( i ), subreports.get( i ).formulaContext );
            }
        }
    }

    /** SET THE DATE OF THIS REPORT CONFIG */

    public final void setDate( final Date d ) {
        date = d;
    }

    public final Date getDate() {
        return date;
    }

    /**
     * SET THE ENGINE OF THIS REPORT CONFIG AND ITS PROPERTIES
     */
    public final void setEngine( final Engine engine ) {
        // The properties keep their own engine reference, so both are set together.
        this.engine = engine;
        this.reportProperties.engine = engine;
    }

    public final Engine getEngine() {
        return engine;
    }

    public final void setRowSource( final FieldList rs ) {
        rowSource = rs;
    }

    public final FieldList getRowSource2() {
        return rowSource;
    }
    /**
     * Transient: not serialized, and recreated by readObject.
     */
    transient FormulaEngine formulaEvaluator;
    /**
     * Serialized with the report; a subreport's scopes are created from the parent's scopes in the
     * constructor.
     */
    FormulaScopes formulaContext;
}
