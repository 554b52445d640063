// A stand-in for the phone app's developer server, for trying Run and Install by hand. It decodes
// the request that MainFrame sends and answers from it; it runs no scripts and installs nothing.
// Start: java -cp <the jar that mvn package makes> stubs/PhoneApp.java [port]

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONObject;

public class PhoneApp {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            String answer;
            String header = exchange.getRequestHeaders().getFirst("data");
            try {
                if (header == null)
                    throw new IllegalArgumentException("no data header");
                JSONObject request = new JSONObject(new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8));
                if (request.getInt("type") == 1) {
                    JSONObject plugin = new JSONObject(request.getString("data"));
                    answer = "Installed " + plugin.getString("id") + ": " + plugin.getString("name")
                            + " version " + plugin.getInt("version")
                            + ", scripts " + new JSONObject(plugin.getString("data")).keySet();
                    System.out.println(answer);
                } else {
                    answer = request.toString(2);
                }
            } catch (RuntimeException e) {
                status = 400;
                answer = "Bad request: " + e.getMessage();
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + port);
    }
}
