package com.inet.adhoc.server.database;

import com.inet.adhoc.base.model.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * An exception which is thrown by a {@link DatabaseFactory} when the creation of a TableSource needs parameters. 
 */
public class NeedParametersException extends RuntimeException {

  /**
   * Never null; stays empty when the constructor gets null.
   */
  private List<Parameter> parameters = new ArrayList<Parameter>();

  /**
   * Initialize the exception and a list of parameters which is needed.
   *
   * @param parameters a list of parameters.
   */
  public NeedParametersException(List<Parameter> parameters) {
    if (parameters != null) {
      // The given list is kept as is, not copied.
      this.parameters = parameters;
    }
  }

  /**
   * A list of detected parameters which are not set and may needed to get a result set.
   *
   * @return A list of parameters.
   */
  public List<Parameter> getParameters() {
    return parameters;
  }
}
