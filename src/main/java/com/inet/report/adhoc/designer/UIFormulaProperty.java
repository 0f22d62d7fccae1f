package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;
import com.inet.lib.ui.UIGroup;
import com.inet.lib.ui.UIProperty;
import com.inet.lib.ui.UIPropertyContainer;
import com.inet.lib.ui.UITranslator;
import com.inet.report.PropertyConstants;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Special UI property group for all formula button in the designer sidebar.
 *
 */
@JsonData
public class UIFormulaProperty extends UIProperty implements UIPropertyContainer {

	/**
	 * The appended name of the id of the formula property.
	 */
	public static final String FORMULA_SUFFIX = "Formula";

	private UIProperty wrappedProperty;

	@SuppressWarnings("unused")
	private int returnType;

	/**
	 * Transient, so it is kept out of serialized output and is not restored on deserialization.
	 */
	@Nonnull
	private final transient UITranslator translator;

	/**
	 * A new passthrough group for formulas.
	 *
	 * @param parent Any group, from which a translator can be acquired.
	 */
	UIFormulaProperty(@Nonnull UIGroup parent) {
		// The key is a placeholder until custom() takes the key from the wrapped property.
		super("ui-formula-button", "", null, null);// Initial key will be passed through
		this.translator = parent.getTranslator();
	}

	/**
	 * @param prop The property to wrap.
	 * @param <T> Any UI-Property.
	 * @return The provided argument.
	 */
	public <T extends UIProperty> @Nonnull T custom(@Nonnull T prop) {
		// Only one property may be wrapped; when assertions are off, a second call silently
		// replaces the first.
		assert this.wrappedProperty == null;
		this.wrappedProperty = prop;
		String key = prop.getKey();
		// The return type is looked up by the wrapped property's key, before setKey adds the
		// suffix.
		returnType = PropertyConstants.expectedReturnValueForName(key);

		// The key is always taken from the wrapped property
		setKey(key);
		return prop;
	}

	@Override
	public void setKey(String key) {
		// Every key set on this object gets the suffix, so a key "foo" is stored as "fooFormula".
		super.setKey(key + FORMULA_SUFFIX);
	}

	public @Nonnull UITranslator getTranslator() {
		return translator;
	}

	@Override
	public @Nonnull List<@Nonnull UIProperty> getProperties() {
		// Before custom() has been called, this group is empty.
		return wrappedProperty == null ? List.of() : List.of(wrappedProperty);
	}

}
