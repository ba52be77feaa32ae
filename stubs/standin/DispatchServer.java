/*
 * Stand-in for the dispatch server (the server that sends tasks, forms and messages to the
 * vehicles and receives their states). It is NOT the real server: a plain test stand-in that lets
 * the app's connection code (threading/UpdateThread.java) and its protocol handling
 * (statusandroid/ServerCom.java, the protocol is described at the top of that file) run against
 * something on this machine.
 *
 * What it does:
 *  - listens on 127.0.0.1:<port> (plain TCP; set the app profile's TLS setting off),
 *  - prints every line the app sends ("APP> ...") and every line it sends ("SRV< ..."),
 *  - answers every app line first with one line: "OK" (to HELLO: "OK <encoding>", the encoding
 *    the app asks for in HELLO's 4th field, and from then on both directions use it), or "ERROR"
 *    for a command word the protocol does not know,
 *  - after the "OK" to a route request (GETROUTE lon,lat,lon,lat,tol) sends a second line, a
 *    ROUTE line (none when the coordinates cannot be read): the request's five fields followed
 *    by the points of a straight line between start and target, interpolated (one point about
 *    every 500 m, 2..50 points),
 *  - once the app has logged in (its LOGIN answered), sends the lines typed on standard input,
 *    and after the app's handshake (LOGIN ... GETTASKS answered) the lines of the scenario file
 *    (once per server run, or after every login with --replay).
 *
 * It holds no data of its own: everything the app is to receive comes from the scenario file or
 * the keyboard. Scenario file: one protocol line per line; empty lines and lines starting with
 * '#' are skipped; "wait N" or "wait N seconds" pauses N seconds. In scenario and typed lines
 * these placeholders are replaced before sending:
 *   {{b64:TEXT}}  Base64 of TEXT (UTF-8; "\n" in TEXT stands for a line break; TEXT may end
 *                 with "}", e.g. JSON: the placeholder ends at the last "}}" of a run of braces),
 *   {{now}}       the current time in ms since 1970, {{now+M}} / {{now-M}} M minutes from now,
 *   {{date}}      the current local time as "dd.MM.yyyy HH:mm:ss" (the protocol's date format),
 *                 {{date+M}} / {{date-M}} M minutes from now.
 *
 * Usage: java standin.DispatchServer <port> <scenario file> [--replay] [--whole]
 *   (--whole prints the lines whole; without it a line over 300 characters is shortened)
 *   (or without compiling: java stubs/standin/DispatchServer.java <port> <scenario file>)
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchServer {

	/** Command words of the lines the app sends (see the protocol in ServerCom.java). */
	static final Set<String> APP_COMMANDS = new HashSet<>(Arrays.asList(
			"LOGIN", "HELLO", "GETVERSION", "GETSTATE", "GETTASKS",
			"SETSTATE", "DRUMSTATE", "PING", "DEBUG", "LOGON", "MAIL", "PHOTO", "MSGREAD", "GETPREDEF",
			"SETSPECIAL", "ACCEPT", "GETINFO", "FOLLOWPLANT", "GETROUTE", "MAPSTATE", "GETFORMS",
			"VISUSTATE", "CMD", "VISUCC", "TICKETCHANGE", "ALLTICKETS", "DELSIGN", "DUMPBINIDS", "POSTFORM",
			"PUBSETTINGS", "VEHINFO", "FMS", "KLINE", "TACHOSTATE", "TACHODATA", "TACHOFILE", "SERIALDATA",
			"REALTIME", "SCANINFO", "LOGFILE", "DEBUGLOG"));

	static final Pattern WAIT = Pattern.compile("^\\s*wait\\s+(\\d+(?:\\.\\d+)?)\\s*(s|sec|secs|second|seconds)?\\s*$", Pattern.CASE_INSENSITIVE);
	static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(b64:(.*?)|(now|date)(?:([+-])(\\d+))?)\\}\\}(?!\\})");
	static final int MAX_LINE = 1024 * 1024;

	final int port;
	final String scenarioPath;
	final boolean replay;
	volatile Session current = null;
	static boolean whole = false;
	boolean scenarioPlayed = false;

	DispatchServer(int port, String scenarioPath, boolean replay) {
		this.port = port;
		this.scenarioPath = scenarioPath;
		this.replay = replay;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java standin.DispatchServer <port> <scenario file> [--replay] [--whole]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		List<String> options = Arrays.asList(args).subList(2, args.length);
		boolean replay = options.contains("--replay");
		whole = options.contains("--whole");
		if (!Files.isReadable(Paths.get(args[1]))) {
			System.err.println("Scenario file not readable: " + args[1]);
			System.exit(2);
		}
		new DispatchServer(port, args[1], replay).run();
	}

	void run() throws IOException {
		Thread in = new Thread(this::readStdin, "stdin");
		in.setDaemon(true);
		in.start();
		try (ServerSocket ss = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"))) {
			log("listening on 127.0.0.1:" + port + ", scenario " + scenarioPath);
			while (true) {
				Socket s = ss.accept();
				Session old = current;
				Session ses = new Session(s);
				current = ses;
				log("connection from " + s.getRemoteSocketAddress());
				if (old != null)
					old.close();
				Thread t = new Thread(ses::readLoop, "session");
				t.setDaemon(true);
				t.start();
			}
		}
	}

	static synchronized void log(String s) {
		System.out.println(s);
		System.out.flush();
	}

	/** Lines typed on standard input go to the current connection once it is logged in. */
	void readStdin() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			String l;
			while ((l = r.readLine()) != null) {
				if (l.trim().length() == 0)
					continue;
				Session s = current;
				if (s == null || !s.loggedIn) {
					log("(not sent, no logged-in app) " + l);
					continue;
				}
				s.send(expand(l));
			}
		} catch (IOException e) {
			log("stdin: " + e);
		}
	}

	/** Replaces {{b64:...}}, {{now}}, {{now+M}}, {{now-M}}, {{date}}, {{date+M}}, {{date-M}}. */
	static String expand(String line) {
		Matcher m = PLACEHOLDER.matcher(line);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String rep;
			if (m.group(2) != null) {
				String t = m.group(2).replace("\\n", "\n");
				rep = Base64.getEncoder().encodeToString(t.getBytes(StandardCharsets.UTF_8));
			} else {
				long ms = System.currentTimeMillis();
				if (m.group(4) != null) {
					long min = Long.parseLong(m.group(5));
					ms += (m.group(4).equals("+") ? 1 : -1) * min * 60000L;
				}
				if (m.group(3).equals("date"))
					rep = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(new Date(ms));
				else
					rep = String.valueOf(ms);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	void playScenario(Session s) {
		synchronized (this) {
			if (scenarioPlayed && !replay)
				return;
			scenarioPlayed = true;
		}
		Thread t = new Thread(() -> {
			try {
				List<String> lines = Files.readAllLines(Paths.get(scenarioPath), StandardCharsets.UTF_8);
				log("scenario: " + lines.size() + " lines");
				for (String l : lines) {
					if (s.closed)
						return;
					String tl = l.trim();
					if (tl.length() == 0 || tl.startsWith("#"))
						continue;
					Matcher w = WAIT.matcher(tl);
					if (w.matches()) {
						Thread.sleep((long) (Double.parseDouble(w.group(1)) * 1000.0));
						continue;
					}
					s.send(expand(tl));
				}
				log("scenario: done");
			} catch (Exception e) {
				log("scenario: " + e);
			}
		}, "scenario");
		t.setDaemon(true);
		t.start();
	}

	/** The straight line from start to target, about one point every 500 m (2..50 points). */
	static String routeAnswer(String data) {
		String[] f = data.split(",", -1);
		if (f.length < 4)
			return null;
		double lon1, lat1, lon2, lat2;
		try {
			lon1 = Double.parseDouble(f[0].trim());
			lat1 = Double.parseDouble(f[1].trim());
			lon2 = Double.parseDouble(f[2].trim());
			lat2 = Double.parseDouble(f[3].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		double dist = distanceM(lat1, lon1, lat2, lon2);
		int n = (int) Math.max(2, Math.min(50, Math.ceil(dist / 500.0) + 1));
		StringBuilder sb = new StringBuilder("ROUTE ");
		for (int i = 0; i < 5; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(i < f.length ? f[i] : "");
		}
		for (int i = 0; i < n; i++) {
			double t = (double) i / (n - 1);
			sb.append(',').append(String.format(Locale.ROOT, "%.6f", lon1 + (lon2 - lon1) * t));
			sb.append(',').append(String.format(Locale.ROOT, "%.6f", lat1 + (lat2 - lat1) * t));
		}
		return sb.toString();
	}

	static double distanceM(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371000.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** One connected app. */
	class Session {
		final Socket socket;
		final OutputStream out;
		volatile Charset charset = Charset.forName("windows-1252");
		volatile boolean loggedIn = false;
		volatile boolean closed = false;

		Session(Socket s) throws IOException {
			socket = s;
			out = s.getOutputStream();
		}

		synchronized void send(String line) {
			if (closed)
				return;
			try {
				out.write((line + "\r\n").getBytes(charset));
				out.flush();
				log("SRV< " + shorten(line));
			} catch (IOException e) {
				log("send failed: " + e);
				close();
			}
		}

		void close() {
			closed = true;
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		void readLoop() {
			try {
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream cur = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					for (int i = 0; i < n; i++) {
						byte b = buf[i];
						if (b == '\r' || b == '\n') {
							if (cur.size() > 0) {
								handle(new String(cur.toByteArray(), charset));
								cur.reset();
							}
						} else {
							cur.write(b);
							if (cur.size() > MAX_LINE)
								throw new IOException("line too long");
						}
					}
				}
				log("connection closed by the app");
			} catch (IOException e) {
				if (!closed)
					log("connection: " + e);
			} finally {
				close();
			}
		}

		void handle(String line) {
			log("APP> " + shorten(line));
			int sp = line.indexOf(' ');
			String cmd = sp < 0 ? line : line.substring(0, sp);
			String data = sp < 0 ? "" : line.substring(sp + 1);
			if (!APP_COMMANDS.contains(cmd)) {
				send("ERROR");
				return;
			}
			switch (cmd) {
				case "HELLO": {
					String[] f = data.split(",", -1);
					String enc = f.length >= 4 ? f[3].trim() : "";
					if (enc.length() > 0 && Charset.isSupported(enc)) {
						send("OK " + enc);
						charset = Charset.forName(enc);
					} else {
						send("OK");
					}
					break;
				}
				case "LOGIN":
					send("OK");
					loggedIn = true;
					break;
				case "GETTASKS":
					send("OK");
					if (loggedIn)
						playScenario(this);
					break;
				case "GETROUTE": {
					send("OK");
					String r = routeAnswer(data);
					if (r != null)
						send(r);
					break;
				}
				default:
					send("OK");
					break;
			}
		}
	}

	static String shorten(String l) {
		if (whole || l.length() <= 300)
			return l;
		return l.substring(0, 300) + "... (" + l.length() + " chars)";
	}
}
