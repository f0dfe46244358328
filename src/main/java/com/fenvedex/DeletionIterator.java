/*
 * Merges two ascending streams of object ids into one, as a union, an intersection or a
 * difference. It works one step at a time like a sorted merge. Each side keeps a flag that says
 * whether its current id was used by the last result and must be fetched again. hasNext() and
 * getSize() both call advance() lazily, and getSize() returns the next merged id, or -1 when the
 * merge is finished.
 */
package com.fenvedex;

public final class DeletionIterator extends ObjectElement implements IdIterator {

    private IdIterator left;
    private IdIterator right;
    // 1: union, 2: intersection, 3: difference (left minus right)
    private int mode;
    /**
     * True while a result prepared by advance() has not yet been taken by getSize(), so repeated
     * hasNext() calls do not move either side.
     */
    private boolean peeked;
    /**
     * Starts true so that the first advance() fetches the first id from both iterators.
     */
    private boolean leftValid = true;
    private boolean rightValid = true;

    public DeletionIterator(IdIterator left, IdIterator right, int operator) {
        this.left = left;
        this.right = right;
        mode = operator;
    }

    public DeletionIterator(ResultSet left, ResultSet right, int operator) {
        this(left.iterator(), right.iterator(), operator);
    }

    public boolean hasNext() {
        if (!peeked) {
            advance();
        }
        return leftValid || rightValid;
    }

    public long getSize() {
        if (!peeked) {
            advance();
        }
        // Prefers the left id; in a union of equal ids both flags are set, and the id is returned
        // once.
        if (leftValid) {
            objectId = left.getObjectId();
        } else if (rightValid) {
            objectId = right.getObjectId();
        } else {
            objectId = -1;
        }
        peeked = false;
        return objectId;
    }

    /**
     * Example, difference of left {1,3} and right {3}: 1<3 returns 1. Next, 3==3 loops because
     * mode is 3, and both sides then return -1, so the merge ends with only 1.
     */
    private void advance() {
        peeked = true;
        int m = mode; // local access to field
        for (;;) {
            // A side whose id was used is advanced with getSize(); a side that was not used gives
            // its current id again through getObjectId(), so it is compared again.
            long l = leftValid ? left.getSize() : left.getObjectId();
            long r = rightValid ? right.getSize() : right.getObjectId();
            if (l < 0) { // 'left' iterator exhausted
                leftValid = false;
                // Once left is finished, only a union still has right ids to return.
                rightValid = m == 1 && r >= 0;
                return;
            } else if (r < 0) { // 'right' iterator exhausted
                rightValid = false;
                // Once right is finished, union and difference still return the remaining left
                // ids, and intersection stops.
                leftValid = m != 2 && l >= 0;
                return;
            } else if (l == r) { // both valid and equal
                rightValid = true;
                leftValid = true;
                if (m != 3) {
                    return; // done
                }
            } else if (l < r) { // both valid and left is smaller
                leftValid = true;
                rightValid = false;
                if (m != 2) {
                    return; // done
                }
            } else { // both valid and right is smaller
                leftValid = false;
                rightValid = true;
                if (m == 1) {
                    return; // done
                }
            }
        }
    }

    /**
     * Closes both inputs; the merge holds no other resources.
     */
    public void close() {
        left.close();
        right.close();
    }
}
