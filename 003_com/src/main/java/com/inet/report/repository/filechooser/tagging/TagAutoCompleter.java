package com.inet.report.repository.filechooser.tagging;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/** this class works with the TagComboBoxModel to act as AutoCompleter */
public class TagAutoCompleter implements KeyListener
{
   /**
    * Auto-completes the combo editor text against TagComboBoxModel entries while typing.
    */
   private JComboBox combo;
   private TagComboBoxModel model;
   private Action deleteAction;


   public TagAutoCompleter( JComboBox combo )
   {
      this.combo = combo;
      model = (TagComboBoxModel)combo.getModel();
      JTextField tf = (JTextField)combo.getEditor().getEditorComponent();
      // Backspace first deletes the auto-completed selected suffix, then runs the original action,
      // so one press also removes a typed character.
      deleteAction = tf.getActionMap().get( "delete-previous" );
      tf.getActionMap().put( "delete-previous", new AbstractAction()
      {
         private static final long serialVersionUID = 1L;


         public void actionPerformed( ActionEvent e )
         {
            JTextField tf = (JTextField)TagAutoCompleter.this.combo.getEditor().getEditorComponent();
            tf.replaceSelection( "" );
            deleteAction.actionPerformed( e );
         }
      } );
   }


   public void keyPressed( KeyEvent e )
   {

   }


   public void keyReleased( KeyEvent e )
   {
      // on delete, enter or escape do nothing, selection done from combobox
      if( (e.getKeyCode() != KeyEvent.VK_DELETE) && (e.getKeyCode() != KeyEvent.VK_ENTER) && (e.getKeyCode() != KeyEvent.VK_ESCAPE) )
      {
         String keyStr = combo.getEditor().getItem().toString();

         // test for matching item before doing anything
         if( model.getIndexOf( keyStr ) >= 0 )
         {
            return;
         }

         JTextField tf = (JTextField)combo.getEditor().getEditorComponent();
         int caretPos = tf.getCaretPosition();
         int startSel = tf.getSelectionStart();
         int endSel = tf.getSelectionEnd();

         // find matching entries for TagAutoCompleter
         model.filterItems( keyStr );

         // Hide then show so the popup is resized to the filtered list.
         if( combo.isPopupVisible() )
         {
            combo.hidePopup();
         }

         if( model.getSize() > 0 )
         {
            // show popup as dropdown
            combo.showPopup();
         }

         // Null when no entry matches.
         Object item = model.getElementAt( 0 );

         if( (item != null) && (keyStr.length() > 0) )
         {
            // set entry matching to keystring enabled in combobox edit field
            tf.setText( item.toString() );

            // select substring = match from current cursos position to end
            tf.setCaretPosition( item.toString().length() );
            tf.moveCaretPosition( caretPos );
         }
         else
         {
            // leave things as they have been before model filtering is applied
            tf.setText( keyStr );
            tf.setCaretPosition( caretPos );
            if( (startSel >= 0) && (endSel >= 0) )
            {
               tf.select( startSel, endSel );
            }
         }
      }
   }


   public void keyTyped( KeyEvent e )
   {
      // do nothing
   }

}
