package prideria.foxgate.stubs.service;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a VPN-detection service (not a real one): a small HTTP server on 127.0.0.1 that
 * flags the IPs inside the IPs/CIDRs it is given. {@code GET /json/<ip>} answers
 * {@code {"ip":..,"security":{"vpn":true,"proxy":true},"type":"VPN","tags":["vpn","hosting"],
 * "<ip>":{"proxy":"yes"}}} for a listed IP ({@code false}, "Residential", [] and "no" otherwise);
 * {@code GET /html/<ip>} answers the plain text {@code true} or {@code false}. A {@code delay=<ms>}
 * query parameter holds the answer back. Every request is recorded with its headers.
 */
public class ServiceStub {
    /** One request seen: its path and query, and its headers (names in lower case). */
    public record Request(String path, Map<String, String> headers) {}

    private final HttpServer server;
    private final List<byte[][]> networks = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();

    /** Listens on 127.0.0.1 at the port (0 for a free one), flagging the given IPs and CIDRs. */
    public ServiceStub(int port, String... listed) throws Exception {
        for (String entry : listed) {
            String[] parts = entry.split("/", 2);
            byte[] address = InetAddress.getByName(parts[0]).getAddress();
            int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : address.length * 8;
            byte[] mask = new byte[address.length];
            for (int i = 0; i < bits; i++) {
                mask[i / 8] |= (byte) (0x80 >> (i % 8));
            }
            networks.add(new byte[][] { address, mask });
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "service-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::answer);
        server.start();
    }

    /** The URL base, e.g. {@code http://127.0.0.1:1234}; add {@code /json/%IP%} or {@code /html/%IP%}. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request so far, in order. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /** Whether the IP falls inside one of the listed IPs/CIDRs. */
    private boolean listed(String ip) {
        if (!ip.matches("[0-9a-fA-F.:]+")) {
            return false;
        }
        try {
            byte[] address = InetAddress.getByName(ip).getAddress();
            for (byte[][] network : networks) {
                if (network[0].length != address.length) {
                    continue;
                }
                boolean inside = true;
                for (int i = 0; i < address.length && inside; i++) {
                    inside = ((address[i] ^ network[0][i]) & network[1][i]) == 0;
                }
                if (inside) {
                    return true;
                }
            }
        } catch (Exception e) {
            // not an address
        }
        return false;
    }

    private void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), String.join(",", values)));
        synchronized (requests) {
            requests.add(new Request(path + (query == null ? "" : "?" + query), headers));
        }
        System.out.println("[service] GET " + path + (query == null ? "" : "?" + query));

        if (query != null && query.startsWith("delay=")) {
            try {
                Thread.sleep(Long.parseLong(query.substring(6)));
            } catch (Exception e) {
                // answer now
            }
        }
        String[] parts = path.split("/");
        String ip = parts.length == 3 ? parts[2] : "";
        boolean vpn = listed(ip);
        String body;
        String type;
        int status = 200;
        if (parts.length == 3 && parts[1].equals("json")) {
            type = "application/json";
            body = "{\"ip\":\"" + ip + "\",\"security\":{\"vpn\":" + vpn + ",\"proxy\":" + vpn + "},\"type\":\""
                    + (vpn ? "VPN" : "Residential") + "\",\"tags\":" + (vpn ? "[\"vpn\",\"hosting\"]" : "[]")
                    + ",\"" + ip + "\":{\"proxy\":\"" + (vpn ? "yes" : "no") + "\"}}";
        } else if (parts.length == 3 && parts[1].equals("html")) {
            type = "text/html";
            body = String.valueOf(vpn);
        } else {
            type = "text/plain";
            body = "use /json/<ip> or /html/<ip>";
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {@code ServiceStub <port> <ip-or-cidr>...}: serves until the process is ended. */
    public static void main(String[] args) throws Exception {
        ServiceStub stub = new ServiceStub(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("[service] listening on " + stub.url() + "/json/%IP% and " + stub.url() + "/html/%IP%");
    }
}
