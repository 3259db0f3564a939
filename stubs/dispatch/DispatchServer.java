package dispatch;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the taxi firm's dispatch server, which commands the drivers' phones and can't be had
 * here. On one port it takes the app's text connection (one UTF-8 line a message each way) and the
 * app's HTTP requests, told apart by the first line ("GET "/"POST "; a text connection sends no
 * such line). HTTP is answered with the file at the request's path under a folder (404 without);
 * the n-th request to a path gets "<file>.<n>" instead when there is one, and in a POST's reply
 * each "${name}" becomes the value of the form field of that name.
 *
 * Alone: java stubs/dispatch/DispatchServer.java PORT [script|-] [folder]
 * prints each line the app sends and each HTTP request; sends the app the script file's lines, then
 * the lines typed on its input. Lines sent while no app is connected wait for the next one.
 * From tests: new DispatchServer(0, folder), port(), send(line), received (the app's lines but the
 * driver's "login:" lines, which go to logins),
 * requests ("METHOD path body" of each HTTP request), stop().
 */
public class DispatchServer {
	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	// the "login:" line with which each connection of the app names its driver
	public final BlockingQueue<String> logins = new LinkedBlockingQueue<>();
	public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
	final Map<String, Integer> requestCounts = new ConcurrentHashMap<>();
	final ServerSocket server;
	final File folder;
	final Thread acceptor;
	final List<Socket> sockets = new CopyOnWriteArrayList<>();
	final List<OutputStream> apps = new ArrayList<>();
	final List<String> pending = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		DispatchServer server = new DispatchServer(Integer.parseInt(args[0]), args.length > 2 ? new File(args[2]) : null);
		System.out.println("dispatch stand-in on port " + server.port());
		if (args.length > 1 && !args[1].equals("-"))
			for (String line : Files.readAllLines(new File(args[1]).toPath()))
				server.send(line);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = input.readLine()) != null; )
			server.send(line);
		server.acceptor.join();
	}

	public DispatchServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = new ServerSocket(port);
		acceptor = daemon(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					sockets.add(socket);
					daemon(() -> serve(socket));
				}
			} catch (IOException e) {
				// stopped
			}
		});
	}

	static Thread daemon(Runnable job) {
		Thread thread = new Thread(job);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Sends a line to the connected apps, or keeps it for the next one to connect. */
	public synchronized void send(String line) {
		if (apps.isEmpty())
			pending.add(line);
		for (OutputStream out : apps)
			try {
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				System.out.println("not sent: " + e);
			}
	}

	public void stop() throws IOException {
		server.close();
		for (Socket socket : sockets)
			socket.close();
	}

	void serve(Socket socket) {
		OutputStream out = null;
		try {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String line = null;
			socket.setSoTimeout(500);
			try {
				line = readLine(in);
			} catch (SocketTimeoutException e) {
				// the app's text connection waits for the server
			}
			socket.setSoTimeout(0);
			if (line != null && (line.startsWith("GET ") || line.startsWith("POST "))) {
				http(line, in, socket.getOutputStream());
				socket.close();
				return;
			}
			synchronized (this) {
				out = socket.getOutputStream();
				apps.add(out);
				for (String waiting : pending)
					send(waiting);
				pending.clear();
			}
			System.out.println("app connected");
			for (boolean first = line == null; line != null || (line = readLine(in)) != null; line = null, first = false) {
				if (first && (line.startsWith("GET ") || line.startsWith("POST "))) {
					// an HTTP request that came later than the wait above (a busy machine)
					http(line, in, out);
					socket.close();
					break;
				}
				System.out.println("app: " + line);
				(line.startsWith("login:") ? logins : received).add(line);
			}
		} catch (IOException e) {
			// gone
		}
		synchronized (this) {
			apps.remove(out);
		}
		System.out.println("connection closed");
	}

	void http(String request, InputStream in, OutputStream out) throws IOException {
		int length = 0;
		for (String header; (header = readLine(in)) != null && !header.isEmpty(); )
			if (header.toLowerCase().startsWith("content-length:"))
				length = Integer.parseInt(header.substring(15).trim());
		byte[] body = in.readNBytes(length);
		System.out.println(request + " " + new String(body, 0, Math.min(body.length, 300), StandardCharsets.UTF_8));
		String path = request.split(" ")[1].split("\\?")[0];
		String form = new String(body, StandardCharsets.UTF_8);
		requests.add(request.split(" ")[0] + " " + path + " " + form);
		File file = folder == null || path.contains("..") ? null : new File(folder, path);
		File nth = new File(folder, path + "." + requestCounts.merge(path, 1, Integer::sum));
		if (file != null && nth.isFile())
			file = nth;
		boolean found = file != null && file.isFile();
		byte[] reply = found ? Files.readAllBytes(file.toPath()) : "not found\n".getBytes(StandardCharsets.UTF_8);
		if (found && request.startsWith("POST ")) {
			String text = new String(reply, StandardCharsets.UTF_8);
			for (String field : form.split("&"))
				text = text.replace("${" + URLDecoder.decode(field.split("=", 2)[0], "UTF-8") + "}",
						URLDecoder.decode(field.substring(field.indexOf('=') + 1), "UTF-8"));
			reply = text.getBytes(StandardCharsets.UTF_8);
		}
		String type = path.endsWith(".apk") ? "application/vnd.android.package-archive" : "text/html; charset=utf-8";
		out.write(((found ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(reply);
		out.flush();
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != '\n'; ) {
			if (b < 0)
				return line.size() > 0 ? line.toString("UTF-8") : null;
			if (b != '\r')
				line.write(b);
		}
		return line.toString("UTF-8");
	}
}
