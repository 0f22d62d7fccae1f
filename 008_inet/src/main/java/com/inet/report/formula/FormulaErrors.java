/*
 * Builds positioned formula exceptions. createPositioned localizes the message ID through the
 * static message bundle when one exists, keeps the raw ID otherwise, and sets the location through
 * setPosition, which calls resetPosition first.
 */
package com.inet.report.formula;

import com.inet.report.ReportMessageBundle;

/**
 * A formula exception whose location is set with {@link #setPosition(TextRange)}.
 */
public class FormulaErrors extends FormulaException {

    private FormulaErrors(String sMsg, int errorId) {
        super(sMsg, errorId);
    }

    public static FormulaErrors createPositioned(String messageID, TextRange expression, Object... values) {
        String msg = messageID;
        ReportMessageBundle rmb = ReportMessageBundle.getStaticInstance();
        if (rmb != null) {
            msg = rmb.getInstance().getMsg(messageID, values);
        }
        int errorCode = ReportMessageBundle.getMsgNumber(messageID);
        FormulaErrors e = new FormulaErrors(msg, errorCode);
        e.setPosition(expression);
        return e;
    }
}
