package com.inet.report;

import com.inet.report.i18n.Msg;

import java.io.Serializable;

public class ReportMessageException extends ReportException implements Serializable {

	/**
	 * @param exceptionText the text of the exception
	 * @param exceptionNumber the error number
	 */
	ReportMessageException(String exceptionText, int exceptionNumber) {
		super(exceptionText, exceptionNumber);
	}

	/**
	 * create a exception using the translation in msg
	 * 
	 * @param msgKey the key to create the message
	 * @param attrs value attrs
	 * @param msg the translation
	 */
	ReportMessageException(String msgKey, Object[] attrs, Msg msg) {
		super(Msg.getMsg(msgKey, attrs), Msg.getMsgNumber(msgKey));
	}

}
