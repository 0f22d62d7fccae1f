/*
 * Builds a repository search form and turns it into a SearchQuery tree. buildContent creates the
 * widgets, and the constructor labels them. getValue reads the form into a root query holding the
 * text fields, with children for the date range, for each chosen element type and for the current
 * folder's location. The query is stored in the active ApplicationInstance under
 * "repositorysearch". When a later dialog in the same session opens, fillFromQuery reads that
 * query back into the widgets, so the previous search reappears.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.echo2.DateField2;
import com.inet.remote.gui.echo2.ExpandablePanel;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserState;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchQuery;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchResultNode;
import com.inet.report.repository.Folder;
import com.inet.report.repository.PathUtils;

import echopointng.LabelEx;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.layout.GridLayoutData;

import org.apache.lucene.queryParser.QueryParser;

/**
 * Dialog for repository search queries.
 */
public class RepositorySearchDialog extends InputDialog {

    /**
     * Milliseconds in a day minus one second: (86,400 − 1) × 1000 = 86,399,000. getValue adds it
     * to the chosen "to" time so the range reaches into that day, and fillFromQuery subtracts it
     * again when restoring.
     */
    private final static long END_OF_DAY_OFFSET = (24 * 60 * 60 - 1) * 1000L;

    private LabelEx titleLabel;

    /**
     * Holds the search term. Pressing Enter here fires the OK listener, and fillFromQuery writes
     * the stored, already wildcarded term back into it.
     */
    private TextField searchField;

    private CheckBox authorBox;

    private CheckBox commentBox;

    private CheckBox keywordsBox;

    private CheckBox filenameBox;

    private CheckBox subjectBox;

    private CheckBox tagsBox;

    private CheckBox contentBox;

    private CheckBox titleBox;

    /**
     * createdBox, modifiedBox and lastSavedBox choose which date fields receive the single shared
     * range from fromDate and toDate. All three start selected.
     */
    private CheckBox createdBox;

    private CheckBox modifiedBox;

    private CheckBox lastSavedBox;

    /**
     * Either date may be empty. An empty "from" becomes 0 in the range and an empty "to" becomes
     * Long.MAX_VALUE.
     */
    private DateField2 toDate;

    private DateField2 fromDate;

    /**
     * Each element box gets an ID in buildElementRow. That ID is the value sent in the "elements"
     * field and the key fillFromQuery matches when restoring.
     */
    private CheckBox blobFieldBox;

    private CheckBox boxElementBox;

    private CheckBox crosstabBox;

    private CheckBox diagramBox;

    private CheckBox javaBeanBox;

    private CheckBox lineBox;

    private CheckBox paragraphBox;

    private CheckBox pictureBox;

    private CheckBox subreportBox;

    private CheckBox textBox;

    /**
     * The three expandable panels start closed. Each one changes the window height by a fixed
     * number of pixels when toggled, and fillFromQuery opens those a restored query uses.
     */
    private ExpandablePanel searchInPanel;

    private ExpandablePanel elementsPanel;

    private ExpandablePanel datePanel;

    private Label fromLabel;

    private Label toLabel;

    private Label searchForLabel;

    /**
     * Supplies the folder the browser currently shows; getValue uses it to limit results to that
     * folder.
     */
    private final RepositoryBrowserState browserContext;

    /**
     * Create new dialog.
     *
     * @param name the internal name of the dialog
     * @param title the title of the dialog
     * @param messages the message resource to localize the dialog.
     * @param listener the listener that is called on ok or cancel
     * @param context the state of the repository browser
     */
    public RepositorySearchDialog( String name, String title, MessageBundle messages, Validator listener, RepositoryBrowserState context )
    {
        // The widgets are created in buildContent and must already exist when super returns, since
        // every following line dereferences them.
        super( name, title, null, listener );
        this.browserContext = context;
        titleLabel.setText( title );
        // Puts the cursor in the search field so the user can type right away.
        ApplicationInstance.getActive().setFocusedComponent( searchField );
        authorBox.setText( messages.getMsg( "gui.label.author" ) );
        commentBox.setText( messages.getMsg( "gui.label.comment" ) );
        keywordsBox.setText( messages.getMsg( "gui.label.keywords" ) );
        filenameBox.setText( messages.getMsg( "gui.label.filename" ) );
        subjectBox.setText( messages.getMsg( "gui.label.subject" ) );
        tagsBox.setText( messages.getMsg( "gui.label.tags" ) );
        contentBox.setText( messages.getMsg( "gui.label.content" ) );
        titleBox.setText( messages.getMsg( "gui.label.title" ) );
        createdBox.setText( messages.getMsg( "gui.label.created" ) );
        modifiedBox.setText( messages.getMsg( "gui.label.modified" ) );
        lastSavedBox.setText( messages.getMsg( "gui.label.lastsaved" ) );

        if( searchInPanel != null )
        {
            searchInPanel.setTitle( messages.getMsg( "gui.label.searchin" ) );
        }
        if( elementsPanel != null )
        {
            elementsPanel.setTitle( messages.getMsg( "gui.label.elements" ) );
        }
        if( datePanel != null )
        {
            datePanel.setTitle( messages.getMsg( "gui.label.date" ) );
        }

        fromLabel.setText( messages.getMsg( "gui.label.from" ) );
        toLabel.setText( messages.getMsg( "gui.label.to" ) );
        searchForLabel.setText( messages.getMsg( "gui.label.searchfor" ) );

        blobFieldBox.setText( messages.getMsg( "gui.label.fields.dbpicture" ) );
        boxElementBox.setText( messages.getMsg( "gui.label.fields.box" ) );
        crosstabBox.setText( messages.getMsg( "gui.label.fields.crosstab" ) );
        diagramBox.setText( messages.getMsg( "gui.label.fields.diagram" ) );
        javaBeanBox.setText( messages.getMsg( "gui.label.fields.javabean" ) );
        lineBox.setText( messages.getMsg( "gui.label.fields.line" ) );
        paragraphBox.setText( messages.getMsg( "gui.label.fields.paragraph" ) );
        pictureBox.setText( messages.getMsg( "gui.label.fields.picture" ) );
        subreportBox.setText( messages.getMsg( "gui.label.fields.subreport" ) );
        textBox.setText( messages.getMsg( "gui.label.fields.text" ) );

        // check if last query should be recalled
        Object lastQuery = ApplicationInstance.getActive().getContextProperty( "repositorysearch" );
        // getValue stores each built query under "repositorysearch", so a later dialog shows the
        // previous search. Any other value, including null, leaves the defaults from buildContent.
        if( lastQuery instanceof SearchQuery )
        {
            fillFromQuery( (SearchQuery)lastQuery );
        }
    }

    /**
     * Fill the dialog elements with values from a saved query. Parsing the values
     * may need to consider the values set by getValue().
     * @param lastQuery the query to parse and restore
     */
    private void fillFromQuery( SearchQuery lastQuery )
    {
        // flatten lists the root and every nested child, so root text fields and child date,
        // element and location fields are read in one loop. Keys not matched below, such as
        // "location", are ignored.
        @SuppressWarnings( "unchecked" )
        List<SearchQuery> queries = flatten( lastQuery );
        // Counts the text fields found. fillFromQuery compares it with 8, the number of search-in
        // boxes, to decide whether that panel must open.
        int fields = 0;
        // Clears the text and date boxes so only fields present in the query end up selected. The
        // element boxes are not cleared here and keep their current state.
        authorBox.setSelected( false );
        commentBox.setSelected( false );
        keywordsBox.setSelected( false );
        filenameBox.setSelected( false );
        subjectBox.setSelected( false );
        tagsBox.setSelected( false );
        contentBox.setSelected( false );
        titleBox.setSelected( false );

        boolean dateFilter = false;
        modifiedBox.setSelected( false );
        lastSavedBox.setSelected( false );
        createdBox.setSelected( false );

        boolean elementFilter = false;

        for( SearchQuery query : queries )
        {
            final Map<String, String> map = query.getFields();
            for( String key : map.keySet() )
            {
                if( "author".equals( key ) )
                {
                    fields++;
                    // Every text field holds the same term, so each match writes the same value.
                    // The stored term is the wildcarded form, e.g. "sales" was stored as
                    // "*sales*". getValue leaves a part that already starts with "*" unchanged, so
                    // submitting again rebuilds the same term.
                    searchField.setText( map.get( key ) );
                    authorBox.setSelected( true );
                }
                else if( "comment".equals( key ) )
                {
                    fields++;
                    searchField.setText( map.get( key ) );
                    commentBox.setSelected( true );
                }
                else if( "keywords".equals( key ) )
                {
                    fields++;
                    searchField.setText( map.get( key ) );
                    keywordsBox.setSelected( true );
                }
                else if( "name".equals( key ) )
                {
                    fields++;
                    searchField.setText( map.get( key ) );
                    filenameBox.setSelected( true );
                }
                else if( "subject".equals( key ) )
                {
                    fields++;
                    searchField.setText( map.get( key ) );
                    subjectBox.setSelected( true );
                }
                else if( "tags".equals( key ) )
                {
                    fields++;
                    searchField.setText( map.get( key ) );
                    tagsBox.setSelected( true );
                }
                else if( "text".equals( key ) )
                {
                    fields++;
                    searchField.setText( map.get( key ) );
                    contentBox.setSelected( true );
                }
                else if( "title".equals( key ) )
                {
                    fields++;
                    searchField.setText( map.get( key ) );
                    titleBox.setSelected( true );
                }
                else if( "lastmodified".equals( key ) )
                {
                    // parse sth like "[0 TO 1407752399999]"
                    String dateQuery = map.get( key );
                    // Trace: "[0 TO 1407752399999]" loses its brackets and splits into "0" and
                    // "1407752399999". The "from" stays unset, and the "to" becomes 1407752399999
                    // − 86,399,000 = 1407666000999. A value without " TO " or with non-numeric
                    // bounds throws here.
                    dateQuery = dateQuery.substring( 1, dateQuery.length() - 1 );
                    String[] dates = dateQuery.split( " TO " );
                    long fromTime = Long.parseLong( dates[0] );
                    long toTime = Long.parseLong( dates[1] );
                    // 0 and Long.MAX_VALUE are what getValue writes for an empty "from" or "to",
                    // so only other bounds fill the date fields.
                    if( fromTime > 0 )
                    {
                        fromDate.setDate( new Date( fromTime ) );
                        dateFilter = true;
                    }
                    if( toTime < Long.MAX_VALUE )
                    {
                        // The restored "to" drops the END_OF_DAY_OFFSET that getValue added,
                        // because building the query again adds the offset once more.
                        toDate.setDate( new Date( toTime - END_OF_DAY_OFFSET ) );
                        dateFilter = true;
                    }
                    modifiedBox.setSelected( true );
                }
                else if( "lastsaved".equals( key ) )
                {
                    // parse sth like "[0 TO 1407752399999]"
                    String dateQuery = map.get( key );
                    // Parsed exactly like "lastmodified". All three date fields share one range in
                    // a query built by getValue, so whichever is read last writes the same dates
                    // again.
                    dateQuery = dateQuery.substring( 1, dateQuery.length() - 1 );
                    String[] dates = dateQuery.split( " TO " );
                    long fromTime = Long.parseLong( dates[0] );
                    long toTime = Long.parseLong( dates[1] );
                    if( fromTime > 0 )
                    {
                        fromDate.setDate( new Date( fromTime ) );
                        dateFilter = true;
                    }
                    if( toTime < Long.MAX_VALUE )
                    {
                        toDate.setDate( new Date( toTime - END_OF_DAY_OFFSET ) );
                        dateFilter = true;
                    }
                    lastSavedBox.setSelected( true );
                }
                else if( "created".equals( key ) )
                {
                    // parse sth like "[0 TO 1407752399999]"
                    String dateQuery = map.get( key );
                    dateQuery = dateQuery.substring( 1, dateQuery.length() - 1 );
                    String[] dates = dateQuery.split( " TO " );
                    long fromTime = Long.parseLong( dates[0] );
                    long toTime = Long.parseLong( dates[1] );
                    if( fromTime > 0 )
                    {
                        fromDate.setDate( new Date( fromTime ) );
                        dateFilter = true;
                    }
                    if( toTime < Long.MAX_VALUE )
                    {
                        toDate.setDate( new Date( toTime - END_OF_DAY_OFFSET ) );
                        dateFilter = true;
                    }
                    // Marks that the created date was part of the stored filter.
                    createdBox.setSelected( true );
                }
                else if( "elements".equals( key ) )
                {
                    // Compared with the checkbox IDs set in buildElementRow; a value matching no
                    // ID selects nothing.
                    String elementName = map.get( key );
                    if( blobFieldBox.getId().equals( elementName ) )
                    {
                        blobFieldBox.setSelected( true );
                        elementFilter = true;
                    }
                    else if( boxElementBox.getId().equals( elementName ) )
                    {
                        boxElementBox.setSelected( true );
                        elementFilter = true;
                    }
                    else if( crosstabBox.getId().equals( elementName ) )
                    {
                        crosstabBox.setSelected( true );
                        elementFilter = true;
                    }
                    else if( diagramBox.getId().equals( elementName ) )
                    {
                        diagramBox.setSelected( true );
                        elementFilter = true;
                    }
                    else if( javaBeanBox.getId().equals( elementName ) )
                    {
                        javaBeanBox.setSelected( true );
                        elementFilter = true;
                    }
                    else if( lineBox.getId().equals( elementName ) )
                    {
                        lineBox.setSelected( true );
                        elementFilter = true;
                    }
                    else if( paragraphBox.getId().equals( elementName ) )
                    {
                        paragraphBox.setSelected( true );
                        elementFilter = true;
                    }
                    else if( pictureBox.getId().equals( elementName ) )
                    {
                        pictureBox.setSelected( true );
                        elementFilter = true;
                    }
                    else if( subreportBox.getId().equals( elementName ) )
                    {
                        subreportBox.setSelected( true );
                        elementFilter = true;
                    }
                    else if( textBox.getId().equals( elementName ) )
                    {
                        textBox.setSelected( true );
                        elementFilter = true;
                    }
                }
            }
        }

        // Fewer than 8 text fields means at least one search-in box had been cleared, so the panel
        // opens to show that choice. With all 8 present, the panel stays as it is.
        if( !searchInPanel.isOpen() && fields < 8 )
        {
            searchInPanel.setOpen( true );
        }

        // Without a date filter, the date boxes cleared above return to their default of all
        // selected. This branch also runs when the date panel is already open.
        if( !datePanel.isOpen() && dateFilter )
        {
            datePanel.setOpen( true );
        }
        else
        {
            // otherwise select all date fields again
            modifiedBox.setSelected( true );
            lastSavedBox.setSelected( true );
            createdBox.setSelected( true );
        }

        // Opens the element panel when the query filtered by element type, so the restored
        // selection is visible.
        if( !elementsPanel.isOpen() && elementFilter )
        {
            elementsPanel.setOpen( true );
        }
    }

    /**
     * Create a flat list of search queries
     * @param query current query
     * @return flat list of current query hierarchy
     */
    private List<SearchQuery> flatten( SearchQuery query )
    {
        // Depth-first, parent before children: a root with children A and B, where A has child C,
        // gives [root, A, C, B]. A null query yields an empty list.
        List<SearchQuery> result = new ArrayList<SearchQuery>();
        if( query != null )
        {
            result.add( query );
            for( SearchQuery child : query.getChildren() )
            {
                result.addAll( flatten( child ) );
            }
        }
        return result;
    }

    /**
     * Build the search query.
     */
    @Override
    protected Object getValue()
    {
        String term = searchField.getText().trim();
        SearchQuery query = new SearchQuery();

        // An empty term becomes "*", so each selected field matches any value and only the date,
        // element and location filters narrow the result.
        if( term.length() == 0 )
        {
            term = "*";
        }
        else if( !( term.startsWith( "\"" ) && term.endsWith( "\"" ) ) )
        {
            // add wildcharacters
            String[] words = term.split( " " );
            // A term quoted as a whole is kept as one phrase; otherwise each space-separated word
            // is wrapped in "*". Example: sales  "q1" rep* gives *sales* "q1" rep*. The empty part
            // from the double space is skipped, and the quoted word and the word ending in "*"
            // stay as typed.
            term = "";
            for( String part : words )
            {
                if( part.length() > 0 )
                {
                    // Java gives && priority over ||, so this reads as (quoted) or (starts with
                    // "*") or (ends with "*").
                    if( !( part.startsWith( "\"" ) && part.endsWith( "\"" ) || part.startsWith( "*" ) || part.endsWith( "*" ) ) )
                    {
                        part = "*" + part + "*";
                    }
                    // Rejoining with single spaces collapses runs of blanks from the input.
                    if( term.length() > 0 )
                    {
                        term += " ";
                    }
                    term += part;
                }
            }
        }

        // Each selected search-in box adds its field with the same term to the root query. With
        // none selected, the root has no text fields.
        if( authorBox.isSelected() )
        {
            query.addField( "author", term );
        }
        if( commentBox.isSelected() )
        {
            query.addField( "comment", term );
        }
        if( keywordsBox.isSelected() )
        {
            query.addField( "keywords", term );
        }
        if( filenameBox.isSelected() )
        {
            query.addField( "name", term );
        }
        if( subjectBox.isSelected() )
        {
            query.addField( "subject", term );
        }
        if( tagsBox.isSelected() )
        {
            query.addField( "tags", term );
        }
        if( contentBox.isSelected() )
        {
            query.addField( "text", term );
        }
        if( titleBox.isSelected() )
        {
            query.addField( "title", term );
        }

        // date fields
        Date fromDateValue = fromDate.getDate();
        Date toDateValue = toDate.getDate();
        // The date sub-query is built only when at least one date is set. It is then added as a
        // child even if no date box is selected, in which case it has no fields.
        if( fromDateValue != null || toDateValue != null )
        {
            // we need to cover the whole last day
            long minTime = fromDateValue != null ? fromDateValue.getTime() : 0;
            // If the "to" date is at time T, maxTime is T + 86,399,000, so a "to" at midnight
            // covers the day up to 23:59:59. An empty bound becomes 0 or Long.MAX_VALUE, which
            // fillFromQuery treats as unset.
            long maxTime = toDateValue != null ? toDateValue.getTime() + END_OF_DAY_OFFSET : Long.MAX_VALUE;
            // The range has the form "[min TO max]", e.g. "[0 TO 1407752399999]", and the same
            // string goes to every selected date field.
            String dateQuery = "[" + String.valueOf( minTime ) + " TO " + String.valueOf( maxTime ) + "]";
            SearchQuery dateSubQuery = new SearchQuery();
            if( modifiedBox.isSelected() )
            {
                dateSubQuery.addField( "lastmodified", dateQuery );
            }
            if( lastSavedBox.isSelected() )
            {
                dateSubQuery.addField( "lastsaved", dateQuery );
            }
            if( createdBox.isSelected() )
            {
                dateSubQuery.addField( "created", dateQuery );
            }
            query.addChild( dateSubQuery );
        }

        // fields
        addElementFilter( query, blobFieldBox );
        addElementFilter( query, boxElementBox );
        addElementFilter( query, crosstabBox );
        addElementFilter( query, diagramBox );
        addElementFilter( query, javaBeanBox );
        addElementFilter( query, lineBox );
        addElementFilter( query, paragraphBox );
        addElementFilter( query, pictureBox );
        addElementFilter( query, subreportBox );
        addElementFilter( query, textBox );

        Folder repository = browserContext.getRepository();
        // When the browser shows search results, their origin folder is used instead, so a new
        // search stays scoped to that folder rather than to the result node.
        if( repository instanceof SearchResultNode )
        {
            repository = ( (SearchResultNode)repository ).getOrigin();
        }

        if( repository != null )
        {
            SearchQuery pathQuery = new SearchQuery();
            // The folder's URI relative to its repository. A leading "/" is enforced so every
            // location pattern starts the same way.
            String extraPath = PathUtils.relativePath( repository.getRepository(), repository.getUri() );
            if( !extraPath.startsWith( "/" ) )
            {
                extraPath = "/" + extraPath;
            }
            if( extraPath.length() > 0 )
            {
                // The trailing "/" confines the prefix match to the folder: "/a/" matches "/a/x"
                // but not "/ab/x".
                if( !extraPath.endsWith( "/" ) )
                {
                    extraPath += "/";
                }
                // QueryParser.escape backslash-escapes Lucene query syntax characters, and spaces
                // are escaped too so a folder name with a blank stays one term. The unescaped "*"
                // added last turns it into a prefix match on everything under the folder.
                extraPath = QueryParser.escape( extraPath ).replace( " ", "\\ " ) + "*";
                pathQuery.addField( "location", extraPath );
                query.addChild( pathQuery );
            }
        }

        // Stored on every getValue call so the next dialog can restore it through fillFromQuery in
        // the constructor.
        ApplicationInstance.getActive().setContextProperty( "repositorysearch", query );

        return query;
    }

    /**
     * Add element filter. Does nothing if box is not selected.
     * @param query current query
     * @param box the {@link CheckBox} to get the field to filter
     */
    private void addElementFilter( SearchQuery query, CheckBox box )
    {
        // The box ID becomes the query value, so it must stay in step with fillFromQuery, which
        // maps the value back to a box by ID.
        if( box.isSelected() )
        {
            SearchQuery elementQuery = new SearchQuery();
            elementQuery.addField( "elements", box.getId() );
            query.addChild( elementQuery );
        }
    }

    @Override
    protected void buildContent( ContentPane buttonPane )
    {
        // A one-column grid stacks the title, search row, date panel and element panel from top to
        // bottom. It creates every widget the other methods use, so it must run before them.
        Grid grid = new Grid( 1 );
        grid.setWidth( new Extent( 99, Extent.PERCENT ) );
        grid.setInsets( new Insets( 5 ) );
        GridLayoutData gridLayoutData = new GridLayoutData();
        gridLayoutData.setAlignment( Alignment.ALIGN_TOP );

        titleLabel = new LabelEx();
        grid.add( titleLabel );

        Grid searchTermGrid = new Grid( 2 );
        searchTermGrid.setLayoutData( gridLayoutData );
        searchTermGrid.setInsets( new Insets( 0, 0, 5, 0 ) );
        searchTermGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        // Two columns: a 15 % label column and the input column.
        searchTermGrid.setColumnWidth( 0, new Extent( 15, Extent.PERCENT ) );
        buildSearchRow( searchTermGrid );
        grid.add( searchTermGrid );

        buildDateRow( grid );

        buildElementRow( grid );

        buttonPane.add( grid );
    }

    /**
     * Create the row with the search term input and search location options.
     * @param parent the parent {@link Grid} to add this row to.
     */
    private void buildSearchRow( Grid parent )
    {
        searchForLabel = new Label();
        searchForLabel.setLineWrap( false );
        parent.add( searchForLabel );
        searchField = new TextField();
        // Pressing Enter in the field acts like the OK button.
        searchField.addActionListener( getOkListener() );
        searchField.setWidth( new Extent( 100, Extent.PERCENT ) );
        parent.add( searchField );

        // An empty placeholder puts the search-in panel in the right-hand column, under the search
        // field.
        parent.add( new Label() );
        final Grid searchInGrid = new Grid( 3 );
        searchInGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        searchInGrid.setHeight( new Extent( 99, Extent.PERCENT ) );
        searchInGrid.setInsets( new Insets( 5 ) );
        searchInPanel = new ExpandablePanel( "translate", searchInGrid, false );
        searchInPanel.setStyleBase( "repositorybrowser.expandableButtonSearch" );
        searchInPanel.setListener( new ExpandablePanel.ExpandableListener()
        {
            @Override
            public void onExpand()
            {
                // Expanding adds 80 px and collapsing removes 80 px, so a full open-and-close
                // cycle leaves the window height unchanged.
                RepositorySearchDialog.this.setWindowHeight( Extent.add( RepositorySearchDialog.this.getWindowHeight(), new Extent( 80, Extent.PX ) ) );
            }

            @Override
            public void onCollapse()
            {
                RepositorySearchDialog.this.setWindowHeight( Extent.add( RepositorySearchDialog.this.getWindowHeight(), new Extent( -80, Extent.PX ) ) );
            }
        } );
        parent.add( searchInPanel );

        // All eight text-field boxes start selected; fillFromQuery treats a count below 8 as a
        // changed selection.
        authorBox = new CheckBox();
        authorBox.setSelected( true );
        searchInGrid.add( authorBox );
        commentBox = new CheckBox();
        commentBox.setSelected( true );
        searchInGrid.add( commentBox );
        keywordsBox = new CheckBox();
        keywordsBox.setSelected( true );
        searchInGrid.add( keywordsBox );
        filenameBox = new CheckBox();
        filenameBox.setSelected( true );
        searchInGrid.add( filenameBox );
        subjectBox = new CheckBox();
        subjectBox.setSelected( true );
        searchInGrid.add( subjectBox );
        tagsBox = new CheckBox();
        tagsBox.setSelected( true );
        searchInGrid.add( tagsBox );
        contentBox = new CheckBox();
        contentBox.setSelected( true );
        searchInGrid.add( contentBox );
        titleBox = new CheckBox();
        titleBox.setSelected( true );
        searchInGrid.add( titleBox );
    }

    /**
     * Create the date row with the from, to and created/last saved settings.
     * @param parent the parent grid to construct the dates rows in.
     */
    private void buildDateRow( Grid parent )
    {
        final Grid dateGrid = new Grid( 4 );
        dateGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        dateGrid.setHeight( new Extent( 99, Extent.PERCENT ) );
        dateGrid.setInsets( new Insets( 5 ) );
        datePanel = new ExpandablePanel( "translate", dateGrid, false, true );
        datePanel.setStyleBase( "repositorybrowser.expandableButtonSearch" );
        datePanel.setSpacerStyleName( "repositorybrowser.expandableButtonSearchDouble" );
        datePanel.setListener( new ExpandablePanel.ExpandableListener()
        {
            @Override
            public void onExpand()
            {
                // The date panel uses 60 px per toggle instead of 80, matched on collapse.
                RepositorySearchDialog.this.setWindowHeight( Extent.add( RepositorySearchDialog.this.getWindowHeight(), new Extent( 60, Extent.PX ) ) );
            }

            @Override
            public void onCollapse()
            {
                RepositorySearchDialog.this.setWindowHeight( Extent.add( RepositorySearchDialog.this.getWindowHeight(), new Extent( -60, Extent.PX ) ) );
            }
        } );
        parent.add( datePanel );

        fromLabel = new Label();
        toLabel = new Label();
        // The four columns hold the from label, from field, to label and to field in one row.
        dateGrid.add( fromLabel );
        fromDate = new DateField2();
        dateGrid.add( fromDate );
        dateGrid.add( toLabel );
        toDate = new DateField2();
        dateGrid.add( toDate );

        Grid optionGrid = new Grid( 3 );
        optionGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        optionGrid.setHeight( new Extent( 99, Extent.PERCENT ) );
        optionGrid.setInsets( new Insets( 0, 0, 5, 0 ) );

        createdBox = new CheckBox();
        createdBox.setSelected( true );
        optionGrid.add( createdBox );
        modifiedBox = new CheckBox();
        modifiedBox.setSelected( true );
        optionGrid.add( modifiedBox );
        lastSavedBox = new CheckBox();
        lastSavedBox.setSelected( true );
        optionGrid.add( lastSavedBox );

        GridLayoutData layoutData = new GridLayoutData();
        // Spanning all four columns puts the three date-kind boxes on their own row below the
        // dates.
        layoutData.setColumnSpan( 4 );
        optionGrid.setLayoutData( layoutData );
        dateGrid.add( optionGrid );
    }

    /**
     * Create the container for the fields checkboxes.
     * @param parent the parent grid
     */
    private void buildElementRow( Grid parent )
    {
        final Grid elementsGrid = new Grid( 4 );
        elementsGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        elementsGrid.setHeight( new Extent( 100, Extent.PERCENT ) );
        elementsGrid.setInsets( new Insets( 5 ) );
        elementsPanel = new ExpandablePanel( "translate", elementsGrid, false, true );
        elementsPanel.setStyleBase( "repositorybrowser.expandableButtonSearch" );
        elementsPanel.setSpacerStyleName( "repositorybrowser.expandableButtonSearchDouble" );
        elementsPanel.setListener( new ExpandablePanel.ExpandableListener()
        {
            @Override
            public void onExpand()
            {
                // Same 80 px grow-and-shrink pairing as the search-in panel.
                RepositorySearchDialog.this.setWindowHeight( Extent.add( RepositorySearchDialog.this.getWindowHeight(), new Extent( 80, Extent.PX ) ) );
            }

            @Override
            public void onCollapse()
            {
                RepositorySearchDialog.this.setWindowHeight( Extent.add( RepositorySearchDialog.this.getWindowHeight(), new Extent( -80, Extent.PX ) ) );
            }
        } );
        parent.add( elementsPanel );
        // These IDs double as "elements" query values; every box starts unselected, so by default
        // there is no element filter.
        blobFieldBox = new CheckBox();
        blobFieldBox.setId( "BlobField" );
        blobFieldBox.setSelected( false );
        elementsGrid.add( blobFieldBox );
        boxElementBox = new CheckBox();
        boxElementBox.setId( "Box" );
        boxElementBox.setSelected( false );
        elementsGrid.add( boxElementBox );
        crosstabBox = new CheckBox();
        crosstabBox.setId( "Crosstab" );
        crosstabBox.setSelected( false );
        elementsGrid.add( crosstabBox );
        diagramBox = new CheckBox();
        diagramBox.setId( "Diagram" );
        diagramBox.setSelected( false );
        elementsGrid.add( diagramBox );
        javaBeanBox = new CheckBox();
        javaBeanBox.setId( "JavaBean" );
        javaBeanBox.setSelected( false );
        elementsGrid.add( javaBeanBox );
        lineBox = new CheckBox();
        lineBox.setId( "Line" );
        lineBox.setSelected( false );
        elementsGrid.add( lineBox );
        paragraphBox = new CheckBox();
        paragraphBox.setId( "Paragraph" );
        paragraphBox.setSelected( false );
        elementsGrid.add( paragraphBox );
        pictureBox = new CheckBox();
        pictureBox.setId( "Picture" );
        pictureBox.setSelected( false );
        elementsGrid.add( pictureBox );
        subreportBox = new CheckBox();
        subreportBox.setId( "Subreport" );
        subreportBox.setSelected( false );
        elementsGrid.add( subreportBox );
        textBox = new CheckBox();
        textBox.setId( "Text" );
        textBox.setSelected( false );
        elementsGrid.add( textBox );
    }

    @Override
    protected Extent getPaneHeight()
    {
        // Base size of the dialog pane; the panel listeners add or remove window height as panels
        // open and close.
        return new Extent( 260, Extent.PX );
    }

    @Override
    protected Extent getPaneWidth()
    {
        return new Extent( 600, Extent.PX );
    }

}
