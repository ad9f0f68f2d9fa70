package com.zallerel.yirumadanrichardpiano.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the podcast host, the file host and the SHOUTcast server the track arrays point at:
 * serves files of stubs/media (relative to the working directory) on http://127.0.0.1:8089/.
 * /podcast.xml is an RSS feed of /episode1.ogg and /episode2.ogg; /remote.ogg is a remote file;
 * /stream is the live stream (stream.ogg) and /7.html its SHOUTcast v1 status line. Other paths: 404.
 * Run alone with its main, or call start() (tests and the start command do).
 */
public class StubMediaServer {
  private static final Map<String, String[]> FILES = new HashMap<>();
  static {
    FILES.put("/podcast.xml", new String[] {"podcast.xml", "application/rss+xml"});
    FILES.put("/episode1.ogg", new String[] {"episode1.ogg", "audio/ogg"});
    FILES.put("/episode2.ogg", new String[] {"episode2.ogg", "audio/ogg"});
    FILES.put("/remote.ogg", new String[] {"remote.ogg", "audio/ogg"});
    FILES.put("/stream", new String[] {"stream.ogg", "audio/ogg"});
    FILES.put("/7.html", new String[] {"7.html", "text/html"});
  }

  private static HttpServer server;

  /** Starts the server once; later calls do nothing. */
  public static synchronized void start() throws IOException {
    if (server != null) {
      return;
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String[] file = FILES.get(exchange.getRequestURI().getPath());
        byte[] body = file != null ? Files.readAllBytes(new File("stubs/media", file[0]).toPath()) : "Not found".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", file != null ? file[1] : "text/plain");
        // The /stream path sends stream.ogg once with a fixed length and then ends, whereas a live
        // SHOUTcast stream keeps sending with no set length.
        exchange.sendResponseHeaders(file != null ? 200 : 404, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
  }

  public static void main(String[] args) throws IOException {
    start();
    System.out.println("Stub media server on http://127.0.0.1:8089/");
  }
}
