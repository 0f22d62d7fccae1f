/*
 * Contract for components that can enter and leave a tristate display state.
 */
package com.inet.report.config.util.misc;

public interface Tristate {

  public abstract boolean isTristate();

  public abstract void setTristate( boolean set );

}
