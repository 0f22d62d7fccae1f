/*
 * Shows a search prompt that is built lazily on first show, with a text field, direction buttons,
 * a case-sensitivity box, search and close buttons and a status label. Typing, toggling case,
 * pressing Enter or clicking search all call the SearchControl given to setController, which must
 * be set before the user interacts. The controller highlights matches and reports the count back
 * through notifyMatches. Closing by button or Escape stores the inputs in static fields and drops
 * every component, so the next show rebuilds the dialog prefilled with them. The getters return
 * those stored values while no dialog exists.
 */
package com.inet.html.actions.search;

import com.inet.editor.HtmlEditorUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Average implementation of ISearchDialog
 */
public class DefaultSearchDialog implements ISearchDialog, ActionListener {

  private static final long serialVersionUID = 1L;

  private JTextField text;
  private JRadioButton forward;
  private JRadioButton backward;
  private JCheckBox caseSensitive;
  private JButton search;
  private JButton close;
  private JLabel status;

  /**
   * Static, so every instance and every rebuilt dialog starts with the last search text, case
   * option and direction that were present when a dialog was closed.
   */
  private static String lastSearch = ""; //$NON-NLS-1$
  private static boolean lastCS = false;
  private static boolean lastForward = true;
  /**
   * Computed once from the owner window and reused on every rebuild of this instance; it is never
   * updated from where the user moved the dialog.
   */
  private Point lastPosition = null;

  private SearchControl control;
  private JDialog dialog;
  private final JEditorPane editor;

  /**
   *
   * @param editor
   *          - the editor, where search should be done
   */
  public DefaultSearchDialog( JEditorPane editor ) {
    this.editor = editor;
  }

  /**
   * Creates the dialog and its components, if not done yet.
   */
  private void initGui() {
    // Components exist only while dialog is non-null; after a close they are all null and this
    // builds them again.
    if( dialog != null ) {
      return;
    }

    Window win = SwingUtilities.getWindowAncestor( editor );

    // The owner window decides the JDialog constructor; any ancestor that is not a Dialog is cast
    // to Frame.
    if( win instanceof Dialog ) {
      dialog = new JDialog( (Dialog)win );
    } else {
      dialog = new JDialog( (Frame)win );
    }
    dialog.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
    Container content = dialog.getContentPane();

    content.setLayout( new GridBagLayout() );

    String title = HtmlEditorUtils.getTranslation( "search.title" );
    dialog.setTitle( title );

    Insets insets = new Insets( 2, 2, 2, 2 );

    // Prefilled with the text saved at the last close.
    text = new JTextField( lastSearch, 20 );
    JLabel lText = new JLabel( title + ":" );
    lText.setLabelFor( text );
    content.add( lText, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
            new Insets( 5, 8, 3, 2 ), 0, 0 ) );
    content.add( text, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets( 5, 2, 2, 2 ), 0, 0 ) );
    // Every edit of the field, including the programmatic resets in requestShow and clear, starts
    // a search that highlights without moving the caret.
    text.getDocument().addDocumentListener( new DocumentListener() {

      @Override
      public void changedUpdate( DocumentEvent e ) {
        fireSearchTextChanged();
      }

      @Override
      public void insertUpdate( DocumentEvent e ) {
        fireSearchTextChanged();
      }

      @Override
      public void removeUpdate( DocumentEvent e ) {
        fireSearchTextChanged();
      }
    } );
    // Enter in the field fires an action event, and actionPerformed treats it like the search
    // button.
    text.addActionListener( this );

    {
      ButtonGroup group = new ButtonGroup();

      forward = new JRadioButton( HtmlEditorUtils.getTranslation( "search.forward" ) ); //$NON-NLS-1$
      // isForward reads only this button, so any state other than forward being selected counts as
      // backward.
      forward.setSelected( lastForward );
      content.add( forward, new GridBagConstraints( 0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER,
              GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
      group.add( forward );

      backward = new JRadioButton( HtmlEditorUtils.getTranslation( "search.backward" ) ); //$NON-NLS-1$
      content.add( backward, new GridBagConstraints( 0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER,
              GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
      group.add( backward );
    }

    caseSensitive = new JCheckBox( HtmlEditorUtils.getTranslation( "search.caseSensitive" ) ); //$NON-NLS-1$
    content.add( caseSensitive, new GridBagConstraints( 0, 3, 2, 1, 1, 0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
    caseSensitive.addActionListener( this );
    caseSensitive.setSelected( lastCS );

    search = new JButton( HtmlEditorUtils.getTranslation( "search.next" ) ); //$NON-NLS-1$
    // Makes Enter anywhere in the dialog press the search button.
    dialog.getRootPane().setDefaultButton( search );
    search.addActionListener( this );
    close = new JButton( HtmlEditorUtils.getTranslation( "search.close" ) ); //$NON-NLS-1$
    close.addActionListener( this );
    // Escape arrives with the root pane as its event source, and actionPerformed handles that
    // source like the close button.
    dialog.getRootPane().registerKeyboardAction( this,
            KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
            JComponent.WHEN_IN_FOCUSED_WINDOW );

    JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
    buttons.add( search );
    buttons.add( close );
    // The background is copied into a plain Color to derive a lighter and a darker one-pixel line
    // drawn under the button row.
    Color background = new Color( buttons.getBackground().getRGB() );
    buttons.setBorder( BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder( 0, 0, 1, 0, background.brighter() ),
            BorderFactory.createMatteBorder( 0, 0, 1, 0, background.darker() ) ) );
    content.add( buttons, new GridBagConstraints( 0, 4, 2, 1, 1, 0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

    status = new JLabel( " " );
    content.add( status, new GridBagConstraints( 0, 5, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, insets, 0, 0 ) );

    // The packed size becomes both the minimum and the preferred size.
    dialog.pack();
    dialog.setMinimumSize( dialog.getSize() );
    dialog.setPreferredSize( dialog.getSize() );

    // calculate position
    if( lastPosition == null ) {
      // Centers the dialog over the owner window: a 800x600 window at 100,100 and a 300x200 dialog
      // give 100+400-150 = 350 and 100+300-100 = 300.
      Dimension size = dialog.getSize();
      Rectangle rect = win.getBounds();
      lastPosition =
        new Point( ( rect.x + rect.width / 2 - size.width / 2 ), ( rect.y + rect.height / 2 - size.height / 2 ) );
    }
    dialog.setLocation( lastPosition );
  }

  /**
   * return allways PATTERN_SIMPLE
   */
  @Override
  public int getPatternType() {
    return PATTERN_SIMPLE;
  }

  /*
   * (non-Javadoc)
   * @see com.inet.html.actions.search.ISearchDialog#getSearchString()
   */
  @Override
  public String getSearchString() {
    // Before the first show or after a close, the value saved at the last close is returned.
    return text != null ? text.getText() : lastSearch;
  }

  /*
   * (non-Javadoc)
   * @see com.inet.html.actions.search.ISearchDialog#isCaseSensitive()
   */
  @Override
  public boolean isCaseSensitive() {
    return caseSensitive != null ? caseSensitive.isSelected() : lastCS;
  }

  /*
   * (non-Javadoc)
   * @see com.inet.html.actions.search.ISearchDialog#isForward()
   */
  @Override
  public boolean isForward() {
    return forward != null ? forward.isSelected() : lastForward;
  }

  /*
   * (non-Javadoc)
   * @see com.inet.html.actions.search.ISearchDialog#isVisible()
   */
  @Override
  public boolean isVisible() { // NOSONAR
    return dialog != null ? dialog.isVisible() : false;
  }

  /*
   * (non-Javadoc)
   * @see com.inet.html.actions.search.ISearchDialog#requestShow()
   */
  @Override
  public void requestShow( boolean reset ) {
    initGui();
    // With reset, the search text and the status label are emptied before the dialog is shown.
    if( reset ) {
      text.setText( "" );
      status.setText( "" );
    }
    dialog.setVisible( true );
  }

  /**
   * set a other SearchController
   */
  @Override
  public void setController( SearchControl control ) {
    this.control = control;
  }

  /**
   * if search text are changed, then allways a direct search by the "forward type"
   */
  private void fireSearchTextChanged() {
    // Searches in the current direction with setCaret false, so matches are highlighted and
    // counted but the editor's selection stays.
    control.doSearch( isForward(), false );
  }

  /**
   * search are fire by return or search-button, escape or close-button should close dialog
   */
  public void actionPerformed( ActionEvent e ) {
    Object source = e.getSource();
    // Close button or Escape: the getters are read while the components still exist, then the
    // dialog is hidden and every component is nulled so the next requestShow builds new ones.
    if( source == close || source == dialog.getRootPane() ) {
      if( dialog != null ) {
        lastSearch = getSearchString();
        lastForward = isForward();
        lastCS = isCaseSensitive();
        dialog.setVisible( false );
        dialog = null;
        text = null;
        backward = null;
        caseSensitive = null;
        close = null;
        forward = null;
        search = null;
        status = null;
      }
    } else if( source == caseSensitive ) {
      // Toggling case sensitivity runs the search again without moving the caret.
      control.doSearch( isForward(), false );
    }
    // The search button or Enter in the field searches and selects the next match in the chosen
    // direction.
    if( source == search || source == text ) {
      control.doSearch( isForward(), true );
    }
  }

  /*
   * (non-Javadoc)
   * @see com.inet.html.actions.search.ISearchDialog#notifyMatches(int)
   */
  @Override
  public void notifyMatches( int matches ) {
    // Reads the field directly, so it runs only while the dialog is built; an empty search text
    // clears the status whatever the count is.
    if( text.getText().length() == 0 ) {
      status.setText( "" ); //$NON-NLS-1$
    } else if( matches > 0 ) {
      status.setText( HtmlEditorUtils.getTranslation( "search.matches" ) + ": " + matches ); //$NON-NLS-1$ //$NON-NLS-2$
    } else {
      status.setText( HtmlEditorUtils.getTranslation( "search.noMatches" ) ); //$NON-NLS-1$
    }
  }

  /*
   * (non-Javadoc)
   * @see com.inet.html.actions.search.ISearchDialog#clear()
   */
  @Override
  public void clear() {
    // Acts only while the components exist; besides emptying the text, which starts a search
    // through the listener, it resets the direction to forward.
    if( text != null ) {
      text.setText( "" );
      status.setText( "" );
      forward.setSelected( true );
    }
  }
}
