/*
 * Sorts by index through four subclass hooks into ascending isLess order. Quicksort with a
 * median-of-three pivot splits ranges kept as lo, hi pairs on an explicit stack, pushing only
 * pieces larger than insertionThreshold; one insertion pass over all elements then finishes the
 * order.
 */
package com.fenvedex;

public abstract class QuickSorter {

    private static int insertionThreshold = 8;

    public QuickSorter() {
    }

    public void sort() {
        int[] stack = new int[400];
        int index = 0;
        int size = this.getSize();

        if (size > insertionThreshold) {
            stack[index++] = 0;
            stack[index++] = size - 1;
        }

        while (index > 0) {
            int hi = stack[--index];
            int lo = stack[--index];

            int mi = (lo + hi) / 2;
            if (!this.isLess(lo, mi)) {
                this.swap(lo, mi);
            }
            if (!this.isLess(lo, hi)) {
                this.swap(lo, hi);
            }
            if (!this.isLess(mi, hi)) {
                this.swap(mi, hi);
            }

            // the median of three is kept at hi - 1 while partitioning
            int i = lo;
            // The median of lo, mi and hi now sits at mi and hi is not less than it, so after the
            // swap both scans stop by hi - 1 and lo without bounds checks.
            int pivot = hi - 1;
            int j = pivot;
            this.swap(mi, pivot);

            while (true) {
                while (this.isLess(++i, pivot)) {
                }
                do {
                    --j;
                } while (this.isLess(pivot, j));
                if (i >= j) {
                    break;
                }
                this.swap(i, j);
            }
            this.swap(i, pivot);

            if (index + 2 >= stack.length) {
                int[] newStack = new int[stack.length * 2];
                System.arraycopy(stack, 0, newStack, 0, index);
                stack = newStack;
            }

            // Only pieces of more than insertionThreshold elements are pushed; lo 0 with i 5
            // leaves 0..4, five elements, to the insertion pass.
            if (lo + insertionThreshold <= i - 1) {
                stack[index++] = lo;
                stack[index++] = i - 1;
            }
            if (i + insertionThreshold < hi) {
                stack[index++] = i + 1;
                stack[index++] = hi;
            }
        }

        // insertion sort finishes the short ranges left by the partitioning
        for (int i = 1; i < size; ++i) {
            int j = i - 1;
            // Scans left while element i is less than element j; shiftElement then moves element i
            // to j + 1, just after the first element it is not less than.
            while (j >= 0 && this.isLess(i, j)) {
                --j;
            }
            if (i > j + 1) {
                this.shiftElement(i, j + 1);
            }
        }
    }

    protected abstract int getSize();

    protected abstract boolean isLess(int indexA, int indexB);

    protected abstract void swap(int indexA, int indexB);

    protected abstract void shiftElement(int from, int to);
}
