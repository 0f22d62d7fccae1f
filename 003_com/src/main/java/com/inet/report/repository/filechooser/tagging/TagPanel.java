/*
 * Shows the tags of a list of resources as chips in a scroll area and, when editable, puts an
 * input row above it with an autocompleting combo box and an add button. setResources builds a
 * TagMapping from the resources, and refreshTags replaces the shown chips with that mapping's
 * chips; TagAddAction then adds typed tags to the view, the mapping, the tag store and the combo
 * model. Clicking a chip copies its name into the input, and getTags returns the names of chips
 * not marked for removal. tagInput, addButton and tagModel exist only in edit mode, and
 * setResources must be called with a non-null list before getTags or getTagsFor.
 */
package com.inet.report.repository.filechooser.tagging;

import com.inet.lib.swing.layout.PageLayout;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.filechooser.FileChooserContext;
import com.inet.report.repository.filechooser.i18n.Msg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TagPanel extends JPanel
{

   private static final long serialVersionUID = 1103890026730813188L;
   /**
    * The package-private fields are read and changed directly by TagAddAction.
    */
   boolean isEditable;
   TagMapping tagMapping;
   JPanel tagPanel;
   private JPanel inputPanel;
   List<DavResource> resources;
   private JLabel inputLabel;
   JButton addButton;
   /**
    * Placeholder shown when there are no chips; TagAddAction removes it from tagPanel when the
    * first tag is added.
    */
   JLabel noTagsLabel;

   /**
    * Attached to chips only in edit mode; pressing or releasing on a chip puts its name into the
    * input so it can be added again.
    */
   MouseAdapter mouseHandler = new MouseAdapter()
   {
      @Override
      public void mousePressed( MouseEvent e )
      {
         handleEvent( e );
      }


      @Override
      public void mouseReleased( MouseEvent e )
      {
         handleEvent( e );
      }


      private void handleEvent( MouseEvent e )
      {
         super.mousePressed( e );
         // A label reports its parent's name: the chip for the name label, the chip's inner panel
         // for the count label, and both return the tag name from toString.
         if( e.getSource() instanceof JLabel )
         {
            tagInput.setText( ((JLabel)e.getSource()).getParent().toString() );
         }
         else if( e.getSource() instanceof JPanel )
         {
            tagInput.setText( e.getSource().toString() );
         }

         // Same 3-character minimum as updateAddButton and TagAddAction.
         if( tagInput.getText().trim().length() < 3 )
         {
            addButton.setEnabled( false );
         }
         else
         {
            addButton.setEnabled( true );
         }
      }
   };

   /**
    * Shared by the add button, both Enter key bindings and triggerAdd; it is set in the field
    * initializer so it exists before buildUi registers it.
    */
   private ActionListener addAction = new TagAddAction( this );
   TagComboBox tagInput;
   final FileChooserContext context;
   JScrollPane scroller;
   TagComboBoxModel tagModel;


   public TagPanel( boolean isEditable, FileChooserContext context )
   {
      super();

      this.isEditable = isEditable;
      this.context = context;

      buildUi();
   }


   /**
    * @param resources
    */
   public void setResources( List<DavResource> resources )
   {
      // A null list keeps the previous mapping and chips.
      if( resources == null )
      {
         return;
      }

      this.resources = resources;
      // A new mapping replaces all chips of the previous resources, so chips added earlier through
      // TagAddAction are dropped.
      tagMapping = new TagMapping( resources, isEditable );
      refreshTags();
   }


   private void refreshTags()
   {
      List<TagChip> tags = tagMapping.getChips();

      tagPanel.removeAll();

      if( tags.size() == 0 )
      {
         noTagsLabel = new JLabel( Msg.getMsg( "gui.label.no.tags" ) );
         noTagsLabel.setHorizontalAlignment( SwingConstants.CENTER );
         noTagsLabel.setVerticalAlignment( SwingConstants.CENTER );

         tagPanel.add( noTagsLabel, BorderLayout.CENTER );
      }
      else
      {
         PageLayout layout = new PageLayout( 5, 5, false );
         tagPanel.setLayout( layout );

         for( TagChip chip : tags )
         {
            if( isEditable )
            {
               // Only editable chips get the click handler, since it writes to tagInput, which
               // exists only in edit mode.
               chip.addMouseListener( mouseHandler );
            }
            tagPanel.add( chip );
         }
      }

      // Needed because the children were replaced while the panel may already be on screen.
      tagPanel.doLayout();
      tagPanel.revalidate();
      tagPanel.repaint();

      // show current chips in UI
      scroller.doLayout();
   }


   private void buildUi()
   {
      GridBagConstraints constraints;

      setLayout( new GridBagLayout() );

      if( isEditable )
      {
         inputPanel = new JPanel();
         inputPanel.setLayout( new BorderLayout() );
         inputPanel.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );

         inputLabel = new JLabel( Msg.getMsg( "gui.label.tag" ) );
         inputLabel.setBorder( new EmptyBorder( 0, 0, 0, 5 ) );

         addButton = new JButton( Msg.getMsg( "gui.label.add" ) );
         addButton.setIcon( new ImageIcon( getClass().getResource( "/com/inet/report/repository/filechooser/images/undo_16.png" ) ) );
         // Enter, on key release, runs the add action anywhere in the window through the button
         // binding, and through the combo binding while the combo box or its editor has focus.
         addButton.registerKeyboardAction( addAction, KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0, true ), JComponent.WHEN_IN_FOCUSED_WINDOW );
         addButton.addActionListener( addAction );
         // Starts disabled; updateAddButton enables it once the input holds at least 3 non-blank
         // characters.
         addButton.setEnabled( false );

         tagInput = new TagComboBox();
         tagInput.registerKeyboardAction( addAction, KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0, true ), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT );
         // Picking an entry from the popup fires an action event without any typing, so the button
         // state is checked here as well.
         tagInput.addActionListener( new ActionListener()
         {
            public void actionPerformed( ActionEvent e )
            {
               updateAddButton();
            }
         } );
         tagInput.setEditable( true );
         tagModel = new TagComboBoxModel( context.getTagStore() );
         tagInput.setModel( tagModel );

         JTextField editor = (JTextField)tagInput.getEditor().getEditorComponent();
         // The model must be set first, because the TagAutoCompleter constructor casts the combo's
         // model to TagComboBoxModel.
         editor.addKeyListener( new TagAutoCompleter( tagInput ) );
         // Rechecks the add button on every edit of the editor text.
         editor.getDocument().addDocumentListener( new DocumentListener()
         {

            @Override
            public void removeUpdate( DocumentEvent e )
            {
               updateAddButton();
            }


            @Override
            public void insertUpdate( DocumentEvent e )
            {
               updateAddButton();
            }


            @Override
            public void changedUpdate( DocumentEvent e )
            {
               updateAddButton();
            }
         } );

         inputPanel.add( inputLabel, BorderLayout.WEST );
         inputPanel.add( tagInput, BorderLayout.CENTER );
         inputPanel.add( addButton, BorderLayout.EAST );

         // The input row sits in grid row 0 and does not grow; the scroller in row 2 has weight 1
         // and takes all extra space.
         constraints = new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 10, 0 ), 0, 0 );
         add( inputPanel, constraints );
      }

      tagPanel = new JPanel()
      {

         private static final long serialVersionUID = 1L;


         /**
          * {@inheritDoc}
          */
         @Override
         public Dimension getPreferredSize()
         {
            // Requires tagPanel to keep a PageLayout. The height is at least 30, so an empty panel
            // or the no-tags label still gets room.
            Dimension dim = ((PageLayout)getLayout()).getPreferredSize( this );

            if( dim.height < 30 )
            {
               dim.height = 30;
            }

            return dim;
         }
      };
      tagPanel.setLayout( new PageLayout( 5, 5, false ) );

      // Horizontal scrolling is off; TagChip.getPreferredSize caps each chip to the visible width
      // minus 10 instead.
      scroller = new JScrollPane( tagPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
      scroller.getHorizontalScrollBar().setBlockIncrement( 10 );
      scroller.getVerticalScrollBar().setBlockIncrement( 10 );
      if( !isEditable )
      {
         // no small line on top of readonly tag panel
         scroller.setBorder( null );
         scroller.setViewportBorder( null );
      }

      constraints = new GridBagConstraints( 0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 );
      add( scroller, constraints );
   }


   private void updateAddButton()
   {
      // For example, "ab" keeps the button disabled and "abc" enables it; " ab,cd " also enables
      // it, though TagAddAction then skips both 2-character tokens.
      if( tagInput.getText().trim().length() < 3 )
      {
         addButton.setEnabled( false );
      }
      else
      {
         addButton.setEnabled( true );
      }
   }


   public void triggerAdd()
   {
      // TagAddAction ignores the event's source and command, so this adds whatever text is in the
      // input.
      addAction.actionPerformed( new ActionEvent( addButton, 0, "allTextToTag" ) );

   }


   public TagComboBox getTagInput()
   {
      return tagInput;
   }


   public List<String> getTagsFor( DavResource resource )
   {
      List<String> tags = null;
      // Compares with equals over every key rather than calling TreeMap.get, which would use the
      // map's ordering; the result stays null when no key matches.
      TreeMap<DavResource, List<String>> resources2tags = tagMapping.getResourceTags();
      for( DavResource force : resources2tags.keySet() )
      {
         if( resource.equals( force ) )
         {
            tags = resources2tags.get( force );
            break;
         }
      }
      return tags;
   }


   public List<String> getTags()
   {
      List<TagChip> chips4mCurrentTagView = tagMapping.getChips();
      List<String> result = new ArrayList<String>();

      for( TagChip tagChip : chips4mCurrentTagView )
      {
         // Chips marked for removal are still in the mapping and the view, but are left out of the
         // result.
         if( !tagChip.isMarkedForRemoval() )
         {
            result.add( tagChip.toString() );
         }
      }

      return result;
   }

}
