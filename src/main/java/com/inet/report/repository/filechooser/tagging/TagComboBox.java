/*
 * Lets the editable combo box be read and written like a text field through its editor item;
 * getText needs a non-null editor item.
 */
package com.inet.report.repository.filechooser.tagging;

import javax.swing.JComboBox;

public class TagComboBox extends JComboBox
{

   private static final long serialVersionUID = -8136845280965432405L;

   public String getText()
   {
      return getEditor().getItem().toString();
   }


   public void setText( String text )
   {
      getEditor().setItem( text );
   }

}
