/*
 * A renderer save point that adds one int field, stateIndex.
 */
package com.inet.report;

class SavePointState extends Report.RendererSavePoint {

	int stateIndex;
}
