// Stand-in for the update and statistics web servers (updates.example, statshost.example): a local
// HTTPS server on port 443 that answers the app's requests from the files it holds (a copy of
// stubs/runtime/resources/server/files) and stores what the app uploads there.
// The JVM must map both host names to this machine and trust its certificate:
//   -Djdk.net.hosts.file=stubs/runtime/resources/server/hosts
//   -Djavax.net.ssl.trustStore=stubs/runtime/resources/server/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class WebServer {
  private static final Path HOME = Paths.get("stubs/runtime/resources/server");
  private static final char[] PASSWORD = "changeit".toCharArray();
  private static final List<String> PUBLIC = Arrays.asList("Versions", "nrf", "antenna", "Download");
  private static WebServer instance;

  private final Path root;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, String> signatures = new HashMap<>(); // download token -> expected signature
  private final Map<String, String> captchas = new HashMap<>(); // serial -> answer of the captcha sent
  private final Map<String, String> granted = new HashMap<>(); // serial -> database action allowed once

  private WebServer(Path root) {
    this.root = root;
  }

  // Starts the server once per process and returns it. A class loaded again (another Robolectric
  // sandbox) finds the running server's folder in a system property.
  public static synchronized WebServer start() throws Exception {
    if (instance == null && System.getProperty("stubs.server.root") != null) {
      instance = new WebServer(Paths.get(System.getProperty("stubs.server.root")));
    }
    if (instance == null) {
      Path root = Files.createTempDirectory("webserver");
      try (Stream<Path> paths = Files.walk(HOME.resolve("files"))) {
        for (Path from : (Iterable<Path>) paths::iterator) {
          Path to = root.resolve(HOME.resolve("files").relativize(from).toString());
          if (Files.isDirectory(from)) {
            Files.createDirectories(to);
          } else {
            Files.copy(from, to);
          }
        }
      }
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(HOME.resolve("keystore.p12"))) {
        keys.load(in, PASSWORD);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keys, PASSWORD);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(kmf.getKeyManagers(), null, null);
      HttpsServer server = bind();
      server.setHttpsConfigurator(new HttpsConfigurator(ssl));
      WebServer web = new WebServer(root);
      server.createContext("/", web::handle);
      server.start();
      System.setProperty("stubs.server.root", root.toString());
      instance = web;
    }
    return instance;
  }

  // Port 443 may be held by the stand-in of another test run or start on this machine for a while.
  private static HttpsServer bind() throws Exception {
    for (int tries = 1; ; tries++) {
      try {
        return HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
      } catch (BindException e) {
        if (tries == 240) {
          throw e;
        }
        Thread.sleep(500);
      }
    }
  }

  // A file the server holds or has stored, e.g. "statistics/<deviceId>/STATS.ALP" or "backups/<serial>.bin".
  public Path file(String name) {
    return root.resolve(name);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String name = exchange.getRequestURI().getPath().substring(1);
    String[] path = name.split("/");
    byte[] body = exchange.getRequestBody().readAllBytes();
    try {
      if (method.equals("POST") && path.length == 3 && path[1].equals("statisticsstorage")) {
        storeStatistics(exchange, path[2], body);
      } else if (method.equals("POST") && path.length == 3 && path[2].equals("download_direct")) {
        sendToken(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
      } else if (method.equals("GET") && path.length == 5 && path[2].equals("download_direct")) {
        sendFirmware(exchange, path[3], path[4]);
      } else if (path.length == 4 && path[1].equals("database")) {
        database(exchange, path[2], path[3], body);
      } else if (method.equals("GET") && PUBLIC.contains(path[0]) && !name.contains("..")) {
        sendFile(exchange, file(name));
      } else {
        send(exchange, 404, new byte[0]);
      }
    } catch (Exception e) {
      send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  // POST /api/statisticsstorage/<deviceId>: a multipart upload, stored under statistics/<deviceId>/<filename>.
  private void storeStatistics(HttpExchange exchange, String deviceId, byte[] body) throws IOException {
    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
    if (cookie == null || !cookie.contains("agreedToTermsOfUse=1")) {
      send(exchange, 403, new byte[0]);
      return;
    }
    Part part = Part.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
    Path to = file("statistics/" + deviceId + "/" + part.fileName);
    Files.createDirectories(to.getParent());
    Files.write(to, part.data);
    send(exchange, 201, new byte[0]);
  }

  // POST /api/firmware/download_direct {"serialNumber": s}: a one-time token and a nonce for the image URL.
  private void sendToken(HttpExchange exchange, JSONObject request) throws Exception {
    String serial = request.getString("serialNumber");
    String token = HexFormat.of().formatHex(randomBytes(16));
    String nonce = HexFormat.of().formatHex(randomBytes(16));
    signatures.put(token, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512")
        .digest(("api_firmware_download_direct" + serial + nonce).getBytes(StandardCharsets.UTF_8))));
    JSONObject answer = new JSONObject();
    answer.put("token", token);
    answer.put("nonce", nonce);
    send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  // GET /api/firmware/download_direct/<token>/<sha512 hex>: the device image, once per token.
  private void sendFirmware(HttpExchange exchange, String token, String signature) throws IOException {
    String expected = signatures.remove(token);
    if (expected == null || !expected.equals(signature)) {
      send(exchange, 403, new byte[0]);
      return;
    }
    sendFile(exchange, file("firmware/device.bin"));
  }

  // /api/database/{captcha,check,upload,download}/<serial>: backups of the suppression points database.
  private void database(HttpExchange exchange, String action, String serial, byte[] body) throws Exception {
    Path backup = file("backups/" + serial + ".bin");
    switch (action) {
      case "captcha": {
        Path captcha;
        try (Stream<Path> images = Files.list(file("captcha"))) {
          Path[] all = images.toArray(Path[]::new);
          captcha = all[random.nextInt(all.length)];
        }
        captchas.put(serial, captcha.getFileName().toString().replace(".png", ""));
        sendFile(exchange, captcha);
        return;
      }
      case "check": {
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String answer = captchas.remove(serial);
        String wanted = request.getString("action");
        if (answer == null || !answer.equalsIgnoreCase(request.optString("captcha").trim())) {
          send(exchange, 403, new byte[0]);
        } else if (wanted.equals("restore") && !Files.exists(backup)) {
          send(exchange, 404, new byte[0]);
        } else {
          granted.put(serial, wanted);
          send(exchange, 200, new JSONObject().put("file", backup.getFileName().toString())
              .toString().getBytes(StandardCharsets.UTF_8));
        }
        return;
      }
      case "upload":
        if ("backup".equals(granted.remove(serial))) {
          Files.createDirectories(backup.getParent());
          Files.write(backup, Part.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body).data);
          send(exchange, 201, new byte[0]);
          return;
        }
        break;
      case "download":
        if ("restore".equals(granted.remove(serial))) {
          sendFile(exchange, backup);
          return;
        }
        break;
    }
    send(exchange, 403, new byte[0]);
  }

  private void sendFile(HttpExchange exchange, Path file) throws IOException {
    if (Files.isRegularFile(file)) {
      send(exchange, 200, Files.readAllBytes(file));
    } else {
      send(exchange, 404, new byte[0]);
    }
  }

  private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
    exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(data);
    }
  }

  private byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    random.nextBytes(bytes);
    return bytes;
  }

  // The file part of a multipart/form-data body.
  private static class Part {
    String fileName;
    byte[] data;

    static Part parse(String contentType, byte[] body) {
      String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
      String text = new String(body, StandardCharsets.ISO_8859_1);
      int start = text.indexOf(boundary + "\r\n");
      int dataStart = text.indexOf("\r\n\r\n", start) + 4;
      int end = text.indexOf("\r\n" + boundary, dataStart);
      if (start < 0 || dataStart < 4 || end < 0) {
        throw new IllegalArgumentException("not a multipart body");
      }
      Part part = new Part();
      for (String field : text.substring(start, dataStart).split("[;\r\n]")) {
        if (field.trim().startsWith("filename=")) {
          part.fileName = field.trim().substring(9).replace("\"", "");
        }
      }
      if (part.fileName == null || part.fileName.isEmpty() || part.fileName.contains("/")) {
        throw new IllegalArgumentException("no file name");
      }
      part.data = new byte[end - dataStart];
      System.arraycopy(body, dataStart, part.data, 0, part.data.length);
      return part;
    }
  }
}
