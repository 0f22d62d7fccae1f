package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.remote.gui.i18n.MessageBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Utilities for computing possible sum operations.
 * 
 */
public class SumBuilder
{

    private final MessageBundle messages;

    private HashMap<SumVO.Operation, OperationItem> operationItems = new HashMap<SumVO.Operation, OperationItem>();

    private final java.util.Locale locale;

    /**
     * A wrapper class for sum operations. SumVO.Operations are converted to localized representations using their
     * toString method.
     * 
     */
    public class OperationItem
    {

        private final SumVO.Operation operation;

        private OperationItem( SumVO.Operation operation )
        {
            this.operation = operation;
        }

        @Override
        public String toString()
        {
            String ordinal = operation == SumVO.Operation.Percentile ?
                messages.getMsg( "SumOperation.ordinalP" ) :
                messages.getMsg( "SumOperation.ordinalN" );
            return messages.getMsg( "SumOperation." + operation, ordinal );
        }
    }

    /**
     * SumBuilder constructor.
     * 
     * @param messages the messages provider.
     * @param locale the locale for naming.
     */
    public SumBuilder( MessageBundle messages, java.util.Locale locale )
    {
        for( SumVO.Operation o : SumVO.Operation.values() )
        {
            operationItems.put( o, new OperationItem( o ) );
        }

        this.messages = messages;
        this.locale = locale;
    }

    /**
     * List all known operations that use the input fields.
     * 
     * @param field the group field
     * @param binData if the data is binned or not
     * @return a list of operation possibilities for the user to select one
     */
    public List<OperationItem> getOperationItems( FieldVO field, boolean binData )
    {
        List<SumVO.Operation> operations = SumVO.getOperations( field, binData );
        List<OperationItem> operationItems = new ArrayList<OperationItem>( operations.size() );
        for( int i = 0; i < operations.size(); i++ )
        {
            OperationItem operationItem = getOperationItem( operations.get( i ) );
            operationItems.add( operationItem );
        }
        return operationItems;
    }

    /**
     * Returns the associated OperationItem for the operation.
     * 
     * @param operation the sum operation.
     * @return the associated OperationItem.
     */
    public OperationItem getOperationItem( SumVO.Operation operation )
    {
        return operationItems.get( operation );
    }

    /**
     * Returns the associated Operation for the operationItem.
     * 
     * @param operationItem the operation item
     * @return the associated Operation
     */
    public SumVO.Operation getOperation( OperationItem operationItem )
    {
        return operationItem.operation;
    }

    /**
     * Filter fields with the numeric value types 5 and 0.
     * 
     * @param allFields the list of fields
     * @return the filtered list of fields
     */
    public List<FieldVO> filterNumericFields( List<FieldVO> allFields )
    {
        List<FieldVO> numberFields = new ArrayList<FieldVO>();
        if( allFields != null )
        {
            for( FieldVO f : allFields )
            {
                if( f.getValueType() == 5 || f.getValueType() == 0 )
                {
                    numberFields.add( f );
                }
            }
        }
        return numberFields;
    }

    /**
     * Create a new sum with a name generated according to {@link #generateName}.
     * 
     * @param field the initial field
     * @param sums the existing sums
     * @param binData whether to keep the index or not
     * @return a new sum
     */
    public SumVO createSum( FieldVO field, List<SumVO> sums, boolean binData )
    {
        SumVO sum = new SumVO( field, locale, binData );
        sum.setName( generateName( sum, sums, binData ) );
        return sum;
    }

    /**
     * @param sum the sum.
     * @param sums the existing sums
     * @param binData whether to keep the index or not
     * @return the generated name
     */
    public String generateName( SumVO sum, List<SumVO> sums, boolean binData )
    {
        List<String> existingNames = new ArrayList<String>();

        // check for uniqueness of element
        if( sums != null && sums.size() > 0 )
        {
            for( SumVO sumvo : sums )
            {
                if( sumvo != sum )
                {
                    existingNames.add( sumvo.getName() );
                }
            }
        }

        // create unique name
        return SumVO.generateLocalizedName( sum, existingNames.toArray( new String[existingNames.size()] ), binData,
            locale );
    }

}
