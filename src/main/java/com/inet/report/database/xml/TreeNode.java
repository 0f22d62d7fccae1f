package com.inet.report.database.xml;

import com.inet.report.BaseUtils;
import com.inet.report.database.csvdata.BooleanValueConverter;
import com.inet.report.database.csvdata.DataTypes;
import com.inet.report.database.csvdata.DateValueConverter;
import com.inet.report.database.csvdata.NumberValueConverter;
import com.inet.report.database.csvdata.TimeValueConverter;
import com.inet.report.database.csvdata.ValueConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * XML/Json is a tree based data format. A {@link TreeNode} may have a simple value as direct content. That means that
 * no children are allowed. Otherwise the content is ignored but child nodes are allowed. Each TreeNode caches every
 * value till the type for that node was detected.
 */
class TreeNode
{

  @Nullable
  private final TreeNode parent;

  @Nonnull
  private final String name;

  @Nonnull
  private final LinkedHashMap<String, TreeNode> children = new LinkedHashMap<String, TreeNode>();

  @Nonnull
  private final DataTypes dataTypes;

  /**
   * Last value passed to addValue; getValue only ever converts this single value.
   */
  private String value;

  /**
   * The type or -1 when it was not detected yet.
   */
  private int type = -1;

  /**
   * The converter for {@link #type}.
   */
  private ValueConverter<?> converter;

  /**
   * This is a counter field. It will be used to generate an id for this node. The name will be name_Id.
   */
  private CounterNode idNode;

  /**
   * This list holds all the values as long as their types are unknown. It is set to null as soon as the type is set
   * with {@link #setType(int)} or detected by {@link #getType()}.
   */
  private ArrayList<String> values = new ArrayList<String>();

  /**
   * Creates a new instance with the specified name and no parent.
   * 
   * @param name the node name
   * @param locale the value conversion locale
   */
  TreeNode( @Nonnull String name, Locale locale )
  {
    this( null, name, locale );
  }

  /**
   * Creates and attaches a new instance with the specified name.
   * 
   * @param parent the parent node or null when no parent exists
   * @param name the node name
   * @param locale the locale to use for parsing values
   */
  TreeNode( @Nullable TreeNode parent, @Nonnull String name, Locale locale )
  {
    this.parent = parent;
    this.name = name;
    dataTypes = new DataTypes( locale );
  }

  /**
   * Increments the id counter of this node when it contains children.
   */
  void incrementIdCounter()
  {
    if( idNode != null )
    {
      idNode.increment();
    }
  }

  /**
   * Gets the parent node.
   * 
   * @return the parent node or null when no parent exists.
   */
  @Nullable
  TreeNode getParent()
  {
    return parent;
  }

  /**
   * Gets the name of this node.
   * 
   * @return the name, never null
   */
  @Nonnull
  public String getName()
  {
    return name;
  }

  /**
   * Creates or retrieves a child node with the specified name.
   * 
   * @param name the child name
   * @return the child node, never null
   */
  @Nonnull
  TreeNode getOrCreateChild( @Nonnull String name )
  {
    TreeNode child = children.get( name );
    if( child == null )
    {
      // Only nodes with a grandparent get this column, so the root and its direct children never
      // carry an id alias. The alias is added before the first regular child.
      if( children.size() == 0 && parent != null && parent.getParent() != null )
      {
        // The parent contains now more than one row, add a child with alias to the first row
        TreeNode node = new DataNodeAlias( parent, parent.getOrCreateIdNode(), dataTypes.getLocale() );
        children.put( node.getName(), node );
      }
      child = new TreeNode( this, name, dataTypes.getLocale() );
      children.put( name, child );
    }
    return child;
  }

  /**
   * Gets the id node for this node. If the id node does not exists we create it.
   * 
   * @return the id node, never null.
   */
  @Nonnull
  private CounterNode getOrCreateIdNode()
  {
    if( idNode == null )
    {
      // Created at most once and stored among this node's children, e.g. order_Id for a node named
      // order; its own parent pointer is this node's parent.
      String idNodeName = name + "_Id";
      idNode = new CounterNode( parent, idNodeName, dataTypes.getLocale() );
      children.put( idNodeName, idNode );
    }
    return idNode;
  }

  /**
   * Gets the child nodes.
   * 
   * @return the child nodes, never null
   */
  @Nonnull
  Collection<TreeNode> getChildren()
  {
    // move the special nodes (aliases and counters) behind the regular child nodes
    String[] keys = children.keySet().toArray( new String[children.size()] );
    // Removing and re-inserting a key moves it to the end of the LinkedHashMap, so special nodes
    // keep their relative order behind the regular ones. The map itself is reordered, not only the
    // returned view.
    for( String key : keys )
    {
      TreeNode child = children.get( key );
      if( child.getClass() != TreeNode.class )
      {
        children.remove( key );
        children.put( key, child );
      }
    }
    return children.values();
  }

  /**
   * Gets the number of children, count includes special nodes like {@link DataNodeAlias}.
   * 
   * @return the children count, 0 or greater
   */
  int getChildCount()
  {
    return children.size();
  }

  /**
   * Sets the value of this node. The parameter <code>quoted</code> is important to detect the types of all values.
   * Quoted values that can be neither a date nor a time are treated as text for the type detection.
   * 
   * @param value the text value
   * @param quoted true when the current value is represented in a quoted text token
   */
  void addValue( @Nonnull String value, boolean quoted )
  {
    this.value = value;
    // Values are cached only until the type is fixed; afterwards only the current value is kept.
    if( values != null )
    {
      dataTypes.scanValue( value );
      if( quoted && !dataTypes.isDatePossible() && !dataTypes.isTimePossible() )
      {
        // disable all values that are not quoted in the document and that have a string representation
        dataTypes.scanValue( "'" );
      }

      values.add( value );
    }
  }

  /**
   * Gets the value of this node converted to the type detected by {@link #getType()}.
   * 
   * @return the value
   */
  Object getValue()
  {
    // Before the type is fixed the converter is null and the raw text is returned. A conversion
    // failure is logged and also yields the raw text.
    if( converter != null )
    {
      try
      {
        return converter.convert( value );
      }
      catch( Exception ex )
      {
        BaseUtils.printStackTrace( ex );
      }
    }
    return value;
  }

  /**
   * Clears the content of this node.
   */
  void clearValue()
  {
    value = null;
  }

  /**
   * Sets the type of this node.
   * 
   * @param type the type constant
   */
  void setType( int type )
  {
    this.type = type;
    values = null;
  }

  /**
   * Gets the type of this node. The string type is returned when no other type detection was successful.
   * 
   * @return the data type.
   */
  int getType()
  {
    // Detection runs only once; the cached values are then released and later values cannot change
    // the type.
    if( type == -1 )
    {
      type = detectType();
      values = null;
    }
    return type;
  }

  /**
   * Detects the type of this node value. The detection relies on the values stored in {@link #values}. <br>
   * The order of detection is not strict but some types could be excluded and some special cases do not work correctly
   * when the order will be changed.
   * 
   * @return the detected type.
   */
  private int detectType()
  {
    // Type codes returned here: 11 string, 9 date, 15 date/time, 6 number, 8 boolean, 10 time. A
    // maximum length of 0 also yields string.
    if( dataTypes.isIPv4Possible() || dataTypes.getMaxLength() == 0 )
    {
      /*
       * IPV4 may be detected when numbers are separated by '.' but mail addresses works, too. Because it is unusual
       * that xml node values are IP-V4 addresses it is better to get a string type then.
       */
      return 11;
    }

    // Date is tried before number, and number before boolean and time; changing this order changes
    // which type wins for values that several converters accept.
    if( dataTypes.isDatePossible() )
    {
      converter = new DateValueConverter( dataTypes );
      if( convertsAllValues() )
      {
        // try to distinguish between a date and date/time value
        if( ( (DateValueConverter)converter ).isDateTime() )
        {
          return 15;
        }
        return 9;
      }
    }
    if( dataTypes.isNumberPossible() )
    {
      converter = new NumberValueConverter( dataTypes );
      if( convertsAllValues() )
      {
        return 6;
      }
    }
    if( dataTypes.isBooleanPossible() )
    {
      converter = new BooleanValueConverter();
      if( convertsAllValues() )
      {
        return 8;
      }
    }
    if( dataTypes.isTimePossible() )
    {
      converter = new TimeValueConverter( dataTypes );
      if( convertsAllValues() )
      {
        return 10;
      }
    }
    // No candidate accepted the values, so no converter is kept and the values stay text.
    converter = null;
    return 11;
  }

  private boolean convertsAllValues()
  {
    try
    {
      for( int i = 0; i < values.size(); i++ )
      {
        converter.convert( values.get( i ) );
      }
    }
    catch( Exception e )
    {
      return false;
    }
    return true;
  }

  /**
   * Gets the converter for the type specified by {@link #setType(int)} or {@link #getType()}. This converter is
   * instantiated on demand.
   * 
   * @return the converter for this node
   */
  ValueConverter<?> getConverter()
  {
    // Created lazily for a type given by setType. It stays null for string, for an undetected
    // type, or when the scanned values rule that type out.
    if( converter == null )
    {
      switch( type )
      {
        case 8: // boolean
          if( dataTypes.isBooleanPossible() )
          {
            converter = new BooleanValueConverter();
          }
          break;
        case 9: // date
        case 15: // date/time
          if( dataTypes.isDatePossible() )
          {
            converter = new DateValueConverter( dataTypes );
          }
          break;
        case 10: // time
          if( dataTypes.isTimePossible() )
          {
            converter = new TimeValueConverter( dataTypes );
          }
          break;
        case 6: // number
          if( dataTypes.isNumberPossible() )
          {
            converter = new NumberValueConverter( dataTypes );
          }
          break;
      }
    }
    return converter;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return parent == null ? name : ( parent + "/" + name );
  }
}
