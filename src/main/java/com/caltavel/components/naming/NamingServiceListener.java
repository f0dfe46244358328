package com.caltavel.components.naming;

import java.util.List;

/**
 * Chooses among the concepts a name stands for.
 */
public interface NamingServiceListener
{
    /**
     * @return the index of the chosen item
     */
    public int selectItem(List items);
}
