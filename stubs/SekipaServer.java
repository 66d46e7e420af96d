/*
 * Stand-in for the company's SEKIPA server, which can't be had here: a small working replacement
 * for what the app calls, on loopback only. GET of any page answers a plain HTML page; POST
 * /api/duty/position (DutyService) keeps each position with the Cookie it came with and prints it.
 * Run: java stubs/SekipaServer.java PORT
 */
package dz.sekipa.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SekipaServer {

    /** Each position received: {Cookie header, JSON body}. */
    public final List<String[]> positions = new CopyOnWriteArrayList<>();
    public final HttpServer http;

    public SekipaServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private void handle(HttpExchange x) throws IOException {
        String method = x.getRequestMethod(), path = x.getRequestURI().getPath();
        if (method.equals("POST") && path.equals("/api/duty/position")) {
            String[] p = {x.getRequestHeaders().getFirst("Cookie"),
                    new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)};
            positions.add(p);
            System.out.println("position " + p[1] + " cookie " + p[0]);
            reply(x, 204, "");
        } else if (method.equals("GET")) {
            reply(x, 200, "<html><head><meta name='viewport' content='width=device-width'><title>SEKIPA</title></head>"
                    + "<body><h1>SEKIPA</h1></body></html>");
        } else {
            reply(x, 404, "");
        }
    }

    private static void reply(HttpExchange x, int code, String html) throws IOException {
        byte[] b = html.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    public static void main(String[] a) throws IOException {
        System.out.println("SEKIPA stand-in on http://localhost:" + new SekipaServer(Integer.parseInt(a[0])).http.getAddress().getPort());
    }
}
