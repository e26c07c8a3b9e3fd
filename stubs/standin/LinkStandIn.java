/*
 * Stand-in for the program's own download and update server, which can't be had here. It listens on
 * 127.0.0.1 only and answers:
 *   /libs.xml      the library set list read by the launcher: one set of all files of the folder
 *   /md5           the MD5 list of those files, one "hash  name" a line, computed when asked
 *   /files/<name>  a file of the folder
 *   /version       the newest version as plain "major.minor", whatever the query string
 *   /              a small page for app.url
 * Start: LinkStandIn <folder> <version> [port] (port 8090 by default, 0 for a free one).
 */
package standin;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LinkStandIn implements Closeable {
	private final File _folder;
	private final String _version;
	private final HttpServer _server;

	public LinkStandIn(File folder, String version, int port) throws IOException {
		_folder = folder;
		_version = version;
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", this::handle);
	}

	public void start() {
		_server.start();
	}

	public int getPort() {
		return _server.getAddress().getPort();
	}

	@Override
	public void close() {
		_server.stop(0);
	}

	private File[] files() {
		File[] files = _folder.listFiles(File::isFile);
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private void handle(HttpExchange ex) throws IOException {
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
		String path = ex.getRequestURI().getPath();
		String base = "http://" + _server.getAddress().getHostString() + ":" + getPort();
		StringBuilder sb = new StringBuilder();
		String type = "text/plain";
		if (path.equals("/libs.xml")) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sets>\n\t<set checksums=\"").append(base).append("/md5\">\n");
			for (File f : files()) {
				sb.append("\t\t<ext>").append(base).append("/files/").append(f.getName()).append("</ext>\n");
			}
			sb.append("\t</set>\n</sets>\n");
			type = "application/xml";
		} else if (path.equals("/md5")) {
			for (File f : files()) {
				try (InputStream in = Files.newInputStream(f.toPath())) {
					sb.append(DigestUtils.md5Hex(in)).append("  ").append(f.getName()).append('\n');
				}
			}
		} else if (path.equals("/version")) {
			sb.append(_version);
		} else if (path.equals("/")) {
			sb.append("<html><body><h1>Version ").append(_version).append("</h1><p>Download and update server stand-in.</p></body></html>\n");
			type = "text/html";
		} else {
			if (path.startsWith("/files/")) {
				for (File f : files()) {
					if (f.getName().equals(path.substring(7))) {
						ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
						ex.sendResponseHeaders(200, f.length());
						try (OutputStream out = ex.getResponseBody()) {
							Files.copy(f.toPath(), out);
						}
						return;
					}
				}
			}
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] body = sb.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: LinkStandIn <folder> <version> [port]");
			System.exit(1);
		}
		LinkStandIn server = new LinkStandIn(new File(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 8090);
		server.start();
		System.out.println("Listening on http://127.0.0.1:" + server.getPort() + "/");
	}
}
