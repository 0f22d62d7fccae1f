package com.inet.report.config.gui.widget;

import com.inet.report.config.structure.MsgAdmin;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

/**
 * This model contains the data of the IP Filter table.
 */
public class IPFilterModel extends DefaultTableModel {

    /**
     * Type codes stored in each entry and returned as column 0's value. Anything that is not
     * ENTRY_TYPE_ALLOW_RANGE counts as a single entry in containsSingleEntry, and toPropertyString
     * writes any unknown code as an allow-single.
     */
    final static int ENTRY_TYPE_ALLOW_SINGLE = 0;
    final static int ENTRY_TYPE_BLOCK_SINGLE = 1;
    final static int ENTRY_TYPE_ALLOW_RANGE = 2;

    private List<IPFilterEntry> entries = new ArrayList<IPFilterEntry>();

    /**
     * Initializes the model with the comma separated content of the given IPFilter property.
     *
     * @param ipFilterProperty - the content of the IPFilter property
     */
    public void initialize( final String ipFilterProperty ) {
        clearEntries();
        // The property is a comma separated list. Empty items, such as those from ",," or a
        // trailing comma, are skipped below. A null property throws here, after the entries have
        // already been cleared.
        String[] ipFilterProperties = ipFilterProperty.split( "," );

        for( String filterString : ipFilterProperties ) {
            filterString = filterString.trim();
            if( filterString.length() > 0 ) {
                if( filterString.startsWith( "-" ) ) {
                    // BlockSingle
                    addNewSingleEntry( ENTRY_TYPE_BLOCK_SINGLE, filterString.substring( 1 ) );
                } else {
                    String[] ipRange = filterString.split( "\\s*-\\s*" );

                    if( ipRange.length == 2 ) {
                        // AllowRange
                        addNewRangeEntry( ENTRY_TYPE_ALLOW_RANGE, ipRange[0].trim(), ipRange[1].trim() );
                    } else {
                        // AllowSingle
                        addNewSingleEntry( ENTRY_TYPE_ALLOW_SINGLE, filterString );
                    }
                }
            }
        }
    }

    /**
     * Transforms to content of the model to a string using a structure, which can be read by {@link #initialize(String)}.
     *
     * @return the string content of the model
     */
    public String toPropertyString() {
        StringBuilder builder = new StringBuilder();

        for( IPFilterEntry entry : entries ) {
            builder.append( entry.toPropertyString() );
            builder.append( "," );
        }
        // This removes the trailing comma. When the model is empty, the result stays "".
        if( builder.length() > 0 ) {
            builder.setLength( builder.length() - 1 );
        }
        return builder.toString();
    }

    /**
     * Each add, edit or remove fires a full data change, so the table refreshes every row.
     * Addresses are trimmed here and normalized by the entry.
     */
    void addNewSingleEntry( final int entryType, final String address ) {
        entries.add( new IPFilterEntry( entryType, address.trim(), null ) );
        fireTableDataChanged();
    }

    void editSingleEntry( final int index, final int type, final String address ) {
        IPFilterEntry entry = entries.get( index );
        entry.setEntryType( type );
        entry.setIpFilter( address.trim() );
        fireTableDataChanged();
    }

    void addNewRangeEntry( final int entryType, final String address, final String addressTo ) {
        entries.add( new IPFilterEntry( entryType, address.trim(), addressTo.trim() ) );
        fireTableDataChanged();
    }

    void editRangeEntry( final int index, final int type, final String address, final String addressTo ) {
        IPFilterEntry entry = entries.get( index );
        entry.setEntryType( type );
        entry.setIpFilter( address.trim() );
        entry.setIpFilterTo( addressTo.trim() );
        fireTableDataChanged();
    }

    IPFilterEntry getEntry( final int row ) {
        return entries.get( row );
    }

    void removeEntry( final int row ) {
        entries.remove( row );
        fireTableDataChanged();
    }

    void clearEntries() {
        entries.clear();
        fireTableDataChanged();
    }

    /**
     * Both ends are normalized before comparing, so differently zero-padded IPv6 ranges count as
     * duplicates. Only allow-range entries take part in the check.
     */
    boolean containsRangeEntry( final String addressFrom, final String addressTo ) {
        for( int i = 0; i < size(); i++ ) {
            IPFilterEntry entry = getEntry( i );
            if( entry.getEntryType() == ENTRY_TYPE_ALLOW_RANGE ) {
                String entryAddressFrom = entry.getIpFilter();
                String entryAddressTo = entry.getIpFilterTo();
                if( entryAddressFrom != null && entryAddressFrom.equals( IPFilterEntry.normalize( addressFrom ) )
                        && entryAddressTo != null && entryAddressTo.equals( IPFilterEntry.normalize( addressTo ) ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks, if a single (non range) entry has the same normalized address as the one given.
     *
     * @param address - the ip address to check
     * @return <code>true</code>, if a single entry with the given address exists
     */
    public boolean containsSingleEntry( final String address ) {
        for( int i = 0; i < size(); i++ ) {
            IPFilterEntry entry = getEntry( i );
            if( entry.getEntryType() != ENTRY_TYPE_ALLOW_RANGE ) {
                String entryAddress = entry.getIpFilter();
                // The stored address is already normalized, so only the argument needs normalizing
                // here. A null argument returns null and never matches.
                if( entryAddress.equals( IPFilterEntry.normalize( address ) ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    int size() {
        // This guards against a null list, although the field is initialized when declared.
        return entries == null ? 0 : entries.size();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getRowCount()
     */
    @Override
    public int getRowCount() {
        return size();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        return 3;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Class getColumnClass( final int columnIndex ) {
        // The class is read from row 0. With no rows, getEntry throws, so callers must only ask
        // once at least one entry exists.
        return getValueAt( 0, columnIndex ).getClass();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    @Override
    public String getColumnName( final int column ) {
        switch( column ) {
            case 0:
                return MsgAdmin.getInstance().getMsg( "IPFilterPanel.typeHeader" );
            case 1:
                return MsgAdmin.getInstance().getMsg( "IPFilterPanel.addressHeader" );
            default:
                return "";
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt( final int row, final int column ) {
        // Column 0 yields the Integer type code for a type renderer. Column 2 yields a fixed "D"
        // marker. Column 1 shows ranges as "from - to".
        IPFilterEntry entry = getEntry( row );
        switch( column ) {
            case 0:
                return entry.getEntryType();
            case 1:
                if( entry.getEntryType() == IPFilterModel.ENTRY_TYPE_ALLOW_RANGE ) {
                    return entry.getIpFilter() + " - " + entry.getIpFilterTo();
                }
                return entry.getIpFilter();
            case 2:
                return "D";
            default:
                return "";
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
     */
    @Override
    public void setValueAt( final Object aValue, final int row, final int column ) {
        IPFilterEntry entry = getEntry( row );
        switch( column ) {
            case 0:
                // Changing the type to range seeds the end address with the start, so the range is
                // never left without an end. Changing the type away from range clears the end,
                // which setEntryType also does.
                int typeId = ( (Integer)aValue ).intValue();
                if( typeId != IPFilterModel.ENTRY_TYPE_ALLOW_RANGE ) {
                    entry.setIpFilterTo( null );
                } else if( entry.getEntryType() != IPFilterModel.ENTRY_TYPE_ALLOW_RANGE ) {
                    entry.setIpFilterTo( entry.getIpFilter() );
                }
                entry.setEntryType( typeId );
                break;
            case 1:
                if( entry.getEntryType() == IPFilterModel.ENTRY_TYPE_ALLOW_RANGE ) {
                    // Range text without a dash gives a range of one address.
                    String[] ipRange = ( (String)aValue ).split( "\\s*-\\s*" );
                    entry.setIpFilter( ipRange[0].trim() );
                    entry.setIpFilterTo( ipRange.length > 1 ? ipRange[1].trim() : ipRange[0].trim() );
                } else {
                    String ipFilter = (String)aValue;
                    entry.setIpFilter( ipFilter.trim() );
                }
                break;
        }
        fireTableDataChanged();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable( final int rowIndex, final int colIndex ) {
        // it is only possible to edit an entry, if it is already contained in the model
        return rowIndex < size();
    }

    /**
     * Defines a single entry of the IP filter list.
     */
    static class IPFilterEntry {
        private int entryType;
        private String ipFilter;
        private String ipFilterTo;

        /**
         * A entry for the IP filter list.
         *
         * @param entryType the type
         * @param ipFilter the filter according to the type. Is normalized.
         * @param ipFilterTo for entries with a range, can be {@code null} for others. Is normalized.
         */
        public IPFilterEntry( final int entryType, final String ipFilter, final String ipFilterTo ) {
            // The setters are used instead of plain field assignment so that both addresses are
            // normalized on construction.
            this.entryType = entryType;
            setIpFilter( ipFilter );
            setIpFilterTo( ipFilterTo );
        }

        /**
         * Creates a single entry for the IP filter property. Does not add the {@code ","}, if is used in a list.
         *
         * @return the property
         */
        public String toPropertyString() {
            switch( getEntryType() ) {
                case ENTRY_TYPE_BLOCK_SINGLE:
                    return "-" + getIpFilter();
                case ENTRY_TYPE_ALLOW_RANGE:
                    return getIpFilter() + "-" + getIpFilterTo();
                default: //case ENTRY_TYPE_ALLOW_SINGLE: 
                    return getIpFilter();
            }
        }

        /**
         * @param entryType the entryType to set
         */
        public void setEntryType( final int entryType ) {
            this.entryType = entryType;
            // Only range entries keep an end address. This keeps ipFilterTo null for every single
            // entry.
            if( entryType != IPFilterModel.ENTRY_TYPE_ALLOW_RANGE ) {
                setIpFilterTo( null );
            }
        }

        /**
         * @return the entryType
         */
        public int getEntryType() {
            return entryType;
        }

        /**
         * @param ipFilter the ipFilter to set
         */
        public void setIpFilter( final String ipFilter ) {
            this.ipFilter = normalize( ipFilter );
        }

        /**
         * @return the ipFilter
         */
        public String getIpFilter() {
            return ipFilter;
        }

        /**
         * @param ipFilterTo the ipFilterTo to set
         */
        public void setIpFilterTo( final String ipFilterTo ) {
            this.ipFilterTo = normalize( ipFilterTo );
        }

        /**
         * Strips leading zeros of IPv6 address groups and shortens an all-zero address.
         */
        private static String normalize( String s ) {
            if( s == null ) {
                return null;
            }
            if( s.contains( ":" ) ) {
                // A ":" is prepended so the first group is also preceded by a colon. One to three
                // zeros right after a colon are removed when another character follows and that
                // character is not a colon. For example, "0db8:0000::0001" becomes ":db8:0::1" and
                // then "db8:0::1". After this pass, an address made of eight zero groups is
                // ":0:0:0:0:0:0:0:0", and the replace turns it into ":::0". Removing the added
                // colon leaves "::0". IPv4 text has no colon and is returned unchanged.
                s = ( ":" + s ).replaceAll( ":(0){1,3}(?!\\:)(?=.)", ":" ).replace( ":0:0:0:0:0:0:0:", ":::" ).substring( 1 );
            }
            return s;
        }

        /**
         * @return the ipFilterTo
         */
        public String getIpFilterTo() {
            return ipFilterTo;
        }

    }

}
