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
 * Renders the ConfigGroup as Panel with the Name and designates button as categories
 *
 */
public class GroupRenderer extends JPanel {

    private static final long serialVersionUID = 1L;
    private final ConfigGroup configGroup;
    private JPanel pnlCategories;
    private final ActionListener openCategoryAction;

    /**
     * @param configGroup {@link ConfigGroup} than will be rendered
     * @param openCategory Action to perform on click on Categories.
     * @param categoryColumnNumber Number of columns
     * @param owner Window to set as dialog-owner
     */
    public GroupRenderer(final ConfigGroup configGroup, final ActionListener openCategory, int categoryColumnNumber, Window owner){
        // The group is kept so fillCategories can read its categories later; the constructor adds
        // no buttons.
        this.configGroup = configGroup;
        this.openCategoryAction = openCategory;

        // main class panel
        this.setLayout(new BorderLayout());

        // title border
        JLabel lblIpFilter = new JLabel(configGroup.getLabel());
        lblIpFilter.setFont(lblIpFilter.getFont().deriveFont(Font.BOLD));
        lblIpFilter.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        this.add(lblIpFilter, BorderLayout.NORTH);

        // setup category panel
        pnlCategories = new JPanel(new LineBreakingFlowLayout(FlowLayout.LEFT, 10, 10));
        pnlCategories.setOpaque(false);
        this.add(pnlCategories, BorderLayout.CENTER);


    }

    /**
     * Adds one button per category and sets each button's client property "CATEGORY_KEY" to its
     * category. Calling it twice adds duplicate buttons.
     */
    public void fillCategories(){
        for (ConfigCategory category : configGroup.getCategories()){
            JButton button = new CategoryButton(category);
            button.addActionListener(openCategoryAction);
            pnlCategories.add(button);
            button.putClientProperty("CATEGORY_KEY", category);
            button.setBackground(this.getBackground());
        }

        // Revalidation is needed because the buttons are added after the panel may already be laid
        // out.
        this.revalidate();
    }

}
