package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers: one HTTP server on port 80 of the address that stubs/hosts gives the app's
 * host names (127.0.0.1), handing each request to the forum stand-in or the market stand-in by its Host.
 */
public final class StubServers {

    public static final String FORUM_HOST = "bbs.forum.example";

    public static final ForumServer FORUM = new ForumServer();
    public static final MarketServer MARKET = new MarketServer();

    private static HttpServer sServer;

    private StubServers() {
    }

    /** Starts the server once per JVM; later calls only reseed the stand-ins' data. */
    public static synchronized void start() throws Exception {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(FORUM_HOST), 80), 50);
            sServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws java.io.IOException {
                    String host = exchange.getRequestHeaders().getFirst("Host");
                    host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
                    try {
                        if (FORUM_HOST.equals(host)) {
                            FORUM.handle(exchange);
                        } else {
                            MARKET.handle(exchange);
                        }
                    } finally {
                        exchange.close();
                    }
                }
            });
            sServer.setExecutor(Executors.newCachedThreadPool());
            sServer.start();
        }
        FORUM.reset();
        MARKET.reset();
    }
}
