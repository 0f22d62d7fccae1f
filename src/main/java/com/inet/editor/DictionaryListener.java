package com.inet.editor;

import com.inet.jortho.LanguageChangeEvent;
import com.inet.jortho.LanguageChangeListener;

/**
 * This class is for instance use by {@link com.inet.jortho.SpellChecker}
 *
 */
public class DictionaryListener implements LanguageChangeListener {

	/* (non-Javadoc)
	 * @see com.inet.jortho.LanguageChangeListener#languageChanged(com.inet.jortho.LanguageChangeEvent)
	 */
	@Override
	public void languageChanged(LanguageChangeEvent event) {
		// Any language change is passed on as a dictionary-loaded notification.
		SpellCheckerProxy.notifyDictionaryLoaded();
	}


}
