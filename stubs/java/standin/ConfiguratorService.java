package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.zeromq.ZMQ;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for the appliance's configurator service, another program that can't be had: a ZMQ
 * REP server that keeps the configuration in a JSON file of its own and answers the requests
 * Configurator sends. "get"/"getmem" of a path give the subtree below it as
 * {"success" : {...}}; "set" changes values, "write" changes and saves them ("write":"1" saves
 * only), "delete" removes keys and saves; those reply {"success" : 1}.
 *
 * Usage: java standin.ConfiguratorService <json-file> [port, default 5010]
 */
public class ConfiguratorService implements Runnable {
  private final Path file;
  private final JsonObject data;
  private final ZMQ.Context context = ZMQ.context(1);
  private final ZMQ.Socket socket = context.socket(ZMQ.REP);

  public ConfiguratorService(String fileName, int port) throws IOException {
    file = Paths.get(fileName);
    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      data = JsonParser.parseReader(reader).getAsJsonObject();
    }
    socket.bind("tcp://127.0.0.1:" + port);
  }

  public static void main(String[] args) throws IOException {
    new ConfiguratorService(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 5010).run();
  }

  /** Serves on a daemon thread, for a program run in the same JVM. */
  public static ConfiguratorService start(String fileName, int port) throws IOException {
    ConfiguratorService service = new ConfiguratorService(fileName, port);
    Thread thread = new Thread(service, "configurator");
    thread.setDaemon(true);
    thread.start();
    return service;
  }

  public void run() {
    while (!Thread.currentThread().isInterrupted()) {
      String request = socket.recvStr();
      if (request == null) {
        return;
      }
      String reply;
      try {
        reply = answer(JsonParser.parseString(request).getAsJsonObject());
      } catch (RuntimeException | IOException e) {
        reply = "{\"error\" : \"" + e.getMessage() + "\"}";
      }
      socket.send(reply);
    }
  }

  private synchronized String answer(JsonObject request) throws IOException {
    Map.Entry<String, JsonElement> command = request.entrySet().iterator().next();
    JsonElement path = command.getValue();
    switch (command.getKey()) {
      case "get":
      case "getmem":
        return "{\"success\" : " + select(data, path.getAsJsonObject()) + "}";
      case "set":
        merge(data, path.getAsJsonObject());
        return "{\"success\" : 1}";
      case "write":
        if (path.isJsonObject()) {
          merge(data, path.getAsJsonObject());
        }
        save();
        return "{\"success\" : 1}";
      case "delete":
        delete(data, path.getAsJsonObject());
        save();
        return "{\"success\" : 1}";
      default:
        throw new IllegalArgumentException("unknown request " + command.getKey());
    }
  }

  /** The parts of the data the path names: a key with "" takes its whole subtree. */
  private static JsonObject select(JsonObject from, JsonObject path) {
    JsonObject result = new JsonObject();
    for (Map.Entry<String, JsonElement> step : path.entrySet()) {
      JsonElement value = from.get(step.getKey());
      if (value == null) {
        throw new IllegalArgumentException("no " + step.getKey());
      }
      result.add(step.getKey(), step.getValue().isJsonObject()
          ? select(value.getAsJsonObject(), step.getValue().getAsJsonObject()) : value);
    }
    return result;
  }

  private static void merge(JsonObject into, JsonObject values) {
    for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
      JsonElement old = into.get(entry.getKey());
      if (entry.getValue().isJsonObject() && old != null && old.isJsonObject()) {
        merge(old.getAsJsonObject(), entry.getValue().getAsJsonObject());
      } else {
        into.add(entry.getKey(), entry.getValue());
      }
    }
  }

  private static void delete(JsonObject from, JsonObject path) {
    for (Map.Entry<String, JsonElement> step : path.entrySet()) {
      JsonElement value = from.get(step.getKey());
      if (step.getValue().isJsonObject() && value != null && value.isJsonObject()) {
        delete(value.getAsJsonObject(), step.getValue().getAsJsonObject());
      } else {
        from.remove(step.getKey());
      }
    }
  }

  private void save() throws IOException {
    Path temporary = Paths.get(file + ".tmp");
    try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
      new GsonBuilder().setPrettyPrinting().create().toJson(data, writer);
    }
    Files.move(temporary, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }
}
