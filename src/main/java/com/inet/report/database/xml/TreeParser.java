package com.inet.report.database.xml;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Abstract implementation of the parser for xml and json.
 */
abstract class TreeParser
{
  private TreeNode rootNode;

  /**
   * Kept between parse calls, so a parse stopped by canContinue resumes at the same position on
   * the next call.
   */
  private TreeNode currentNode;

  private TokenSource tokenSource;

  private Locale locale;

  /**
   * Sets the locale to detect the type number and date data types.
   * 
   * @param locale the locale
   */
  public void setLocale( Locale locale )
  {
    this.locale = locale;
  }

  /**
   * Sets the source for the tokens.
   * 
   * @param tokenSource the source, never null.
   * @throws Exception In case of any data source problems
   */
  void setTokenSource( @Nonnull TokenSource tokenSource ) throws Exception
  {
    this.tokenSource = tokenSource;
  }

  /**
   * Parses the source data until all data was read or an implementation returns false on {@link #canContinue()}.
   * 
   * @return the parsed data node
   * @throws Exception if reading the data fails
   */
  @Nonnull
  TreeNode parse() throws Exception
  {
    TreeNode node, schemaNode;
    int nextToken;
    while( true )
    {
      nextToken = tokenSource.nextToken();
      switch( nextToken )
      {
        case 1: // element start
          String name = tokenSource.getName();
          // An embedded XML Schema is handed to SchemaReader, and its element replaces the root
          // node.
          if( "schema".equals( name ) && "http://www.w3.org/2001/XMLSchema".equals( tokenSource.getNamespace() ) )
          {
            schemaNode = rootNode;
            SchemaReader reader = new SchemaReader( tokenSource, schemaNode );
            reader.parse( locale );
            node = reader.getElement();
            rootNode = node;
            break;
          }

          // The first element start creates the root unless a schema already created one. Later
          // starts descend into a child, reusing a child of the same name so repeated elements
          // share one node.
          if( currentNode == null )
          {
            if( rootNode == null )
            {
              rootNode = new TreeNode( name, locale );
            }
            node = currentNode = rootNode;
          }
          else
          {
            node = currentNode.getOrCreateChild( name );
            currentNode = node;
          }
          // Advances this node's row id, if it already has an id counter.
          currentNode.incrementIdCounter();
          onElementStart();
          break;
        case 2: // element end
          // Subclasses see the ending node as the current node, because the move to the parent
          // happens only afterwards.
          onElementEnd();
          currentNode = currentNode.getParent();
          break;
        case 4: // data
          // Text is stored only on leaf nodes; text of an element that already has children is
          // dropped.
          if( currentNode.getChildCount() == 0 )
          {
            currentNode.addValue( tokenSource.getText(), tokenSource.isQuoted() );
          }
          break;
        case 8: // document ended
          tokenSource.close();
          endDocument();
          return rootNode;
      }
      // Checked after every token, so a subclass can stop after any single token.
      if( !canContinue() )
      {
        break;
      }
    }
    return rootNode;
  }

  /**
   * Test condition to continue parsing.
   * 
   * @return true when more data will be read or false otherwise.
   */
  abstract boolean canContinue();

  /**
   * Called by the parser when an element was started.
   */
  void onElementStart()
  {
    // nothing to do for this implementation
  }

  /**
   * Called by the parse when an element was ended.
   */
  void onElementEnd()
  {
    // nothing to do for this implementation
  }

  /**
   * Called by the parser when all data was read.
   */
  void endDocument()
  {
    // nothing to do for this implementation
  }

  /**
   * Returns the node that is currently parsed.
   * 
   * @return the current node
   */
  TreeNode getCurrentNode()
  {
    return currentNode;
  }
}
