/*
 * Keeps an ordered run of ints in an array that doubles when full, and takes inserts at either
 * end. extend grows the run by one neighbouring value and keeps it inside 0..count-1. indexOf and
 * removeAt find and drop entries. Nothing here is synchronized.
 */
package com.android.tools;

import java.util.Arrays;

/**
 * A growable deque of ints: the loaded segments of a reader, or their sizes.
 */
public class PageIndex {

    private int[] values;
    private int size;

    public PageIndex() {
        this(8);
    }

    public PageIndex(int capacity) {
        // A capacity of 0 or less still gets one slot, so doubling in grow never stays at length
        // zero.
        values = new int[Math.max(capacity, 1)];
    }

    public int size() {
        return size;
    }

    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return values[index];
    }

    public int getLast() {
        return get(size - 1);
    }

    /**
     * Every entry is shifted right by one, so adding at the front costs time in proportion to
     * size, unlike addLast.
     */
    public void addFirst(int value) {
        grow();
        System.arraycopy(values, 0, values, 1, size);
        values[0] = value;
        size++;
    }

    public void addLast(int value) {
        grow();
        values[size++] = value;
    }

    /**
     * Adds the slot after the last one (forward) or before the first and returns it; -1 when empty
     * or when that slot would fall outside 0..count-1.
     */
    public int extend(boolean forward, int count) {
        if (size == 0) {
            return -1;
        }
        // Example with entries 4, 5, 6 and count 7: forward gives 7, which is out of range, so -1
        // and nothing is added; backward adds 3 at the front and returns it.
        int next = forward ? getLast() + 1 : get(0) - 1;
        if (next < 0 || next >= count) {
            return -1;
        }
        if (forward) {
            addLast(next);
        } else {
            addFirst(next);
        }
        return next;
    }

    public void removeAt(int index) {
        get(index);
        // The get(index) call above throws IndexOutOfBoundsException for a bad index before
        // anything moves.
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
    }

    /**
     * Only the count resets. The array keeps its capacity and old values, which get never exposes.
     */
    public void clear() {
        size = 0;
    }

    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private void grow() {
        if (size == values.length) {
            values = Arrays.copyOf(values, values.length * 2);
        }
    }
}
