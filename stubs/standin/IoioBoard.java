/*
 * Stand-in for the truck's IOIO board (the "BLT IO-Box": an IOIO-OTG with the co-processor behind
 * its UART on pins 34/30). It is NOT the real box: a plain test program that lets the app's IOIO
 * code (ioio/IoioLooper2.java, ioio/CustIOIO.java, via the IOIO library's socket connection) run
 * against something on this machine.
 *
 * What it does:
 *  - connects to the app on TCP (default 127.0.0.1:4545; the IOIO library's
 *    SocketIOIOConnectionBootstrap listens there) and speaks the board's side of the IOIO wire
 *    protocol: establish connection (hardware, bootloader and firmware ids from the scenario),
 *    check interface, soft reset, soft close, sync, hard reset (drops the link and connects again
 *    after a "reboot"), digital inputs with change notification, digital outputs, analog inputs
 *    (format and value reports), UARTs (open/close, data both ways with the library's credit flow
 *    control),
 *  - behind the UART whose rx pin is 34 it plays the co-processor of the framed protocol
 *    (01 cmd len data): state, info text, CAN status and set-up acknowledgements, CAN buffers for
 *    the identifiers the app configured with its filters, impulse counters and pin levels (0xA5 and
 *    0xA6), log, tacho transfer (B0/B5/BA/BE) answered from the scenario's tacho rules,
 *  - feeds the UART 1 (rx 40), UART 2 (rx 37) and K-line (rx 6) receive lines from the scenario
 *    and answers what the app writes there when a scenario reply rule matches,
 *  - prints what the app writes: output levels, UART set-ups and bytes, co-processor commands.
 *
 * It holds no data of its own: every id, level, count, voltage, CAN value, byte and answer comes
 * from the scenario file that the user writes (format: see usage() below, example:
 * examples/board.txt) or from actions typed on its standard input.
 *
 * Start:  javac -d /tmp/x stubs/standin/IoioBoard.java
 *         java -cp /tmp/x standin.IoioBoard examples/board.txt [host[:port]] [-v]
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class IoioBoard {

	// Pins of the box wiring: the rx pin tells which device sits behind a UART.
	static final int PIN_CIOIO_RX = 34;
	static final int PIN_UART1_RX = 40;
	static final int PIN_UART2_RX = 37;
	static final int PIN_KLINE_RX = 6;

	/** The co-processor counters run from 0 to 49999 (CustIOIO sets the overflow to 50000). */
	static final int COUNTER_WRAP = 50000;

	static boolean verbose = false;
	static long t0 = System.currentTimeMillis();

	public static void main(String[] args) throws Exception {
		String file = null;
		String host = "127.0.0.1";
		int port = 4545;
		for (String a : args) {
			if (a.equals("-v")) {
				verbose = true;
			} else if (a.equals("-h") || a.equals("--help")) {
				usage();
				return;
			} else if (file == null) {
				file = a;
			} else {
				int c = a.lastIndexOf(':');
				if (c >= 0) {
					if (c > 0) host = a.substring(0, c);
					port = Integer.parseInt(a.substring(c + 1));
				} else if (a.matches("[0-9]+")) {
					port = Integer.parseInt(a);
				} else {
					host = a;
				}
			}
		}
		if (file == null) {
			usage();
			System.exit(2);
		}
		Scenario sc;
		try {
			sc = Scenario.load(file);
		} catch (IllegalArgumentException e) {
			System.err.println("scenario " + file + ": " + e.getMessage());
			System.exit(2);
			return;
		}
		Board board = new Board(sc);
		log("board " + sc.hardwareId + " / bootloader " + sc.bootloaderId + " / firmware " + sc.firmwareId
				+ ", " + sc.events.size() + " timed events, connecting to " + host + ":" + port);
		Thread typed = new Thread(() -> board.readStdin(), "stdin");
		typed.setDaemon(true);
		typed.start();
		board.run(host, port);
	}

	static void usage() {
		System.out.println(String.join("\n",
				"usage: java -cp <dir> standin.IoioBoard <scenario-file> [host[:port]] [-v]",
				"  connects to the app's IOIO socket connection (default 127.0.0.1:4545), -v also prints the polling",
				"",
				"scenario file, one statement per line, '#' starts a comment, times in seconds since the first",
				"connection to the app:",
				"  hardware <8 chars>        hardware id sent in the handshake (the library knows SPRK0015, SPRK0016,",
				"                            MINT0010, SPRK0020)",
				"  bootloader <8 chars>      bootloader id",
				"  firmware <8 chars>        application firmware id; the app reads the text from the 4th char on",
				"                            as version, e.g. CIO1.3.0 = 1.3.0",
				"  info <data>               co-processor info text (answer to 0D), e.g. \"x|2024-05-01|4.0\"",
				"  canbus ok|notworking      co-processor CAN answers (notworking: result 90 to every CAN set-up)",
				"  tachocan yes|no           whether the second (tacho download) CAN can be opened",
				"  canstate <hex>            CAN state of the co-processor at power-on (answer to 0E), default 00",
				"  looptime <ms>             add the loop-time entry (pin FF) to the 0xA6 answers",
				"  canname <name> <hex id>   name a CAN identifier for use in 'can' events",
				"  tacho <request> => <answer>   answer of the tachograph to a request (longest prefix wins);",
				"                            in the answer $n is byte n of the request",
				"  reply <channel> <match> => <answer>   when the app writes <match> on uart1/uart2/kline, the",
				"                            board receives <answer> on that channel",
				"  at <t> [every <p>] <action>   timed action (repeated every p seconds with 'every'):",
				"    level <pin> 0|1                electrical level of a digital input (the app inverts 27/28/29)",
				"    pulses <pin> normal|reverse <n> add n forward (discharge) or reverse (mixing) impulses of the pin;",
				"                                   the co-processor's normal counter counts both, its reverse counter",
				"                                   the reverse ones",
				"    rate <pin> normal|reverse <r>  from now on r impulses per second (0 stops)",
				"    analog <pin> <volts>           voltage at an analog pin (0..3.3)",
				"    can <name|hex id> <data>       current data (8 bytes) of a CAN frame",
				"    uart1|uart2|kline <data>       bytes the board receives on that line",
				"    log <data>                     next answer to the co-processor log request (EF)",
				"  an action typed on standard input (without 'at <t>') happens at once",
				"",
				"  <data> is a list of: hex bytes (55 or 0x55 or a run like 18FEE900), \"text\" (escapes \\r \\n \\t",
				"  \\0 \\\\ \\\" \\xNN), XX*n (byte repeated n times), le16:n le32:n be16:n be32:n (numbers), xor (XOR",
				"  of the bytes before it), negsum (the byte that makes the sum of all bytes 0)"));
	}

	static synchronized void log(String s) {
		long t = System.currentTimeMillis() - t0;
		System.out.printf(Locale.ROOT, "[%8.3f] %s%n", t / 1000.0, s);
		System.out.flush();
	}

	static String hex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (i > 0) sb.append(' ');
			sb.append(String.format("%02X", b[off + i] & 0xFF));
		}
		return sb.toString();
	}

	static String hex(byte[] b) {
		return hex(b, 0, b.length);
	}

	static String printable(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			int c = b[off + i] & 0xFF;
			sb.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
		}
		return sb.toString();
	}

	// =============================================================================================
	// Scenario
	// =============================================================================================

	/** One piece of data from the scenario; $n references are only filled for tacho answers. */
	static class DataSpec {
		final List<String> tokens;

		DataSpec(List<String> tokens) {
			this.tokens = tokens;
			build(new byte[0]); // syntax check
		}

		byte[] build(byte[] request) {
			java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
			for (String t : tokens) {
				String l = t.toLowerCase(Locale.ROOT);
				if (t.startsWith("\"")) {
					byte[] s = unescape(t.substring(1, t.length() - 1));
					o.write(s, 0, s.length);
				} else if (l.equals("xor")) {
					int x = 0;
					for (byte b : o.toByteArray()) x ^= b & 0xFF;
					o.write(x);
				} else if (l.equals("negsum")) {
					int s = 0;
					for (byte b : o.toByteArray()) s += b & 0xFF;
					o.write((-s) & 0xFF);
				} else if (t.startsWith("$")) {
					int n = Integer.parseInt(t.substring(1));
					o.write(n < request.length ? request[n] & 0xFF : 0);
				} else if (l.matches("(le|be)(16|32):-?[0-9]+")) {
					long v = Long.parseLong(l.substring(5));
					int n = l.contains("16") ? 2 : 4;
					for (int i = 0; i < n; i++) {
						int sh = l.startsWith("le") ? 8 * i : 8 * (n - 1 - i);
						o.write((int) (v >> sh) & 0xFF);
					}
				} else if (l.matches("(0x)?[0-9a-f]{1,2}\\*[0-9]+")) {
					int star = l.indexOf('*');
					int v = Integer.parseInt(l.substring(0, star).replace("0x", ""), 16);
					int n = Integer.parseInt(l.substring(star + 1));
					for (int i = 0; i < n; i++) o.write(v);
				} else if (l.matches("0x[0-9a-f]{1,2}|[0-9a-f]{1,2}")) {
					o.write(Integer.parseInt(l.replace("0x", ""), 16));
				} else if (l.matches("([0-9a-f]{2})+")) {
					for (int i = 0; i < l.length(); i += 2) o.write(Integer.parseInt(l.substring(i, i + 2), 16));
				} else {
					throw new IllegalArgumentException("bad data item '" + t + "'");
				}
			}
			return o.toByteArray();
		}

		static byte[] unescape(String s) {
			java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '\\' && i + 1 < s.length()) {
					char n = s.charAt(++i);
					switch (n) {
						case 'r': o.write('\r'); break;
						case 'n': o.write('\n'); break;
						case 't': o.write('\t'); break;
						case '0': o.write(0); break;
						case 'x':
							o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
							i += 2;
							break;
						default: o.write(n); break;
					}
				} else {
					byte[] b = String.valueOf(c).getBytes(StandardCharsets.ISO_8859_1);
					o.write(b, 0, b.length);
				}
			}
			return o.toByteArray();
		}
	}

	static class Event {
		double at;
		double every; // 0 = once
		String action;
		String[] args;
		DataSpec data;
		double next;
	}

	static class Rule {
		String channel; // "tacho", "uart1", "uart2", "kline"
		byte[] match;
		DataSpec answer;
	}

	static class Scenario {
		String hardwareId, bootloaderId, firmwareId;
		DataSpec info = null;
		boolean canWorking = true;
		boolean tachoCan = false;
		int canStateAtPowerOn = 0;
		Integer loopTimeMs = null;
		Map<String, Integer> canNames = new HashMap<>();
		List<Event> events = new ArrayList<>();
		List<Rule> rules = new ArrayList<>();

		static Scenario load(String file) throws IOException {
			Scenario sc = new Scenario();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				String line;
				int no = 0;
				while ((line = r.readLine()) != null) {
					no++;
					List<String> t = tokenize(line);
					if (t.isEmpty()) continue;
					try {
						sc.statement(t);
					} catch (RuntimeException e) {
						throw new IllegalArgumentException("line " + no + ": " + e.getMessage());
					}
				}
			}
			if (sc.hardwareId == null || sc.bootloaderId == null || sc.firmwareId == null)
				throw new IllegalArgumentException("hardware, bootloader and firmware ids are required");
			if (sc.info == null)
				throw new IllegalArgumentException("info (co-processor info text) is required");
			return sc;
		}

		private void statement(List<String> t) {
			String k = t.get(0).toLowerCase(Locale.ROOT);
			switch (k) {
				case "hardware": hardwareId = id8(t); break;
				case "bootloader": bootloaderId = id8(t); break;
				case "firmware": firmwareId = id8(t); break;
				case "info": info = new DataSpec(t.subList(1, t.size())); break;
				case "canbus": canWorking = arg(t, 1).equalsIgnoreCase("ok"); break;
				case "tachocan": tachoCan = arg(t, 1).equalsIgnoreCase("yes"); break;
				case "canstate": canStateAtPowerOn = Integer.parseInt(arg(t, 1).replace("0x", ""), 16) & 0xFF; break;
				case "looptime": loopTimeMs = Integer.parseInt(arg(t, 1)); break;
				case "canname": canNames.put(arg(t, 1), (int) Long.parseLong(arg(t, 2).replace("0x", ""), 16)); break;
				case "tacho":
				case "reply": {
					Rule ru = new Rule();
					int from = 1;
					if (k.equals("reply")) {
						ru.channel = arg(t, 1).toLowerCase(Locale.ROOT);
						if (!ru.channel.matches("uart1|uart2|kline"))
							throw new IllegalArgumentException("reply channel must be uart1, uart2 or kline");
						from = 2;
					} else {
						ru.channel = "tacho";
					}
					int arrow = t.indexOf("=>");
					if (arrow < 0) throw new IllegalArgumentException("missing =>");
					ru.match = new DataSpec(t.subList(from, arrow)).build(new byte[0]);
					ru.answer = new DataSpec(t.subList(arrow + 1, t.size()));
					if (ru.match.length == 0) throw new IllegalArgumentException("empty match");
					rules.add(ru);
					break;
				}
				case "at": {
					Event e = new Event();
					e.at = Double.parseDouble(arg(t, 1));
					int i = 2;
					if (arg(t, 2).equalsIgnoreCase("every")) {
						e.every = Double.parseDouble(arg(t, 3));
						if (e.every <= 0) throw new IllegalArgumentException("every needs a period > 0");
						i = 4;
					}
					e.action = arg(t, i).toLowerCase(Locale.ROOT);
					List<String> rest = t.subList(i + 1, t.size());
					switch (e.action) {
						case "level":
							need(rest, 2);
							Integer.parseInt(rest.get(0));
							if (!rest.get(1).matches("[01]")) throw new IllegalArgumentException("level is 0 or 1");
							break;
						case "pulses":
						case "rate":
							need(rest, 3);
							Integer.parseInt(rest.get(0));
							if (!rest.get(1).matches("(?i)normal|reverse"))
								throw new IllegalArgumentException("counter is normal or reverse");
							Double.parseDouble(rest.get(2));
							break;
						case "analog":
							need(rest, 2);
							Integer.parseInt(rest.get(0));
							Double.parseDouble(rest.get(1));
							break;
						case "can":
							need(rest, 2);
							canId(rest.get(0));
							e.data = new DataSpec(rest.subList(1, rest.size()));
							break;
						case "uart1":
						case "uart2":
						case "kline":
						case "log":
							need(rest, 1);
							e.data = new DataSpec(rest);
							break;
						default:
							throw new IllegalArgumentException("unknown action '" + e.action + "'");
					}
					e.args = rest.toArray(new String[0]);
					e.next = e.at;
					events.add(e);
					break;
				}
				default:
					throw new IllegalArgumentException("unknown statement '" + t.get(0) + "'");
			}
		}

		int canId(String s) {
			Integer v = canNames.get(s);
			if (v != null) return v;
			try {
				return (int) Long.parseLong(s.replace("0x", ""), 16);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("unknown CAN name '" + s + "' (define it with canname first)");
			}
		}

		private static void need(List<String> l, int n) {
			if (l.size() < n) throw new IllegalArgumentException("too few arguments");
		}

		private static String arg(List<String> t, int i) {
			if (i >= t.size()) throw new IllegalArgumentException("too few arguments");
			return t.get(i);
		}

		private static String id8(List<String> t) {
			String s = arg(t, 1);
			if (s.startsWith("\"")) s = s.substring(1, s.length() - 1);
			if (s.length() != 8) throw new IllegalArgumentException("ids are 8 characters: '" + s + "'");
			return s;
		}

		static List<String> tokenize(String line) {
			List<String> out = new ArrayList<>();
			int i = 0;
			while (i < line.length()) {
				char c = line.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '#') {
					break;
				} else if (c == '"') {
					int j = i + 1;
					while (j < line.length() && line.charAt(j) != '"') {
						if (line.charAt(j) == '\\') j++;
						j++;
					}
					if (j >= line.length()) throw new IllegalArgumentException("unterminated string");
					out.add(line.substring(i, j + 1));
					i = j + 1;
				} else {
					int j = i;
					while (j < line.length() && !Character.isWhitespace(line.charAt(j))) j++;
					out.add(line.substring(i, j));
					i = j;
				}
			}
			return out;
		}
	}

	// =============================================================================================
	// Board: what survives a reconnection (the co-processor and the scenario's inputs)
	// =============================================================================================

	static class Filter {
		int identifier, id, mask, iface, type;
		boolean extended, onChange;
		byte[] data; // null until a matching frame was seen
	}

	static class Board {
		final Scenario sc;
		long scenarioStart = -1;
		long lastTick = 0;

		// inputs from the scenario
		final Map<Integer, Integer> levels = new HashMap<>();
		final Map<Integer, double[]> counters = new TreeMap<>(); // pin -> {normal, reverse}
		final Map<Integer, double[]> rates = new HashMap<>();
		final Map<Integer, Double> volts = new HashMap<>();
		final LinkedHashMap<Integer, byte[]> canFrames = new LinkedHashMap<>();
		final Map<String, java.io.ByteArrayOutputStream> pendingRx = new HashMap<>();
		final ArrayList<byte[]> logQueue = new ArrayList<>();

		// co-processor state
		int canState;
		boolean firstStateRequest = true;
		boolean tachoCanOpen = false;
		final ArrayList<Filter> filters = new ArrayList<>();
		final Map<Integer, int[]> pulseConf = new TreeMap<>(); // pin -> {state, edge}
		java.io.ByteArrayOutputStream tachoRequest = null;
		byte[] tachoAnswer = null;

		Board(Scenario sc) {
			this.sc = sc;
			this.canState = sc.canStateAtPowerOn;
			for (String ch : new String[]{"uart1", "uart2", "kline"}) pendingRx.put(ch, new java.io.ByteArrayOutputStream());
		}

		/** Each line typed on standard input is an action of an 'at' statement that happens now. */
		void readStdin() {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				String line;
				while ((line = r.readLine()) != null) {
					try {
						List<String> t = Scenario.tokenize(line);
						if (t.isEmpty()) continue;
						synchronized (this) {
							t.add(0, "at");
							t.add(1, String.valueOf(now()));
							sc.statement(t);
						}
						log("typed: " + line.trim());
					} catch (RuntimeException e) {
						log("typed line not understood (" + e.getMessage() + "): " + line);
					}
				}
			} catch (IOException e) {
				log("stdin: " + e);
			}
		}

		void run(String host, int port) throws InterruptedException {
			boolean told = false;
			while (true) {
				Socket s = new Socket();
				try {
					s.connect(new InetSocketAddress(host, port), 3000);
				} catch (IOException e) {
					if (!told) log("app not reachable on " + host + ":" + port + " (" + e.getMessage() + "), retrying every 2 s");
					told = true;
					closeQuietly(s);
					Thread.sleep(2000);
					continue;
				}
				told = false;
				Connection c = new Connection(this, s);
				int pause = c.serve();
				closeQuietly(s);
				Thread.sleep(pause);
			}
		}

		static void closeQuietly(Socket s) {
			try {
				s.close();
			} catch (IOException e) {
				// nothing to do
			}
		}

		synchronized double now() {
			return scenarioStart < 0 ? 0 : (System.currentTimeMillis() - scenarioStart) / 1000.0;
		}

		/** Fires due events and lets the impulse rates count; called by the ticker. */
		synchronized void advance() {
			long ms = System.currentTimeMillis();
			if (scenarioStart < 0) {
				scenarioStart = ms;
				lastTick = ms;
			}
			double dt = (ms - lastTick) / 1000.0;
			lastTick = ms;
			for (Map.Entry<Integer, double[]> r : rates.entrySet()) {
				double[] c = counter(r.getKey());
				c[0] += r.getValue()[0] * dt;
				c[1] += r.getValue()[1] * dt;
			}
			double t = now();
			for (Event e : sc.events) {
				while (e.next >= 0 && e.next <= t) {
					fire(e);
					e.next = e.every > 0 ? e.next + e.every : -1;
				}
			}
		}

		double[] counter(int pin) {
			return counters.computeIfAbsent(pin, p -> new double[2]);
		}

		private void fire(Event e) {
			String[] a = e.args;
			switch (e.action) {
				case "level":
					levels.put(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
					log("scenario: level pin " + a[0] + " = " + a[1]);
					break;
				case "pulses": {
					double[] c = counter(Integer.parseInt(a[0]));
					c[a[1].equalsIgnoreCase("normal") ? 0 : 1] += Double.parseDouble(a[2]);
					if (verbose) log("scenario: +" + a[2] + " " + a[1] + " impulses pin " + a[0]);
					break;
				}
				case "rate": {
					int pin = Integer.parseInt(a[0]);
					counter(pin);
					double[] r = rates.computeIfAbsent(pin, p -> new double[2]);
					r[a[1].equalsIgnoreCase("normal") ? 0 : 1] = Double.parseDouble(a[2]);
					log("scenario: pin " + pin + " " + a[1] + " impulses " + a[2] + "/s");
					break;
				}
				case "analog":
					volts.put(Integer.parseInt(a[0]), Double.parseDouble(a[1]));
					log("scenario: analog pin " + a[0] + " = " + a[1] + " V");
					break;
				case "can": {
					int id = sc.canId(a[0]);
					byte[] d = Arrays.copyOf(e.data.build(new byte[0]), 8);
					canFrames.remove(id);
					canFrames.put(id, d);
					for (Filter f : filters) {
						if ((id & f.mask) == (f.id & f.mask)) f.data = d;
					}
					if (verbose) log(String.format("scenario: CAN %08X = %s", id, hex(d)));
					break;
				}
				case "log":
					logQueue.add(e.data.build(new byte[0]));
					break;
				default: { // uart1, uart2, kline
					byte[] d = e.data.build(new byte[0]);
					pendingRx.get(e.action).write(d, 0, d.length);
					if (verbose) log("scenario: " + e.action + " receives " + d.length + " bytes");
					break;
				}
			}
		}

		synchronized int level(int pin, int pull) {
			Integer l = levels.get(pin);
			if (l != null) return l;
			// A pin with no scenario level and no pull-up reads 0 here, a floating one included,
			// whereas on real hardware a floating input's level is undefined.
			return pull == 1 ? 1 : 0; // a pull-up reads high while nothing drives the pin
		}

		synchronized byte[] takeRx(String channel, int max) {
			java.io.ByteArrayOutputStream b = pendingRx.get(channel);
			if (b == null || b.size() == 0 || max <= 0) return null;
			byte[] all = b.toByteArray();
			int n = Math.min(max, all.length);
			b.reset();
			b.write(all, n, all.length - n);
			return Arrays.copyOf(all, n);
		}

		synchronized void queueRx(String channel, byte[] d) {
			pendingRx.get(channel).write(d, 0, d.length);
		}

		/**
		 * Counter of the co-processor: which 0 (normal) counts every impulse of the pin, which 1
		 * (reverse) only the reverse ones; the app takes normal minus reverse as the forward
		 * (discharge) impulses (IoioLooper2.loop).
		 */
		synchronized int counterValue(int pin, int which) {
			double[] c = counters.get(pin);
			double v = c == null ? 0 : which == 0 ? c[0] + c[1] : c[1];
			long n = (long) Math.floor(v);
			return (int) (((n % COUNTER_WRAP) + COUNTER_WRAP) % COUNTER_WRAP);
		}

		// ---------------------------------------------------------------------------------------
		// co-processor: one frame in, one frame out
		// ---------------------------------------------------------------------------------------

		synchronized byte[] coprocessor(int cmd, byte[] d, List<Integer> inputPins) {
			switch (cmd) {
				case 0x0C: { // state
					int st = firstStateRequest ? 0x00 : 0x01;
					firstStateRequest = false;
					say("0C get state -> conn state " + st);
					return frame(0x0C, st, 0);
				}
				case 0x0D: { // info
					byte[] txt = sc.info.build(new byte[0]);
					byte[] out = Arrays.copyOf(txt, txt.length + 1);
					say("0D get info -> \"" + new String(txt, StandardCharsets.ISO_8859_1) + "\"");
					return frame(0x0D, out);
				}
				case 0x0E:
					say(String.format("0E CAN status -> %02X", canState));
					return frame(0x0E, canState);
				case 0x0F:
					if (!sc.canWorking) return result("0F init SPI", 0x90);
					canState = 0x0F;
					return result("0F init SPI", 0x00);
				case 0x10: {
					int iface = at(d, 1), type = at(d, 2);
					String what = String.format("10 init CAN%d baud code %d type %d", iface, at(d, 0), type);
					if (!sc.canWorking) return result(what, 0x90);
					if (iface == 2 || type == 2) {
						if (!sc.tachoCan) return result(what + " (no tacho CAN on this board)", 0x10);
						tachoCanOpen = false;
						return result(what, 0x00);
					}
					canState = 0x10;
					return result(what, 0x00);
				}
				case 0x20: {
					if (d.length < 13) return result("20 set filter (short)", 0x15);
					Filter f = new Filter();
					f.identifier = d[0] & 0xFF;
					f.id = be32(d, 1);
					f.mask = be32(d, 5);
					f.extended = d[9] != 0;
					f.onChange = d[10] != 0;
					f.iface = d[11] & 0xFF;
					f.type = d[12] & 0xFF;
					String what = String.format("20 set filter identifier %d id %08X mask %08X %s%s CAN%d type %d",
							f.identifier, f.id, f.mask, f.extended ? "extended" : "standard",
							f.onChange ? " on-change" : "", f.iface, f.type);
					if (!sc.canWorking) return result(what, 0x90);
					if (f.identifier == 0) return result(what, 0x12);
					filters.removeIf(o -> o.identifier == f.identifier);
					for (Map.Entry<Integer, byte[]> fr : canFrames.entrySet()) {
						if ((fr.getKey() & f.mask) == (f.id & f.mask)) f.data = fr.getValue();
					}
					filters.add(f);
					if (f.iface != 2 && canState < 0x20) canState = 0x20;
					return result(what, 0x00);
				}
				case 0x40: {
					int iface = at(d, 3), type = at(d, 4);
					String what = String.format("40 enable CAN%d %s react %d ms%s type %d", iface,
							at(d, 0) != 0 ? "receive-only" : "normal", at(d, 1), at(d, 2) != 0 ? " auto-retransmit" : "", type);
					if (!sc.canWorking) return result(what, 0x90);
					if (iface == 2 || type == 2) {
						if (!sc.tachoCan) return result(what + " (no tacho CAN on this board)", 0x10);
						tachoCanOpen = true;
						return result(what, 0x00);
					}
					canState = 0x40;
					return result(what, 0x00);
				}
				case 0x0A: { // settings
					int type = at(d, 0);
					switch (type) {
						case 0x00:
						case 0x01:
							return result(String.format("0A watchdog %s %d s",
									type == 0 ? "hard reset" : "USB reset",
									(at(d, 1) << 8) | at(d, 2)), 0x00);
						case 0x02:
						case 0x03: {
							int pin = at(d, 1);
							int[] pc = pulseConf.computeIfAbsent(pin, p -> new int[]{0, 0});
							pc[type - 2] = at(d, 2);
							if (type == 2 && at(d, 2) == 0) pulseConf.remove(pin);
							return result(String.format("0A pulse %s pin %d = %d", type == 2 ? "state" : "edge", pin, at(d, 2)), 0x00);
						}
						default:
							return result("0A unknown setting " + hex(d), 0x16);
					}
				}
				case 0xA0: { // CAN buffers
					int offset = at(d, 0);
					java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
					int index = 0;
					int n = 0;
					if (canState >= 0x40) {
						for (Filter f : filters) {
							if (f.iface == 2 || f.type == 2) continue;
							if (index++ < offset) continue;
							if (n >= 5) break;
							if (f.data == null) continue;
							o.write(f.identifier);
							o.write(8);
							o.write(f.data, 0, 8);
							n++;
						}
					}
					byte[] body = o.toByteArray();
					if (verbose) say("A0 CAN buffers offset " + offset + " -> " + n + " entries");
					return frame(0xA0, body);
				}
				case 0xA5:
				case 0xA6: {
					java.util.TreeSet<Integer> pins = new java.util.TreeSet<>(inputPins);
					pins.addAll(pulseConf.keySet());
					java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
					StringBuilder sb = new StringBuilder();
					for (int pin : pins) {
						int nrm = counterValue(pin, 0);
						o.write(pin);
						if (cmd == 0xA5) {
							o.write(4);
							o.write(nrm >> 24);
							o.write(nrm >> 16);
							o.write(nrm >> 8);
							o.write(nrm);
							sb.append(String.format(" %d:%d", pin, nrm));
						} else {
							int rev = counterValue(pin, 1);
							int lv = level(pin, pullOf(pin));
							o.write(5);
							// state byte: 1 while the pin is low, 0 while it is high; the app
							// takes 0 as high (CustIOIO 0xA6 stateOff, IoioLooper2.loop), as
							// the level it reads from the IOIO pin on older firmware
							o.write(1 - lv);
							o.write(nrm >> 8);
							o.write(nrm);
							o.write(rev >> 8);
							o.write(rev);
							sb.append(String.format(" %d:%d/%d/%d", pin, lv, nrm, rev));
						}
					}
					if (cmd == 0xA6 && sc.loopTimeMs != null) {
						int lt = sc.loopTimeMs;
						o.write(0xFF);
						o.write(5);
						o.write(lt >> 8);
						o.write(lt);
						o.write(0);
						o.write(0);
						o.write(0);
					}
					if (verbose) say(String.format("%02X impulses ->%s", cmd, sb));
					return frame(cmd, o.toByteArray());
				}
				case 0xEF: {
					byte[] l = logQueue.isEmpty() ? new byte[0] : logQueue.remove(0);
					if (verbose || l.length > 0) say("EF log -> " + l.length + " bytes");
					return frame(0xEF, l);
				}
				case 0xB0:
					if (!tachoCanOpen) return result(String.format("B0 start tacho transfer id %08X (tacho CAN not open)", be32(d, 0)), 0x13);
					tachoRequest = new java.io.ByteArrayOutputStream();
					tachoAnswer = null;
					return result(String.format("B0 start tacho transfer id %08X", be32(d, 0)), 0x00);
				case 0xB5: {
					if (!tachoCanOpen) return result("B5 tacho data (tacho CAN not open)", 0x13);
					int status = at(d, 0);
					if (tachoRequest == null || status == 0x00 || status == 0x01) tachoRequest = new java.io.ByteArrayOutputStream();
					tachoRequest.write(d, 1, Math.max(0, d.length - 1));
					String what = String.format("B5 tacho data status %02X, %d bytes", status, Math.max(0, d.length - 1));
					if (status == 0x00 || status == 0x03) {
						byte[] req = tachoRequest.toByteArray();
						tachoRequest = null;
						tachoAnswer = tachoAnswerFor(req);
						say("tacho request " + hex(req) + (tachoAnswer == null ? " -> no answer rule, the tachograph stays silent"
								: " -> answer " + tachoAnswer.length + " bytes: " + hex(tachoAnswer, 0, Math.min(tachoAnswer.length, 24))
								+ (tachoAnswer.length > 24 ? " ..." : "")));
					}
					return result(what, 0x00);
				}
				case 0xBA: {
					int chunk = at(d, 0);
					byte[] part = new byte[0];
					if (tachoAnswer != null) {
						int from = chunk * 150;
						if (from < tachoAnswer.length) part = Arrays.copyOfRange(tachoAnswer, from, Math.min(tachoAnswer.length, from + 150));
						if (from + 150 >= tachoAnswer.length) tachoAnswer = null; // last chunk served
					}
					if (verbose || part.length > 0) say("BA read tacho answer chunk " + chunk + " -> " + part.length + " bytes");
					return frame(0xBA, part);
				}
				case 0xBE:
					tachoRequest = null;
					tachoAnswer = null;
					return result("BE end tacho transfer", 0x00);
				default:
					return result(String.format("%02X unknown command %s", cmd, hex(d)), 0xEE);
			}
		}

		/** Pull of a pin as the current connection opened it; 1 = up (set by the connection). */
		final Map<Integer, Integer> pulls = new HashMap<>();

		synchronized int pullOf(int pin) {
			Integer p = pulls.get(pin);
			return p == null ? 0 : p;
		}

		private byte[] tachoAnswerFor(byte[] req) {
			Rule best = null;
			for (Rule r : sc.rules) {
				if (!r.channel.equals("tacho") || r.match.length > req.length) continue;
				boolean ok = true;
				for (int i = 0; i < r.match.length && ok; i++) ok = r.match[i] == req[i];
				if (ok && (best == null || r.match.length > best.match.length)) best = r;
			}
			return best == null ? null : best.answer.build(req);
		}

		private byte[] result(String what, int code) {
			if (verbose || code != 0 || !what.startsWith("B5")) say(what + String.format(" -> FF %02X", code));
			return frame(0xFF, code);
		}

		private void say(String s) {
			log("co-processor: " + s);
		}

		static int at(byte[] d, int i) {
			return i < d.length ? d[i] & 0xFF : 0;
		}

		static int be32(byte[] d, int i) {
			return (at(d, i) << 24) | (at(d, i + 1) << 16) | (at(d, i + 2) << 8) | at(d, i + 3);
		}

		static byte[] frame(int cmd, int... data) {
			byte[] b = new byte[data.length];
			for (int i = 0; i < data.length; i++) b[i] = (byte) data[i];
			return frame(cmd, b);
		}

		static byte[] frame(int cmd, byte[] data) {
			int n = Math.min(255, data.length);
			byte[] f = new byte[n + 3];
			f[0] = 0x01;
			f[1] = (byte) cmd;
			f[2] = (byte) n;
			System.arraycopy(data, 0, f, 3, n);
			return f;
		}
	}

	// =============================================================================================
	// Connection: the IOIO wire protocol for one TCP connection
	// =============================================================================================

	static class UartState {
		int rxPin = -1, txPin = -1;
		boolean open = false;
		int baud;
		String setup = "";
		double allowance = 0;
		java.io.ByteArrayOutputStream txSeen = new java.io.ByteArrayOutputStream();
		java.io.ByteArrayOutputStream frameBuf = new java.io.ByteArrayOutputStream(); // co-processor input

		String channel() {
			switch (rxPin) {
				case PIN_CIOIO_RX: return "cioio";
				case PIN_UART1_RX: return "uart1";
				case PIN_UART2_RX: return "uart2";
				case PIN_KLINE_RX: return "kline";
				default: return null;
			}
		}

		String name() {
			String c = channel();
			return (c == null ? "UART" : c.toUpperCase(Locale.ROOT)) + " (rx " + rxPin + "/tx " + txPin + ")";
		}
	}

	static class Connection {
		final Board board;
		final Socket socket;
		OutputStream out;
		volatile boolean running = true;

		// per-connection pin state (cleared by soft reset)
		final Map<Integer, Integer> digitalIn = new TreeMap<>();   // pin -> pull (0 float, 1 up, 2 down)
		final Map<Integer, Integer> notified = new TreeMap<>();    // pin -> last reported level
		final Map<Integer, Boolean> digitalOut = new TreeMap<>();
		final ArrayList<Integer> analogFrame = new ArrayList<>();
		final UartState[] uarts = new UartState[4];
		final Map<Integer, Integer> uartPins = new HashMap<>(); // pin -> uart

		Connection(Board board, Socket socket) {
			this.board = board;
			this.socket = socket;
			for (int i = 0; i < uarts.length; i++) uarts[i] = new UartState();
		}

		/** Serves until the link ends; returns the pause before connecting again (ms). */
		int serve() {
			int pause = 2000;
			Thread ticker = null;
			try {
				socket.setTcpNoDelay(true);
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				log("connected to the app " + socket.getRemoteSocketAddress() + ", sending establish connection");
				send(concat(new byte[]{0x00, 'I', 'O', 'I', 'O'}, ascii8(board.sc.hardwareId),
						ascii8(board.sc.bootloaderId), ascii8(board.sc.firmwareId)));
				synchronized (board) {
					board.pulls.clear();
				}
				ticker = new Thread(this::tick, "ioio-board-ticker");
				ticker.setDaemon(true);
				ticker.start();
				pause = readCommands(in);
			} catch (EOFException e) {
				log("the app closed the connection");
			} catch (IOException e) {
				log("connection lost: " + e.getMessage());
			} finally {
				running = false;
				if (ticker != null) ticker.interrupt();
			}
			return pause;
		}

		private int readCommands(DataInputStream in) throws IOException {
			while (true) {
				int cmd = in.readUnsignedByte();
				switch (cmd) {
					case 0x00: { // HARD_RESET
						byte[] m = new byte[4];
						in.readFully(m);
						if (!Arrays.equals(m, new byte[]{'I', 'O', 'I', 'O'})) throw new IOException("bad hard reset magic " + hex(m));
						log("HARD RESET requested by the app: board reboots, connecting again in 3 s");
						return 3000;
					}
					case 0x01: // SOFT_RESET
						softReset();
						send(new byte[]{0x01});
						log("soft reset: all pins and UARTs released");
						break;
					case 0x02: { // CHECK_INTERFACE
						byte[] id = new byte[8];
						in.readFully(id);
						String s = new String(id, StandardCharsets.ISO_8859_1);
						boolean ok = s.matches("IOIO000[1-5]");
						send(new byte[]{0x02, (byte) (ok ? 1 : 0)});
						log("check interface " + s + " -> " + (ok ? "supported" : "not supported"));
						break;
					}
					case 0x03: { // SET_PIN_DIGITAL_OUT
						int b = in.readUnsignedByte();
						int pin = b >> 2;
						releasePin(pin);
						boolean v = (b & 2) != 0;
						digitalOut.put(pin, v);
						log(String.format("pin %d: digital output%s, level %d", pin, (b & 1) != 0 ? " (open drain)" : "", v ? 1 : 0));
						break;
					}
					case 0x04: { // SET_DIGITAL_OUT_LEVEL
						int b = in.readUnsignedByte();
						int pin = b >> 2;
						boolean v = (b & 1) != 0;
						Boolean old = digitalOut.put(pin, v);
						if (old == null || old != v || verbose) log(String.format("OUTPUT pin %d = %d", pin, v ? 1 : 0));
						break;
					}
					case 0x05: { // SET_PIN_DIGITAL_IN
						int b = in.readUnsignedByte();
						int pin = b >> 2;
						int pull = b & 3;
						releasePin(pin);
						synchronized (this) {
							digitalIn.put(pin, pull);
						}
						synchronized (board) {
							board.pulls.put(pin, pull);
						}
						if (verbose || pull != 0) log("pin " + pin + ": digital input " + (pull == 1 ? "pull-up" : pull == 2 ? "pull-down" : "floating"));
						break;
					}
					case 0x06: { // SET_CHANGE_NOTIFY
						int b = in.readUnsignedByte();
						int pin = b >> 2;
						boolean on = (b & 1) != 0;
						send(new byte[]{0x06, (byte) b});
						synchronized (this) {
							if (on) {
								int lv = board.level(pin, digitalIn.getOrDefault(pin, 0));
								notified.put(pin, lv);
								send(new byte[]{0x04, (byte) ((pin << 2) | lv)});
							} else {
								notified.remove(pin);
							}
						}
						if (verbose) log("pin " + pin + ": change notification " + (on ? "on" : "off"));
						break;
					}
					case 0x0B: { // SET_PIN_ANALOG_IN
						int pin = in.readUnsignedByte();
						releasePin(pin);
						log("pin " + pin + ": analog input");
						break;
					}
					case 0x0C: { // SET_ANALOG_IN_SAMPLING
						int b = in.readUnsignedByte();
						int pin = b & 0x3F;
						boolean on = (b & 0x80) != 0;
						synchronized (this) {
							analogFrame.remove((Integer) pin);
							if (on) analogFrame.add(pin);
							sendAnalogFormat();
						}
						break;
					}
					case 0x0D: { // UART_CONFIG
						int b = in.readUnsignedByte();
						int rate = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
						uartConfig(b >> 6, b, rate);
						break;
					}
					case 0x0E: { // UART_DATA
						int b = in.readUnsignedByte();
						int n = (b & 0x3F) + 1;
						byte[] d = new byte[n];
						in.readFully(d);
						uartData(b >> 6, d);
						break;
					}
					case 0x0F: { // SET_PIN_UART
						int pin = in.readUnsignedByte();
						int b = in.readUnsignedByte();
						int u = b & 3;
						boolean tx = (b & 0x40) != 0;
						boolean on = (b & 0x80) != 0;
						synchronized (this) {
							if (on) {
								if (tx) uarts[u].txPin = pin;
								else uarts[u].rxPin = pin;
								uartPins.put(pin, u);
								notified.remove(pin);
							} else {
								uartPins.remove(pin);
							}
						}
						break;
					}
					case 0x1D: // SOFT_CLOSE
						send(new byte[]{0x1D});
						log("soft close requested by the app");
						return 2000;
					case 0x23: // SYNC
						send(new byte[]{0x23});
						break;
					default:
						log(String.format("command %02X is not supported by this stand-in board; dropping the link", cmd));
						return 2000;
				}
			}
		}

		/** A pin taken for a new function stops being an input, output or analog channel. */
		private synchronized void releasePin(int pin) {
			digitalIn.remove(pin);
			notified.remove(pin);
			digitalOut.remove(pin);
			if (analogFrame.remove((Integer) pin)) sendAnalogFormat();
			synchronized (board) {
				board.pulls.remove(pin);
			}
		}

		private synchronized void softReset() {
			digitalIn.clear();
			notified.clear();
			digitalOut.clear();
			analogFrame.clear();
			uartPins.clear();
			for (int i = 0; i < uarts.length; i++) uarts[i] = new UartState();
			synchronized (board) {
				board.pulls.clear();
			}
		}

		private synchronized void sendAnalogFormat() {
			byte[] f = new byte[analogFrame.size() + 2];
			f[0] = 0x0C;
			f[1] = (byte) analogFrame.size();
			for (int i = 0; i < analogFrame.size(); i++) f[i + 2] = (byte) (int) analogFrame.get(i);
			send(f);
			if (verbose) log("analog sampling frame: " + analogFrame);
		}

		private void uartConfig(int u, int b, int rate) {
			UartState us;
			synchronized (this) {
				us = uarts[u];
			}
			if (rate == 0) {
				synchronized (this) {
					us.open = false;
				}
				send(new byte[]{0x0D, (byte) u});
				log(us.name() + ": closed");
				return;
			}
			boolean speed4x = (b & 8) != 0;
			int baud = Math.round((speed4x ? 4000000f : 1000000f) / (rate + 1));
			// the rate divider only approximates the baud the app asked for: name the nearest usual one
			for (int std : new int[]{1200, 2400, 4800, 9600, 10400, 14400, 19200, 38400, 57600, 115200}) {
				if (Math.abs(baud - std) <= std / 100) baud = std;
			}
			String parity = (b & 3) == 1 ? "E" : (b & 3) == 2 ? "O" : "N";
			String stop = (b & 4) != 0 ? "2" : "1";
			synchronized (this) {
				us.baud = baud;
				us.setup = baud + " 8" + parity + stop;
				us.open = true;
				us.allowance = 0;
			}
			send(new byte[]{0x0D, (byte) (0x80 | u)});
			// The library may only send after the board reported free transmit buffer.
			sendTxCredit(u, 256);
			log(us.name() + ": open at " + us.setup);
		}

		private void sendTxCredit(int u, int n) {
			send(new byte[]{0x0F, (byte) (((n & 0x3F) << 2) | u), (byte) (n >> 6)});
		}

		private void uartData(int u, byte[] d) {
			UartState us;
			synchronized (this) {
				us = uarts[u];
			}
			sendTxCredit(u, d.length);
			String ch = us.channel();
			if ("cioio".equals(ch)) {
				coprocessorBytes(u, us, d);
				return;
			}
			log(String.format("%s TX %d bytes: %s  |%s|", us.name(), d.length, hex(d), printable(d, 0, d.length)));
			if (ch == null) return;
			us.txSeen.write(d, 0, d.length);
			byte[] seen = us.txSeen.toByteArray();
			boolean matched = true;
			while (matched) {
				matched = false;
				for (Rule r : board.sc.rules) {
					if (!r.channel.equals(ch)) continue;
					int pos = indexOf(seen, r.match);
					if (pos < 0) continue;
					byte[] ans = r.answer.build(new byte[0]);
					board.queueRx(ch, ans);
					log(String.format("%s reply rule matched, board receives %d bytes: %s  |%s|", ch, ans.length, hex(ans), printable(ans, 0, ans.length)));
					seen = Arrays.copyOfRange(seen, pos + r.match.length, seen.length);
					matched = true;
					break;
				}
			}
			if (seen.length > 4096) seen = Arrays.copyOfRange(seen, seen.length - 4096, seen.length);
			us.txSeen.reset();
			us.txSeen.write(seen, 0, seen.length);
		}

		/** Collects co-processor frames (01 cmd len data) and answers each one. */
		private void coprocessorBytes(int u, UartState us, byte[] d) {
			us.frameBuf.write(d, 0, d.length);
			byte[] b = us.frameBuf.toByteArray();
			int p = 0;
			while (p < b.length) {
				if (b[p] != 0x01) { // resynchronise on the start byte
					if (verbose) log(String.format("co-processor: dropped byte %02X outside a frame", b[p]));
					p++;
					continue;
				}
				if (b.length - p < 3) break;
				int len = b[p + 2] & 0xFF;
				if (b.length - p < 3 + len) break;
				int cmd = b[p + 1] & 0xFF;
				byte[] data = Arrays.copyOfRange(b, p + 3, p + 3 + len);
				p += 3 + len;
				List<Integer> pins;
				synchronized (this) {
					pins = new ArrayList<>();
					for (int pin : notified.keySet()) if (!uartPins.containsKey(pin)) pins.add(pin);
				}
				byte[] answer = board.coprocessor(cmd, data, pins);
				for (int i = 0; i < answer.length; i += 64) {
					send(uartPacket(u, Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 64))));
				}
			}
			us.frameBuf.reset();
			us.frameBuf.write(b, p, b.length - p);
		}

		private static byte[] uartPacket(int u, byte[] d) {
			byte[] f = new byte[d.length + 2];
			f[0] = 0x0E;
			f[1] = (byte) ((u << 6) | (d.length - 1));
			System.arraycopy(d, 0, f, 2, d.length);
			return f;
		}

		/** Every 10 ms: scenario time, input level changes, analog values, UART receive lines. */
		private void tick() {
			long lastAnalog = 0;
			long last = System.currentTimeMillis();
			while (running) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
				long now = System.currentTimeMillis();
				double dt = (now - last) / 1000.0;
				last = now;
				board.advance();
				synchronized (this) {
					for (Map.Entry<Integer, Integer> n : notified.entrySet()) {
						int pin = n.getKey();
						int lv = board.level(pin, digitalIn.getOrDefault(pin, 0));
						if (lv != n.getValue()) {
							n.setValue(lv);
							send(new byte[]{0x04, (byte) ((pin << 2) | lv)});
						}
					}
					if (now - lastAnalog >= 20 && !analogFrame.isEmpty()) {
						lastAnalog = now;
						sendAnalogValues();
					}
					for (int u = 0; u < uarts.length; u++) {
						UartState us = uarts[u];
						String ch = us.channel();
						if (!us.open || ch == null || ch.equals("cioio")) continue;
						// the line delivers about baud/10 bytes per second
						us.allowance = Math.min(us.allowance + us.baud / 10.0 * dt, 4096);
						byte[] d = board.takeRx(ch, (int) us.allowance);
						if (d == null) continue;
						us.allowance -= d.length;
						for (int i = 0; i < d.length; i += 64) {
							send(uartPacket(u, Arrays.copyOfRange(d, i, Math.min(d.length, i + 64))));
						}
						if (verbose) log(String.format("%s RX %d bytes: %s  |%s|", us.name(), d.length, hex(d), printable(d, 0, d.length)));
					}
				}
			}
		}

		private void sendAnalogValues() {
			int n = analogFrame.size();
			java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
			o.write(0x0B);
			for (int i = 0; i < n; i += 4) {
				int header = 0;
				int[] v = new int[Math.min(4, n - i)];
				for (int j = 0; j < v.length; j++) {
					Double volt;
					synchronized (board) {
						volt = board.volts.get(analogFrame.get(i + j));
					}
					double x = volt == null ? 0 : volt;
					v[j] = (int) Math.max(0, Math.min(1023, Math.round(x / 3.3 * 1023)));
					header |= (v[j] & 3) << (2 * j);
				}
				o.write(header);
				for (int x : v) o.write(x >> 2);
			}
			send(o.toByteArray());
		}

		void send(byte[] b) {
			synchronized (socket) {
				if (!running) return;
				try {
					out.write(b);
					out.flush();
				} catch (IOException e) {
					running = false;
					Board.closeQuietly(socket);
				}
			}
		}
	}

	static int indexOf(byte[] h, byte[] n) {
		outer:
		for (int i = 0; i + n.length <= h.length; i++) {
			for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
			return i;
		}
		return -1;
	}

	static byte[] ascii8(String s) {
		return Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), 8);
	}

	static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) n += p.length;
		byte[] r = new byte[n];
		int o = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, r, o, p.length);
			o += p.length;
		}
		return r;
	}
}
