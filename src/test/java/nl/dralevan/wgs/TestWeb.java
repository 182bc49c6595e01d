package nl.dralevan.wgs;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import nl.dralevan.wgs.core.module.ModuleManager;

/** A browser of the running program's web pages (localhost, WebserverPort), keeping its session cookie. */
public final class TestWeb {
  /** The sign-in the chkpwd stand-in accepts (/opt/dralevan/config/chkpwd.users). */
  public static final String USER = "admin:dralevan";

  /**
   * The CookieManager keeps the session cookie the server sets, so later requests share one
   * session.
   */
  private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
  /**
   * The port is fixed when this object is built. A later configure with a new WebserverPort needs
   * a new TestWeb.
   */
  private final String base = "http://localhost:" + ModuleManager.getConfigurator().getIntValue("WebserverPort") + "/";

  /** GET of a path below the root ("data/", "/RequestData"), or of a presentation servlet by its short name ("InfoForm?x=1"). */
  public HttpResponse<byte[]> get(String path) throws IOException, InterruptedException {
    return client.send(HttpRequest.newBuilder(URI.create(base + full(path))).build(), HttpResponse.BodyHandlers.ofByteArray());
  }

  /** The text of a page fetched with GET. */
  public String page(String path) throws IOException, InterruptedException {
    return new String(get(path).body(), StandardCharsets.UTF_8);
  }

  /** POST of a form (url-encoded fields) with the given "user:password" (null for none); the reply's text. */
  public String post(String path, String form, String user) throws IOException, InterruptedException {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + full(path)))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form));
    if (user != null) {
      request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    }
    return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
  }

  /** POST of a multipart form holding one file; the reply's text. */
  public String upload(String path, String fileName, String content) throws IOException, InterruptedException {
    // The boundary is "B", so content must not hold a line "--B". The closing "--B--" ends the
    // form.
    String body = "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--B--\r\n";
    return client.send(HttpRequest.newBuilder(URI.create(base + full(path)))
        .header("Content-Type", "multipart/form-data; boundary=B")
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
  }

  /**
   * The path must not be empty. "/RequestData" becomes "RequestData", and "InfoForm?x=1" becomes
   * "nl.dralevan.wgs.servlet.presentation.InfoForm?x=1".
   */
  private static String full(String path) {
    if (path.startsWith("/")) {
      return path.substring(1);
    }
    return Character.isUpperCase(path.charAt(0)) ? "nl.dralevan.wgs.servlet.presentation." + path : path;
  }
}
