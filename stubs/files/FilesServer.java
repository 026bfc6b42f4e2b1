/*
 * Stand-in for the files server that the app asks for its latest firmware and voices
 * (Constants.API_URL), which can't be had here. It serves the files of a folder over HTTP on
 * 127.0.0.1 and answers API_PATH with the listing that LaserResponse reads, built from what the
 * folder holds: <folder>/<Laser|Speedom>/<version code>/firmware.li and sum.S for a firmware,
 * and <folder>/<Laser|Speedom>/<version code>/voice/ for a voice set, its files in name order.
 */
package files;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilesServer implements HttpHandler {

    public static final String API_PATH = "/api/get_files";

    private final File folder;
    private final HttpServer server;

    public FilesServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getApiUrl() {
        return url(API_PATH);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        byte[] body;
        if (path.equals(API_PATH)) {
            body = listing().getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String listing() {
        List<Map<String, Object>> firmware = new ArrayList<>();
        List<Map<String, Object>> voice = new ArrayList<>();
        for (File type : children(folder)) {
            for (File version : children(type)) {
                String base = "/" + type.getName() + "/" + version.getName() + "/";
                if (new File(version, "firmware.li").isFile()) {
                    Map<String, Object> entry = entry(type, version);
                    entry.put("file_url", url(base + "firmware.li"));
                    entry.put("file_sum_url", url(base + "sum.S"));
                    firmware.add(entry);
                }
                List<File> voiceFiles = children(new File(version, "voice"));
                if (!voiceFiles.isEmpty()) {
                    List<String> urls = new ArrayList<>();
                    for (File voiceFile : voiceFiles) {
                        urls.add(url(base + "voice/" + voiceFile.getName()));
                    }
                    Map<String, Object> entry = entry(type, version);
                    entry.put("file_url", urls);
                    voice.add(entry);
                }
            }
        }
        Map<String, Object> type = new LinkedHashMap<>();
        type.put("firmware", firmware);
        type.put("voice", voice);
        return new Gson().toJson(Collections.singletonMap("type", type));
    }

    private static Map<String, Object> entry(File type, File version) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("version_name", type.getName());
        entry.put("version_code", Float.parseFloat(version.getName()));
        return entry;
    }

    private static List<File> children(File directory) {
        File[] files = directory.listFiles();
        List<File> children = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        Collections.sort(children);
        return children;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
