/*
 * Lets the user build a repository search as a tree of SearchCriteria. The tree holds one free
 * text applied to a chosen set of document fields, an optional date range for chosen date kinds,
 * optional report element types, and the current folder as location. The constructor builds the
 * form through the superclass, fills it again from the search kept in the ChooserState via
 * applyCriteria and collectCriteria, then shows the dialog. getValue turns the form back into
 * criteria and stores them in that same state, so the next dialog opens with the last search. The
 * criterion keys and the "[from TO to]" range text written by getValue are the ones applyCriteria
 * parses, so both sides must change together.
 */
package com.inet.report.repository.filechooser.manage;

import com.inet.lib.swing.InetTitleLine;
import com.inet.lib.swing.widgets.ExpandableComponent;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.filechooser.search.SearchCriteria;
import com.inet.report.repository.filechooser.search.SearchFolder;
import com.inet.report.repository.filechooser.ChooserState;
import com.inet.report.repository.filechooser.i18n.Messages;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.lucene.queryParser.QueryParser;

/**
 * Dialog for specifying a search
 */
public class SearchDialog extends InputDialog
{

  private JLabel headerLabel;

  /**
   * Single text shared by all eight text field criteria; getValue applies the same processed value
   * to each selected field key.
   */
  private JTextField searchField;

  private JCheckBox authorBox;

  private JCheckBox commentBox;

  private JCheckBox keywordsBox;

  private JCheckBox filenameBox;

  private JCheckBox subjectBox;

  private JCheckBox tagsBox;

  private JCheckBox contentBox;

  private JCheckBox titleBox;

  private JCheckBox createdBox;

  private JCheckBox modifiedBox;

  private JCheckBox lastSavedBox;

  /**
   * Upper bound of the date range; getValue moves it to the last second of its day.
   */
  private DatePanel toDatePanel;

  /**
   * Lower bound of the date range; when empty the range starts at 0.
   */
  private DatePanel fromDatePanel;

  /**
   * Element boxes carry their search value as component name, set in buildElementFields; getValue
   * writes that name and applyCriteria matches it back.
   */
  private JCheckBox blobElementBox;

  private JCheckBox boxElementBox;

  private JCheckBox crosstabElementBox;

  private JCheckBox diagramElementBox;

  private JCheckBox javaBeanElementBox;

  private JCheckBox lineElementBox;

  private JCheckBox paragraphElementBox;

  private JCheckBox pictureElementBox;

  private JCheckBox subreportElementBox;

  private JCheckBox textElementBox;

  /**
   * Collapsible sections; applyCriteria opens them when a restored search uses their options.
   */
  private ExpandableComponent textSearchSection;

  private ExpandableComponent dateSearchSection;

  private ExpandableComponent elementsSearchSection;

  private JLabel fromLabel;

  private JLabel toLabel;

  private JLabel searchForLabel;

  /**
   * Context kept for getValue, which reads the current folder from it and stores the finished
   * search in it.
   */
  private final ChooserState context2;


  /**
   * Create new instance
   * 
   * @param title the title of the dialog
   * @param message the message to show to the user
   * @param parent the parent component
   * @param validator the validator to use
   * @param context the current context
   */
  public SearchDialog( String title, String message, Component parent,
                       InputValidator validator, ChooserState context )
  {
    super( title, message, null, parent, validator, false, context );
    this.context2 = context;
    // headerLabel and searchField are created in buildContent, so these lines rely on that method
    // having run inside the super call.
    headerLabel.setText( message );
    headerLabel.setPreferredSize( new Dimension( 500, 20 ) );

    // A search kept in the context from an earlier run is written back into the form; otherwise
    // the defaults from the build methods stay.
    if( context.getSearch() != null )
    {
      applyCriteria( context.getSearch() );
    }
    
    searchField.requestFocus();
    // pack runs after restoring, so sections opened by applyCriteria get their size before the
    // dialog is shown.
    getDialog().pack();
    getDialog().setVisible( true );
  }

  private void applyCriteria( SearchCriteria criteria )
  {
    // The criteria tree is flattened so the root text criteria, the date child and each element
    // child are handled in one loop whatever their depth.
    List list = collectCriteria( criteria );
    
    // Text and date boxes are cleared first so that only keys present in the stored search end up
    // selected; numberOfCriteria counts the text keys found.
    int numberOfCriteria = 0;
    authorBox.setSelected( false );
    commentBox.setSelected( false );
    keywordsBox.setSelected( false );
    filenameBox.setSelected( false );
    subjectBox.setSelected( false );
    tagsBox.setSelected( false );
    contentBox.setSelected( false );
    titleBox.setSelected( false );
    
    boolean setDates = false;
    modifiedBox.setSelected( false );
    lastSavedBox.setSelected( false );
    createdBox.setSelected( false );

    boolean setElements = false;
    
    
    for( Iterator it = list.iterator(); it.hasNext(); )
    {
      SearchCriteria toApply = (SearchCriteria)it.next();
      Map map = toApply.getCriteria();
      for( Iterator it2 = map.keySet().iterator(); it2.hasNext(); )
      {
        String key = (String)it2.next();
        // Each text key writes its value into the one search field, so the last key read wins;
        // getValue writes the same value for every text key, so they agree.
        if( "author".equals( key ) )
        {
          numberOfCriteria++;
          searchField.setText( (String)map.get( key ) );
          authorBox.setSelected( true );
        }
        else if( "comment".equals( key ) )
        {
          numberOfCriteria++;
          searchField.setText( (String)map.get( key ) );
          commentBox.setSelected( true );
        }
        else if( "keywords".equals( key ) )
        {
          numberOfCriteria++;
          searchField.setText( (String)map.get( key ) );
          keywordsBox.setSelected( true );
        }
        else if( "name".equals( key ) )
        {
          numberOfCriteria++;
          searchField.setText( (String)map.get( key ) );
          filenameBox.setSelected( true );
        }
        else if( "subject".equals( key ) )
        {
          numberOfCriteria++;
          searchField.setText( (String)map.get( key ) );
          subjectBox.setSelected( true );
        }
        else if( "tags".equals( key ) )
        {
          numberOfCriteria++;
          searchField.setText( (String)map.get( key ) );
          tagsBox.setSelected( true );
        }
        else if( "text".equals( key ) )
        {
          numberOfCriteria++;
          searchField.setText( (String)map.get( key ) );
          contentBox.setSelected( true );
        }
        else if( "title".equals( key ) )
        {
          numberOfCriteria++;
          searchField.setText( (String)map.get( key ) );
          titleBox.setSelected( true );
        }
        else if( "lastmodified".equals( key ) ) 
        {         
          String value = (String)map.get( key );
          // The value has the form "[left TO right]" written by getValue: the brackets are cut off
          // and the two longs split apart. For "[0 TO 9223372036854775807]" both sides are the
          // open defaults, so neither date panel is set and setDates stays false.
          String[] dates = value.substring( 1, value.length()-1 ).split( " TO " );
          long left = Long.parseLong( dates[0] );
          long right = Long.parseLong( dates[1] );
          // 0 and Long.MAX_VALUE mark an open side, so only other values fill a date panel.
          if (left > 0) {
            fromDatePanel.setDate( new Date(left) );
            setDates = true;
          }
          if (right < Long.MAX_VALUE) {
            toDatePanel.setDate( new Date(right) );
            setDates = true;
          }
          modifiedBox.setSelected( true );
        }
        else if( "lastsaved".equals( key ) ) 
        { 
          String value = (String)map.get( key );
          String[] dates = value.substring( 1, value.length()-1 ).split( " TO " );
          long left = Long.parseLong( dates[0] );
          long right = Long.parseLong( dates[1] );
          if (left > 0) {
            fromDatePanel.setDate( new Date(left) );
            setDates = true;
          }
          if (right < Long.MAX_VALUE) {
            toDatePanel.setDate( new Date(right) );
            setDates = true;
          }
          lastSavedBox.setSelected( true );
        }
        else if( "created".equals( key ) ) 
        {
          // Same range handling as for lastmodified; all three kinds share one pair of date
          // panels, so the last range read is the one shown.
          String value = (String)map.get( key );
          String[] dates = value.substring( 1, value.length()-1 ).split( " TO " );
          long left = Long.parseLong( dates[0] );
          long right = Long.parseLong( dates[1] );
          if (left > 0) {
            fromDatePanel.setDate( new Date(left) );
            setDates = true;
          }
          if (right < Long.MAX_VALUE) {
            toDatePanel.setDate( new Date(right) );
            setDates = true;
          }
          createdBox.setSelected( true );
        }
        else if( "elements".equals( key ) ) 
        {
          String value = (String)map.get( key );
          // The value is compared with the component names given in buildElementFields; a value
          // matching no box is ignored.
          if (blobElementBox.getName().equals( value )) {
            blobElementBox.setSelected( true );
            setElements = true;
          }
          else if (boxElementBox.getName().equals( value )) {
            boxElementBox.setSelected( true );
            setElements = true;
          }
          else if (crosstabElementBox.getName().equals( value )) {
            crosstabElementBox.setSelected( true );
            setElements = true;
          }
          else if (diagramElementBox.getName().equals( value )) {
            diagramElementBox.setSelected( true );
            setElements = true;
          }
          else if (javaBeanElementBox.getName().equals( value )) {
            javaBeanElementBox.setSelected( true );
            setElements = true;
          }
          else if (lineElementBox.getName().equals( value )) {
            lineElementBox.setSelected( true );
            setElements = true;
          }
          else if (paragraphElementBox.getName().equals( value )) {
            paragraphElementBox.setSelected( true );
            setElements = true;
          }
          else if (pictureElementBox.getName().equals( value )) {
            pictureElementBox.setSelected( true );
            setElements = true;
          }
          else if (subreportElementBox.getName().equals( value )) {
            subreportElementBox.setSelected( true );
            setElements = true;
          }
          else if (textElementBox.getName().equals( value )) {
            textElementBox.setSelected( true );
            setElements = true;
          }
          
        }
      }
    }
    
    // With all eight text boxes selected, as in the default, the section stays as it is; fewer
    // means the stored search narrowed the fields, so the section is opened to show that.
    if ( !textSearchSection.isExpanded() && numberOfCriteria < 8) {
      textSearchSection.setExpanded( true );
    }
    
    // The date section is opened only when a stored range has a bound and the section is still
    // closed.
    if ( !dateSearchSection.isExpanded() && setDates) {
      dateSearchSection.setExpanded( true );
    }
    else {
      // all date options are selected in the default mode
      modifiedBox.setSelected( true );
      lastSavedBox.setSelected( true );
      createdBox.setSelected( true );
    }

    if ( !elementsSearchSection.isExpanded() && setElements) {
      elementsSearchSection.setExpanded( true );
    }
  }

  /**
   * Depth first, parent before children; a null criteria gives an empty list. For a root with a
   * date child and one element child the list is root, date child, element child.
   */
  private List collectCriteria( SearchCriteria criteria )
  {
    List list = new ArrayList();
    if( criteria != null )
    {
      list.add( criteria );
      for( Iterator it = criteria.getChildren().iterator(); it.hasNext(); )
      {
        SearchCriteria crit = (SearchCriteria)it.next();
        list.addAll( collectCriteria( crit ) );
      }
    }
    return list;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected Object getValue()
  {
    String value = searchField.getText().trim();

    SearchCriteria criteria = new SearchCriteria();
    
    // An empty entry becomes "*" so every document matches the text part.
    if (value.length() == 0) {
      value = "*";
    }
    else if (!value.startsWith( "\"" ) || !value.endsWith( "\"" )) {
      // Splitting on single spaces yields empty parts for repeated spaces; those are dropped and
      // the rest joined again with one space.
      String[] split = value.split( " " );
      value = "";
      for (int i=0; i < split.length; i++) {
        String part = split[i];
        if (part.length() > 0) {
          // Words without quotes and without a leading or trailing * are wrapped in wildcards to
          // match as substrings: "sales report" becomes "*sales* *report*", while "sales*" stays
          // as typed.
          if (!(part.startsWith( "\"" ) && part.endsWith( "\"" )) && !part.startsWith( "*" ) && !part.endsWith( "*" )) {
            part = "*" + part + "*";
          }
          if (value.length() > 0) {
            value += " ";
          }
          value += part;
        }
      }
    }
    
    // The text criteria go straight into the root node, one key per selected field, all with the
    // same value.
    if( authorBox.isSelected() )
    {
      criteria.addCriterion( "author", value );
    }
    if( commentBox.isSelected() )
    {
      criteria.addCriterion( "comment", value );
    }
    if( keywordsBox.isSelected() )
    {
      criteria.addCriterion( "keywords", value );
    }
    if( filenameBox.isSelected() )
    {
      criteria.addCriterion( "name", value );
    }
    if( subjectBox.isSelected() )
    {
      criteria.addCriterion( "subject", value );
    }
    if( tagsBox.isSelected() )
    {
      criteria.addCriterion( "tags", value );
    }
    if( contentBox.isSelected() )
    {
      criteria.addCriterion( "text", value );
    }
    if( titleBox.isSelected() )
    {
      criteria.addCriterion( "title", value );
    }

    Date left = fromDatePanel.getDate();
    Date right = toDatePanel.getDate();
    // A date child is built only when at least one bound is given.
    if (left != null || right != null) {
      
      long leftValue = left != null ? left.getTime() : 0;
      // The upper date is moved to 23:59:59 of its day (86,399,000 ms later) so documents from
      // that whole day are included; a missing bound becomes 0 or Long.MAX_VALUE, which
      // applyCriteria reads back as open.
      long rightValue = right != null ? (right.getTime() + 23 * 60 * 60 * 1000 + 59 * 60 * 1000 + 59 * 1000) : Long.MAX_VALUE; 
      // Builds the range in the bracket form that applyCriteria parses; a missing from date with a
      // to date of time 0 gives "[0 TO 86399000]".
      String datePart = "[" + String.valueOf(leftValue) + " TO " + String.valueOf(rightValue) + "]";
      
      SearchCriteria dates = new SearchCriteria();
      
        if( modifiedBox.isSelected() )
        {
          dates.addCriterion( "lastmodified", datePart );
        }
        if( lastSavedBox.isSelected() )
        {
          dates.addCriterion( "lastsaved", datePart );
        }
        if( createdBox.isSelected() )
        {
          dates.addCriterion( "created", datePart );
        }
      
      // The three date kinds share one child node, kept apart from the text criteria in the root.
      criteria.addChild( dates );

    }

    
    // Each selected element type becomes its own child through addElementCriterion.
    addElementCriterion(criteria, blobElementBox);
    addElementCriterion(criteria, boxElementBox);
    addElementCriterion(criteria, crosstabElementBox);
    addElementCriterion(criteria, diagramElementBox);
    addElementCriterion(criteria, javaBeanElementBox);
    addElementCriterion(criteria, lineElementBox);
    addElementCriterion(criteria, paragraphElementBox);
    addElementCriterion(criteria, pictureElementBox);
    addElementCriterion(criteria, subreportElementBox);
    addElementCriterion(criteria, textElementBox);


    DavFolder currentFolder = context2.getCurrentFolder();
    // When the current folder holds search results, the search is scoped to the folder those
    // results came from.
    if (currentFolder instanceof SearchFolder) {
      currentFolder = ((SearchFolder)currentFolder).getSourceFolder();
    }
    
    if (currentFolder != null) {
      SearchCriteria folders = new SearchCriteria();
      DavFolder root = currentFolder.getRoot();
      // At the repository root no location criterion is added, so the whole repository is
      // searched.
      if (!root.equals( currentFolder )) {
        // The path is made relative by removing the root path and its slash: root /repo and folder
        // /repo/sales/q1 give sales/q1.
        String path = currentFolder.getFolder().getPath().replace( root.getFolder().getPath() + "/", "" );
        if (path.length() > 0) {
          // QueryParser.escape protects query syntax characters and spaces are escaped by hand;
          // the trailing "/" plus "*" matches every location starting with that folder path.
          folders.addCriterion( "location", QueryParser.escape( path+"/" ).replace( " ", "\\ " ) + "*" );
          
          criteria.addChild( folders );
        }
      }
    }
    
    // Stored so the constructor of the next SearchDialog restores this search.
    context2.setSearch( criteria );
    
    return criteria;
  }



  /**
   * The checkbox name, not its translated label, is the search value, so it stays the same in
   * every language.
   */
  private void addElementCriterion(SearchCriteria criteria, JCheckBox elementBox)
  {
    if (elementBox.isSelected()) {
      SearchCriteria element = new SearchCriteria();
      element.addCriterion( "elements", elementBox.getName() );

      criteria.addChild( element );
    }
  }

  
  
  @Override
  protected void buildContent( JPanel content )
  {
    // Stacks the header in row 0, the text search in row 1, the date section in row 2 and the
    // element section in row 3 of one grid bag panel placed in the center of the content.
    JPanel top = new JPanel( new GridBagLayout() );
    
    headerLabel = new JLabel();
    top.add( headerLabel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                  GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 10, 0 ), 0, 0 ) );

    JPanel middle = new JPanel( new GridBagLayout() );
    buildSearchFields( middle );
    top.add( middle, gridConstraints( 0, 1, 1, 1, 0) );
    buildDateFields(top);
    buildElementFields(top);
    content.add( top, BorderLayout.CENTER );
  }
  
  
  
  /**
   * Shared constraints: one row high, filling both ways, no vertical weight, 5 pixels below and
   * inset pixels on the left.
   */
  private GridBagConstraints gridConstraints( int gridx, int gridy, int gridwidth, double weightx, int inset )
  {
    return new GridBagConstraints( gridx, gridy, gridwidth, 1, weightx, 0.0, GridBagConstraints.NORTHWEST,
              GridBagConstraints.BOTH, new Insets( 0, inset, 5, 0 ), 0, 0 );
  }



  private void buildSearchFields( JPanel middle )
  {
    searchForLabel = new JLabel( Messages.getText( "gui.label.searchfor" ) );
    middle.add( searchForLabel, gridConstraints( 0, 0, 1, 0, 0 ) );

    searchField = new JTextField();
    // Pressing Enter in the field triggers the dialog's OK action.
    searchField.addActionListener( getOkAction() );
    middle.add( searchField, gridConstraints( 1, 0, 1, 1, 5) );
    
    middle.add( new Label() );

    // 3 by 3 grid holding the eight text field boxes.
    JPanel checkBoxes = new JPanel( new GridLayout( 3, 3, 5, 0 ) );
    
    textSearchSection = new ExpandableComponent( "repositoryfilechooser_textsearch", false);
    JLabel label = new JLabel( Messages.getText( "gui.label.searchin" ) );
    label.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    // Clicks on the label go to the section's own mouse handler, which toggles it.
    label.addMouseListener( textSearchSection.getMouseHandler() );
    textSearchSection.addTitle( label );
    textSearchSection.addContent( checkBoxes );
    
    MouseAdapter mouseAdapter = new MouseAdapter()
    {
      @Override
      public void mousePressed( MouseEvent e )
      {
        // re-pack the dialog when the section is toggled
        getDialog().pack();
      }
    };
    // The repack listener sits on both the title and the expand label, so a click on either
    // resizes the window to the toggled section.
    textSearchSection.getTitle().addMouseListener( mouseAdapter );
    textSearchSection.getExpandLabel().addMouseListener( mouseAdapter );
    
    middle.add( textSearchSection, gridConstraints( 1, 1, 1, 1, 5) );

    
    // All text boxes start selected, which applyCriteria treats as the default when it counts
    // eight text keys.
    authorBox = new JCheckBox( Messages.getText( "gui.label.author" ) );
    authorBox.setSelected( true );
    checkBoxes.add( authorBox );

    commentBox = new JCheckBox( Messages.getText( "gui.label.comment" ) );
    commentBox.setSelected( true );
    checkBoxes.add( commentBox );

    keywordsBox = new JCheckBox( Messages.getText( "gui.label.keywords" ) );
    keywordsBox.setSelected( true );
    checkBoxes.add( keywordsBox );

    filenameBox = new JCheckBox( Messages.getText( "gui.label.filename" ) );
    filenameBox.setSelected( true );
    checkBoxes.add( filenameBox );

    subjectBox = new JCheckBox( Messages.getText( "gui.label.subject" ) );
    subjectBox.setSelected( true );
    checkBoxes.add( subjectBox );

    tagsBox = new JCheckBox( Messages.getText( "gui.label.tags" ) );
    tagsBox.setSelected( true );
    checkBoxes.add( tagsBox );

    contentBox = new JCheckBox( Messages.getText( "gui.label.content" ) );
    contentBox.setSelected( true );
    checkBoxes.add( contentBox );

    titleBox = new JCheckBox( Messages.getText( "gui.label.title" ) );
    titleBox.setSelected( true );
    checkBoxes.add( titleBox );

  }



  private void buildDateFields( JPanel top )
  {
    JPanel dates = new JPanel( new GridBagLayout() );
    
    dateSearchSection = new ExpandableComponent( "repositoryfilechooser_datesearch", false );
    String title = Messages.getText( "gui.label.date" );
    InetTitleLine inetTitleLine = new InetTitleLine( title );
    inetTitleLine.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    inetTitleLine.addMouseListener( dateSearchSection.getMouseHandler() );
    dateSearchSection.addTitle( inetTitleLine );
    dateSearchSection.addContent( dates );

    MouseAdapter mouseAdapter = new MouseAdapter()
    {
      @Override
      public void mousePressed( MouseEvent e )
      {
        // re-pack the dialog when the section is toggled
        getDialog().pack();
      }
    };
    dateSearchSection.getTitle().addMouseListener( mouseAdapter );
    // The text label inside the title line gets the repack listener as well as the section title
    // and expand label.
    inetTitleLine.getTextLabel().addMouseListener( mouseAdapter );
    dateSearchSection.getExpandLabel().addMouseListener( mouseAdapter );

    top.add( dateSearchSection, gridConstraints( 0, 2, 1, 1, 0) );
    
    fromLabel = new JLabel( Messages.getText( "gui.label.from" ) );
    toLabel = new JLabel( Messages.getText( "gui.label.to" ) );
    // From label, from panel, to label and to panel sit in columns 0 to 3 of row 0; the date kind
    // boxes span all four columns in row 1.
    dates.add( fromLabel, gridConstraints( 0, 0, 1, 0, 0 ) );
    
    fromDatePanel = new DatePanel();
    dates.add( fromDatePanel, gridConstraints( 1, 0, 1, 1, 5 ) );
    
    dates.add( toLabel, gridConstraints( 2, 0, 1, 0, 10 ) );

    toDatePanel = new DatePanel();
    dates.add( toDatePanel, gridConstraints( 3, 0, 1, 1, 5 ) );
    
    
    JPanel dateBoxes = new JPanel( new GridLayout( 1,3, 5,0 ) );
    
    // All three date kinds start selected, so a range applies to each unless the user clears some.
    createdBox = new JCheckBox( Messages.getText( "gui.label.created" ) );
    createdBox.setSelected( true );
    dateBoxes.add( createdBox );
    
    modifiedBox = new JCheckBox( Messages.getText( "gui.label.modified" ) );
    modifiedBox.setSelected( true );
    dateBoxes.add( modifiedBox );
    
    lastSavedBox = new JCheckBox( Messages.getText( "gui.label.lastsaved" ) );
    lastSavedBox.setSelected( true );
    dateBoxes.add( lastSavedBox );
    
    dates.add( dateBoxes, gridConstraints(0, 1, 4, 1, 0) );

  }

  

  private void buildElementFields( JPanel top )
  {
    // 3 by 4 grid holding the ten element boxes.
    JPanel elements = new JPanel( new GridLayout( 3, 4, 5, 0 ) );
    
    elementsSearchSection = new ExpandableComponent( "repositoryfilechooser_elementsearch", false );
    String title = Messages.getText( "gui.label.elements" );
    InetTitleLine inetTitleLine = new InetTitleLine( title );
    inetTitleLine.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    inetTitleLine.addMouseListener( elementsSearchSection.getMouseHandler() );
    elementsSearchSection.addTitle( inetTitleLine );
    elementsSearchSection.addContent( elements );

    MouseAdapter mouseAdapter = new MouseAdapter()
    {
      @Override
      public void mousePressed( MouseEvent e )
      {
        // re-pack the dialog when the section is toggled
        getDialog().pack();
      }
    };
    elementsSearchSection.getTitle().addMouseListener( mouseAdapter );
    inetTitleLine.getTextLabel().addMouseListener( mouseAdapter );
    elementsSearchSection.getExpandLabel().addMouseListener( mouseAdapter );

    top.add( elementsSearchSection, gridConstraints( 0, 3, 1, 1, 0) );

    blobElementBox = new JCheckBox( Messages.getText( "gui.label.fields.dbpicture" ) );
    // The name is the value stored under "elements" in the search; it is fixed text, unlike the
    // translated label.
    blobElementBox.setName( "BlobField" );
    // Element boxes start cleared, so by default no element filter is added.
    blobElementBox.setSelected( false );
    elements.add( blobElementBox );
    
    boxElementBox = new JCheckBox( Messages.getText( "gui.label.fields.box" ) );
    boxElementBox.setName( "Box" );
    boxElementBox.setSelected( false );
    elements.add( boxElementBox );
    
    crosstabElementBox = new JCheckBox( Messages.getText( "gui.label.fields.crosstab" ) );
    crosstabElementBox.setName( "Crosstab" );
    crosstabElementBox.setSelected( false );
    elements.add( crosstabElementBox );
    
    diagramElementBox = new JCheckBox( Messages.getText( "gui.label.fields.diagram" ) );
    diagramElementBox.setName( "Diagram" );
    diagramElementBox.setSelected( false );
    elements.add( diagramElementBox );
    
    javaBeanElementBox = new JCheckBox( Messages.getText( "gui.label.fields.javabean" ) );
    javaBeanElementBox.setName( "JavaBean" );
    javaBeanElementBox.setSelected( false );
    elements.add( javaBeanElementBox );
    
    lineElementBox = new JCheckBox( Messages.getText( "gui.label.fields.line" ) );
    lineElementBox.setName( "Line" );
    lineElementBox.setSelected( false );
    elements.add( lineElementBox );
    
    paragraphElementBox = new JCheckBox( Messages.getText( "gui.label.fields.paragraph" ) );
    paragraphElementBox.setName( "Paragraph" );
    paragraphElementBox.setSelected( false );
    elements.add( paragraphElementBox );
    
    pictureElementBox = new JCheckBox( Messages.getText( "gui.label.fields.picture" ) );
    pictureElementBox.setName( "Picture" );
    pictureElementBox.setSelected( false );
    elements.add( pictureElementBox );
    
    subreportElementBox = new JCheckBox( Messages.getText( "gui.label.fields.subreport" ) );
    subreportElementBox.setName( "Subreport" );
    subreportElementBox.setSelected( false );
    elements.add( subreportElementBox );
    
    textElementBox = new JCheckBox( Messages.getText( "gui.label.fields.text" ) );
    textElementBox.setName( "Text" );
    textElementBox.setSelected( false );
    elements.add( textElementBox );
    
  }




}
