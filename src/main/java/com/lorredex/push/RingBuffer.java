/*
 * Fixed-capacity circular queue: add writes at tail and remove reads at head, both wrapping modulo
 * the array length, while count tracks occupied slots. The iterator walks count elements from head
 * without removing any. Neither add nor remove checks bounds, so callers must check isFull before
 * adding and size before removing or peeking.
 */
package com.lorredex.push;

import java.util.AbstractCollection;
import java.util.Iterator;

public final class RingBuffer<E> extends AbstractCollection<E> {

    private Object[] elements;
    private int count;
    private int head; // to pop from start
    private int tail; // to append to end

    public RingBuffer(int capacity) {
        elements = new Object[capacity];
        count = 0;
        head = 0;
        tail = 0;
    }

    // Iterator support
    @Override
    public final Iterator<E> iterator() {
        return new Iterator<E>() {
            @Override
            public final boolean hasNext() {
                if (offset < count)
                    return true;
                return false;
            }

            @Override
            @SuppressWarnings("unchecked")
            public final E next() {
                // For example, with capacity 4, head 3 and count 2, the iterator visits index 3
                // and then index 0.
                int index = (head + offset) % elements.length;
                E r = (E) elements[index];
                offset += 1;
                return r;
            }

            @Override
            public final void remove() {
                throw new UnsupportedOperationException();
            }

            private int offset = 0; // iterator offset
        };
    }

    @SuppressWarnings("unchecked")
    public final E remove() {
        E r = (E) elements[head];
        // Head wraps back to the first slot after the last one; with capacity 3, head 2 becomes 0.
        head = (head + 1) % elements.length;
        count -= 1;
        return r;
    }

    @Override
    public final boolean add(E anObject) {
        elements[tail] = anObject;
        tail = (tail + 1) % elements.length;
        count += 1;
        return true;
    }

    @Override
    public final int size() {
        return count;
    }

    public final boolean isFull() {
        if (count == elements.length)
            return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    public final E peek() {
        return (E) elements[head];
    }
}
