package com.inet.report.util;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.report.BaseUtils;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.EngineBundle;
import com.inet.report.Field;
import com.inet.report.PromptRequestWarning;
import com.inet.report.PropertiesChecker;
import com.inet.report.PromptValidator;
import com.inet.report.ReportException;
import com.inet.report.ReportGenerator;
import com.inet.report.ReportServerSetup;
import com.inet.report.SummaryFieldUtils;
import com.inet.report.cache.EngineFactory;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.prompt.Prompt;

import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Util class for engine specific tasks used by different projects.<br>
 * 
 * <i>This class is internal API and may be removed without notice!</i>
 */
@InternalApi
public class EngineUtils {

    /**
     * Creates a engine for the given properties.
     * 
     * @param props the properties to creates the engine for
     * @param checker the checker or null
     * @param factory the engine factory
     * @param req the origin that trigger this action
     * @return the engine
     * @throws ReportException thrown if checker throw a report exception
     */
    public static Engine createEngine(Properties props, PropertiesChecker checker, EngineFactory factory, Object req)
            throws ReportException {
        // The factory creates the engine first, because the checker needs an engine to check
        // against.
        Engine engine = factory.createEngine(props);
        if (checker != null) {
            // A ReportException from the checker is logged and rethrown. Any other failure is
            // logged, and the unchecked engine is still returned.
            try {
                checker.checkProperties(engine, props, req);
            } catch (ReportException e) {
                BaseUtils.printStackTrace(e);
                throw e;
            } catch (Throwable t) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning("Could not check properties:");
                }
                BaseUtils.printStackTrace(t);
            }
        }
        // Refresh runs only after the checker has passed, and only for cmd "rfsh".
        if ("rfsh".equals(props.getProperty("cmd"))) {
            ReportServerSetup.getEngineContext(engine).getDataManager().refresh();
        }
        return engine;
    }

    /**
     * Creates a report generator (engine or engine bundle) for the given properties.
     * 
     * @param props the properties to creates the generator for
     * @param checker the checker or null
     * @param factory the engine factory
     * @param req the origin that trigger this action
     * @return the generator
     * @throws ReportException thrown if checker throw a report exception
     */
    public static ReportGenerator createReportGenerator(Properties props, PropertiesChecker checker,
            EngineFactory factory, Object req) throws ReportException {
        ReportGenerator generator;
        String report = props.getProperty("report");
        String reports = props.getProperty("reports");
        // "report" takes precedence. "reports" is only used when "report" is absent.
        if (report == null && reports != null) {
            String formatID = props.getProperty("export_fmt");
            EngineBundle bundle = new EngineBundle(formatID);
            generator = bundle;
            // Names are split at ';', so "a.rpt;b.rpt" produces two engines.
            for (String file : reports.split(";")) {
                // Each engine gets its own copy of the properties. The bundle is stored under the
                // EngineBundle class object, which is not a String key.
                Properties subprops = (Properties) props.clone();
                subprops.put("report", file);
                subprops.put(EngineBundle.class, bundle);
                // The returned engine is not used here. Its properties carry the bundle to the
                // factory.
                createEngine(subprops, checker, factory, req);
                if (subprops.contains(EngineBundle.class)) {
                    throw new IllegalStateException("EngineFactory does not handle EngineBundle");
                }
            }
            // The original properties are applied to the bundle once all engines have been
            // created.
            ReportServerSetup.applyProperties(generator, props);
        } else {
            generator = createEngine(props, checker, factory, req);
        }
        return generator;
    }

    /**
     * Return the engine for the given datasource.
     *
     * @param ds the datasource
     * @return the engine
     */
    @Nonnull
    public static Engine getEngine(@Nonnull Datasource ds) {
        return SummaryFieldUtils.getEngine(ds);
    }

    /**
     * Check the prompt values of the given engine. If the definitions requires to ask user and the user has no
     * value for it a {@link PromptRequestWarning} is thrown. In addition each prompt value is checked against the
     * hints defined in the prompt definition.
     * @param engine the engine to validate
     * @param attachPrompts whether the prompts should be attached
     * @throws ReportException if a prompt value does not match the field hints
     * @throws PromptRequestWarning if a value for prompt is required
     */
    public static void checkPrompts(Engine engine, boolean attachPrompts)
            throws ReportException, PromptRequestWarning {
        Properties props = engine.getUserProperties();
        PromptValidator.validatePrompts(ReportServerSetup.getEngineContext(engine), props, attachPrompts);
    }

    /**
     * Creates the prompts that are serializable to client or something else.
     *
     * @param generator the generator to access the prompts
     * @return the serialized prompts
     */
    @Nonnull
    public static Prompt[] createSerializablePrompts(ReportGenerator generator) {
        return SummaryFieldUtils.createSerializablePrompts(generator);
    }

    /**
     * Checks if we are using the designer or not.
     * 
     * @return true if we are using the designer, otherwise false.
     */
    public static boolean isDesigner() {
        return AbstractStructureProvider.isDesigner();
    }

    /**
     * This method returns the <code>Engine</code> for the given field.
     *
     * @param field the field
     * @return the engine
     */
    public static Engine getEngineForField(Field field) {
        return ReportServerSetup.getEngineForField(field);
    }

    /**
     * Returns the i-net Clear Reports name depending on the license with the "Plus" suffix.
     * 
     * @param license the license info
     * @return the name
     */
    public static String getClearReportsName(LicenseKeyInfo license) {
        // If the runtime name of LicenseKeyInfo differs from this literal, the Free Edition name
        // is returned without consulting the license.
        if (!LicenseKeyInfo.class.getName().equals("com.inet.report.config.LicenseKeyInfo")) {
            return "i-net Clear Reports Free Edition";
        }
        return license.isPlus() ? "i-net Clear Reports Plus" : "i-net Clear Reports";
    }
}
