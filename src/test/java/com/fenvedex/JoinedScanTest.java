/*
 * Checks that ResultSet keeps ids ascending and without duplicates, and that JoinedScan combines
 * the id sets of two IndexSource stubs according to its mode. It also checks that JoinedScan keeps
 * a class name only when both sides report the same one. Sides are built by source and results are
 * flattened by ids into a space-separated string, so each case compares one string.
 */
package com.fenvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * How the logical operators combine the objects that their operands select through indexes:
 * JoinedScan mode 1 (||) is the union, mode 2 (&&) the intersection, mode 3 (negation against
 * the extent) the difference.
 */
public class JoinedScanTest {

    /**
     * Stub side: each getMetadata call builds a fresh ResultSet from the ids in the order given,
     * so unsorted input such as 5, 1, 3 relies on ResultSet to sort.
     */
    private static IndexSource source(final String className, final long... ids) {
        return new IndexSource() {
            public String getClassName() {
                return className;
            }

            public ResultSet getMetadata() {
                ResultSet set = new ResultSet(true, false);
                for (int i = 0; i < ids.length; i++) {
                    set.add(ids[i]);
                }
                return set;
            }
        };
    }

    private static String ids(ResultSet set) {
        StringBuffer out = new StringBuffer();
        IdIterator it = set.iterator();
        long id;
        // getSize on the iterator yields the next id, and a negative value once the set is spent,
        // as the first test asserts with -1. An empty set therefore gives an empty string.
        while ((id = it.getSize()) >= 0) {
            out.append(id).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void resultSetIsAscendingWithoutDuplicates() {
        ResultSet set = new ResultSet(true, true);
        set.add(9, 3);
        set.add(2, 1);
        // Id 9 again, so the size stays 3 below and the later value 4 is dropped.
        set.add(9, 4);
        set.add(5, 2);
        assertEquals(3, set.getSize());
        IdIterator it = set.iterator();
        assertEquals(2, it.getSize());
        assertEquals(5, it.getSize());
        assertEquals(9, it.getSize());
        // the entry keeps the value added first with its id
        assertEquals(3, ((ObjectIdentity) it).getTypeId());
        assertEquals(-1, it.getSize());
    }

    @Test
    public void operatorsCombineSelections() {
        IndexSource left = source("A", 5, 1, 3);
        IndexSource right = source("A", 4, 3);
        // Left {1,3,5} and right {3,4} give union 1 3 4 5, intersection 3, and left minus right 1
        // 5.
        assertEquals("1 3 4 5", ids(new JoinedScan(left, right, 1).getMetadata()));
        assertEquals("3", ids(new JoinedScan(left, right, 2).getMetadata()));
        assertEquals("1 5", ids(new JoinedScan(left, right, 3).getMetadata()));
        // an empty side
        IndexSource none = source("A");
        assertEquals("1 3 5", ids(new JoinedScan(left, none, 1).getMetadata()));
        assertEquals("", ids(new JoinedScan(left, none, 2).getMetadata()));
        assertEquals("", ids(new JoinedScan(none, right, 3).getMetadata()));
    }

    @Test
    public void classNameIsKeptOnlyWhenBothSidesShareIt() {
        assertEquals("A", new JoinedScan(source("A", 1), source("A", 2), 1).getClassName());
        assertNull(new JoinedScan(source("A", 1), source("B", 2), 1).getClassName());
    }
}
