/*
 * One shared instance records a memory event on each call, tagged with the error code: the heap in
 * use and the heap limit, both in KB.
 */
package com.dtf.face.log;

/**
 * Records the memory in use when an error code is reached.
 */
public final class MemoryService {
   private static final MemoryService INSTANCE = new MemoryService();

   public static MemoryService getInstance() {
      return INSTANCE;
   }

   public void trigger(String code) {
      Runtime runtime = Runtime.getRuntime();
      // The heap in use is allocated minus free; for example, 8388608 bytes allocated with 3145728
      // free gives 5120 KB.
      long usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
      RecordService.getInstance().recordEvent(2, "memory", new String[]{"code", code, "usedKb", String.valueOf(usedKb), "maxKb", String.valueOf(runtime.maxMemory() / 1024)});
   }
}
