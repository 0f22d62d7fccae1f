package com.inet.report.adhoc.server.migration.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Database tables to choose your data from.
 */
public class TableSourcesInfo extends XmlElementReader
{
    /**
     * Both lists are created here and never replaced, so their getters never return null.
     */
    private List<DataSourceDefinition> tableSources = new ArrayList<DataSourceDefinition>();

    private List<JoinDefinition> joins = new ArrayList<JoinDefinition>();

    /**
     * Returns a {@link List} of {@link DataSourceDefinition} instances, never <code>null</code>.
     *
     * @return List of {@link DataSourceDefinition}
     */
    public List<DataSourceDefinition> getTableSources()
    {
        return tableSources;
    }

    /**
     * Returns a {@link List} of {@link JoinDefinition} instances, never <code>null</code>.
     *
     * @return List of {@link JoinDefinition}
     */
    public List<JoinDefinition> getJoins()
    {
        return joins;
    }

    /**
     * Adds a {@link DataSourceDefinition} instance.
     *
     * @param aTableSourceVO a {@link DataSourceDefinition}
     */
    public void addTableSource( DataSourceDefinition aTableSourceVO )
    {
        if( aTableSourceVO == null )
        {
            throw new IllegalArgumentException( "tableSourceVO is null" );
        }
        tableSources.add( aTableSourceVO );
    }

    /**
     * Adds a {@link JoinDefinition} instance.
     *
     * @param aJoin a {@link JoinDefinition}
     */
    public void addJoin( JoinDefinition aJoin )
    {
        if( aJoin == null )
        {
            throw new IllegalArgumentException( "joinVO is null" );
        }
        joins.add( aJoin );
    }

    /** {@inheritDoc} */
    @Override
    public void parse( Element importNode )
    {
        NodeList nodes = importNode.getChildNodes();
        for( int i = 0; i < nodes.getLength(); i++ )
        {
            Node n = nodes.item( i );
            // Non-matching nodes, including text, are skipped by name before any cast.
            if( ElementName.TableSource.name().equals( n.getNodeName() ) )
            {
                DataSourceDefinition vo = new DataSourceDefinition();
                vo.parse( (Element)n );
                addTableSource( vo );
            }
            else if( ElementName.Join.name().equals( n.getNodeName() ) )
            {
                JoinDefinition vo = new JoinDefinition();
                vo.parse( (Element)n );
                addJoin( vo );
            }
        }
    }
}
