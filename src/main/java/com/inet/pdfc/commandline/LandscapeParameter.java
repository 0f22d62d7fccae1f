/*
 * Switches the registered DifferencesPDFPresenter to a landscape page layout; the option takes no
 * value.
 */
package com.inet.pdfc.commandline;

import com.inet.pdfc.PDFC;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.CommandLineParameter;
import com.inet.pdfc.presenter.DifferencesPDFPresenter;

/**
 * Command line parameter that switches the PDF presenter to a landscape page layout.
 */
public class LandscapeParameter implements CommandLineParameter {

    @Override
    public String getKey() {
        return "landscape";
    }

    @Override
    public char getShortcut() {
        return 0;
    }

    @Override
    public boolean hasValue() {

        // No value is read, so execute ignores its value argument and getMissingArgMsg has nothing
        // to report.
        return false;
    }

    @Override
    public String getMissingArgMsg() {
        return null;
    }

    @Override
    public void execute(PDFC.ComparisonParameters cp, String value) {
        final DifferencesPDFPresenter presenter = cp.getPresenter(DifferencesPDFPresenter.class);
        // Without a registered DifferencesPDFPresenter, the message goes to standard output rather
        // than standard error, and the layout stays unchanged.
        if (presenter == null) {
            System.out.println(Msg.getMsg("ConsoleTool.Landscape.Error"));
        } else {
            presenter.setPagelayout(1121, 792, 10, 10, 10, 10);
        }
    }

    @Override
    public String getHelpMessage() {
        return "  " + Msg.getMsg("ConsoleTool.Help.Landscape");
    }

}
