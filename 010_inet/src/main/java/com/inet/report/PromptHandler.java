/*
 * Decides, before rendering, whether a report or its direct subreports still lack prompt values.
 * checkPromptsNeeded checks the main context and then each subreport context. For each prompt
 * field that counts, it either asks for prompts, fails with DisabledPrompts when prompting is
 * switched off in the configuration, or validates ranged values. Two static configuration flags
 * control this. The result is signalled by throwing PromptRequestWarning, so a caller must catch
 * it to collect the prompts.
 */
package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.prompt.Prompt;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Checks whether prompt values are still required before a report is rendered.
 */
public class PromptHandler {

    /**
     * Converts PROMPT_BEHAVIOR by an exact, case-sensitive match with NEVER_PROMPT; any other
     * value is false and the check goes ahead.
     */
    private static ConfigValue<Boolean> neverPromptFlag = new ConfigValue<Boolean>(ConfigKey.PROMPT_BEHAVIOR) {

        @Override
        protected Boolean convert(@Nonnull String strValue) throws IllegalArgumentException {
            return strValue.equals("NEVER_PROMPT");
        }

    };

    /**
     * When false, a missing value ends the check with the DisabledPrompts error instead of a
     * prompt request.
     */
    private static ConfigValue<Boolean> allowParamPromptFlag = new ConfigValue<Boolean>(ConfigKey.ALLOW_PARAM_PROMPT);

    /**
     * Checks if prompts are needed but not set.
     *
     * @param rc            the report context
     * @param promptOptions promptcollectOptions
     * @param handlePrompts handle prompts
     * @throws PromptRequestWarning the prompt request warning
     * @throws ReportException      the report exception
     */
    public static void checkPromptsNeeded(ReportContext rc, Properties promptOptions, boolean handlePrompts) throws ReportException, PromptRequestWarning {
        if (neverPromptFlag.get()) {
            return;
        }
        String reload = "false";
        if (promptOptions != null) {
            reload = promptOptions.getProperty("promptonrefresh", "false");
        }
        // Only the exact strings true or 1 turn this on. When it is on, every counted field
        // triggers a request even if its value is already set.
        boolean promptOnRefresh = reload.equals("true") || reload.equals("1");
        // Only the main context and its direct subReports are checked, in that order.
        List<ReportContext> report = new ArrayList<ReportContext>();
        report.add(rc);
        if (rc.subReports != null) {
            report.addAll(rc.subReports);
        }

        for (int i = 0; i < report.size(); i++) {
            ReportContext rc2 = report.get(i);
            // On-demand contexts are skipped entirely: no request and no range check.
            if (rc2.isOnDemand()) {
                continue;
            }

            final PromptField[] promptFields = rc2.getPromptFields();
            if (promptFields != null) {
                for (int x = 0; x < promptFields.length; x++) {
                    PromptField field = promptFields[x];
                    if ((!field.isUsed() && !field.isParameterOfStoredProcedure()) || field.isSubreportLink()) {
                        continue;
                    }

                    // The first field with no set flag and a null value ends the whole check by
                    // throwing.
                    if ((!field.valueSet && field.getValue() == null) || promptOnRefresh) {
                        if (!allowParamPromptFlag.get()) {
                            throw ReportExceptionFactory.createReportException(ErrorCode.DisabledPrompts);
                        }

                        // Prompts are built from the main context rc, and only when handlePrompts
                        // is true; otherwise the warning carries an empty array.
                        throw new PromptRequestWarning("NeedPrompts", -601, handlePrompts ? Engine.createPrompts(rc)
                                : new Prompt[0]);
                    }
                }

                // check the values of ranged prompt fields
                for (int x = 0; x < promptFields.length; x++) {
                    PromptField field = promptFields[x];
                    // Range checks run only after no field in this context needed a prompt, and
                    // only on counted fields whose value was explicitly set.
                    if (!field.isUsed() && !field.isParameterOfStoredProcedure() || field.isSubreportLink() || !field.valueSet) {
                        continue;
                    }
                    if (field.range) {
                        field.checkValueInRange(field.getValue());
                    }
                }
            }
        }
    }

}
