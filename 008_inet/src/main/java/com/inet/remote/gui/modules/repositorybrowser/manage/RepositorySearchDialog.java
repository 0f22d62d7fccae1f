/*
 * Builds a repository search form and turns the user's input into a SearchQuery, and can refill
 * the form from the last query it produced. The constructor relies on the superclass having run
 * buildContent, which creates every field it then labels. getValue puts the search text on the
 * root query under each selected text field, then adds subqueries for the date range, for each
 * selected element type and for the current folder. It stores the result in the application
 * context under "repositorysearch". The next dialog's constructor reads that property back and
 * passes it to restoreSearch, which flattens the query tree and reselects the matching controls.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.echo2.DatePickerField;
import com.inet.remote.gui.echo2.ExpandableGrid;
import com.inet.remote.gui.echo2.ExpandableGrid.ExpandableListener;
import com.inet.remote.gui.i18n.MessageBundle;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryModel;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchQuery;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchRepository;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.RepositoryFolder;

import echopointng.LabelEx;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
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
 * Subclass of EditDialog, that creates the search dialog for the
 * repository.
 * 
 */
public class RepositorySearchDialog
    extends EditDialog
{
    private LabelEx titleLabel;

    /**
     * Single input whose text is applied to every selected text-field checkbox; pressing enter in
     * it triggers the dialog's OK listener.
     */
    private TextField searchField;

    private CheckBox authorBox;

    private CheckBox commentBox;

    private CheckBox keywordsBox;

    private CheckBox filenameBox;

    private CheckBox subjectBox;

    private CheckBox tagsBox;

    private CheckBox textBox;

    private CheckBox titleBox;

    /**
     * The three date checkboxes choose which date fields receive the range built from fromDate and
     * toDate; each starts selected.
     */
    private CheckBox createdBox;

    private CheckBox modifiedBox;

    private CheckBox lastSavedBox;

    /**
     * End of the date range; getValue extends it to cover the whole chosen day.
     */
    private DatePickerField toDate;

    private DatePickerField fromDate;

    /**
     * Element-type checkboxes whose component id, not their label, is the value stored under the
     * "elements" field and matched again in restoreSearch.
     */
    private CheckBox blobFieldBox;

    private CheckBox boxBox;

    private CheckBox crosstabBox;

    private CheckBox diagramBox;

    private CheckBox javaBeanBox;

    private CheckBox lineBox;

    private CheckBox paragraphBox;

    private CheckBox pictureBox;

    private CheckBox subreportBox;

    private CheckBox textFieldBox;

    /**
     * Collapsible sections; each one grows the dialog height when expanded and shrinks it by the
     * same amount when collapsed.
     */
    private ExpandableGrid searchInExpander;

    private ExpandableGrid elementsExpander;

    private ExpandableGrid dateExpander;

    private Label fromLabel;

    private Label toLabel;

    private Label searchForLabel;

    /**
     * Supplies the current folder that getValue turns into a location restriction.
     */
    private final RepositoryModel browser;


    /**
     * Creates the new Dialog with the search fields on it.
     * 
     * @param title the dialog title
     * @param message the title text
     * @param i18n the message bundle for I18N support
     * @param validator the dialog validator
     * @param browser the repositorybrowser for getting the current folder
     */
    public RepositorySearchDialog( String title, String message, MessageBundle i18n, Validator validator,
                                   RepositoryModel browser )
    {
        // Passes null as the initial value; the text comes from searchField instead.
        super( title, message, null, validator );
        this.browser = browser;
        // set the internationalization values
        titleLabel.setText( message );
        // Puts the cursor in the search text so the user can type and press enter at once.
        ApplicationInstance.getActive().setFocusedComponent( searchField );
        authorBox.setText( i18n.getText( "gui.label.author" ) );
        commentBox.setText( i18n.getText( "gui.label.comment" ) );
        keywordsBox.setText( i18n.getText( "gui.label.keywords" ) );
        filenameBox.setText( i18n.getText( "gui.label.filename" ) );
        subjectBox.setText( i18n.getText( "gui.label.subject" ) );
        tagsBox.setText( i18n.getText( "gui.label.tags" ) );
        textBox.setText( i18n.getText( "gui.label.content" ) );
        titleBox.setText( i18n.getText( "gui.label.title" ) );
        createdBox.setText( i18n.getText( "gui.label.created" ) );
        modifiedBox.setText( i18n.getText( "gui.label.modified" ) );
        lastSavedBox.setText( i18n.getText( "gui.label.lastsaved" ) );

        if( searchInExpander != null )
        {
            searchInExpander.setLabel( i18n.getText( "gui.label.searchin" ) );
        }
        if( elementsExpander != null )
        {
            elementsExpander.setLabel( i18n.getText( "gui.label.elements" ) );
        }
        if( dateExpander != null )
        {
            dateExpander.setLabel( i18n.getText( "gui.label.date" ) );
        }

        // I18N of the labels
        fromLabel.setText( i18n.getText( "gui.label.from" ) );
        toLabel.setText( i18n.getText( "gui.label.to" ) );
        searchForLabel.setText( i18n.getText( "gui.label.searchfor" ) );
        // I18N of the name of the Fields
        blobFieldBox.setText( i18n.getText( "gui.label.fields.dbpicture" ) );
        boxBox.setText( i18n.getText( "gui.label.fields.box" ) );
        crosstabBox.setText( i18n.getText( "gui.label.fields.crosstab" ) );
        diagramBox.setText( i18n.getText( "gui.label.fields.diagram" ) );
        javaBeanBox.setText( i18n.getText( "gui.label.fields.javabean" ) );
        lineBox.setText( i18n.getText( "gui.label.fields.line" ) );
        paragraphBox.setText( i18n.getText( "gui.label.fields.paragraph" ) );
        pictureBox.setText( i18n.getText( "gui.label.fields.picture" ) );
        subreportBox.setText( i18n.getText( "gui.label.fields.subreport" ) );
        textFieldBox.setText( i18n.getText( "gui.label.fields.text" ) );

        // Refills the form from the query stored by the last getValue call in this application
        // instance; a missing property or one of another type leaves the defaults from
        // buildContent.
        ApplicationInstance app = ApplicationInstance.getActive();
        Object searchQueryObject = app.getContextProperty( "repositorysearch" );
        if( searchQueryObject instanceof SearchQuery )
        {
            restoreSearch( (SearchQuery)searchQueryObject );
        }
    }


    /**
     * Restores the data in the dialog from a previously created SearchQuery.
     * 
     * @param sQuery The query to restore
     */
    private void restoreSearch( SearchQuery sQuery )
    {
        // flatten the searchQuery
        List sQueryList = flatten( sQuery );
        // Counts text-field keys found in the restored query; restoreSearch compares it with 8,
        // the number of text-field checkboxes.
        int textCount = 0;

        // reset the text field checkboxes
        authorBox.setSelected( false );
        commentBox.setSelected( false );
        keywordsBox.setSelected( false );
        filenameBox.setSelected( false );
        subjectBox.setSelected( false );
        tagsBox.setSelected( false );
        textBox.setSelected( false );
        titleBox.setSelected( false );

        // Becomes true once a restored range has a real from or to bound, as opposed to the open
        // ends that getValue writes.
        boolean dateValuesOnly = false;
        modifiedBox.setSelected( false );
        lastSavedBox.setSelected( false );
        createdBox.setSelected( false );

        boolean fieldsVisible = false;

        for( Iterator sQueryIt = sQueryList.iterator(); sQueryIt.hasNext(); )
        {
            SearchQuery sQueryNext = (SearchQuery)sQueryIt.next();
            Map fieldMap = sQueryNext.getFieldValues();
            for( Iterator fieldMapIt = fieldMap.keySet().iterator(); fieldMapIt.hasNext(); )
            {
                String keyNext = (String)fieldMapIt.next();
                if( "author".equals( keyNext ) )
                {
                    textCount++;
                    // Every text field in a query built by getValue carries the same value, so
                    // setting the search text once per key leaves that shared value.
                    searchField.setText( (String)fieldMap.get( keyNext ) );
                    authorBox.setSelected( true );
                }
                else if( "comment".equals( keyNext ) )
                {
                    textCount++;
                    searchField.setText( (String)fieldMap.get( keyNext ) );
                    commentBox.setSelected( true );
                }
                else if( "keywords".equals( keyNext ) )
                {
                    textCount++;
                    searchField.setText( (String)fieldMap.get( keyNext ) );
                    keywordsBox.setSelected( true );
                }
                else if( "name".equals( keyNext ) )
                {
                    textCount++;
                    searchField.setText( (String)fieldMap.get( keyNext ) );
                    filenameBox.setSelected( true );
                }
                else if( "subject".equals( keyNext ) )
                {
                    textCount++;
                    searchField.setText( (String)fieldMap.get( keyNext ) );
                    subjectBox.setSelected( true );
                }
                else if( "tags".equals( keyNext ) )
                {
                    textCount++;
                    searchField.setText( (String)fieldMap.get( keyNext ) );
                    tagsBox.setSelected( true );
                }
                else if( "text".equals( keyNext ) )
                {
                    textCount++;
                    searchField.setText( (String)fieldMap.get( keyNext ) );
                    textBox.setSelected( true );
                }
                else if( "title".equals( keyNext ) )
                {
                    textCount++;
                    searchField.setText( (String)fieldMap.get( keyNext ) );
                    titleBox.setSelected( true );
                }
                else if( "lastmodified".equals( keyNext ) )
                {
                    String text = (String)fieldMap.get( keyNext );
                    // Parses the "[start TO stop]" string written by getValue; the substring
                    // strips the brackets and the split yields the two millisecond values. For
                    // example "[0 TO 9223372036854775807]" gives start 0 and stop Long.MAX_VALUE,
                    // which means neither date was set.
                    String[] dateValues = text.substring( 1, text.length() - 1 ).split( " TO " );
                    long startDate = Long.parseLong( dateValues[0] );
                    long stopDate = Long.parseLong( dateValues[1] );

                    // getValue writes 0 when no from date was chosen, so only a positive start
                    // restores the picker.
                    if( startDate > 0 )
                    {
                        fromDate.setDate( new Date( startDate ) );
                        dateValuesOnly = true;
                    }
                    // Long.MAX_VALUE marks a missing to date, so only a smaller stop restores the
                    // picker.
                    if( stopDate < Long.MAX_VALUE )
                    {
                        // The stored stop date includes the extra day minus one second added in
                        // getValue, so that amount is taken off again for the picker.
                        toDate.setDate( new Date( stopDate - ( 1000 * 60 * 60 * 24 - 1000 ) ) );
                        dateValuesOnly = true;
                    }

                    modifiedBox.setSelected( true );
                }
                else if( "lastsaved".equals( keyNext ) )
                {
                    // Same range parsing as for "lastmodified"; the three date fields share one
                    // pair of pickers and carry the same range.
                    String text = (String)fieldMap.get( keyNext );
                    String[] dateValues = text.substring( 1, text.length() - 1 ).split( " TO " );
                    long startDate = Long.parseLong( dateValues[0] );
                    long stopDate = Long.parseLong( dateValues[1] );

                    if( startDate > 0 )
                    {
                        fromDate.setDate( new Date( startDate ) );
                        dateValuesOnly = true;
                    }
                    if( stopDate < Long.MAX_VALUE )
                    {
                        // Takes off the 86399000 ms that getValue added, so a stored stop of T +
                        // 86399000 restores the picker to T.
                        toDate.setDate( new Date( stopDate - ( 1000 * 60 * 60 * 24 - 1000 ) ) );
                        dateValuesOnly = true;
                    }

                    lastSavedBox.setSelected( true );
                }
                else if( "created".equals( keyNext ) )
                {
                    // Same range parsing as for the other two date fields.
                    String text = (String)fieldMap.get( keyNext );
                    String[] dateValues = text.substring( 1, text.length() - 1 ).split( " TO " );
                    long startDate = Long.parseLong( dateValues[0] );
                    long stopDate = Long.parseLong( dateValues[1] );
                    if( startDate > 0 )
                    {
                        fromDate.setDate( new Date( startDate ) );
                        dateValuesOnly = true;
                    }
                    if( stopDate < Long.MAX_VALUE )
                    {
                        toDate.setDate( new Date( stopDate - ( 1000 * 60 * 60 * 24 - 1000 ) ) );
                        dateValuesOnly = true;
                    }

                    createdBox.setSelected( true );
                }
                else if( "elements".equals( keyNext ) )
                {
                    // The stored value is a checkbox id such as "Crosstab" set in
                    // buildElementFields; a value matching no checkbox is ignored.
                    String text = (String)fieldMap.get( keyNext );
                    if( blobFieldBox.getId().equals( text ) )
                    {
                        blobFieldBox.setSelected( true );
                        fieldsVisible = true;
                    }
                    else if( boxBox.getId().equals( text ) )
                    {
                        boxBox.setSelected( true );
                        fieldsVisible = true;
                    }
                    else if( crosstabBox.getId().equals( text ) )
                    {
                        crosstabBox.setSelected( true );
                        fieldsVisible = true;
                    }
                    else if( diagramBox.getId().equals( text ) )
                    {
                        diagramBox.setSelected( true );
                        fieldsVisible = true;
                    }
                    else if( javaBeanBox.getId().equals( text ) )
                    {
                        javaBeanBox.setSelected( true );
                        fieldsVisible = true;
                    }
                    else if( lineBox.getId().equals( text ) )
                    {
                        lineBox.setSelected( true );
                        fieldsVisible = true;
                    }
                    else if( paragraphBox.getId().equals( text ) )
                    {
                        paragraphBox.setSelected( true );
                        fieldsVisible = true;
                    }
                    else if( pictureBox.getId().equals( text ) )
                    {
                        pictureBox.setSelected( true );
                        fieldsVisible = true;
                    }
                    else if( subreportBox.getId().equals( text ) )
                    {
                        subreportBox.setSelected( true );
                        fieldsVisible = true;
                    }
                    else if( textFieldBox.getId().equals( text ) )
                    {
                        textFieldBox.setSelected( true );
                        fieldsVisible = true;
                    }
                }
            }
        }
        // Fewer than eight text keys means the user narrowed the searched fields, so the section
        // is opened to show which ones are selected.
        if( ( searchInExpander.isExpanded() == false ) && textCount < 8 )
        {
            searchInExpander.setExpanded( true );
        }

        // The date section is opened only when it is collapsed and a real bound was restored. The
        // else branch runs whenever the section is already expanded or no bound was restored, and
        // then selects all three date checkboxes again.
        if( ( dateExpander.isExpanded() == false ) && dateValuesOnly )
        {
            dateExpander.setExpanded( true );
        }
        else
        {
            // otherwise select all date checkboxes
            modifiedBox.setSelected( true );
            lastSavedBox.setSelected( true );
            createdBox.setSelected( true );
        }
        // Opens the element section when at least one element checkbox was restored.
        if( ( elementsExpander.isExpanded() == false ) && fieldsVisible )
        {
            elementsExpander.setExpanded( true );
        }
    }


    /**
     * Flattens the query and all of its sub queries into one list.
     * 
     * @param sQuery the query to flatten, may be null
     * @return the query followed by all of its sub queries
     */
    private List flatten( SearchQuery sQuery )
    {
        // Depth-first, pre-order: the query comes before its subqueries, and each subquery before
        // its own children.
        List ret = new ArrayList();

        if( sQuery != null )
        {
            ret.add( sQuery );
            // Assumes getSubQueries returns a list, possibly empty, for every query in the tree.
            List subQuery = sQuery.getSubQueries();
            for( Iterator searchQueryIt = subQuery.iterator(); searchQueryIt.hasNext(); )
            {
                SearchQuery nextSearchQuery = (SearchQuery)searchQueryIt.next();
                ret.addAll( flatten( nextSearchQuery ) );
            }
        }
        return ret;
    }


    /**
     * Creates the SearchQuery from the input of the user in the dialog.
     */
    @Override
    protected Object getValue()
    {
        // The trimmed text is what gets wildcard handling; surrounding blanks never reach the
        // query.
        String value = searchField.getText().trim();
        SearchQuery searchQuery = new SearchQuery();
        // if no value is entered, search for everything
        if( value.length() == 0 )
        {
            // A lone "*" matches every document, so an empty box still yields a result set
            // filtered only by the other criteria.
            value = "*";
        }
        else if( !( value.startsWith( "\"" ) && value.endsWith( "\"" ) ) )
        {
            // wraps every unquoted word in wildcards
            String[] parts = value.split( " " );
            StringBuilder sb = new StringBuilder();
            for( int i = 0; i < parts.length; i++ )
            {
                String part = parts[i];
                if( part.length() > 0 )
                {
                    // A word that is quoted, or that already starts or ends with "*", keeps its
                    // form. For example the input foo "bar" *baz becomes *foo* "bar" *baz.
                    if( ( !( part.startsWith( "\"" ) && part.endsWith( "\"" ) ) ) && !part.startsWith( "*" )
                        && !part.endsWith( "*" ) )
                    {
                        part = "*" + part + "*";
                    }
                    if( sb.length() > 0 )
                    {
                        sb.append( " " );
                    }
                    sb.append( part );
                }
            }
            value = sb.toString();
        }
        // Each selected text checkbox adds the same value under its own field name; with none
        // selected the root query gets no text fields.
        if( authorBox.isSelected() )
        {
            searchQuery.addField( "author", value );
        }
        if( commentBox.isSelected() )
        {
            searchQuery.addField( "comment", value );
        }
        if( keywordsBox.isSelected() )
        {
            searchQuery.addField( "keywords", value );
        }
        if( filenameBox.isSelected() )
        {
            searchQuery.addField( "name", value );
        }
        if( subjectBox.isSelected() )
        {
            searchQuery.addField( "subject", value );
        }
        if( tagsBox.isSelected() )
        {
            searchQuery.addField( "tags", value );
        }
        if( textBox.isSelected() )
        {
            searchQuery.addField( "text", value );
        }
        if( titleBox.isSelected() )
        {
            searchQuery.addField( "title", value );
        }
        Date fromDateDate = fromDate.getDate();
        Date toDateDate = toDate.getDate();
        // The date subquery is built only when at least one picker holds a date.
        if( fromDateDate != null || toDateDate != null )
        {
            // A missing from date becomes 0, the open lower bound that restoreSearch recognises.
            long startDate = fromDateDate != null ? fromDateDate.getTime() : 0;
            // the end date includes the whole day
            long stopDate = toDateDate != null ? toDateDate.getTime() + 1000 * 60 * 60 * 24 - 1000 : Long.MAX_VALUE;
            // Range syntax "[start TO stop]" with millisecond values, the exact form restoreSearch
            // parses back.
            String dateString = "[" + String.valueOf( startDate ) + " TO " + String.valueOf( stopDate ) + "]";
            SearchQuery dateQuery = new SearchQuery();
            if( modifiedBox.isSelected() )
            {
                dateQuery.addField( "lastmodified", dateString );
            }
            if( lastSavedBox.isSelected() )
            {
                dateQuery.addField( "lastsaved", dateString );
            }
            if( createdBox.isSelected() )
            {
                dateQuery.addField( "created", dateString );
            }
            // The date subquery is added whether or not any date checkbox is selected.
            searchQuery.addSubQuery( dateQuery );
        }

        // Each selected element type becomes its own subquery rather than a field on the root
        // query.
        addElementFilter( searchQuery, blobFieldBox );
        addElementFilter( searchQuery, boxBox );
        addElementFilter( searchQuery, crosstabBox );
        addElementFilter( searchQuery, diagramBox );
        addElementFilter( searchQuery, javaBeanBox );
        addElementFilter( searchQuery, lineBox );
        addElementFilter( searchQuery, paragraphBox );
        addElementFilter( searchQuery, pictureBox );
        addElementFilter( searchQuery, subreportBox );
        addElementFilter( searchQuery, textFieldBox );

        // A SearchRepository is unwrapped to its base repository, so a search run from a result
        // list is restricted by the folder it searched, not by the result view.
        RepositoryFolder currentRepositoryFolder = browser.getCurrentFolder();
        if( currentRepositoryFolder instanceof SearchRepository )
        {
            currentRepositoryFolder = ( (SearchRepository)currentRepositoryFolder ).getBaseRepository();
        }
        if( currentRepositoryFolder != null )
        {
            SearchQuery locationQuery = new SearchQuery();
            // Path of the current folder relative to its repository root; at the root it is empty
            // and no location filter is added.
            String repositoryRelativPath =
                PathUtils.relativePath( currentRepositoryFolder.getRepository().getRootUri(),
                                        currentRepositoryFolder.getUri() );
            if( repositoryRelativPath.length() > 0 )
            {
                // whitespace needs to be escaped
                locationQuery.addField( "location", QueryParser.escape( repositoryRelativPath + "/" ).replace( " ",
                                                                                                                "\\ " )
                                                    + "*" );
                searchQuery.addSubQuery( locationQuery );
            }
        }

        ApplicationInstance app = ApplicationInstance.getActive();
        // Saved so the next search dialog can restore this query through the constructor.
        app.setContextProperty( "repositorysearch", searchQuery );
        return searchQuery;
    }


    /**
     * adds the element filter to the SearchQuery
     * 
     * @param searchQuery the searchquery to extend
     * @param checkbox the checkbox to add as an element filter
     */
    private void addElementFilter( SearchQuery searchQuery, CheckBox checkbox )
    {
        // Unselected checkboxes add nothing, so with none selected the element types do not
        // restrict the search.
        if( checkbox.isSelected() )
        {
            SearchQuery subQuery = new SearchQuery();
            subQuery.addField( "elements", checkbox.getId() );
            searchQuery.addSubQuery( subQuery );
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildContent( ContentPane contentPane )
    {
        // One-column outer grid holding, top to bottom, the title, the text row, the date section
        // and the element section.
        Grid grid0 = new Grid( 1 );
        grid0.setWidth( new Extent( 99, Extent.PERCENT ) );
        grid0.setInsets( new Insets( 5 ) );
        GridLayoutData GLD0 = new GridLayoutData();
        GLD0.setAlignment( Alignment.ALIGN_TOP );
        titleLabel = new LabelEx();
        grid0.add( titleLabel );
        Grid grid = new Grid( 2 );
        // Aligns the text grid to the top of its cell.
        grid.setLayoutData( GLD0 );
        grid.setInsets( new Insets( 0, 0, 5, 0 ) );
        grid.setWidth( new Extent( 99, Extent.PERCENT ) );
        // The first column holds the "search for" label and the empty cell under it; the second
        // holds the search text and the field-choice section.
        grid.setColumnWidth( 0, new Extent( 15, Extent.PERCENT ) );
        buildTextFields( grid );
        grid0.add( grid );
        buildDateFields( grid0 );
        buildElementFields( grid0 );
        contentPane.add( grid0 );
    }


    /**
     * Build the date fields
     * 
     * @param grid0 the grid to add the date fields to
     */
    private void buildDateFields( Grid grid0 )
    {
        // creates the grid that is shown when expand is clicked
        Grid grid2 = new Grid( 4 );
        grid2.setWidth( new Extent( 99, Extent.PERCENT ) );
        grid2.setHeight( new Extent( 99, Extent.PERCENT ) );
        grid2.setInsets( new Insets( 5 ) );
        // Date section content: a four-column grid with from label, from picker, to label, to
        // picker, and a full-width row of date checkboxes below.
        dateExpander = new ExpandableGrid( "translate", grid2, false, true );
        dateExpander.setStyleBase( "repositorybrowser.expandableButtonSearch" );
        dateExpander.setSpacerStyle( "repositorybrowser.expandableButtonSearchDouble" );
        dateExpander.setListener( new ExpandableListener()
        {
            @Override
            public void onExpand()
            {
                // Expanding adds 60 px to the dialog height so the shown content fits; collapsing
                // removes the same 60 px.
                Extent height = getHeight();
                setHeight( Extent.add( height, new Extent( 60, Extent.PX ) ) );
            }


            @Override
            public void onCollapse()
            {
                Extent height = getHeight();
                setHeight( Extent.add( height, new Extent( -60, Extent.PX ) ) );
            }
        } );
        grid0.add( dateExpander );

        fromLabel = new Label();
        toLabel = new Label();
        grid2.add( fromLabel );
        fromDate = new DatePickerField();
        grid2.add( fromDate );
        grid2.add( toLabel );
        toDate = new DatePickerField();
        grid2.add( toDate );
        Grid grid21 = new Grid( 3 );
        grid21.setWidth( new Extent( 99, Extent.PERCENT ) );
        grid21.setHeight( new Extent( 99, Extent.PERCENT ) );
        grid21.setInsets( new Insets( 0, 0, 5, 0 ) );
        createdBox = new CheckBox();
        // All three date fields are selected by default, so a range applies to created, modified
        // and last saved unless the user narrows it.
        createdBox.setSelected( true );
        grid21.add( createdBox );
        modifiedBox = new CheckBox();
        modifiedBox.setSelected( true );
        grid21.add( modifiedBox );
        lastSavedBox = new CheckBox();
        lastSavedBox.setSelected( true );
        grid21.add( lastSavedBox );
        GridLayoutData dateLayout = new GridLayoutData();
        // The checkbox row spans all four columns of the date grid.
        dateLayout.setColumnSpan( 4 );
        grid21.setLayoutData( dateLayout );
        grid2.add( grid21 );
    }


    /**
     * Build the element Fields
     * 
     * @param grid0 the grid to add the element fields to
     */
    private void buildElementFields( Grid grid0 )
    {
        Grid grid1 = new Grid( 4 );
        grid1.setWidth( new Extent( 99, Extent.PERCENT ) );
        grid1.setHeight( new Extent( 100, Extent.PERCENT ) );
        grid1.setInsets( new Insets( 5 ) );

        // Element section: a four-column grid of element-type checkboxes, all unselected by
        // default.
        elementsExpander = new ExpandableGrid( "translate", grid1, false, true );
        elementsExpander.setStyleBase( "repositorybrowser.expandableButtonSearch" );
        elementsExpander.setSpacerStyle( "repositorybrowser.expandableButtonSearchDouble" );
        elementsExpander.setListener( new ExpandableListener()
        {
            @Override
            public void onExpand()
            {
                // Expanding adds 80 px to the dialog height; collapsing removes the same 80 px.
                Extent height = getHeight();
                setHeight( Extent.add( height, new Extent( 80, Extent.PX ) ) );
            }


            @Override
            public void onCollapse()
            {
                Extent height = getHeight();
                setHeight( Extent.add( height, new Extent( -80, Extent.PX ) ) );
            }
        } );
        grid0.add( elementsExpander );
        blobFieldBox = new CheckBox();
        // Each id doubles as the query value written by addElementFilter and matched in
        // restoreSearch, so changing an id changes what is searched for.
        blobFieldBox.setId( "BlobField" );
        blobFieldBox.setSelected( false );
        grid1.add( blobFieldBox );
        boxBox = new CheckBox();
        boxBox.setId( "Box" );
        boxBox.setSelected( false );
        grid1.add( boxBox );
        crosstabBox = new CheckBox();
        crosstabBox.setId( "Crosstab" );
        crosstabBox.setSelected( false );
        grid1.add( crosstabBox );
        diagramBox = new CheckBox();
        diagramBox.setId( "Diagram" );
        diagramBox.setSelected( false );
        grid1.add( diagramBox );
        javaBeanBox = new CheckBox();
        javaBeanBox.setId( "JavaBean" );
        javaBeanBox.setSelected( false );
        grid1.add( javaBeanBox );
        lineBox = new CheckBox();
        lineBox.setId( "Line" );
        lineBox.setSelected( false );
        grid1.add( lineBox );
        paragraphBox = new CheckBox();
        paragraphBox.setId( "Paragraph" );
        paragraphBox.setSelected( false );
        grid1.add( paragraphBox );
        pictureBox = new CheckBox();
        pictureBox.setId( "Picture" );
        pictureBox.setSelected( false );
        grid1.add( pictureBox );
        subreportBox = new CheckBox();
        subreportBox.setId( "Subreport" );
        subreportBox.setSelected( false );
        grid1.add( subreportBox );
        textFieldBox = new CheckBox();
        textFieldBox.setId( "Text" );
        textFieldBox.setSelected( false );
        grid1.add( textFieldBox );
    }


    /**
     * Builds the Text entry fields
     * 
     * @param grid the grid to add the text entry fields to
     */
    private void buildTextFields( Grid grid )
    {
        searchForLabel = new Label();
        searchForLabel.setLineWrap( false );
        grid.add( searchForLabel );
        searchField = new TextField();
        // The OK listener lets enter in the search text submit the dialog, which in turn calls
        // getValue.
        searchField.addActionListener( getOkListener() );
        searchField.setWidth( new Extent( 100, Extent.PERCENT ) );
        grid.add( searchField );
        // Fills the first column so the field-choice section lands in the second column, under the
        // search text.
        grid.add( new Label() ); // empty cell
        Grid grid2 = new Grid( 3 );
        grid2.setWidth( new Extent( 99, Extent.PERCENT ) );
        grid2.setHeight( new Extent( 99, Extent.PERCENT ) );
        grid2.setInsets( new Insets( 5 ) );
        // Field-choice section holding the eight text-field checkboxes in three columns.
        searchInExpander = new ExpandableGrid( "translate", grid2, false );
        searchInExpander.setStyleBase( "repositorybrowser.expandableButtonSearch" );
        searchInExpander.setListener( new ExpandableListener()
        {
            @Override
            public void onExpand()
            {
                // Expanding adds 80 px to the dialog height; collapsing removes the same 80 px.
                Extent height = getHeight();
                setHeight( Extent.add( height, new Extent( 80, Extent.PX ) ) );
            }


            @Override
            public void onCollapse()
            {
                Extent height = getHeight();
                setHeight( Extent.add( height, new Extent( -80, Extent.PX ) ) );
            }
        } );
        grid.add( searchInExpander );
        authorBox = new CheckBox();
        // All eight text fields start selected, so a plain search covers every text field;
        // restoreSearch opens this section when fewer are selected.
        authorBox.setSelected( true );
        grid2.add( authorBox );
        commentBox = new CheckBox();
        commentBox.setSelected( true );
        grid2.add( commentBox );
        keywordsBox = new CheckBox();
        keywordsBox.setSelected( true );
        grid2.add( keywordsBox );
        filenameBox = new CheckBox();
        filenameBox.setSelected( true );
        grid2.add( filenameBox );
        subjectBox = new CheckBox();
        subjectBox.setSelected( true );
        grid2.add( subjectBox );
        tagsBox = new CheckBox();
        tagsBox.setSelected( true );
        grid2.add( tagsBox );
        textBox = new CheckBox();
        textBox.setSelected( true );
        grid2.add( textBox );
        titleBox = new CheckBox();
        titleBox.setSelected( true );
        grid2.add( titleBox );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Extent getDefaultHeight()
    {
        // Height with every section collapsed; the expander listeners add to or take from this
        // value.
        return new Extent( 260, Extent.PX );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected Extent getDefaultWidth()
    {
        // Fixed width shared by all sections of the form.
        return new Extent( 600, Extent.PX );
    }
}
