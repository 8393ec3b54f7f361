// Stand-in for the device's web server, for trying the Updater applet on this machine; not the device.
// updater.cgi, updater-len.cgi and updater-log.cgi do their real work; the modem (updialup.sh,
// downdialup.sh), the post-download scripts and the web-server restart (apache-restart.cgi) are plain
// stand-ins. Any other path serves that file under the working directory.
// Run from the project root: java stubs/DeviceServer.java (port 80, as the applet asks).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class DeviceServer {

    // updater.cgi's log, started afresh by each download
    static final List<String> log = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(80), 0);
        server.createContext("/", DeviceServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Device web server stand-in on port 80, serving " + Path.of("").toAbsolutePath());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes()).trim();
        System.out.println(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        if (!path.startsWith("/cgi-bin/")) {
            Path file = Path.of("." + path).normalize();
            if (!Files.isRegularFile(file)) {
                answer(exchange, 404, new byte[0]);
            } else {
                answer(exchange, 200, exchange.getRequestMethod().equals("HEAD") ? null : Files.readAllBytes(file));
            }
            return;
        }
        String reply = "";
        switch (path.substring("/cgi-bin/".length())) {
            case "updater.cgi":
                String[] srcDst = body.split(" ");
                download(srcDst[0], Path.of(srcDst[1]));
                break;
            case "updater-len.cgi":
                Path dst = Path.of(body);
                reply = (Files.exists(dst) ? Files.size(dst) : 0) + "\n";
                break;
            case "updater-log.cgi":
                for (String line : log)
                    reply += line + "\n";
                break;
            case "updialup.sh":
            case "downdialup.sh":
                reply = "DOK\n";
                break;
            case "apache-restart.cgi":
                System.out.println("web server restart asked for");
                break;
            default:
                reply = "UPDATEOK\n";
        }
        answer(exchange, 200, reply.getBytes());
    }

    // Copies src into dst in the background; the applet polls dst's length meanwhile.
    static void download(String src, Path dst) throws IOException {
        log.clear();
        Files.deleteIfExists(dst);
        new Thread(() -> {
            try (InputStream in = new URL(src).openStream()) {
                log.add("saved " + Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING) + " bytes of " + src + " in " + dst);
            } catch (IOException e) {
                log.add("cannot fetch " + src + ": " + e);
            }
        }).start();
    }

    // A null body answers headers alone, as HEAD wants.
    static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null)
            exchange.getResponseBody().write(body);
        exchange.close();
    }
}
