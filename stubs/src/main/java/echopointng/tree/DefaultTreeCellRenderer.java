// Stand-in for the EchoPointNG library class echopointng.tree.DefaultTreeCellRenderer, which no
// served artifact offers. It holds only the members the web GUI and the Tree stand-in call.
package echopointng.tree;

import java.io.Serializable;

import echopointng.Tree;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;

/**
 * Shows a node as a label with the text of the node and the icon the tree's icons give for the
 * kind of node.
 */
public class DefaultTreeCellRenderer implements TreeCellRenderer, Serializable {

    private static final long serialVersionUID = 1L;

    private Font font = new Font( Font.ARIAL, Font.PLAIN, new nextapp.echo2.app.Extent( 10, nextapp.echo2.app.Extent.PT ) );

    private Color foreground;

    private Color background;

    private Color selectedForeground = Color.WHITE;

    private Color selectedBackground = new Color( 0x316ac5 );

    /**
     * {@inheritDoc}
     */
    @Override
    public Label getTreeCellRendererText( Tree tree, Object value, boolean selected, boolean expanded, boolean leaf ) {
        Label label = new Label( value == null ? "" : String.valueOf( value ) );
        label.setFont( font );
        label.setForeground( selected ? selectedForeground : foreground );
        label.setBackground( selected ? selectedBackground : background );
        label.setLineWrap( false );
        label.setIcon( getTreeCellRendererIcon( tree, value, expanded, leaf ) );
        return label;
    }

    /**
     * @param tree the tree
     * @param value the node
     * @param expanded true if the node is expanded
     * @param leaf true if the node is a leaf
     * @return the icon of the tree's icons for the kind of node, or null
     */
    public ImageReference getTreeCellRendererIcon( Tree tree, Object value, boolean expanded, boolean leaf ) {
        DefaultTreeIcons icons = tree == null ? null : tree.getTreeIcons();
        if( icons == null ) {
            return null;
        }
        String key;
        if( tree.getModel() != null && value == tree.getModel().getRoot() ) {
            key = expanded ? DefaultTreeIcons.ICON_ROOTOPEN : DefaultTreeIcons.ICON_ROOT;
        } else if( leaf ) {
            key = DefaultTreeIcons.ICON_LEAF;
        } else {
            key = expanded ? DefaultTreeIcons.ICON_FOLDEROPEN : DefaultTreeIcons.ICON_FOLDER;
        }
        return icons.getIcon( key );
    }

    /**
     * @return the font of the labels
     */
    public Font getFont() {
        return font;
    }

    /**
     * @param font the font of the labels
     */
    public void setFont( Font font ) {
        this.font = font;
    }

    /**
     * @param foreground the text color of labels of not selected nodes
     */
    public void setForeground( Color foreground ) {
        this.foreground = foreground;
    }

    /**
     * @param background the background of labels of not selected nodes
     */
    public void setBackground( Color background ) {
        this.background = background;
    }

    /**
     * @param color the text color of labels of selected nodes
     */
    public void setSelectedForeground( Color color ) {
        this.selectedForeground = color;
    }

    /**
     * @param color the background of labels of selected nodes
     */
    public void setSelectedBackground( Color color ) {
        this.selectedBackground = color;
    }
}
