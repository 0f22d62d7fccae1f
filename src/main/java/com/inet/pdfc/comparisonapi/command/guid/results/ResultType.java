package com.inet.pdfc.comparisonapi.command.guid.results;

import com.inet.pdfc.comparisonapi.command.guid.CommandResult;

import javax.annotation.Nonnull;

/**
 * type of the result for a comparison to show
 *
 */
public class ResultType
{

  /**
   * only return the persistence guid after comparison
   */
  public static ResultType NOTHING = new ResultType( "NOTHING", false );

  /**
   * redirect to web gui to show the result
   */
  public static ResultType WEBGUI = new ResultType( "WEBGUI", false );

  /**
   * send the pdf result file to the client
   */
  public static ResultType PDF = new ResultType( "PDF", true );

  /**
   * send the report file to the client
   */
  public static ResultType REPORT = new ResultType( "REPORT", true );

  /**
   * send a detailed logging file of the compare result to client
   */
  public static ResultType LOG = new ResultType( "LOG", true );

  /**
   * get the difference count as return value
   */
  public static ResultType COUNT = new ResultType( "COUNT", true );


  /**
   * True for the types that send comparison data to the client.
   */
  private boolean delivers;

  /**
   *
   * @return true if the result has to deliver informations to the client
   */
  public boolean getDelivers()
  {
    return delivers;
  }

  private String type;

  /**
   * class representing the result type send to the client
   *
   * @param type of the result
   * @param delivers true if it contain informations to send to the client
   */
  public ResultType( @Nonnull String type, boolean delivers )
  {
    this.type = type;
    this.delivers = delivers;
  }

  /**
   * search for the result object with the given Type name
   *
   * @param type name of the ResultType
   * @return the ResultType, or the NOTHING result type if name can not be found
   */
  public static ResultType findByType( String type )
  {
    try
    {
      // Only types registered as keys in COMMAND_RESULT_HANDLER can be found, and the name match
      // ignores case.
      for ( ResultType resType : CommandResult.COMMAND_RESULT_HANDLER.keySet() )
      {
        if ( resType.type.equalsIgnoreCase( type ) )
        {
          return resType;
        }
      }
    }
    catch ( IllegalArgumentException | NullPointerException e )
    {
      //nothing to do, just ignore the value
      return NOTHING;
    }
    return NOTHING;
  }

  /**
   * Helper method to get the resulttype as a string
   *
   * @return add this to the rest api
   */
  public String getType()
  {
    return type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object o )
  {
    // equals compares only the type name, so two instances with the same name are equal; hashCode
    // is not overridden.
    if ( this == o )
    {
      return true;
    }
    if ( o == null || getClass() != o.getClass() )
    {
      return false;
    }
    ResultType that = (ResultType)o;
    if ( type == null )
    {
      return that.type == null;
    }
    else
    {
      return type.equals( that.type );
    }
  }
}
