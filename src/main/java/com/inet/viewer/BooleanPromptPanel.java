/*
 * Fills a read-only choice list for a yes/no prompt from a vector of single or range values. It
 * keeps at most one true and one false choice and shows the first value as the current one. When
 * the prompt is changeable, any boolean value still missing is added as an extra choice.
 */
package com.inet.viewer;

import java.util.Vector;

import javax.swing.JDialog;

public class BooleanPromptPanel extends PromptPanel {

    public BooleanPromptPanel(JDialog d, PromptData pd) {
        super(d, pd, false);
        // The field can't be typed into, so values come only from the choice list.
        getInputField().setEditable(false);
    }

    @Override
    void addItems(Vector v) {
        boolean containsTrue = false;
        boolean containsFalse = false;
        for (int i = 0; i < v.size(); i++) {
            TypedPromptValue pm;
            // For a range, only its lower bound counts.
            if (v.get(i) instanceof RangePromptValue) {
                pm = ((RangePromptValue) v.get(i)).getFrom();
            } else {
                pm = ((TypedPromptValue) v.get(i));
            }

            // Null values are skipped; a non-null value must be a Boolean or the cast throws
            // ClassCastException.
            if (pm.getValue() != null) {
                if (((Boolean) pm.getValue()).booleanValue() && !containsTrue) {
                    containsTrue = true;
                    input.addChoice(pm);
                }
                if (!((Boolean) pm.getValue()).booleanValue() && !containsFalse) {
                    containsFalse = true;
                    input.addChoice(pm);
                }
            }

            if (v.size() > 0) {
                TypedPromptValue tpv;
                if (v.get(0) instanceof RangePromptValue) {
                    tpv = ((RangePromptValue) v.get(0)).getFrom();
                } else {
                    tpv = ((TypedPromptValue) v.get(0));
                }
                input.setPromptValue(tpv);
            }
        }
        if (!containsFalse && promptData.isChangeable()) {
            input.addChoice(new TypedPromptValue(Boolean.valueOf(false), "", 8));
        }
        if (!containsTrue && promptData.isChangeable()) {
            input.addChoice(new TypedPromptValue(Boolean.valueOf(true), "", 8));
        }
    }

}
