/*
 * Turns command-line arguments into a comparison of two documents or two folders. main merges
 * quoted tokens, splices in any parameter files and sets -D system properties. It maps each dash
 * argument to a CommandLineParameter through ParameterLookup and records the values in an ordered
 * map; the first two bare arguments become the files. runComparison then has createComparer build
 * a ComparisonParameters object by running each recorded option's execute in lookup order, which
 * adds presenters, toggles Settings and fills the profile, and passes the result to a lazily
 * created PDFComparer. License activation and version output are option handlers, so they also run
 * when no files are given.
 */
package com.inet.pdfc;

import com.inet.annotations.PublicApi;
import com.inet.authentication.LoginProcessor;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.core.license.LicenseEntry;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.util.NetworkFunctions;
import com.inet.logging.LogManager;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.config.XMLProfile;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.InvalidLicenseException;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.permissions.PdfcLoginProcessor;
import com.inet.pdfc.plugin.CommandLineParameter;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.ConsolePresenter;
import com.inet.pdfc.presenter.DifferencesImagePresenter;
import com.inet.pdfc.presenter.DifferencesPDFPresenter;
import com.inet.pdfc.presenter.DifferencesPNGPresenter;
import com.inet.pdfc.presenter.DifferencesPrintPresenter;
import com.inet.pdfc.presenter.ExportPresenter;
import com.inet.pdfc.presenter.ReportPDFPresenter;
import com.inet.pdfc.presenter.ReportPresenter;
import com.inet.pdfc.results.painter.DiffConstants;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.util.FileNameUtil;
import com.inet.pdfc.util.LicenseHelper;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JOptionPane;

/**
 * Main class to allow a command-line based compare of two documents
 */
@PublicApi
public class PDFC {

    /**
     * Tested with matches(), so it must cover the whole argument, ignoring case; for example "-?"
     * and "-HELP" fit, "-helpme" does not.
     */
    private final static Pattern helpPattern = Pattern.compile("-(\\?|h|help|-help )", Pattern.CASE_INSENSITIVE);

    static {
        // Runs once when the class loads, before main starts, so the plugin filter and plugin
        // setup are in place before any option handler or lookup asks PluginManager for plugins.
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
        // Any Throwable from the version check, such as a NumberFormatException for a
        // specification version that is not a plain number, is printed and class loading carries
        // on.
        try {
            AccessController.doPrivileged((PrivilegedAction<String>)() -> {
                String javaVersionString = System.getProperty("java.vm.specification.version");
                // The specification version is read as a double, so "21" gives 21.0 and an old
                // style "1.8" gives 1.8, which is below the lower bound.
                double javaVersion = Double.parseDouble(javaVersionString);
                String message = null;
                // Versions below 21 and from 28 upward produce a message; versions 21 to 27
                // produce none. Either way the method only warns and startup continues.
                if (javaVersion < 21) {
                    message = "Your Java version " + javaVersionString
                        + " is too old. Please try a newer version of Java. The minimum version is " + 21
                        + "\nCurrent Java installation directory: " + System.getProperty("java.home");

                } else if (javaVersion >= 28) {
                    message = "Your Java version " + javaVersionString
                        + " is too new and has never been tested with this software. Please update to the latest version of the product or switch to Java version " + 27
                        + "\nCurrent Java installation directory: " + System.getProperty("java.home");

                }
                if (message != null) {
                    // This runs before main sets java.awt.headless, so whether a dialog or a
                    // console line appears depends on the headless state the JVM was started with.
                    if (GraphicsEnvironment.isHeadless()) {
                        System.err.println(message);
                    } else {
                        JOptionPane.showMessageDialog(null, message, "Setup Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
                return null;
            });
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
    }

    /**
     * Options which are present on the console
     */
    protected enum ConsoleOption implements CommandLineParameter {
        /**
         * The three-argument form with a message key marks the option as needing a value; that key
         * is printed when the value is missing. A shortcut of (char)0 is skipped by
         * ParameterLookup, so the option can only be given by its name.
         */
        ACTIVATE("activate", (char)0 /* no shortcut */, "ConsoleTool.MissingActivationKey") {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                // The value is the text after "-activate" or after "=", and activateFromKey tells
                // a full license from an activation key by its length.
                activateFromKey(optionParameter);
            }

        }, //
        /**
         * A flag without a value; when it is given, main continues even without files, and
         * runComparison only runs the handlers, so the version and license data are printed
         * without a comparison.
         */
        INFO("generateinfo", (char)0 /* no shortcut */, false) {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                printVersionInfo();
            }

        }, //
        /**
         * Flag with shortcut 'a'. Handlers run inside createComparer, before any comparer exists,
         * so the exit with status 2 below stops the JVM before a comparison starts if the license
         * is still invalid.
         */
        REUQESTANDACTIVATETRIAL("triallicense", 'a', false) {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                LicenseHelper.checkLicenseAndReport("ConsoleTool.ActivateLicenseFine", false, true, false);
                if (!PDFCLicenseChecker.getCurrentLicenseModel().isValid()) {
                    String message = Msg.getMsg("ConsoleTool.NeedLicense");
                    System.out.println(message);
                    System.exit(2);
                }
            }

        }, //
        /**
         * CONFIG comes before EXPORTALWAYS and the image options in declaration order, and
         * handlers run in that order, so those later options can remove the profile keys loaded
         * here and have their own settings take effect.
         */
        CONFIG("config", 'c', "ConsoleTool.MissingConfigName") {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                try {
                    // A path that cannot be read as an XML profile is only logged; the comparison
                    // still runs with the profile as it was.
                    XMLProfile profile = new XMLProfile(FileNameUtil.getUserFile(optionParameter));
                    parameters.getProfile().putValues(profile.getProperties());
                } catch (IllegalArgumentException | InvalidPropertiesFormatException ex) {
                    PDFCCore.LOGGER_CORE.error(ex);
                }
            }

        }, //
        /**
         * ROOT is declared before every option that creates a presenter, and presenters get the
         * root folder when they are constructed, so running it first makes them write to the
         * chosen folder.
         */
        ROOT("root", 'r', "ConsoleTool.MissingFolder") {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                File rootFolder = FileNameUtil.getUserFile(optionParameter);
                parameters.setRootFolder(rootFolder);
            }

        }, //
        /**
         * Takes a list of presenter names, for example "-export report,printpdf", and adds one
         * presenter for each known name.
         */
        PRESENTERS("export", (char)0 /* no shortcut */, true) {

            @Override
            public void execute( ComparisonParameters parameters, String optionParameter ) {
                // Lowercased and split on commas or semicolons with any spaces around them, so
                // "Report ; Image" gives "report" and "image".
                String[] values = optionParameter.toLowerCase().split("\\s*[,;]\\s*");
                for (String value : values) {
                    switch (value) {
                        case "report": {
                            // The format and password are read from optionValues only if -format
                            // or -exportpw already ran; those options also push their values onto
                            // an existing presenter, so the result is the same whichever runs
                            // first.
                            ReportPresenter pdfPresenter = new ReportPDFPresenter(true, true, parameters.getRootFolder());
                            String exportFormat = parameters.optionValues.get(EXPORT_FORMAT.name());
                            if (exportFormat != null) {
                                pdfPresenter.setExportFormat(exportFormat);
                            }
                            // A null password is passed on as is when -exportpw was not given.
                            pdfPresenter.setPassword(parameters.optionValues.get(EXPORT_PW.name()));
                            parameters.addPresenter(pdfPresenter);
                            break;
                        }
                        case "image":
                            parameters.addPresenter(new DifferencesImagePresenter(parameters.getRootFolder()));
                            break;
                        // Added to the list before it is configured; it is the same object, so the
                        // later setters still take effect.
                        case "printpdf": {
                            DifferencesPDFPresenter pdfPresenter = new DifferencesPDFPresenter(parameters.getRootFolder());
                            parameters.addPresenter(pdfPresenter);
                            pdfPresenter.setPassword(parameters.optionValues.get(EXPORT_PW.name()));
                            String embedding = parameters.optionValues.get(EXPORT_FONT_EMBEDDING.name());
                            if (embedding != null) {
                                // Boolean.parseBoolean gives true only for "true" in any case; any
                                // other text turns font replacement off.
                                pdfPresenter.setReplaceSystemFonts(Boolean.parseBoolean(embedding));
                            }
                            break;
                        }
                        case "printpng":
                            parameters.addPresenter(new DifferencesPNGPresenter(parameters.getRootFolder()));
                            break;
                        case "print": {
                            // Sends output to the default print service with A4 landscape
                            // attributes, as set up in createPrintPresenter.
                            parameters.addPresenter(createPrintPresenter());
                            break;
                        }
                        default:
                            // An unknown name is reported and skipped; the other names in the list
                            // are still handled.
                            System.err.println(Msg.getMsg("ConsoleTool.UnknownPresenter", value));
                    }
                }
            }

        }, //
        /**
         * Shortcut-only option without a value. Its presenter has the same class as the one from
         * "printpdf", so addPresenter puts it in place of that one, together with any password or
         * font setting made on it before.
         */
        OPTION_PRINT('p') {

            @Override
            public void execute( ComparisonParameters parameters, String optionParameter ) {
                parameters.addPresenter(new DifferencesPDFPresenter(parameters.getRootFolder()));
            }

        }, //
        /**
         * Adds the same report presenter as the "report" export name, with the format picked up if
         * -format already ran; EXPORT_PW runs later in declaration order and sets the password on
         * it.
         */
        OPTION_EXPORT('e') {

            @Override
            public void execute( ComparisonParameters parameters, String optionParameter ) {
                ReportPresenter pdfPresenter = new ReportPDFPresenter(true, true, parameters.getRootFolder());
                String exportFormat = parameters.optionValues.get(EXPORT_FORMAT.name());
                if (exportFormat != null) {
                    pdfPresenter.setExportFormat(exportFormat);
                }
                parameters.addPresenter(pdfPresenter);
            }

        }, //
        /**
         * Stores the value for presenters created later and also applies it to a report presenter
         * that already exists; getPresenter matches the exact class ReportPDFPresenter.
         */
        EXPORT_FORMAT("format", (char)0/*no shortcut*/, true) {

            @Override
            public void execute( ComparisonParameters parameters, String optionParameter ) {
                parameters.optionValues.put(this.name(), optionParameter);
                ReportPresenter pdfPresenter = parameters.getPresenter(ReportPDFPresenter.class);
                if (pdfPresenter != null) {
                    pdfPresenter.setExportFormat(optionParameter);
                }
            }

        }, //
        /**
         * The password goes to both PDF-writing presenters that may already exist and is kept in
         * optionValues for presenters created afterwards.
         */
        EXPORT_PW("exportpw", (char)0/*no shortcut*/, true) {

            @Override
            public void execute( ComparisonParameters parameters, String optionParameter ) {
                parameters.optionValues.put(this.name(), optionParameter);
                ReportPresenter pdfPresenter = parameters.getPresenter(ReportPDFPresenter.class);
                if (pdfPresenter != null) {
                    pdfPresenter.setPassword(optionParameter);
                }
                DifferencesPDFPresenter pdfPresenter2 = parameters.getPresenter(DifferencesPDFPresenter.class);
                if (pdfPresenter2 != null) {
                    pdfPresenter2.setPassword(optionParameter);
                }
            }

        }, //
        /**
         * Stored under the enum name, which is the key that the "printpdf" case reads when it
         * builds its presenter.
         */
        EXPORT_FONT_EMBEDDING("fontembedding", (char)0/*no shortcut*/, true) {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                // only used by the printpdf presenter
                parameters.optionValues.put(this.name(), optionParameter);
                DifferencesPDFPresenter pdfPresenter = parameters.getPresenter(DifferencesPDFPresenter.class);
                if (pdfPresenter != null) {
                    pdfPresenter.setReplaceSystemFonts(Boolean.parseBoolean(optionParameter));
                }
            }

        }, //
        /**
         * Flag with shortcut 'm'; it turns on the setting that limits output to pages with
         * differences.
         */
        COLLAPSE("minimize", 'm', false) {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                parameters.getSettings().setEnabled(true, Settings.OPTION.ONLYPAGESWITHDIFFS);
            }

        }, //
        /**
         * Name-only form, so a value is required and there is no shortcut.
         */
        TYPES("types") {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                List<VisibilitySetting> typesList = new ArrayList<>();
                String[] types = optionParameter.toLowerCase().split("\\s*[,;]\\s*");
                for (String type : types) {
                    boolean found = false;
                    // Each entry first matches an enum constant name, ignoring case; only when
                    // none matches are the aliases below tried. For example "added, meta" gives
                    // add and metadataChanged.
                    for (Modification.ModificationType t : Modification.ModificationType.values()) {
                        if (t.name().equalsIgnoreCase(type)) {
                            typesList.add(t);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        switch (type) {
                            case "addremove":
                                // One alias expands to every modification type that DiffConstants
                                // assigns to the added-or-removed group.
                                typesList.addAll(Arrays.stream(DiffConstants.getModificationType(DiffGroup.GroupType.AddedOrRemoved)).toList());
                                break;
                            case "added":
                                typesList.add(Modification.ModificationType.add);
                                break;
                            case "removed":
                                typesList.add(Modification.ModificationType.remove);
                                break;
                            case "replaced":
                                typesList.add(Modification.ModificationType.replace);
                                break;
                            case "modified":
                                typesList.add(Modification.ModificationType.attributeDifference);
                                break;
                            case "validationError":
                                typesList.add(Modification.ModificationType.validationError);
                                break;
                            case "meta":
                                typesList.add(Modification.ModificationType.metadataChanged);
                                break;
                            default:
                                System.err.println("Unknown difference type '" + type + "'");
                        }
                    }
                }
                // When nothing is recognised, only the warning is printed; the steps below still
                // run and leave every type disabled.
                if (typesList.isEmpty()) {
                    System.err.println("Warning: All difference types are hidden by parameter '-types'");
                }
                // Disabling every type before enabling the listed ones makes the list an exact
                // allow-list rather than an addition to what the profile already enables.
                parameters.getSettings().setEnabled(false, Modification.ModificationType.values());
                parameters.getSettings().setEnabled(true, typesList.toArray(new Modification.ModificationType[0]));
            }

        }, //
        HIGHLIGHTS("highlights") {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                // Same splitting as for -types; each known name is mapped to the id of a highlight
                // color setting.
                String[] highlights = optionParameter.toLowerCase().split("\\s*[,;]\\s*");
                List<String> highlightList = new ArrayList<>();
                for (String high : highlights) {
                    switch (high) {
                        case "regexp":
                            highlightList.add("REGEXP");
                            break;
                        case "unicode":
                            highlightList.add("TEXTTRANSFORM");
                            break;
                        case "multicolumn":
                            highlightList.add("MULTICOLUMN");
                            break;
                        case "invisible":
                            highlightList.add("INVISIBLEELEMENTS");
                            break;
                        case "annotation":
                            highlightList.add("ANNOTATION");
                            break;
                        case "headerfooter":
                            highlightList.add("HEADERFOOTER");
                            break;
                        default:
                            System.err.println("Unknown filter type '" + high + "'");
                    }
                }
                // Only a warning; unlike -types nothing is disabled here, so no setting changes
                // when no name is recognised.
                if (highlightList.size() == 0) {
                    System.err.println("Warning: All difference types are hidden by parameter '-highlights'");
                }
                // Only enables the named highlights and never disables the others.
                for (String type : highlightList) {
                    parameters.getSettings().setEnabled(true, new Painter.HighlightColorSetting(type));
                }
            }

        }, //
        SIDES("sides") {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                // Stays at 3, the same as "both", when the value is not recognised; the value is
                // only reported.
                byte sides = 3;
                switch (optionParameter.toLowerCase()) {
                    case "left":
                        sides = 1;
                        break;
                    case "right":
                        sides = 2;
                        break;
                    case "both":
                        sides = 3;
                        break;
                    default:
                        System.err.println("Unkown side to print '" + optionParameter + "'");
                        break;
                }
                // Only ExportPresenter instances already in the list are changed; presenters added
                // later by options that run after this one keep their own default.
                for (BasePresenter presenter : parameters.getPresenters()) {
                    if (presenter instanceof ExportPresenter) {
                        ((ExportPresenter)presenter).setPaintSides(sides);
                    }
                }
            }

        }, //
        HEADER("header") {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                // One boolean switches both header and footer; any value other than "true" turns
                // both off.
                parameters.getSettings().setEnabled(Boolean.parseBoolean(optionParameter), Settings.EXPORT.FOOTER, Settings.EXPORT.HEADER);
            }

        }, //
        /**
         * Boolean.parseBoolean again: "true" in any case enables scaling to page height, anything
         * else disables it.
         */
        SCALE("scaletofit") {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                parameters.getSettings().setEnabled(Boolean.parseBoolean(optionParameter), Settings.EXPORT.SCALETOPAGEHEIGHT);
            }

        }, //
        OVERLAP("overlap") {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                float alpha;
                try {
                    // The value is the transparency ratio, for example "0.5"; text that is not a
                    // float is reported and the option changes nothing.
                    alpha = Float.parseFloat(optionParameter);
                } catch (NumberFormatException ex) {
                    System.err.println("Option 'overlap' requires a transparency ratio instead of '" + optionParameter + "'");
                    return;
                }
                // Overlap painting is switched on only for ExportPresenter instances that already
                // exist when this option runs.
                for (BasePresenter presenter : parameters.getPresenters()) {
                    if (presenter instanceof ExportPresenter) {
                        ((ExportPresenter)presenter).setPaintOverlap(true);
                        ((ExportPresenter)presenter).setOverlapAlpha(alpha);
                    }
                }
            }
        }, //
        EXPORTALWAYS("exportAlways", (char)0 /* no shortcut */, false) {

            @Override
            public void execute(ComparisonParameters parameters, String optionParameter) {
                // Turns off the ONLY_ON_DIFFERENCES default that createComparer enables before
                // running any option.
                parameters.getSettings().setEnabled(false, Settings.EXPORT.ONLY_ON_DIFFERENCES);
                // drop the profile value so that the setting above is used
                ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.EXPORT_PDF_ALWAYS.name());
            }

        }, //
        /**
         * No handler; its presence is read only through parameterValues.containsKey in
         * runComparison, which turns on the retry-on-low-memory runner property.
         */
        RETRY_BATCH("retryFailed", (char)0 /* no shortcut */, false) {
        }, //
        /**
         * Shortcut-only and without a value, so parseArgument stores "true" and parseBoolean
         * enables the setting. Each image option adds a new image presenter, which takes the place
         * of an earlier one of the same class, so the image settings collect in Settings and not
         * in the presenter.
         */
        OPTION_XOR_IMAGES('x') {

            @Override
            public void execute( ComparisonParameters parameters, String optionParameter ) {
                parameters.addPresenter(new DifferencesImagePresenter(parameters.getRootFolder()));
                // The value decides whether XOR images are created.
                parameters.getSettings().setEnabled(Boolean.parseBoolean(optionParameter), Settings.EXPORT.CREATE_XORIMAGES);
                // drop the profile value so that the setting above is used
                ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.CREATE_XORIMAGES.name());
            }

        }, //
        /**
         * Same pattern as OPTION_XOR_IMAGES, for the original page images.
         */
        OPTION_ORIGINAL_IMAGES('o') {

            @Override
            public void execute( ComparisonParameters parameters, String optionParameter ) {
                parameters.addPresenter(new DifferencesImagePresenter(parameters.getRootFolder()));
                parameters.getSettings().setEnabled(Boolean.parseBoolean(optionParameter), Settings.EXPORT.CREATE_ORIGIMAGES);
                // drop the profile value so that the setting above is used
                ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.CREATE_ORIGIMAGES.name());
            }

        }, //
        /**
         * Same pattern, for the difference images of the first document only.
         */
        OPTION_CREATE_FIRST_IMAGES('f') {

            @Override
            public void execute( ComparisonParameters parameters, String optionParameter ) {
                parameters.addPresenter(new DifferencesImagePresenter(parameters.getRootFolder()));
                parameters.getSettings().setEnabled(Boolean.parseBoolean(optionParameter), Settings.EXPORT.CREATE_DIFFIMAGES_FIRST);
                // drop the profile value so that the setting above is used
                ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.CREATE_DIFFIMAGES.name());
            }

        }, //
        /**
         * Same pattern, for the difference images of the second document.
         */
        OPTION_CREATE_SECOND_IMAGES('s') {

            @Override
            public void execute( ComparisonParameters parameters, String optionParameter ) {
                parameters.addPresenter(new DifferencesImagePresenter(parameters.getRootFolder()));
                parameters.getSettings().setEnabled(Boolean.parseBoolean(optionParameter), Settings.EXPORT.CREATE_DIFFIMAGES_SECOND);
                // drop the profile value so that the setting above is used
                ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.CREATE_DIFFIMAGES.name());
            }

        }, //
        /**
         * Turns on difference images for both documents at once, whatever its value.
         */
        OPTION_CREATE_DIFF_IMAGES('i') {

            @Override
            public void execute( ComparisonParameters parameters, String optionParameter ) {
                parameters.addPresenter(new DifferencesImagePresenter(parameters.getRootFolder()));
                // Sets the same two settings that -f and -s set one at a time.
                parameters.getSettings().setEnabled(true, Settings.EXPORT.CREATE_DIFFIMAGES_FIRST);
                parameters.getSettings().setEnabled(true, Settings.EXPORT.CREATE_DIFFIMAGES_SECOND);
                // drop the profile value so that the settings above are used
                ((DefaultProfile)parameters.getProfile()).getProperties().remove(PDFCProperty.CREATE_DIFFIMAGES.name());
            }

        }, //
        /**
         * No handlers; the values are read in runComparison and set as passwords on the first and
         * second source, and are only warned about in folder mode.
         */
        PASSWORD1("p1", (char)0, true), //
        PASSWORD2("p2", (char)0, true); //

        /**
         * Option name without the dash, or null for shortcut-only options; ParameterLookup stores
         * it lowercased.
         */
        private String key;

        /**
         * Zero stands for no shortcut; ParameterLookup does not register a shortcut of zero.
         */
        private char shortcut;

        /**
         * When true, parseArgument takes the value from "=value" or from the next argument.
         */
        private boolean valueRequired;

        /**
         * Message key printed when a required value is missing; null means a generic message
         * naming the option is printed instead.
         */
        private String missingArgMsg;

        /**
         * Base constructor; the others delegate to it and leave missingArgMsg null unless they set
         * it.
         */
        private ConsoleOption( String key, char shortcut, boolean valueRequired ) {
            this.key = key;
            this.shortcut = shortcut;
            this.valueRequired = valueRequired;
        }

        /**
         * Shortcut-only: no name and no value, so the option can be typed only as a single letter,
         * alone or combined like "-xo".
         */
        private ConsoleOption( char shortcut ) {
            this(null, shortcut, false);
        }

        /**
         * Name-only: a value is required and there is no shortcut.
         */
        private ConsoleOption( String key ) {
            this(key, (char)0, true);
        }

        /**
         * Always requires a value and names the message key for when it is missing.
         */
        private ConsoleOption( String key, char shortcut, String missingArgMsg) {
            this(key, shortcut, true);
            this.missingArgMsg = missingArgMsg;
        }

        /**
         * Get the name of the parameter
         *
         * @return the parameter name (without dash)
         */
        @Override
        public String getKey() {
            return key;
        }

        /**
         * Get the shortcut for this parameter
         *
         * @return the shortcut or '\0' when no shortcut exists
         */
        @Override
        public char getShortcut() {
            return shortcut;
        }

        /**
         * Does this parameter have a value
         *
         * @return true - it is important to check this method for concatenated shortcut parameters, like '-xo'
         */
        @Override
        public boolean hasValue() {
            // Inside combined shortcuts an option that needs a value can only get it from
            // "=value", since parseArgument does not read the next argument there.
            return valueRequired;
        }

        /**
         * Help message for this parameter
         *
         * @return the help message, if null no help exists
         */
        @Override
        public String getHelpMessage() {
            return null;
        }

        @Override
        public String getMissingArgMsg() {
            // Read by printMissingArgument; null there falls back to a generic message.
            return missingArgMsg;
        }

        /**
         * Evaluates the option and applies it to the comparison parameters.
         *
         * @param parameters the parameters to compare
         * @param optionParameter the parameter value for the given option
         */
        @Override
        public void execute(ComparisonParameters parameters, String optionParameter) {
        }
    }

    /**
     * Both files stay null when only license or info options were given; runComparison and
     * createComparer test for that case.
     */
    private File originalFile;

    private File toCompareFile;

    /**
     * Recorded option values, with "true" for flags. Iteration follows the lookup's order, not the
     * order in this map.
     */
    private Map<CommandLineParameter, String> parameterValues;

    /**
     * Created lazily by getOrCreateComparer and reused, so repeated calls return the same
     * comparer.
     */
    private PDFComparer comparer;

    /**
     * Must be set before runComparison, because createComparer uses it to find the order in which
     * options run.
     */
    private ParameterLookup lookup;

    /**
     * PDFC instance to compare two files
     *
     * @param originalFile the first file
     * @param toCompareFile the second file
     * @param properties the option values
     */
    protected PDFC( File originalFile, File toCompareFile, Map<ConsoleOption, String> properties ) {
        this.originalFile = originalFile;
        this.toCompareFile = toCompareFile;
        // A LinkedHashMap copy, so the caller's map is not changed when values are added later.
        parameterValues = new LinkedHashMap<CommandLineParameter, String>();
        if (properties != null) {
            this.parameterValues.putAll(properties);
        }
    }

    /**
     * @param args [oldFile] [newFile] [options]
     * @throws InvalidPropertiesFormatException
     */
    public static void main( String[] args ) throws InvalidPropertiesFormatException {
        // Set before any AWT class is used by the comparison, so printing and image output run
        // without a display.
        System.setProperty("java.awt.headless", "true");
        // Done before anything is printed so that all console output uses the replaced streams.
        redirectConsoleEncoding();

        PDFCCorePlugin.setCommandLineMode();
        // No arguments print the help text; nothing else runs.
        if ( args == null || args.length == 0 ) {
            printHelp();
            return;
        }
        // Shell tokens such as "\"My" and "Docs.pdf\"" become one argument, My Docs.pdf.
        args = mergeQuotedArguments(args);

        // only enable the API plugins for the command line
        applyPluginFilter();

        // Installs the login processor for every thread before the comparison starts.
        LoginProcessor.setCurrentForAllThreads(new PdfcLoginProcessor());

        Map<CommandLineParameter, String> properties = new LinkedHashMap<>();
        ParameterLookup lookup = new ParameterLookup();
        File oldFile = null;
        File newFile = null;

        // Collect parameters
        ArrayList<String> processedParametersFiles = new ArrayList<>();
        // args can grow inside the loop when a parameters file is appended; the bound is read
        // again on each pass, so the appended tokens are processed in the same loop.
        for ( int i = 0; i < args.length; i++ ) {
            String s = args[i];

            /**
             * java properties
             */
            if (s.startsWith("-D")) {
                // "-Dname" without '=' sets the property to an empty string. The argument is then
                // done and does not go through parseArgument below.
                int idx = s.indexOf('=');
                if (idx == -1) {
                    System.setProperty(s.substring(2), "");
                } else {
                    // Split at the first '=' only, so "-Dkey=a=b" sets key to "a=b". The test is
                    // case-sensitive, so "-d..." is not taken as a property.
                    System.setProperty(s.substring(2, idx), s.substring(idx + 1));
                }
                continue;
            }

            /**
             * additional parameters file
             */
            if (s.startsWith("-parameters")) {
                // Accepts both "-parameters file" and "-parameters=file"; a missing or empty path
                // stops main with an error.
                String path;
                if (s.indexOf("=") < 0) {
                    if ( i >= args.length - 1 ) {
                        System.out.println(Msg.getMsg("ConsoleTool.ParamError", "-parameters"));
                        return;
                    }
                    path = args[++i];
                } else {
                    path = s.substring(s.indexOf("=") + 1);
                }
                if ( path.isEmpty() ) {
                    System.out.println(Msg.getMsg("ConsoleTool.ParamError", "-parameters"));
                    return;
                }
                File file = FileNameUtil.getUserFile(path);
                // Each file is added once by absolute path, so a file that names itself, or two
                // files naming each other, do not add tokens again and again.
                if ( !processedParametersFiles.contains(file.getAbsolutePath()) ) {
                    // The file's tokens go after all current arguments, so for an option given in
                    // both places the file's value is stored later and wins.
                    args = appendParametersFile(args, file);
                    processedParametersFiles.add(file.getAbsolutePath());
                }
                continue;
            }

            // Returns how many extra arguments the option used (0 or 1), -1 for an argument
            // without a dash, and -2 after an error has been printed, in which case main stops.
            int nArgs = parseArgument(args, i, properties, lookup);
            if ( nArgs >= 0) {
                i += nArgs;
                continue;
            }
            if ( nArgs == -2) {
                return;
            }
            if (oldFile != null && newFile == null && s.startsWith("-")) {
                System.out.println(Msg.getMsg("ConsoleTool.MissingSecondPDFfile", oldFile));
                return;
            }
            if ( helpPattern.matcher(s).matches() ) {
                printHelp();
                return;
            }

            // Bare arguments fill the first file, then the second; a third one prints an error and
            // the help text.
            if ( oldFile == null) {
                oldFile = FileNameUtil.getUserFile(s);
            } else if (newFile == null) {
                newFile = FileNameUtil.getUserFile(s);
            } else {
                System.out.println(Msg.getMsg("ConsoleTool.ParamError", s));
                System.out.println();
                printHelp();
                return;
            }
        }

        // Missing files are allowed only when an option that works without files was given:
        // activation, info or trial license.
        if ((oldFile == null || newFile == null)
                && properties.get(ConsoleOption.ACTIVATE) == null
                && properties.get(ConsoleOption.INFO) == null
                && properties.get(ConsoleOption.REUQESTANDACTIVATETRIAL) == null) {

            printHelp();
            return;
        }

        // Without any document parser plugin nothing can be read, so the process ends with status
        // 1.
        if (PluginManager.get(DocumentFactory.class).size() == 0) {
            String msg = Msg.getMsg("Error.MissingParserPlugin");
            PDFCCore.LOGGER_CORE.fatal(msg);
            System.exit(1);
        }
        // The raw Map cast lets plugin parameters in the map pass through a constructor whose keys
        // are typed as ConsoleOption; generic types are erased, so nothing checks this at runtime.
        PDFC pdfc = new PDFC(oldFile, newFile, (Map)properties);
        pdfc.setParameterLookup(lookup);
        pdfc.runComparison();
    }


    private static String[] appendParametersFile(String[] args, File file) {
        // A missing file is reported and the arguments come back unchanged.
        if (!file.exists()) {
            System.err.println(Msg.getMsg("ConsoleTool.MissingParametersFile", file.getAbsolutePath()));
            return args;
        }
        StringBuilder sb = new StringBuilder();
        try {
            // Lines are joined with spaces and then split on single spaces; runs of spaces give
            // empty tokens, which mergeQuotedArguments drops.
            Scanner scanner = new Scanner(file);
            while (scanner.hasNextLine()) {
                sb.append(scanner.nextLine().replace("\n", " "));
                sb.append(" ");
            }
            scanner.close();
        } catch (FileNotFoundException ex) {
            // After the existence check this is reached only if opening still fails; the text read
            // so far, usually nothing, is used.
            System.err.println(ex);
        }
        String[] str = sb.toString().split(" ");
        // Quoted paths inside the file are merged the same way as on the command line.
        str = mergeQuotedArguments(str);

        String[] newArgs = new String[args.length + str.length];
        System.arraycopy(args, 0, newArgs, 0, args.length);
        System.arraycopy(str, 0, newArgs, args.length, str.length);
        return newArgs;
    }


    private static String[] mergeQuotedArguments(String[] toMerge) {
        ArrayList<String> strings = new ArrayList<>();
        String quoted = null;
        for (String s : toMerge) {
            // Empty tokens, for example from double spaces in a parameters file, are dropped here.
            if (s.isEmpty()) {
                continue;
            }
            // A token that is quoted on both ends and longer than two characters, for example
            // "\"a.pdf\"", is stored without its quotes.
            if (((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'")))
                    && s.length() > 2 && quoted == null) {
                strings.add(s.length() > 2 ? s.substring(1, s.length() - 1) : s);
                continue;
            }
            // A token with an opening quote starts a buffer; the following tokens are added to it
            // with single spaces.
            if ((s.startsWith("\"")) || (s.startsWith("'") && quoted == null)) {
                quoted = s;
                continue;
            }
            // The closing token finishes the buffer, and every quote character in the joined text
            // is removed, not just the outer pair.
            if ((s.endsWith("\"")) || (s.endsWith("'") && quoted != null)) {
                quoted = quoted + " " + s;
                strings.add(quoted.replaceAll("[\"']", ""));
                quoted = null;
            } else if (quoted == null) {
                strings.add(s);
            } else {
                // A buffer that is still open when the input ends is not added to the result.
                quoted = quoted + " " + s;
            }
        }
        return strings.toArray(new String[0]);
    }

    private void setParameterLookup( ParameterLookup lookup ) {
        this.lookup = lookup;
    }

    /**
     * compare two files, two folders of files or two directories
     */
    protected void runComparison() throws InvalidPropertiesFormatException {
        // Without two files only the option handlers run, for example -activate; no license check
        // and no comparison follow.
        if ((this.originalFile == null) || (toCompareFile == null)) {
            // no files to compare: only run the option handlers, e.g. license activation
            createComparer(parameterValues.containsKey(ConsoleOption.RETRY_BATCH));
            return;
        }
        // Checked before the file checks; an invalid license ends the process with status 2.
        if (!PDFCLicenseChecker.getCurrentLicenseModel().isValid()) {
            String message = Msg.getMsg("ConsoleTool.NeedLicense");
            PDFCCore.LOGGER_CORE.fatal(message);
            // Skipped when the log already goes to standard output, so the message is not printed
            // twice.
            if (LogManager.getLogStream() != System.out) { // missing license is also important on the console
                System.out.println(message);
            }
            System.exit(2);
        }

        try {
            if (!originalFile.exists()) {
                System.err.println(Msg.getMsg("Error.DoesNotExist", originalFile.getPath()));
                return;
            }
            if (!toCompareFile.exists()) {
                System.err.println(Msg.getMsg("Error.DoesNotExist", toCompareFile.getPath()));
                return;
            }

            // Two folders start a batch comparison. The -p1 and -p2 values are not used for it,
            // and a warning says so.
            if (originalFile.isDirectory() && toCompareFile.isDirectory()) {
                PDFComparer comparer = createComparer(parameterValues.containsKey(ConsoleOption.RETRY_BATCH));
                if ((parameterValues.get(ConsoleOption.PASSWORD1) != null) || (parameterValues.get(ConsoleOption.PASSWORD2) != null)) {
                    PDFCCore.LOGGER_CORE.warn(Msg.getMsg("Error.Password.NotForBatch"));
                }
                comparer.batchCompare(originalFile, toCompareFile);
                return;
            } else if (!originalFile.isFile() || !toCompareFile.isFile()) {
                System.err.println(Msg.getMsg("Error.ParametersMustBeEqualTypes", originalFile, toCompareFile));
                return;
            }

            PdfSource first = new FilePdfSource(originalFile);
            if (parameterValues.get(ConsoleOption.PASSWORD1) != null) {
                first.setPassword(parameterValues.get(ConsoleOption.PASSWORD1));
            }
            PdfSource second = new FilePdfSource(toCompareFile);
            if (parameterValues.get(ConsoleOption.PASSWORD2) != null) {
                second.setPassword(parameterValues.get(ConsoleOption.PASSWORD2));
            }
            // Both sources are checked before either result is used, so a password hint for each
            // file is printed in one run.
            boolean firstReadable = canOpenDocument(first, "-p1");
            boolean secondReadable = canOpenDocument(second, "-p2");
            if (firstReadable && secondReadable) {
                PDFComparer comparer = createComparer(parameterValues.containsKey(ConsoleOption.RETRY_BATCH));
                comparer.compare(first, second);
            }
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
        } catch (InvalidLicenseException e) {
            System.err.println(e.getMessage());
        } catch (DocumentFactory.PasswordException e) {
            String name = e.getFilename();
            String message = Msg.getMsg(e.wasUsingPassword() ? "Error.Password.Incorrect" : "Error.Password.Missing", name);
            System.err.println(message);
        } catch (Exception e) {
            // Other exceptions may wrap a password exception; the cause chain is searched so that
            // it gets the same message.
            DocumentFactory.PasswordException pwException = findPasswordException(e);
            if (pwException != null) {
                String name = pwException.getFilename();
                String message = Msg.getMsg(pwException.wasUsingPassword() ? "Error.Password.Incorrect" : "Error.Password.Missing", name);
                System.err.println(message);
            } else {
                PDFCCore.LOGGER_CORE.error(e);
                // The stack trace is printed only when a log file is configured; otherwise the
                // error is only logged.
                String logging = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.LOG_FILE.getKey());
                if (logging != null && !logging.isEmpty()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks whether the document can be read; prints a password hint if a password problem occurs.
     */
    private boolean canOpenDocument( PdfSource source, String option ) {
        try {
            // A reduced read is enough to find password problems; try-with-resources closes the
            // document right away.
            try (Document document = DocumentReader.getInstance().readDocumentReduced(source)) {
                return true;
            }
        } catch (DocumentFactory.PasswordException e) {
            System.err.println(buildPasswordHint(e, option));
            return false;
        } catch (Exception e) {
            // Any other failure counts as readable and is left to the real comparison, whose
            // errors runComparison's catch blocks report.
            return true;
        }
    }

    private String buildPasswordHint( DocumentFactory.PasswordException exception, String option ) {
        String base = Msg.getMsg(exception.wasUsingPassword() ? "Error.Password.Incorrect" : "Error.Password.Missing",
                exception.getFilename());
        // The message for a wrong or missing password is wrapped in a hint that names the option
        // to use, "-p1" or "-p2".
        return Msg.getMsg("Error.Password.ParameterHint", base, option);
    }

    private static DocumentFactory.PasswordException findPasswordException( Throwable throwable ) {
        Throwable current = throwable;
        // Follows getCause until it is null and returns the first password exception found, or
        // null.
        while (current != null) {
            if (current instanceof DocumentFactory.PasswordException passwordException) {
                return passwordException;
            }
            current = current.getCause();
        }
        return null;
    }

    /**
     * Create a comparer for batch or single file compare with all its settings
     *
     * @param retryOnLowMemory whether the compare runner should retry on low memory
     * @return the comparer, or null if there are no files to compare
     * @throws InvalidPropertiesFormatException
     * @throws IllegalArgumentException
     */
    protected PDFComparer createComparer(boolean retryOnLowMemory) throws IllegalArgumentException, InvalidPropertiesFormatException {
        // A new parameter object is built on each call, with an empty XML profile and the folder
        // "differences" relative to the working directory, unless -root changes it.
        ComparisonParameters parameters = new ComparisonParameters(new XMLProfile(null), new File("differences"));
        // set default setting for the commandline: only print differences
        parameters.getSettings().setEnabled(true, Settings.EXPORT.ONLY_ON_DIFFERENCES);
        // The console presenter is always added first, and every other option adds to it.
        parameters.addPresenter(new ConsolePresenter());

        // Options run in lookup order, which is enum declaration order followed by plugin order,
        // not the order typed; "-types add -config x.xml" still runs CONFIG before TYPES.
        for (CommandLineParameter option: lookup.getAllParameters()) {
            if (!parameterValues.containsKey(option)) {
                continue;
            }
            option.execute(parameters, parameterValues.get(option));
        }

        // Returns null after the handlers ran when there are no files, which is the case for the
        // license-only path.
        if (originalFile == null || toCompareFile == null) {
            return null; // nothing to compare
        }
        // Both calls return the same cached comparer, so the configured object is the one that is
        // returned.
        parameters.configureComparer(getOrCreateComparer(retryOnLowMemory));
        return getOrCreateComparer(retryOnLowMemory);
    }

    private PDFComparer getOrCreateComparer(boolean retryOnLowMemory) {
        // retryOnLowMemory is captured by the first call only; later calls with a different value
        // get the comparer created then.
        if (comparer == null) {
            comparer = new PDFComparer() {
                @Override
                protected boolean isCreateTextSelectionData() {
                    // Turns off text selection data for command-line runs.
                    return false;
                }

                @Override
                CompareRunner createRunner() {
                    CompareRunner runner = super.createRunner();
                    if (retryOnLowMemory) {
                        runner.setComparerProperty(ComparatorProperty.retryOnLowMemory, "true");
                    }
                    return runner;
                }
            };
        }
        return comparer;
    }

    private static DifferencesPrintPresenter createPrintPresenter() {
        // The default service can be null when no default printer is configured; it is passed on
        // as is.
        PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
        PrintRequestAttributeSet printAttributes = new HashPrintRequestAttributeSet();
        printAttributes.add(MediaSizeName.ISO_A4);
        printAttributes.add(OrientationRequested.LANDSCAPE);
        return new DifferencesPrintPresenter(printService, printAttributes);
    }

    private static int parseArgument(String[] args, int i, Map<CommandLineParameter, String> properties, ParameterLookup lookup) {
        String arg = args[i];
        int nArgs = 0;
        // Arguments without a dash are files, signalled with -1.
        if (!arg.startsWith("-")) {
            return -1;
        }
        // At this point we assume it is a parameter
        String parameter = arg.substring(1); // -h or -config or --help
        String parameterValue = null;
        int idx = parameter.indexOf('=');
        // "-format=HTML" gives parameter "format" and value "HTML"; only the name is lowercased. A
        // '=' at index 0 is not split.
        if (idx > 0) { // split a parameter of the form key=value
            parameterValue = parameter.substring(idx + 1);
            parameter = parameter.substring(0, idx).toLowerCase();
        } else {
            parameter = parameter.toLowerCase();
        }
        // A name lookup comes first; a single character that is not a name is then tried as a
        // shortcut.
        CommandLineParameter param = lookup.findByKey(parameter);
        if (param == null && parameter.length() == 1) {
            param = lookup.findByShortcut(parameter.charAt(0));
        }
        if (param != null) {
            if (param.hasValue()) {
                if (parameterValue == null) {
                    // An option that needs a value as the last argument prints the missing-value
                    // message and returns -2.
                    if (i + 1 == args.length) {
                        printMissingArgument(param);
                        return -2;
                    }
                    // The next argument is used as the value, and nArgs tells main to skip it.
                    parameterValue = args[i + 1];
                    nArgs++;
                }
                // A value starting with '-' is accepted only if it parses as an int: "-5" passes,
                // while "-0.5" or "-x" count as a missing value.
                if (parameterValue.startsWith("-")) { // test for marked negative numbers, which are allowed
                    try {
                        Integer.parseInt(parameterValue);
                    } catch (Exception e) {
                        printMissingArgument(param);
                        return -2;
                    }
                }
                properties.put(param, parameterValue);
            } else {
                // Flags store "true", which is what the handlers' Boolean.parseBoolean calls see.
                properties.put(param, "true");
            }
            return nArgs;
        }
        // combined shortcuts behind a single dash, e.g. -xo
        for (int c=0; c < parameter.length(); c++) {
            // Every character is checked first, so for "-xq" with an unknown 'q' nothing is stored
            // and -2 is returned.
            param = lookup.findByShortcut(parameter.charAt(c));
            if (param == null) {
                System.out.println(Msg.getMsg("ConsoleTool.ParamError", parameter));
                return -2;
            }
        }
        // The second pass stores each option; "-xo" stores "true" for both OPTION_XOR_IMAGES and
        // OPTION_ORIGINAL_IMAGES.
        for (int c=0; c < parameter.length(); c++) {
            param = lookup.findByShortcut(parameter.charAt(c));
            // A value option inside a combination needs "=value", and that one value is stored for
            // each value option in the combination.
            if (param.hasValue()) {
                if (parameterValue == null) {
                    System.out.println(Msg.getMsg("ConsoleTool.NeedParam", parameter));
                    return -2;
                }
                properties.put(param, parameterValue);
            } else {
                properties.put(param, "true");
            }
        }
        // Combined shortcuts never take the next argument, so this returns 0 there.
        return nArgs;
    }

    private static void printMissingArgument( CommandLineParameter param ) {
        // Uses the option's own message key when it has one, otherwise a generic message with the
        // option name.
        if (param.getMissingArgMsg() == null) {
            System.out.println(Msg.getMsg("ConsoleTool.NeedParam", param.getKey()));
        } else {
            System.out.println(Msg.getMsg(param.getMissingArgMsg()));
        }
    }

    private static void printVersionInfo() {
        // print version, license and UID to console
        String version = getVersion(true, true);
        System.out.println("Version: " + version);

        LicenseModel licenseModel = PDFCLicenseChecker.getCurrentLicenseModel();
        System.out.println(Msg.getMsg("License.UID", PDFCLicenseChecker.getHashedHardwareKey(), NetworkFunctions.getLocalHostName()));
        String line = "'" + licenseModel.getLicenseTypeString() + "'";
        // Perpetual licenses show their major version; others show the expiration date in the
        // default locale's short format.
        if (licenseModel.isPerpetual()) {
            line += " for major version " + licenseModel.getLicenseVersion();
        } else {
            line += " valid until " + DateFormat.getDateInstance(DateFormat.SHORT).format(licenseModel.getExpirationDate());
        }
        System.out.println("License: " + line);
        // Only the first active license entry is detailed, including its error if it has one.
        Optional<LicenseEntry> licenseEntry = PDFCLicenseChecker.getLicenseList().stream().filter( ( e ) -> e.isActive() ).findFirst();
        if (licenseEntry.isPresent()) {
            LicenseEntry license = licenseEntry.get();
            for (LocalizedKey detail : license.getDetails()) {
                System.out.println(detail.getKey() + " = " + detail.getDisplayName());
            }
            if (license.getError() != null) {
                System.out.println("License error = " + license.getError());
            }
        }
        Date buildEx = Version.getTechnicalBuildExpirationDate();
        // Printed only when a build expiration date exists and is already in the past.
        if (buildEx != null && buildEx.getTime() < new Date().getTime()) {
            System.out.println(Msg.getMsg("License.BetaExpired"));
        }
    }

    private static void activateFromKey( String key ) {
        String licenseKey = null;
        // More than 100 characters is taken as a full license; shorter text is an activation key
        // sent for a license.
        if (key.length() > 100) { // we have a license and not an activation key
            licenseKey = key;
        } else {
            try {
                licenseKey = PDFCLicenseChecker.requestLicenseKeyAndWait(key);
            } catch (ConnectException ex) {
                System.out.println(Msg.getMsg("License.NoConnConsole"));
                System.out.println(Msg.getMsg("License.UID", PDFCLicenseChecker.getHashedHardwareKey(), NetworkFunctions.getLocalHostName()));
                System.out.println(Msg.getMsg("License.ActivationKey", key));
            } catch (Exception e) {
                // ignored, handled as a missing license below
            }
            if (licenseKey == null) {
                System.out.println(Msg.getMsg("License.ActivationKeyInvalid", key));
            }
        }
        LicenseModel licenseModel = PDFCLicenseChecker.createModelFromEncryptedLicenseKey(licenseKey);
        if (licenseModel.isValid()) {
            String info = "";
            if (licenseModel.getAdditionalInfo() != null && licenseModel.getAdditionalInfo().length() > 0) {
                info = " (" + licenseModel.getAdditionalInfo() + ")";
            }
            System.out.println(Msg.getMsg("License.Activated", licenseModel.getLicensee() + info));
            // When the license cannot be stored, the wrong-scope message is shown after the
            // activation message.
            if (!PDFCLicenseChecker.storeLicense(licenseKey)) {
                System.out.println(Msg.getMsg("License.WrongScope.Body"));
            }
        } else {
            System.out.println(licenseModel.getLicenseInfoText());
        }
    }

    /**
     * Recreates the console streams with the encoding given by the system property "file.encoding.actual", if set.
     */
    private static void redirectConsoleEncoding() {
        // With no "file.encoding.actual" property the console streams are left as they are.
        String currentStr = System.getProperty("file.encoding.actual");
        if (currentStr != null) {
            try {
                // New auto-flushing streams over the raw descriptors use the given charset; an
                // unknown charset name is logged and the old streams stay.
                System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true,
                        currentStr));
                System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true,
                        currentStr));
            } catch (UnsupportedEncodingException e) {
                PDFCCore.LOGGER_CORE.error(e);
            }
        }
    }

    /**
     * Get a version string
     *
     * @param appendBeta passed on to the version lookup
     * @param appendValidTime currently not used
     * @return the version string
     */
    public static String getVersion( boolean appendBeta, boolean appendValidTime ) {
        // appendValidTime is ignored; only appendBeta is passed on.
        return PDFCVersion.getVersion(appendBeta);
    }

    private static void printHelp() {
        StringBuilder buf = new StringBuilder();
        // Help lines come from parameters registered with the plugin manager; ConsoleOption's own
        // help message is null.
        List<CommandLineParameter> parameterList = ServerPluginManager.getInstance().get(CommandLineParameter.class);
        for (CommandLineParameter param: parameterList) {
            String helpMsg = param.getHelpMessage();
            if (helpMsg != null) {
                buf.append('\n').append(helpMsg);
            }
        }
        // The collected lines are inserted into the general help text together with the command
        // name.
        String body = Msg.getMsg("ConsoleTool.Help", Msg.getMsg("ConsoleTool.Help.Command"), buf.toString());
        System.out.println(body);
    }

    /**
     * Activate the product with an activation key or license
     *
     * @param activationOrLicenseKey an activation key or a license string
     */
    public final static void activateLicense( String activationOrLicenseKey ) throws IOException {
        String licenseKey = null;
        // Null or shorter than 8 characters is rejected at once with an InvalidLicenseException.
        if ((activationOrLicenseKey == null) || (activationOrLicenseKey.length() < 8)) {

            throw new InvalidLicenseException(Msg.getMsg("License.ActivationKeyInvalid", activationOrLicenseKey));
        } else if (activationOrLicenseKey.length() > 100) { // we have a license and not an activation key
            licenseKey = activationOrLicenseKey;
        } else {
            try {
                // An IOException from the online request is thrown to the caller; other failures
                // leave licenseKey null and end in InvalidLicenseException.
                licenseKey = PDFCLicenseChecker.requestLicenseKeyAndWait(activationOrLicenseKey);
            } catch (IOException ex) {
                throw ex;
            } catch (Exception e) {
                // ignored, handled as a missing license below
            }
            if (licenseKey == null) {
                throw new InvalidLicenseException(Msg.getMsg("License.ActivationKeyInvalid", activationOrLicenseKey));
            }
        }

        // Waits up to 500 ms on the key string's monitor; an interrupt starts the wait again, at
        // most 100000 times, and the first wait that is not interrupted ends the loop.
        synchronized (licenseKey) {
            for (int i = 0; i < 100000; i++) {
                try {
                    licenseKey.wait(500);
                    break;
                } catch (InterruptedException exc) {
                    // wait again after an interruption
                }
            }
        }

        LicenseModel licenseModel;

        try {
            // Parses the key without its first character; failure gives InvalidLicenseException.
            licenseModel = PDFCLicenseChecker.createModelFromEncryptedLicenseKey(licenseKey.substring(1));

        } catch (Exception e) {
            throw new InvalidLicenseException(Msg.getMsg("License.ActivationKeyInvalid", activationOrLicenseKey));
        }

        // If the shortened key gives a valid model, the call ends with InvalidLicenseException.
        if (licenseModel.isValid()) {
            throw new InvalidLicenseException(Msg.getMsg("License.ActivationKeyInvalid", activationOrLicenseKey));
        }
        try { // normal license key
            licenseModel = PDFCLicenseChecker.createModelFromEncryptedLicenseKey(licenseKey);
        } catch (Exception e) {
            throw new InvalidLicenseException(Msg.getMsg("License.ActivationKeyInvalid", activationOrLicenseKey));
        }
        // A valid model from the full key is stored and the method returns normally.
        if (licenseModel.isValid()) {
            PDFCLicenseChecker.storeLicense(licenseKey);
            return;
        }
        // license is not valid
        String info = licenseModel.getLicenseInfoText();
        // When there is no license, or the info text is empty, the generic invalid-key message is
        // thrown instead.
        if (licenseModel.isNoLicense()) {
            info = Msg.getMsg("License.ActivationKeyInvalid", activationOrLicenseKey);
        }
        if (info.length() == 0) {
            info = Msg.getMsg("License.ActivationKeyInvalid", activationOrLicenseKey);
        }
        throw new InvalidLicenseException(info);
    }

    /**
     * Set the fixed plugin restriction for java API.
     */
    private static void applyPluginFilter() {
        // The same filter call as in the static initializer.
        PluginManager.setPluginFilterForAPI();
    }

    /**
     * Class to lookup parameters
     */
    private static class ParameterLookup {

        /**
         * Maps each shortcut letter to its parameter; for a shortcut registered twice, the later
         * one wins.
         */
        private Map<Character, CommandLineParameter> shortcutMap = new HashMap<>();

        /**
         * Keys are stored lowercased to match parseArgument's lowercased names.
         */
        private Map<String, CommandLineParameter> keyMap = new HashMap<>();

        /**
         * Gives the order in which createComparer runs options: enum declaration order, then
         * plugin order.
         */
        private List<CommandLineParameter> parameters = new ArrayList<>(); // in registration order

        /**
         * Create a new ParameterLookup
         */
        @SuppressWarnings("unchecked")
        public ParameterLookup() {
            // Built-in options are registered first, so a plugin using the same key or shortcut
            // replaces them.
            for (ConsoleOption option: ConsoleOption.values()) {
                String id = option.getKey();
                if (id != null) {
                    keyMap.put(id.toLowerCase(), option);
                }
                char shortcut = option.getShortcut();
                if (shortcut != 0) {
                    shortcutMap.put(shortcut, option);
                }
                this.parameters.add(option);
            }
            List<CommandLineParameter> pluginParameters = ServerPluginManager.getInstance().get(CommandLineParameter.class);
            for (CommandLineParameter param: pluginParameters) {
                String id = param.getKey();
                if (id != null) {
                    // A plugin key that is already present replaces the entry without any message.
                    keyMap.put(id.toLowerCase(), param);
                }
                char shortcut = param.getShortcut();
                if (shortcut != 0) {
                    // A shortcut that is already mapped prints an error, and the plugin's mapping
                    // still replaces the old one.
                    if (shortcutMap.get(Character.valueOf(shortcut)) != null) {
                        System.out.println("ERROR: Shortcut parameter '" + shortcut + "' has multiple mappings and is thus ambiguous!");
                    }
                    shortcutMap.put(Character.valueOf(shortcut), param);
                }
                this.parameters.add(param);
            }
        }

        /**
         * Search for a parameter, comparing the key with a given string
         *
         * @param key the paramter key
         * @return the CommandLineParameter
         */
        public CommandLineParameter findByKey( String key ) {
            // The key is lowercased again, so callers can pass any case.
            return keyMap.get(key.toLowerCase());
        }

        /**
         * Find a parameter by the given shortcut character
         *
         * @param shortcut the character
         * @return the CommandLineParameter
         */
        public CommandLineParameter findByShortcut( char shortcut ) {
            // Null when no parameter uses this letter; parseArgument treats that as an unknown
            // option.
            return shortcutMap.get(Character.valueOf(shortcut));
        }

        /**
         * Get a list of all command line parameters
         *
         * @return the list of parameters
         */
        public List<CommandLineParameter> getAllParameters() {
            return parameters;
        }

    }

    /**
     * Parameter object holding all parameter for the comparison
     */
    @PublicApi
    public class ComparisonParameters {

        /**
         * Holds at most one presenter of each exact class, because addPresenter replaces by class.
         */
        private List<BasePresenter> presenters = new ArrayList<BasePresenter>();

        private File rootFolder;

        /**
         * Filled by -config and trimmed by options that remove profile keys so their settings take
         * effect.
         */
        private IProfile profile;

        private Settings settings;

        /**
         * Keyed by enum constant name; lets -format, -exportpw and -fontembedding reach presenters
         * created after them.
         */
        private Map<String, String> optionValues = new HashMap<>();

        /**
         * Null arguments fall back to an empty DefaultProfile and the folder "differences".
         */
        private ComparisonParameters(IProfile profile, File rootFolder) {
            this.profile = profile != null ? profile : new DefaultProfile();
            this.settings = new DefaultSetting();
            this.rootFolder = rootFolder != null ? rootFolder : new File("differences");
        }

        /**
         * Access the profile
         *
         * @return the profile
         */
        public IProfile getProfile() {
            return profile;
        }

        /**
         * Access the settings
         *
         * @return the settings to enable/disable comparison options
         */
        public Settings getSettings() {
            return settings;
        }

        /**
         * Add a presenter
         *
         * @param p the presenter
         */
        public void addPresenter( BasePresenter p ) {
            // remove any presenter of the same class
            for (BasePresenter present: presenters) {
                // Classes are compared exactly, so subclasses count as different presenters. The
                // loop breaks right after removing, so the list is not used by the iterator after
                // it changed.
                if (present.getClass() == p.getClass()) {
                    presenters.remove(present);
                    break;
                }
            }
            // The new presenter goes at the end, so a replaced presenter moves to the end of the
            // order.
            presenters.add(p);
        }

        /**
         * Get a certain presenter, e.g. to access report options
         *
         * @param <T> The presenter class
         * @param pClass the class
         * @return the presenter or null
         */
        public <T extends BasePresenter> T getPresenter( Class<T> pClass ) {
            // Matches the exact class only; asking for a superclass finds no subclass instance.
            for (BasePresenter presenter: presenters) {
                if (pClass == presenter.getClass()) {
                    return (T)presenter;
                }
            }
            return null;
        }

        /**
         * Access the presenter list
         *
         * @return the presenter list (unmodifiable list)
         */
        public List<BasePresenter> getPresenters() {
            // A read-only view; presenters are added through addPresenter so that the
            // one-per-class rule holds.
            return Collections.unmodifiableList(presenters);
        }

        /**
         * Get the root folder to write files to
         *
         * @return the rootFolder
         */
        public File getRootFolder() {
            return rootFolder;
        }

        /**
         * Set the root folder to write reports/images
         *
         * @param rootFolder the rootFolder to set
         */
        public void setRootFolder( File rootFolder ) {
            // Presenters already created keep the File they were given; only presenters created
            // afterwards use the new folder.
            this.rootFolder = rootFolder;
        }

        /**
         * Add all settings, presenters and parameters
         *
         * @param comparer the comparer to setup
         */
        private void configureComparer( PDFComparer comparer ) {
            // Passes the profile, the settings and each presenter in list order to the comparer.
            comparer.setProfile(profile);
            comparer.setSettings(settings);
            for (BasePresenter presenter: presenters) {
                comparer.addPresenter(presenter);
            }
        }

    }

}
