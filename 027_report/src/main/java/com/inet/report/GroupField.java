/*
 * Represents the field that yields a group's name: it ties a report group to the field the group
 * is built on and counts the objects it references. The full constructor links the group, copies
 * the grouped field's value type and registers itself as the group's name field. The short
 * constructor leaves the group unset. When the field is read from a file, applyProperty records
 * the group number and queues this field in the reader's group field list. getName picks its text
 * according to the group's customize mode. The reference methods keep a per-target count map,
 * which setReferences fills and resetReferences drains.
 */
package com.inet.report;

import java.io.PrintWriter;
import java.util.HashMap;

/**
 * This field supplies the name of a group.
 */
public class GroupField extends Field implements ReferenceHolder {

    /**
     * Group number read from the file by applyProperty; in the code here it is set only there.
     */
    int                   groupNumber;

    /**
     * Maps each referenced target to a ReferenceCount, so one target added twice is one key with a
     * count of 2.
     */
    private final HashMap referenceCounts = new HashMap();

    /**
     * Creates a new GroupField.
     *
     */
    GroupField(ReportContext report, Group group) {
        // A null report is refused at once; the group must be non-null as well, because
        // group.field is read below.
        if (report == null) {
            throw new InternalError("no renderer"); //$NON-NLS-1$
        } else {
            this.type = 12;
            this.report = report;
            // setGroup must come before setField, because setField writes through getGroup() and
            // does nothing while no group is set.
            setGroup(group);
            setField(group.field);
            this.valueType = group.field.valueType;
            // Links back, so the group finds this object as its name field.
            group.groupNameField = this;
        }
    }

    /**
     * Creates a new GroupField.
     *
     */
    GroupField(ReportContext report) {
        if (report == null) {
            throw new InternalError("no renderer"); //$NON-NLS-1$
        } else {
            this.type = 12;
            this.report = report;
        }
    }

    /**
     * The name is derived in getName, so renaming always fails with a ReportException.
     */
    public void setName( String name ) throws ReportException {
        throw ReportExceptionFactory.createReportException( report.getEngine(), "CantSetGroupFieldName" ); //$NON-NLS-1$
    }

    /**
     * Gets the group to which this object belongs.
     * @return  the group to which this object belongs.
     */
    public Group getGroup() {
        return super.getGroup();
    }

    /**
     * Gets the group type to which this object belongs.
     * @return  the group type
     */
    public int getGroupType() {
        // The group type is kept in the inherited fieldLength field; writeBody writes the same
        // value as the group number type.
        return this.fieldLength;
    }

    /**
     * Gets the field to which this object is linked
     * @return Field  the field to which this object belongs.
     */
    public Field getField() {
        // Returns null instead of failing when no group is attached.
        if( this.getGroup() != null ) {
            return this.getGroup().field;
        }
        return null;
    }

    /**
     * Sets the field to which this object is linked
     * @param field
     */
    public void setField( Field field ) {
        if( this.getGroup() != null ) {
            this.getGroup().field = field;
        }
    }

    /**
     * Returns a new GroupField array of length pos whose slots are all null.
     */
    final Field[] getChildFields( int pos ) {
        return new GroupField[pos];
    }

    protected final void writeBody( PrintWriter pw, int indent ) throws ReportException {
        StringBuffer sb = new StringBuffer();
        XmlUtil.appendAttributeElement( sb, indent, "group number type", XmlUtil
                .intToString( this.fieldLength ) ); //$NON-NLS-1$
        if( this.getGroup() != null ) {
            // Written as indexOf() minus one, so a group whose indexOf() is 3 is written as 2.
            XmlUtil.appendAttributeElement( sb, indent, "group_number", XmlUtil
                    .intToString( this.getGroup().indexOf() - 1 ) );
            // When the group has neither a header nor a footer, its area pair is written here
            // together with the field.
            if( this.getGroup().header == null && this.getGroup().footer == null ) {
                this.getGroup().writeAreaPair( pw, indent );
            }
        }
        if( sb.length() > 0 )
            pw.print( sb );
    }

    final void applyProperty( int tag, String value, ReportReader fip ) {
        switch( tag ) {
            case 202: // group number
                // Integer.parseInt throws NumberFormatException on a non-numeric value, and the
                // field is added to the reader's groupFields list only after a successful parse.
                groupNumber = Integer.parseInt( value );
                fip.fields.groupFields.add( this );
                break;
            default:
                super.applyProperty( tag, value, fip );
                break;
        }
    }

    /**
     * Return the value type
     * @return int
     * @throws ReportException
     */
    public int getValueType() throws ReportException {
      // Reads through the group, so it throws NullPointerException when no group is set.
      return this.getGroup().field.valueType;
    }

    /**
     * Gets the name of the field.
     * @return  the name of the field.
     */
    public String getName() {

        // Mode 0 uses the group's name database field and falls back to the grouped field; mode 1
        // uses the group name field or the field it wraps; mode 2 returns the formula text; any
        // other value returns a fixed placeholder.
        switch( this.getGroup().getCustomizeGroupNameField() ) {
            case 0: // name from database field
                if( this.getGroup().getGroupNameDbField() != null ) {
                    return this.getGroup().getGroupNameDbField().getName();
                }
                return this.getGroup().getField().getName();

            case 1: { // name from group name field
                Field gnField = this.getGroup().getGroupNameField();

                if( gnField != null ) {
                    if( gnField.getField() != null ) {
                        return gnField.getField().getName();
                    }
                    return gnField.getName();
                }
                // Also stores the grouped field's name in this.name as a side effect.
                return this.name = this.getField().getName();
            }
            case 2: // name from formula
                return this.getGroup().getGroupNameFormula().getFormula();

            default:
                return "unknown group name";

        }
    }

    public final void addReferencedObject( ReferenceTarget referenceObject ) {
        ReferenceCount count = (ReferenceCount)this.referenceCounts.get( referenceObject );
        if( count == null ) {
            this.referenceCounts.put( referenceObject, new ReferenceCount( 1 ) );
        } else {
            count.increment();
        }

    }

    public final Object[] getReferencedObjects() {
        return this.referenceCounts.keySet().toArray();
    }

    public final int getRealReferencedObjectCount() {
        Object[] objects = this.getReferencedObjects();
        int nr = 0;
        // Sums the per-target counts: target A with count 2 and B with count 1 give 3, while
        // getReferencedObjectCount gives 2.
        for( int i = 0; i < objects.length; i++ ) {
            ReferenceCount count = (ReferenceCount)this.referenceCounts.get( objects[i] );
            nr += count.getValue();
        }
        return nr;
    }

    public final int getReferencedObjectCount() {
        return this.referenceCounts.size();
    }

    public final void removeReferencedObject( ReferenceTarget referenceObject ) {
        ReferenceCount count = (ReferenceCount)this.referenceCounts.get( referenceObject );
        if( count != null ) {
            // The key is dropped once its count reaches zero; removing a target that is not in the
            // map does nothing.
            if( count.decrement() == 0 ) {
                this.referenceCounts.remove( referenceObject );
            }
        }
    }

    public final void resetReferences() {
        Object[] objects = this.getReferencedObjects();
        for( int i = 0; i < objects.length; i++ ) {
            // Repeats until the key leaves referenceCounts; the loop has no other exit, so it
            // relies on each removeReferenceHolder call lowering this holder's count for that
            // target.
            while( this.referenceCounts.get( objects[i] ) != null ) {
                ((ReferenceTarget)objects[i]).removeReferenceHolder( this );
            }
        }
    }

    public final void setReferences() {
        Group g = this.getGroup();
        if( g != null ) {
            // Registers only with the group; without a group nothing is registered.
            g.addReferenceHolder( this );
        }
    }
}
