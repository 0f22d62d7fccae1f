/*
 * Declares how an element's text is interpreted, as plain, RTF, HTML or advanced HTML (0 to 3),
 * along with a base URL; each value has a formula override.
 */
package com.inet.report;

public interface TextInterpretationProperties {
    int PLAIN_TEXT = 0;
    int RTF_TEXT = 1;
    int HTML_TEXT = 2;
    int ADVANCED_HTML_TEXT = 3;

    int getTextInterpretation();

    void setTextInterpretation(int i);

    FormulaField getTextInterpretationFormula();

    void setTextInterpretationFormula(FormulaField formulaField);

    void setBaseUrl(String str);

    String getBaseUrl();

    void setBaseUrlFormula(FormulaField formulaField);

    FormulaField getBaseUrlFormula();
}
