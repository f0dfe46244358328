package com.fenvedex.jdo;

import com.fenvedex.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementation of the JDO FetchPlan interface.
 */
public final class FetchPlanImpl {
    ////////////////////////////////////////////////////////////////////
    // Public constants:
    ////////////////////////////////////////////////////////////////////
    public static final String DEFAULT = "default";
    public static final String ALL = "all";
    public static final String VALUES = "values";
    
    /**
     * The optimal fetch size.
     */
    public static final int FETCH_SIZE_OPTIMAL = 0;
    
    /**
     * The greedy fetch size.
     */
    public static final int FETCH_SIZE_GREEDY  = -1;

    ////////////////////////////////////////////////////////////////////
    // Private data members:
    ////////////////////////////////////////////////////////////////////
    private TreeSet m_fetchGroupNames = null; // TreeSet of Strings: The groups of fields to fetch.
    private String m_fetchPlanString = null; // Null-separated concatenation of fetchGroupNames
    /**
     * Zero is the optimal size and -1 the greedy one; other values are stored unchecked.
     */
    private int m_fetchSize = FETCH_SIZE_OPTIMAL; // Optimal fetch size by default.

    /**
     * Construct a default fetch plan, consisting of the default fetch group.
     */
    public FetchPlanImpl()
    {
        // Every constructed plan therefore has a non-null set, which addGroup, removeGroup and
        // clearGroups rely on.
        setGroup(DEFAULT);
    }
    

    public FetchPlanImpl addGroup(String groupName)
    {
        m_fetchGroupNames.add(groupName);
        // Any change to the group set must drop the cached string so toString() rebuilds it.
        m_fetchPlanString = null;
        return this;
    }


    public FetchPlanImpl removeGroup(String groupName)
    {
        m_fetchGroupNames.remove(groupName);
        m_fetchPlanString = null;
        return this;
    }


    public FetchPlanImpl clearGroups()
    {
        m_fetchGroupNames.clear();
        m_fetchPlanString = null;
        return this;
    }


    public Set getGroups()
    {
        // Changing the returned set bypasses the cache reset, so toString() may then return a
        // stale string.
        return m_fetchGroupNames; // the internal Set -- not a copy.
    }


    public FetchPlanImpl setGroups(Collection groups)
    {
        try {
            // An array store of a non-String element throws ArrayStoreException, not
            // ClassCastException, so only the explicit cast is guarded here.
            setGroups((String[])groups.toArray(new String[groups.size()]));
        }
        catch (ClassCastException ex) {
            throw Logger.newUserException("Fetch group names are expected to be strings");
        }
        return this;
    }


    public FetchPlanImpl setGroups(String[] groups)
    {
        // Duplicates collapse and names are kept sorted, so equal group sets always give the same
        // plan string; a null array throws here.
        m_fetchGroupNames = new TreeSet(Arrays.asList(groups));
        m_fetchPlanString = null;
        return this;
    }


    public FetchPlanImpl setGroup(String group)
    {
        m_fetchGroupNames = new TreeSet();
        m_fetchGroupNames.add(group);
        m_fetchPlanString = null;
        return this;
    }

    /**
     * Get fetch plan data as string (cached and interned).
     */
    public String toString()
    {
        if (m_fetchPlanString == null) {
            StringBuffer buf = new StringBuffer(64);
            for (Iterator it = m_fetchGroupNames.iterator(); it.hasNext(); ) {
                if (buf.length() > 0)
                    buf.append('\0');
                buf.append(it.next());
            }
            // Interning lets equal plans be compared by reference; e.g. groups {"all","default"}
            // give "all\0default".
            m_fetchPlanString = buf.toString().intern();
        }

        return m_fetchPlanString;
    }
    

    public FetchPlanImpl setFetchSize(int fetchSize) {
        m_fetchSize = fetchSize;
        return this;
    }
    

    public int getFetchSize() {
        return m_fetchSize;
    }
    
}
