package com.alronor.app.bird.sounds;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Recordings served on 127.0.0.1 for the tests: a.mp3 and b.mp3 as audio, page as text/html, and
 * 404 for anything else. It counts the requests for each name. It runs during each test.
 */
class Server extends ExternalResource {

    /**
     * Filled from fixed seeds, so the bytes are the same on every run and tests can compare
     * downloads against them.
     */
    static final byte[] A = new byte[100000];
    static final byte[] B = new byte[3000];

    static {
        new Random(1).nextBytes(A);
        new Random(2).nextBytes(B);
    }

    private HttpServer http;
    private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            // Counted before the response is chosen, so requests that get a 404 count as well;
            // "/a.mp3" is counted as "a.mp3".
            hits.merge(name, 1, Integer::sum);
            byte[] body = name.equals("a.mp3") ? A : name.equals("b.mp3") ? B : name.equals("page") ? "<html></html>".getBytes() : null;
            exchange.getResponseHeaders().set("Content-Type", name.equals("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        http.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
    }

    int hits(String name) {
        return hits.getOrDefault(name, 0);
    }

    @Override
    protected void after() {
        http.stop(0);
    }
}
