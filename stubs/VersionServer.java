/*
 * Stand-in for the version server (not part of the program). It answers the update check's
 * request with the latest version given on its command line. The program reaches it through the
 * JVM's proxy setting, so its fixed URL stays as it is:
 *
 *   java stubs/VersionServer.java <port> <latest version>
 *   java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port> -jar target/bthandwritepad-server-1.0.0.jar
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class VersionServer {

	public static void main(String[] args) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/bthandwritepadserver", exchange -> {
			final String query = exchange.getRequestURI().getRawQuery();
			final boolean known = "action=getlatestversion&type=java".equals(query);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			final byte[] body = (known ? args[1] : "unknown request").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(known ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("version server on port " + args[0] + ", latest version " + args[1]);
	}
}
