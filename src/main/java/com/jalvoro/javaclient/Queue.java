package com.jalvoro.javaclient;

import java.util.NoSuchElementException;

public final class Queue
{
  QueueNode head;
  QueueNode tail;
  int size = 0;

  public void enqueue(Object o)
  {
    this.size += 1;

    if (this.head == null) {
      this.head = (this.tail = new QueueNode(this, o, null));
    } else {
      this.tail.next = new QueueNode(this, o, null);
      this.tail = this.tail.next;
    }
  }

  public Object dequeue() {
    if (this.head == null) {
      throw new NoSuchElementException("No more elements");
    }

    this.size -= 1;

    Object o = this.head.value;
    QueueNode localListNode = this.head;
    this.head = this.head.next;

    if (this.head == null)
      this.tail = null;
    else {
      localListNode.next = null;
    }
    return o;
  }

  public Object peek() {
    if (this.head == null) {
      throw new NoSuchElementException("No more elements");
    }

    return this.head.value;
  }

  public boolean isEmpty() {
    return this.head == null;
  }

  public int count() {
    return this.size;
  }
}
