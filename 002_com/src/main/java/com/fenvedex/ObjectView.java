package com.fenvedex;

public interface ObjectView extends ViewHost
{
    ObjectActions getSession();
    
    void commit();

    void rollback();
}
