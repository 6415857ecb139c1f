/*
 * Stand-in for the maker's download server (https://downloads.example/), which can't be had here.
 * It serves the files of one folder by their path and answers 404 for a file that is not there.
 * The app's URL stays as it is: the stand-in listens on a loopback port as the https proxy
 * (https.proxyHost, https.proxyPort), answers CONNECT downloads.example:443, then speaks TLS on the
 * same socket with its own certificate for downloads.example, made at build time by keytool.
 */
package downloads;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class DownloadServer implements Closeable {
	private final File folder;
	private final SSLSocketFactory tls;
	private final ServerSocket server;

	/** Serves folder with the key and certificate of the PKCS12 file keyStore. */
	public DownloadServer(File folder, File keyStore, char[] password) throws Exception {
		this.folder = folder;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		tls = context.getSocketFactory();
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		start(this::accept);
	}

	public int port() {
		return server.getLocalPort();
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				start(() -> answer(socket));
			}
		} catch (IOException closed) {
		}
	}

	/** One connection: the proxy's CONNECT, then one GET over TLS; the connection closes after the answer. */
	private void answer(Socket socket) {
		try (Socket plain = socket) {
			OutputStream out = plain.getOutputStream();
			if (!requestLine(plain.getInputStream()).startsWith("CONNECT downloads.example:443 ")) {
				out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try (SSLSocket secure = (SSLSocket) tls.createSocket(plain, "downloads.example", 443, true)) {
				secure.setUseClientMode(false);
				String[] request = requestLine(secure.getInputStream()).split(" ");
				File file = new File(folder, request[1]);
				OutputStream body = secure.getOutputStream();
				if (request[0].equals("GET") && file.isFile()) {
					byte[] data = Files.readAllBytes(file.toPath());
					body.write(("HTTP/1.1 200 OK\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n")
							.getBytes(StandardCharsets.US_ASCII));
					body.write(data);
				} else {
					body.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
							.getBytes(StandardCharsets.US_ASCII));
				}
				body.flush();
			}
		} catch (IOException | RuntimeException gone) {
		}
	}

	/** Reads a request's head up to its blank line and returns its first line. */
	private static String requestLine(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		for (int c; (c = in.read()) != -1 && !(c == '\n' && head.toString().endsWith("\r\n\r"));) {
			head.append((char) c);
		}
		return head.toString().split("\r\n", 2)[0];
	}

	private static void start(Runnable task) {
		Thread thread = new Thread(task, "download stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
