package com.inet.report.rowsource;

import com.inet.lib.list.ObjectList;

/**
 * A GroupSort is used in connection with a sort by group.
 *
 */
public class GroupSortNode extends RowSourceBase{
	
	private static int nullHash = new GroupSortNode().hashCode();
	private Object value;
	private Object parent;
	private ObjectList children;

	/**
	 * The group values, can be a value for a non grouped sort or
	 * a GroupSortNode for a grouped sort
	 * 
	 * @return the group value
	 */
	@Override
	public Object getValue() {
		return value;
	}
	
	/**
	 * Set the group value, can be another GroupSort or a value from the database.
	 * @param value
	 */
	public void setValue(Object value) {
	    this.value = value;
	}
	
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public boolean hasChildren(){
		return children!=null;
	}
	
	/**
	 * 	Compare two GroupSorts, lowest is the parent
	 * 
	 * @param that the GroupSort to compare
	 * @return -1 if it is less than that, 0 if they are equals and 1 if it is greater than that
	 */
	private int compareNode(GroupSortNode that) {
        // Nodes without children compare by their own value only.
        if (!hasChildren() && !that.hasChildren()) {
            return ObjectComparator.compare( value, that.getValue() );
        } else if (hasChildren() && that.hasChildren()) {
            int size = Math.min( children.size(), that.children.size() );
            for (int i = 0; i < size; i++) {
                int result = ObjectComparator.compare( ((GroupSortNode)children.elementAt(i)).getValue(), ((GroupSortNode)that.children.elementAt(i)).getValue());
                if (result != 0) {
                    return result;
                }
            }
            // When one parent chain is a prefix of the other, the shorter node is compared against
            // the next ancestor of the longer one. On a tie, the shorter node sorts first.
            if (children.size() < that.children.size()) {
                int result = ObjectComparator.compare( value, ((GroupSortNode)that.children.elementAt(size)).getValue());
                return result == 0 ? -1 : result;
            }
            if (children.size() > that.children.size()) {
                int result = ObjectComparator.compare( ((GroupSortNode)children.elementAt(size)).getValue(), that.getValue());
                return result == 0 ? 1 : result;
            }
            return ObjectComparator.compare( value, that.getValue());
        } else if (hasChildren() && !that.hasChildren()) {
            // A node with a parent chain sorts after a plain node whose value equals its root.
            int result = ObjectComparator.compare( ((GroupSortNode)children.elementAt(0)).getValue(), that.getValue());
            return result == 0 ? 1 : result;
        } else {
            int result = ObjectComparator.compare( value, ((GroupSortNode)that.children.elementAt(0)).getValue());
            return result == 0 ? -1 : result;
        }
    }
	
	@Override
	public boolean equals(Object that) {
		if (that instanceof GroupSortNode) {
			return ObjectComparator.isEqual(getValue(),((GroupSortNode) that).getValue());
		}
		return false;
	}

	@Override
	public int hashCode(){
		if (value==null) return nullHash;
		return value.hashCode();
	}
	
	public static void buildTree(ObjectList groups){
	    // first search the parent for each group
	    GroupSortNode group;
	    Object value;
	    Object parentValue;
	    // A node gets a parent when another node's innermost value equals the node's parent value.
	    // Only the first match is used; O(n²) over the groups.
	    for (int i = 0; i < groups.size(); i++) {
	        group = (GroupSortNode)groups.elementAt(i);
	        parentValue = group.getParent();
	        for (int j = 0; j < groups.size(); j++) {
	            if (j != i) {
	                // compare with the innermost value of the other group
	                value = ((GroupSortNode) groups.elementAt(j)).getValue();
	                while (value instanceof RowSourceBase) {
	                    value = ((RowSourceBase) value).getValue();
	                }
	                if (ObjectComparator.isEqual(value,parentValue)) {
	                    // The children list actually holds ancestors, root first, once the second
	                    // pass has run.
	                    group.children = new ObjectList(); // create the list for the parent chain
	                    group.setParent(groups.elementAt(j));
	                    break;
	                }
	            }
	        }
	    }
	    // now for each node walk towards the root node and add each parent
	    // to the list of the node
	    for (int i = 0; i < groups.size(); i++) {
	        group = (GroupSortNode)groups.elementAt(i);
	        if (group.hasChildren()) {  // Only for nodes with a parent
	            GroupSortNode curr = group;
	            // Walks up the parent chain, inserting each ancestor at the front. The walk stops
	            // when an ancestor has no parent or when it returns to the start node or to an
	            // ancestor already added.
	            do {
	                curr = (GroupSortNode)curr.getParent();
	                if (curr == group || containsNode(group.children, curr)) {
	                    break; // stop on a cycle
	                }
	                group.children.insertElementAt(curr, 0);
	            } while (curr.hasChildren());
	        }
	    }
	}
	
	private static boolean containsNode(ObjectList list, Object node) {
	    for (int k = 0; k < list.size(); k++) {
	        if (list.elementAt(k) == node) {
	            return true;
	        }
	    }
	    return false;
	}
	
	public final int getChildCount(){
		if (children!=null){
			return children.size();
		}
		return 0;
	}
	
	@Override
	public int compareTo(Object that) {
		if (that instanceof GroupSortNode){
			return compareNode((GroupSortNode) that);
		}
		return -1;
	}
}
