/*
 * Builds and shows a modal Echo2 window with read-only metadata for the report resource held by
 * the browser state. The constructor loads the report through readProperties, which opens the
 * resource stream, loads an engine and fills a string map from its summary info, label texts and
 * element types. The dialog picks fields from that map by key, turning stored date strings into
 * milliseconds with parseDateToMillis and back into locale text with DateValue. A missing report
 * file or an empty map shows a short message instead of the field grid.
 */
package com.inet.remote.gui.modules.repositorybrowser.properties;

import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.objects.DateValue;
import com.inet.report.BaseUtils;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.SummaryInfo;
import com.inet.report.repository.CCResource;
import com.inet.report.translation.Translator;

import echopointng.LabelEx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TextArea;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.text.TextComponent;

/**
 * Displays extended properties (title, author, subject, comments) of a report resource.
 */
public class ExtendedPropertiesDialog
{
    /**
     * Creates the dialog and shows it in the active application window.
     */
    public ExtendedPropertiesDialog( final MessageBundle messages, RepositoryBrowserState otv )
    {

        final WindowPane w = new WindowPane( messages.getMsg( "gui.label.extendedproperties.title" ), new Extent( 500 ), new Extent( 530 ) );
        w.setModal( true );
        w.setResizable( true );
        // With dispose as the default close operation, both the title bar close and the Close
        // button's userClose call end the dialog rather than hide it.
        w.setDefaultCloseOperation( WindowPane.DISPOSE_ON_CLOSE );
        w.setInsets( new Insets( 10 ) );

        // Main layout
        Grid main = new Grid( 1 );
        main.setInsets( new Insets( 5 ) );
        main.setWidth( new Extent( 100, Extent.PERCENT ) );
        main.setHeight( new Extent( 100, Extent.PERCENT ) );

        // Read properties...
        CCResource res = otv.getResource();
        // p stays null when there is no resource, and a FileNotFoundException clears res; both
        // cases fall through to the no-valid-report branch below.
        HashMap<String, String> p = null;
        if( res != null )
        {
            try
            {
                p = readProperties( res );
            }
            catch( FileNotFoundException e )
            {
                // The report file could not be found: show the "no valid report" message
                res = null;
            }
        }
        // The grid is shown only for a loaded report with at least one entry. readProperties
        // returns an empty map when loading fails before anything is stored, so such reports also
        // get the message.
        if( res != null && p != null && p.size() != 0 )
        {
            // Add sub title...
            LabelEx l = new LabelEx( messages.getMsg( "gui.label.extendedproperties.subtitle" ) );
            l.setIntepretNewlines( true );
            main.add( l );

            // Sub layout for main props
            Grid sub = new Grid( 2 );
            sub.setInsets( new Insets( 5 ) );
            sub.setWidth( new Extent( 99, Extent.PERCENT ) );
            sub.setHeight( new Extent( 99, Extent.PERCENT ) );
            // The two columns take 10 and 90 percent: createLabel captions on the left and
            // disabled text components on the right. They are added in pairs, so each caption
            // lands next to its value.
            sub.setColumnWidth( 0, new Extent( 10, Extent.PERCENT ) );
            sub.setColumnWidth( 1, new Extent( 90, Extent.PERCENT ) );
            main.add( sub );

            // Filename
            sub.add( createLabel( messages.getMsg( "gui.label.filename" ) + ":" ) );
            sub.add( createTextComponent( res.getName(), false ) );

            // Title
            sub.add( createLabel( messages.getMsg( "gui.label.title" ) + ":" ) );
            sub.add( createTextComponent( p.get( "title" ), false ) );

            // Subject
            sub.add( createLabel( messages.getMsg( "gui.label.subject" ) + ":" ) );
            sub.add( createTextComponent( p.get( "subject" ), false ) );

            // Author
            sub.add( createLabel( messages.getMsg( "gui.label.author" ) + ":" ) );
            sub.add( createTextComponent( p.get( "author" ), false ) );

            // Keywords
            sub.add( createLabel( messages.getMsg( "gui.label.keywords" ) + ":" ) );
            // Check keyword and keywords
            String k = p.get( "keyword" );
            if( k == null )
                k = p.get( "keywords" );
            sub.add( createTextComponent( k, true ) );

            // Comments
            sub.add( createLabel( messages.getMsg( "gui.label.comment" ) + ":" ) );
            sub.add( createTextComponent( p.get( "comments" ), true ) );

            // Create date
            sub.add( createLabel( messages.getMsg( "gui.label.created" ) + ":" ) );
            // The created string goes through parseDateToMillis. A missing entry makes
            // Long.parseLong fail below, so the field stays blank, while an unreadable date comes
            // back as the current time.
            final String creationDate = parseDateToMillis( p.get( "created" ) );
            String date = null;
            try
            {
                // Formatting follows the active application's locale, so the timestamp appears in
                // that language's medium date and time style.
                Locale locale = ApplicationInstance.getActive().getLocale();
                final long millis = Long.parseLong( creationDate );
                date = new DateValue( new Date( millis ), locale ).toString();
            }
            catch( NumberFormatException nfe )
            {
                date = "";
            }
            sub.add( createTextComponent( date, false ) );

            // Changed date
            String t = p.get( "lastsaved" );
            if( t == null )
                t = p.get( "last saved" );
            sub.add( createLabel( messages.getMsg( "gui.label.lastsaved" ) + ":" ) );
            String changedDate = null;
            try
            {
                Locale locale = ApplicationInstance.getActive().getLocale();
                long milis = Long.parseLong( parseDateToMillis( t ) );
                changedDate = new DateValue( new Date( milis ), locale ).toString();
            }
            catch( NumberFormatException nfe )
            {
                changedDate = "";
            }
            sub.add( createTextComponent( changedDate, false ) );
        }
        else
        {
            LabelEx l = new LabelEx( messages.getMsg( "gui.label.extendedproperties.novalidreport" ) );
            l.setIntepretNewlines( true );
            main.add( l );

            // Only the message is shown, so the pane height shrinks from 530 to 150.
            w.setHeight( new Extent( 150 ) );
        }

        // Buttons
        Row buttons = new Row();
        buttons.setAlignment( Alignment.ALIGN_CENTER );
        buttons.setCellSpacing( new Extent( 5 ) );
        main.add( buttons );

        Button b = new Button( messages.getMsg( "gui.label.close" ) );
        b.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                w.userClose();
            }
        } );
        buttons.add( b );

        // Add main grid to pane and pane to screen
        w.add( main );
        // Adding the pane to the default window's content is what puts the dialog on screen. This
        // needs ApplicationInstance.getActive() to return the running application on the calling
        // thread.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( w );
        w.setVisible( true );
    }

    /**
     * Wraps a caption in a Label that does not wrap, with grid layout data, so it stays on one
     * line in the narrow left column.
     */
    private Component createLabel( String s )
    {
        Label l = new Label( s );
        l.setLineWrap( false );
        GridLayoutData data = new GridLayoutData();
        data.setAlignment( new Alignment( 5, 6 ) );
        l.setLayoutData( data );
        return l;
    }

    /**
     * Converts a date string into its milliseconds value as a string.
     * 
     * @param src the date string, may be null
     * @return the milliseconds as string, an empty string for null, or the current time if the date could not be parsed
     */
    private static String parseDateToMillis( String src )
    {
        // A null source returns early, so the caller's Long.parseLong fails and the field is left
        // blank.
        if( src == null )
        {
            return "";
        }
        String result;

        try
        {
            Date d;
            // format written by readProperties
            if( src.indexOf( '-' ) > -1 )
            {
                d = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a" ).parse( src );
            }
            else
            {
                // english date
                d = new SimpleDateFormat( "d MMM yyyy HH:mm:ss", Locale.ENGLISH ).parse( src );
            }
            result = String.valueOf( d.getTime() );
        }
        catch( ParseException e )
        {
            // On a parse error the stack trace is printed and the current time is returned, so the
            // dialog shows the present moment instead of a blank field.
            e.printStackTrace();
            result = String.valueOf( System.currentTimeMillis() );
        }

        return result;

    }

    /**
     * Builds a disabled, full-width component for display only: a TextArea for multi-line values
     * such as keywords and comments, otherwise a TextField. A null value leaves the text unset.
     */
    private Component createTextComponent( String value, boolean multiline )
    {
        TextComponent c = null;
        if( multiline )
        {
            c = new TextArea();
            c.setHeight( new Extent( 5, 64 ) );
        }
        else
        {
            c = new TextField();
        }
        c.setStyleName( "repositorybrowser.properties" );
        c.setWidth( new Extent( 100, Extent.PERCENT ) );
        c.setEnabled( false );
        if( value != null )
            c.setText( value );
        return c;
    }

    /**
     * Takes a report resource and extracts as much information from the resource as possible.
     * 
     * @param res the report resource to parse for meta information
     * @return a map with available informations
     * @throws FileNotFoundException if the report file could not be found
     */
    HashMap<String, String> readProperties( CCResource res ) throws FileNotFoundException
    {
        // Keys are stored one by one as loading proceeds. Any failure other than a missing file
        // keeps whatever was stored so far and still returns the map.
        HashMap<String, String> result = new HashMap<String, String>( 10 );

        InputStream istream = null;
        try
        {
            // The stream is opened before the engine is loaded, so the finally block can close it
            // however the load ends.
            istream = res.getDataStream( true );

            // Create engine...
            Engine engine = RDC.loadEngine( res.getLocation().toURL(), istream, null, null );

            SummaryInfo si;
            si = engine.getSummaryInfo();
            result.put( "title", si.getReportTitle() );
            result.put( "author", si.getAuthor() );
            // Keywords and the last saved date are each stored under two keys, because the dialog
            // reads keyword and lastsaved first and falls back to the others.
            result.put( "keyword", si.getKeywords() );
            result.put( "keywords", si.getKeywords() );
            result.put( "subject", si.getSubject() );
            // Dates are stored as text in the yyyy-MM-dd hh:mm:ss a pattern; parseDateToMillis
            // recognises this form by its hyphen and parses it back with the same pattern.
            result.put( "last saved", new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a" ).format( si.getLastSaved() ) );
            result.put( "lastsaved", new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a" ).format( si.getLastSaved() ) );
            result.put( "created", new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss a" ).format( si.getCreated() ) );
            result.put( "text", collectLabelText( engine ).toString() );
            HashSet<String> elements = collectElementTypes( engine );

            result.put( "comments", si.getComments() );

            StringBuilder elementBuilder = new StringBuilder( 100 );
            // Joins the type names with single spaces in hash set order, so the sequence is not
            // fixed; trim drops the trailing space, and an empty set gives an empty string.
            for( String string : elements )
            {
                elementBuilder.append( string ).append( ' ' );
            }
            result.put( "elements", elementBuilder.toString().trim() );

            engine.stop();
        }
        catch( FileNotFoundException e )
        {
            // A missing file is logged and rethrown so the constructor can switch to the
            // no-valid-report message. Other I/O errors are dropped silently, and every other
            // failure is only logged.
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "Repository Indexer: Could not index report: " + res.getName() );
                BaseUtils.error( e );
            }
            throw e;
        }
        catch( IOException e )
        {
            // Ignore
        }
        catch( Exception e )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "Repository Indexer: Could not index report: " + res.getName() );
                BaseUtils.error( e );
            }
        }
        catch( Throwable e )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "Repository Indexer: Could not index report: " + res.getName() );
                BaseUtils.error( e );
            }
        }
        finally
        {
            // Closing in finally releases the stream on every path, including the rethrown
            // FileNotFoundException; a failing close is ignored.
            if( istream != null )
            {
                try
                {
                    istream.close();
                }
                catch( IOException e )
                {
                    // Ignore
                }
            }
        }
        return result;
    }

    /**
     * Collects all label texts from given engine, separated by spaces.
     * 
     * @param engine Engine to collect from
     * @return the label texts
     */
    private StringBuilder collectLabelText( Engine engine )
    {
        // Each label from the Translator is followed by one space, so a non-empty result ends with
        // a space. A ReportException prints its trace and returns what was collected up to then.
        StringBuilder result = new StringBuilder();

        try
        {
            Translator translator = new Translator( engine );
            Iterable<String> labels = translator.listLabels( false );
            for( String label : labels )
            {
                result.append( label ).append( ' ' );
            }
        }
        catch( ReportException e )
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Collects the names of the element types used in all sections of the given engine.
     * 
     * @param engine Engine to collect from
     * @return the element type names
     */
    private HashSet<String> collectElementTypes( Engine engine )
    {
        // Section results are merged into one set, so each type name appears once however many
        // sections use it. A ReportException from any section stops the loop and returns the names
        // gathered so far.
        HashSet<String> result = new HashSet<String>( 5 );
        try
        {
            Vector<Section> sections = engine.getSections();
            for( Section s: sections )
            {
                result.addAll( collectSectionTypes( s ) );
            }
        }
        catch( ReportException e )
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Collects the names of the element types used in the given section, including those of subreports.
     * 
     * @param s the section
     * @return the element type names
     * @throws ReportException if the elements could not be read
     */
    private HashSet<String> collectSectionTypes( Section s ) throws ReportException
    {
        HashSet<String> result = new HashSet<String>( 4 );

        // The element array is wrapped in a Vector and walked with an iterator. Each numeric type
        // code is mapped to a fixed name, and codes not listed add nothing.
        Vector<Element> el = new Vector<Element>( Arrays.asList( s.getElements() ) );
        Iterator<Element> elements = el.iterator();
        Element e;
        while( elements.hasNext() )
        {
            e = elements.next();
            switch( e.getType() )
            {
                case 48:
                    result.add( "BlobField" );
                    break;
                case 49:
                    result.add( "Crosstab" );
                    break;
                case 42:
                    result.add( "Diagram" );
                    break;
                case 37:
                    result.add( "Line" );
                    break;
                case 36:
                    result.add( "Field" );
                    break;
                case 46:
                    result.add( "Picture" );
                    break;
                case 68:
                    result.add( "JavaBean" );
                    break;
                case 39:
                    result.add( "Subreport" );
                    // A subreport recurses through collectElementTypes on its own engine, so types
                    // inside subreports, and inside their nested subreports in turn, are merged
                    // into this section's set.
                    result.addAll( collectElementTypes( ( (Subreport)e ).getEngine() ) );
                    break;
                case 35:
                    result.add( "Text" );
                    break;
                case 38:
                    result.add( "Box" );
                    break;
            }
        }

        return result;
    }

}
