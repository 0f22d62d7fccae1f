package com.inet.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class includes the status of the engine, the list of its errors.
 */
public class EngineStatus implements Serializable {

    /**
     * Kept in insertion order; getError and remove count from 0 and throw for an index out of
     * range.
     */
    private final ArrayList<EngineError> errors;

    /**
     * Package-private like all mutators, so code outside the package can only read the errors.
     */
    EngineStatus(){
        errors = new ArrayList<>();
    }

    /**
     * @return the number of errors. If the number is 0 then there are no errors.
     */
    public int getErrorCount() {
        return errors.size();
    }

    /**
     * @param index the nr of the error, starting by 0.
     * @return the error.
     */
    public EngineError getError(int index) {
        return errors.get(index);
    }
    
    /**
     * Add an error.
     * 
     * @param error the error
     * @return always true
     * @see ArrayList#add(Object)
     */
    boolean addError(EngineError error){
      return errors.add(error);
    }

    boolean addAll(Collection<? extends EngineError> errorColl){
        return errors.addAll(errorColl);
    }

    void clear(){
        errors.clear();
    }

    boolean contains(EngineError error){
      return errors.contains(error);
    }    

    boolean isEmpty(){
        return errors.isEmpty();
    }

    Iterator<EngineError> iterator(){
        return errors.iterator();
    }

    EngineError remove(int index){
        return errors.remove(index);
    }

    boolean remove(EngineError error){
        return errors.remove(error);
    }

    /**
     * Returns a new array, so changing it does not alter this status.
     */
    EngineError[] toArray(){
        return errors.toArray(new EngineError[errors.size()]);
    }

}
