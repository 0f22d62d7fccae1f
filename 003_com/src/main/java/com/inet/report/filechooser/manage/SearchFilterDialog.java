/*
 * Builds a Swing dialog where the user enters a repository search as free text, a date range and
 * report element types, and turns those inputs into a tree of SearchQuery objects. The constructor
 * lets the InputDialog base build the widgets through buildContent, refills them from the
 * SearchManager's current query via fillFromCriteria, then packs and shows the dialog.
 * getInputValue works the other way: it reads the widgets and builds a main query holding the text
 * fields, with a child for the date range, one child per element type and one for the location. It
 * then stores that query back into the SearchManager. Both directions share the field names, the
 * checkbox names and the "[from TO to]" range format, so a change on one side must be mirrored on
 * the other.
 */
package com.inet.report.filechooser.manage;

import com.inet.lib.swing.InetTitleLine;
import com.inet.lib.swing.widgets.ExpandableComponent;
import com.inet.report.filechooser.i18n.Messages;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.search.SearchFolder;
import com.inet.report.filechooser.search.SearchManager;
import com.inet.report.filechooser.search.SearchQuery;
import com.inet.report.filechooser.selection.SelectionModel;
import com.inet.viewer.widgets.DateField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.lucene.queryParser.QueryParser;

/**
 * A dialog to let user enter search filters.
 *
 */
public class SearchFilterDialog extends InputDialog
{
    /**
     * One day less one second in milliseconds (86400000 - 1000). It is added to the to-date so
     * that the range reaches 23:59:59 of that day.
     */
    private static final long END_OF_DAY_OFFSET = 86399000L;

    private JLabel titleLabel;

    /**
     * Holds the free text. After getInputValue rewrites it, the same string is used for every text
     * field whose checkbox is selected.
     */
    private JTextField searchField;

    /**
     * Each box maps to one index field name used by getInputValue and fillFromCriteria: author,
     * comment, keywords, name, subject, tags, text and title.
     */
    private JCheckBox authorCheckBox;
    private JCheckBox commentCheckBox;
    private JCheckBox keywordsCheckBox;
    private JCheckBox filenameCheckBox;
    private JCheckBox subjectCheckBox;
    private JCheckBox tagsCheckBox;
    private JCheckBox contentCheckBox;
    private JCheckBox titleCheckBox;

    /**
     * Choose which of the lastmodified, lastsaved and created fields the single date range is
     * applied to.
     */
    private JCheckBox createdCheckBox;
    private JCheckBox modifiedCheckBox;
    private JCheckBox lastSavedCheckBox;

    /**
     * Shared by all three date kinds. An empty field leaves that end of the range open.
     */
    private DateField toDateField;
    private DateField fromDateField;

    /**
     * The component name of each box, not its translated label, is the value written to and
     * matched against the "elements" field.
     */
    private JCheckBox blobFieldCheckBox;
    private JCheckBox boxCheckBox;
    private JCheckBox crosstabCheckBox;
    private JCheckBox diagramCheckBox;
    private JCheckBox javaBeanCheckBox;
    private JCheckBox lineCheckBox;
    private JCheckBox paragraphCheckBox;
    private JCheckBox pictureCheckBox;
    private JCheckBox subreportCheckBox;
    private JCheckBox textElementCheckBox;

    /**
     * Collapsible sections. fillFromCriteria expands those that hold restored criteria.
     */
    private ExpandableComponent textSearchSection;
    private ExpandableComponent dateSearchSection;
    private ExpandableComponent elementSearchSection;

    private JLabel fromLabel;
    private JLabel toLabel;
    private JLabel searchForLabel;

    /**
     * Source of the query used to refill the widgets in the constructor, and the place
     * getInputValue stores the query it builds.
     */
    private SearchManager searchSettings;

    /**
     * @param title the dialog title
     * @param message the message shown above the search fields
     * @param parent the parent component
     * @param callback the handler for the result
     * @param selectionModel the selection model
     * @param searchManager holds the current search query and receives the new one
     */
    public SearchFilterDialog( String title,
                               String message,
                               Component parent,
                               ResultHandler callback,
                               SelectionModel selectionModel,
                               SearchManager searchManager )
    {
        // titleLabel is only assigned in buildContent, yet it is used right after this call, so
        // the super constructor is what leads to buildContent. These widget fields have no
        // initializers, so the values set during that call survive. Adding "= null" to one of them
        // would reset it after super returns.
        super( title, message, null, parent, callback, false, selectionModel );
        titleLabel.setText( message );
        // The fixed preferred width keeps the packed dialog at least 500 pixels wide for the
        // message row, whatever the message length.
        titleLabel.setPreferredSize( new Dimension( 500, 20 ) );
        this.searchSettings = searchManager;

        // Without a stored query the defaults from buildContent stay: all text and date boxes
        // checked, no element boxes checked, and all sections collapsed.
        if( searchManager.getQuery() != null )
        {
            fillFromCriteria( searchManager.getQuery() );
        }

        searchField.requestFocus();
        // Packing comes after fillFromCriteria so that sections it expanded are included in the
        // dialog size.
        getDialog().pack();
        getDialog().setVisible( true );
    }

    /**
     * Reverses getInputValue: it walks every query in the tree and sets checkboxes, the search
     * text and the dates from the field names and values it finds.
     */
    private void fillFromCriteria( SearchQuery query )
    {
        // getInputValue puts the text fields on the main query and the dates, elements and
        // location on child queries. Flattening therefore lets one loop see all of them.
        List<SearchQuery> children = flattenCriteria( query );

        // Counts the text-field entries found, with duplicates counted again. It decides below
        // whether the text section is expanded.
        int elementCount = 0;

        // Text and date boxes are cleared first so that only fields present in the query end up
        // checked. Element boxes are not cleared here, because initElementFields creates them
        // unchecked.
        authorCheckBox.setSelected( false );
        commentCheckBox.setSelected( false );
        keywordsCheckBox.setSelected( false );
        filenameCheckBox.setSelected( false );
        subjectCheckBox.setSelected( false );
        tagsCheckBox.setSelected( false );
        contentCheckBox.setSelected( false );
        titleCheckBox.setSelected( false );

        boolean dateEntered = false;
        modifiedCheckBox.setSelected( false );
        lastSavedCheckBox.setSelected( false );
        createdCheckBox.setSelected( false );

        boolean elementEntered = false;
        
        for( SearchQuery searchQuery : children )
        {
            Map<String, String> fields = searchQuery.getFields();
            Set<String> names = fields.keySet();
            for( String name : names )
            {
                if( "author".equals( name ) )
                {
                	elementCount++;
                    // A query from getInputValue carries the same search string in every text
                    // field, so overwriting the field for each match yields that string. With
                    // differing values, the field visited last wins.
                    searchField.setText( fields.get( name ) );
                    authorCheckBox.setSelected( true );
                    continue;
                }
                if( "comment".equals( name ) )
                {
                	elementCount++;
                	searchField.setText( fields.get( name ) );
                    commentCheckBox.setSelected( true );
                    continue;
                }
                if( "keywords".equals( name ) )
                {
                	elementCount++;
                	searchField.setText( fields.get( name ) );
                    keywordsCheckBox.setSelected( true );
                    continue;
                }
                if( "name".equals( name ) )
                {
                	elementCount++;
                	searchField.setText( fields.get( name ) );
                    filenameCheckBox.setSelected( true );
                    continue;
                }
                if( "subject".equals( name ) )
                {
                	elementCount++;
                	searchField.setText( fields.get( name ) );
                    subjectCheckBox.setSelected( true );
                    continue;
                }
                if( "tags".equals( name ) )
                {
                	elementCount++;
                	searchField.setText( fields.get( name ) );
                    tagsCheckBox.setSelected( true );
                    continue;
                }
                if( "text".equals( name ) )
                {
                	elementCount++;
                	searchField.setText( fields.get( name ) );
                    contentCheckBox.setSelected( true );
                    continue;
                }
                if( "title".equals( name ) )
                {
                	elementCount++;
                	searchField.setText( fields.get( name ) );
                    titleCheckBox.setSelected( true );
                    continue;
                }
                if( "lastmodified".equals( name ) )
                {
                    String text = fields.get( name );
                    // The value has the form "[from TO to]". Dropping the first and last character
                    // and splitting on " TO " gives both millisecond numbers, e.g. "[0 TO
                    // 86399000]" gives from 0 and to 86399000. A value in another shape makes
                    // split[1] or parseLong throw.
                    String[] split = text.substring( 1, text.length()-1 ).split( " TO " );
                    long from = Long.parseLong( split[0] );
                    long to = Long.parseLong( split[1] );
                    // 0 and Long.MAX_VALUE are the open-end defaults written by getInputValue, so
                    // they leave the matching date field empty.
                    if( from > 0 )
                    {
                        fromDateField.setDate( new Date( from ) );
                        dateEntered = true;
                    }
                    if( to < Long.MAX_VALUE )
                    {
                        toDateField.setDate( new Date( to ) );
                        dateEntered = true;
                    }
                    // The two date fields are shared, so whichever of lastmodified, lastsaved and
                    // created is visited last decides the displayed dates.
                    modifiedCheckBox.setSelected( true );
                    continue;
                }
                if( "lastsaved".equals( name ) )
                {
                    String text = fields.get( name );
                    String[] split = text.substring( 1, text.length()-1 ).split( " TO " );
                    long from = Long.parseLong( split[0] );
                    long to = Long.parseLong( split[1] );
                    if( from > 0 )
                    {
                        fromDateField.setDate( new Date( from ) );
                        dateEntered = true;
                    }
                    if( to < Long.MAX_VALUE )
                    {
                        toDateField.setDate( new Date( to ) );
                        dateEntered = true;
                    }
                    lastSavedCheckBox.setSelected( true );
                    continue;
                }
                if( "created".equals( name ) )
                {
                    String text = fields.get( name );
                    String[] split = text.substring( 1, text.length()-1 ).split( " TO " );
                    long from = Long.parseLong( split[0] );
                    long to = Long.parseLong( split[1] );
                    if( from > 0 )
                    {
                        fromDateField.setDate( new Date( from ) );
                        dateEntered = true;
                    }
                    if( to < Long.MAX_VALUE )
                    {
                        toDateField.setDate( new Date( to ) );
                        dateEntered = true;
                    }
                    createdCheckBox.setSelected( true );
                    continue;
                }
                if( "elements".equals( name ) )
                {
                    // The value is compared with the component names set in initElementFields,
                    // such as "Box" or "Line". An unknown value selects no box.
                    String value = fields.get( name );

                    if( blobFieldCheckBox.getName().equals( value ) )
                    {
                        blobFieldCheckBox.setSelected( true );
                        elementEntered = true;
                        continue;
                    }
                    if( boxCheckBox.getName().equals( value ) )
                    {
                        boxCheckBox.setSelected( true );
                        elementEntered = true;
                        continue;
                    }
                    if( crosstabCheckBox.getName().equals( value ) )
                    {
                        crosstabCheckBox.setSelected( true );
                        elementEntered = true;
                        continue;
                    }
                    if( diagramCheckBox.getName().equals( value ) )
                    {
                        diagramCheckBox.setSelected( true );
                        elementEntered = true;
                        continue;
                    }
                    if( javaBeanCheckBox.getName().equals( value ) )
                    {
                        javaBeanCheckBox.setSelected( true );
                        elementEntered = true;
                        continue;
                    }
                    if( lineCheckBox.getName().equals( value ) )
                    {
                        lineCheckBox.setSelected( true );
                        elementEntered = true;
                        continue;
                    }
                    if( paragraphCheckBox.getName().equals( value ) )
                    {
                        paragraphCheckBox.setSelected( true );
                        elementEntered = true;
                        continue;
                    }
                    if( pictureCheckBox.getName().equals( value ) )
                    {
                        pictureCheckBox.setSelected( true );
                        elementEntered = true;
                        continue;
                    }
                    if( subreportCheckBox.getName().equals( value ) )
                    {
                        subreportCheckBox.setSelected( true );
                        elementEntered = true;
                        continue;
                    }
                    if( textElementCheckBox.getName().equals( value ) )
                    {
                        textElementCheckBox.setSelected( true );
                        elementEntered = true;
                        continue;
                    }
                }
            }
        }
        // Expands the text section whenever not all eight text fields were found. A query with
        // only author and title gives 2; a query with no text fields gives 0 and shows all eight
        // boxes unchecked. The default of all eight leaves it collapsed.
        if( !textSearchSection.isExpanded() && elementCount < 8)
        {
            textSearchSection.setExpanded( true );
        }
        // The date section opens only when a real bound was restored, not for a range that is open
        // at both ends.
        if( !dateSearchSection.isExpanded() && dateEntered )
        {
            dateSearchSection.setExpanded( true );
        }
        else if( !dateEntered )
        {
            // No date range was found, so all three date boxes are checked again. This undoes the
            // clearing at the top and restores the defaults of initDateFields.
            modifiedCheckBox.setSelected( true );
            lastSavedCheckBox.setSelected( true );
            createdCheckBox.setSelected( true );
        }
        // Opens the element section when at least one element box was checked from the query.
        if( !elementSearchSection.isExpanded() && elementEntered )
        {
            elementSearchSection.setExpanded( true );
        }
    }

    /**
     * Collects the query and all its descendants in pre-order. A main query with children A (which
     * has child A1) and B gives [main, A, A1, B]. A null query gives an empty list.
     */
    private List<SearchQuery> flattenCriteria( SearchQuery searchQuery )
    {
        List<SearchQuery> result = new ArrayList<SearchQuery>();
        if( searchQuery != null )
        {
            result.add( searchQuery );
            List<SearchQuery> children = searchQuery.getChildren();
            for( SearchQuery child : children )
            {
                result.addAll( flattenCriteria( child ) );
            }
        }
        return result;
    }

    /**
     * @see InputDialog#getInputValue()
     */
    @Override
    protected Object getInputValue()
    {
        // Surrounding blanks are trimmed so that input made only of spaces counts as empty.
        String searchString = searchField.getText().trim();

        SearchQuery mainQuery = new SearchQuery();

        if( searchString.length() == 0 )
        {
            // Empty input becomes "*", so the selected text fields match anything and the date,
            // element and location criteria alone filter the results.
            searchString = "*";
        }
        else if( !searchString.startsWith( "\"" ) || !searchString.endsWith( "\"" ) )
        {
            // Input not quoted as a whole is split on single spaces. Each word that is not quoted
            // and has no leading or trailing "*" gets wrapped in "*", so "sales report" becomes
            // "*sales* *report*" for substring matching. "sales*" and "\"sales\"" stay as they
            // are, and empty tokens from repeated spaces are dropped. A fully quoted input such as
            // "\"sales report\"" skips this loop and stays a phrase.
            String[] split = searchString.split( " " );

            searchString = "";
            for( String s : split )
            {
                if( s.length() > 0 )
                {
                    if( ( !s.startsWith( "\"" ) || !s.endsWith( "\"" ) ) && !s.startsWith( "*" ) && !s.endsWith( "*" ) )
                    {
                        s = "*" + s + "*";
                    }
                    if( searchString.length() > 0 )
                    {
                        searchString += " ";
                    }
                    searchString += s;
                }
            }
        }

        // Each checked text box adds its field with the same search string. If none is checked,
        // the main query gets no text fields.
        if( authorCheckBox.isSelected() )
        {
            mainQuery.addField( "author", searchString );
        }
        if( commentCheckBox.isSelected() )
        {
            mainQuery.addField( "comment", searchString );
        }
        if( keywordsCheckBox.isSelected() )
        {
            mainQuery.addField( "keywords", searchString );
        }
        if( filenameCheckBox.isSelected() )
        {
            mainQuery.addField( "name", searchString );
        }
        if( subjectCheckBox.isSelected() )
        {
            mainQuery.addField( "subject", searchString );
        }
        if( tagsCheckBox.isSelected() )
        {
            mainQuery.addField( "tags", searchString );
        }
        if( contentCheckBox.isSelected() )
        {
            mainQuery.addField( "text", searchString );
        }
        if( titleCheckBox.isSelected() )
        {
            mainQuery.addField( "title", searchString );
        }

        // The range is added only when at least one bound is entered. With both fields empty there
        // is no date criterion, whichever date boxes are checked.
        Date fromDate = fromDateField.getDate();
        Date toDate = toDateField.getDate();
        if( fromDate != null || toDate != null )
        {
            // A missing from-date becomes 0 and a missing to-date Long.MAX_VALUE. fillFromCriteria
            // reads these values back as open ends.
            long from = 0;
            if( fromDate != null )
            {
                from = fromDate.getTime();
            }
            long to = Long.MAX_VALUE;
            if( toDate != null )
            {
                to = toDate.getTime();
                // The offset is added only to a given to-date. For a to-date at midnight T the
                // bound becomes T + 86399000, so items stamped later that day still match.
                to += END_OF_DAY_OFFSET;
            }

            // For example, a from-date of 1000 ms and no to-date give "[1000 TO
            // 9223372036854775807]".
            String value = "[" + String.valueOf( from ) + " TO " + String.valueOf( to ) + "]";

            // The date fields go into one child query of their own, separate from the text fields
            // on the main query.
            SearchQuery dateQuery = new SearchQuery();
            if( modifiedCheckBox.isSelected() )
            {
                dateQuery.addField( "lastmodified", value );
            }
            if( lastSavedCheckBox.isSelected() )
            {
                dateQuery.addField( "lastsaved", value );
            }
            if( createdCheckBox.isSelected() )
            {
                dateQuery.addField( "created", value );
            }
            mainQuery.addChild( dateQuery );
        }

        // Each checked element type becomes its own child query through addElementCriterion.
        addElementCriterion( mainQuery, blobFieldCheckBox );
        addElementCriterion( mainQuery, boxCheckBox );
        addElementCriterion( mainQuery, crosstabCheckBox );
        addElementCriterion( mainQuery, diagramCheckBox );
        addElementCriterion( mainQuery, javaBeanCheckBox );
        addElementCriterion( mainQuery, lineCheckBox );
        addElementCriterion( mainQuery, paragraphCheckBox );
        addElementCriterion( mainQuery, pictureCheckBox );
        addElementCriterion( mainQuery, subreportCheckBox );
        addElementCriterion( mainQuery, textElementCheckBox );

        // The location criterion limits results to the folder taken from the current selection.
        IFolder parent = getSelectionState().getFolder();

        // A SearchFolder is not used directly; the path comes from the folder returned by its
        // getSearchParent.
        if (parent instanceof SearchFolder) {
            parent = ((SearchFolder) parent).getSearchParent();
        }

        if( parent != null )
        {
            SearchQuery locationQuery = new SearchQuery();
            // When the folder is the root, no location criterion is added, so the search covers
            // everything.
            if( !parent.getRoot().equals( parent ) )
            {
                String complete = parent.getRelativePath();
                // The relative path is prefixed with "/" if it does not already start with one, so
                // the pattern is anchored the same way either way.
                if( ! complete.startsWith( "/" ) ){
                    complete = "/" + complete;
                }
                if( complete.length() > 0 )
                {
                    // The "/" is appended before escaping, so "/reports" matches only entries
                    // below that folder and not a sibling such as "/reports2". Lucene's
                    // QueryParser.escape backslash-escapes query syntax characters, and spaces are
                    // escaped by hand, for example "my reports" gets "my\ reports". The trailing
                    // "*" is added after escaping so it stays a wildcard.
                    locationQuery.addField( "location", QueryParser.escape(complete + "/").replace(" ", "\\ ") + "*" );
                    mainQuery.addChild( locationQuery );
                }
            }
        }

        // Storing the query lets the next dialog opened with this SearchManager start from it in
        // the constructor.
        searchSettings.setQuery( mainQuery );

        return mainQuery;
    }

    /**
     * The value is the box's component name, not its translated label, so the stored query is the
     * same in every language and fillFromCriteria can match it.
     */
    private void addElementCriterion( SearchQuery parentQuery, JCheckBox box )
    {
        if( box.isSelected() )
        {
            SearchQuery childQuery = new SearchQuery();
            childQuery.addField( "elements", box.getName() );
            parentQuery.addChild( childQuery );
        }
    }

    /**
     * @see InputDialog#buildContent(javax.swing.JPanel)
     */
    @Override
    protected void buildContent( JPanel contentPanel )
    {
        // The content is one grid of four rows: the message at row 0, the text search at row 1,
        // the date section at row 2 and the element section at row 3.
        JPanel wrapper = new JPanel( new GridBagLayout() );

        titleLabel = new JLabel();
        wrapper.add( titleLabel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 10, 0 ), 0, 0 ) );

        JPanel searchPanel = new JPanel( new GridBagLayout() );

        initSearchFields( searchPanel );

        wrapper.add( searchPanel, createConstraints( 0, 1, 1, 1, 0 ) );

        initDateFields( wrapper );

        initElementFields( wrapper );

        contentPanel.add( wrapper, BorderLayout.CENTER );
    }

    /**
     * The arguments are column, row, column span, horizontal weight and left inset. Height 1, fill
     * BOTH, anchor north-west and a 5-pixel bottom gap are fixed for every caller.
     */
    private GridBagConstraints createConstraints( int x, int y, int colspan, double weightx, int left )
    {
        return new GridBagConstraints( x, y, colspan, 1, weightx, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, left, 5, 0 ), 0, 0 );
    }

    private void initSearchFields( JPanel searchPanel )
    {
        searchForLabel = new JLabel( Messages.getMsg( "gui.label.searchfor" ) );
        searchPanel.add( searchForLabel, createConstraints( 0, 0, 1, 0, 0 ) );

        searchField = new JTextField();
        // Pressing Enter in the search field fires the dialog's OK action.
        searchField.addActionListener( getOkAction() );
        searchPanel.add( searchField, createConstraints( 1, 0, 1, 1, 5 ) );

        Label labelSpaceFiller = new Label();
        searchPanel.add( labelSpaceFiller );

        // A 3 by 3 grid holds the eight text boxes, leaving one cell empty.
        final JPanel checkboxPanel = new JPanel( new GridLayout( 3, 3, 5, 0 ) );
        textSearchSection = new ExpandableComponent( "repositoryfilechooser_textsearch", false );
        JLabel inText = new JLabel( Messages.getMsg( "gui.label.searchin" ) );
        inText.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        inText.addMouseListener( textSearchSection.getMouseHandler() );
        textSearchSection.addTitle( inText );
        textSearchSection.addContent( checkboxPanel );

        // Re-packs the dialog on a press on the section title or its expand label, so the window
        // resizes when the section opens or closes.
        MouseAdapter listener = new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                getDialog().pack();
            }
        };
        textSearchSection.getTitle().addMouseListener( listener );
        textSearchSection.getExpandLabel().addMouseListener( listener );
        searchPanel.add( textSearchSection, createConstraints( 1, 1, 1, 1, 5 ) );

        // All eight text boxes start checked. fillFromCriteria expands the section when a restored
        // query covers fewer than eight.
        authorCheckBox = new JCheckBox( Messages.getMsg( "gui.label.author" ) );
        authorCheckBox.setSelected( true );
        checkboxPanel.add( authorCheckBox );

        commentCheckBox = new JCheckBox( Messages.getMsg( "gui.label.comment" ) );
        commentCheckBox.setSelected( true );
        checkboxPanel.add( commentCheckBox );

        keywordsCheckBox = new JCheckBox( Messages.getMsg( "gui.label.keywords" ) );
        keywordsCheckBox.setSelected( true );
        checkboxPanel.add( keywordsCheckBox );

        filenameCheckBox = new JCheckBox( Messages.getMsg( "gui.label.filename" ) );
        filenameCheckBox.setSelected( true );
        checkboxPanel.add( filenameCheckBox );

        subjectCheckBox = new JCheckBox( Messages.getMsg( "gui.label.subject" ) );
        subjectCheckBox.setSelected( true );
        checkboxPanel.add( subjectCheckBox );

        tagsCheckBox = new JCheckBox( Messages.getMsg( "gui.label.tags" ) );
        tagsCheckBox.setSelected( true );
        checkboxPanel.add( tagsCheckBox );

        contentCheckBox = new JCheckBox( Messages.getMsg( "gui.label.content" ) );
        contentCheckBox.setSelected( true );
        checkboxPanel.add( contentCheckBox );

        titleCheckBox = new JCheckBox( Messages.getMsg( "gui.label.title" ) );
        titleCheckBox.setSelected( true );
        checkboxPanel.add( titleCheckBox );
    }

    private void initDateFields( JPanel wrapper )
    {
        JPanel datePanel = new JPanel( new GridBagLayout() );

        // Built like the text section: the title line carries the section's own expand handler and
        // the cursor shows it can be clicked.
        dateSearchSection = new ExpandableComponent( "repositoryfilechooser_datesearch", false );
        String text = Messages.getMsg( "gui.label.date" );
        InetTitleLine title = new InetTitleLine( text );
        title.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        title.addMouseListener( dateSearchSection.getMouseHandler() );
        dateSearchSection.addTitle( title );
        dateSearchSection.addContent( datePanel );

        MouseAdapter mouseAdapter = new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                getDialog().pack();
            }
        };
        dateSearchSection.getTitle().addMouseListener( mouseAdapter );
        // The title's text label gets the pack listener too, so a press on the text resizes the
        // dialog just like a press on the title.
        title.getTextLabel().addMouseListener( mouseAdapter );
        dateSearchSection.getExpandLabel().addMouseListener( mouseAdapter );
        wrapper.add( dateSearchSection, createConstraints( 0, 2, 1, 1, 0 ) );

        fromLabel = new JLabel( Messages.getMsg( "gui.label.from" ) );
        toLabel = new JLabel( Messages.getMsg( "gui.label.to" ) );

        datePanel.add( fromLabel, createConstraints( 0, 0, 1, 0, 0 ) );
        fromDateField = new DateField();
        datePanel.add( fromDateField, createConstraints( 1, 0, 1, 1, 5 ) );
        datePanel.add( toLabel, createConstraints( 2, 0, 1, 0, 10 ) );
        toDateField = new DateField();
        datePanel.add( toDateField, createConstraints( 3, 0, 1, 1, 5 ) );

        // The three date-kind boxes start checked, so by default a range applies to created,
        // modified and last saved at once.
        final JPanel timePanel = new JPanel( new GridLayout( 1, 3, 5, 0 ) );
        createdCheckBox = new JCheckBox( Messages.getMsg( "gui.label.created" ) );
        createdCheckBox.setSelected( true );
        timePanel.add( createdCheckBox );
        modifiedCheckBox = new JCheckBox( Messages.getMsg( "gui.label.modified" ) );
        modifiedCheckBox.setSelected( true );
        timePanel.add( modifiedCheckBox );
        lastSavedCheckBox = new JCheckBox( Messages.getMsg( "gui.label.lastsaved" ) );
        lastSavedCheckBox.setSelected( true );
        timePanel.add( lastSavedCheckBox );
        datePanel.add( timePanel, createConstraints( 0, 1, 4, 1, 0 ) );
    }

    private void initElementFields( JPanel wrapper )
    {
        // A 3 by 4 grid holds the ten element boxes.
        final JPanel checkboxPanel = new JPanel( new GridLayout( 3, 4, 5, 0 ) );

        elementSearchSection = new ExpandableComponent( "repositoryfilechooser_elementsearch", false );
        String text = Messages.getMsg( "gui.label.elements" );
        InetTitleLine title = new InetTitleLine( text );
        title.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        title.addMouseListener( elementSearchSection.getMouseHandler() );
        elementSearchSection.addTitle( title );
        elementSearchSection.addContent( checkboxPanel );

        MouseAdapter mouseAdapter = new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                getDialog().pack();
            }
        };
        elementSearchSection.getTitle().addMouseListener( mouseAdapter );
        title.getTextLabel().addMouseListener( mouseAdapter );
        elementSearchSection.getExpandLabel().addMouseListener( mouseAdapter );
        wrapper.add( elementSearchSection, createConstraints( 0, 3, 1, 1, 0 ) );

        blobFieldCheckBox = new JCheckBox( Messages.getMsg( "gui.label.fields.dbpicture" ) );
        // This name is the value stored in the "elements" field and matched by fillFromCriteria.
        // Renaming it changes which stored queries select this box. Every element box starts
        // unchecked, so there is no element filter unless one is chosen.
        blobFieldCheckBox.setName( "BlobField" );
        blobFieldCheckBox.setSelected( false );
        checkboxPanel.add( blobFieldCheckBox );

        boxCheckBox = new JCheckBox( Messages.getMsg( "gui.label.fields.box" ) );
        boxCheckBox.setName( "Box" );
        boxCheckBox.setSelected( false );
        checkboxPanel.add( boxCheckBox );

        crosstabCheckBox = new JCheckBox( Messages.getMsg( "gui.label.fields.crosstab" ) );
        crosstabCheckBox.setName( "Crosstab" );
        crosstabCheckBox.setSelected( false );
        checkboxPanel.add( crosstabCheckBox );

        diagramCheckBox = new JCheckBox( Messages.getMsg( "gui.label.fields.diagram" ) );
        diagramCheckBox.setName( "Diagram" );
        diagramCheckBox.setSelected( false );
        checkboxPanel.add( diagramCheckBox );

        javaBeanCheckBox = new JCheckBox( Messages.getMsg( "gui.label.fields.javabean" ) );
        javaBeanCheckBox.setName( "JavaBean" );
        javaBeanCheckBox.setSelected( false );
        checkboxPanel.add( javaBeanCheckBox );

        lineCheckBox = new JCheckBox( Messages.getMsg( "gui.label.fields.line" ) );
        lineCheckBox.setName( "Line" );
        lineCheckBox.setSelected( false );
        checkboxPanel.add( lineCheckBox );

        paragraphCheckBox = new JCheckBox( Messages.getMsg( "gui.label.fields.paragraph" ) );
        paragraphCheckBox.setName( "Paragraph" );
        paragraphCheckBox.setSelected( false );
        checkboxPanel.add( paragraphCheckBox );

        pictureCheckBox = new JCheckBox( Messages.getMsg( "gui.label.fields.picture" ) );
        pictureCheckBox.setName( "Picture" );
        pictureCheckBox.setSelected( false );
        checkboxPanel.add( pictureCheckBox );

        subreportCheckBox = new JCheckBox( Messages.getMsg( "gui.label.fields.subreport" ) );
        subreportCheckBox.setName( "Subreport" );
        subreportCheckBox.setSelected( false );
        checkboxPanel.add( subreportCheckBox );

        textElementCheckBox = new JCheckBox( Messages.getMsg( "gui.label.fields.text" ) );
        textElementCheckBox.setName( "Text" );
        textElementCheckBox.setSelected( false );
        checkboxPanel.add( textElementCheckBox );
    }
}
