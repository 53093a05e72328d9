package com.jalvoro.javaclient;

final class QueueNode
{
  public Object value;
  public QueueNode next;
  final Queue queue;

  public QueueNode(Queue queueObject, Object o, QueueNode nextNode)
  {
    this.queue = queueObject;
    this.value = o;
    this.next = nextNode;
  }
}
