package com.inet.report.formula.userfunctions;

import com.inet.report.formula.FormulaContext2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A library that contains user defined functions.<br>
 * It uses a {@link FormulaContext2} to compile the functions and can be used
 * to access user defined functions
 *
 *
 */
public class FunctionLibrary implements Serializable, Iterable<UserFunction>
{

  private List<DefaultUserFunction> functions = new ArrayList<>();

  transient private FormulaContext2 formulaExecutor;

  /**
   * Create a new user defined function in this library.
   *
   * @param name
   *          the name of the function.
   * @param syntax
   *          the syntax of the function.
   * @return the new function
   */
  public DefaultUserFunction createFunction( String name, int syntax )
  {
    // The constructor checks the name through the formula executor, so an executor must be set
    // before functions are created by name.
    DefaultUserFunction function = new DefaultUserFunction( this, name, syntax );
    functions.add( function );
    return function;
  }

  /**
   * add an existing function to the library.
   *
   * @param function
   *          to be added to the list
   */
  public void addFunction( DefaultUserFunction function )
  {
    // No duplicate or name check is made here; with equal names, getFunction by name returns the
    // first one added.
    functions.add( function );
  }

  /**
   * Returns the count of defined user functions.
   *
   * @return count of defined user functions
   */
  public int getFunctionsCount()
  {
    return functions.size();
  }

  /**
   * Returns the user function with the specified index. The order of user
   * function is the order in which they are defined.
   *
   * @param index
   *          of user function that should be returned
   * @return UserFunction on the specified index.
   */
  public UserFunction getFunction( int index )
  {
    return functions.get( index );
  }

  /**
   * Returns user function with the specific name.
   *
   * @param name
   *          of user function that should be returned
   * @return UserFunction with specific name or null
   */
  public UserFunction getFunction( String name )
  {
    // Lookup ignores case, and a null name is compared as an empty string rather than throwing.
    String lowercaseName = name != null ? name.toLowerCase() : "";
    for( DefaultUserFunction userFunction : functions )
    {
      // Each function in the list must have a non-null name, otherwise toLowerCase throws.
      if( lowercaseName.equals( userFunction.getName().toLowerCase() ) )
      {
        return userFunction;
      }
    }
    return null;
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public Iterator<UserFunction> iterator()
  {
    // Wraps the list iterator because the list holds DefaultUserFunction while the library
    // iterates as UserFunction; remove goes through to the list.
    return new FunctionIterator( functions.iterator() );
  }

  /**
   * Set the {@link FormulaContext2} that compiles the user function.
   *
   * @param formulaExecutor
   *          {@link FormulaContext2} that compiles the user function
   */
  public void setFormulaExecutor( FormulaContext2 formulaExecutor )
  {
    this.formulaExecutor = formulaExecutor;
  }

  /**
   * Returns the {@link FormulaContext2}.
   *
   * @return formulaExecutor {@link FormulaContext2} that compiles the user
   *         function
   */
  public FormulaContext2 getFormulaExecutor()
  {
    return formulaExecutor;
  }

  /**
   * Iterator for user function.
   */
  @SuppressWarnings( "unchecked" )
  private static class FunctionIterator implements Iterator
  {
    private final Iterator<DefaultUserFunction> delegate;

    /**
     * Create a new iterator
     *
     * @param delegate
     *          the internal iterator to iterate over the function list
     */
    public FunctionIterator( Iterator<DefaultUserFunction> delegate )
    {
      super();
      this.delegate = delegate;
    }

    @Override
    public boolean hasNext()
    {
      return delegate.hasNext();
    }

    /**
     * Return the next function. Same as {@link #next()} but with the new Type
     * {@link UserFunction}
     *
     * @return the next function
     */
    public UserFunction nextFunction()
    {
      return delegate.next();
    }

    @Override
    public void remove()
    {
      delegate.remove();
    }

    @Override
    public Object next()
    {
      return nextFunction();
    }

  }
}
