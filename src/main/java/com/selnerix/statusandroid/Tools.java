package com.selnerix.statusandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.dialog.DialogImageView;
import com.selnerix.utils.MasterData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Shared helpers and small data types of the app. All members are static; the class is never
 * instantiated.
 * <p>
 * Numbers that go to the server, into files or to the remote display are written without locale
 * (a dot as decimal separator, no grouping): {@link #toString(Object)}, {@link #formatDoubleDec},
 * {@link #formatDoubleDecCF}, {@link #createMSG}.
 */
public class Tools {

	private static final String TAG = "Tools";

	private Tools() {
	}

	// =====================================================================================
	// Exceptions and logging
	// =====================================================================================

	public enum ExFlag {
		/** Also show the exception text as a toast. */
		SHOWTOAST,
		/** Write the exception at once into the log file (error priority). */
		URGENT,
		/** Only e.toString(), without the stack trace. */
		WITHOUTSTACK
	}

	/** Guards against handleException being re-entered from the logging it triggers. */
	private static final ThreadLocal<Boolean> inHandleException = new ThreadLocal<>();

	public static void handleException(Exception e) {
		handleException(e, null);
	}

	/**
	 * The universal catch handler: writes the exception to logcat, stores its text in
	 * {@code da.uiException} (logged once by Logging), counts it and keeps it in the debug log
	 * ({@code da.log}). Works without MainActivity/MainData and never throws.
	 */
	public static void handleException(Exception e, EnumSet<ExFlag> flags) {
		if (e == null)
			return;
		if (Boolean.TRUE.equals(inHandleException.get())) {
			try {
				Log.e(TAG, "exception while handling an exception: " + e);
			} catch (Throwable ignored) {
			}
			return;
		}
		inHandleException.set(Boolean.TRUE);
		try {
			boolean withoutStack = flags != null && flags.contains(ExFlag.WITHOUTSTACK);
			String text = withoutStack ? e.toString() : getExceptionString(e);
			try {
				Log.e(TAG, text);
			} catch (Throwable ignored) {
				// plain JVM without android logging
			}
			MainData da = MainActivity.da;
			if (da != null) {
				da.countExceptions++;
				da.uiException = text;
				if (da.log != null && da.l != null)
					da.log.logDebug("exception", text);
				if (flags != null && flags.contains(ExFlag.URGENT) && da.log != null && da.l != null)
					da.log.appenWithStates("URGENT " + text, Logging.LogPrior.ERROR, true);
			}
			if (flags != null && flags.contains(ExFlag.SHOWTOAST)) {
				String msg = e.getMessage();
				showToast(isEmpty(msg) ? e.toString() : msg, Toast.LENGTH_LONG);
			}
		} catch (Throwable ignored) {
			// the handler itself must never throw
		} finally {
			inHandleException.remove();
		}
	}

	/** The exception with its stack trace as text; never null. */
	public static String getExceptionString(Exception e) {
		if (e == null)
			return "";
		try {
			String stack = Log.getStackTraceString(e);
			if (!isEmpty(stack))
				return stack;
		} catch (Throwable ignored) {
		}
		StringBuilder sb = new StringBuilder(e.toString());
		for (StackTraceElement el : e.getStackTrace())
			sb.append("\n\tat ").append(el);
		return sb.toString();
	}

	public static void printStackTrace(Exception e) {
		if (e == null)
			return;
		try {
			Log.e(TAG, getExceptionString(e));
		} catch (Throwable t) {
			e.printStackTrace();
		}
	}

	/** The exception buffer that MainData makes (da.excBuff); nothing reads it. */
	public static class ExceptionBuffer {
	}

	// =====================================================================================
	// Parsing, strings, formatting
	// =====================================================================================

	/** Integer value of s, or null when s is null or not a whole number. */
	public static Integer tryIntParse(String s) {
		if (s == null)
			return null;
		try {
			return Integer.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static int tryIntParse(String s, int def) {
		Integer v = tryIntParse(s);
		return v == null ? def : v;
	}

	public static long tryLongParse(String s, long def) {
		if (s == null)
			return def;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Reads "12.5" and "12,5"; 0 on null or garbage. */
	public static double tryDoubleParse(CharSequence s) {
		return tryDoubleParse(s == null ? null : s.toString(), 0);
	}

	public static double tryDoubleParse(String s, double def) {
		if (s == null)
			return def;
		String t = s.trim().replace(',', '.');
		if (t.length() == 0)
			return def;
		try {
			return Double.parseDouble(t);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** "true"/"false" (any case) and "1"/"0"; false otherwise. */
	public static boolean tryBooleanParse(String s) {
		Boolean b = tryBooleanParse(s, null);
		return b != null && b;
	}

	/** o.toString() read as "true"/"false"/"1"/"0"; def when null or not readable. */
	public static Boolean tryBooleanParse(Object o, Boolean def) {
		if (o == null)
			return def;
		if (o instanceof Boolean)
			return (Boolean) o;
		String s = o.toString().trim();
		if (s.equalsIgnoreCase("true") || s.equals("1"))
			return Boolean.TRUE;
		if (s.equalsIgnoreCase("false") || s.equals("0"))
			return Boolean.FALSE;
		return def;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Null or only whitespace. */
	public static boolean isValueEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Culture-invariant text of o: null gives "", numbers with '.' and without grouping or
	 * trailing zeros (5.0 gives "5", 2.50 gives "2.5").
	 */
	public static String toString(Object o) {
		if (o == null)
			return "";
		if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return "";
			return new java.math.BigDecimal(o.toString()).stripTrailingZeros().toPlainString();
		}
		if (o instanceof CharSequence)
			return o.toString();
		return String.valueOf(o);
	}

	/** Like toString, but decimal numbers with the separator of the UI locale (no grouping). */
	public static String toStringCultureVariant(Object o) {
		if (o == null)
			return "";
		if ((o instanceof Double || o instanceof Float) && !Double.isNaN(((Number) o).doubleValue()) && !Double.isInfinite(((Number) o).doubleValue())) {
			java.text.NumberFormat nf = java.text.NumberFormat.getInstance(getCurrentLocale());
			nf.setGroupingUsed(false);
			nf.setMaximumFractionDigits(15);
			return nf.format(new java.math.BigDecimal(o.toString()));
		}
		return o.toString();
	}

	/** String.format with the UI locale; returns the format itself when it does not fit. */
	public static String formatString(String format, Object... args) {
		if (format == null)
			return "";
		try {
			return String.format(getCurrentLocale(), format, args);
		} catch (Exception e) {
			return format;
		}
	}

	/** Fixed number of decimals, '.' as separator, no grouping, half-up. */
	public static String formatDoubleDec(double v, int decimals) {
		if (Double.isNaN(v) || Double.isInfinite(v))
			return "-";
		if (decimals < 0)
			decimals = 0;
		java.math.BigDecimal bd = new java.math.BigDecimal(Double.toString(v)).setScale(decimals, java.math.RoundingMode.HALF_UP);
		String s = bd.toPlainString();
		if (bd.signum() == 0 && s.startsWith("-"))
			s = s.substring(1);
		return s;
	}

	/** Culture-free variant (same output as formatDoubleDec: '.', no grouping). */
	public static String formatDoubleDecCF(double v, int decimals) {
		return formatDoubleDec(v, decimals);
	}

	/** Rounds half-up to the given decimals. */
	public static double MathRound(double v, int decimals) {
		if (Double.isNaN(v) || Double.isInfinite(v))
			return v;
		return new java.math.BigDecimal(Double.toString(v)).setScale(Math.max(0, decimals), java.math.RoundingMode.HALF_UP).doubleValue();
	}

	/** Joins the values with separator, each through toString; null values give nullValue. */
	public static String joinString(String nullValue, String separator, Object... values) {
		if (values == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0 && separator != null)
				sb.append(separator);
			Object v = values[i];
			sb.append(v == null ? (nullValue == null ? "" : nullValue) : toString(v));
		}
		return sb.toString();
	}

	/** Copy of arr with at least minLength entries; added entries are "". */
	public static String[] expandArrayString(String[] arr, int minLength) {
		if (arr == null)
			arr = new String[0];
		String[] res = new String[Math.max(arr.length, minLength)];
		Arrays.fill(res, "");
		System.arraycopy(arr, 0, res, 0, arr.length);
		return res;
	}

	/** At most maxLen characters of s; null gives "". */
	public static String subStringString(String s, int maxLen) {
		if (s == null)
			return "";
		if (maxLen < 0 || s.length() <= maxLen)
			return s;
		return s.substring(0, maxLen);
	}

	/** Escapes s for a Java/JavaScript string literal (with '\'' too when escapeSingleQuote). */
	public static String escapeJavaStyleString(String s, boolean escapeSingleQuote) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				case '\'':
					if (escapeSingleQuote)
						sb.append("\\'");
					else
						sb.append(c);
					break;
				default:
					if (c < 0x20 || c > 0x7e || c == '/' && i > 0 && s.charAt(i - 1) == '<')
						sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
					else
						sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reduces s to printable ASCII: accents are removed (NFD), other characters dropped. With
	 * keepControlChars, CR/LF/TAB are kept.
	 */
	public static String getOnlyAsciiString(String s, boolean keepControlChars) {
		if (s == null)
			return "";
		String n = Normalizer.normalize(s, Normalizer.Form.NFD);
		StringBuilder sb = new StringBuilder(n.length());
		for (int i = 0; i < n.length(); i++) {
			char c = n.charAt(i);
			if (c >= 0x20 && c < 0x7f)
				sb.append(c);
			else if (keepControlChars && (c == '\r' || c == '\n' || c == '\t'))
				sb.append(c);
		}
		return sb.toString();
	}

	public static boolean contains(int[] arr, int v) {
		if (arr == null)
			return false;
		for (int a : arr)
			if (a == v)
				return true;
		return false;
	}

	public static boolean contains(String[] arr, String v) {
		if (arr == null)
			return false;
		for (String a : arr) {
			if (a == null ? v == null : a.equals(v))
				return true;
		}
		return false;
	}

	/**
	 * Compares a scanned code with the expected one, ignoring case, whitespace and control
	 * characters that scanners add. Two empty codes do not match.
	 */
	public static boolean isQRStringEquals(String scanned, String expected) {
		String a = normQR(scanned);
		String b = normQR(expected);
		return a.length() > 0 && a.equalsIgnoreCase(b);
	}

	private static String normQR(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c) && !Character.isISOControl(c) && c != '\uFEFF')
				sb.append(c);
		}
		return sb.toString();
	}

	// =====================================================================================
	// Protocol helpers, encodings
	// =====================================================================================

	/**
	 * One line of the server protocol: the command word, one space and the parameters joined by
	 * commas, each through {@link #toString(Object)} (null gives an empty field). Free text must be
	 * Base64-encoded by the caller. Example: createMSG("GETTASKS", "T12", 1) = "GETTASKS T12,1".
	 * Without parameters the line is the command word and a space.
	 */
	public static String createMSG(String cmd, Object... params) {
		StringBuilder sb = new StringBuilder(cmd == null ? "" : cmd);
		sb.append(' ');
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				if (i > 0)
					sb.append(',');
				sb.append(toString(params[i]));
			}
		}
		return sb.toString();
	}

	/** UTF-8 bytes of s as Base64 without line breaks; null gives "". */
	public static String encodeB64(String s) {
		if (s == null)
			return "";
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static byte[] encodeB64(byte[] b) {
		if (b == null)
			return new byte[0];
		return Base64.encode(b, Base64.NO_WRAP);
	}

	public static String encodeB64b(byte[] b) {
		if (b == null)
			return "";
		return Base64.encodeToString(b, Base64.NO_WRAP);
	}

	/** Base64 to UTF-8 text; "" on null, empty or bad input. */
	public static String decodeB64b(String s) {
		if (s == null || s.length() == 0)
			return "";
		try {
			return new String(Base64.decode(s.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}

	/** GZIP-compresses b and returns it as Base64 without line breaks. */
	public static String getCompressedBase64(byte[] b) {
		if (b == null)
			b = new byte[0];
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(b);
			gz.close();
			return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			handleException(e);
			return "";
		}
	}

	/** MD5 over data followed by the UTF-8 bytes of salt (16 bytes). */
	public static byte[] computeMD5Hash(byte[] data, String salt) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			if (data != null)
				md.update(data);
			if (salt != null)
				md.update(salt.getBytes(StandardCharsets.UTF_8));
			return md.digest();
		} catch (Exception e) {
			handleException(e);
			return new byte[16];
		}
	}

	public static String encodeURL(String s) {
		if (s == null)
			return "";
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			handleException(e);
			return "";
		}
	}

	public static String decodeURL(String s) {
		if (s == null)
			return "";
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			handleException(e);
			return s;
		}
	}

	/** Byte count with unit (B, KB, MB, GB; 1024 steps) and the given decimals. */
	public static String convertByte(long bytes, int decimals) {
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double v = bytes;
		int u = 0;
		while (Math.abs(v) >= 1024 && u < units.length - 1) {
			v /= 1024.0;
			u++;
		}
		return formatDoubleDec(v, u == 0 ? 0 : decimals) + " " + units[u];
	}

	/** Readable span: "12 s", "5 min 3 s", "2 h 3 min", "3 d 4 h". */
	public static String getTimespanString(int ms) {
		long s = Math.abs((long) ms) / 1000;
		String sign = ms < 0 ? "-" : "";
		if (s < 60)
			return sign + s + " s";
		long m = s / 60;
		if (m < 60)
			return sign + m + " min" + (s % 60 > 0 ? " " + (s % 60) + " s" : "");
		long h = m / 60;
		if (h < 24)
			return sign + h + " h" + (m % 60 > 0 ? " " + (m % 60) + " min" : "");
		long d = h / 24;
		return sign + d + " d" + (h % 24 > 0 ? " " + (h % 24) + " h" : "");
	}

	/** Whole text of the stream (UTF-8); the stream is closed. */
	public static String convertStreamToString(InputStream is) {
		if (is == null)
			return "";
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			handleException(e);
			return "";
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
	}

	public static String getTranslatedYESNO(boolean b) {
		return getStr(b ? R.string.yes : R.string.no, b ? "Yes" : "No");
	}

	/** Localized text of a vehicle long state (numbers of Constant.VehLongState). */
	public static String getVehStateLongString(int longState) {
		Constant.VehLongState st = Constant.VehLongState.getTypeValue(longState);
		int res;
		switch (st) {
			case vslogout: res = R.string.tools_vs_logout; break;
			case vsfree: res = R.string.tools_vs_free; break;
			case vsload: res = R.string.tools_vs_load; break;
			case vsloadend: res = R.string.tools_vs_loadend; break;
			case vsdrive: res = R.string.tools_vs_drive; break;
			case vsdriveend: res = R.string.tools_vs_driveend; break;
			case vsdisc: res = R.string.tools_vs_disc; break;
			case vsdiscend: res = R.string.tools_vs_discend; break;
			default: res = R.string.tools_vs_undef; break;
		}
		return getStr(res, st.name());
	}

	/** Text of a BatteryManager.BATTERY_HEALTH_* value. */
	public static String getAkkuHealth(int health) {
		switch (health) {
			case BatteryManager.BATTERY_HEALTH_GOOD: return getStr(R.string.tools_health_good, "good");
			case BatteryManager.BATTERY_HEALTH_OVERHEAT: return getStr(R.string.tools_health_overheat, "overheat");
			case BatteryManager.BATTERY_HEALTH_DEAD: return getStr(R.string.tools_health_dead, "dead");
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: return getStr(R.string.tools_health_overvoltage, "over voltage");
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: return getStr(R.string.tools_health_failure, "failure");
			case BatteryManager.BATTERY_HEALTH_COLD: return getStr(R.string.tools_health_cold, "cold");
			default: return getStr(R.string.tools_unknown, "unknown") + " (" + health + ")";
		}
	}

	/** Text of a BATTERY_STATUS_* value plus the plug type (AC/USB/wireless). */
	public static String getAkkuState(int status, int plugged) {
		String s;
		switch (status) {
			case BatteryManager.BATTERY_STATUS_CHARGING: s = getStr(R.string.tools_akku_charging, "charging"); break;
			case BatteryManager.BATTERY_STATUS_DISCHARGING: s = getStr(R.string.tools_akku_discharging, "discharging"); break;
			case BatteryManager.BATTERY_STATUS_FULL: s = getStr(R.string.tools_akku_full, "full"); break;
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING: s = getStr(R.string.tools_akku_notcharging, "not charging"); break;
			default: s = getStr(R.string.tools_unknown, "unknown") + " (" + status + ")"; break;
		}
		if ((plugged & BatteryManager.BATTERY_PLUGGED_AC) != 0)
			s += " (AC)";
		else if ((plugged & BatteryManager.BATTERY_PLUGGED_USB) != 0)
			s += " (USB)";
		else if ((plugged & BatteryManager.BATTERY_PLUGGED_WIRELESS) != 0)
			s += " (" + getStr(R.string.tools_akku_wireless, "wireless") + ")";
		return s;
	}

	/** A string resource of the main activity, or def without one. */
	private static String getStr(int res, String def) {
		try {
			Context c = MainActivity.mainActivity;
			if (c != null)
				return c.getString(res);
		} catch (Exception ignored) {
		}
		return def;
	}

	// =====================================================================================
	// Bytes and bits
	// =====================================================================================

	public static String bytesToHex(byte[] b) {
		return bytesToHex(b, 0, b == null ? 0 : b.length, true);
	}

	public static String bytesToHex(byte[] b, int len) {
		return bytesToHex(b, 0, len, true);
	}

	public static String bytesToHex(byte[] b, int offset, int len) {
		return bytesToHex(b, offset, len, true);
	}

	/** Two upper-case hex digits per byte, separated by a space when withSpaces. */
	public static String bytesToHex(byte[] b, int offset, int len, boolean withSpaces) {
		if (b == null)
			return "";
		if (offset < 0)
			offset = 0;
		int end = Math.min(b.length, offset + Math.max(0, len));
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < end; i++) {
			if (withSpaces && i > offset)
				sb.append(' ');
			sb.append(String.format(Locale.ROOT, "%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	public static int getIntfromUnsignedByte(byte b) {
		return b & 0xFF;
	}

	public static int unsignedToBytes(byte b) {
		return b & 0xFF;
	}

	public static boolean getBitFromByte(byte b, int bit) {
		return ((b >> bit) & 1) != 0;
	}

	/** Unsigned big-endian value of len bytes (1..4) at offset. */
	public static int getuIntFromBytesBE(byte[] b, int offset, int len) {
		return (int) getuLongFromBytesBE(b, offset, len);
	}

	/** Unsigned little-endian value of len bytes at offset (byte i shifted by i*8). */
	public static int getuIntFromBytesLE(byte[] b, int offset, int len) {
		long v = 0;
		for (int i = 0; i < len; i++)
			v |= ((long) (b[offset + i] & 0xFF)) << (8 * i);
		return (int) v;
	}

	/** Little-endian value of len bytes, sign-extended from len*8 bits. */
	public static int getSignIntFromBytesLE(byte[] b, int offset, int len) {
		int v = getuIntFromBytesLE(b, offset, len);
		int bits = len * 8;
		if (bits > 0 && bits < 32 && (v & (1 << (bits - 1))) != 0)
			v -= (1 << bits);
		return v;
	}

	public static long getuLongFromBytesBE(byte[] b, int offset, int len) {
		long v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (b[offset + i] & 0xFF);
		return v;
	}

	/** Value of len bytes, most significant byte first (8 bytes give a signed long). */
	public static long getLongFromBytesMSB(byte[] b, int offset, int len) {
		return getuLongFromBytesBE(b, offset, len);
	}

	/** New array with the bytes in reverse order. */
	public static byte[] reverseBytes(byte[] b) {
		if (b == null)
			return new byte[0];
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = b[b.length - 1 - i];
		return r;
	}

	// =====================================================================================
	// Files and storage
	// =====================================================================================

	/** Base directory of all app files: the app's external files dir, else its internal files dir. */
	public static File getStorageRoot() {
		Context c = MainActivity.mainActivity;
		File root = null;
		if (c != null) {
			try {
				root = c.getExternalFilesDir(null);
			} catch (Exception ignored) {
			}
			if (root == null)
				root = c.getFilesDir();
		}
		if (root == null)
			root = new File(System.getProperty("java.io.tmpdir"), "statusandroid");
		if (!root.exists())
			root.mkdirs();
		return root;
	}

	/** getStorageRoot() + "/Simma", created when missing. */
	public static String getSimmaFolder() {
		File f = new File(getStorageRoot(), "Simma");
		if (!f.exists())
			f.mkdirs();
		return f.getAbsolutePath();
	}

	public static File getSimmaFile(String name) {
		return new File(getSimmaFolder(), name);
	}

	/** File name in Simma/subFolder; the folder is created. */
	public static File getSimmaFile(String name, String subFolder) {
		File dir = isEmpty(subFolder) ? new File(getSimmaFolder()) : new File(getSimmaFolder(), subFolder);
		if (!dir.exists())
			dir.mkdirs();
		return new File(dir, name);
	}

	public static ArrayList<File> getSimmaFiles(String subFolder) {
		return getSimmaFiles(subFolder, null);
	}

	/** Files in Simma/subFolder whose name ends with suffix (all files for null), sorted by name. */
	public static ArrayList<File> getSimmaFiles(String subFolder, String suffix) {
		ArrayList<File> res = new ArrayList<>();
		File dir = isEmpty(subFolder) ? new File(getSimmaFolder()) : new File(getSimmaFolder(), subFolder);
		File[] files = dir.listFiles();
		if (files == null)
			return res;
		Arrays.sort(files);
		for (File f : files) {
			if (f.isFile() && (suffix == null || f.getName().endsWith(suffix)))
				res.add(f);
		}
		return res;
	}

	public static byte[] getBytesFromFile(File f) throws IOException {
		if (f == null || !f.exists())
			return null;
		try (FileInputStream in = new FileInputStream(f)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.max(16, f.length()));
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				bos.write(buf, 0, n);
			return bos.toByteArray();
		}
	}

	public static void deleteRecursive(File f) {
		if (f == null || !f.exists())
			return;
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null)
				for (File c : children)
					deleteRecursive(c);
		}
		if (!f.delete())
			Log.w(TAG, "could not delete " + f);
	}

	/** Deletes the contents of the external cache dir. */
	public static void DeleteExternalCache() {
		try {
			Context c = MainActivity.mainActivity;
			if (c == null)
				return;
			File dir = c.getExternalCacheDir();
			if (dir == null)
				return;
			File[] children = dir.listFiles();
			if (children != null)
				for (File ch : children)
					deleteRecursive(ch);
		} catch (Exception e) {
			handleException(e);
		}
	}

	/** Free space on the storage root in MB. */
	public static long getFreeMb() {
		try {
			StatFs st = new StatFs(getStorageRoot().getAbsolutePath());
			return st.getAvailableBytes() / (1024L * 1024L);
		} catch (Exception e) {
			return getStorageRoot().getUsableSpace() / (1024L * 1024L);
		}
	}

	// =====================================================================================
	// Bitmaps
	// =====================================================================================

	public static Bitmap getBitmapFromFile(File f) {
		if (f == null || !f.exists())
			return null;
		return BitmapFactory.decodeFile(f.getAbsolutePath());
	}

	/** New bitmap rotated by angle degrees. */
	public static Bitmap RotateBitmap(Bitmap src, float angle) {
		if (src == null)
			return null;
		Matrix m = new Matrix();
		m.postRotate(angle);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
	}

	/** New bitmap mirrored horizontally. */
	public static Bitmap FlipBitmap(Bitmap src) {
		if (src == null)
			return null;
		Matrix m = new Matrix();
		m.preScale(-1f, 1f);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
	}

	/** Black/white copy (luminance threshold 128) for the thermal printer. */
	public static Bitmap createBlackAndWhite(Bitmap src) {
		if (src == null)
			return null;
		int w = src.getWidth(), h = src.getHeight();
		int[] px = new int[w * h];
		src.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int a = Color.alpha(c);
			int lum = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
			// transparent pixels count as paper (white)
			lum = (lum * a + 255 * (255 - a)) / 255;
			px[i] = lum < 128 ? Color.BLACK : Color.WHITE;
		}
		Bitmap res = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		res.setPixels(px, 0, w, 0, 0, w, h);
		return res;
	}

	public static void openBitmap(File f) {
		openBitmap(f, 0);
	}

	/**
	 * Shows the image full-screen in the in-app viewer. mode: 0 = app picture, 1 = downloaded
	 * picture, 2 = message picture; all use the same viewer, a missing file gives a toast.
	 */
	public static void openBitmap(final File f, int mode) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				try {
					if (f == null || !f.exists()) {
						showToast(getStr(R.string.notavailable, "Not available"), Toast.LENGTH_SHORT);
						return;
					}
					new DialogImageView().openImage(f);
				} catch (Exception e) {
					handleException(e);
				}
			}
		});
	}

	public static void openBitmapFromResource(final int drawableResId) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap b = BitmapFactory.decodeResource(MainActivity.mainActivity.getResources(), drawableResId);
					if (b != null)
						new DialogImageView().openImage(b);
				} catch (Exception e) {
					handleException(e);
				}
			}
		});
	}

	// =====================================================================================
	// UI helpers
	// =====================================================================================

	private static void runOnUi(Runnable r) {
		Activity a = MainActivity.mainActivity;
		if (a == null)
			return;
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			a.runOnUiThread(r);
	}

	public static void showToast(String msg) {
		showToast(msg, Toast.LENGTH_LONG);
	}

	/** Replaces the current toast (da.mainToast); length is Toast.LENGTH_SHORT/LONG. */
	public static void showToast(final String msg, final int length) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				try {
					Toast t = Toast.makeText(MainActivity.mainActivity, msg == null ? "" : msg,
							length == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
					MainData da = MainActivity.da;
					if (da != null) {
						if (da.mainToast != null)
							da.mainToast.cancel();
						da.mainToast = t;
					}
					t.show();
				} catch (Exception e) {
					Log.e(TAG, "toast failed: " + e);
				}
			}
		});
	}

	/** Toast shown for durationMs milliseconds (cancelled afterwards). */
	public static void showToastLength(final String msg, final int durationMs) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				try {
					final Toast t = Toast.makeText(MainActivity.mainActivity, msg == null ? "" : msg,
							durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
					MainData da = MainActivity.da;
					if (da != null) {
						if (da.mainToast != null)
							da.mainToast.cancel();
						da.mainToast = t;
					}
					t.show();
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							t.cancel();
						}
					}, Math.max(0, durationMs));
				} catch (Exception e) {
					Log.e(TAG, "toast failed: " + e);
				}
			}
		});
	}

	/** Cancels the current toast. */
	public static void discardToast() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				MainData da = MainActivity.da;
				if (da != null && da.mainToast != null) {
					da.mainToast.cancel();
					da.mainToast = null;
				}
			}
		});
	}

	/** Modal message with an OK button. */
	public static void showAlertMessage(final String msg) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog d = new AlertDialog.Builder(MainActivity.mainActivity)
							.setMessage(msg == null ? "" : msg)
							.setPositiveButton(getStr(R.string.ok, "OK"), null)
							.create();
					d.show();
					setDefaultDialogStyle(d);
				} catch (Exception e) {
					handleException(e);
				}
			}
		});
	}

	/** A dialog without title bar, as wide as the screen allows, with the app's look. */
	public static Dialog getDefaultDialog() {
		final Dialog d = new Dialog(MainActivity.mainActivity);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setCanceledOnTouchOutside(false);
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				try {
					Window w = d.getWindow();
					if (w != null) {
						w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				} catch (Exception e) {
					handleException(e);
				}
			}
		});
		return d;
	}

	/** Common look of AlertDialogs: larger button and message text, screen kept on. */
	public static void setDefaultDialogStyle(AlertDialog d) {
		if (d == null)
			return;
		try {
			Window w = d.getWindow();
			if (w != null)
				w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
			for (int b : buttons) {
				Button bt = d.getButton(b);
				if (bt != null)
					bt.setTextSize(20);
			}
			TextView tv = (TextView) d.findViewById(android.R.id.message);
			if (tv != null)
				tv.setTextSize(20);
		} catch (Exception e) {
			handleException(e);
		}
	}

	/** Clears the table and adds one row (caption, value) per element. */
	public static void fillTable(StatusElementList list, TableLayout table) {
		if (table == null || list == null)
			return;
		Context c = table.getContext();
		table.removeAllViews();
		for (StatusElement el : list.getElements()) {
			TableRow tr = new TableRow(c);
			TextView tvCaption = new TextView(c);
			tvCaption.setText(el.caption);
			tvCaption.setPadding(5, 3, 15, 3);
			TextView tvValue = new TextView(c);
			tvValue.setText(el.value);
			tvValue.setPadding(5, 3, 5, 3);
			tr.addView(tvCaption);
			tr.addView(tvValue);
			table.addView(tr);
		}
	}

	/**
	 * Shows the time of d (HH:mm) as second line under the button's caption; a date up to 1970
	 * ("no date") removes that line. color -1 keeps the text colour, otherwise an RGB colour.
	 */
	public static void setButtonTime(Button b, Date d, int color) {
		if (b == null)
			return;
		String text = b.getText() == null ? "" : b.getText().toString();
		int nl = text.indexOf('\n');
		String caption = nl >= 0 ? text.substring(0, nl) : text;
		if (d == null || d.getTime() <= 0) {
			b.setText(caption);
		} else {
			String time = new SimpleDateFormat("HH:mm", Locale.ROOT).format(d);
			b.setText(caption + "\n" + time);
		}
		if (color != -1)
			b.setTextColor(color | 0xFF000000);
	}

	/**
	 * Immersive fullscreen (status and navigation bar hidden), or back, for the main activity and
	 * the map activity when it is open.
	 */
	public static void toggleFullscreen(boolean fullscreen) {
		toggleFullscreen(MainActivity.mainActivity, fullscreen);
		Activity map = com.selnerix.dialog.MapActivity.mapActivity;
		if (map != null && map != MainActivity.mainActivity && !map.isFinishing())
			toggleFullscreen(map, fullscreen);
	}

	@SuppressWarnings("deprecation")
	private static void toggleFullscreen(Activity a, boolean fullscreen) {
		if (a == null)
			return;
		Window w = a.getWindow();
		if (w == null)
			return;
		View decor = w.getDecorView();
		if (fullscreen) {
			w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	/** Closes the system "Recents" screen by bringing the main activity to the front. */
	public static void toggleRecents() {
		Activity a = MainActivity.mainActivity;
		if (a == null)
			return;
		try {
			Intent i = new Intent(a, a.getClass());
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
			a.startActivity(i);
		} catch (Exception e) {
			handleException(e);
		}
	}

	public static void hideKeyboard(View v) {
		if (v == null)
			return;
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@SuppressWarnings("deprecation")
	public static float pixelsToSp(Context c, float px) {
		if (c == null)
			return px;
		return px / c.getResources().getDisplayMetrics().scaledDensity;
	}

	/** The UI language is written right-to-left. */
	public static boolean isRTL() {
		return TextUtils.getLayoutDirectionFromLocale(getCurrentLocale()) == View.LAYOUT_DIRECTION_RTL;
	}

	/** Asks whether to quit; on yes the main activity is finished. */
	public static void closeWithQuestion() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				try {
					final Activity a = MainActivity.mainActivity;
					AlertDialog d = new AlertDialog.Builder(a)
							.setMessage(getStr(R.string.tools_reallyquit, "Really quit?"))
							.setPositiveButton(getStr(R.string.yes, "Yes"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										a.finish();
									} catch (Exception e) {
										handleException(e);
									}
								}
							})
							.setNegativeButton(getStr(R.string.no, "No"), null)
							.create();
					d.show();
					setDefaultDialogStyle(d);
				} catch (Exception e) {
					handleException(e);
				}
			}
		});
	}

	// =====================================================================================
	// System, device, network, navigation
	// =====================================================================================

	/** Thread.sleep without InterruptedException (the interrupt flag is restored). */
	public static void threadSleep(int ms) {
		try {
			Thread.sleep(Math.max(0, ms));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static ConnectivityManager getConnectivity() {
		Context c = MainActivity.mainActivity;
		if (c == null)
			return null;
		return (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * An active, connected network exists. Also notes whether airplane mode is on
	 * (da.airPlaneModeActive, read by the system-health alerts and the connection icon).
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable() {
		try {
			MainData da = MainActivity.da;
			if (da != null && MainActivity.mainActivity != null)
				da.airPlaneModeActive = android.provider.Settings.Global.getInt(MainActivity.mainActivity.getContentResolver(),
						android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
			ConnectivityManager cm = getConnectivity();
			if (cm == null)
				return false;
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		} catch (Exception e) {
			handleException(e);
			return false;
		}
	}

	/**
	 * The internet is reachable: the active network is validated by the system (no network call,
	 * so it is safe on the UI thread). Below Android 6, which does not validate: it is connected.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isOnline() {
		try {
			ConnectivityManager cm = getConnectivity();
			if (cm == null)
				return false;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				NetworkInfo info = cm.getActiveNetworkInfo();
				return info != null && info.isConnected();
			}
			Network n = cm.getActiveNetwork();
			if (n == null)
				return false;
			NetworkCapabilities caps = cm.getNetworkCapabilities(n);
			return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
					&& caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		} catch (Exception e) {
			handleException(e);
			return false;
		}
	}

	/** The last measured connect times by "host:port" (-1: not reachable), and the hosts being measured. */
	private static final ConcurrentHashMap<String, Integer> pingResults = new ConcurrentHashMap<>();
	private static final Set<String> pingsRunning = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * The last measured TCP connect time to host:port in ms (at least 1), or -1 while none is known
	 * or the host was not reachable within 2 s. It answers at once: a new measurement starts in the
	 * background when none is running for host:port, and a later call sees its result.
	 */
	public static int pingIPResult(String host, final int port) {
		if (isEmpty(host) || port <= 0 || port > 65535)
			return -1;
		// The checks of fixed public addresses go to the host the global setting names, if any.
		MainData da = MainActivity.da;
		if (da != null && da.mainSettings != null && !isEmpty(da.mainSettings.gprof.checkHost)
				&& !host.equals(da.mainSettings.prof.ip))
			host = da.mainSettings.gprof.checkHost;
		final String h = host, key = host + ":" + port;
		if (pingsRunning.add(key)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					long start = System.currentTimeMillis();
					int res = -1;
					try (Socket s = new Socket()) {
						s.connect(new InetSocketAddress(h, port), 2000);
						res = (int) Math.max(1, System.currentTimeMillis() - start);
					} catch (Exception e) {
						// not reachable
					}
					pingResults.put(key, res);
					pingsRunning.remove(key);
				}
			}).start();
		}
		Integer last = pingResults.get(key);
		return last == null ? -1 : last;
	}

	/** Web page for the browser connection test. */
	public static String getConnectionCheckUrl() {
		return "https://www.google.com/";
	}

	/** Certificate errors are only ignored in debug mode. */
	public static boolean ignoreSSLIssues() {
		MainData da = MainActivity.da;
		return da != null && da.debugMode;
	}

	/** The UI locale (the profile language set into the configuration), else the default. */
	@SuppressWarnings("deprecation")
	public static Locale getCurrentLocale() {
		try {
			Activity a = MainActivity.mainActivity;
			if (a != null) {
				Locale l = a.getResources().getConfiguration().locale;
				if (l != null)
					return l;
			}
		} catch (Exception ignored) {
		}
		return Locale.getDefault();
	}

	/** Language code of the UI locale, e.g. "de". */
	public static String getLocaleString() {
		return getCurrentLocale().getLanguage();
	}

	public static String getFlavorName() {
		return BuildConfig.FLAVOR;
	}

	/** Google Play build: updates come from the store. */
	public static boolean isPlayVersion() {
		return "play".equalsIgnoreCase(BuildConfig.FLAVOR) || BuildConfig.APPLICATION_ID.endsWith(".play");
	}

	/** Trade-fair/demo build (flavour "bauma"). */
	public static boolean isBaumaVersion() {
		return "bauma".equalsIgnoreCase(BuildConfig.FLAVOR);
	}

	private static String buildString(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ROOT);
	}

	/** Runs on a TomTom/Webfleet navigation device (manufacturer or brand TomTom/Webfleet). */
	public static boolean isTomTom() {
		String man = buildString(Build.MANUFACTURER);
		String brand = buildString(Build.BRAND);
		return man.contains("tomtom") || brand.contains("tomtom") || man.contains("webfleet") || brand.contains("webfleet");
	}

	/** TomTom device that has Google Play and takes navigation intents (e.g. Bridge with GMS). */
	public static boolean isTomTomPlay() {
		if (!isTomTom())
			return false;
		Context c = MainActivity.mainActivity;
		if (c == null)
			return false;
		try {
			c.getPackageManager().getPackageInfo("com.android.vending", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Webfleet PRO 8375 device. */
	public static boolean isWebFleet8375() {
		return isTomTom() && buildString(Build.MODEL).contains("8375");
	}

	/** Navigation goes through the TomTom NavApp. */
	public static boolean useTomTomNavi() {
		if (!isTomTom())
			return false;
		MainData da = MainActivity.da;
		return da != null && da.tomtom != null && da.tomtom.isAvailable(true);
	}

	private static Boolean newInstallation = null;

	/**
	 * This process is the first run after installation (or after the app data was cleared): a
	 * marker file in the internal files dir did not exist yet at the first call. The answer is
	 * kept for the whole process.
	 */
	public static synchronized boolean isNewInstallation() {
		if (newInstallation != null)
			return newInstallation;
		Context c = MainActivity.mainActivity;
		if (c == null)
			return true;
		try {
			File marker = new File(c.getFilesDir(), "installed.marker");
			newInstallation = !marker.exists();
			if (newInstallation && !marker.createNewFile())
				Log.w(TAG, "could not create " + marker);
		} catch (Exception e) {
			handleException(e);
			newInstallation = Boolean.TRUE;
		}
		return newInstallation;
	}

	public static String getApplicationName() {
		Context c = MainActivity.mainActivity;
		if (c == null)
			return "";
		try {
			ApplicationInfo ai = c.getApplicationInfo();
			return c.getPackageManager().getApplicationLabel(ai).toString();
		} catch (Exception e) {
			return getStr(R.string.app_name, "");
		}
	}

	/** Phone number of the SIM, or "" when unknown or not permitted. */
	@SuppressWarnings({"MissingPermission", "deprecation"})
	public static String getMobileNumber() {
		try {
			Context c = MainActivity.mainActivity;
			if (c == null)
				return "";
			TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null)
				return "";
			String n = tm.getLine1Number();
			return n == null ? "" : n;
		} catch (Exception e) {
			return "";
		}
	}

	/** Linux uid of Google Maps, -1 if not installed. */
	public static int getGoogleMapsUid() {
		try {
			Context c = MainActivity.mainActivity;
			if (c == null)
				return -1;
			return c.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0).uid;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Names of bonded Bluetooth devices that are IOIO boxes; empty without BT or permission. */
	@SuppressWarnings({"MissingPermission", "deprecation"})
	public static ArrayList<String> isAIOIOpaired() {
		ArrayList<String> res = new ArrayList<>();
		try {
			BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
			if (ad == null || !ad.isEnabled())
				return res;
			for (BluetoothDevice d : ad.getBondedDevices()) {
				String n = d.getName();
				if (n != null && n.toUpperCase(Locale.ROOT).contains("IOIO"))
					res.add(n);
			}
		} catch (Exception e) {
			// no permission or no adapter: no paired box known
		}
		return res;
	}

	private static final String[] TEAMVIEWER_PACKAGES = {"com.teamviewer.quicksupport.market", "com.teamviewer.host.market", "com.teamviewer.quicksupport"};

	private static String getTeamviewerPackage() {
		Context c = MainActivity.mainActivity;
		if (c == null)
			return null;
		PackageManager pm = c.getPackageManager();
		for (String p : TEAMVIEWER_PACKAGES) {
			if (pm.getLaunchIntentForPackage(p) != null)
				return p;
		}
		return null;
	}

	public static boolean isTeamviewerInstalled() {
		try {
			return getTeamviewerPackage() != null;
		} catch (Exception e) {
			return false;
		}
	}

	public static void openTeamviewer() {
		String p = getTeamviewerPackage();
		if (p != null)
			openApp(p);
	}

	/** Starts the launch intent of the package. */
	public static void openApp(String packageName) {
		try {
			Context c = MainActivity.mainActivity;
			if (c == null || packageName == null)
				return;
			Intent i = c.getPackageManager().getLaunchIntentForPackage(packageName);
			if (i == null) {
				showToast(getStr(R.string.notavailable, "Not available") + ": " + packageName, Toast.LENGTH_LONG);
				return;
			}
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(i);
		} catch (Exception e) {
			handleException(e);
		}
	}

	private static void startView(Uri uri, String mime) {
		try {
			Context c = MainActivity.mainActivity;
			if (c == null)
				return;
			Intent i = new Intent(Intent.ACTION_VIEW);
			if (mime != null)
				i.setDataAndType(uri, mime);
			else
				i.setData(uri);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(i);
		} catch (ActivityNotFoundException e) {
			showToast(getStr(R.string.notavailable, "Not available"), Toast.LENGTH_LONG);
		} catch (Exception e) {
			handleException(e);
		}
	}

	public static void openExternMedia(String url) {
		if (isEmpty(url))
			return;
		startView(Uri.parse(url), null);
	}

	public static void openExternPdf(String url) {
		if (isEmpty(url))
			return;
		startView(Uri.parse(url), "application/pdf");
	}

	/** This app is the default HOME launcher. */
	public static boolean isMyLauncherDefault() {
		try {
			Context c = MainActivity.mainActivity;
			if (c == null)
				return false;
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			ResolveInfo ri = c.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
			return ri != null && ri.activityInfo != null && c.getPackageName().equals(ri.activityInfo.packageName);
		} catch (Exception e) {
			handleException(e);
			return false;
		}
	}

	/** Clears this app's preferred-activity (default launcher) setting. */
	@SuppressWarnings("deprecation")
	public static void resetPreferedLauncher(Activity a) {
		try {
			if (a == null)
				return;
			a.getPackageManager().clearPackagePreferredActivities(a.getPackageName());
		} catch (Exception e) {
			handleException(e);
		}
	}

	/** Demo builds: the current position becomes a fixed demo position. */
	public static void setMockLocation() {
		MainData da = MainActivity.da;
		if (da == null)
			return;
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(47.450694);
		l.setLongitude(9.831655);
		l.setAccuracy(5f);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		da.actLocation = l;
	}

	/** A fix with accuracy of at most 50 m and not older than 2 minutes. */
	public static boolean isGoodLocation(Location l) {
		if (l == null || !l.hasAccuracy())
			return false;
		if (l.getAccuracy() > 50f)
			return false;
		long age = System.currentTimeMillis() - l.getTime();
		return age < 2 * 60 * 1000L;
	}

	/** Great-circle distance in metres (haversine). */
	public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
		double earthRadius = 6371000.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return earthRadius * c;
	}

	public static void openGoogleMaps() {
		Context c = MainActivity.mainActivity;
		if (c != null && c.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps") != null)
			openApp("com.google.android.apps.maps");
		else
			startView(Uri.parse("https://www.google.com/maps"), null);
	}

	/** Google Maps navigation to dest. */
	public static void openGoogleMaps(LatLon dest) {
		if (dest == null || !dest.isValid()) {
			openGoogleMaps();
			return;
		}
		startView(Uri.parse("google.navigation:q=" + dest.toStringLatLon()), null);
	}

	/** Google Maps route from start to dest. */
	public static void openGoogleMaps(LatLon start, LatLon dest) {
		if (start == null || !start.isValid()) {
			openGoogleMaps(dest);
			return;
		}
		if (dest == null || !dest.isValid()) {
			openGoogleMaps();
			return;
		}
		startView(Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" + start.toStringLatLon()
				+ "&destination=" + dest.toStringLatLon() + "&travelmode=driving"), null);
	}

	/** Generic geo: intent for any map app. */
	public static void openGeoLocation(LatLon dest) {
		if (dest == null)
			return;
		String ll = dest.toStringLatLon();
		startView(Uri.parse("geo:" + ll + "?q=" + ll), null);
	}

	/** d rounded to the nearest full minute; null gives MyDate(0). */
	public static MyDate roundDateMinute(Date d) {
		if (d == null)
			return new MyDate(0L);
		long t = d.getTime();
		long r = Math.floorDiv(t + 30000L, 60000L) * 60000L;
		return new MyDate(r);
	}

	// =====================================================================================
	// MyDate, MyTimeSpan
	// =====================================================================================

	/**
	 * A java.util.Date with C#-like helpers. The add methods return new objects. The text form of
	 * toString()/Parse is "dd.MM.yyyy HH:mm:ss" in local time, without locale. MyDate(0) is the
	 * "no date" value: its getYear() is 1 (like DateTime.MinValue), other dates give the full
	 * calendar year.
	 */
	public static class MyDate extends Date {
		private static final long serialVersionUID = 1L;
		/** Text format of toString() and Parse. */
		public static final String FORMAT = "dd.MM.yyyy HH:mm:ss";
		/** Text format of toStringCF(). */
		public static final String FORMAT_CF = "yyyy-MM-dd HH:mm:ss";

		public MyDate() {
			super();
		}

		public MyDate(long ms) {
			super(ms);
		}

		/** Full year, month 1-12, local time. */
		public MyDate(int year, int month, int day, int hour, int minute, int second) {
			super(0L);
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(year, month - 1, day, hour, minute, second);
			setTime(c.getTimeInMillis());
		}

		public static MyDate now() {
			return new MyDate();
		}

		/** Today 00:00:00.000 local time. */
		public static MyDate today() {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			return new MyDate(c.getTimeInMillis());
		}

		/**
		 * Reads FORMAT (what toString() writes); also FORMAT with milliseconds, FORMAT_CF, ISO
		 * "yyyy-MM-dd'T'HH:mm:ss", "dd.MM.yyyy/HH:mm:ss" and epoch milliseconds. Throws
		 * IllegalArgumentException for anything else.
		 */
		public static MyDate Parse(String s) {
			if (s == null)
				throw new IllegalArgumentException("date is null");
			String t = s.trim();
			String[] formats = {FORMAT, "dd.MM.yyyy HH:mm:ss.SSS", FORMAT_CF, "yyyy-MM-dd HH:mm:ss.SSS",
					"yyyy-MM-dd'T'HH:mm:ss", "dd.MM.yyyy/HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy"};
			for (String f : formats) {
				SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.ROOT);
				sdf.setLenient(false);
				ParsePosition pp = new ParsePosition(0);
				Date d = sdf.parse(t, pp);
				if (d != null && pp.getIndex() == t.length())
					return new MyDate(d.getTime());
			}
			if (t.matches("-?\\d+"))
				return new MyDate(Long.parseLong(t));
			throw new IllegalArgumentException("unknown date format: " + s);
		}

		public MyDate addMilliseconds(long ms) {
			return new MyDate(getTime() + ms);
		}

		public MyDate addSeconds(double s) {
			return new MyDate(getTime() + Math.round(s * 1000.0));
		}

		public MyDate addMinutes(double m) {
			return new MyDate(getTime() + Math.round(m * 60000.0));
		}

		public MyDate addHours(double h) {
			return new MyDate(getTime() + Math.round(h * 3600000.0));
		}

		/** Calendar days (keeps the local time over daylight-saving changes). */
		public MyDate addDays(double d) {
			long whole = (long) d;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(getTime());
			c.add(Calendar.DAY_OF_MONTH, (int) whole);
			return new MyDate(c.getTimeInMillis() + Math.round((d - whole) * 86400000.0));
		}

		public MyDate add(MyTimeSpan ts) {
			return new MyDate(getTime() + (ts == null ? 0 : ts.getTotalMs()));
		}

		public boolean afterNow() {
			return getTime() > System.currentTimeMillis();
		}

		public boolean beforeNow() {
			return getTime() < System.currentTimeMillis();
		}

		/** Same local calendar day. */
		public boolean isSameDay(Date other) {
			if (other == null)
				return false;
			Calendar a = Calendar.getInstance();
			a.setTimeInMillis(getTime());
			Calendar b = Calendar.getInstance();
			b.setTimeInMillis(other.getTime());
			return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
		}

		/** Span from this date to now. */
		public MyTimeSpan getTimeSpan() {
			return new MyTimeSpan(this, new Date());
		}

		/** Full calendar year; 1 for the "no date" MyDate(0). */
		@Override
		@SuppressWarnings("deprecation")
		public int getYear() {
			if (getTime() == 0L)
				return 1;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(getTime());
			return c.get(Calendar.YEAR);
		}

		/** Formatted with the UI locale in local time. */
		public String toString(String pattern) {
			return toString(pattern, false);
		}

		/** Formatted with the UI locale; in UTC when utc is true, else in local time. */
		public String toString(String pattern, boolean utc) {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern, getCurrentLocale());
			if (utc)
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			return sdf.format(this);
		}

		/** Culture-free full date-time "yyyy-MM-dd HH:mm:ss". */
		public String toStringCF() {
			return new SimpleDateFormat(FORMAT_CF, Locale.ROOT).format(this);
		}

		/** "dd.MM.yyyy HH:mm:ss" (local time, no locale); read back by Parse. */
		@Override
		public String toString() {
			return new SimpleDateFormat(FORMAT, Locale.ROOT).format(this);
		}
	}

	/** A time span in milliseconds (may be negative). */
	public static class MyTimeSpan implements Serializable {
		private static final long serialVersionUID = 1L;
		private final long ms;

		public MyTimeSpan() {
			this(0L);
		}

		public MyTimeSpan(long ms) {
			this.ms = ms;
		}

		/** to - from. */
		public MyTimeSpan(Date from, Date to) {
			this((to == null ? 0 : to.getTime()) - (from == null ? 0 : from.getTime()));
		}

		public static MyTimeSpan FromMilliseconds(long ms) {
			return new MyTimeSpan(ms);
		}

		public static MyTimeSpan FromSeconds(double s) {
			return new MyTimeSpan(Math.round(s * 1000.0));
		}

		public static MyTimeSpan FromMinutes(double m) {
			return new MyTimeSpan(Math.round(m * 60000.0));
		}

		public long getTotalMs() {
			return ms;
		}

		public double getTotalSeconds() {
			return ms / 1000.0;
		}

		public double getTotalHours() {
			return ms / 3600000.0;
		}

		/** "HH:mm:ss", with "d." in front for a day or more and "-" for negative spans. */
		@Override
		public String toString() {
			long a = Math.abs(ms) / 1000;
			long d = a / 86400;
			String s = String.format(Locale.ROOT, "%02d:%02d:%02d", (a / 3600) % 24, (a / 60) % 60, a % 60);
			if (d > 0)
				s = d + "." + s;
			return (ms < 0 ? "-" : "") + s;
		}
	}

	// =====================================================================================
	// Positions
	// =====================================================================================

	/** A WGS84 position (floats); longitude is X, latitude is Y. */
	public static class LatLon implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		protected float longX;
		protected float latY;

		/** An invalid (0,0) position. */
		public LatLon() {
		}

		public LatLon(float longX, float latY) {
			this.longX = longX;
			this.latY = latY;
		}

		/** From a Location; null gives an invalid position. */
		public LatLon(Location l) {
			setFromLocation(l);
		}

		public LatLon(LatLng l) {
			if (l != null) {
				longX = (float) l.longitude;
				latY = (float) l.latitude;
			}
		}

		public LatLon(LatLon l) {
			if (l != null) {
				longX = l.longX;
				latY = l.latY;
			}
		}

		public float getLatY() {
			return latY;
		}

		public float getLongX() {
			return longX;
		}

		/** Within ±90/±180, not NaN and not (0,0). */
		public boolean isValid() {
			if (Float.isNaN(latY) || Float.isNaN(longX))
				return false;
			if (Math.abs(latY) > 90f || Math.abs(longX) > 180f)
				return false;
			return !(latY == 0f && longX == 0f);
		}

		public void setFromLocation(Location l) {
			if (l == null) {
				longX = 0f;
				latY = 0f;
			} else {
				longX = (float) l.getLongitude();
				latY = (float) l.getLatitude();
			}
		}

		/** Distance in metres. */
		public double distanceTo(LatLon o) {
			if (o == null)
				return Double.MAX_VALUE;
			return distFrom(latY, longX, o.latY, o.longX);
		}

		public LatLng toLatLng() {
			return new LatLng(latY, longX);
		}

		/** lon + sep + lat, '.' decimals. */
		public String toStringLonLat(String sep) {
			return toString((double) longX) + sep + toString((double) latY);
		}

		/** "lat,lon", '.' decimals. */
		public String toStringLatLon() {
			return toString((double) latY) + "," + toString((double) longX);
		}

		private static String toString(double v) {
			return formatDoubleDec(v, 6);
		}

		/** Sygic remote API position: integer degrees × 100000, x = lon, y = lat. */
		public com.sygic.sdk.remoteapi.model.Position toSygicPosition() {
			return new com.sygic.sdk.remoteapi.model.Position((int) Math.round(longX * 100000.0), (int) Math.round(latY * 100000.0));
		}

		@Override
		public LatLon clone() {
			try {
				return (LatLon) super.clone();
			} catch (CloneNotSupportedException e) {
				return new LatLon(this);
			}
		}
	}

	/** A navigation target. */
	public static class LatLonTarget extends LatLon {
		private static final long serialVersionUID = 1L;

		public LatLonTarget() {
		}

		public LatLonTarget(float longX, float latY) {
			super(longX, latY);
		}

		public LatLonTarget(Location l) {
			super(l);
		}

		/** Distance from the current position (da.actLocation) to this target in metres; 0 when unknown. */
		public double getDistance() {
			MainData da = MainActivity.da;
			if (da == null || da.actLocation == null || !isValid())
				return 0;
			LatLon cur = new LatLon(da.actLocation);
			if (!cur.isValid())
				return 0;
			return cur.distanceTo(this);
		}

		@Override
		public LatLonTarget clone() {
			return (LatLonTarget) super.clone();
		}
	}

	// =====================================================================================
	// ServerTask
	// =====================================================================================

	/**
	 * One task (order position) of the server. {@code new ServerTask()} is a blank but safe
	 * object: strings "", numbers 0, {@code proddate = MyDate(0)}, an invalid target.
	 * <p>
	 * Times: {@code proddate} is the planned drive start; {@code tdrive}, {@code twait},
	 * {@code ttask} are minutes of driving, waiting on site and working.
	 * <p>
	 * W/C data ({@code wcjson}, a JSON object, all keys optional):
	 * <ul>
	 * <li>{@code enabled} (boolean, default true) – the W/C table is shown;</li>
	 * <li>{@code watermax} – max. water that may be added on site, litres for the whole load;</li>
	 * <li>{@code waterspec} – specified (planned) site water, litres for the whole load;</li>
	 * <li>{@code wcmax}, {@code wcset} – max. and specified w/c ratio;</li>
	 * <li>{@code cement} – cement kg per m³; {@code water} – water litres per m³ already in the mix
	 * (the current w/c is (water·qty + site water) / (cement·qty));</li>
	 * <li>{@code cons} – consistency at delivery, {@code consperl} – its increase per litre added
	 * water per m³ (both in cm, shown with the factor of {@code constype});</li>
	 * <li>{@code constype} – id or name of a {@code Constant.ConsistenceType} (default cm);</li>
	 * <li>{@code txttbl} – rows {txt, water, target} of the consistency table (DialogTruckInfo).</li>
	 * </ul>
	 * Site water passed to the w/c methods is the estimated water of the current run; the water
	 * already booked ({@code da.water.getCalcConc()}) is added.
	 */
	public static class ServerTask implements Serializable {
		private static final long serialVersionUID = 1L;

		public long orderno;
		public int taskno, tasktype, postype, state, vstate, index, important, plantno, dumpbinCount;
		public boolean locked, booked;
		public Boolean forceShowAccept;
		/** Minutes. */
		public double tdrive, twait, ttask;
		/** Arrival and leave radius in metres. */
		public double diaarrive, dialeav;
		public double pumpQ;
		/** Product quantity and extra quantity in m³. */
		public double productqty, extraqty;
		/** Epoch ms of extrainfo. */
		public long extradate;
		public String extrainfo = "", tpostcode = "", tcity = "", tstreet = "", ordelno = "", ordelname = "",
				ordelPostcodeCityStreet = "", orcustno = "", orcustname = "", productno = "", productdesc = "",
				productqtystring = "", productno2 = "", productdesc2 = "", productqtystring2 = "", remark = "",
				plantdesc = "", batchform = "", assetGroup = "", wcInfo = "", wcjson = "";
		/** Target name, activity text and the captions of the work / work-end buttons. */
		public String tdesc = "", activity = "", butWork = "", butWorkEnd = "";
		public String[] dumpBinIds = new String[0];
		/** The raw fields of the server line. */
		public String[] orgdata = new String[0];
		public MyDate proddate = new MyDate(0L);
		public LatLonTarget tgps = new LatLonTarget();
		public Constant.ETicketType eTicketType = Constant.ETicketType.getTypeValue(0);
		/** Names of the Constant.HideDisplayField values the server hides. */
		public ArrayList<String> hiddenFields = new ArrayList<>();

		/**
		 * Reads one task line of the server protocol. {@code data} is the part after the command
		 * word: comma-separated fields in this order (index: name – encoding). "B64" fields are
		 * UTF-8 text in Base64; dates are in {@link MyDate#FORMAT} ("dd.MM.yyyy HH:mm:ss", local
		 * time); numbers are plain with '.' as decimal separator; booleans are 1/0 (or
		 * true/false). Missing trailing fields and unreadable values keep the blank defaults.
		 * <pre>
		 *  0 orderno            long
		 *  1 taskno             int
		 *  2 tasktype           int (Constant.DitaskType.state)
		 *  3 postype            int (Constant.DitaskPostype.v)
		 *  4 state              int (Constant.DiTaskState.v)
		 *  5 vstate             int (vehicle long state of the task)
		 *  6 index              int (position in the list, 1 = current)
		 *  7 important          int (0 none, 1 info, 2+ important)
		 *  8 locked             bool
		 *  9 booked             bool
		 * 10 forceShowAccept    bool, empty = not set
		 * 11 proddate           date (planned drive start)
		 * 12 tdrive             double, minutes
		 * 13 twait              double, minutes
		 * 14 ttask              double, minutes
		 * 15 tdesc              B64 target name
		 * 16 tpostcode          B64
		 * 17 tcity              B64
		 * 18 tstreet            B64
		 * 19 target latitude    double, degrees
		 * 20 target longitude   double, degrees
		 * 21 diaarrive          double, arrival radius m
		 * 22 dialeav            double, leave radius m
		 * 23 ordelno            B64 project (delivery) number
		 * 24 ordelname          B64 project name
		 * 25 ordelPostcodeCityStreet B64
		 * 26 orcustno           B64 customer number
		 * 27 orcustname         B64 customer name
		 * 28 productno          B64
		 * 29 productdesc        B64
		 * 30 productqtystring   B64 quantity as shown, e.g. "8.00 m³"
		 * 31 productqty         double, m³
		 * 32 extraqty           double, m³
		 * 33 productno2         B64
		 * 34 productdesc2       B64
		 * 35 productqtystring2  B64
		 * 36 remark             B64
		 * 37 plantno            int
		 * 38 plantdesc          B64
		 * 39 pumpQ              double
		 * 40 activity           B64 activity text
		 * 41 butWork            B64 caption of the work button
		 * 42 butWorkEnd         B64 caption of the work-end button
		 * 43 extrainfo          B64
		 * 44 extradate          date of extrainfo, empty = none
		 * 45 batchform          B64 id of the batch form
		 * 46 assetGroup         B64
		 * 47 dumpbinCount       int
		 * 48 dumpBinIds         B64 of the ids joined with ';'
		 * 49 eTicketType        int (Constant.ETicketType)
		 * 50 wcInfo             B64 info text
		 * 51 wcjson             B64 JSON (see the class comment)
		 * 52 hidden fields      names of Constant.HideDisplayField joined with ';'
		 * </pre>
		 */
		public static ServerTask parse(String data) {
			ServerTask t = new ServerTask();
			if (data == null)
				return t;
			String[] f = data.split(",", -1);
			t.orgdata = f;
			t.orderno = tryLongParse(fld(f, 0), 0);
			t.taskno = tryIntParse(fld(f, 1), 0);
			t.tasktype = tryIntParse(fld(f, 2), 0);
			t.postype = tryIntParse(fld(f, 3), 0);
			t.state = tryIntParse(fld(f, 4), 0);
			t.vstate = tryIntParse(fld(f, 5), 0);
			t.index = tryIntParse(fld(f, 6), 0);
			t.important = tryIntParse(fld(f, 7), 0);
			t.locked = tryBooleanParse(fld(f, 8));
			t.booked = tryBooleanParse(fld(f, 9));
			t.forceShowAccept = tryBooleanParse((Object) fld(f, 10), null);
			t.proddate = parseDate(fld(f, 11));
			t.tdrive = tryDoubleParse(fld(f, 12), 0);
			t.twait = tryDoubleParse(fld(f, 13), 0);
			t.ttask = tryDoubleParse(fld(f, 14), 0);
			t.tdesc = decodeB64b(fld(f, 15));
			t.tpostcode = decodeB64b(fld(f, 16));
			t.tcity = decodeB64b(fld(f, 17));
			t.tstreet = decodeB64b(fld(f, 18));
			t.tgps = new LatLonTarget((float) tryDoubleParse(fld(f, 20), 0), (float) tryDoubleParse(fld(f, 19), 0));
			t.diaarrive = tryDoubleParse(fld(f, 21), 0);
			t.dialeav = tryDoubleParse(fld(f, 22), 0);
			t.ordelno = decodeB64b(fld(f, 23));
			t.ordelname = decodeB64b(fld(f, 24));
			t.ordelPostcodeCityStreet = decodeB64b(fld(f, 25));
			t.orcustno = decodeB64b(fld(f, 26));
			t.orcustname = decodeB64b(fld(f, 27));
			t.productno = decodeB64b(fld(f, 28));
			t.productdesc = decodeB64b(fld(f, 29));
			t.productqtystring = decodeB64b(fld(f, 30));
			t.productqty = tryDoubleParse(fld(f, 31), 0);
			t.extraqty = tryDoubleParse(fld(f, 32), 0);
			t.productno2 = decodeB64b(fld(f, 33));
			t.productdesc2 = decodeB64b(fld(f, 34));
			t.productqtystring2 = decodeB64b(fld(f, 35));
			t.remark = decodeB64b(fld(f, 36));
			t.plantno = tryIntParse(fld(f, 37), 0);
			t.plantdesc = decodeB64b(fld(f, 38));
			t.pumpQ = tryDoubleParse(fld(f, 39), 0);
			t.activity = decodeB64b(fld(f, 40));
			t.butWork = decodeB64b(fld(f, 41));
			t.butWorkEnd = decodeB64b(fld(f, 42));
			t.extrainfo = decodeB64b(fld(f, 43));
			t.extradate = parseDate(fld(f, 44)).getTime();
			t.batchform = decodeB64b(fld(f, 45));
			t.assetGroup = decodeB64b(fld(f, 46));
			t.dumpbinCount = tryIntParse(fld(f, 47), 0);
			String ids = decodeB64b(fld(f, 48));
			t.dumpBinIds = ids.length() == 0 ? new String[0] : ids.split(";", -1);
			t.eTicketType = Constant.ETicketType.getTypeValue(tryIntParse(fld(f, 49), 0));
			t.wcInfo = decodeB64b(fld(f, 50));
			t.wcjson = decodeB64b(fld(f, 51));
			t.hiddenFields = new ArrayList<>();
			for (String h : fld(f, 52).split(";")) {
				if (h.trim().length() > 0)
					t.hiddenFields.add(h.trim());
			}
			return t;
		}

		private static String fld(String[] f, int i) {
			return i < f.length && f[i] != null ? f[i].trim() : "";
		}

		private static MyDate parseDate(String s) {
			if (isEmpty(s))
				return new MyDate(0L);
			try {
				return MyDate.Parse(s);
			} catch (Exception e) {
				return new MyDate(0L);
			}
		}

		/** A copy for display; the caller may change it. */
		public ServerTask getViewTask() {
			ServerTask c = new ServerTask();
			for (java.lang.reflect.Field fd : ServerTask.class.getDeclaredFields()) {
				int mod = fd.getModifiers();
				if (java.lang.reflect.Modifier.isStatic(mod))
					continue;
				try {
					fd.set(c, fd.get(this));
				} catch (IllegalAccessException e) {
					handleException(e);
				}
			}
			c.proddate = proddate == null ? new MyDate(0L) : new MyDate(proddate.getTime());
			c.tgps = tgps == null ? new LatLonTarget() : tgps.clone();
			c.dumpBinIds = dumpBinIds == null ? new String[0] : dumpBinIds.clone();
			c.orgdata = orgdata == null ? new String[0] : orgdata.clone();
			c.hiddenFields = hiddenFields == null ? new ArrayList<String>() : new ArrayList<>(hiddenFields);
			return c;
		}

		/** "orderno_taskno": the task within its order. */
		public String getTaskID() {
			return orderno + "_" + taskno;
		}

		/** "orderno_taskno_tasktype_postype": one position of the task list. */
		public String getUniqueID() {
			return orderno + "_" + taskno + "_" + tasktype + "_" + postype;
		}

		public String getOrderID() {
			return String.valueOf(orderno);
		}

		/** Short target description: the target name, else plant or project name. */
		public String getTDesc() {
			if (!isValueEmpty(tdesc))
				return tdesc;
			if (toPlant() && !isValueEmpty(plantdesc))
				return plantdesc;
			if (!isValueEmpty(ordelname))
				return ordelname;
			return "";
		}

		/** Target with address: "name, street, postcode city". */
		public String getTargetDesc() {
			StringBuilder sb = new StringBuilder(getTDesc());
			String city = (tpostcode + " " + tcity).trim();
			for (String p : new String[]{tstreet, city}) {
				if (!isValueEmpty(p)) {
					if (sb.length() > 0)
						sb.append(", ");
					sb.append(p.trim());
				}
			}
			return sb.toString();
		}

		/** The server's activity text, else the kind of task. */
		public String getActivityDesc() {
			if (!isValueEmpty(activity))
				return activity;
			if (isLoadTask())
				return getStr(R.string.tools_task_load, "Load");
			if (isDischargeTask())
				return getStr(R.string.tools_task_disc, "Discharge");
			if (tasktype == Constant.DitaskType.ttReturn.state)
				return getStr(R.string.tools_task_return, "Return");
			return "";
		}

		/** Captions of the work and the work-end button. */
		public String[] getButtonText() {
			String w = isValueEmpty(butWork) ? getStr(R.string.work, "Work") : butWork;
			String we = isValueEmpty(butWorkEnd) ? getStr(R.string.work, "Work") + " " + getStr(R.string.workend, "end") : butWorkEnd;
			return new String[]{w, we};
		}

		private MyDate base() {
			return proddate == null ? new MyDate(0L) : proddate;
		}

		public MyDate getDriveStart() {
			return new MyDate(base().getTime());
		}

		public MyDate getArriveTime() {
			return base().addMinutes(tdrive);
		}

		public MyDate getWorkStartTime() {
			return base().addMinutes(tdrive + twait);
		}

		public MyDate getWorkEndTime() {
			return base().addMinutes(tdrive + twait + ttask);
		}

		/** Arrival radius in metres (default 200 m when the server gives none). */
		public double getArrivalRadius() {
			return diaarrive > 0.0000001 ? diaarrive : 200.0;
		}

		public double getProductQty() {
			return productqty;
		}

		/** Product plus extra quantity. */
		public double getTotalProductQty() {
			return productqty + Math.max(0, extraqty);
		}

		public double getExtraQty() {
			return extraqty;
		}

		private transient JSONObject wcCache;
		private transient String wcCacheSrc;

		private JSONObject wc() {
			if (isValueEmpty(wcjson))
				return new JSONObject();
			if (wcCache != null && wcjson.equals(wcCacheSrc))
				return wcCache;
			try {
				wcCache = new JSONObject(wcjson);
			} catch (Exception e) {
				wcCache = new JSONObject();
			}
			wcCacheSrc = wcjson;
			return wcCache;
		}

		private double wcd(String key) {
			return wc().optDouble(key, 0);
		}

		/** Booked site water plus the given estimated water. */
		private double siteWater(double water) {
			double booked = 0;
			try {
				MainData da = MainActivity.da;
				if (da != null && da.water != null)
					booked = da.water.getCalcConc();
			} catch (Exception e) {
				handleException(e);
			}
			return booked + water;
		}

		public double getWaterMax() {
			return wcd("watermax");
		}

		public double getWaterSpec() {
			return wcd("waterspec");
		}

		public double getWcMax() {
			return wcd("wcmax");
		}

		public double getWcSet() {
			return wcd("wcset");
		}

		/** Current w/c ratio with the given estimated water; 0 without cement or quantity. */
		public double getCurWC(double water) {
			double cement = wcd("cement");
			double qty = productqty;
			if (cement <= 0 || qty <= 0)
				return 0;
			return (wcd("water") * qty + siteWater(water)) / (cement * qty);
		}

		/** Expected consistency (cm) with the given estimated water; 0 without data. */
		public double getCons(double water) {
			double cons = wcd("cons");
			if (cons <= 0 || productqty <= 0)
				return cons > 0 ? cons : 0;
			return cons + wcd("consperl") * siteWater(water) / productqty;
		}

		/** Text of the "txttbl" row that belongs to the current site water; "" without table. */
		public String getConsText() {
			try {
				JSONArray arr = wc().optJSONArray("txttbl");
				if (arr == null || arr.length() == 0)
					return "";
				double w = siteWater(0);
				try {
					MainData da = MainActivity.da;
					if (da != null && da.water != null)
						w = da.water.getCalcConcInclEstimated();
				} catch (Exception e) {
					handleException(e);
				}
				int ind = 0;
				for (int i = 0; i < arr.length(); i++) {
					if (w > arr.getJSONObject(i).optDouble("water", 0))
						ind = i + 1;
				}
				if (ind >= arr.length())
					return "-";
				return arr.getJSONObject(ind).optString("txt", "");
			} catch (Exception e) {
				handleException(e);
				return "";
			}
		}

		public Constant.ConsistenceType getConsistenceType() {
			Object o = wc().opt("constype");
			if (o instanceof Number)
				return Constant.ConsistenceType.getTypeValue(((Number) o).intValue());
			if (o != null) {
				for (Constant.ConsistenceType c : Constant.ConsistenceType.values()) {
					if (c.name().equalsIgnoreCase(o.toString().trim()))
						return c;
				}
			}
			return Constant.ConsistenceType.getDefault();
		}

		/** Max. site water per m³ of product. */
		public double getRemainWaterMaxPerM3() {
			return productqty > 0 ? getWaterMax() / productqty : 0;
		}

		/** Specified site water per m³ of product. */
		public double getRemainWaterSpecPerM3() {
			return productqty > 0 ? getWaterSpec() / productqty : 0;
		}

		public boolean hasWcJson() {
			return !isValueEmpty(wcjson) && wc().length() > 0;
		}

		public boolean isWcJsonEnabled() {
			return hasWcJson() && wc().optBoolean("enabled", true);
		}

		public boolean hideDisplayField(Constant.HideDisplayField f) {
			if (f == null || hiddenFields == null)
				return false;
			for (String h : hiddenFields) {
				if (h.equalsIgnoreCase(f.name()))
					return true;
			}
			return false;
		}

		/** The site water (booked plus water) is above the W/C maximum. */
		public boolean isOverMaxWater(double water) {
			double max = getWaterMax();
			return hasWcJson() && max > 0 && siteWater(water) > max;
		}

		public boolean isDischargeTask() {
			return tasktype == Constant.DitaskType.ttDisc.state;
		}

		public boolean isLoadTask() {
			return tasktype == Constant.DitaskType.ttLoad.state;
		}

		/** No order and no task number. */
		public boolean isEmptyTask() {
			return orderno == 0 && taskno == 0;
		}

		/** A pump-mixer task: discharge task with a pump quantity. */
		public boolean isPumi() {
			return isDischargeTask() && pumpQ > 0;
		}

		public boolean toPlant() {
			return postype == Constant.DitaskPostype.ptPlant.v;
		}

		public boolean toProject() {
			return postype == Constant.DitaskPostype.ptProject.v;
		}
	}

	// =====================================================================================
	// Value holders
	// =====================================================================================

	/** A value with a "changed" flag: set when a different value (or the first one) is stored. */
	public static class ObjectValue {
		protected Object value = null;
		private boolean hasValue = false;
		private boolean changed = false;

		public synchronized void setValue(Object o) {
			if (!hasValue || (value == null ? o != null : !value.equals(o)))
				changed = true;
			value = o;
			hasValue = true;
		}

		/** The changed flag; reset clears it. */
		public synchronized boolean hasChanged(boolean reset) {
			boolean c = changed;
			if (reset)
				changed = false;
			return c;
		}

		public synchronized boolean hasValue() {
			return hasValue;
		}

		@Override
		public synchronized String toString() {
			return value == null ? "" : value.toString();
		}
	}

	public static class MyIntValue extends ObjectValue {
		public synchronized Integer getValue() {
			if (value instanceof Number)
				return ((Number) value).intValue();
			if (value instanceof Boolean)
				return ((Boolean) value) ? 1 : 0;
			return value == null ? null : tryIntParse(value.toString());
		}
	}

	public static class MyFloatValue extends ObjectValue {
	}

	public static class MyBooleanValue extends ObjectValue {
	}

	// =====================================================================================
	// Version
	// =====================================================================================

	/** major.minor.build; unreadable parts are 0. */
	public static class Version implements Cloneable {
		public int major, minor, build;

		public Version() {
		}

		public Version(int major, int minor) {
			this.major = major;
			this.minor = minor;
		}

		public Version(int major, int minor, int build) {
			this(major, minor);
			this.build = build;
		}

		/**
		 * Reads "major.minor[.build]" (e.g. "1.2", "V2.13.4"); leading letters are skipped. A
		 * string without a dot uses the IOIO digit scheme ("IOIO0500" -> 5.0): the last two digits
		 * are the minor version, the digits before them the major version (with five or more
		 * digits the last two are the build). Unreadable parts are 0.
		 */
		public Version(String s) {
			parse(s);
		}

		private void parse(String s) {
			major = minor = build = 0;
			if (s == null)
				return;
			String t = s.trim().replaceAll("^[^0-9]*", "");
			if (t.contains(".")) {
				String[] p = t.split("[.]");
				if (p.length > 0) major = leadingNumber(p[0]);
				if (p.length > 1) minor = leadingNumber(p[1]);
				if (p.length > 2) build = leadingNumber(p[2]);
				return;
			}
			String digits = "";
			for (int i = 0; i < t.length() && Character.isDigit(t.charAt(i)); i++)
				digits += t.charAt(i);
			int n = digits.length();
			if (n == 0)
				return;
			if (n <= 2) {
				major = tryIntParse(digits, 0);
			} else if (n <= 4) {
				major = tryIntParse(digits.substring(0, n - 2), 0);
				minor = tryIntParse(digits.substring(n - 2), 0);
			} else {
				major = tryIntParse(digits.substring(0, n - 4), 0);
				minor = tryIntParse(digits.substring(n - 4, n - 2), 0);
				build = tryIntParse(digits.substring(n - 2), 0);
			}
		}

		/** The first run of digits in s, 0 without. */
		private static int leadingNumber(String s) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (Character.isDigit(c))
					sb.append(c);
				else if (sb.length() > 0)
					break;
			}
			return sb.length() == 0 ? 0 : tryIntParse(sb.toString(), 0);
		}

		/**
		 * Reads the hardware field of the IO-box info string (e.g. "SPRK0020" -> 0.20, "HW1.2"
		 * -> 1.2) with the rules of Version(String).
		 */
		public void fromHardwareIOBox(String s) {
			parse(s);
		}

		public boolean isHigherOrEqual(int major, int minor) {
			return isHigherOrEqual(major, minor, 0);
		}

		public boolean isHigherOrEqual(int major, int minor, int build) {
			if (this.major != major)
				return this.major > major;
			if (this.minor != minor)
				return this.minor > minor;
			return this.build >= build;
		}

		@Override
		public Version clone() {
			return new Version(major, minor, build);
		}

		@Override
		public String toString() {
			return major + "." + minor + "." + build;
		}
	}

	// =====================================================================================
	// Measuring helpers
	// =====================================================================================

	/** Sum of values over a sliding time window, scaled to a rate. */
	public static class AvarageCalc {
		private final int windowMs;
		private final LinkedList<long[]> times = new LinkedList<>();
		private final LinkedList<Double> values = new LinkedList<>();
		private Double lastAbs = null;

		public AvarageCalc(int windowMs) {
			this.windowMs = Math.max(1, windowMs);
		}

		private void cleanup(long now) {
			while (!times.isEmpty() && times.getFirst()[0] < now - windowMs) {
				times.removeFirst();
				values.removeFirst();
			}
		}

		public synchronized void addValue(double v) {
			long now = System.currentTimeMillis();
			times.add(new long[]{now});
			values.add(v);
			cleanup(now);
		}

		/** Feeds an absolute, cumulative counter: the difference to the last counter is added. */
		public synchronized void addValueAbs(double total) {
			if (lastAbs != null && total >= lastAbs)
				addValue(total - lastAbs);
			else
				addValue(0);
			lastAbs = total;
		}

		/** Sum of the values in the window per perMs milliseconds. */
		public synchronized double getAvarage(int perMs) {
			long now = System.currentTimeMillis();
			cleanup(now);
			double sum = 0;
			for (double d : values)
				sum += d;
			return sum * perMs / windowMs;
		}

		/** Rate per minute. */
		public double getAvarage_min() {
			return getAvarage(60000);
		}
	}

	/** One row of a StatusElementList. */
	public static class StatusElement {
		public final String caption;
		public final String value;

		public StatusElement(String caption, String value) {
			this.caption = caption == null ? "" : caption;
			this.value = value == null ? "" : value;
		}
	}

	/** Ordered (caption, value) rows for fillTable. */
	public static class StatusElementList {
		private final ArrayList<StatusElement> elements = new ArrayList<>();

		public void add(String caption, String value) {
			elements.add(new StatusElement(caption, value));
		}

		public void add(String caption, Object value) {
			elements.add(new StatusElement(caption, Tools.toString(value)));
		}

		public List<StatusElement> getElements() {
			return Collections.unmodifiableList(elements);
		}
	}

	/** Thread-safe growable byte FIFO. */
	public static class MyByteBuffer {
		private byte[] data = new byte[256];
		private int pointer = 0;

		public void addData(byte[] b) {
			if (b != null)
				addData(b, 0, b.length);
		}

		public synchronized void addData(byte[] b, int offset, int len) {
			if (b == null || len <= 0)
				return;
			len = Math.min(len, b.length - offset);
			if (len <= 0)
				return;
			if (pointer + len > data.length)
				data = Arrays.copyOf(data, Math.max(data.length * 2, pointer + len));
			System.arraycopy(b, offset, data, pointer, len);
			pointer += len;
		}

		/** Copy of the content; the buffer stays unchanged. */
		public byte[] getData() {
			return getData(false);
		}

		/** Copy of the content, cleared when remove. */
		public synchronized byte[] getData(boolean remove) {
			return getData(remove, Integer.MAX_VALUE);
		}

		/** At most maxLen bytes from the front; they are removed when remove. */
		public synchronized byte[] getData(boolean remove, int maxLen) {
			int n = Math.max(0, Math.min(pointer, maxLen));
			byte[] res = Arrays.copyOf(data, n);
			if (remove && n > 0) {
				System.arraycopy(data, n, data, 0, pointer - n);
				pointer -= n;
			}
			return res;
		}

		/** Number of bytes held. */
		public synchronized int getPointer() {
			return pointer;
		}

		public synchronized void clean() {
			pointer = 0;
		}
	}

	public enum SerialState {
		/** The channel is not used for the server. */
		inactive,
		/** Data received from the device is collected locally only (no server session). */
		receiveLocal,
		/** A server session tunnels this channel: received data is forwarded to the server. */
		remote
	}

	/** Buffer and mode of one serial channel that can be tunnelled to the server. */
	public static class SerialManager {
		private int baud = 9600;
		private SerialState state = SerialState.inactive;
		private final MyByteBuffer inData = new MyByteBuffer();
		private static final int MAX_LOCAL = 100000;

		public synchronized int getBaud() {
			return baud;
		}

		public synchronized void setBaud(int baud) {
			this.baud = baud;
		}

		/** A server session uses this channel. */
		public synchronized boolean isActive() {
			return state == SerialState.remote;
		}

		public synchronized void activateReceiver(SerialState s) {
			state = s == null ? SerialState.inactive : s;
		}

		/** Data read from the device; kept while a receiver is active (at most 100000 bytes locally). */
		public void addInData(byte[] b) {
			if (b == null || b.length == 0)
				return;
			synchronized (this) {
				if (state == SerialState.inactive)
					return;
				if (state == SerialState.receiveLocal && inData.getPointer() + b.length > MAX_LOCAL)
					inData.getData(true, inData.getPointer() + b.length - MAX_LOCAL);
			}
			inData.addData(b);
		}

		/** At most maxLen received bytes; removed when remove. Never null. */
		public byte[] getInData(boolean remove, int maxLen) {
			return inData.getData(remove, maxLen);
		}

		/** Pending input must be forwarded to the server. */
		public synchronized boolean sendInData() {
			return state == SerialState.remote && inData.getPointer() > 0;
		}
	}

	/** Configured/connected state of one external device. */
	public static class ConnDevice {
		public interface StateSource {
			boolean configured();

			boolean connected();
		}

		private final StateSource src;

		public ConnDevice(StateSource src) {
			this.src = src;
		}

		public boolean IsConnected() {
			try {
				return src.connected();
			} catch (Exception e) {
				return false;
			}
		}

		public boolean IsConfigured() {
			try {
				return src.configured();
			} catch (Exception e) {
				return false;
			}
		}
	}

	/** The external devices (IO box, probe); their state is read from MainData and the settings. */
	public static class ConnDevices {
		public final ConnDevice iobox = new ConnDevice(new ConnDevice.StateSource() {
			@Override
			public boolean configured() {
				MainData da = MainActivity.da;
				return da != null && da.mainSettings != null && da.mainSettings.gprof != null && da.mainSettings.gprof.bltioBox;
			}

			@Override
			public boolean connected() {
				MainData da = MainActivity.da;
				return da != null && da.ioOutData != null && da.ioOutData.ioioState == ioio.lib.api.IOIO.State.CONNECTED;
			}
		});
		public final ConnDevice probe = new ConnDevice(new ConnDevice.StateSource() {
			@Override
			public boolean configured() {
				MainData da = MainActivity.da;
				return da != null && da.mainSettings != null && da.mainSettings.gprof != null
						&& da.mainSettings.gprof.probe != null && !isValueEmpty(da.mainSettings.gprof.probe.bltname);
			}

			@Override
			public boolean connected() {
				MainData da = MainActivity.da;
				return da != null && da.probeInter != null && da.probeInter.isProbeAvailable();
			}
		});

		/** No device is configured. */
		public boolean noConfigured() {
			return !iobox.IsConfigured() && !probe.IsConfigured();
		}

		/** Every configured device is connected. */
		public boolean allConnected() {
			return (!iobox.IsConfigured() || iobox.IsConnected()) && (!probe.IsConfigured() || probe.IsConnected());
		}
	}

	/** Detects a second click within an interval (default 1 s). */
	public static class DoubleClickAvoider {
		private long last = 0;

		public boolean isDouble() {
			return isDouble(1.0);
		}

		/** True when the previous call was less than seconds ago; every call is recorded. */
		public synchronized boolean isDouble(double seconds) {
			long now = System.currentTimeMillis();
			boolean d = last != 0 && now - last < seconds * 1000.0;
			last = now;
			return d;
		}
	}

	/** Statistics of intervals (min/avg/max) in ms. */
	public static class Diff {
		private long count = 0, sum = 0, min = Long.MAX_VALUE, max = Long.MIN_VALUE, last = 0;

		public synchronized void addCounter(long intervalMs) {
			count++;
			sum += intervalMs;
			min = Math.min(min, intervalMs);
			max = Math.max(max, intervalMs);
			last = intervalMs;
		}

		@Override
		public synchronized String toString() {
			if (count == 0)
				return "-";
			return "n=" + count + " min=" + min + " avg=" + (sum / count) + " max=" + max + " last=" + last + " ms";
		}
	}

	/** Compares elapsed ms reported by the IO box with the phone clock. */
	public static class TimeDiff {
		private long boxMs = 0;
		private long phoneStart = -1;
		private long phoneMs = 0;

		public synchronized void addCounter(int ms) {
			long now = System.currentTimeMillis();
			if (phoneStart < 0) {
				// the first report only starts the phone clock
				phoneStart = now;
				return;
			}
			boxMs += ms;
			phoneMs = now - phoneStart;
		}

		/** Relative deviation (box - phone) / phone; 0 before two reports. */
		public synchronized double getPercent() {
			if (phoneMs <= 0)
				return 0;
			return (boxMs - phoneMs) / (double) phoneMs;
		}

		@Override
		public synchronized String toString() {
			return "box=" + boxMs + "ms phone=" + phoneMs + "ms dev=" + formatDoubleDec(getPercent() * 100.0, 3) + "%";
		}
	}

	/** Statistics of location accuracies. */
	public static class LocationAccLogger {
		private static final float[] LIMITS = {5, 10, 20, 50, 100, 500};
		private final long[] buckets = new long[LIMITS.length + 1];
		private long count = 0;
		private double sum = 0;
		private float min = Float.MAX_VALUE, max = 0, last = 0;

		public synchronized void addAcc(float acc) {
			count++;
			sum += acc;
			min = Math.min(min, acc);
			max = Math.max(max, acc);
			last = acc;
			int i = 0;
			while (i < LIMITS.length && acc > LIMITS[i])
				i++;
			buckets[i]++;
		}

		/** "n=.. last=.. min=.. avg=.. max=.. [<=5m:a <=10m:b ... >500m:g]". */
		public synchronized String getLongString() {
			if (count == 0)
				return "-";
			StringBuilder sb = new StringBuilder();
			sb.append("n=").append(count).append(" last=").append(formatDoubleDec(last, 0))
					.append(" min=").append(formatDoubleDec(min, 0))
					.append(" avg=").append(formatDoubleDec(sum / count, 1))
					.append(" max=").append(formatDoubleDec(max, 0)).append(" [");
			for (int i = 0; i < buckets.length; i++) {
				if (i > 0)
					sb.append(' ');
				sb.append(i < LIMITS.length ? "<=" + (int) LIMITS[i] + "m:" : ">" + (int) LIMITS[LIMITS.length - 1] + "m:").append(buckets[i]);
			}
			return sb.append(']').toString();
		}
	}

	public static class PhoneNumber {
		public String name = "";
		public String number = "";

		public PhoneNumber(String name, String number) {
			this.name = name == null ? "" : name;
			this.number = number == null ? "" : number;
		}
	}

	/** The phone book sent by the server. */
	public static class PhoneBook {
		private final ArrayList<PhoneNumber> list = new ArrayList<>();

		public synchronized void add(String name, String number) {
			list.add(new PhoneNumber(name, number));
		}

		/** The entries sorted by name (case-insensitive). */
		public synchronized PhoneNumber[] getSortedPhoneList() {
			PhoneNumber[] res = list.toArray(new PhoneNumber[0]);
			Arrays.sort(res, (a, b) -> a.name.compareToIgnoreCase(b.name));
			return res;
		}
	}

	/** A predefined special status of the server. */
	public static class PredefinedSpecialStatus {
		public String Text = "";
		public int Ind;
		public boolean NeedVal;
	}

	/**
	 * Collects the consistency (mixer) pressure while the drum turns and reports it to the server
	 * once a minute as a debug event "EVENT PRESSURE n=..,min=..,avg=..,max=.." (bar).
	 */
	public static class PressureSender {
		private static final long INTERVAL_MS = 60000L;
		private int count = 0;
		private double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		private long lastSent = System.currentTimeMillis();
		private String lastText = "";

		/** Takes one pressure sample per IO update with drum movement. */
		public synchronized void handleMasterData(MasterData d) {
			if (d == null)
				return;
			MainData da = MainActivity.da;
			if (da == null)
				return;
			if (d.drumMix == 0 && d.drumDisch == 0)
				return;
			double bar = da.getConsistency1Bar();
			if (bar < 0 || Double.isNaN(bar))
				return;
			count++;
			sum += bar;
			min = Math.min(min, bar);
			max = Math.max(max, bar);
		}

		/** Sends the collected samples when the interval is over. */
		public void checkEvent() {
			String text = null;
			synchronized (this) {
				long now = System.currentTimeMillis();
				if (now - lastSent < INTERVAL_MS)
					return;
				lastSent = now;
				if (count > 0) {
					text = "EVENT PRESSURE n=" + count + ",min=" + formatDoubleDec(min, 2) + ",avg="
							+ formatDoubleDec(sum / count, 2) + ",max=" + formatDoubleDec(max, 2);
					lastText = MyDate.now().toString() + " " + text;
				}
				resetValues();
			}
			MainData da = MainActivity.da;
			if (text != null && da != null && da.sMessages != null)
				da.sMessages.sendDebug(text);
		}

		private void resetValues() {
			count = 0;
			sum = 0;
			min = Double.MAX_VALUE;
			max = -Double.MAX_VALUE;
		}

		public synchronized void reset() {
			resetValues();
			lastSent = System.currentTimeMillis();
		}

		@Override
		public synchronized String toString() {
			return "samples=" + count + (count > 0 ? " avg=" + formatDoubleDec(sum / count, 2) + "bar" : "") + " last: " + lastText;
		}
	}

	/**
	 * Keeps the content above the soft keyboard in fullscreen windows (where adjustResize does not
	 * work): the content view gets a bottom padding of the keyboard height.
	 */
	public static class KeyboardUtil {
		private final View decorView;
		private final View contentView;
		private final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
					Rect r = new Rect();
					decorView.getWindowVisibleDisplayFrame(r);
					int height = decorView.getContext().getResources().getDisplayMetrics().heightPixels;
					int diff = height - r.bottom;
					if (diff > height / 8) {
						if (contentView.getPaddingBottom() != diff)
							contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), diff);
					} else if (contentView.getPaddingBottom() != 0) {
						contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), 0);
					}
				} catch (Exception e) {
					handleException(e);
				}
			}
		};

		public KeyboardUtil(Window w, View contentView) {
			this.decorView = w.getDecorView();
			this.contentView = contentView;
			decorView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		}

		public static void hideKeyboard(Activity a) {
			if (a == null)
				return;
			View v = a.getCurrentFocus();
			if (v == null)
				v = a.getWindow().getDecorView();
			Tools.hideKeyboard(v);
		}
	}
}
