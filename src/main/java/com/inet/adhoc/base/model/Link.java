package com.inet.adhoc.base.model;

/**
 * The link class links two tables with fields and contains the logic operation
 */
public class Link {
    // the owner of this link
    private JoinVO owner;
    // the first joining field
    private FieldVO firstField;
    // the second joining field
    private FieldVO secondField;
    // the join operation
    private int joinOp;

    /**
     * Package-private, so links are only created inside this package. It rejects null fields, two
     * fields with equal table source names, and a null owner. If the first field has a null table
     * source name, the name check is skipped. The join operation is validated before any field is
     * assigned, so a bad op throws before anything is stored.
     */
    Link( FieldVO first, FieldVO second, int joinOp, JoinVO owner ) {
        if( first == null || second == null ) {
            throw new IllegalArgumentException( "firstField or secondField is null" );
        }
        if( ( first.getTableSourceName() != null ) && ( first.getTableSourceName().equals( second.getTableSourceName() ) ) ) {
            throw new IllegalArgumentException( "the same Tablesource names" );
        }
        if( owner == null ) {
            throw new IllegalArgumentException( "owner is null" );
        }
        setJoinOp( joinOp );
        firstField = first;
        secondField = second;
        this.owner = owner;
    }

    /**
     * Set the join operation
     *
     * @param op the join operation, a value from 0 to 5
     */
    public void setJoinOp( int op ) {
        // Only 0 to 5 are accepted. Any other value throws and leaves the current join operation
        // unchanged.
        if( op < 0 || op > 5 ) {
            throw new IllegalArgumentException( "illegal argument 'op' " + op );
        }
        this.joinOp = op;
    }

    /**
     * get the first field
     * @return the first field
     */
    public FieldVO getFirstField() {
        return firstField;
    }

    /**
     * get the second field
     * @return the second field
     */
    public FieldVO getSecondField() {
        return secondField;
    }

    /**
     * get the join operation as described in setJoinOp(int op)
     * @return the join operation
     */
    public int getJoinOp() {
        return joinOp;
    }

    /**
     * get the owner
     * @return the owner of this link
     */
    public JoinVO getOwner() {
        return owner;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object o ) {
        if( !( o instanceof Link ) ) {
            return false;
        }
        Link link = (Link)o;
        // The owner is not compared, so equal links may belong to different JoinVOs. The field
        // order matters: swapping the first and second field makes the links unequal.
        if( !firstField.equals( link.firstField ) ) {
            return false;
        }

        if( !secondField.equals( link.secondField ) ) {
            return false;
        }

        if( joinOp != link.joinOp ) {
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode() {
        int result = firstField.hashCode();
        result = 31 * result + secondField.hashCode();
        result = 31 * result + joinOp;
        return result;
    }

}
