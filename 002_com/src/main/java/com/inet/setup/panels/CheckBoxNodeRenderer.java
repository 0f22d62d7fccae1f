/*
 * Draws each tree row as a tristate check box on a panel, coloured for selected or plain rows. One
 * static panel and check box are shared by every instance and every row. Each call reconfigures
 * them from the CheckBoxNode and returns the same panel, which the tree paints as a stamp. A value
 * that is not a CheckBoxNode gets only the colours and keeps the text and state left by the
 * previous row.
 */
package com.inet.setup.panels;

import com.inet.lib.swing.widgets.TristateCheckBox;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renders the nodes of a JTree as tristate check boxes.
 */
class CheckBoxNodeRenderer implements TreeCellRenderer
{
  /**
   * Static, so creating another renderer lays out this same panel again and changes it for every
   * tree that uses it.
   */
  private static final JPanel RENDERER_PANEL = new JPanel();

  private final static TristateCheckBox CHECKBOX = TristateCheckBox.create("");

  private static final Color TREE_SELECTION_FOREGROUND = UIManager.getColor("Tree.selectionForeground");

  private static final Color TREE_SELECTION_BACKGROUND = UIManager.getColor("Tree.selectionBackground");

  private static final Color TREE_TEXT_FOREGROUND = UIManager.getColor("Tree.textForeground");

  private static final Color TREE_TEXT_BACKGROUNG = UIManager.getColor("Tree.textBackground");

  /**
   * Create the CheckBoxNodeRenderer
   */
  public CheckBoxNodeRenderer(JTree t)
  {
    CHECKBOX.setTristateSelectionAllowed(true);

    // The cell width is the tree's maximum width, and the height is the check box's preferred
    // height.
    int treeWidth = t.getMaximumSize().width;
    int height = CHECKBOX.getPreferredSize().height;

    int cellWidth = treeWidth;
    double[][] sizes = { {TableLayout.PREFERRED}, {TableLayout.PREFERRED}};
    RENDERER_PANEL.setLayout(new TableLayout(sizes));
    RENDERER_PANEL.setBackground(TREE_TEXT_BACKGROUNG);
    RENDERER_PANEL.add(CHECKBOX,"0,0,r,t");
    RENDERER_PANEL.setMinimumSize(new Dimension(cellWidth, height));
    RENDERER_PANEL.setPreferredSize(new Dimension(cellWidth, height));
    // The empty border of -2 at the top and 2 at the bottom shifts the content up by two pixels
    // without changing the total height.
    RENDERER_PANEL.setBorder(BorderFactory.createEmptyBorder(-2, 0, 2, 0));
  }

  /*
   * @see
   * javax.swing.tree.TreeCellRenderer#getTreeCellRendererComponent(javax.swing
   * .JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
   */
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                boolean selected, boolean expanded, boolean leaf, int row,
                                                boolean hasFocus)
  {
    // Both the check box and the panel get the colours, so the whole cell shows the selection
    // highlight.
    if (selected)
    {
      CHECKBOX.setForeground(TREE_SELECTION_FOREGROUND);
      CHECKBOX.setBackground(TREE_SELECTION_BACKGROUND);
      RENDERER_PANEL.setForeground(TREE_SELECTION_FOREGROUND);
      RENDERER_PANEL.setBackground(TREE_SELECTION_BACKGROUND);
    }
    else
    {
      CHECKBOX.setForeground(TREE_TEXT_FOREGROUND);
      CHECKBOX.setBackground(TREE_TEXT_BACKGROUNG);
      RENDERER_PANEL.setForeground(TREE_TEXT_FOREGROUND);
      RENDERER_PANEL.setBackground(TREE_TEXT_BACKGROUNG);
    }
    if ((value != null) && (value instanceof CheckBoxNode))
    {
      CheckBoxNode node = (CheckBoxNode) value;
      if (node.isPartial()) {
        CHECKBOX.setSelected(false); //the selected state must be false before state is set.
      } else {
        CHECKBOX.setSelected(node.isSelected());
      }
      CHECKBOX.setText(node.getTranslatedText());
      CHECKBOX.setEnabled(node.isEnabled());
      // Partial takes precedence over selected: partial gives state 2, selected 0, anything else
      // 1.
      if (node.isPartial())
      {
        CHECKBOX.setState(2);
      }
      else if (node.isSelected())
      {
        CHECKBOX.setState(0);
      }
      else
      {
        CHECKBOX.setState(1);
      }
    }

    return RENDERER_PANEL;
  }
  
  /**
   * Returns the shared panel, the same object getTreeCellRendererComponent hands out.
   */
  public Component getCheckRenderer() {
    return RENDERER_PANEL;
  }
}
