/*
 * Extends the editable tree contract with an actions object and commit and rollback operations.
 */
package com.fenvedex;

public interface ObjectView extends EditableTree
{
    ObjectActions getActions();
    
    void commit();

    void rollback();
}
