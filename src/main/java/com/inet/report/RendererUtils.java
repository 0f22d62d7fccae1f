package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigKey;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.prompt.Prompt;

import java.util.ArrayList;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Some utils for the server implementations for the RendererBase.
 */
public class RendererUtils {

  private static ConfigValue<Boolean> NEVER_PROMPT = new ConfigValue<Boolean>(ConfigKey.PROMPT_BEHAVIOR) {

    @Override
    protected Boolean convert(@Nonnull String promptBehavior) throws IllegalArgumentException {
      return promptBehavior.equals("NEVER_PROMPT");
    }

  };

  private static ConfigValue<Boolean> ALLOW_PARAM_PROMPT = new ConfigValue<>(ConfigKey.ALLOW_PARAM_PROMPT);

  /**
   * Check if a refresh needs prompts.
   * 
   * @param report the final report
   * @param user the user parameters
   * @param createPrompts true if the prompts should be created and added to the thrown exception. false if it is not
   *          needed (load report with prompts)
   * @throws ReportException if something failed
   * @throws PromptRequestWarning if prompts are needed
   */
  public static void checkPrompts(RendererBase report, Properties user, boolean createPrompts) throws ReportException,
                                                                                          PromptRequestWarning {
    // When the configuration says never to prompt, no prompts are checked at all.
    if (NEVER_PROMPT.get()) {
      return;
    }

    String prop = "false";
    if (user != null) {
      prop = user.getProperty("promptonrefresh", "false");
    }
    // The promptonrefresh property set to "true" or "1" asks for prompts even when values are
    // present.
    boolean forceprompting = prop.equals("true") || prop.equals("1");

    ArrayList<RendererBase> renderers = new ArrayList<RendererBase>();
    renderers.add(report);
    if (report.subReports != null) {
      renderers.addAll(report.subReports);
    }

    for (int r = 0; r < renderers.size(); r++) {
      RendererBase renderer = renderers.get(r);
      // On-demand renderers are skipped; their prompts are not required here.
      if (renderer.isOnDemand()) {
        continue;
      }
      PromptField[] prompts = renderer.getPrompts();
      if (prompts != null) {
        int promptSize = prompts.length;
        for (int i = 0; i < promptSize; ++i) {
          PromptField prompt = prompts[i];
          // not at custom queries and subreport links
          if (((prompt.isUsed() || prompt.isParameterOfStoredProcedure()) && !prompt.isSubreportLink())) {
            //there is no value or prompt on refresh is enabled.
            if ((!prompt.valueSet && prompt.getValue() == null) || forceprompting) {
              // A missing value throws either DisabledPrompts, when parameter prompting is
              // disabled, or a PromptRequestWarning, which carries the prompts only when
              // createPrompts is true.
              if (!ALLOW_PARAM_PROMPT.get()) {
                throw ReportExceptionFactory.createReportException(ErrorCode.DisabledPrompts);
              } else {
                throw new PromptRequestWarning(
                    "NeedPrompts",
                    -601,
                    createPrompts
                        ? Engine.createSerializablePrompts(report)
                        : new Prompt[0]);
              }
            }
          }
        }

        // The ranges are checked only after the first loop finds no prompt without a value, so a
        // missing value is reported before a range error.
        for (int i = 0; i < promptSize; ++i) {
          PromptField prompt = prompts[i];
          // not at custom queries and subreport links
          if (((prompt.isUsed() || prompt.isParameterOfStoredProcedure()) && !prompt.isSubreportLink())) {
            if (prompt.valueSet && prompt.range) {
              prompt.checkRanges(prompt.getValue());
            }
          }
        }
      }
    }
  }

}
