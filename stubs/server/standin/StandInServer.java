// Stand-in for the servers the app reads and that can't be had here: its data server (data.json and
// the meme images), the site its network check reaches, and its status server, a kill switch. It is
// not part of the app: the tests and the start (StartApp) run it in process, on loopback, on a free
// port. Given a folder and a version it serves /data.json as {"ver":[version],"links":[...]}, one
// link per file of the folder in name order, each file under /files/NAME; /net-check answers 200;
// /status.txt answers "0" always, as a stand-in for a kill switch always refuses.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class StandInServer {
    private final HttpServer server;
    public final String base;

    public StandInServer(final File folder, final String version) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/data.json", exchange -> {
            String[] names = folder.list();
            Arrays.sort(names);
            JSONArray links = new JSONArray();
            for (String name : names) {
                links.put(base + "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            }
            try {
                answer(exchange, new JSONObject().put("ver", new JSONArray().put(version)).put("links", links)
                        .toString().getBytes(StandardCharsets.UTF_8));
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
        });
        server.createContext("/files/", exchange -> {
            File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                answer(exchange, Files.readAllBytes(file.toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.createContext("/net-check", exchange -> answer(exchange, new byte[0]));
        server.createContext("/status.txt", exchange -> answer(exchange, "0".getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
