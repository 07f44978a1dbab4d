package com.calvetia.ustad.DasadLatif;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out request codes that are unique within the process
final class IdGenerator
{
  private static final AtomicInteger nextId = new AtomicInteger(1);

  private IdGenerator() {}

  static int nextId()
  {
    return nextId.getAndIncrement();
  }
}
