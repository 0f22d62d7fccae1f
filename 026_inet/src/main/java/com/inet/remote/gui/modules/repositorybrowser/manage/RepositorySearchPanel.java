/*
 * Builds the repository browser's search form and turns what the user enters into a tree of
 * SearchCriteria. buildContent creates every widget: a header, the search text, eight search-in
 * boxes, a date range with three date-type boxes, and nine element-type boxes. The constructor
 * reads those widgets as soon as super returns, labels them from Msg and restores the last search.
 * getSearchCriteria splits the text into tokens, attaches field, date, element and path criteria
 * through addTextCriteria and addElementCriteria, and saves the tree under the "repositorysearch"
 * context property. applySearch later reads that tree back, flattens it with collectCriteria and
 * re-selects the matching boxes.
 */
package com.inet.remote.gui.modules.repositorybrowser.manage;

import com.inet.remote.gui.echo2.DateTextField;
import com.inet.remote.gui.echo2.ExpandableGrid;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.repositorybrowser.RepositoryBrowserModel;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchCriteria;
import com.inet.remote.gui.modules.repositorybrowser.search.SearchElementHolder;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.RepositorySearchEngine;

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

/**
 * The search panel
 */
public class RepositorySearchPanel extends ManageBasePanel
{

    /**
     * Created in buildContent; the constructor sets its text to the panel title.
     */
    private LabelEx header;

    /**
     * Free-text input whose trimmed content becomes the search text and, after splitting, the
     * per-token criteria.
     */
    private TextField searchField;

    /**
     * The first eight boxes choose which text fields each token is matched against. createdCheck,
     * lastModifiedCheck and lastSavedCheck choose which date fields the from/to range applies to.
     */
    private CheckBox authorCheck, commentsCheck, keywordsCheck, filenameCheck, subjectCheck, tagsCheck, textCheck,
                    titleCheck, createdCheck, lastModifiedCheck, lastSavedCheck;

    /**
     * Bounds of the date range. Either one may be left empty; addTextCriteria then uses 0 or
     * Long.MAX_VALUE as the open end.
     */
    private DateTextField toDate, fromDate;

    /**
     * Element-type boxes. Each box's component id, set in buildElementFields, is both the value
     * written under ELEMENTS and the value applySearch matches when it restores a search.
     */
    private CheckBox blobFieldCheck, boxCheck, crosstabCheck, diagramCheck, javaBeanCheck, lineCheck, pictureCheck,
                    subreportCheck, textElementCheck;

    /**
     * Collapsible section holding the eight search-in boxes. Opening or closing it grows or
     * shrinks the panel by 80 px.
     */
    private ExpandableGrid searchInGrid;

    /**
     * Collapsible section holding the element-type boxes, also resized by 80 px per toggle.
     */
    private ExpandableGrid elementsGrid;

    /**
     * Collapsible section holding the date range and the date-type boxes, resized by 60 px per
     * toggle.
     */
    private ExpandableGrid dateGrid;

    private Label searchForLabel;

    private Label fromLabel;

    private Label toLabel;

    /**
     * Supplies the currently selected repository element, whose relative path restricts the search
     * to that folder.
     */
    private final RepositoryBrowserModel source;

    public RepositorySearchPanel( String id,
                                  String titlestr,
                                  Msg msgObj,
                                  SearchPanelContext context,
                                  RepositoryBrowserModel source )
    {
        // Every widget field is read right after this call without being assigned here, so the
        // panel depends on buildContent having created them while the superclass was constructed.
        // The fields have no initializers, which keeps those values from being reset once super
        // returns.
        super( id, titlestr, null, context );
        this.source = source;
        header.setText( titlestr );
        // put the focus on the search field
        ApplicationInstance.getActive().setFocusedComponent( searchField );
        // Labels are set here rather than in the build methods because the message object only
        // becomes available in this constructor.
        authorCheck.setText( msgObj.getMsg( "gui.label.author" ) );
        commentsCheck.setText( msgObj.getMsg( "gui.label.comment" ) );
        keywordsCheck.setText( msgObj.getMsg( "gui.label.keywords" ) );
        filenameCheck.setText( msgObj.getMsg( "gui.label.filename" ) );
        subjectCheck.setText( msgObj.getMsg( "gui.label.subject" ) );
        tagsCheck.setText( msgObj.getMsg( "gui.label.tags" ) );
        textCheck.setText( msgObj.getMsg( "gui.label.content" ) );
        titleCheck.setText( msgObj.getMsg( "gui.label.title" ) );
        createdCheck.setText( msgObj.getMsg( "gui.label.created" ) );
        lastModifiedCheck.setText( msgObj.getMsg( "gui.label.modified" ) );
        lastSavedCheck.setText( msgObj.getMsg( "gui.label.lastsaved" ) );
        // The three collapsible sections are only given titles when they exist. applySearch,
        // however, uses them without such checks.
        if( searchInGrid != null )
        {
            searchInGrid.setTitle( msgObj.getMsg( "gui.label.searchin" ) );
        }
        if( elementsGrid != null )
        {
            elementsGrid.setTitle( msgObj.getMsg( "gui.label.elements" ) );
        }
        if( dateGrid != null )
        {
            dateGrid.setTitle( msgObj.getMsg( "gui.label.date" ) );
        }
        fromLabel.setText( msgObj.getMsg( "gui.label.from" ) );
        toLabel.setText( msgObj.getMsg( "gui.label.to" ) );
        searchForLabel.setText( msgObj.getMsg( "gui.label.searchfor" ) );
        blobFieldCheck.setText( msgObj.getMsg( "gui.label.fields.dbpicture" ) );
        boxCheck.setText( msgObj.getMsg( "gui.label.fields.box" ) );
        crosstabCheck.setText( msgObj.getMsg( "gui.label.fields.crosstab" ) );
        diagramCheck.setText( msgObj.getMsg( "gui.label.fields.diagram" ) );
        javaBeanCheck.setText( msgObj.getMsg( "gui.label.fields.javabean" ) );
        lineCheck.setText( msgObj.getMsg( "gui.label.fields.line" ) );
        pictureCheck.setText( msgObj.getMsg( "gui.label.fields.picture" ) );
        subreportCheck.setText( msgObj.getMsg( "gui.label.fields.subreport" ) );
        textElementCheck.setText( msgObj.getMsg( "gui.label.fields.text" ) );
        // check if we can recall the last search
        Object obj = ApplicationInstance.getActive().getContextProperty( "repositorysearch" );
        // A missing property or one of another type leaves the defaults from the build methods in
        // place: all text and date-type boxes selected, all element boxes cleared.
        if( obj instanceof SearchCriteria )
        {
            applySearch( (SearchCriteria)obj );
        }
    }

    /**
     * recalls the last search
     */
    private void applySearch( SearchCriteria criteria )
    {
        // Flattens the saved tree so that criteria stored on child nodes, such as per-token, date,
        // element or path children, are all inspected in one loop.
        List<SearchCriteria> childs = collectCriteria( criteria );
        searchField.setText( criteria.getSearchText() );
        // Adds one for each text-field key found on any node. It is later compared with 8, the
        // number of search-in boxes, to decide whether to open that section.
        int count = 0;
        // All text and date-type boxes are cleared first so that only the keys present in the
        // saved tree end up selected. Element boxes are not cleared because buildContent already
        // creates them unselected.
        authorCheck.setSelected( false );
        commentsCheck.setSelected( false );
        keywordsCheck.setSelected( false );
        filenameCheck.setSelected( false );
        subjectCheck.setSelected( false );
        tagsCheck.setSelected( false );
        textCheck.setSelected( false );
        titleCheck.setSelected( false );
        // Set only when a saved range has a real bound, i.e. a from value above 0 or a to value
        // below Long.MAX_VALUE.
        boolean dateCriteria = false;
        lastModifiedCheck.setSelected( false );
        lastSavedCheck.setSelected( false );
        createdCheck.setSelected( false );
        // Set when any ELEMENTS value matches one of the element box ids, so that the elements
        // section can be opened.
        boolean elementsCriteria = false;
        for( SearchCriteria child : childs )
        {
            Map<String, String> crits = child.getCriteria();
            // Keys are the SearchField enum names written by addTextCriteria and
            // addElementCriteria, so each key maps back to exactly one box.
            for( String key : crits.keySet() )
            {
                if( RepositorySearchEngine.SearchField.AUTHOR.name().equals( key ) )
                {
                    count++;
                    authorCheck.setSelected( true );
                }
                else if( RepositorySearchEngine.SearchField.COMMENTS.name().equals( key ) )
                {
                    count++;
                    commentsCheck.setSelected( true );
                }
                else if( RepositorySearchEngine.SearchField.KEYWORDS.name().equals( key ) )
                {
                    count++;
                    keywordsCheck.setSelected( true );
                }
                else if( RepositorySearchEngine.SearchField.NAME.name().equals( key ) )
                {
                    count++;
                    filenameCheck.setSelected( true );
                }
                else if( RepositorySearchEngine.SearchField.SUBJECT.name().equals( key ) )
                {
                    count++;
                    subjectCheck.setSelected( true );
                }
                else if( RepositorySearchEngine.SearchField.TAGS.name().equals( key ) )
                {
                    count++;
                    tagsCheck.setSelected( true );
                }
                else if( RepositorySearchEngine.SearchField.TEXT.name().equals( key ) )
                {
                    count++;
                    textCheck.setSelected( true );
                }
                else if( RepositorySearchEngine.SearchField.TITLE.name().equals( key ) )
                {
                    count++;
                    titleCheck.setSelected( true );
                }
                else if( RepositorySearchEngine.SearchField.LASTMODIFIED.name().equals( key ) )
                {
                    // Reverses the format built in addTextCriteria. For example, "[0 TO
                    // 1700086399000]" loses its brackets, is split on " TO " into "0" and
                    // "1700086399000", and only the to date is restored because the from value 0
                    // means no lower bound.
                    String value = crits.get( key );
                    value = value.substring( 1, value.length() - 1 );
                    String[] dates = value.split( " TO " );
                    long fromDateMSecs = Long.parseLong( dates[0] );
                    long toDateMSecs = Long.parseLong( dates[1] );
                    // 0 and Long.MAX_VALUE are the open-end markers written when a date field was
                    // empty, so those values leave the matching date field untouched.
                    if( fromDateMSecs > 0 )
                    {
                        fromDate.setDate( new Date( fromDateMSecs ) );
                        dateCriteria = true;
                    }
                    if( toDateMSecs < Long.MAX_VALUE )
                    {
                        toDate.setDate( new Date( toDateMSecs ) );
                        dateCriteria = true;
                    }
                    lastModifiedCheck.setSelected( true );
                }
                else if( RepositorySearchEngine.SearchField.LASTSAVED.name().equals( key ) )
                {
                    // Same parsing as for LASTMODIFIED; all three date keys share one from/to pair
                    // of fields, so the last key processed decides the shown dates.
                    String value = crits.get( key );
                    value = value.substring( 1, value.length() - 1 );
                    String[] dates = value.split( " TO " );
                    long fromDateMSecs = Long.parseLong( dates[0] );
                    long toDateMSecs = Long.parseLong( dates[1] );
                    if( fromDateMSecs > 0 )
                    {
                        fromDate.setDate( new Date( fromDateMSecs ) );
                        dateCriteria = true;
                    }
                    if( toDateMSecs < Long.MAX_VALUE )
                    {
                        toDate.setDate( new Date( toDateMSecs ) );
                        dateCriteria = true;
                    }
                    lastSavedCheck.setSelected( true );
                }
                else if( RepositorySearchEngine.SearchField.CREATED.name().equals( key ) )
                {
                    // Same range parsing as the two date keys above, here re-selecting the created
                    // box.
                    String value = crits.get( key );
                    value = value.substring( 1, value.length() - 1 );
                    String[] dates = value.split( " TO " );
                    long fromDateMSecs = Long.parseLong( dates[0] );
                    long toDateMSecs = Long.parseLong( dates[1] );
                    if( fromDateMSecs > 0 )
                    {
                        fromDate.setDate( new Date( fromDateMSecs ) );
                        dateCriteria = true;
                    }
                    if( toDateMSecs < Long.MAX_VALUE )
                    {
                        toDate.setDate( new Date( toDateMSecs ) );
                        dateCriteria = true;
                    }
                    createdCheck.setSelected( true );
                }
                else if( RepositorySearchEngine.SearchField.ELEMENTS.name().equals( key ) )
                {
                    // The value is compared with each element box id, for example "Box" or
                    // "Subreport", and only the first match is selected.
                    String value = crits.get( key );
                    if( blobFieldCheck.getId().equals( value ) )
                    {
                        blobFieldCheck.setSelected( true );
                        elementsCriteria = true;
                    }
                    else if( boxCheck.getId().equals( value ) )
                    {
                        boxCheck.setSelected( true );
                        elementsCriteria = true;
                    }
                    else if( crosstabCheck.getId().equals( value ) )
                    {
                        crosstabCheck.setSelected( true );
                        elementsCriteria = true;
                    }
                    else if( diagramCheck.getId().equals( value ) )
                    {
                        diagramCheck.setSelected( true );
                        elementsCriteria = true;
                    }
                    else if( javaBeanCheck.getId().equals( value ) )
                    {
                        javaBeanCheck.setSelected( true );
                        elementsCriteria = true;
                    }
                    else if( lineCheck.getId().equals( value ) )
                    {
                        lineCheck.setSelected( true );
                        elementsCriteria = true;
                    }
                    else if( pictureCheck.getId().equals( value ) )
                    {
                        pictureCheck.setSelected( true );
                        elementsCriteria = true;
                    }
                    else if( subreportCheck.getId().equals( value ) )
                    {
                        subreportCheck.setSelected( true );
                        elementsCriteria = true;
                    }
                    else if( textElementCheck.getId().equals( value ) )
                    {
                        textElementCheck.setSelected( true );
                        elementsCriteria = true;
                    }
                }
            }
        }
        // The search-in section is opened only when fewer than eight matches were counted, so a
        // search that used every text field keeps it collapsed.
        if( searchInGrid.isOpen() == false && count < 8 )
        {
            // not all of the search-in fields are selected
            searchInGrid.setOpen( true );
        }
        // The else branch runs whenever the date section was already open or no real range was
        // stored. It re-selects all three date-type boxes and overrides what the loop restored.
        if( dateGrid.isOpen() == false && dateCriteria )
        {
            // is date criteria the criterion
            dateGrid.setOpen( true );
        }
        else
        {
            lastModifiedCheck.setSelected( true );
            lastSavedCheck.setSelected( true );
            createdCheck.setSelected( true );
        }
        // Opened only when at least one element type was restored, so plain text searches keep
        // this section collapsed.
        if( elementsGrid.isOpen() == false && elementsCriteria )
        {
            // is element criteria the criterion
            elementsGrid.setOpen( true );
        }
    }

    /**
     * collects all child criteria and adds them to the list
     * 
     * @return the list of all criteria
     */
    private List<SearchCriteria> collectCriteria( SearchCriteria criteria )
    {
        // Visits nodes depth-first with each parent before its children, so a root with child A
        // that has child B yields [root, A, B]. A null argument yields an empty list.
        List<SearchCriteria> childs = new ArrayList<SearchCriteria>();
        if( criteria != null )
        {
            childs.add( criteria );
            for( SearchCriteria child : criteria.getChildren() )
            {
                childs.addAll( collectCriteria( child ) );
            }
        }
        return childs;
    }

    /**
     * @return the requested search element
     * @see com.inet.remote.gui.modules.repositorybrowser.manage.ManageBasePanel#getSearchCriteria()
     */
    @Override
    protected Object getSearchCriteria()
    {
        // Trimming keeps leading or trailing separators from producing an empty first token in the
        // common case.
        String firstText = searchField.getText().trim();

        // The root always carries the full trimmed text, which applySearch puts back into the
        // search field.
        SearchCriteria criteria = new SearchCriteria();
        criteria.setSearchText( firstText );
        // Splits on whitespace including the no-break space and on a set of punctuation and symbol
        // characters. "sales/2023 report" becomes three tokens, while a lone word stays as one.
        String[] texts = firstText.split( "[:\n\r\t\u00A0 \\.!?_<>\u00A7$%&,#'\u00B4`\\^|+*~\"/\\\\()\\[\\]={};@-]" );

        // With several tokens, each token gets its own child node holding its field, date, element
        // and path criteria. A single token puts them straight on the root. Empty input gives one
        // empty token, but input made only of separators gives no tokens and no criteria besides
        // the text.
        if( texts.length > 1 )
        {
            for( String text : texts )
            {
                SearchCriteria child = new SearchCriteria();
                addTextCriteria( text, child );
                criteria.addChild( child );
            }
        }
        else if( texts.length == 1 )
        {
            addTextCriteria( texts[0], criteria );
        }

        // Saved so that the next RepositorySearchPanel built in this application instance can
        // restore these choices through applySearch.
        ApplicationInstance.getActive().setContextProperty( "repositorysearch", criteria );
        return criteria;
    }

    /**
     * adds the criteria for the specified text
     */
    private void addTextCriteria( String text, SearchCriteria criteria )
    {

        // One criterion is added per selected text field, keyed by the SearchField enum name and
        // valued with the token. With all eight boxes selected, one token yields eight criteria.
        if( authorCheck.isSelected() )
        {
            criteria.addCriterion( RepositorySearchEngine.SearchField.AUTHOR.name(), text );
        }
        if( commentsCheck.isSelected() )
        {
            criteria.addCriterion( RepositorySearchEngine.SearchField.COMMENTS.name(), text );
        }
        if( keywordsCheck.isSelected() )
        {
            criteria.addCriterion( RepositorySearchEngine.SearchField.KEYWORDS.name(), text );
        }
        if( filenameCheck.isSelected() )
        {
            criteria.addCriterion( RepositorySearchEngine.SearchField.NAME.name(), text );
        }
        if( subjectCheck.isSelected() )
        {
            criteria.addCriterion( RepositorySearchEngine.SearchField.SUBJECT.name(), text );
        }
        if( tagsCheck.isSelected() )
        {
            criteria.addCriterion( RepositorySearchEngine.SearchField.TAGS.name(), text );
        }
        if( textCheck.isSelected() )
        {
            criteria.addCriterion( RepositorySearchEngine.SearchField.TEXT.name(), text );
        }
        if( titleCheck.isSelected() )
        {
            criteria.addCriterion( RepositorySearchEngine.SearchField.TITLE.name(), text );
        }

        // The date range is re-read for every token, so a multi-token search repeats the same date
        // child under each token node.
        Date from = fromDate.getDate();
        Date to = toDate.getDate();
        if( from != null || to != null )
        {
            // An empty from field means no lower bound and is written as 0.
            long fromDateMSecs = 0;
            if( from != null )
            {
                fromDateMSecs = from.getTime();
            }
            // An empty to field means no upper bound and is written as Long.MAX_VALUE, which
            // applySearch recognises as open.
            long toDateMSecs = Long.MAX_VALUE;
            if( to != null )
            {
                // 86399000 ms is 23:59:59, so a to date at midnight of a day T becomes T +
                // 86,399,000, which includes the whole chosen day.
                toDateMSecs = to.getTime() + 86399000L; // add 23:59:59
            }
            // The range is written as "[from TO to]", the exact format that applySearch strips and
            // splits.
            String date = "[" + fromDateMSecs + " TO " + toDateMSecs + "]";
            // The date range is placed on a separate child holding one entry per checked date
            // type, rather than being mixed with the text-field criteria on this node.
            SearchCriteria child = new SearchCriteria();
            if( lastModifiedCheck.isSelected() )
            {
                child.addCriterion( RepositorySearchEngine.SearchField.LASTMODIFIED.name(), date );
            }
            if( lastSavedCheck.isSelected() )
            {
                child.addCriterion( RepositorySearchEngine.SearchField.LASTSAVED.name(), date );
            }
            if( createdCheck.isSelected() )
            {
                child.addCriterion( RepositorySearchEngine.SearchField.CREATED.name(), date );
            }
            criteria.addChild( child );
        }
        // add elements search for
        addElementCriteria( criteria, blobFieldCheck );
        addElementCriteria( criteria, boxCheck );
        addElementCriteria( criteria, crosstabCheck );
        addElementCriteria( criteria, diagramCheck );
        addElementCriteria( criteria, javaBeanCheck );
        addElementCriteria( criteria, lineCheck );
        addElementCriteria( criteria, pictureCheck );
        addElementCriteria( criteria, subreportCheck );
        addElementCriteria( criteria, textElementCheck );
        // The browser's current selection may be a search-result wrapper. It is unwrapped so that
        // the path of the underlying repository element is used.
        CCElement elem = source.getSelectedElement();
        if( elem instanceof SearchElementHolder )
        {
            elem = ( (SearchElementHolder)elem ).getWrappedElement();
        }
        if( elem != null )
        {
            SearchCriteria child = new SearchCriteria();
            String subPath = elem.getRelativePath();
            // An empty relative path adds no PATH restriction. Otherwise a trailing slash is
            // enforced, so "reports/sales" becomes "reports/sales/".
            if( subPath.length() > 0 )
            {
                child.addCriterion( RepositorySearchEngine.SearchField.PATH.name(), subPath.endsWith( "/" ) ? subPath : subPath
                                                                                                        + "/" );
                criteria.addChild( child );
            }
        }
    }

    /**
     * add criteria for elements in the report
     */
    private void addElementCriteria( SearchCriteria criteria, CheckBox checkBox )
    {
        // Only checked boxes contribute. The criterion value is the box id, which applySearch
        // compares back against the same ids.
        if( checkBox.isSelected() )
        {
            SearchCriteria child = new SearchCriteria();
            child.addCriterion( RepositorySearchEngine.SearchField.ELEMENTS.name(), checkBox.getId() );
            criteria.addChild( child );
        }
    }

    /**
     * Build the content of this panel
     * 
     * @see com.inet.remote.gui.modules.repositorybrowser.manage.ManageBasePanel#buildContent(nextapp.echo2.app.ContentPane)
     */
    @Override
    protected void buildContent( ContentPane contentPane )
    {
        // A one-column grid stacks the header, the search grid, the date section and the element
        // section vertically, in the order they are added.
        Grid content = new Grid( 1 );
        content.setWidth( new Extent( 99, Extent.PERCENT ) );
        content.setInsets( new Insets( 5 ) );
        GridLayoutData layout = new GridLayoutData();
        layout.setAlignment( Alignment.ALIGN_TOP );
        // Must be created here because the constructor sets its text right after super returns.
        header = new LabelEx();
        content.add( header );
        Grid searchGrid = new Grid( 2 );
        searchGrid.setLayoutData( layout );
        searchGrid.setInsets( new Insets( 0, 0, 5, 0 ) );
        searchGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        // The label column is fixed at 15 % so the text field and the search-in section below it
        // share the remaining width.
        searchGrid.setColumnWidth( 0, new Extent( 15, Extent.PERCENT ) );
        buildSearchFields( searchGrid );
        content.add( searchGrid );

        buildDateFields( content );

        buildElementFields( content );

        contentPane.add( content );
    }

    /**
     * builds the search fields
     */
    private void buildSearchFields( Grid searchGrid )
    {
        searchForLabel = new Label();
        // Line wrap is turned off so the search label stays on one line in the narrow first
        // column.
        searchForLabel.setLineWrap( false );

        searchGrid.add( searchForLabel );
        searchField = new TextField();
        // The panel's own action listener is attached, so an action in the text field is handled
        // the same way as the panel's other search triggers.
        searchField.addActionListener( getActionListener() );
        searchField.setWidth( new Extent( 100, Extent.PERCENT ) );
        searchGrid.add( searchField );
        // empty cell
        searchGrid.add( new Label() );
        // Three columns lay the eight search-in boxes out in three rows.
        Grid searchInContext = new Grid( 3 );
        searchInContext.setWidth( new Extent( 99, Extent.PERCENT ) );
        searchInContext.setHeight( new Extent( 99, Extent.PERCENT ) );
        searchInContext.setInsets( new Insets( 5 ) );
        searchInGrid = new ExpandableGrid( "translate", searchInContext, false );
        searchInGrid.setExpanderStyleName( "repositorybrowser.expandableButtonSearch" );
        searchInGrid.setExpandableListener( new ExpandableGrid.ExpandableListener()
        {

            @Override
            public void expanded()
            {
                // Expanding adds 80 px and collapsing removes the same amount, so the panel
                // returns to its previous height after a round trip.
                setPanelHeight( Extent.add( getPanelHeight(), new Extent( 80, Extent.PX ) ) );
            }

            @Override
            public void collapsed()
            {
                setPanelHeight( Extent.add( getPanelHeight(), new Extent( -80, Extent.PX ) ) );
            }
        } );
        searchGrid.add( searchInGrid );
        authorCheck = new CheckBox();
        // Every text field starts selected, so a new search matches the token against all eight
        // fields until the user unchecks some.
        authorCheck.setSelected( true );
        searchInContext.add( authorCheck );
        commentsCheck = new CheckBox();
        commentsCheck.setSelected( true );
        searchInContext.add( commentsCheck );
        keywordsCheck = new CheckBox();
        keywordsCheck.setSelected( true );
        searchInContext.add( keywordsCheck );
        filenameCheck = new CheckBox();
        filenameCheck.setSelected( true );
        searchInContext.add( filenameCheck );
        subjectCheck = new CheckBox();
        subjectCheck.setSelected( true );
        searchInContext.add( subjectCheck );
        tagsCheck = new CheckBox();
        tagsCheck.setSelected( true );
        searchInContext.add( tagsCheck );
        textCheck = new CheckBox();
        textCheck.setSelected( true );
        searchInContext.add( textCheck );
        titleCheck = new CheckBox();
        titleCheck.setSelected( true );
        searchInContext.add( titleCheck );
    }

    /**
     * builds the date fields
     */
    private void buildDateFields( Grid content )
    {
        // Four columns hold from-label, from-field, to-label and to-field in one row.
        Grid dateGroup = new Grid( 4 );
        dateGroup.setWidth( new Extent( 99, Extent.PERCENT ) );
        dateGroup.setHeight( new Extent( 99, Extent.PERCENT ) );
        dateGroup.setInsets( new Insets( 5 ) );
        dateGrid = new ExpandableGrid( "translate", dateGroup, false, true );
        dateGrid.setExpanderStyleName( "repositorybrowser.expandableButtonSearch" );
        dateGrid.setDoubleButtonStyleName( "repositorybrowser.expandableButtonSearchDouble" );
        dateGrid.setExpandableListener( new ExpandableGrid.ExpandableListener()
        {

            @Override
            public void expanded()
            {
                // Expanding adds 60 px and collapsing removes the same amount, matching the
                // smaller date section.
                setPanelHeight( Extent.add( getPanelHeight(), new Extent( 60, Extent.PX ) ) );
            }

            @Override
            public void collapsed()
            {
                setPanelHeight( Extent.add( getPanelHeight(), new Extent( -60, Extent.PX ) ) );
            }
        } );
        content.add( dateGrid );

        // The labels are created empty and get their texts in the constructor.
        fromLabel = new Label();
        toLabel = new Label();
        dateGroup.add( fromLabel );
        fromDate = new DateTextField();
        dateGroup.add( fromDate );
        dateGroup.add( toLabel );
        toDate = new DateTextField();
        dateGroup.add( toDate );

        Grid dateSearchIn = new Grid( 3 );
        dateSearchIn.setWidth( new Extent( 99, Extent.PERCENT ) );
        dateSearchIn.setHeight( new Extent( 99, Extent.PERCENT ) );
        dateSearchIn.setInsets( new Insets( 0, 0, 5, 0 ) );
        // All three date types start selected, so a range applies to created, last modified and
        // last saved until the user narrows it.
        createdCheck = new CheckBox();
        createdCheck.setSelected( true );
        dateSearchIn.add( createdCheck );
        lastModifiedCheck = new CheckBox();
        lastModifiedCheck.setSelected( true );
        dateSearchIn.add( lastModifiedCheck );
        lastSavedCheck = new CheckBox();
        lastSavedCheck.setSelected( true );
        dateSearchIn.add( lastSavedCheck );
        GridLayoutData layout = new GridLayoutData();
        // Spanning four columns puts the three date-type boxes on their own full-width row below
        // the from/to fields.
        layout.setColumnSpan( 4 );
        dateSearchIn.setLayoutData( layout );
        dateGroup.add( dateSearchIn );
    }

    /**
     * builds the element fields
     */
    private void buildElementFields( Grid content )
    {
        // Four columns lay the nine element boxes out in three rows.
        Grid elementsGroup = new Grid( 4 );
        elementsGroup.setWidth( new Extent( 99, Extent.PERCENT ) );
        elementsGroup.setHeight( new Extent( 100, Extent.PERCENT ) );
        elementsGroup.setInsets( new Insets( 5 ) );
        elementsGrid = new ExpandableGrid( "translate", elementsGroup, false, true );
        elementsGrid.setExpanderStyleName( "repositorybrowser.expandableButtonSearch" );
        elementsGrid.setDoubleButtonStyleName( "repositorybrowser.expandableButtonSearchDouble" );
        elementsGrid.setExpandableListener( new ExpandableGrid.ExpandableListener()
        {

            @Override
            public void expanded()
            {
                // Expanding adds 80 px and collapsing removes the same amount, as for the
                // search-in section.
                setPanelHeight( Extent.add( getPanelHeight(), new Extent( 80, Extent.PX ) ) );
            }

            @Override
            public void collapsed()
            {
                setPanelHeight( Extent.add( getPanelHeight(), new Extent( -80, Extent.PX ) ) );
            }
        } );
        content.add( elementsGrid );

        blobFieldCheck = new CheckBox();
        // These ids are stored as ELEMENTS criterion values, so changing one breaks the matching
        // done by applySearch and the value sent to the search.
        blobFieldCheck.setId( "BlobField" );
        // Element boxes start unchecked, so by default no element-type restriction is added.
        blobFieldCheck.setSelected( false );
        elementsGroup.add( blobFieldCheck );
        boxCheck = new CheckBox();
        boxCheck.setId( "Box" );
        boxCheck.setSelected( false );
        elementsGroup.add( boxCheck );
        crosstabCheck = new CheckBox();
        crosstabCheck.setId( "Crosstab" );
        crosstabCheck.setSelected( false );
        elementsGroup.add( crosstabCheck );
        diagramCheck = new CheckBox();
        diagramCheck.setId( "Diagram" );
        diagramCheck.setSelected( false );
        elementsGroup.add( diagramCheck );
        javaBeanCheck = new CheckBox();
        javaBeanCheck.setId( "JavaBean" );
        javaBeanCheck.setSelected( false );
        elementsGroup.add( javaBeanCheck );
        lineCheck = new CheckBox();
        lineCheck.setId( "Line" );
        lineCheck.setSelected( false );
        elementsGroup.add( lineCheck );
        pictureCheck = new CheckBox();
        pictureCheck.setId( "Picture" );
        pictureCheck.setSelected( false );
        elementsGroup.add( pictureCheck );
        subreportCheck = new CheckBox();
        subreportCheck.setId( "Subreport" );
        subreportCheck.setSelected( false );
        elementsGroup.add( subreportCheck );
        textElementCheck = new CheckBox();
        textElementCheck.setId( "Text" );
        textElementCheck.setSelected( false );
        elementsGroup.add( textElementCheck );
    }

    /**
     * @return Default width. Value might depend on content of the panel
     */
    @Override
    protected Extent getPreferredWidth()
    {
        // The panel starts 260 px wide.
        return new Extent( 260, Extent.PX );
    }

    /**
     * @return MaximumExtend. Value might depend on content of the panel
     */
    @Override
    protected Extent getMaximumWidth()
    {
        // The panel never grows beyond 600 px.
        return new Extent( 600, Extent.PX );
    }

}
