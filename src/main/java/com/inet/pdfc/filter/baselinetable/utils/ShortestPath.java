package com.inet.pdfc.filter.baselinetable.utils;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * Implementation of LevenshteinDistance.
 *
 * @param <T>
 *            any object that used for compare and calculate distances between
 */
@InternalApi
public class ShortestPath<T> {

    /**
     * Costs must not be negative, since the shortest path search relies on Dijkstra ordering.
     */
    public interface CostModel<T> {

        /**
         * The replace-costs for lcs
         * 
         * @param t1
         *            object to replace from
         * @param t2
         *            object to replace to
         * @return the cost for replace
         */
        public double replaceCost( T t1, T t2 );

        /**
         * The remove-costs for lcs
         * 
         * @param t1
         *            object to remove
         * @return Cost for remove the token t1
         */
        public double removeCost( T t1 );

        /**
         * The add-cost for lcs
         * 
         * @param t1
         *            object to add
         * @return the cost for add
         */
        public double addCost( T t1 );
    }

    private enum OperationType {
        add,
        remove,
        replace,
    }

    private class Step {
        private OperationType type;

        private double cost;

        public Step( OperationType type, double cost ) {
            this.type = type;
            this.cost = cost;
        }

        @Override
        public String toString() {
            return type + ":" + cost;
        }

    }

    /**
     * Cells are equal and ordered by grid position only, so the open set holds at most one entry
     * per position regardless of cost.
     */
    private static class Cell implements Comparable {

        private double addCost;

        private double removeCost;

        private double replaceCost;

        private int row;

        private int column;

        private Cell previous = null;

        /**
         * NaN marks a cell not reached yet; updateCost then takes the first offered cost.
         */
        private double totalCost = Double.NaN;

        public Cell( int row, int column, double addCost, double removeCost, double replaceCost ) {
            this.row = row;
            this.column = column;
            this.addCost = addCost;
            this.removeCost = removeCost;
            this.replaceCost = replaceCost;
        }

        @Override
        public String toString() {
            String path = "undefined";
            if( previous != null ) {
                if( previous.row < row ) {
                    if( previous.column < column ) {
                        path = "replace";
                    } else {
                        path = "add";
                    }
                } else {
                    path = "remove";
                }
            }

            return "(" + row + ":" + column + " | add: " + addCost + ", remove:" + removeCost + ", replace:" + replaceCost + "| total:" + totalCost + ", path:"
                    + path + " )";
        }

        /**
         * Compares this cell to another cell
         *
         * @param other
         *            the compared cell
         * @return compare value
         */
        public int compareByPosition( Cell other ) {
            // Orders by column first, then row, e.g. (row 2, column 0) comes before (row 0, column
            // 1).
            if( other.column == this.column ) {
                return Integer.compare( this.row, other.row );
            }
            return Integer.compare( this.column, other.column );
        }

        /**
         * Equals for cells on same position is true.
         *
         * @param obj
         *            the other object
         * @return true, if cells are on the same position.
         */
        @Override
        public boolean equals( Object obj ) {
            if( !(obj instanceof Cell) ) {
                return false;
            }
            Cell other = (Cell)obj;
            return row == other.row && column == other.column;
        }

        /**
         * Hash value for position
         *
         * @return hash
         */
        @Override
        public int hashCode() {
            // Position hash, e.g. row 3, column 2 gives 65521 * 2 + 3 = 131045.
            return 65521 * column + row;
        }

        @Override
        public int compareTo( Object o ) {
            return compareByPosition( (Cell)o );
        }
    }

    /**
     * Solved shortes path problem. This class holds the index on source and target and the two objects for which the
     * replace or remove happens
     */
    @InternalApi
    public class Change {

        @Nullable
        private T from;

        @Nullable
        private T to;

        private int index1;

        private int index2;

        private Change( @Nullable T from, @Nullable T to, int index1, int index2 ) {
            this.from = from;
            this.to = to;
            this.index1 = index1;
            this.index2 = index2;
        }

        /**
         * @return the source object.
         */
        @Nullable
        public T getFrom() {
            return from;
        }

        /**
         * @return the destination object.
         */
        @Nullable
        public T getTo() {
            return to;
        }

        /**
         * @return the index from source directly before changed element
         */
        public int getIndex1() {
            return index1;
        }

        /**
         * @return the index from target directly before changed element
         */
        public int getIndex2() {
            return index2;
        }
    }

    private CostModel<T> costModel;

    /**
     * Creates a new instance.
     * 
     * @param costModel
     *            the model for the cost calculation
     */
    public ShortestPath( CostModel<T> costModel ) {
        this.costModel = costModel;
    }

    /**
     * Finds the cheapest sequence of operations with backtracking.
     * 
     * @param original
     *            first List
     * @param other
     *            second List
     * @return the a list of the necessary operations to convert orignial in other. All remove-operations together with
     *         all add-operation can be shift, so a order in add and remove can be arbitrarily.
     */
    public List<Change> findPath( List<T> original, List<T> other ) {
        List<Change> result = new ArrayList<>();
        Cell[][] bestPathCosts = new Cell[original.size() + 1][other.size() + 1];

        // preinit data structure with costs
        for( int i = 0; i < original.size(); i++ ) {
            T from = original.get( i );
            for( int j = 0; j < other.size(); j++ ) {
                T to = other.get( j );
                // The add and remove costs are stored crosswise: the cell's add cost belongs to
                // the source element and its remove cost to the target element, matching the step
                // names used in findPath.
                bestPathCosts[i][j] = new Cell( i, j, costModel.removeCost( to ), costModel.addCost( from ), costModel.replaceCost( from, to ) );
            }
        }

        // Costs for finish
        for( int i = 0; i < original.size(); i++ ) {
            // Border cells allow only the step that stays inside the grid; -1 marks costs that are
            // never used.
            bestPathCosts[i][other.size()] = new Cell( i, other.size(), -1, costModel.addCost( original.get( i ) ), -1 );
        }

        for( int i = 0; i < other.size(); i++ ) {
            bestPathCosts[original.size()][i] = new Cell( original.size(), i, costModel.removeCost( other.get( i ) ), -1, -1 );
        }
        // last cell
        bestPathCosts[original.size()][other.size()] = new Cell( original.size(), other.size(), -1, -1, -1 );

        List<Step> steps = tracePath( bestPathCosts );
        // extract operation out of list to build a list of operations
        int index1 = 0;
        int index2 = 0;
        for( Step step : steps ) {
            switch( step.type ) {
                case add:
                    // An add step consumes one source element and keeps the target index.
                    result.add( new Change( original.get( index1 ), null, index1++, index2 ) );
                    break;
                case remove:
                    // A remove step consumes one target element and keeps the source index.
                    result.add( new Change( null, other.get( index2 ), index1, index2++ ) );
                    break;
                case replace:
                    result.add( new Change( original.get( index1 ), other.get( index2 ), index1++, index2++ ) );
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Execute Dijkstra shortest path algorithm.
     *
     * @param bestPathCosts
     *            a array containing the costs for add, remove or replace and total costs on all steps
     * @return array with storing operation with index on position
     */
    private List<Step> tracePath( Cell[][] bestPathCosts ) {
        // lx and ly are the goal row and column, which equal the sizes of the two lists.
        int lx = bestPathCosts.length - 1;
        int ly = bestPathCosts[0].length - 1;
        Set<Cell> done = new HashSet<>();
        // The open set is a TreeSet by position, not by cost, so the cheapest cell is found by a
        // linear scan.
        Set<Cell> open = new TreeSet<>();
        Cell start = bestPathCosts[0][0];
        start.totalCost = 0;
        open.add( start );

        while( open.size() != 0 ) {
            Cell cheapest = pollCheapest( open );
            // The cell is removed before relaxing so its neighbours can be added without
            // duplicates.
            open.remove( cheapest );
            if( cheapest.row < lx ) {
                relax( cheapest, 1, 0, cheapest.removeCost, bestPathCosts, done, open );
                if( cheapest.column < ly ) {
                    relax( cheapest, 1, 1, cheapest.replaceCost, bestPathCosts, done, open );
                }
            }
            if( cheapest.column < ly ) {
                relax( cheapest, 0, 1, cheapest.addCost, bestPathCosts, done, open );
            }
            done.add( cheapest );
        }

        // build list with backtrack of path on graph
        List<Step> steps = new ArrayList<>();
        Cell pathCell = bestPathCosts[lx][ly];
        // Only the start cell has no predecessor, so backtracking from the goal ends there.
        while( pathCell.previous != null ) {
            Cell previous = pathCell.previous;
            // Moving down a row with the same column is an add step, moving right only a remove,
            // moving diagonally a replace.
            if( previous.row < pathCell.row ) {
                if( previous.column < pathCell.column ) {
                    steps.add( new Step( OperationType.replace, previous.replaceCost ) );
                } else {
                    steps.add( new Step( OperationType.add, previous.addCost ) );
                }
            } else {
                steps.add( new Step( OperationType.remove, previous.removeCost ) );
            }
            pathCell = previous;
        }
        // Backtracking yields steps from goal to start, so the list is reversed to run from the
        // first elements on.
        Collections.reverse( steps );
        return steps;
    }

    /**
     * The name relax comes from Dijkstra algorithm version in english. Check if cost is reduced.
     * 
     * @param cheapest
     *            cell with lowest score for total costs
     * @param dx
     *            movement in x-orientation
     * @param dy
     *            movement in y-orientation
     * @param cost
     *            cost for movement
     * @param bestPathCosts
     *            storage for all costs
     * @param done
     *            seti of already handled nodes
     * @param open
     *            set of not already handled nodes
     */
    private void relax( Cell cheapest, int dx, int dy, double cost, Cell[][] bestPathCosts, Set<Cell> done, Set<Cell> open ) {
        Cell target = bestPathCosts[cheapest.row + dx][cheapest.column + dy];
        // Finished cells already have their lowest cost and are not updated again.
        if( !done.contains( target ) ) {
            updateCost( cheapest, cost, target );
            open.add( target );
        }
    }

    /**
     * @param open
     *            set of cell that has not analysed yet
     * @return the cheapest cell
     */
    private Cell pollCheapest( Set<Cell> open ) {
        double min = Double.MAX_VALUE;
        Cell minItem = null;
        for( Cell cheapest : open ) {
            // The null check picks a cell even when all costs are Double.MAX_VALUE or NaN.
            if( cheapest.totalCost < min || minItem == null ) {
                minItem = cheapest;
                min = minItem.totalCost;
            }
        }
        return minItem;
    }

    /**
     * Update the step with lowest costs.
     * 
     * @param cheapest
     *            cheapest cost
     * @param cost
     *            cost for rule
     * @param target
     *            target of the action
     */
    private static void updateCost( Cell cheapest, double cost, Cell target ) {
        double totalCost = cheapest.totalCost;
        // Equal costs keep the first predecessor found.
        if( Double.isNaN( target.totalCost ) || totalCost + cost < target.totalCost ) {
            target.totalCost = totalCost + cost;
            target.previous = cheapest;
        }

    }

}
