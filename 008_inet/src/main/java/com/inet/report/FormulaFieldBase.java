package com.inet.report;

/**
 * Class to check and optain the values of formulae fields
 */
class FormulaFieldBase {
	/**
	 * Checks calculated formula String from a FormulaField.
	 * 
	 * @param ce
	 *            the report context
	 * @param ff
	 *            the formula field
	 * @param def
	 *            default value
	 * @param f
	 *            the field the formula is evaluated for
	 * @return the calculated String or the default value
	 */
	static String getFormulaString(ReportContext ce, FormulaField ff,
			String def, Field f) {
		// def is returned when there is no formula, when it did not compile, on a non-String
		// result, and when evaluation throws; the exception is only printed.
		String str = def;
		try {
			if (ff != null && ff.getFormula() != null
					&& ff.getFormula().length() > 0) {
				Object o = ff.evaluate(ce, f, def);

				// Checked after evaluation: without a compiled formula, the result is discarded.
				if (ff.getCompiledFormula() == null) {
					str = def;
				} else if (!(o instanceof String)) {
					BaseUtils.logInfo((Object) ce.getResources().getMsg(
							"InvalidFormString", ff, o));
					str = def;
				} else {
					str = (String) o;
				}
			}
		} catch (Exception ex) {
            BaseUtils.printStackTrace(ex);
		}
		return str;
	}

	/**
	 * Checks calculated formula int from a FormulaField.
	 * 
	 * @param ce
	 *            the report context
	 * @param ff
	 *            the formula field
	 * @param def
	 *            default value
	 * @param f
	 *            the field the formula is evaluated for
	 * @return the calculated int or the default value
	 */
	static int getFormulaInt(ReportContext ce, FormulaField ff,
			int def, Field f) {
		int anz = def;
		try {
			Object value;
			if (ff != null && ff.getFormula() != null
					&& ff.getFormula().length() > 0) {
				value = ff.evaluate(ce, f, new Integer(def));
				if (ff.getCompiledFormula() == null) {
					anz = def;
				} else if (value == null) {
					anz = def;
				} else if (!(value instanceof Number)) {
					BaseUtils.logInfo((Object) ce.getResources().getMsg(
							"InvalidFormInteger", ff, value));
					anz = def;
				} else {
					// intValue truncates and wraps: 2.9 gives 2, and 3000000000L gives
					// -1294967296.
					anz = ((Number) value).intValue();
				}
			}
		} catch (Exception ex) {
            BaseUtils.printStackTrace(ex);
		}
		return anz;
	}

	/**
	 * Checks calculated formula double from a FormulaField.
	 */
	static double getFormulaDouble(ReportContext ce, FormulaField ff,
			double def, Field f) {
		double anz = def;
		try {
			Object value;
			if (ff != null && ff.getFormula() != null
					&& ff.getFormula().length() > 0) {
				value = ff.evaluate(ce, f, new Double(def));
				if (ff.getCompiledFormula() == null) {
					anz = def;
				} else if (value == null) {
					anz = def;
				} else if (!(value instanceof Number)) {
					BaseUtils.logInfo((Object) ce.getResources().getMsg(
							"InvalidFormDouble", ff, value));
					anz = def;
				} else {
					anz = ((Number) value).doubleValue();
				}
			}
		} catch (Exception ex) {
            BaseUtils.printStackTrace(ex);
		}
		return anz;
	}

	/**
	 * Checks calculated formula boolean from a FormulaField.
	 */
	static boolean getFormulaBoolean(ReportContext ce, FormulaField ff,
            boolean def, Field f) {
		boolean anz = def;
		try {
			Object value;
			if (ff != null && ff.getFormula() != null
					&& ff.getFormula().length() > 0) {
				value = ff.evaluate(ce, f, def ? Boolean.TRUE : Boolean.FALSE);
				if (ff.getCompiledFormula() == null) {
					anz = def;
				} else if (value == null) {
					// Unlike the other getters, a null result gives false, not def.
					anz = false;
				} else if (value instanceof Boolean) {
					anz = ((Boolean) value).booleanValue();
				} else if (!(value instanceof Number)) {
					BaseUtils.logInfo((Object) ce.getResources().getMsg(
							"InvalidFormBoolean", ff, value));
					anz = def;
				} else {
					// Non-zero numbers are true after truncation, so 0.5 becomes 0 and gives
					// false.
					anz = ((Number) value).intValue() != 0;
				}
			}
		} catch (Exception ex) {
            BaseUtils.printStackTrace(ex);
		}
		return anz;
	};
}
