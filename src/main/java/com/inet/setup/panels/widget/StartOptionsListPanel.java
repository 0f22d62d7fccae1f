/*
 * Lays out start options as a two-column table. Each group gets a header label, one checkbox per
 * option and a blank spacer row in the right column, and the group image spans all those rows on
 * the left. The constructor records every checkbox in display order together with its option.
 * runChosenOptions later walks that list and runs each selected option's action, or, for an
 * unselected one, its negative action when there is one.
 */
package com.inet.setup.panels.widget;

import com.inet.setup.panels.widget.StartOption.OptionGroup;
import com.izforge.izpack.LocaleDatabase;

import info.clearthought.layout.TableLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel showing a list of checkable options, grouped in logical groups,  with an image and a header for each group.
 *
 */
public class StartOptionsListPanel extends JPanel {

    /**
     * Display order of the checkboxes; runChosenOptions iterates this list, so actions run in the
     * order shown.
     */
    private List<JCheckBox> checkboxes = new ArrayList<JCheckBox>();
    private Map<JCheckBox, StartOption> checkboxToOption = new HashMap<JCheckBox, StartOption>();

    public StartOptionsListPanel(LocaleDatabase langpack, Map<OptionGroup, List<StartOption>> options) {
        // Column 0 takes the image's preferred width and column 1 fills the rest; rows start empty
        // and are inserted one by one as components are added.
        double[][] sizes = new double[][] {
                {
                        TableLayout.PREFERRED, TableLayout.FILL
                },
                {

                }
        };
        TableLayout layout = new TableLayout(sizes);
        setLayout(layout);

        Set<OptionGroup> groups = options.keySet();

        int currRow = 0;
        // Groups appear in the iteration order of the map's key set.
        for (OptionGroup group: groups) {
            int beginningRow = currRow;

            JLabel lblGroupIcon = new JLabel(group.getImage());
            JLabel lblGroupText = new JLabel(langpack.getString(group.getDescription()));
            lblGroupText.setBorder(BorderFactory.createEmptyBorder(10,10,0,0));

            layout.insertRow(currRow, TableLayout.PREFERRED);
            add(lblGroupText, "1,"+currRow);

            currRow++;

            List<StartOption> mappers = options.get(group);
            for (StartOption startOption : mappers) {
                JCheckBox chkOption = new JCheckBox(startOption.getText());
                chkOption.setName(startOption.getText());
                chkOption.setToolTipText(startOption.getTooltipText());
                chkOption.setBorder(BorderFactory.createEmptyBorder(5,10,1,0));
                chkOption.setSelected(startOption.isInitiallySelected());

                layout.insertRow(currRow, TableLayout.PREFERRED);
                add(chkOption, "1,"+currRow);
                currRow++;

                checkboxes.add(chkOption);
                checkboxToOption.put(chkOption, startOption);
            }

            // Insert an empty row
            layout.insertRow(currRow++, TableLayout.PREFERRED);

            lblGroupIcon.setBorder(BorderFactory.createEmptyBorder(10,10,0,0));
            // Example: a group starting at row 0 with two options uses header row 0, checkbox rows
            // 1 and 2 and spacer row 3, so the image spans "0,0,0,3" and the next group starts at
            // row 4.
            add(lblGroupIcon, "0,"+beginningRow+",0,"+ (currRow - 1));
        }
    }

    public void runChosenOptions() {
        for (JCheckBox jCheckBox : checkboxes)
        {
            StartOption option = checkboxToOption.get(jCheckBox);
            if (jCheckBox.isSelected()) {
                option.getAction().run();
            } else {
                Runnable negative = option.getNegativeAction();
                if (negative != null)
                    negative.run();
            }
        }
    }
}
