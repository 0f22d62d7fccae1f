/*
 * Fills a boolean prompt's non-editable input with at most one TRUE and one FALSE entry taken from
 * the given values, and selects the first given value. When the prompt is changeable, it adds
 * whichever of TRUE or FALSE is still missing, with an empty description.
 */
package com.inet.viewer;

import java.util.Vector;

import javax.swing.JDialog;

/**
 * Prompt input by combo box. Overrides populateValues from PromptPanelBase to add missing TRUE and FALSE entries to the list.
 */
public class BooleanPromptPanel extends PromptPanelBase {

    /**
     * Creates a panel with a non-editable input.
     * @param dialog Parent dialog.
     * @param param Information about the parameter.
     */
    public BooleanPromptPanel(JDialog dialog, PromptData param) {
        super(dialog, param, false);
        getInputPanel().setEditable(false);
    }

    @Override
    void populateValues(Vector pValues) {
        // The counters act as seen-flags, so each boolean is added only the first time it occurs;
        // for a range only its start value is looked at, and null values are skipped.
        int trueCount = 0;
        int falseCount = 0;
        for (int i = 0; i < pValues.size(); i++) {
            SinglePromptValue promptValue;
            if (pValues.get(i) instanceof RangePromptValue) {
                promptValue = ((RangePromptValue) pValues.get(i)).getStartValue();
            } else {
                promptValue = (SinglePromptValue) pValues.get(i);
            }
            if(promptValue.getValue() != null) {
                if ((Boolean) promptValue.getValue() && trueCount == 0) {
                    trueCount++;
                    inputPanel.addItem2( promptValue );
                }
                if (!(Boolean) promptValue.getValue() && falseCount == 0) {
                    falseCount++;
                    inputPanel.addItem2( promptValue );
                }
            }
            // This runs on every pass and always picks element 0, or its start value for a range,
            // so the first given value ends up selected.
            if(pValues.size() > 0) {
                if (pValues.get(0) instanceof RangePromptValue) {
                    promptValue = ((RangePromptValue)pValues.get(0)).getStartValue();

                } else {
                    promptValue = (SinglePromptValue) pValues.get(0);
                }
                inputPanel.setValue( promptValue );
            }
        }
        // Only changeable prompts get the missing entries, so a fixed prompt offers just the
        // values it was given.
        if (falseCount == 0 && promptData.isChangeable()) {
            inputPanel.addItem2( new SinglePromptValue( Boolean.FALSE, "", 8 ) );
        }
        if (trueCount == 0 && promptData.isChangeable()) {
            inputPanel.addItem2( new SinglePromptValue( Boolean.TRUE, "", 8 ) );
        }
    }
}
