package com.dtf.face.log;

import android.util.Log;

import verify.VerifyContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the SDK's events. Each event is tagged with the verification stage it was recorded in,
 * kept in {@link #events} and written to the log when flushed.
 */
public final class RecordService {
   private static final RecordService INSTANCE = new RecordService();

   public final List<String> events = new ArrayList<>();
   private int flushed = 0;

   public static RecordService getInstance() {
      return INSTANCE;
   }

   public static String getStackTraceString(Throwable throwable) {
      StringWriter writer = new StringWriter();
      throwable.printStackTrace(new PrintWriter(writer));
      return writer.toString();
   }

   /**
    * keyValues holds names and values in turn, e.g. {"status", "exit"}.
    */
   public synchronized void recordEvent(int level, String name, String[] keyValues) {
      StringBuilder event = new StringBuilder();
      event.append(level).append(' ').append(VerifyContext.getInstance().currentStage).append(' ').append(name);
      for (int i = 0; i + 1 < keyValues.length; i += 2) {
         event.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
      }
      this.events.add(event.toString());
   }

   public void recordException(Exception e) {
      this.recordEvent(4, "exception", new String[]{"errMsg", getStackTraceString(e)});
   }

   /**
    * Writes the events not written yet to the log; clear also drops the kept ones.
    */
   public synchronized void flush(boolean clear) {
      for (; this.flushed < this.events.size(); this.flushed++) {
         Log.i("RecordService", this.events.get(this.flushed));
      }
      if (clear) {
         this.events.clear();
         this.flushed = 0;
      }
   }
}
