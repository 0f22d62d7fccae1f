/*
 * Builds a file search query from a Swing form and restores that form from the last query. The
 * form has three collapsible sections: fields to match the typed words against, a from/to date
 * range applied to chosen date kinds, and report element types; the current folder, if any, adds a
 * location restriction. getInputValue turns the form into a SearchQuery whose own fields hold the
 * text criteria and whose children hold the date, element and location criteria, and stores it in
 * the shared FileChooserContext. The constructor reads that query back, flattens its tree and lets
 * applySearch set checkboxes, text and dates from the field keys. The keys and element names
 * written by getInputValue are the same strings applySearch matches, so both sides must change
 * together.
 */
package com.inet.report.repository.filechooser.manage;

import com.inet.lib.swing.InetTitleLine;
import com.inet.lib.swing.widgets.ExpandableComponent;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.repository.filechooser.search.SearchFolder;
import com.inet.report.repository.filechooser.search.SearchQuery;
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

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.lucene.queryParser.QueryParser;

/**
 * A dialog to create a file search query.
 *
 */
public class SearchDialog extends InputDialog {

    /**
     * 24 hours minus one second in milliseconds (86,400,000 − 1,000); added to the chosen to-date
     * so a date at the start of a day gives a range ending at 23:59:59.000 of that day.
     */
    private static final long END_OF_DAY_OFFSET = 86399000L;

    private JLabel messageLabel;

    /**
     * Shared by all eight text fields: getInputValue writes the same processed text to each
     * selected one, and applySearch shows the value of the last text field it reads.
     */
    private JTextField searchField;

    /**
     * The eight text-field boxes, author through title, start selected; applySearch counts how
     * many it restores to decide whether to open the text section.
     */
    private JCheckBox authorBox;

    private JCheckBox commentBox;

    private JCheckBox keywordsBox;

    private JCheckBox nameBox;

    private JCheckBox subjectBox;

    private JCheckBox tagsBox;

    private JCheckBox contentBox;

    private JCheckBox titleBox;

    /**
     * Date-kind boxes: each selected one receives the same from/to range under its own field key.
     */
    private JCheckBox createdBox;

    private JCheckBox modifiedBox;

    private JCheckBox lastSavedBox;

    /**
     * An empty date field leaves that side of the range open: 0 for from, Long.MAX_VALUE for to.
     */
    private DateField toDateField;

    private DateField fromDateField;

    /**
     * Element-type boxes start unselected; each box's component name, not its label, is the value
     * stored under the elements key and compared by applySearch.
     */
    private JCheckBox blobFieldBox;

    private JCheckBox boxElementBox;

    private JCheckBox crosstabBox;

    private JCheckBox diagramBox;

    private JCheckBox javaBeanBox;

    private JCheckBox lineBox;

    private JCheckBox paragraphBox;

    private JCheckBox pictureBox;

    private JCheckBox subreportBox;

    private JCheckBox textElementBox;

    private ExpandableComponent textSearchSection;

    private ExpandableComponent dateSearchSection;

    private ExpandableComponent elementSearchSection;

    private JLabel fromLabel;

    private JLabel toLabel;

    private JLabel searchForLabel;

    /**
     * Supplies the current folder for the location criterion and keeps the last query between
     * dialogs.
     */
    private final FileChooserContext model;

    /**
     * @see InputDialog#InputDialog(String, String, String, Component, InputValidator, boolean, FileChooserContext)
     */
    public SearchDialog( String title, String message, Component parent, InputValidator validator, final FileChooserContext model )
    {
        // Passes null as the initial value. Every component field is assigned only in initContent
        // yet is used right after this call, so the constructor depends on initContent having run
        // inside super; none of these fields has an initializer, which in Java would run after
        // super and overwrite what initContent created.
        super( title, message, null, parent, validator, false, model );
        this.model = model;

        messageLabel.setText( message );
        messageLabel.setPreferredSize( new Dimension( 500, 20 ) );

        // Restores the previous search before packing, so the dialog is sized with any sections
        // applySearch opens.
        if( model.getSearchContext() != null )
        {
            applySearch( model.getSearchContext() );
        }

        searchField.requestFocus();
        getDialog().pack();
        getDialog().setVisible( true );
    }

    /**
     * Clears the text and date-kind boxes, then walks every node from flattenSearch and sets
     * components by field key: text keys select their box and fill searchField, date keys parse a
     * range into the date fields, elements selects the box with a matching name. Element boxes are
     * only selected, never cleared, and unknown keys are ignored.
     */
    private void applySearch( SearchQuery query )
    {
        // Flatten the given search query tree
        List<SearchQuery> searches = flattenSearch( query );

        // Updating the components
        int textInputCount = 0;
        // Cleared first so only the fields present in the query stay selected instead of the
        // all-selected defaults.
        authorBox.setSelected( false );
        commentBox.setSelected( false );
        keywordsBox.setSelected( false );
        nameBox.setSelected( false );
        subjectBox.setSelected( false );
        tagsBox.setSelected( false );
        contentBox.setSelected( false );
        titleBox.setSelected( false );

        boolean dateInputSet = false;
        modifiedBox.setSelected( false );
        lastSavedBox.setSelected( false );
        createdBox.setSelected( false );

        boolean elementInputSet = false;

        for( SearchQuery search : searches )
        {
            Map<String, String> fields = search.getFields();

            for( String fieldKey : fields.keySet() )
            {
                // The stored value already carries wildcards, e.g. *report*; shown again in
                // searchField it is not wrapped a second time by getInputValue because it starts
                // with *.
                if( "author".equals( fieldKey ) )
                {
                    textInputCount++;
                    searchField.setText( fields.get( fieldKey ) );
                    authorBox.setSelected( true );
                }
                else if( "comment".equals( fieldKey ) )
                {
                    textInputCount++;
                    searchField.setText( fields.get( fieldKey ) );
                    commentBox.setSelected( true );
                }
                else if( "keywords".equals( fieldKey ) )
                {
                    textInputCount++;
                    searchField.setText( fields.get( fieldKey ) );
                    keywordsBox.setSelected( true );
                }
                else if( "name".equals( fieldKey ) )
                {
                    textInputCount++;
                    searchField.setText( fields.get( fieldKey ) );
                    nameBox.setSelected( true );
                }
                else if( "subject".equals( fieldKey ) )
                {
                    textInputCount++;
                    searchField.setText( fields.get( fieldKey ) );
                    subjectBox.setSelected( true );
                }
                else if( "tags".equals( fieldKey ) )
                {
                    textInputCount++;
                    searchField.setText( fields.get( fieldKey ) );
                    tagsBox.setSelected( true );
                }
                else if( "text".equals( fieldKey ) )
                {
                    textInputCount++;
                    searchField.setText( fields.get( fieldKey ) );
                    contentBox.setSelected( true );
                }
                else if( "title".equals( fieldKey ) )
                {
                    textInputCount++;
                    searchField.setText( fields.get( fieldKey ) );
                    titleBox.setSelected( true );
                }
                else if( "lastmodified".equals( fieldKey ) )
                {
                    String dateQuery = fields.get( fieldKey );
                    // The value has the form [from TO to] built by getInputValue; the brackets are
                    // dropped and the bounds split, e.g. [0 TO 5000] gives 0 and 5000. A value of
                    // another shape makes parseLong or the array access throw.
                    String[] split = dateQuery.substring( 1, dateQuery.length() - 1 ).split( " TO " );

                    long fromMillis = Long.parseLong( split[0] );
                    long toMillis = Long.parseLong( split[1] );
                    // 0 and Long.MAX_VALUE are the open-bound markers getInputValue writes, so
                    // only other values set a date field.
                    if( fromMillis > 0 )
                    {
                        dateInputSet = true;
                        fromDateField.setDate( new Date( fromMillis ) );
                    }

                    if( toMillis < Long.MAX_VALUE )
                    {
                        dateInputSet = true;
                        toDateField.setDate( new Date( toMillis ) );
                    }

                    modifiedBox.setSelected( true );
                }
                else if( "lastsaved".equals( fieldKey ) )
                {
                    // Same parsing as lastmodified; all three date kinds share the two date
                    // fields, so the last range read wins.
                    String dateQuery = fields.get( fieldKey );
                    String[] split = dateQuery.substring( 1, dateQuery.length() - 1 ).split( " TO " );

                    long fromMillis = Long.parseLong( split[0] );
                    long toMillis = Long.parseLong( split[1] );
                    if( fromMillis > 0 )
                    {
                        dateInputSet = true;
                        fromDateField.setDate( new Date( fromMillis ) );
                    }

                    if( toMillis < Long.MAX_VALUE )
                    {
                        dateInputSet = true;
                        toDateField.setDate( new Date( toMillis ) );
                    }

                    lastSavedBox.setSelected( true );
                }
                else if( "created".equals( fieldKey ) )
                {
                    String dateQuery = fields.get( fieldKey );
                    String[] split = dateQuery.substring( 1, dateQuery.length() - 1 ).split( " TO " );

                    long fromMillis = Long.parseLong( split[0] );
                    long toMillis = Long.parseLong( split[1] );
                    if( fromMillis > 0 )
                    {
                        dateInputSet = true;
                        fromDateField.setDate( new Date( fromMillis ) );
                    }

                    if( toMillis < Long.MAX_VALUE )
                    {
                        dateInputSet = true;
                        toDateField.setDate( new Date( toMillis ) );
                    }

                    createdBox.setSelected( true );
                }
                else if( "elements".equals( fieldKey ) )
                {
                    String element = fields.get( fieldKey );

                    // Compares against the names set in buildElementSearch; a value matching no
                    // box is ignored.
                    if( blobFieldBox.getName().equals( element ) )
                    {
                        blobFieldBox.setSelected( true );
                        elementInputSet = true;
                    }
                    else if( boxElementBox.getName().equals( element ) )
                    {
                        boxElementBox.setSelected( true );
                        elementInputSet = true;
                    }
                    else if( crosstabBox.getName().equals( element ) )
                    {
                        crosstabBox.setSelected( true );
                        elementInputSet = true;
                    }
                    else if( diagramBox.getName().equals( element ) )
                    {
                        diagramBox.setSelected( true );
                        elementInputSet = true;
                    }
                    else if( javaBeanBox.getName().equals( element ) )
                    {
                        javaBeanBox.setSelected( true );
                        elementInputSet = true;
                    }
                    else if( lineBox.getName().equals( element ) )
                    {
                        lineBox.setSelected( true );
                        elementInputSet = true;
                    }
                    else if( paragraphBox.getName().equals( element ) )
                    {
                        paragraphBox.setSelected( true );
                        elementInputSet = true;
                    }
                    else if( pictureBox.getName().equals( element ) )
                    {
                        pictureBox.setSelected( true );
                        elementInputSet = true;
                    }
                    else if( subreportBox.getName().equals( element ) )
                    {
                        subreportBox.setSelected( true );
                        elementInputSet = true;
                    }
                    else if( textElementBox.getName().equals( element ) )
                    {
                        textElementBox.setSelected( true );
                        elementInputSet = true;
                    }
                }
            }
        }

        // Automatically expand options when set
        if( !textSearchSection.isExpanded() && textInputCount < 8 )
        {
            // Eight is the number of text boxes, all selected by default, so fewer restored text
            // fields means the selection differs from the default. Example: a query with only name
            // and title gives a count of 2 and opens the section; a query with no text fields
            // opens it too.
            textSearchSection.setExpanded( true );
        }

        if( !dateSearchSection.isExpanded() && dateInputSet )
        {
            // Any other case, no date restored or the section already open, goes to the else
            // branch, which selects all three date kinds again.
            dateSearchSection.setExpanded( true );
        }
        else
        {
            // Sensible defaults for option checkboxes
            modifiedBox.setSelected( true );
            lastSavedBox.setSelected( true );
            createdBox.setSelected( true );
        }

        if( !elementSearchSection.isExpanded() && elementInputSet )
        {
            elementSearchSection.setExpanded( true );
        }
    }

    /**
     * Returns the node and all its descendants in depth-first pre-order, e.g. a main query with
     * date and location children gives [main, date, location]; null gives an empty list. Recursion
     * depth equals tree depth.
     */
    private List<SearchQuery> flattenSearch( SearchQuery query )
    {
        List<SearchQuery> list = new ArrayList<SearchQuery>();
        if( query != null )
        {
            list.add( query );
            for( SearchQuery child : query.getChildren() )
            {
                list.addAll( flattenSearch( child ) );
            }
        }
        return list;
    }

    /**
     * Text criteria go on the main query itself; date, element and location criteria become child
     * queries. The result is stored in the model before it is returned, which is what the next
     * dialog restores.
     */
    @Override
    protected Object getInputValue()
    {
        // If there is no text given use wildcard to match anything
        String input = searchField.getText().trim();

        SearchQuery mainQuery = new SearchQuery();

        if( input.length() == 0 )
        {
            input = "*";
        }
        else if( !( input.startsWith( "\"" ) && input.endsWith( "\"" ) ) )
        {
            // Only parse query if input is not entire in quotes
            String[] split = input.split( " " );
            // Input not wholly quoted is rebuilt word by word. Example: sales  *2020 "q1" splits
            // into sales, an empty part, *2020 and "q1", giving *sales* *2020 "q1": only sales is
            // wrapped, since the others start with * or are quoted.
            input = "";
            for( String string : split )
            {
                // Skip empty parts from repeated spaces
                if( string.length() > 0 )
                {
                    // Add wildcards around when there aren't already wildcards around
                    if( !( ( string.startsWith( "\"" ) && string.endsWith( "\"" ) ) ||
                           string.startsWith( "*" ) ||
                           string.endsWith( "*" ) ) )
                    {
                        string = "*" + string + "*";
                    }

                    // Append individual word
                    if( input.length() > 0 )
                    {
                        input += " ";
                    }
                    input += string;
                }
            }
        }

        // Each selected text box gets the same processed input; with none selected the main query
        // carries no text fields.
        if( authorBox.isSelected() )
        {
            mainQuery.putField( "author", input );
        }
        if( commentBox.isSelected() )
        {
            mainQuery.putField( "comment", input );
        }
        if( keywordsBox.isSelected() )
        {
            mainQuery.putField( "keywords", input );
        }
        if( nameBox.isSelected() )
        {
            mainQuery.putField( "name", input );
        }
        if( subjectBox.isSelected() )
        {
            mainQuery.putField( "subject", input );
        }
        if( tagsBox.isSelected() )
        {
            mainQuery.putField( "tags", input );
        }
        if( contentBox.isSelected() )
        {
            mainQuery.putField( "text", input );
        }
        if( titleBox.isSelected() )
        {
            mainQuery.putField( "title", input );
        }

        // When at least one date is give, create a date range query out of the options
        Date fromDate = fromDateField.getDate();
        Date toDate = toDateField.getDate();
        if( fromDate != null || toDate != null )
        {
            // Missing bounds become 0 and Long.MAX_VALUE, the values applySearch treats as open.
            // Example: only a to-date at millis T gives [0 TO T+86399000].
            long fromMillis = 0;
            if( fromDate != null )
            {
                fromMillis = fromDate.getTime();
            }

            long toMillis = Long.MAX_VALUE;
            if( toDate != null )
            {
                toMillis = toDate.getTime() + END_OF_DAY_OFFSET;
            }

            String dateQuery = "[" + fromMillis + " TO " + toMillis + "]";
            SearchQuery dateSearch = new SearchQuery();

            // The one range string is copied to every selected date kind within a single child
            // query.
            if( modifiedBox.isSelected() )
            {
                dateSearch.putField( "lastmodified", dateQuery );
            }
            if( lastSavedBox.isSelected() )
            {
                dateSearch.putField( "lastsaved", dateQuery );
            }
            if( createdBox.isSelected() )
            {
                dateSearch.putField( "created", dateQuery );
            }

            mainQuery.addChild( dateSearch );
        }

        // Add inclusion of element types when selected
        addElementCriterion( mainQuery, blobFieldBox );
        addElementCriterion( mainQuery, boxElementBox );
        addElementCriterion( mainQuery, crosstabBox );
        addElementCriterion( mainQuery, diagramBox );
        addElementCriterion( mainQuery, javaBeanBox );
        addElementCriterion( mainQuery, lineBox );
        addElementCriterion( mainQuery, paragraphBox );
        addElementCriterion( mainQuery, pictureBox );
        addElementCriterion( mainQuery, subreportBox );
        addElementCriterion( mainQuery, textElementBox );

        // Restrict the search to the current folder when one is given
        DavFolder currentFolder = model.getCurrentFolder();
        if( currentFolder instanceof SearchFolder )
        {
            // When searching within a search directory use parent directory
            currentFolder = ( (SearchFolder)currentFolder ).getParentFolder();
        }
        // With no current folder, or when it is the root itself, no location child is added.
        if( currentFolder != null )
        {
            SearchQuery locationSearch = new SearchQuery();
            DavFolder root = currentFolder.getRoot();
            if( !root.equals( currentFolder ) )
            {
                String path = currentFolder.getFolder().getPath()
                        .replace( root.getFolder().getPath() + "/", "" );

                // Example: root /repo and folder /repo/sales/My Reports give sales/My Reports
                // after the replace and /sales/My Reports here. The location value then gets a
                // trailing slash, Lucene query characters escaped, a backslash before each space
                // and a final *, so My Reports reads My\ Reports and files in subfolders match
                // too.
                if( !path.startsWith( "/" ) )
                {
                    path = "/" + path;
                }

                // When at least one sub folder deep one should search a files path
                if( path.length() > 0 )
                {
                    // Append a star to search children directories too
                    locationSearch.putField( "location", QueryParser.escape( path + "/" ).replace( " ", "\\ " ) + "*" );

                    // Include location in query
                    mainQuery.addChild( locationSearch );
                }
            }
        }

        // Save last clicked configuration in model
        model.setSearchContext( mainQuery );
        return mainQuery;
    }

    /**
     * Each selected element type becomes its own child node holding the box's component name under
     * elements, rather than another field on one shared node.
     */
    private void addElementCriterion( SearchQuery mainQuery, JCheckBox elementCheckBox )
    {
        if( elementCheckBox.isSelected() )
        {
            SearchQuery elementSearch = new SearchQuery();
            elementSearch.putField( "elements", elementCheckBox.getName() );

            mainQuery.addChild( elementSearch );
        }
    }

    /**
     * Lays out four rows in one GridBagLayout panel: message, text search, date section, element
     * section. It creates every component field that the constructor, applySearch and
     * getInputValue use.
     */
    @Override
    protected void initContent( JPanel parent )
    {
        JPanel panel = new JPanel( new GridBagLayout() );

        messageLabel = new JLabel();
        panel.add( messageLabel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 10, 0 ), 0, 0 ) );

        JPanel textSearchPanel = new JPanel( new GridBagLayout() );
        buildTextSearch( textSearchPanel );
        panel.add( textSearchPanel, createConstraints( 0, 1, 1, 1, 0 ) );

        buildDateSearch( panel );
        buildElementSearch( panel );

        parent.add( panel, BorderLayout.CENTER );
    }

    /**
     * One row high, no vertical weight, filling both directions, 5 pixels below; the topOffset
     * argument becomes the left inset, which spaces a field from its label.
     */
    private GridBagConstraints createConstraints( int x, int y, int width, double weightx, int topOffset )
    {
        return new GridBagConstraints( x, y, width, 1, weightx, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, topOffset, 5, 0 ), 0, 0 );
    }

    /**
     * Row 0 holds the label and the search field; row 1 holds the collapsible checkbox grid in
     * column 1, under the field.
     */
    private void buildTextSearch( JPanel panel )
    {
        // Entire configurations of everything text based
        searchForLabel = new JLabel( Msg.getMsg( "gui.label.searchfor" ) );
        panel.add( searchForLabel, createConstraints( 0, 0, 1, 0, 0 ) );

        searchField = new JTextField();
        // Pressing Enter in the field runs the dialog's OK action.
        searchField.addActionListener( getOkAction() );
        panel.add( searchField, createConstraints( 1, 0, 1, 1, 5 ) );

        // Empty cell
        panel.add( new Label() );

        // 3×3 grid for the eight text boxes, leaving one cell empty.
        JPanel searchInPanel = new JPanel( new GridLayout( 3, 3, 5, 0 ) );
        textSearchSection = new ExpandableComponent( "repositoryfilechooser_textsearch", false );
        JLabel searchInLabel = new JLabel( Msg.getMsg( "gui.label.searchin" ) );
        searchInLabel.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        // Clicks on the label toggle the section through its mouse handler.
        searchInLabel.addMouseListener( textSearchSection.getMouseHandler() );
        textSearchSection.addTitle( searchInLabel );
        textSearchSection.addContent( searchInPanel );
        // Layout pack on expand and collapse
        MouseAdapter packMouseAdapter = new MouseAdapter() {

            @Override
            public void mousePressed( MouseEvent e )
            {
                // Repacking lets the dialog grow or shrink to the section's new size.
                getDialog().pack();
            }
        };
        textSearchSection.getTitle().addMouseListener( packMouseAdapter );
        textSearchSection.getExpandLabel().addMouseListener( packMouseAdapter );
        panel.add( textSearchSection, createConstraints( 1, 1, 1, 1, 5 ) );

        authorBox = new JCheckBox( Msg.getMsg( "gui.label.author" ) );
        // All text boxes start selected, the state applySearch compares its count of 8 against.
        authorBox.setSelected( true );
        searchInPanel.add( authorBox );

        commentBox = new JCheckBox( Msg.getMsg( "gui.label.comment" ) );
        commentBox.setSelected( true );
        searchInPanel.add( commentBox );

        keywordsBox = new JCheckBox( Msg.getMsg( "gui.label.keywords" ) );
        keywordsBox.setSelected( true );
        searchInPanel.add( keywordsBox );

        nameBox = new JCheckBox( Msg.getMsg( "gui.label.filename" ) );
        nameBox.setSelected( true );
        searchInPanel.add( nameBox );

        subjectBox = new JCheckBox( Msg.getMsg( "gui.label.subject" ) );
        subjectBox.setSelected( true );
        searchInPanel.add( subjectBox );

        tagsBox = new JCheckBox( Msg.getMsg( "gui.label.tags" ) );
        tagsBox.setSelected( true );
        searchInPanel.add( tagsBox );

        contentBox = new JCheckBox( Msg.getMsg( "gui.label.content" ) );
        contentBox.setSelected( true );
        searchInPanel.add( contentBox );

        titleBox = new JCheckBox( Msg.getMsg( "gui.label.title" ) );
        titleBox.setSelected( true );
        searchInPanel.add( titleBox );
    }

    /**
     * Row 0 holds the from label and field, then the to label 10 pixels further right and its
     * field; row 1 holds the three date-kind boxes across all four columns.
     */
    private void buildDateSearch( JPanel panel )
    {
        // Entire configurations of everything date based
        JPanel datePanel = new JPanel( new GridBagLayout() );
        dateSearchSection = new ExpandableComponent( "repositoryfilechooser_datesearch", false );
        String dateLabelText = Msg.getMsg( "gui.label.date" );
        InetTitleLine dateTitle = new InetTitleLine( dateLabelText );
        dateTitle.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        dateTitle.addMouseListener( dateSearchSection.getMouseHandler() );
        dateSearchSection.addTitle( dateTitle );
        dateSearchSection.addContent( datePanel );
        // Layout pack on expand and collapse
        MouseAdapter packMouseAdapter = new MouseAdapter() {

            @Override
            public void mousePressed( MouseEvent e )
            {
                getDialog().pack();
            }
        };
        dateSearchSection.getTitle().addMouseListener( packMouseAdapter );
        dateTitle.getTextLabel().addMouseListener( packMouseAdapter );
        dateSearchSection.getExpandLabel().addMouseListener( packMouseAdapter );
        panel.add( dateSearchSection, createConstraints( 0, 2, 1, 1, 0 ) );

        fromLabel = new JLabel( Msg.getMsg( "gui.label.from" ) );
        toLabel = new JLabel( Msg.getMsg( "gui.label.to" ) );
        datePanel.add( fromLabel, createConstraints( 0, 0, 1, 0, 0 ) );
        fromDateField = new DateField();
        datePanel.add( fromDateField, createConstraints( 1, 0, 1, 1, 5 ) );

        datePanel.add( toLabel, createConstraints( 2, 0, 1, 0, 10 ) );
        toDateField = new DateField();
        datePanel.add( toDateField, createConstraints( 3, 0, 1, 1, 5 ) );

        JPanel saveDatePanel = new JPanel( new GridLayout( 1, 3, 5, 0 ) );
        createdBox = new JCheckBox( Msg.getMsg( "gui.label.created" ) );
        // Date kinds start selected, so a range entered without touching them applies to created,
        // modified and last saved.
        createdBox.setSelected( true );
        saveDatePanel.add( createdBox );

        modifiedBox = new JCheckBox( Msg.getMsg( "gui.label.modified" ) );
        modifiedBox.setSelected( true );
        saveDatePanel.add( modifiedBox );

        lastSavedBox = new JCheckBox( Msg.getMsg( "gui.label.lastsaved" ) );
        lastSavedBox.setSelected( true );
        saveDatePanel.add( lastSavedBox );
        datePanel.add( saveDatePanel, createConstraints( 0, 1, 4, 1, 0 ) );
    }

    /**
     * Places the ten element boxes in a 3×4 grid under a collapsible title, using the same
     * pack-on-click handling as the other sections.
     */
    private void buildElementSearch( JPanel panel )
    {
        // Search for reports which use elements of certain types
        JPanel containPanel = new JPanel( new GridLayout( 3, 4, 5, 0 ) );
        elementSearchSection = new ExpandableComponent( "repositoryfilechooser_elementsearch", false );
        String containLabelText = Msg.getMsg( "gui.label.elements" );
        InetTitleLine containTitle = new InetTitleLine( containLabelText );
        containTitle.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        containTitle.addMouseListener( elementSearchSection.getMouseHandler() );
        elementSearchSection.addTitle( containTitle );
        elementSearchSection.addContent( containPanel );
        // Layout pack on expand and collapse
        MouseAdapter packMouseAdapter = new MouseAdapter() {

            @Override
            public void mousePressed( MouseEvent e )
            {
                getDialog().pack();
            }
        };
        elementSearchSection.getTitle().addMouseListener( packMouseAdapter );
        containTitle.getTextLabel().addMouseListener( packMouseAdapter );
        elementSearchSection.getExpandLabel().addMouseListener( packMouseAdapter );
        panel.add( elementSearchSection, createConstraints( 0, 3, 1, 1, 0 ) );

        blobFieldBox = new JCheckBox( Msg.getMsg( "gui.label.fields.dbpicture" ) );
        // This name is the value written to and read from the elements key; renaming it stops
        // applySearch from restoring a saved query that uses the old name.
        blobFieldBox.setName( "BlobField" );
        blobFieldBox.setSelected( false );
        containPanel.add( blobFieldBox );

        boxElementBox = new JCheckBox( Msg.getMsg( "gui.label.fields.box" ) );
        boxElementBox.setName( "Box" );
        boxElementBox.setSelected( false );
        containPanel.add( boxElementBox );

        crosstabBox = new JCheckBox( Msg.getMsg( "gui.label.fields.crosstab" ) );
        crosstabBox.setName( "Crosstab" );
        crosstabBox.setSelected( false );
        containPanel.add( crosstabBox );

        diagramBox = new JCheckBox( Msg.getMsg( "gui.label.fields.diagram" ) );
        diagramBox.setName( "Diagram" );
        diagramBox.setSelected( false );
        containPanel.add( diagramBox );

        javaBeanBox = new JCheckBox( Msg.getMsg( "gui.label.fields.javabean" ) );
        javaBeanBox.setName( "JavaBean" );
        javaBeanBox.setSelected( false );
        containPanel.add( javaBeanBox );

        lineBox = new JCheckBox( Msg.getMsg( "gui.label.fields.line" ) );
        lineBox.setName( "Line" );
        lineBox.setSelected( false );
        containPanel.add( lineBox );

        paragraphBox = new JCheckBox( Msg.getMsg( "gui.label.fields.paragraph" ) );
        paragraphBox.setName( "Paragraph" );
        paragraphBox.setSelected( false );
        containPanel.add( paragraphBox );

        pictureBox = new JCheckBox( Msg.getMsg( "gui.label.fields.picture" ) );
        pictureBox.setName( "Picture" );
        pictureBox.setSelected( false );
        containPanel.add( pictureBox );

        subreportBox = new JCheckBox( Msg.getMsg( "gui.label.fields.subreport" ) );
        subreportBox.setName( "Subreport" );
        subreportBox.setSelected( false );
        containPanel.add( subreportBox );

        textElementBox = new JCheckBox( Msg.getMsg( "gui.label.fields.text" ) );
        textElementBox.setName( "Text" );
        textElementBox.setSelected( false );
        containPanel.add( textElementBox );
    }
}
