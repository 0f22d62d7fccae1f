/*
 * Checks before a refresh that every prompt used by a report and its subreports has a value, and
 * validates range-restricted values. collectUsedPrompts filters a context's prompt fields into
 * usedPrompts. checkPrompts walks the main context and then each subreport, optionally rebuilds
 * that list, and throws PromptRequestWarning with code -601 when a prompt still needs input.
 */
package com.inet.report;

import com.inet.report.list.ElementList3;
import com.inet.report.list.FieldList;

import java.util.Properties;

public final class ReportRefresher
{

   /**
    * Keeps prompts that are used or are stored-procedure parameters, in their original order;
    * without prompt fields, usedPrompts is left untouched.
    */
   static void collectUsedPrompts(ReportContext context)
   {
      if (context.promptFields == null)
         return;
      FieldList fieldList = new FieldList();

      PromptField field;

      for (int i = 0; i < context.promptFields.length; i++)
      {
        field = context.promptFields[i];
         if ((field.isUsed() || field.isParameterOfStoredProcedure()))
            fieldList.add(field);
      }
      context.usedPrompts = (PromptField[]) fieldList.toArray(new PromptField[fieldList.size()]);
   }


   /**
    * Busy contexts and those without prompt fields are skipped. A "promptonrefresh" property of
    * true or 1 rebuilds usedPrompts and makes every prompt that is not a subreport link require
    * input, even one that already has a value.
    */
   static void checkPrompts(ReportContext context, Properties prop)
      throws ReportException
   {
      ElementList3 reports;
    (reports = new ElementList3()).add(context);
      if (context.subreports != null)
         reports.addAll(context.subreports);

      for (int i = 0; i < reports.size(); i++)
      {
         ReportContext report;
         if ((report = (ReportContext)reports.get(i)).isBusy())
            continue;
         if ((report.promptFields == null) ||
          (report.promptFields.length == 0))
            continue;
         boolean flag = false;
         if (prop != null)
         {
            String promptOnRefresh = prop.getProperty("promptonrefresh", "false");
            flag = "true".equals(promptOnRefresh) || "1".equals(promptOnRefresh);
         }
         if (flag) {
            // The list is rebuilt for the report being checked.
            collectUsedPrompts(report);
         }
         if (report.usedPrompts == null)
            continue;
         // Without that property, a prompt needs input only when valueSet is false and getValue
         // returns null.
         for (int j = 0; j < report.usedPrompts.length; j++)
         {
            PromptField prompt;
            if (((prompt = report.usedPrompts[j]).isSubreportLink()) ||
             (((prompt.valueSet) || (prompt.getValue() != null)) && (!flag)))
               continue;
            throw new PromptRequestWarning("NeedPrompts", -601, Engine.engineOf(context));
         }
         // Only prompts with valueSet and useRange have their value range-checked; checkRange
         // failures propagate to the caller.
         for (int j = 0; j < report.usedPrompts.length; j++)
         {
            PromptField prompt;
            if (((prompt = report.usedPrompts[j]).isSubreportLink()) || (!prompt.valueSet))
               continue;
            if (report.usedPrompts[j].useRange)
            {
               report.usedPrompts[j].checkRange(report.usedPrompts[j].
                                                      getValue());
            }
         }
      }
   }
}
