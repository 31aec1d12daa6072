package com.renrilin.utils;

/**
 * An array of longs that can be added to and removed from. Each change copies the underlying array, so it is meant to stay small.
 */
public class LongArray {
    private long[] array;

    public LongArray(long[] initialValues) {
        // Keeps the caller's array without copying, so later writes to it show through here.
        this.array = initialValues;
    }

    public LongArray(long initialValue) {
        this.array = new long[] { initialValue };
    }

    public boolean contains(long value) {
        if (this.array.length > 0) {
            for (int i = 0; i < this.array.length; i++) {
                long v = this.array[i];
                if (value == v) {
                    return true;
                }
            }
        }

        return false;
    }

    public void add(long toAdd) {
        if (this.array.length == 0) {
            this.array = new long[] { toAdd };
        } else {
            // Allocate new array of new size and add the new to add element
            long[] oldList = this.array;
            int len = oldList.length;
            // Each add copies every element into an array one longer, so n adds cost O(n²)
            // copying.
            this.array = new long[len + 1];
            // Copy OLD into the lower positions.
            System.arraycopy(oldList, 0, this.array, 0, len);

            // Set the final element to the to add value.
            this.array[len] = toAdd;
        }
    }

    public void remove(long toRemove) {
        if (this.array.length > 0) {

            // First cycle through counting the number matching
            int numRemoved = 0;
            // Counts every match, so remove drops all duplicates of the value, not only the first.
            for (long value : this.array) {
                if (value == toRemove) {
                    numRemoved++;
                }
            }

            // Determine the new length
            int newLength = this.array.length - numRemoved;
            if (newLength >= 0) {
                // Allocate new array with new length less the ones removed.
                long[] old = this.array;
                this.array = new long[newLength];
                // Now cycle over copying data over.
                int newIndex = 0;
                // Keeps the order of the surviving elements.
                for (long value : old) {
                    if (value != toRemove) {
                        this.array[newIndex] = value;
                        newIndex++;
                    }
                }
            }
            // Now there are no values left.
            else {
                this.array = new long[0];
            }
        }
    }

    /**
     * Returns the backing array itself; writing into it changes this object.
     */
    public long[] values() {
        return this.array;
    }
}
