package com.inet.report.formula;

import java.io.Serializable;

/**
 * Holds two chains of saved variable values.
 */
public class ReferenceUpdate implements Serializable {

    /**
     * Each chain starts as a single empty node, which saveValues fills and extends.
     */
    final ValueNode savedValues = new ValueNode();

    final ValueNode scratchValues = new ValueNode();
}
