/*
 * Looks up localized strings in a resource bundle that is loaded once when the class initializes.
 * Missing keys become text wrapped in dollar signs instead of causing a failure.
 */
package com.inet.report.repository.filechooser.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Msg {
	
	private static final ResourceBundle bundle =
		ResourceBundle.getBundle("com.inet.report.repository.filechooser.i18n.LanguageResources");

	
	public static String getMsg(String key, Object param1){
		return getMsg(key, new Object[]{param1});
	}
	
	/**
	 * Any lookup failure yields the key wrapped in dollars, so a gives $a$.
	 */
	public static String getMsg(String key){
		String result;
		try{
			result = bundle.getString(key);
		}catch(Throwable e){
			result = "$" + key + "$";
		}
		return result;
	}
	
	/**
	 * A missing key builds a placeholder from the parameters, so key a with x and 3 gives
	 * $a(x,3)$. If formatting then fails, the text names the exception, the key and the raw
	 * parameters.
	 */
	public static String getMsg(String key, Object[] params){
		String msg;
		try{
			msg = bundle.getString(key);
		}catch(Throwable t){
			StringBuffer s = new StringBuffer();
			s.append(key);
			s.append('(');
			for(int i=0; i<params.length; i++){
				if(i > 0)
					s.append(',');
				s.append('{');
				s.append(i);
				s.append('}');
			}
			s.append(')');
			msg = '$' + MessageFormat.format(s.toString(), params) + '$';
		}
		try{
			msg = MessageFormat.format(msg, params);
		}catch(Throwable t){
			StringBuffer s = new StringBuffer();
			s.append('$').append(t.toString()).append('_').append(key).append('(');
			for(int i=0; i<params.length; i++){
				if(i > 0)
					s.append(',');
				s.append(params[i]);
			}
			s.append(')').append('$');
			msg = s.toString();
		}
		return msg;
	}

}
