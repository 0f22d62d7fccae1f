package com.inet.report.config.structure.model.condition;

import java.io.Serializable;

/**
 * A logic condition that returns <code>true</code>, when the condition is set, and <code>false</code>, when not set.
 */
public interface ConfigCondition extends Serializable {

    /**
     * @return {@code true} when set, {@code false} otherwise
     */
    boolean check();
}
