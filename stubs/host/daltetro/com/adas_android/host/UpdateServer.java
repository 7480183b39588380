/*
 * Stand-in for the update servers (update.example and www.app-updates.example, which can't be
 * had): a small HTTP file server on 127.0.0.1:80 serving the files of a folder it is given, the
 * request path naming the file. The hosts file stubs/hosts points both names here.
 */
package daltetro.com.adas_android.host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer implements AutoCloseable {
    private final HttpServer mServer;

    public UpdateServer(File folder) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
        mServer.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            boolean found = file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
