package com.inet.report.config.gui.swing;

import com.inet.lib.swing.control.Control;
import com.inet.lib.swing.control.ControlDialog;
import com.inet.lib.swing.control.SimpleControlManager;
import com.inet.report.config.i18n.Localizer;
import com.inet.report.permissions.PermissionFiles;
import com.inet.report.permissions.PermissionSet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The permissions are shown in a configurable tree. A PermissionSet can be loaded into the tree, built from the tree
 * and compared with a permission file. The permissions are edited directly in the tree or in a dialog.
 */
public class PermissionTree extends JTree {

    /**
     * Node type codes used throughout this class are 0 root, 1 pattern, 2 permission group, 3
     * permission, 4 restriction group and 5 restriction; this root node is replaced by every call
     * to loadPermissions.
     */
    private PermissionTreeNode rootNode = new PermissionTreeNode("root", 0);

    private static final String newPatternText = Localizer.translate("Permission.newpattern");

    private ActionListener changeListener;

    /**
     * When false, renaming a pattern in the tree rejects names containing "/" or "\".
     */
    private boolean allowSlash = false;

    /**
     * Creates a empty <code>PermissionTree</code>
     * @param includeSlashInPatterns determines whether slashes and backslashes can be used in pattern names
     */
    public PermissionTree(boolean includeSlashInPatterns) {
        // This is assigned before loadPermissions runs, so the model's rename check already sees
        // the requested setting.
        allowSlash = includeSlashInPatterns;

        // Create the model for the tree and define some options
        setModel(new PermissionTreeModel(rootNode));
        // Single selection is required because editSelection, addNewItem and removeSelection act
        // on exactly one selection path.
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setEditable(true);
        // The root is hidden, so each pattern appears as a top level row and path index 1 is
        // always the pattern of a selected node.
        setRootVisible(false);

        // load empty permission set to initialize root node
        loadPermissions(new PermissionSet());
        // With the root hidden, this keeps expand handles on the top level pattern rows.
        setShowsRootHandles(true);

        // create renderer and editor
        PermissionTreeCellRenderer renderer = new PermissionTreeCellRenderer();
        setCellRenderer(renderer);
        // The editor shares the renderer so the edited text lines up after the node's icon; see
        // determineOffset.
        setCellEditor(new PermissionTreeCellEditor(this, renderer));

        // add a little doubleclick action to open the edit dialog of a permission or restriction
        this.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // A press outside any row is ignored, so toNode below always gets a real path.
                if (getRowForLocation(e.getX(), e.getY()) == -1) {
                    return;
                }
                if (isEnabled()) {
                    // Only a double click on a permission (3) or restriction (5) opens the dialog;
                    // other node types keep the tree's own double click handling.
                    if (e.getClickCount() == 2) {
                        TreePath selPath = getPathForLocation(e.getX(), e.getY());
                        PermissionTreeNode node = toNode(selPath);
                        // 3 = permission, 5 = restriction
                        if (node.getType() == 3 || node.getType() == 5) {
                            // The listener is notified even when the dialog was cancelled.
                            showEditDialog((PermissionTreeNode)node.getParent(), node, true);
                            fireChanged();
                        }
                    }
                }
            }

        });
    }

    /**
     * Launches the edit-mode for the selected node. For a permission or restriction node a dialog is opened to edit
     * multiple node properties at one time, else the node is put into edit mode.
     */
    public void editSelection() {
        TreePath selectedPath = getSelectionPath();
        if (selectedPath != null) {
            PermissionTreeNode selNode = (PermissionTreeNode)selectedPath.getLastPathComponent();
            if (selNode.getType() == 5 ||
                selNode.getType() == 3) {
                // A running inline edit is stopped first so that its pending value is not applied
                // after the dialog has changed the node.
                if (getEditingPath() != null) {
                    stopEditing();
                }
                showEditDialog((PermissionTreeNode)selNode.getParent(), selNode, true);
                fireChanged();
            } else {
                // Patterns are renamed inline; permission and restriction groups are refused by
                // PermissionTreeCellEditor.isCellEditable.
                startEditingAtPath(selectedPath);
            }
        }

    }

    /**
     * Adds a new item of the same kind as the selected node: a new pattern (if a pattern is selected), permission
     * (if a permission is selected) or restriction (if a restriction is selected). Does not add any child nodes.
     */
    public void addNewItem() {
        TreePath selectedPath = getSelectionPath();
        if (selectedPath != null) {
            PermissionTreeNode selNode = (PermissionTreeNode)selectedPath.getLastPathComponent();

            // The name is made unique among the selected node's siblings, for example "Admin"
            // becomes "Admin (1)" if "Admin" exists.
            String name = uniqueName(selNode.toString(), (PermissionTreeNode)selNode.getParent());

            switch (selNode.getType()) {
                case 1: // pattern
                    // The uniquified pattern name is passed in, so addPattern only falls back to
                    // the default pattern text when this name is empty.
                    addPattern(name);
                    break;
                case 3: // permission
                    // The new permission starts with the selected node's bits, and addPermission
                    // opens the dialog before anything is inserted.
                    addPermission(name, selNode.getBits());
                    break;
                case 5: // restriction
                    addRestriction(name, selNode.getBits());
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Returns null when the last path component is not a PermissionTreeNode.
     */
    private PermissionTreeNode toNode(TreePath selPath) {
        Object comp = selPath.getLastPathComponent();
        if (comp instanceof PermissionTreeNode) {
            return (PermissionTreeNode)comp;
        }
        return null;
    }

    /**
     * Remove the selected node. An empty permission or restriction group is removed too, so we always have a well
     * formed tree.
     */
    public void removeSelection() {
        TreePath selectedPath = getSelectionPath();
        // The row index is taken before removal so the selection can move to the row that now
        // takes this place.
        int selectedIndex = getRowForPath(selectedPath);
        if (selectedPath != null) {
            DefaultTreeModel treeModel = (DefaultTreeModel)getModel();
            PermissionTreeNode selNode = (PermissionTreeNode)selectedPath.getLastPathComponent();
            PermissionTreeNode parentNode = (PermissionTreeNode)selNode.getParent();
            treeModel.removeNodeFromParent(selNode);
            fireChanged();

            // 4 = restriction group, 2 = permission group
            if (parentNode.getType() == 4
                || parentNode.getType() == 2) {
                if (parentNode.getChildCount() == 0) {
                    treeModel.removeNodeFromParent(parentNode);
                }
            }
            // select another row
            if (getRowCount() <= selectedIndex) {
                selectedIndex = getRowCount() - 1;
            }
            setSelectionRow(selectedIndex);
        }
    }

    /**
     * Opens a dialog to edit the name and permission bits of a node.
     * @param parentNode parent node of the edited node
     * @param editPanel node to be edited
     * @param editExisting true if an existing node is edited, false for a newly created one
     * @return true if the dialog was not cancelled
     */
    private boolean showEditDialog(PermissionTreeNode parentNode, PermissionTreeNode editPanel, boolean editExisting) {
        // The panel checks names against parentNode's children and writes the result into the
        // edited node only on commit.
        PermissionEditPanel cp = new PermissionEditPanel(parentNode, editPanel, editExisting);
        Control[] control = new Control[] {
            cp
        };
        SimpleControlManager cm = new SimpleControlManager(control);
        Properties ps = new Properties();
        // Only the property map is passed to ControlDialog; its keys are interpreted by that
        // library.
        ps.put("TITLE_BAR_HIDE", Boolean.TRUE);
        ControlDialog cd = ControlDialog.create(cm, this, Localizer.translate("Permission.group.permissions"), ps);
        cd.setLocationRelativeTo(this);
        // This call is expected to block until the dialog is closed, so the cancelled flag can be
        // read right after.
        cd.setVisible(true);

        // A cancelled dialog calls rollback on the panel, which sets the flag read here.
        return !cp.isCancelled();
    }

    /**
     * Add a new pattern into the tree
     * @param name name of the new pattern
     */
    public void addPattern(String name) {
        if (name == null || name.length() == 0) {
            // An empty or null name falls back to the localized default pattern text, made unique
            // among the existing patterns.
            name = uniqueName(newPatternText, rootNode);
        }

        PermissionTreeNode node = new PermissionTreeNode(name, 1);
        ((DefaultTreeModel)getModel()).insertNodeInto(node, rootNode, rootNode.getChildCount());
        fireChanged();

        setSelectionPath(new TreePath(node.getPath()));
    }

    /**
     * Find a unique name for a new node
     * @param name first name to be checked
     * @param parentNode parent node of the name
     * @return the name or the name followed by a unique number
     */
    private String uniqueName(String name, PermissionTreeNode parentNode) {
        int i = 1;
        String original = name;
        boolean unique = false;
        while (!unique && parentNode != null) {
            unique = true;
            for (int j = 0; j < parentNode.getChildCount(); j++) {
                PermissionTreeNode child = (PermissionTreeNode)parentNode.getChildAt(j);
                if (name.equalsIgnoreCase(child.toString())) {
                    name = original + " (" + i + ")";
                    unique = false;
                    i++;
                    // After a clash the scan restarts from the first child, because the new
                    // candidate may match a child that was already passed.
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Add a new permission in the selected pattern
     * @param name name of the permission
     * @param bits permission bits, a combination of visible (4), write (2) and execute (1)
     */
    public void addPermission(String name, int bits) {
        TreePath selectedPath = getSelectionPath();
        if (selectedPath != null) {
            // Element 1 of the path is the pattern that owns the selection, whatever depth the
            // selected node has.
            PermissionTreeNode pattern = (PermissionTreeNode)selectedPath.getPath()[1];
            if (pattern != null) {
                PermissionTreeNode newParent = null;
                boolean found = false;
                for (int i = 0; i < pattern.getChildCount(); i++) {
                    PermissionTreeNode parent = (PermissionTreeNode)pattern.getChildAt(i);
                    if (parent.getType() == 2) {
                        found = true;
                        newParent = parent;
                        break;
                    }
                }
                DefaultTreeModel treeModel = (DefaultTreeModel)getModel();
                // newParent is null when the pattern has no permission group yet; the name is then
                // returned unchanged.
                String newPatternName = uniqueName(name, newParent);

                PermissionTreeNode newNode = new PermissionTreeNode(newPatternName, 3, bits);
                // The dialog runs before the group exists, so a cancelled dialog leaves no empty
                // permission group behind.
                if (showEditDialog(newParent, newNode, false)) {
                    if (!found) {
                        // A permission group is created only on confirmation, so each pattern has
                        // at most one group of type 2.
                        newParent = new PermissionTreeNode(2);
                        treeModel.insertNodeInto(newParent, pattern, pattern.getChildCount());
                    }
                    treeModel.insertNodeInto(newNode, newParent, newParent.getChildCount());
                    setSelectionPath(new TreePath(newNode.getPath()));
                }
                fireChanged();
            }
        }
    }

    /**
     * Add a new restriction in the selected pattern
     * @param name name of the restriction
     * @param bits permission bits, a combination of visible (4), write (2) and execute (1)
     */
    public void addRestriction(String name, int bits) {
        TreePath selectedPath = getSelectionPath();
        if (selectedPath != null) {
            // Element 1 of the path is the pattern that owns the selection, whatever depth the
            // selected node has.
            PermissionTreeNode pattern = (PermissionTreeNode)selectedPath.getPath()[1];
            if (pattern != null) {
                PermissionTreeNode newParent = null;
                boolean found = false;
                for (int i = 0; i < pattern.getChildCount(); i++) {
                    PermissionTreeNode parent = (PermissionTreeNode)pattern.getChildAt(i);
                    if (parent.getType() == 4) {
                        found = true;
                        newParent = parent;
                        break;
                    }
                }
                DefaultTreeModel treeModel = (DefaultTreeModel)getModel();
                // newParent is null when the pattern has no restriction group yet; the name is
                // then returned unchanged.
                String newPatternName = uniqueName(name, newParent);

                PermissionTreeNode newNode = new PermissionTreeNode(newPatternName, 5, bits);
                // The dialog runs before the group exists, so a cancelled dialog leaves no empty
                // restriction group behind.
                if (showEditDialog(newParent, newNode, false)) {
                    if (!found) {
                        // A restriction group is created only on confirmation, so each pattern has
                        // at most one group of type 4.
                        newParent = new PermissionTreeNode(4);
                        treeModel.insertNodeInto(newParent, pattern, pattern.getChildCount());
                    }
                    treeModel.insertNodeInto(newNode, newParent, newParent.getChildCount());
                    setSelectionPath(new TreePath(newNode.getPath()));
                }
                fireChanged();
            }
        }
    }

    /**
     * Returns a PermissionSet representing the tree
     * @return the PermissionSet
     */
    public PermissionSet buildPermissions() {

        PermissionSet permSet = new PermissionSet();
        for (int i = 0; i < rootNode.getChildCount(); i++) {

            PermissionTreeNode patternNode = (PermissionTreeNode)rootNode.getChildAt(i);

            // A pattern is added even if it has no permissions or restrictions, so empty patterns
            // survive a round trip.
            permSet.addPattern(patternNode.toString());

            for (int j = 0; j < patternNode.getChildCount(); j++) {

                PermissionTreeNode child = (PermissionTreeNode)patternNode.getChildAt(j);

                for (int k = 0; k < child.getChildCount(); k++) {
                    PermissionTreeNode child3 = (PermissionTreeNode)child.getChildAt(k);
                    // Children of a restriction group (4) become restrictions; children of any
                    // other group become permissions.
                    if (child.getType() == 4) {
                        permSet.addRestriction(patternNode.toString(), child3.toString(), child3.getBits());
                    } else {
                        permSet.addPermission(patternNode.toString(), child3.toString(), child3.getBits());
                    }
                }
            }
        }

        return permSet;
    }

    /**
     * Loads a PermissionSet into the tree.
     * @param permSet PermissionSet to be built
     */
    public void loadPermissions(PermissionSet permSet) {
        // A new root and model are built instead of clearing the old ones, so rootNode must be
        // replaced here as well.
        rootNode = new PermissionTreeNode("root", 0);
        PermissionTreeModel treeModel = new PermissionTreeModel(rootNode);

        // A null set leaves an empty tree.
        if (permSet != null) {

            String patterns[] = permSet.getPatterns();
            for (int i = 0; i < patterns.length; i++) {
                PermissionTreeNode patternNode = new PermissionTreeNode(patterns[i], 1);
                rootNode.add(patternNode);

                String[] permNames = permSet.getPermissionNames(patterns[i]);
                // A group node is created only when there are entries, so a loaded tree never
                // contains an empty group.
                if (permNames.length > 0) {
                    List<String> permChildern = new ArrayList<String>(Arrays.asList(permNames));
                    // Entries are sorted case insensitively for display, for example "beta",
                    // "Alpha" gives "Alpha", "beta".
                    Collections.sort(permChildern, String.CASE_INSENSITIVE_ORDER);
                    PermissionTreeNode parentPerm = new PermissionTreeNode(2);

                    patternNode.add(parentPerm);
                    for (int j = 0; j < permChildern.size(); j++) {
                        PermissionTreeNode permChild = new PermissionTreeNode((String)permChildern.get(j),
                            3, permSet.getPermissionBits(patterns[i], (String)permChildern.get(j)));
                        parentPerm.add(permChild);
                    }
                }

                String[] restNames = permSet.getRestrictionNames(patterns[i]);
                if (restNames.length > 0) {
                    List<String> restChildern = new ArrayList<String>(Arrays.asList(restNames));
                    Collections.sort(restChildern, String.CASE_INSENSITIVE_ORDER);
                    PermissionTreeNode parentRes = new PermissionTreeNode(4);
                    patternNode.add(parentRes);
                    for (int j2 = 0; j2 < restChildern.size(); j2++) {
                        PermissionTreeNode permChild = new PermissionTreeNode(restChildern.get(j2), 5,
                            permSet.getRestrictionBits(patterns[i], restChildern.get(j2)));
                        parentRes.add(permChild);
                    }
                }

            }
        }
        // The whole model is set at once, so the tree is notified a single time instead of once
        // per inserted node.
        setModel(treeModel);
        // When editing is interrupted, for example by a selection change, the typed name is
        // committed rather than discarded.
        setInvokesStopCellEditing(true);

        // getRowCount grows as rows are expanded, so this loop also expands the newly revealed
        // group rows and shows the whole tree.
        for (int i = 0; i < getRowCount(); i++) {
            expandRow(i);
        }
    }

    /**
     * Registers an ActionListener to this tree
     * @param listener listener
     */
    public void setChangeListener(ActionListener listener) {
        // Only one listener is kept; a later call replaces the earlier one.
        changeListener = listener;
    }

    /**
     * Notifies the registered listener and repaints the tree
     */
    private void fireChanged() {
        if (changeListener != null) {
            // The event id is 0 and the command is "changed".
            changeListener.actionPerformed(new ActionEvent(this, 0, "changed"));
        }
        repaint();
    }

    /**
     * Compares the underlying PermissionSet with the corresponding file.
     * @param permFile URL of the permission file
     * @return true if the permission file matches the contents of this tree
     */
    public boolean matchesFile(URL permFile) {
        // Both sets are compared with PermissionSet.equals, so this result depends on how that
        // class defines equality.
        PermissionSet fileSet;
        try {
            fileSet = PermissionFiles.load(permFile);
            return buildPermissions().equals(fileSet);
        } catch (IOException e) {

            // A file that cannot be read counts as not matching.
            return false;
        }
    }

    /**
     * Renderer to draw the node icon and the permission icons. Permissions and restrictions without any bit set are
     * drawn strike through.
     */
    class PermissionTreeCellRenderer extends DefaultTreeCellRenderer {

        /**
         * Icons are loaded once per renderer and reused for every cell.
         */
        private Icon visibleOnIcon = Main.getIcon("vis_on_16.png");

        private Icon writeOnIcon = Main.getIcon("write_on_16.png");

        private Icon executeOnIcon = Main.getIcon("exe_on_16.png");

        private Icon visibleOffIcon = Main.getIcon("vis_off_16.png");

        private Icon writeOffIcon = Main.getIcon("write_off_16.png");

        private Icon executeOffIcon = Main.getIcon("exe_off_16.png");

        private JPanel cellPanel = new JPanel();

        /**
         * The plain and strikethrough fonts are built lazily on the first paint, because the
         * renderer's font is only set up by then.
         */
        private Font normalFont;

        private Font strikeFont;

        public PermissionTreeCellRenderer() {
            super();
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                int row, boolean hasFocus) {
            DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer)super.getTreeCellRendererComponent(tree, value, sel,
                expanded, leaf, row, hasFocus);

            if (normalFont == null) {
                normalFont = getFont();
                // getAttributes returns a map, so the strikethrough attribute can be added to it
                // and used to build a derived font.
                Map<TextAttribute, Object> fontAttributes = (Map<TextAttribute, Object>)normalFont.getAttributes();
                fontAttributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
                strikeFont = new Font(fontAttributes);
            }
            // The normal font is reset on every call, because the shared renderer may still carry
            // the strikethrough font from the previous cell.
            renderer.setFont(normalFont);

            if ((value instanceof PermissionTreeNode)) {
                PermissionTreeNode node = (PermissionTreeNode)value;
                renderer.setIcon(((PermissionTreeNode)value).getIcon());
                // The disabled icon is set to the same icon, so a disabled tree still shows the
                // node type icons.
                renderer.setDisabledIcon(((PermissionTreeNode)value).getIcon());

                if (node.getType() == 5 || node.getType() == 3) {
                    // A new panel is built for each permission or restriction cell, holding the
                    // label followed by the three bit icons.
                    cellPanel = new JPanel();
                    cellPanel.setOpaque(false);
                    cellPanel.setLayout(new BoxLayout(cellPanel, BoxLayout.X_AXIS));
                    cellPanel.add(renderer);
                    cellPanel.add(Box.createHorizontalGlue());
                    int bits = node.getBits();
                    // draw visible, write and execute icons
                    if ((bits & 4) == 4) {
                        cellPanel.add(new JLabel(visibleOnIcon));
                    } else {
                        cellPanel.add(new JLabel(visibleOffIcon));
                    }
                    cellPanel.add(Box.createHorizontalStrut(5));
                    if ((bits & 2) == 2) {
                        cellPanel.add(new JLabel(writeOnIcon));
                    } else {
                        cellPanel.add(new JLabel(writeOffIcon));
                    }
                    cellPanel.add(Box.createHorizontalStrut(5));
                    if ((bits & 1) == 1) {
                        cellPanel.add(new JLabel(executeOnIcon));
                    } else {
                        cellPanel.add(new JLabel(executeOffIcon));
                    }
                    // A fixed width of 280 lines up the bit icons across rows; the height stays
                    // the panel's own preferred height.
                    cellPanel.setPreferredSize(new Dimension(280, cellPanel.getPreferredSize().height));
                    // An entry with no bits set, value 0, is drawn with strikethrough text.
                    if (bits == 0) {
                        renderer.setFont(strikeFont);
                    }
                    return cellPanel;
                }
            }
            return renderer;
        }

    }

    /**
     * Model that validates renamed nodes. Empty names, duplicate names, slashes in pattern names (unless allowed)
     * and wildcards in permission or restriction names are rejected.
     */
    class PermissionTreeModel extends DefaultTreeModel {

        public PermissionTreeModel(PermissionTreeNode node) {
            super(node);
        }

        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            PermissionTreeNode node = (PermissionTreeNode)path.getLastPathComponent();
            // A null or blank name is dropped silently and the old name is kept.
            if (newValue == null || newValue.toString().trim().equals("")) {
                return;
            }
            if (node.getType() == 1) {
                // Pattern names are compared case sensitively against the other top level nodes,
                // so "Foo" and "foo" can both exist.
                for (int i = 0; i < root.getChildCount(); i++) {
                    PermissionTreeNode child = (PermissionTreeNode)root.getChildAt(i);
                    if (child.toString().equals(newValue.toString()) && child != node) {
                        String message = Localizer.translate("Permission.duplicatePattern");
                        JOptionPane.showMessageDialog(PermissionTree.this, message, Localizer.translate("Logging.log.level.WARN"),
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                // Slash and backslash are both rejected unless allowSlash was set in the
                // constructor.
                if (node.getType() == 1 && !allowSlash) {
                    if (newValue.toString().contains("/") || newValue.toString().contains("\\")) {
                        String message = Localizer.translate("Permission.noslashallowed");
                        JOptionPane.showMessageDialog(PermissionTree.this, message, Localizer.translate("Logging.log.level.WARN"),
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            }

            if (node.getType() == 3 || node.getType() == 5) {
                PermissionTreeNode parent = (PermissionTreeNode)node.getParent();
                for (int i = 0; i < parent.getChildCount(); i++) {
                    Object sibling = parent.getChildAt(i);
                    // Sibling names are compared case insensitively. Renaming a node to a case
                    // variant of its own name is always allowed, because that second condition is
                    // then false.
                    if (newValue.toString().equalsIgnoreCase(sibling.toString())
                        && !node.toString().equalsIgnoreCase(newValue.toString())) {
                        String message = Localizer.translate("Permission.duplicatePattern");
                        JOptionPane.showMessageDialog(PermissionTree.this, message, Localizer.translate("Logging.log.level.WARN"),
                            JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                }

                // A name made of only "*" is accepted; any longer name containing "*", such as
                // "a*", is rejected.
                if (newValue.toString().contains("*") && newValue.toString().length() > 1) {
                    String message = Localizer.translate("Permission.nopatternallowed");
                    JOptionPane.showMessageDialog(PermissionTree.this, message, Localizer.translate("Logging.log.level.WARN"),
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            // The new text replaces the user object, which is the node's displayed name.
            node.setUserObject(newValue);
            // nodeChanged lets the tree resize and repaint the row for the new name.
            nodeChanged(node);
            fireChanged();
        }

    }

    /**
     * We prevent the editing of restriction and permission groups by just disabling the editor.
     */
    class PermissionTreeCellEditor extends DefaultTreeCellEditor {

        public PermissionTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer) {
            super(tree, renderer);
        }

        @Override
        protected void determineOffset(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
            if (renderer != null) {
                // The icon is taken from the node itself, so the edit field starts after the same
                // icon the renderer draws.
                editingIcon = ((PermissionTreeNode)value).getIcon();
                if (editingIcon != null) {
                    offset = renderer.getIconTextGap() + editingIcon.getIconWidth();
                } else {
                    offset = renderer.getIconTextGap();
                }
            } else {
                editingIcon = null;
                offset = 0;
            }
        }

        @Override
        public boolean isCellEditable(EventObject event) {
            // The decision uses the current selection, not the event location.
            TreePath path = tree.getSelectionPath();
            if (path != null) {
                PermissionTreeNode node = (PermissionTreeNode)path.getLastPathComponent();
                // Permission (2) and restriction (4) groups are never renamed inline.
                if (node.getType() == 4 || node.getType() == 2) {
                    return false;
                }
            }
            return super.isCellEditable(event);
        }
    }

}
