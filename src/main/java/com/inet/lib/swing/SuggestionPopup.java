/*
 * Abstract completion popup tied to one text component: it holds a single-selection list in a
 * scroll pane and shows it below the field. One inner listener, attached to the text component and
 * to the list, maps Up and Down to moving the selection, Enter to applySuggestion followed by
 * hiding, and Escape to hiding. It also hides the popup when the text component is pressed, moved,
 * resized or hidden. A double click in the list also applies the suggestion and hides the popup.
 * Subclasses fill the list model through getList and implement applySuggestion.
 */
package com.inet.lib.swing;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.text.JTextComponent;

public abstract class SuggestionPopup extends JPopupMenu {

   private JList list;
   private PopupListener listener;
   private JTextComponent textComponent;
   private MouseListener listMouseListener;

   //~ Constructors ---------------------------------------------------------------------------------

   /**
    *
    * @param owner the owner frame
    */
   public SuggestionPopup(Window owner, JTextComponent comp) {
      list = new JList();
      listener = new PopupListener();
      listMouseListener = new MouseAdapter() {
         // Single clicks only select. A double click applies the suggestion, hides the popup and
         // consumes the event.
         public final void mouseClicked(MouseEvent mousEvent) {
            super.mouseClicked(mousEvent);
            if (mousEvent.getClickCount() == 2) {
               applySuggestion();
               hidePopup();
               mousEvent.consume();
            }
         }
      };
      // This hook runs after listener and listMouseListener exist but before textComponent is
      // assigned. An override therefore sees getTextComponent() return null, and it runs before
      // the subclass's own field initializers.
      initListener();

      setName("completionPopup");
      textComponent = comp;
      // Keys reach this listener while the popup is open because showPopup makes the popup
      // non-focusable and keeps focus in the text component.
      textComponent.addKeyListener(listener);
      textComponent.addMouseListener(listener);
      textComponent.addComponentListener(listener);

      JScrollPane jsp = new JScrollPane(list);
      this.add(jsp);
      jsp.setViewportView(list);
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      list.setVisibleRowCount(12);

      jsp.setBorder(null);

      // The listener is read through the getter after initListener has run, so a subclass override
      // can supply another mouse listener.
      list.addMouseListener(getListMouseListener());
      // The list gets the key listener too, so arrows and Enter still work if the list holds
      // focus.
      list.addKeyListener(listener);
   }

   protected void initListener() {
   }

   //~ Methods --------------------------------------------------------------------------------------

   /**
    * Methode aus der Boxentscheidung auszufuehren.
    */
   public abstract void applySuggestion();

   protected MouseListener getListMouseListener() {
      return listMouseListener;
   }

   public JList getList() {
      return list;
   }

   public Dimension getPreferredSize() {
      // The width follows the text component; the height comes from the content, which shows up to
      // 12 rows.
      final Dimension size = super.getPreferredSize();
      return new Dimension(textComponent.getWidth(), size.height);
   }

   /**
    * @return the textComponent
    */
   public JTextComponent getTextComponent() {
      return textComponent;
   }

   /**
    * Vorgaengerelement in der Vervollstaeningsliste. Markierung wird angepasst. <br>
    * (Falls moeglich mit der Beschraenkung auf sichtbare Elemente)
    */
   public void selectionUp() {
      int selIndex = list.getSelectedIndex();
      // At index 0, or with no selection (-1), the selection does not change.
      if (selIndex > 0) {
         list.setSelectedIndex(selIndex - 1);
         list.ensureIndexIsVisible(selIndex - 1);
      }
      repaint();
   }

   /**
    * Nachfolgeelement in der Vervollstaeningsliste. Markierung wird angepasst. <br>
    * (Falls moeglich mit der Beschraenkung auf sichtbare Elemente)
    */
   public void selectionDown() {
      int selIndex = list.getSelectedIndex();
      int maxSize = list.getModel().getSize();
      if (selIndex <= maxSize) {
         // With no selection (-1), this selects the first item.
         list.setSelectedIndex(selIndex + 1);
         list.ensureIndexIsVisible(selIndex + 1);
      }
      repaint();
   }

   protected Point getPopupPosition() {
      // Coordinates are relative to the text component, so the popup appears right under its
      // bottom edge.
      return new Point(0, textComponent.getHeight());
   }

   /**
    * Sichtbar machen.
    */
   public void showPopup() {
      // Focus goes to the text field first, and the popup is made non-focusable, so typing
      // continues in the field.
      textComponent.requestFocus();
      int count = list.getModel().getSize();
      // An empty model hides the popup instead of showing an empty list.
      if (count > 0) {
         Point p = getPopupPosition();
         setFocusable(false);
         show(textComponent, p.x, p.y);
      } else {
         hidePopup();
      }
   }

   /**
    * Verstecken.
    */
   public void hidePopup() {
      if (isVisible()) {
         setVisible(false);
         // Focus is requested back only if it has moved away from the text field.
         if (!textComponent.isFocusOwner()) {
            textComponent.requestFocus();
         }
      }
   }

   /**
    * One instance serves as the key, mouse and component listener.
    */
   final class PopupListener extends MouseAdapter implements ComponentListener, KeyListener, MouseListener {

      private SuggestionPopup owner;

      /**
       * Create a new {@link PopupListener} object.
       *
       */
      PopupListener() {
         super();
         owner = SuggestionPopup.this;
      }

      public final void keyPressed(final KeyEvent e) {
         // The listener acts only while the popup is visible, so otherwise arrows and Enter behave
         // normally in the text field. Consuming the event stops the text component from also
         // handling the key.
         if (owner.isVisible()) {
            if (e.getKeyCode() == KeyEvent.VK_UP) {
               owner.selectionUp();
               e.consume();
            } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
               owner.selectionDown();
               e.consume();
            } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
               // The suggestion is applied before hiding, while the list selection is still in
               // place.
               owner.applySuggestion();
               e.consume();
               owner.hidePopup();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
               e.consume();
               owner.hidePopup();
            }
         }
      }

      public final void keyReleased(final KeyEvent e) {
      }

      public final void keyTyped(final KeyEvent e) {
      }

      public final void componentHidden(final ComponentEvent e) {
         // Moving, resizing or hiding the text component closes the popup, which would otherwise
         // be left out of place.
         owner.hidePopup();
      }

      public final void componentMoved(final ComponentEvent e) {
         owner.hidePopup();
      }

      public final void componentResized(final ComponentEvent e) {
         owner.hidePopup();
      }

      public final void componentShown(final ComponentEvent e) {
      }

      /*
       * @see MouseAdapter#mousePressed(MouseEvent)
       */
      public final void mousePressed(final MouseEvent e) {
         // A mouse press on the text component closes the popup.
         owner.hidePopup();
      }
   } // (inner) class PopupListener
}
