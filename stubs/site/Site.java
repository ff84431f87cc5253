// Stand-in for the station's site on this machine (port 80): the playlist page built from the
// stream server's status, the cover art service and the update file.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Site {

    private static final Path HERE = Path.of("stubs/site");
    private static final Pattern SOURCE = Pattern.compile("\\{[^{}]*\\}");
    private static final Pattern TITLE = Pattern.compile("\"title\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern LISTENERS = Pattern.compile("\"listeners\":(\\d+)");
    private static final Pattern ARTIST = Pattern.compile("artist=([^&]*)");

    private static String current = "";
    private static int listeners;
    private static final LinkedList<String> history = new LinkedList<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/track.php", exchange -> {
            StringBuilder page = new StringBuilder("Сейчас в эфире:<br>");
            synchronized (history) {
                page.append(html(current)).append("<br>Предыдущие треки:<br>");
                for (String title : history)
                    page.append(html(title)).append("<br>");
                page.append("Слушателей:<br>").append(listeners);
            }
            send(exchange, 200, "text/html; charset=UTF-8", page.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/art/getart.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            Matcher artist = ARTIST.matcher(query == null ? "" : query);
            String name = artist.find() ? URLDecoder.decode(artist.group(1), StandardCharsets.UTF_8) : "";
            Path cover = HERE.resolve("covers").resolve(name + ".png");
            if (name.matches("[\\w ]+") && Files.exists(cover))
                send(exchange, 200, "image/png", Files.readAllBytes(cover));
            else
                send(exchange, 200, "application/json", "{\"error\":\"No cover for this artist\"}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/version_dl.txt", exchange ->
                send(exchange, 200, "text/plain", Files.readAllBytes(HERE.resolve("version_dl.txt"))));
        server.start();
        while (true) {
            follow();
            Thread.sleep(500);
        }
    }

    /** Takes the current title and the listeners from the stream server, and keeps earlier titles. */
    private static void follow() {
        try (InputStream in = new URL("http://radio.example:8000/status-json.xsl").openStream()) {
            String status = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher source = SOURCE.matcher(status);
            int count = 0;
            String title = current;
            while (source.find()) {
                Matcher m = LISTENERS.matcher(source.group());
                count += m.find() ? Integer.parseInt(m.group(1)) : 0;
                m = TITLE.matcher(source.group());
                if (source.group().contains("/stream.mp3\"") && m.find())
                    title = m.group(1).replaceAll("\\\\(.)", "$1");
            }
            synchronized (history) {
                if (!title.equals(current) && !current.isEmpty()) {
                    history.addFirst(current);
                    if (history.size() > 10)
                        history.removeLast();
                }
                current = title;
                listeners = count;
            }
        } catch (IOException e) {
            // The stream server is not up yet: keep what was known.
        }
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
