/*
 * Packs the init request's zim id, its meta text and the callback for its answer into one map,
 * with the callback stored beside the data under its own key.
 */
package baseverify;

import com.dtf.face.network.APICallback;

import java.util.HashMap;
import java.util.Map;

public final class InitParamsBuilder {
   /**
    * The init request's fields, with its callback under "callback".
    */
   public static Map<String, Object> build(String zimId, String meta, APICallback callback) {
      Map<String, Object> params = new HashMap<>();
      params.put("zimId", zimId);
      params.put("meta", meta);
      params.put("callback", callback);
      return params;
   }
}
