/*
 * Holds an on and an off appearance stream so a field can create them once and reuse them on later
 * layout calls; both stay null until set.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.AppearanceStream;

public class CheckStates{
    
    private AppearanceStream onAppearance;
    private AppearanceStream offAppearance;

    public AppearanceStream getOnAppearance() {
        return onAppearance;
    }

    public void setOnAppearance(AppearanceStream stream) {
        onAppearance = stream;
    }

    public AppearanceStream getOffAppearance() {
        return offAppearance;
    }

    public void setOffAppearance(AppearanceStream stream) {
        offAppearance = stream;
    }
}
