package verify;

import com.dtf.face.config.AndroidClientConfig;
import com.dtf.face.config.SolutionConfig;

/**
 * The face server's answer to the init request, parsed with fastjson.
 */
public class Protocol {
   public Content protocolContent;

   public static class Content {
      public SolutionConfig solutionConfig;
      public AndroidClientConfig androidClientConfig;
   }
}
