package com.inet.report.configuration.renderer;

import com.inet.lib.swing.layout.LineBreakingFlowLayout;
import com.inet.report.config.structure.model.ConfigCategory;
import com.inet.report.config.structure.model.ConfigGroup;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel holding a group of categories.
 */
public class GroupPanel extends JPanel {

    private final ConfigGroup group;
    private JPanel categoryPanel;
    private final ActionListener listener;

    /**
     *
     * @param group : {@link ConfigGroup} (see this class for details)
     * @param listener : {@link ActionListener} which should be notified on category-selection (see this interface for details)
     * @param index not used
     * @param window not used
     *
     */
    public GroupPanel(ConfigGroup group, ActionListener listener, int index, Window window) {
        this.group = group;
        this.listener = listener;
        setLayout( new BorderLayout() );

        JLabel titleLabel = new JLabel(group.getLabel());
        titleLabel.setFont( titleLabel.getFont().deriveFont(Font.BOLD) );
        titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        add(titleLabel, BorderLayout.NORTH);

        // Tiles wrap to new lines with 10 px gaps both ways.
        categoryPanel = new JPanel(new LineBreakingFlowLayout(FlowLayout.LEFT, 10, 10));
        categoryPanel.setOpaque(false);
        add(categoryPanel, BorderLayout.CENTER);
    }

    /**
     * Loads all categories of the underlying group and displays the so-created CategoryPanels as its content.
     */
    public void populateCategories(){
        // Must be called explicitly. Each call adds a further set of tiles.
        for (ConfigCategory cat : group.getCategories()){
            JButton cP = new CategoryPanel(cat);
            cP.addActionListener(listener);
            categoryPanel.add(cP);
            // The category is attached to the button so the shared listener can tell which one was
            // chosen from the event source.
            cP.putClientProperty("CATEGORY_KEY", cat);
            // Tiles take the group background, so their hover border and fill colors derive from
            // it.
            cP.setBackground( this.getBackground() );
        }
        this.revalidate();
    }

}
