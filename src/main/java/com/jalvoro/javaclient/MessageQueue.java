package com.jalvoro.javaclient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Unbounded thread-safe FIFO. Adding never blocks; removing waits until an item arrives.
 */
public class MessageQueue {
    private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

    /**
     * Enqueue the data given.
     * @param dataObject Object to enqueue.
     */
    public void enqueue(Object dataObject) {
        // On an unbounded queue offer always succeeds. A null item throws NullPointerException.
        queue.offer(dataObject);
    }

    /**
     * Remove an item from the head of this collection, blocking if this collection is empty.
     * @return Object removed from the head of this queue.
     * @throws InterruptedException if interrupted while waiting
     */
    public Object dequeue() throws InterruptedException {
        return queue.take();
    }

    /**
     * Get the head of this collection, not removing the item from the queue
     * @return Object at the head of this queue.
     */
    public Object peek() {
        // Returns null when the queue is empty.
        return queue.peek();
    }
}
