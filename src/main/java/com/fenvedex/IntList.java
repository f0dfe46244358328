/*
 * Keeps ints in an array filled from the front, with size counting the used slots; add grows the
 * array when it is full.
 */
package com.fenvedex;

/**
 * A growable list of int values.
 */
final class IntList {

    private int[] values;
    private int size;

    IntList(int capacity) {
        values = new int[capacity];
    }

    void add(int value) {
        if (size == values.length) {
            // Doubling plus one lets capacity 0 grow too: 0 becomes 1, then 3, then 7.
            int[] grown = new int[values.length * 2 + 1];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
        }
        values[size++] = value;
    }

    int get(int index) {
        return values[index];
    }

    int size() {
        return size;
    }
}
