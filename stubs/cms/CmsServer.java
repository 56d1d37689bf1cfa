/*
 * Stand-in for the CMS server (and the weather service): a small HTTP server on localhost that
 * serves the files of a content folder by path, the query ignored, and appends each POST body,
 * with a line break, to the file at its path.
 * Run: java cms.CmsServer CONTENT_FOLDER PORT
 */
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class CmsServer implements HttpHandler {
    private final File folder;
    private final HttpServer server;

    public CmsServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        final File file = new File(folder, exchange.getRequestURI().getPath());
        byte[] body = new byte[0];
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(readAll(exchange.getRequestBody()));
                out.write('\n');
            }
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        new CmsServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("CMS stand-in serving " + args[0] + " on port " + args[1]);
    }
}
