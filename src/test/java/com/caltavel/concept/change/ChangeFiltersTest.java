/*
 * Checks chains of change filters over three SingleChange records made on days 1, 2 and 3 of one
 * month by two people. Each filter takes the next filter as its last argument, with null ending
 * the chain, and doFilter returns the changes that filter and every later one keep. It also checks
 * that changes sort by time and that a chain stops once a filter keeps nothing.
 */
package com.caltavel.concept.change;

import static org.junit.Assert.*;

import com.caltavel.concept.change.filters.ModifiedByFilter;
import com.caltavel.concept.change.filters.ModifiedOnFilter;
import com.caltavel.concept.change.filters.ModifierFilter;
import com.caltavel.concept.change.filters.OperationFilter;
import com.caltavel.user.Person;
import com.caltavel.user.UserFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * Changes record who changed what and when; a chain of filters keeps the ones asked for.
 */
public class ChangeFiltersTest {
    private final Person jane = UserFactory.createPerson("Jane", "Doe", "jane.doe@mail.example");
    private final Person john = UserFactory.createPerson("John", "Roe", "john.roe@mail.example");

    /**
     * clear() zeroes every field, including the time of day and milliseconds, so the same day
     * always gives the same midnight value; the equality assertions on getModifiedOn rely on that.
     */
    private long at(int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, day);
        return c.getTimeInMillis();
    }

    /**
     * A fresh mutable list on each call, so sorting or reversing it in one test leaves the others'
     * input unchanged.
     */
    private List changes() {
        return new ArrayList(Arrays.asList(new SingleChange(jane, 301, "Project.title", at(1)),
                new SingleChange(john, 301, "Task.title", at(2)), new SingleChange(jane, 305, "Task.dueDate", at(3))));
    }

    @Test
    public void aChainOfFiltersKeepsTheChangesAskedFor() {
        // Only the first change has both operation 301 and the person in jane as its modifier, so
        // exactly one change is kept.
        List kept = new OperationFilter(301, new ModifiedByFilter(jane.getPublicID(), null)).doFilter(changes());
        assertEquals(1, kept.size());
        assertEquals("Project.title", ((Change) kept.get(0)).getModifier());
        // The "Task." prefix keeps the day 2 and day 3 changes. The window from noon on day 1 to
        // noon on day 2, given as year, month, day and hour arrays, then leaves only the day 2
        // change, made by john.
        kept = new ModifierFilter("Task.", ModifierFilter.STARTS_WITH,
                new ModifiedOnFilter(new Object[] { new int[] { 2024, Calendar.MARCH, 1, 12 },
                        new int[] { 2024, Calendar.MARCH, 2, 12 } }, ModifiedOnFilter.BETWEEN, null)).doFilter(changes());
        assertEquals(1, kept.size());
        assertSame(john, ((Change) kept.get(0)).getModifiedBy());
    }

    @Test
    public void anEqualsDateKeepsTheChangeMadeOnThatSecond() {
        // EQUALS with a year, month and day matches the change stamped at midnight of day 2, the
        // same instant that at(2) produced.
        List kept = new ModifiedOnFilter(2024, Calendar.MARCH, 2, ModifiedOnFilter.EQUALS, null).doFilter(changes());
        assertEquals(1, kept.size());
        assertSame(john, ((Change) kept.get(0)).getModifiedBy());
        // The date as a three-element array inside an Object array selects the same kind of match
        // as the separate arguments; here it keeps only the day 3 change.
        kept = new ModifiedOnFilter(new Object[] { new int[] { 2024, Calendar.MARCH, 3 } }, ModifiedOnFilter.EQUALS, null).doFilter(changes());
        assertEquals(1, kept.size());
    }

    @Test
    public void lessThenKeepsEarlierChangesAndGreaterThenLaterOnes() {
        // LESS_THEN day 2 leaves out the day 2 change itself, so only day 1 remains; GREATER_THEN
        // keeps only day 3.
        List kept = new ModifiedOnFilter(2024, Calendar.MARCH, 2, ModifiedOnFilter.LESS_THEN, null).doFilter(changes());
        assertEquals(1, kept.size());
        assertEquals(at(1), ((Change) kept.get(0)).getModifiedOn());
        kept = new ModifiedOnFilter(2024, Calendar.MARCH, 2, ModifiedOnFilter.GREATER_THEN, null).doFilter(changes());
        assertEquals(at(3), ((Change) kept.get(0)).getModifiedOn());
    }

    // Rules

    @Test
    public void changesSortByTimeAndAnEmptyResultEndsTheChain() {
        List list = changes();
        // Reversing first means the sort really has to reorder the list for day 1 to come first.
        java.util.Collections.reverse(list);
        java.util.Collections.sort(list);
        assertEquals(at(1), ((Change) list.get(0)).getModifiedOn());
        assertEquals(new SingleChange(jane, 301, "Project.title", at(1)), list.get(0));
        // This filter fails the test if it is ever reached, so the two empty results below also
        // prove that the chain stopped before it. Operation 999 matches none of the changes, and
        // mode 42 is none of the mode constants used above.
        ChangeFilter never = changes -> { throw new AssertionError("the chain went on"); };
        assertTrue(new OperationFilter(new int[] { 999 }, never).doFilter(changes()).isEmpty());
        assertTrue(new ModifierFilter("title", 42, never).doFilter(changes()).isEmpty());
    }
}
