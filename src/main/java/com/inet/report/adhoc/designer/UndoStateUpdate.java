/*
 * Holds two flags telling whether an undo and a redo operation are currently available.
 */
package com.inet.report.adhoc.designer;

import com.inet.annotations.JsonData;

/**
 * Indicates availability of undo/redo operations.
 */
@JsonData
public class UndoStateUpdate {

	private boolean canUndo;

	private boolean canRedo;

	/**
	 * Both flags are set only here, since the class has no setters.
	 */
	public UndoStateUpdate(boolean canUndo, boolean canRedo) {
		super();
		this.canUndo = canUndo;
		this.canRedo = canRedo;
	}

	public boolean isCanUndo() {
		return canUndo;
	}

	public boolean isCanRedo() {
		return canRedo;
	}

}
