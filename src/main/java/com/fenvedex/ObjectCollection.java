package com.fenvedex;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The collection a query returns. Its objects are loaded while iterating; each iterator after the
 * first runs over the same result again.
 */
public final class ObjectCollection extends AbstractCollection {

    private QueryResultIterator cursor;
    private boolean used;
    private ArrayList open = new ArrayList();

    public ObjectCollection(QueryResultIterator cursor) {
        this.cursor = cursor;
    }

    /**
     * The first call hands out the query's own cursor. Later calls get a new instance wired to the
     * same manager and loader. Every iterator is kept so close can reach it.
     */
    public Iterator iterator() {
        QueryResultIterator it;
        if (!used) {
            used = true;
            it = cursor;
        } else {
            it = cursor.newInstance();
            it.setManager(cursor.manager);
            it.setLoader(cursor.loader);
        }
        open.add(it);
        return it;
    }

    public int size() {
        // The size comes from the cursor, not from counting what was iterated.
        return cursor.size();
    }

    /**
     * Closes every iterator handed out; they report no more objects afterwards.
     */
    public void close() {
        for (int i = open.size(); i-- > 0;) {
            ((QueryResultIterator) open.get(i)).close();
        }
        open.clear();
    }
}
