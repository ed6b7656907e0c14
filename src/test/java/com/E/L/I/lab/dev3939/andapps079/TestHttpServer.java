package com.E.L.I.lab.dev3939.andapps079;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

/** A loopback HTTP server for the tests: each path answers a fixed content type and body. */
class TestHttpServer implements AutoCloseable {

    final HttpServer server;

    TestHttpServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    /** On the port of a URL the app's settings name. */
    static TestHttpServer at(String url) throws IOException {
        return new TestHttpServer(new URL(url).getPort());
    }

    TestHttpServer serve(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
