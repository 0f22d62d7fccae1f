/*
 * Reads the value of the imagescale option as a scale factor, stores it in the comparison settings
 * under IMAGE_SCALE_FACTOR and hands it to the DifferencesImagePresenter when one is registered.
 * It then removes the IMAGE_SCALE_FACTOR property from the profile, which must be a DefaultProfile
 * or the cast fails.
 */
package com.inet.pdfc.commandline;

import com.inet.pdfc.PDFC;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.CommandLineParameter;
import com.inet.pdfc.presenter.DifferencesImagePresenter;

public class ImageScaleParameter implements CommandLineParameter {

    @Override
    public String getKey() {
        return "imagescale";
    }

    @Override
    public char getShortcut() {
        return 0;
    }

    @Override
    public boolean hasValue() {
        return true;
    }

    @Override
    public String getMissingArgMsg() {
        return "ConsoleTool.MissingImageScale";
    }

    @Override
    public void execute(PDFC.ComparisonParameters cp, String argument) {
        // The pattern takes plain digits with an optional fraction, such as "2" or "0.75", and
        // rejects "-1", ".5" and "1e2", so parseDouble never sees a malformed number here.
        if (argument.matches("\\d+(\\.\\d+)?")) {
            double factor = Double.parseDouble(argument);
            cp.getSettings().setSetting(factor, Settings.IMAGE_SCALE_FACTOR.name());
            final DifferencesImagePresenter presenter = cp.getPresenter(DifferencesImagePresenter.class);
            // With no image presenter registered, the factor lives only in the settings.
            if (presenter != null) {
                presenter.setImageScaleFactor(factor);
            }
            ((DefaultProfile)cp.getProfile()).getProperties().remove("IMAGE_SCALE_FACTOR");
        } else {
            System.err.println(Msg.getMsg("ConsoleTool.Error.InvalidImageScale", getKey(), argument));
        }
    }

    @Override
    public String getHelpMessage() {
        return "  " + Msg.getMsg("ConsoleTool.Help.ImageScale");

    }
}
