package com.inet.html.css;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to generate unique IDs for use in Class-Attributes. A
 * generator can register existing IDs and then generate new IDs.
 */
public class ClassIDGenerator {

  /**
   * Prefix for automatic Class IDs for the WebEngine.
   */
  public static final String WEBENGINE_PREFIX = "jwe-style";

  /**
   * Regular expression matching potential automatic class attribute values for
   * the WebEngine.
   */
  public static final Pattern WEBENGINE_PREFIX_PATTERN = Pattern.compile( ".*" + WEBENGINE_PREFIX + "(\\d+).*" );

  /**
   * This stays null until first use. Both getIDs() and generateID() create it on demand.
   */
  private Set<Integer> knownIDs;

  /**
   * Register the ID. This method checks a string for an automaticly generated
   * id for the WebEngine.
   *
   * @param automaticID the ID to register.
   */
  public void register( String automaticID ) {
    // The pattern must match the whole string, so the prefix may sit among other class names: "a
    // jwe-style42 b" registers 42. Because the leading ".*" is greedy, only the last prefixed
    // number in the string is registered.
    Matcher matcher = WEBENGINE_PREFIX_PATTERN.matcher( automaticID );
    if( matcher.matches() ) {
      try {
        // A digit run too long for an int throws NumberFormatException and is ignored.
        getIDs().add( Integer.valueOf( matcher.group( 1 ) ) );
      } catch( NumberFormatException ex ) {
      }
    }
  }

  /**
   * Register the ID. This method registers an numeric id.
   *
   * @param id the ID to register.
   */
  public void register( int id ) {
    getIDs().add( id );
  }

  /**
   * Generate a new class id.
   *
   * @param classID The {@link ClassID} object to assign the id.
   */
  public void generateID( ClassID classID ) {
    if( knownIDs == null ) {
      knownIDs = new TreeSet<Integer>();
    }
    Integer n = null;
    // repeat until an id is found that is not known yet
    do {
      // Math.random() lies in [0, 1), so candidates range from 0 to 9999998. The loop redraws
      // until it finds a number not yet in the set, so ids passed to register() are never handed
      // out again.
      n = Integer.valueOf( (int)( Math.random() * 9999999 ) );
    } while( knownIDs.contains( n ) );
    // remember the id as used
    knownIDs.add( n );
    classID.setId( n );
  }

  /**
   * Return a new class id. This is a helper method to simplify the creation of
   * class ids.
   *
   * @param generate It the ID should be generated now, or at toString().
   * @return the new class id
   */
  public ClassID getClassID( boolean generate ) {
    // ClassID is an inner class, so a lazily generated id draws from this generator's set of known
    // ids.
    ClassID classID = new ClassID();
    if( generate ) {
      generateID( classID );
    }
    return classID;
  }

  /**
   * Return the set of all known ids.
   *
   * @return the set of all known ids.
   */
  private Set<Integer> getIDs() {
    if( knownIDs == null ) {
      knownIDs = new TreeSet<Integer>();
    }
    return knownIDs;
  }

  /**
   * This class is the representation of a Class-Id. Will generate the target id
   * if the toString() method is called. If the Id is generated here the method
   * {@link ClassIDGenerator#generateID(com.inet.html.css.ClassIDGenerator.ClassID)}
   * should be used to assign the id.
   */
  public class ClassID {

    private Integer id;

    /**
     * Set the id for this ClassID. The method should be used only for
     * generated ids. If the id is a known id from a external class the ids
     * should be passed by the register method.
     *
     * @param id The id.
     */
    public void setId( Integer id ) {
      this.id = id;
    }

    /**{@inheritDoc}
     */
    @Override
    public String toString() {
      // The number is assigned lazily on the first toString() and kept after that, so repeated
      // calls return the same class name.
      if( id == null ) {
        // generated the ClassID on call of toString.
        generateID( this );
      }
      // return the Class-id for CSS.
      return WEBENGINE_PREFIX + id;
    }
  }

}
