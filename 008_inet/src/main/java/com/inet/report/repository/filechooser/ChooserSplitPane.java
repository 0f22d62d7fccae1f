package com.inet.report.repository.filechooser;

import com.inet.report.repository.filechooser.directorytree.FolderTreePanel;
import com.inet.report.repository.filechooser.view.ChooserView;
import com.inet.report.repository.filechooser.view.ResourceView;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The split pane with the folder tree view and the resource viewer.
 */
public class ChooserSplitPane extends JSplitPane {
   
    private int viewMode;
   
   private ChooserState model;
   private ResourceView fileView;

    /**
     * Creates a split pane with the folder tree view and the resource view.
     * 
     * @param chooserModel the model
     * @param viewMode the mode in which the resource view is shown
     */
   public ChooserSplitPane( ChooserState chooserModel, int viewMode )
   {
      super(JSplitPane.HORIZONTAL_SPLIT);

      // The folder tree gets a quarter of any extra width when resizing; the resource view gets
      // the rest.
      setResizeWeight(0.25);

      model = chooserModel;
      
      this.viewMode = viewMode;

      // Layout needs model and viewMode, so both are assigned before this call.
      initLayout();
   }

   private void initLayout()
   {
      setBorder(new EmptyBorder(0, 0, 10, 0));
      FolderTreePanel directoryPanel = new FolderTreePanel(model, true);
      add(directoryPanel);
      // fileView is a field because the select-all action and requestFocus reach it later.
      fileView = new ResourceView(model, viewMode);
      add(fileView);

      // Links the resource view to the tree so both act on the same folder structure.
      fileView.setFolderTree( directoryPanel.getFolderTree() );

      // forward the select all shortcut to the current view
      KeyStroke ctrlAKey = KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
      // Input map 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the shortcut works while focus is
      // anywhere inside the split pane, including the tree.
      getInputMap(1).put(ctrlAKey, "selectAll");
      getActionMap().put("selectAll", new AbstractAction()
      {

         @Override
         public void actionPerformed( ActionEvent e )
         {
            // The current view can change at run time, so it is looked up on each key press.
            ChooserView view = fileView.getCurrentView();
            if( view != null )
            {
               JPanel viewPanel = view.getPanel();
               // The view's own select-all action is found through the same keystroke; views
               // without such a binding are silently ignored.
               Object obj = viewPanel.getInputMap().get(ctrlAKey);
               Action action = viewPanel.getActionMap().get(obj);
               if( action != null )
               {
                  ((AbstractAction)action).actionPerformed( e );
               }
            }
         }
      }
      );
   }

   /**
    * Give the focus to the resource view.
    */
   @Override
   public void requestFocus()
   {
      // Deferred so the focus request runs after pending layout and visibility events; otherwise
      // the view may not be focusable yet.
      SwingUtilities.invokeLater(new Runnable()
         {
            @Override
            public void run()
            {
               fileView.requestFocus();
            }
         }
      );
   }
}
