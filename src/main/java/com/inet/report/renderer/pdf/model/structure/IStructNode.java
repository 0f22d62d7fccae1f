/*
 * Lets a structure child write its reference into a parent's /K entry.
 */
package com.inet.report.renderer.pdf.model.structure;

import com.inet.report.util.MemoryStream;

public interface IStructNode {
    void writeRef( MemoryStream stream );
}
