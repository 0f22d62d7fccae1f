/*
 * Edits a PermissionStore of users and roles through a PermissionTree2 view, a toolbar and a popup
 * menu. The toolbar and the popup hold the same action objects, so enabling or disabling an action
 * in updateActions affects both. Tree selection changes and setEnabled recompute which actions are
 * usable. Add, edit and duplicate all go through showEditDialog, which opens a PermissionEditPanel
 * on the shared store and then reloads the tree. loadPermissions and getPermissionsString exchange
 * the store as XML, and actions reported by the tree are passed on as a
 * "SystemPermissionChangeEvent" property change.
 */
package com.inet.report.config.gui.widget;

import com.inet.lib.swing.control.Control;
import com.inet.lib.swing.control.ControlDialog;
import com.inet.lib.swing.control.SimpleControlManager;
import com.inet.report.config.gui.swing.Main;
import com.inet.report.config.gui.swing.PermissionTree2;
import com.inet.report.config.gui.swing.PermissionTreeNode;
import com.inet.report.config.i18n.Localizer;
import com.inet.report.config.util.PropertyValidator;
import com.inet.report.permissions.Grantee;
import com.inet.report.permissions.Grantee.TYPE;
import com.inet.report.permissions.Permission;
import com.inet.report.permissions.PermissionMap;
import com.inet.report.permissions.PermissionStore;
import com.inet.report.permissions.PermissionStoreXmlHandler;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;

public class PermissionsPanel extends JPanel {
   private JToolBar toolBar;
   private PermissionTree2 permissionTree;
   private PermissionsPanel.LocaleBehavior treeListener;
   /**
    * Replaced as a whole by loadPermissions; every action and the tree work on this current
    * instance.
    */
   private PermissionStore permissions;
   private PropertyValidator context;
   private JPopupMenu popupMenu;
   private AbstractAction switchViewAction;
   private AbstractAction addUserAction;
   private AbstractAction addRoleAction;
   private AbstractAction duplicateAction;
   private AbstractAction removeAction;
   private AbstractAction editAction;

   public PermissionsPanel(PropertyValidator context) {
      this.toolBar = new JToolBar();
      this.permissionTree = new PermissionTree2();
      this.treeListener = new PermissionsPanel.LocaleBehavior();
      this.permissions = new PermissionStore();
      this.popupMenu = new JPopupMenu();
      // Toggles the tree between view modes 0 and 1; in mode 1 the remove action resets a
      // permission instead of deleting a grantee.
      this.switchViewAction = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            if (PermissionsPanel.this.permissionTree.getViewMode() == 1) {
               PermissionsPanel.this.permissionTree.setViewMode(0);
            } else {
               PermissionsPanel.this.permissionTree.setViewMode(1);
            }

         }
      };
      // New grantees start with a localized default name, which showEditDialog makes unique before
      // opening the editor.
      this.addUserAction = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            Grantee principal = new Grantee(Localizer.translate("Permission.newuser"), TYPE.USER);
            PermissionsPanel.this.showEditDialog(principal, false, (PermissionMap)null);
         }
      };
      this.addRoleAction = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            Grantee principal = new Grantee(Localizer.translate("Permission.newrole"), TYPE.ROLE);
            PermissionsPanel.this.showEditDialog(principal, false, (PermissionMap)null);
         }
      };
      // Only works on a selected user (node type 3) or role (node type 5) node; any other
      // selection does nothing.
      this.duplicateAction = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            PermissionTreeNode node = PermissionsPanel.this.permissionTree.getSelectedNode();
            if(node != null && (node.getNodeType() == 5 || node.getNodeType() == 3)) {
               TYPE type = TYPE.ROLE;
               if(node.getNodeType() == 3) {
                  type = TYPE.USER;
               }

               Grantee principal = new Grantee(node.toString(), type);
               // Copies the source grantee's current permissions so the editor starts from them
               // under the new name.
               PermissionMap permissionMap = new PermissionMap(PermissionsPanel.this.permissions.getPermissions(principal));
               // The name is made unique here, and doEdit is true below, so showEditDialog does
               // not rename it a second time.
               Grantee copyPrincipal = PermissionsPanel.this.makeUniqueName(principal);
               PermissionsPanel.this.showEditDialog(copyPrincipal, true, permissionMap);
            }

         }
      };
      // In view mode 1 the selected permission is reset to its default value for the grantees
      // below the node; in mode 0 the whole grantee is removed.
      this.removeAction = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            PermissionTreeNode n = PermissionsPanel.this.permissionTree.getSelectedNode();
            if(n != null) {
               if(PermissionsPanel.this.permissionTree.getViewMode() == 1) {
                  // Takes the permission from the nearest type-8 node on the path to the
                  // selection; if there is none, nothing changes.
                  Permission p = this.findPermissionInPath(n, (Permission)null);
                  Set grantees = new HashSet();
                  if(p != null) {
                     // Which grantees are reset depends on the selected node: a single user or
                     // role, all users, all roles, or every grantee.
                     grantees = PermissionsPanel.this.collectPermissions(n);
                     PermissionsPanel.this.assignPermissions(grantees, p);
                  }
               } else {
                  // In mode 0 a child of a user or role node is mapped to that parent;
                  // updateActions enables removal here only when such a principal node exists.
                  if(n.getNodeType() != 3 && n.getNodeType() != 5) {
                     n = PermissionsPanel.this.getSelectedPrincipalNode();
                  }

                  Grantee principal;
                  if(n.getNodeType() == 5) {
                     principal = new Grantee(n.toString(), TYPE.ROLE);
                  } else {
                     principal = new Grantee(n.toString(), TYPE.USER);
                  }

                  PermissionsPanel.this.permissions.removeGrantee(principal);
               }

               // The tree is reloaded even when nothing was changed.
               PermissionsPanel.this.permissionTree.refresh();
            }

         }

         // Walks the path from its first to its last element, so a later type-8 node overrides an
         // earlier one and the one closest to the selection wins.
         private Permission findPermissionInPath(PermissionTreeNode n, Permission permission) {
            TreeNode[] path = n.getPath();

            for(int i = 0; i < path.length; ++i) {
               PermissionTreeNode node = (PermissionTreeNode)path[i];
               if(node.getNodeType() == 8) {
                  permission = (Permission)node.getUserObject();
               }
            }

            return permission;
         }
      };
      // updateActions enables editing only while a principal can be found from the selection,
      // which resolves child nodes to their parent user or role.
      this.editAction = new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            PermissionTreeNode node = PermissionsPanel.this.permissionTree.getSelectedNode();
            if(node.getNodeType() != 3 && node.getNodeType() != 5) {
               node = PermissionsPanel.this.getSelectedPrincipalNode();
            }

            if(node != null) {
               Grantee principal;
               if(node.getNodeType() == 3) {
                  principal = new Grantee(node.toString(), TYPE.USER);
               } else {
                  principal = new Grantee(node.toString(), TYPE.ROLE);
               }

               PermissionsPanel.this.showEditDialog(principal, true, (PermissionMap)null);
            }

         }
      };
      this.context = context;
      this.initLayout();
   }

   /**
    * The old and new values are always FALSE and TRUE, so they never compare equal and every call
    * reaches the listeners.
    */
   private void firePropertyEvent(String eventName) {
      this.firePropertyChange(eventName, Boolean.FALSE, Boolean.TRUE);
   }

   /**
    * Sets each grantee's value for the permission to the permission's default, as a string.
    */
   private void assignPermissions(Set grantees, Permission permission) {
      Iterator iterator = grantees.iterator();

      while(iterator.hasNext()) {
         Grantee grantee = (Grantee)iterator.next();
         this.permissions.setPermission(grantee, permission, permission.getDefaultValue().toString());
      }

   }

   /**
    * doEdit false marks a new grantee, whose name is first made unique; permissionMap is null
    * except when duplicating.
    */
   private void showEditDialog(Grantee grantee, boolean doEdit, PermissionMap permissionMap) {
      if(!doEdit) {
         grantee = this.makeUniqueName(grantee);
      }

      // The editor works directly on this panel's store and honors the context's allow-empty
      // setting.
      PermissionEditPanel c = new PermissionEditPanel(grantee, this.permissions, permissionMap, this.context.isAllowEmpty());
      Control[] ca = new Control[]{c};
      Properties props = new Properties();
      props.put("TITLE_BAR_HIDE", Boolean.valueOf(true));
      ControlDialog dialog = ControlDialog.create(new SimpleControlManager(ca), this, Localizer.translate("SystemPermissions.title"), props);
      dialog.setLocationRelativeTo(this);
      dialog.setVisible(true);
      // Once setVisible returns, the tree is reloaded and the grantee the editor reports, if it
      // reports one, is selected.
      this.permissionTree.refresh();
      Grantee newGrantee = c.getPrincipal();
      if(newGrantee != null) {
         this.permissionTree.selectGrantee(newGrantee);
      }

   }

   /**
    * Appends a counter to the original name until the store has no permissions for that name; with
    * "Admin" and "Admin (1)" taken, the result is "Admin (2)".
    */
   private Grantee makeUniqueName(Grantee principal) {
      Grantee copyPrincipal = principal;

      // The counter always goes onto the base name, so names never become "Admin (1) (2)"; the
      // type is kept.
      for(int i = 1; this.permissions.getPermissions(copyPrincipal) != null; ++i) {
         copyPrincipal = new Grantee(principal.getName() + " (" + i + ")", principal.getType());
      }

      return copyPrincipal;
   }

   private void initLayout() {
      this.switchViewAction.putValue("SmallIcon", Main.getIcon("switch_view_16.png"));
      this.switchViewAction.putValue("Name", Localizer.translate("Permission.switchview"));
      this.switchViewAction.putValue("ShortDescription", Localizer.translate("Permission.switchview"));
      this.addUserAction.putValue("SmallIcon", Main.getIcon("user_add_16.gif"));
      this.addUserAction.putValue("Name", Localizer.translate("Permission.adduser"));
      this.addUserAction.putValue("ShortDescription", Localizer.translate("Permission.adduser"));
      this.addRoleAction.putValue("SmallIcon", Main.getIcon("usergroup_add_16.png"));
      this.addRoleAction.putValue("Name", Localizer.translate("Permission.addrole"));
      this.addRoleAction.putValue("ShortDescription", Localizer.translate("Permission.addrole"));
      this.editAction.putValue("SmallIcon", Main.getIcon("edit_16.gif"));
      this.editAction.putValue("Name", Localizer.translate("Permission.edit"));
      this.editAction.putValue("ShortDescription", Localizer.translate("Permission.edit"));
      this.duplicateAction.putValue("SmallIcon", Main.getIcon("duplicate_16.png"));
      this.duplicateAction.putValue("Name", Localizer.translate("Permission.duplicate"));
      this.duplicateAction.putValue("ShortDescription", Localizer.translate("Permission.duplicate"));
      this.removeAction.putValue("SmallIcon", Main.getIcon("delete_16.png"));
      this.removeAction.putValue("Name", Localizer.translate("Permission.remove"));
      this.removeAction.putValue("ShortDescription", Localizer.translate("Permission.remove"));
      // The same action instances go into the toolbar and the popup, so their enabled state always
      // matches.
      this.toolBar.add(this.switchViewAction);
      this.toolBar.addSeparator();
      this.toolBar.add(this.addUserAction);
      this.toolBar.add(this.addRoleAction);
      this.toolBar.addSeparator();
      this.toolBar.add(this.editAction);
      this.toolBar.add(this.duplicateAction);
      this.toolBar.add(this.removeAction);
      this.popupMenu.add(this.addUserAction);
      this.popupMenu.add(this.addRoleAction);
      this.popupMenu.add(this.editAction);
      this.popupMenu.add(this.duplicateAction);
      this.popupMenu.add(this.removeAction);
      this.toolBar.setFloatable(false);
      JScrollPane scrollPane = new JScrollPane(this.permissionTree);
      this.setLayout(new BorderLayout(5, 5));
      this.add(this.toolBar, "North");
      this.add(scrollPane, "Center");
      // Sets the initial enabled state before any selection exists, so edit, duplicate and remove
      // start disabled.
      this.updateActions();
      this.permissionTree.addTreeSelectionListener(this.treeListener);
      this.permissionTree.addMouseListener(this.treeListener);
      // The tree is attached to the store created in the constructor; loadPermissions later
      // replaces it.
      this.permissionTree.setPermissionStore(this.permissions);
   }

   /**
    * Selects the row under the pointer before showing the menu, so the actions apply to the row
    * that was clicked; a click on empty space keeps the current selection.
    */
   private void showPopup(JTree tree, Point p) {
      int selRow = tree.getRowForLocation(p.x, p.y);
      if(selRow >= 0) {
         tree.setSelectionRow(selRow);
      }

      this.popupMenu.show(tree, p.x, p.y);
   }

   /**
    * Unparseable or empty input yields an empty store instead of a null one.
    */
   public void loadPermissions(String permissionsString) {
      PermissionStore pstore = PermissionStoreXmlHandler.parse(permissionsString);
      if(pstore == null) {
         pstore = new PermissionStore();
      }

      this.permissions = pstore;
      this.permissionTree.setPermissionStore(pstore);
      // The tree's actions reach LocaleBehavior.actionPerformed, which turns them into a property
      // change for listeners of this panel.
      this.permissionTree.setActionListener(this.treeListener);
   }

   public String getPermissionsString() {
      return PermissionStoreXmlHandler.toXmlString(this.permissions);
   }

   /**
    * Passes the state on to the tree and recomputes the actions, since each of them depends on
    * isEnabled.
    */
   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      this.permissionTree.setEnabled(enabled);
      this.updateActions();
   }

   /**
    * Every action depends on the panel being enabled; add user and add role need nothing else.
    */
   private void updateActions() {
      boolean enabled = this.isEnabled();
      PermissionTreeNode selectedPrincipal = this.getSelectedPrincipalNode();
      boolean hasselection = selectedPrincipal != null;
      // Switching views is allowed only when the store has at least one grantee.
      boolean haspermissions = this.permissions.getGrantees().size() > 0;
      int selectedType = 0;
      if(this.permissionTree.getSelectedNode() != null) {
         selectedType = this.permissionTree.getSelectedNode().getNodeType();
      }

      // In view mode 1 any selected node except type 7 counts as removable, even if no principal
      // can be found.
      boolean valueNode = this.permissionTree.getViewMode() == 1 && selectedType != 7;
      this.editAction.setEnabled(hasselection && enabled);
      // Duplicate needs the user or role node itself to be selected; a selected child node
      // resolves to a principal but still does not qualify.
      this.duplicateAction.setEnabled(selectedPrincipal != null && selectedPrincipal == this.permissionTree.getSelectedNode() && enabled);
      this.removeAction.setEnabled(enabled && (valueNode || hasselection));
      this.switchViewAction.setEnabled(enabled && haspermissions);
      this.addUserAction.setEnabled(enabled);
      this.addRoleAction.setEnabled(enabled);
   }

   /**
    * Returns the selected user or role node, or in view mode 0 the parent of a selected child when
    * that parent is a user or role; otherwise null.
    */
   private PermissionTreeNode getSelectedPrincipalNode() {
      PermissionTreeNode node = this.permissionTree.getSelectedNode();
      if(node != null) {
         if(node.getNodeType() != 5 && node.getNodeType() != 3) {
            if(this.permissionTree.getViewMode() == 0) {
               PermissionTreeNode parentNode = (PermissionTreeNode)node.getParent();
               if(parentNode.getNodeType() == 5 || parentNode.getNodeType() == 3) {
                  return parentNode;
               }
            }
         } else {
            return node;
         }
      }

      return null;
   }

   /**
    * Node type 3 or 5 gives that single grantee, 2 all users, 4 all roles, 8 every grantee; any
    * other type gives an empty set, so assignPermissions changes nothing.
    */
   private Set collectPermissions(PermissionTreeNode n) {
      Set grantees = new HashSet();
      if(n.getNodeType() == 3) {
         grantees.add(new Grantee(n.toString(), TYPE.USER));
      } else if(n.getNodeType() == 5) {
         grantees.add(new Grantee(n.toString(), TYPE.ROLE));
      } else if(n.getNodeType() == 2) {
         grantees = this.permissions.getGrantees(TYPE.USER);
      } else if(n.getNodeType() == 4) {
         grantees = this.permissions.getGrantees(TYPE.ROLE);
      } else if(n.getNodeType() == 8) {
         grantees = this.permissions.getGrantees();
      }

      return (Set)grantees;
   }

   /**
    * Refreshes the actions on selection change and shows the popup on the platform's popup
    * trigger.
    */
   class LocaleBehavior extends MouseAdapter implements TreeSelectionListener, ActionListener {
      public void valueChanged(TreeSelectionEvent e) {
         PermissionsPanel.this.updateActions();
      }

      /**
       * Both press and release are checked because platforms differ in which of the two is the
       * popup trigger.
       */
      public void mousePressed(MouseEvent e) {
         if(e.isPopupTrigger()) {
            PermissionsPanel.this.showPopup(PermissionsPanel.this.permissionTree, e.getPoint());
         }

      }

      public void mouseReleased(MouseEvent e) {
         if(e.isPopupTrigger()) {
            PermissionsPanel.this.showPopup(PermissionsPanel.this.permissionTree, e.getPoint());
         }

      }

      /**
       * Only events whose source is the tree are forwarded as a permission change.
       */
      public void actionPerformed(ActionEvent e) {
         if(e.getSource() == PermissionsPanel.this.permissionTree) {
            PermissionsPanel.this.firePropertyEvent("SystemPermissionChangeEvent");
         }

      }
   }
}
