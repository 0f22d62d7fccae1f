package com.inet.report.formula;

import java.io.Serializable;

/**
 * This is a helper class to store the variable scopes for FormulaEngine.
 */
public final class FormulaScopes implements Serializable {

	/**
	 * Main store for formula variables.
	 */
	private final FormulaVariables mainStore = new FormulaVariables();

	/**
	 * Left store for formula variables.
	 */
	private final FormulaVariables leftStore;

	/**
	 * Right store for formula variables.
	 */
	private final FormulaVariables rightStore;

	/**
	 * Creates new Instance of {@link FormulaScopes}
	 */
	public FormulaScopes() {
		// Without a source, this instance owns separate left and right stores.
		leftStore = new FormulaVariables();
		rightStore = new FormulaVariables();
	}

	/**
	 * Creates new Instance of {@link FormulaScopes} with an empty main store and the left and right store of copyFrom
	 *
	 * @param copyFrom whose left and right store are shared.
	 */
	public FormulaScopes( FormulaScopes copyFrom ) {
		// The left and right store objects are shared, so changes to their variables are seen by
		// both instances, while each instance gets a fresh main store.
		leftStore = copyFrom.leftStore;
		rightStore = copyFrom.rightStore;
	}

	/**
	 * Gets the main store for formula variables.
	 *
	 * @return main store for formula variables.
	 */
	public FormulaVariables getMainStore() {
		return mainStore;
	}

	/**
	 * Gets the Left store for formula variables.
	 *
	 * @return Left store for formula variables.
	 */
	public FormulaVariables getLeftStore() {
		return leftStore;
	}

	/**
	 * Gets the Right store for formula variables.
	 *
	 * @return Right store for formula variables.
	 */
	public FormulaVariables getRightStore() {
		return rightStore;
	}
}
