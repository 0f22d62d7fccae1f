/*
 * Builds a tree of named nodes that follows element nesting, and each node samples its text values
 * to infer a column type code and a matching ValueConverter. Parsers create children through
 * getChild as elements appear and pass leaf text to scanValue. Once getType or setType fixes the
 * type, sampling stops and getValue returns converted values. A node that has a grandparent gets a
 * wrapped id column from its parent when it receives its first child, and getChildren puts such
 * wrapped and id nodes after the plain children.
 */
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

class TreeDataNode {
    /**
     * Null only for the root; toString and the id column logic in getChild follow this link.
     */
    @Nullable
    private final TreeDataNode parent;

    @Nonnull
    private final String name;

    @Nonnull
    private final LinkedHashMap<String, TreeDataNode> children =
        new LinkedHashMap<String, TreeDataNode>();

    @Nonnull
    private final DataTypes types;

    /**
     * Holds the text of the latest element occurrence; clearValue resets it to null between
     * records.
     */
    private String value;

    /**
     * -1 means the type is not yet known; getType then computes it once from the sampled values.
     */
    private int type = -1;

    private ValueConverter<?> converter;

    /**
     * Holds every scanned value for testConverter; it is set to null once the type is fixed, which
     * also stops scanValue from sampling.
     */
    private ArrayList<String> values = new ArrayList<String>();

    /**
     * Created lazily by getIdChild and stored among this node's children; startNode increments it
     * on each occurrence.
     */
    private TreeDataIdNode idNode;

    TreeDataNode( @Nonnull String name, Locale locale )
    {
        this( null, name, locale);
    }

    TreeDataNode( @Nullable TreeDataNode parent, @Nonnull String name, Locale locale )
    {
        this.parent = parent;
        this.name = name;
        types = new DataTypes(locale);
    }

    void startNode()
    {
      if(idNode != null)
        idNode.increment();
    }

    @Nullable
    TreeDataNode getParent()
    {
        return parent;
    }

    @Nonnull
    public String getName()
    {
        return name;
    }

    @Nonnull
    TreeDataNode getChild( @Nonnull String name )
    {
        TreeDataNode child = children.get( name );

        if( child == null ) {
            // Only the first child of a node that has a grandparent triggers this, and it adds a
            // column named after the parent plus "_Id" that delegates to the parent's id node; for
            // root/order/item, the first getChild on item adds "order_Id".
            if(children.size() == 0 && parent != null && parent.getParent() != null){
                TreeDataWrappedNode wrappedNode = new TreeDataWrappedNode(parent, parent.getIdChild(), types.getLocale());
                children.put( wrappedNode.getName(), wrappedNode );
            }
            child = new TreeDataNode( this, name, types.getLocale());
            children.put( name, child );
        }
        return child;
    }

    @Nonnull
    private TreeDataNode getIdChild()
    {
      if(idNode == null){
          String idName = name + "_Id";
          // The id node's parent is this node's parent, not this node.
          idNode = new TreeDataIdNode(parent, idName, types.getLocale());
          children.put(idName, idNode);
      }
      return idNode;
    }

    @Nonnull
    Collection<TreeDataNode> getChildren()
    {
        // Keys are copied first because the loop removes and re-puts entries, which in a
        // LinkedHashMap moves each such entry to the end while keeping their relative order.
        final String[] childKeys = children.keySet().toArray( new String[children.size()] );
        for( String childKey : childKeys ) {
            TreeDataNode child = children.get( childKey );

            // nodes that are not plain TreeDataNode instances (wrapped or id nodes)
            //   are moved to the end of the order.
            if( child.getClass() != TreeDataNode.class ) {
                children.remove( childKey );
                children.put( childKey, child );
            }
        }
        return children.values();
    }

    int getChildrenCount()
    {
        return children.size();
    }

    void scanValue( @Nonnull String value )
    {
        this.value = value;
        // After the type is fixed, values is null, so later text is stored but no longer scanned.
        if( values != null ) {
            types.scanValue( value );
            values.add( value );
        }
    }

    Object getValue()
    {
        if ( converter != null && value != null )
        {
            try {
                return converter.convert( value );
            } catch ( Exception e ) {
                BaseUtils.printStackTrace( e );
            }
        }

        return value;
    }

    void clearValue()
    {
        this.value = null;
    }

    void setType( int type )
    {
        this.type = type;
        values = null;
    }

    int getType()
    {
        if( type == -1 ) {
            type = getTypeImpl();
            values = null;
        }
        return type;
    }

    private int getTypeImpl()
    {
        // Candidates are tried in the order date, number, boolean, time, and each converter must
        // accept every sampled value or the next one is tried, with code 11 as the fallback; the
        // converter field keeps the one that passed, so getValue converts later text with it.
        if (types.isIPv4Possible() || types.getMaxLength() == 0) {
            return 11;
        }

        if( types.isDatePossible() ) {
            DateValueConverter dateConverter = new DateValueConverter( types );
            converter = dateConverter;
            if( testConverter() ) {
                return dateConverter.isDateTime()
                       ? 15
                       : 9;
            }
        }
        if( types.isNumberPossible() ) {
            converter = new NumberValueConverter( types );
            if( testConverter() ) {
                return 6;
            }
        }
        if( types.isBooleanPossible() ) {
            converter = new BooleanValueConverter();
            if( testConverter() ) {
                return 8;
            }
        }
        if( types.isTimePossible() ) {
            converter = new TimeValueConverter( types );
            if( testConverter() ) {
                return 10;
            }
        }

        converter = null;
        return 11;
    }

    private boolean testConverter()
    {
        try {
            for( int i = 0; i < values.size(); i++ ) {
                converter.convert( values.get( i ) );
            }
            return true;
        } catch ( Exception e ) {
            return false;
        }
    }

    ValueConverter<?> getConverter()
    {
        // This is needed when the type came from setType, which never runs getTypeImpl; a
        // converter is built only if the scanned DataTypes still allow that kind.
        if( converter == null ) {
            switch ( type ) {
                case 9 :
                case 15 :
                    if( types.isDatePossible() ) {
                        converter = new DateValueConverter( types );
                    }
                    break;
                case 10 :
                    if( types.isTimePossible() ) {
                        converter = new TimeValueConverter( types );
                    }
                    break;
                case 8 :
                    if( types.isBooleanPossible() ) {
                        converter = new BooleanValueConverter();
                    }
                    break;
                case 6 :
                    if( types.isNumberPossible() ) {
                        converter = new NumberValueConverter( types );
                    }
                    break;
                default :
                    break;
            }
        }

        return converter;
    }

    @Override
    public String toString()
    {
        // Gives a slash-separated path from the root, such as "root/order/item".
        if( parent == null ) {
            return name;
        }
        return parent + "/" + name;
    }

}
