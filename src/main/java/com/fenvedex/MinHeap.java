/*
 * Binary min-heap of Comparable items, stored from slot 1 so that a node at pos has children at
 * 2*pos and 2*pos+1. Slot 0 is never used, so size is one more than the number of items, and the
 * heap is empty when size is 1 or less. add sifts the new item up, and removeMin moves the last
 * item to the root and calls siftDown.
 */
package com.fenvedex;

public final class MinHeap {
    
    private Comparable[] heap;
    private int size;
    
    public MinHeap(int capacity) {
        heap = new Comparable[capacity];
        // Size starts at 1 to reserve slot 0. The capacity must be at least 1, because growth
        // copies pos slots from the old array.
        size++;
    }
    
    public boolean isEmpty() {
        return (size <= 1);
    }
    
    public Object peek() {
        return (size <= 1 ? null : heap[1]);
    }
    
    public void add(Comparable item) {
        Comparable[] heap = this.heap;
        // A full array doubles: adding the 8th slot to a length-8 array grows it to 16.
        int pos = size++;
        if (pos >= heap.length) {
            Comparable[] newHeap = new Comparable[pos << 1];
            System.arraycopy(heap, 0, newHeap, 0, pos);
            this.heap = heap = newHeap;
        }
        int parent = pos >> 1;
        while (parent != 0) {
            // The loop stops only when the item is strictly greater than its parent, so an equal
            // item moves up past its parent.
            if (item.compareTo(heap[parent]) > 0) break;
            heap[pos] = heap[parent];
            pos = parent;
            parent >>= 1;
        }
        heap[pos] = item;
    }
    
    /**
     * Callers must check isEmpty first, because size is decremented unconditionally. For example,
     * with three items (size 4), size becomes 3, slot 3 moves to slot 1 and is sifted down, and
     * slot 3 is then cleared.
     */
    public void removeMin() {
        Comparable[] heap = this.heap;
        int size = --this.size;
        if (size > 1) {
            heap[1] = heap[size];
            siftDown();
        }
        heap[size] = null;
    }
    
    /**
     * Restores heap order from the root only, picking the smaller child at each level. It works on
     * slots below size, so it is used after the root slot has been replaced.
     */
    public void siftDown() {
        Comparable[] heap = this.heap;
        int size = this.size;
        Comparable item = heap[1];
        int pos = 1;
        int child = 1 << 1;
        while (child < size) {
            if (child + 1 < size) {
                if (heap[child + 1].compareTo(heap[child]) < 0) {
                    child++;
                }
            }
            // Only a strictly smaller item stops the descent; on ties it keeps moving down.
            if (item.compareTo(heap[child]) < 0) break; // done
            heap[pos] = heap[child];
            // Moving deeper
            pos = child;
            child = pos << 1;
        }
        heap[pos] = item;
    }
}
