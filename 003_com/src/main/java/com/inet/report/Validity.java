package com.inet.report;

/**
 * The validity state of an object, with optional additional data.
 */
public class Validity{
  private final States      state;
  private final Object      data;

  /**
   * Creates a new Validity.
   * @param state The mandatory state, must not be null.
   * @param data Additional data, may be null.
   */
  public Validity( States state, Object data ) {
    // The state is final and checked here, so getState never returns null.
    if (state==null){
      throw new IllegalArgumentException("Argument state is null.");
    }
    this.state = state;
    this.data = data;
  }

  /**
   * Returns the state running along with this Validity.
   * @return The state running along with this Validity.
   */
  public States getState(){
    return state;
  }

  /**
   * Returns additional error data.
   * <p>
   * May be null.
   * @return The info object, if any.
   */
  public Object getErrorData(){
    return data;
  }

  /**
   * Checks, if this Validity's state identical to any of the given states (though minimum one state must be given).
   * @param states states to check for, at lease one.
   * @return <code>true</code>, if the internal state is the same as any of the given states.
   * <code>false</code>, if internal state does not equal any of the given states, or states is <code>null</code>
   * or empty.
   */
  public boolean hasState( States... states ){
    // A null or empty argument always gives false, even though the state itself is never null.
    if (states==null
        ||states.length==0){
      return false;
    }
    for (States st:states){
      // Enum constants are compared by identity, which is the same as equals for an enum.
      if (st==state){
        return true;
      }
    }
    return false;
  }

  /**
   * Possible validity states.
   */
  public enum States{
    VALID,
    WARNING,
    ERROR,
    DEPENDING_ERROR,
    UNKNOWN;
  }
}
