/*
 * Passes every text chunk of a line straight to the writer at -1, -1 with alignment 0, and skips
 * all other chunk types as well as the placement that TextLineRenderer does. init only stores the
 * writer.
 */
package com.inet.report;

import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.TextChunk;
import com.inet.report.layout.TextLine;

import java.util.ArrayList;

public class FlatLineRenderer extends TextLineRenderer {

	/**
	 * @see com.inet.report.TextLineRenderer#init(com.inet.report.Element, com.inet.report.ReportContext2)
	 */
	@Override
	void init( Element element, ReportContext2 writer ) {
		this.writer = writer;
	}

	@Override
	public boolean fit( TextLine line ) throws LayoutException {
	    ArrayList list = line.getChunks();
	    int rest = list.size();
	    int si=0;
	    while (rest>si) {
	        LayoutChunk c=(LayoutChunk)(list.get(si++));
	        if (c instanceof TextChunk) {
				writer.writeChunk(c, -1, -1, 0);
	        }
	    }
		return true;
	}

}
