// Stand-in for the face server: a small HTTP server on this machine (the JDK's HttpServer).
package faceserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one protocol per zimId in its data folder ({@code <zimId>.json}) and answers the init
 * request with it, and serves model files from {@code models/} by name.
 * POST /init {zimId, meta, deviceToken} -> 200 protocol, 404 for an unknown zimId;
 * GET /model/<name> -> the file, 404 when there is none;
 * POST /verify?zimId=&scene= with the face image as body -> 200 {passed, code, message}.
 */
public final class FaceServer {
   public final File dataDir;
   public final HttpServer server;
   /** The bodies of the init requests received, oldest first. */
   public final List<JSONObject> initRequests = new CopyOnWriteArrayList<>();

   public FaceServer(File dataDir, int port) throws IOException {
      this.dataDir = dataDir;
      this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      this.server.createContext("/init", this::init);
      this.server.createContext("/model/", this::model);
      this.server.createContext("/verify", this::verify);
   }

   public FaceServer start() {
      this.server.start();
      return this;
   }

   public void stop() {
      this.server.stop(0);
   }

   /** The base URL to give the SDK, on the port the server got. */
   public String url() {
      return "http://localhost:" + this.server.getAddress().getPort();
   }

   private void init(HttpExchange exchange) throws IOException {
      JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      this.initRequests.add(request);
      File protocol = this.file(this.dataDir, request.getString("zimId") + ".json");
      if (protocol == null) {
         send(exchange, 404, "{\"error\":\"unknown zimId\"}".getBytes(StandardCharsets.UTF_8));
      } else {
         send(exchange, 200, Files.readAllBytes(protocol.toPath()));
      }
   }

   private void model(HttpExchange exchange) throws IOException {
      File model = this.file(new File(this.dataDir, "models"), exchange.getRequestURI().getPath().substring("/model/".length()));
      if (model == null) {
         send(exchange, 404, new byte[0]);
      } else {
         send(exchange, 200, Files.readAllBytes(model.toPath()));
      }
   }

   /**
    * Passes (code 1000) a face for a zimId it issued (one with a protocol) in an image that
    * decodes; refuses (code 2006) anything else.
    */
   private void verify(HttpExchange exchange) throws IOException {
      Map<String, String> query = new HashMap<>();
      for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
         String[] nameValue = pair.split("=", 2);
         query.put(nameValue[0], nameValue.length == 2 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
      }
      byte[] image = exchange.getRequestBody().readAllBytes();
      String refusal = this.file(this.dataDir, query.get("zimId") + ".json") == null ? "unknown zimId"
            : ImageIO.read(new ByteArrayInputStream(image)) == null ? "not an image" : null;
      JSONObject answer = new JSONObject();
      answer.put("passed", refusal == null);
      answer.put("code", refusal == null ? "1000" : "2006");
      answer.put("message", refusal == null ? "face verified" : refusal);
      send(exchange, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
   }

   // A plain file name inside dir, or null
   private File file(File dir, String name) {
      File file = new File(dir, name);
      return name.matches("[\\w-]+(\\.[\\w-]+)*") && file.isFile() ? file : null;
   }

   private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(body);
      }
   }
}
