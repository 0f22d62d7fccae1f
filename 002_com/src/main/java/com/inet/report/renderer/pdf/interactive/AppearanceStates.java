/*
 * Holds one on and one off appearance stream, both null until set, so a widget can create each
 * once and reuse the same pair on later layoutWidget calls.
 */
package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.AppearanceStream;

public class AppearanceStates {

    private AppearanceStream onAppearance;

    private AppearanceStream offAppearance;

    public AppearanceStates() {
        super();
    }

    public AppearanceStream getOnAppearance() {
        return onAppearance;
    }

    public void setOnAppearance( AppearanceStream onAppearance ) {
        this.onAppearance = onAppearance;
    }

    public AppearanceStream getOffAppearance() {
        return offAppearance;
    }

    public void setOffAppearance( AppearanceStream offAppearance ) {
        this.offAppearance = offAppearance;
    }
}
