package com.inet.report.config.gui.widget;

import com.inet.report.config.structure.MsgAdmin;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

public class IPFilterModel extends DefaultTableModel {
    private List<Entry> entries = new ArrayList<>();



    /**
     * Initializes the model from the specified string
     *
     * @param text comma separated list of IP filter.
     * Single IP Addresses or IP address ranges are allowed
     */
    public void initialize( String text ) {
        clearEntries();


        String[] split = text.split( "," );
        for( String ip : split ) {
            ip = ip.trim();

            if( ip.length() > 0 ) {
                if( ip.startsWith( "-" ) ) {
                    ip = ip.substring( 1 );
                    addSingleEntry( 1, ip );
                } else {
                    String[] split2 = ip.split( "\\s*-\\s*" );
                    if( split2.length == 2 ) {
                        addRangeEntry( 2, split2[0].trim(), split2[1].trim() );
                    } else {
                        addSingleEntry( 0, ip );
                    }
                }
            }
        }
    }


    public String toPropertyString() {
        StringBuilder list = new StringBuilder();
        for( Entry entry : entries ) {
            list.append( entry.toPropertyString() );
            list.append( "," );
        }

        if( list.length() > 0 ) {
            list.setLength( list.length() - 1 );
        }
        return list.toString();
    }


    /**
     * Adds a single address entry
     *
     * @param entryType 0 bedeutet positiv
     * @param address   the address
     */
    void addSingleEntry( int entryType, String address ) {
        entries.add( new Entry( entryType, address.trim(), null ) );
        fireTableDataChanged();
    }


    /**
     * Adds a range entry
     *
     * @param entryType separate property for Exclude, 1 means Exclude, 2 means Range
     * @param address   the start IP Address of the range
     * @param endIP     IP addres range's End
     */
    void addRangeEntry( int entryType, String address, String endIP ) {
        entries.add( new Entry( entryType, address.trim(), endIP.trim() ) );
        fireTableDataChanged();
    }


    /**
     * Liefert einen Eintrag aus dem Model
     *
     * @param row Zeile im Model das gefordert wird
     * @return einen Entry
     */
    Entry getEntry( int row ) {
        return entries.get( row );
    }


    /**
     * Entfernt einen Eintrag
     *
     * @param row the row to remove
     */
    void removeEntry( int row ) {
        entries.remove( row );
        fireTableDataChanged();
    }


    /**
     * Removes all entries.
     */
    void clearEntries() {
        entries.clear();
        fireTableDataChanged();
    }


    /**
     * Checks if the given range is contained in the model
     *
     * @param address the IP address to check
     * @param endIP   the end IP Address
     * @return true if the range is contained
     */
    boolean containsRange( String address, String endIP ) {
        for( int i = 0; i < size(); i++ ) {
            Entry entry = getEntry( i );
            if( entry.getEntryType() == 2 ) {
                String adrStart = entry.getAddress();
                String adrEnd = entry.getEndAddress();
                if( adrStart != null && adrStart.equals( Entry.normalize( address ) ) && adrEnd != null
                        && adrEnd.equals( Entry.normalize( endIP ) ) ) {
                    return true;
                }
            }
        }
        return false;
    }


    public boolean containsSingleEntry( String address ) {
        for( int i = 0; i < size(); i++ ) {
            Entry entry = getEntry( i );
            if( entry.getEntryType() != 2 ) {
                if( entry.getAddress().equals( Entry.normalize( address ) ) ) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Liefert die Anzahl an Einträgen
     *
     * @return die Anzahl an Einträgen
     */
    int size() {
        return entries == null ? 0 : entries.size();
    }

    static class Entry {
        private int entryType;

        private String address;

        private String endAddress;

        /**
         * Creates an entry object
         *
         * @param entryType  entryType separate property for Exclude: 1 means Exclude, 2 means Range
         * @param address    Address in String form
         * @param endAddress Optional end Address for entryType range
         */
        public Entry( int entryType, String address, String endAddress ) {
            this.entryType = entryType;
            setAddress( address );
            setEndAddress( endAddress );
        }


        /**
         * Gives the Property String.
         * Including an Exlude sign, if necessary
         *
         * @return a property adequate string of the Entry
         */
        public String toPropertyString() {
            switch( getEntryType() ) {
                case 1:
                    return "-" + getAddress();
                case 2:
                    return getAddress() + "-" + getEndAddress();
            }
            return getAddress();
        }


        /**
         * @param entryType the entryType to set
         */
        public void setEntryType( int entryType ) {
            this.entryType = entryType;
            //reset second address
            if( entryType != 2 ) {
                setEndAddress( null );
            }
        }


        /**
         * @return the entryType
         */
        public int getEntryType() {
            return entryType;
        }


        /**
         * @param address the address to set
         */
        public void setAddress( String address ) {
            this.address = normalize( address );
        }


        /**
         * @return the address
         */
        public String getAddress() {
            return address;
        }


        /**
         * @param endAdress the second address to set
         */
        public void setEndAddress( String endAdress ) {
            this.endAddress = normalize( endAdress );
        }


        private static String normalize( String value ) {
            if( value == null ) {
                return null;
            }
            if( value.contains( ":" ) ) {
                value = ( ":" + value ).replaceAll( ":(0){1,3}(?!\\:)(?=.)", ":" ).replace( ":0:0:0:0:0:0:0:", ":::" )
                        .substring( 1 );
            }
            return value;
        }


        /**
         * @return the endAddress
         */
        public String getEndAddress() {
            return endAddress;
        }
    }

    @Override
    public int getRowCount() {
        return size();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Class getColumnClass( int columnIndex ) {
        return getValueAt( 0, columnIndex ).getClass();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getColumnName( int column ) {
        switch( column ) {
            case 0:
                return MsgAdmin.getInstance().getMsg( "IPFilterPanel.typeHeader" );
            case 1:
                return MsgAdmin.getInstance().getMsg( "IPFilterPanel.addressHeader" );
        }
        return "";
    }

    @Override
    public Object getValueAt( int rowIndex, int columnIndex ) {
        Entry entry = getEntry( rowIndex );

        switch( columnIndex ) {
            case 0:
                return entry.getEntryType();
            case 1:
                if( entry.getEntryType() == 2 ) {
                    return entry.getAddress() + " - " + entry.getEndAddress();
                }
                return entry.getAddress();
            case 2:
                return "D";
        }
        return "";
    }


    @Override
    public void setValueAt( Object aValue, int rowIndex, int columnIndex ) {
        Entry entry = getEntry( rowIndex );
        switch( columnIndex ) {
            case 0:
                int eType = ( (Integer) aValue ).intValue();
                if( eType != 2 ) {
                    entry.setEndAddress( null );
                } else if( entry.getEntryType() != 2 ) {
                    entry.setEndAddress( entry.getAddress() );
                }
                entry.setEntryType( eType );
                break;
            case 1:
                if( entry.getEntryType() == 2 ) {
                    String[] split2 = ( (String) aValue ).split( "\\s*-\\s*" );
                    entry.setAddress( split2[0].trim() );
                    entry.setEndAddress( split2.length > 1 ? split2[1].trim() : split2[0].trim() );
                } else {
                    entry.setAddress( ( (String) aValue ).trim() );
                }
                break;
        }
        fireTableDataChanged();
    }


    @Override
    public boolean isCellEditable( int rowIndex, int columnIndex ) {
        return rowIndex < size();
    }
}
