package com.selnerix.statusandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.selnerix.ioio.PinMapping;
import com.selnerix.threading.UpdateThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The app's settings: the global ("truck") settings, 10 connection/driver profiles, the settings
 * password dialog and the runtime state kept over a restart.
 *
 * Storage: everything lives in the SharedPreferences that MainData.baseInit hands to Settings.
 * A profile field is stored under its key for profile 0 and under key+n for profile n, a global
 * field under its key, the active profile under "curProfile". The keys are the names of the
 * preference keys "name:type:param" of preferences_profil.xml and preferences_truck.xml.
 *
 * Import format (QR code, the PROFILE server message, the default file Simma/settings_default.txt):
 * plain text, one "key=value" a line, with the stored keys above (e.g. ip, port, vehno, ip2,
 * settingspassword) and optionally curProfile=n; empty lines and lines starting with '#' are
 * skipped, unknown keys are ignored. Check boxes take true/false, lists the number of the entry,
 * language the short name (en, de; empty = device).
 */
public class SettingsManager {

	public static final String KEY_CURPROFILE = "curProfile";
	public static final String DEFAULT_SETTINGS_FILE = "settings_default.txt";

	/**
	 * Copies every entry of from into to, keeping the value type, and commits.
	 */
	@SuppressWarnings("unchecked")
	public static void CopySharedPreferences(SharedPreferences from, SharedPreferences to) {
		SharedPreferences.Editor ed = to.edit();
		for (Map.Entry<String, ?> e : from.getAll().entrySet()) {
			Object v = e.getValue();
			if (v instanceof String)
				ed.putString(e.getKey(), (String) v);
			else if (v instanceof Integer)
				ed.putInt(e.getKey(), (Integer) v);
			else if (v instanceof Long)
				ed.putLong(e.getKey(), (Long) v);
			else if (v instanceof Float)
				ed.putFloat(e.getKey(), (Float) v);
			else if (v instanceof Boolean)
				ed.putBoolean(e.getKey(), (Boolean) v);
			else if (v instanceof Set)
				ed.putStringSet(e.getKey(), (Set<String>) v);
		}
		ed.commit();
	}

	/**
	 * Key of a pin in the settings. The slide pressure pin is named "bottom" on the preference
	 * screen (MyPreferencesActivity), the pin function itself "slide".
	 */
	static String pinKey(PinMapping.IODiFun f) {
		return f == PinMapping.IODiFun.WaterPressureSlide ? "pinmap_adc_waterpressurebottom" : f.text;
	}

	/**
	 * Reads or writes the fields of one settings object. Each settings class names its fields once,
	 * in io(FieldIO): "x = f.value(key, x)". Reading returns the stored value (converted to the
	 * type of the current one) or the current value when the key is missing; writing stores the
	 * current value and returns it.
	 */
	static class FieldIO {
		private final Map<String, ?> src;
		private final SharedPreferences.Editor ed;
		private final Map<String, Object> dst;
		private final String suffix;

		private FieldIO(Map<String, ?> src, SharedPreferences.Editor ed, Map<String, Object> dst, String suffix) {
			this.src = src;
			this.ed = ed;
			this.dst = dst;
			this.suffix = suffix == null ? "" : suffix;
		}

		static FieldIO reader(Map<String, ?> src, String suffix) {
			return new FieldIO(src, null, null, suffix);
		}

		static FieldIO writer(SharedPreferences.Editor ed, String suffix) {
			return new FieldIO(null, ed, null, suffix);
		}

		static FieldIO collector(Map<String, Object> dst, String suffix) {
			return new FieldIO(null, null, dst, suffix);
		}

		private Object value(String key, Object cur) {
			String k = key + suffix;
			if (src != null) {
				Object raw = src.get(k);
				return raw == null ? cur : convert(raw, cur);
			}
			if (ed != null) {
				if (cur instanceof String)
					ed.putString(k, (String) cur);
				else if (cur instanceof Integer)
					ed.putInt(k, (Integer) cur);
				else if (cur instanceof Long)
					ed.putLong(k, (Long) cur);
				else if (cur instanceof Float)
					ed.putFloat(k, (Float) cur);
				else if (cur instanceof Double)
					ed.putString(k, Tools.toString(cur));		// SharedPreferences has no double
				else if (cur instanceof Boolean)
					ed.putBoolean(k, (Boolean) cur);
			}
			if (dst != null)
				dst.put(k, (cur instanceof Float || cur instanceof Double) ? Tools.toString(cur) : cur);
			return cur;
		}

		/** raw (any stored or typed type) as the type of cur; cur when it cannot be read. */
		private static Object convert(Object raw, Object cur) {
			String s = raw.toString().trim();
			if (cur instanceof String)
				return raw.toString();
			if (cur instanceof Integer)
				return raw instanceof Number ? ((Number) raw).intValue() : (int) Tools.tryLongParse(s, (Integer) cur);
			if (cur instanceof Long)
				return raw instanceof Number ? ((Number) raw).longValue() : Tools.tryLongParse(s, (Long) cur);
			if (cur instanceof Float)
				return raw instanceof Number ? ((Number) raw).floatValue() : (float) Tools.tryDoubleParse(s, (Float) cur);
			if (cur instanceof Double)
				return raw instanceof Number ? ((Number) raw).doubleValue() : Tools.tryDoubleParse(s, (Double) cur);
			if (cur instanceof Boolean)
				return Tools.tryBooleanParse(raw, (Boolean) cur);
			return cur;
		}

		String str(String key, String cur) {
			return (String) value(key, cur == null ? "" : cur);
		}

		int i(String key, int cur) {
			return (Integer) value(key, cur);
		}

		long l(String key, long cur) {
			return (Long) value(key, cur);
		}

		float f(String key, float cur) {
			return (Float) value(key, cur);
		}

		double d(String key, double cur) {
			return (Double) value(key, cur);
		}

		boolean b(String key, boolean cur) {
			return (Boolean) value(key, cur);
		}
	}

	/**
	 * All settings of the app. MainData.mainSettings is the only instance.
	 */
	public static class Settings {
		private final SharedPreferences prefs;
		private final int profileCount;
		private int curProfile = 0;

		/** The active profile. */
		public Profil prof = new Profil(0);
		/** The global ("truck") settings. */
		public GlobalProfil gprof = new GlobalProfil();
		/** Last seen gprof.bltioBox, kept by MainActivity so a change is saved once; not stored. */
		public boolean bltioBoxOld = false;

		public Settings(SharedPreferences prefs, int profileCount) {
			this.prefs = prefs;
			this.profileCount = profileCount;
		}

		static String suffixOf(int profile) {
			return profile > 0 ? "" + profile : "";
		}

		/** Profile number of a preference-key suffix: "" is profile 0. */
		private int profileOfSuffix(String suffix) {
			int nr = Tools.tryIntParse(suffix, 0);
			return nr >= 0 && nr < profileCount ? nr : 0;
		}

		/** Profile nr as stored (a new object). */
		private Profil loadProfil(Map<String, ?> all, int nr) {
			Profil p = new Profil(nr);
			p.io(FieldIO.reader(all, suffixOf(nr)));
			p.active = nr == curProfile;
			return p;
		}

		/** The active profile's object or a stored copy of profile nr. */
		private Profil getProfil(int nr) {
			if (nr == curProfile)
				return prof;
			return loadProfil(prefs.getAll(), nr);
		}

		/**
		 * Reads the active profile, the global settings and the pin map from the prefs. When the
		 * active profile's server data differ from the connection in use, the app reconnects.
		 */
		public void loadSettings() {
			synchronized (this) {
				Map<String, ?> all = prefs.getAll();
				int cur = Tools.tryIntParse(all.get(KEY_CURPROFILE) == null ? null : all.get(KEY_CURPROFILE).toString(), 0);
				curProfile = cur >= 0 && cur < profileCount ? cur : 0;
				boolean delTicketMode = prof.delTicketMode;
				prof = loadProfil(all, curProfile);
				prof.delTicketMode = delTicketMode;
				GlobalProfil g = new GlobalProfil();
				g.io(FieldIO.reader(all, ""));
				gprof = g;
			}
			applyRuntime();
		}

		private void saveLocked() {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt(KEY_CURPROFILE, curProfile);
			prof.io(FieldIO.writer(ed, suffixOf(curProfile)));
			gprof.io(FieldIO.writer(ed, ""));
			ed.commit();
		}

		/**
		 * Writes "curProfile", the active profile and the global settings. A profile language that
		 * differs from the stored one (the language menu) takes effect at once, as in changeProfile.
		 */
		public void saveSettings() {
			Constant.Language stored;
			synchronized (this) {
				stored = loadProfil(prefs.getAll(), curProfile).language;
				saveLocked();
			}
			try {
				if (stored != prof.language && MainActivity.mainActivity != null)
					MainActivity.mainActivity.setLanguage();
			} catch (Exception ex) {
				Tools.handleException(ex);
			}
		}

		/** New settings version (now), save, and tell the server. */
		public void saveSettingsAndMakeVersion() {
			synchronized (this) {
				gprof.setSettVersion();
				saveLocked();
			}
			sendPublicSettings();
		}

		private void sendPublicSettings() {
			try {
				if (MainActivity.da != null && MainActivity.da.sMessages != null)
					MainActivity.da.sMessages.sendPublicSettings();
			} catch (Exception ex) {
				Tools.handleException(ex);
			}
		}

		/**
		 * Called when the vehicle number differs from the connected one: resets what belonged to
		 * the old vehicle (the delivery-ticket mode set by the server and the runtime counters of
		 * MainData) and saves. The connection data are kept.
		 */
		public void resetProfil() {
			synchronized (this) {
				prof.delTicketMode = false;
				saveLocked();
			}
			if (MainActivity.da != null)
				MainActivity.da.vehicleChanged();
		}

		public int getActProfile() {
			return curProfile;
		}

		/**
		 * Makes profile id (0..9) active at once, saves, and reconnects to that profile's server.
		 */
		public void changeProfile(int id) {
			if (id < 0 || id >= profileCount)
				return;
			Constant.Language oldLanguage;
			synchronized (this) {
				oldLanguage = prof.language;
				if (id != curProfile) {
					saveLocked();
					boolean delTicketMode = prof.delTicketMode;
					curProfile = id;
					prof = loadProfil(prefs.getAll(), id);
					prof.delTicketMode = delTicketMode;
				}
				saveLocked();
			}
			reconnect();
			try {
				if (oldLanguage != prof.language && MainActivity.mainActivity != null)
					MainActivity.mainActivity.setLanguage();
			} catch (Exception ex) {
				Tools.handleException(ex);
			}
		}

		/** One caption per profile, index = profile number. */
		public String[] getProfList() {
			String[] res = new String[profileCount];
			Map<String, ?> all = prefs.getAll();
			for (int i = 0; i < profileCount; i++)
				res[i] = (i == curProfile ? prof : loadProfil(all, i)).getText();
			return res;
		}

		/** Vehicle, server and user of profile index. */
		public String getInfoString(int index) {
			Profil p = getProfil(index >= 0 && index < profileCount ? index : curProfile);
			return MainActivity.mainActivity.getString(R.string.set_profileinfo, (p.id + 1) + ". " + p.getText(), p.vehno, p.ip, p.port,
					p.issecure ? MainActivity.mainActivity.getString(R.string.set_tls) : "", p.user);
		}

		/**
		 * The profiles for a picker, in profile order; with onlyUsable only those with complete
		 * connection data, and always the active one, which has active == true.
		 */
		public Profil[] getCurrentProfiles(boolean onlyUsable) {
			java.util.ArrayList<Profil> res = new java.util.ArrayList<Profil>();
			Map<String, ?> all = prefs.getAll();
			for (int i = 0; i < profileCount; i++) {
				Profil p = i == curProfile ? prof : loadProfil(all, i);
				p.active = i == curProfile;
				if (!onlyUsable || p.active || p.isUseable())
					res.add(p);
			}
			return res.toArray(new Profil[res.size()]);
		}

		/**
		 * Every setting by its stored key (globals and all profiles), for the preference screen.
		 */
		public Map<String, Object> getAllFields() {
			Map<String, Object> res = new LinkedHashMap<String, Object>();
			synchronized (this) {
				gprof.io(FieldIO.collector(res, ""));
				Map<String, ?> all = prefs.getAll();
				for (int i = 0; i < profileCount; i++)
					(i == curProfile ? prof : loadProfil(all, i)).io(FieldIO.collector(res, suffixOf(i)));
			}
			return res;
		}

		/** valMap ("name:type:param" -> value) by stored key (name + suffix). */
		private static Map<String, String> shortKeys(HashMap<String, String> valMap, String suffix) {
			Map<String, String> res = new HashMap<String, String>();
			if (valMap == null)
				return res;
			for (Map.Entry<String, String> e : valMap.entrySet()) {
				if (e.getKey() == null || e.getValue() == null)
					continue;
				res.put(e.getKey().split("\\:")[0] + (suffix == null ? "" : suffix), e.getValue());
			}
			return res;
		}

		/**
		 * True when an edited value differs from the setting it shows. The values are read as
		 * the settings read them, so "5" and "5.0" of a number are the same.
		 */
		public boolean hasMapChanges(HashMap<String, String> valMap, String suffix, HashMap<String, String> orgKeyMap) {
			int nr = profileOfSuffix(suffix);
			suffix = suffixOf(nr);
			Map<String, String> vals = shortKeys(valMap, suffix);
			synchronized (this) {
				Map<String, Object> before = new HashMap<String, Object>();
				getProfil(nr).io(FieldIO.collector(before, suffix));
				gprof.io(FieldIO.collector(before, suffix));

				Profil p = new Profil(nr);
				p.io(FieldIO.reader(before, suffix));
				p.io(FieldIO.reader(vals, suffix));
				GlobalProfil g = new GlobalProfil();
				g.io(FieldIO.reader(before, suffix));
				g.io(FieldIO.reader(vals, suffix));
				Map<String, Object> after = new HashMap<String, Object>();
				p.io(FieldIO.collector(after, suffix));
				g.io(FieldIO.collector(after, suffix));
				return !before.equals(after);
			}
		}

		/**
		 * Takes the edited values (valMap, keys "name:type:param") of profile suffix (or of the
		 * global settings) into the settings and saves them. The caller sends the settings.
		 */
		public void loadFromMap(HashMap<String, String> valMap, String suffix, HashMap<String, String> orgKeyMap) {
			int nr = profileOfSuffix(suffix);
			suffix = suffixOf(nr);
			Map<String, String> vals = shortKeys(valMap, suffix);
			synchronized (this) {
				Profil p = getProfil(nr);
				p.io(FieldIO.reader(vals, suffix));
				gprof.io(FieldIO.reader(vals, suffix));
				SharedPreferences.Editor ed = prefs.edit();
				p.io(FieldIO.writer(ed, suffix));
				ed.commit();
				saveLocked();
			}
			applyRuntime();
		}

		/** Settings from a scanned QR code (format: see the class comment). */
		public void readQRCodeSettings(String text) {
			readQRCodeSettings(text, false);
		}

		/**
		 * Settings from a QR code; fromServer: the server's own (PROFILE), which may set the water
		 * type without the water licence.
		 */
		public void readQRCodeSettings(String text, boolean fromServer) {
			boolean ok = importSettings(text, fromServer);
			try {
				if (MainActivity.mainActivity != null)
					Tools.showToast(MainActivity.mainActivity.getString(ok ? R.string.set_qrloaded : R.string.set_qrnosettings), Toast.LENGTH_LONG);
			} catch (Exception ex) {
				Tools.handleException(ex);
			}
		}

		/**
		 * Imports Simma/settings_default.txt (format: see the class comment) once: after the
		 * import the file is renamed to settings_default.txt.loaded. True when settings were read.
		 */
		public boolean readSettingsDefaultFromFile() {
			try {
				File f = Tools.getSimmaFile(DEFAULT_SETTINGS_FILE);
				if (!f.isFile())
					return false;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				FileInputStream fis = new FileInputStream(f);
				try {
					byte[] buf = new byte[4096];
					int n;
					while ((n = fis.read(buf)) > 0)
						bos.write(buf, 0, n);
				} finally {
					fis.close();
				}
				String text = new String(bos.toByteArray(), StandardCharsets.UTF_8);
				boolean ok = importSettings(text, false);
				File done = Tools.getSimmaFile(DEFAULT_SETTINGS_FILE + ".loaded");
				done.delete();
				if (!f.renameTo(done))
					f.delete();
				return ok;
			} catch (Exception ex) {
				Tools.handleException(ex);
				return false;
			}
		}

		/** "key=value" lines by key. */
		static Map<String, String> parseSettingsText(String text) {
			Map<String, String> res = new LinkedHashMap<String, String>();
			if (text == null)
				return res;
			for (String line : text.split("\\r?\\n|\\r")) {
				String l = line.trim();
				int eq = l.indexOf('=');
				if (l.length() == 0 || l.startsWith("#") || eq <= 0)
					continue;
				res.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
			}
			return res;
		}

		/**
		 * Applies "key=value" settings to the global settings and to every profile, makes
		 * curProfile active when given, saves, and reconnects when the active profile's server
		 * data changed. True when the text held settings: at least one known key (a code with
		 * other "a=b" text, e.g. a web address, changes nothing). Without the water licence the
		 * water type is left as it is, unless the settings are the server's (fromServer).
		 */
		public boolean importSettings(String text, boolean fromServer) {
			Map<String, String> vals = parseSettingsText(text);
			if (!fromServer && !MainActivity.da.hasWaterLicence)
				vals.remove("watertype");
			Map<String, Object> known = getAllFields();
			boolean any = false;
			for (String k : vals.keySet())
				any |= known.containsKey(k) || k.equals(KEY_CURPROFILE);
			if (!any)
				return false;
			synchronized (this) {
				Map<String, ?> all = prefs.getAll();
				SharedPreferences.Editor ed = prefs.edit();
				for (int i = 0; i < profileCount; i++) {
					Profil p = i == curProfile ? prof : loadProfil(all, i);
					p.io(FieldIO.reader(vals, suffixOf(i)));
					p.io(FieldIO.writer(ed, suffixOf(i)));
				}
				ed.commit();
				gprof.io(FieldIO.reader(vals, ""));
				if (!vals.containsKey("version"))
					gprof.setSettVersion();
				int cur = Tools.tryIntParse(vals.get(KEY_CURPROFILE), curProfile);
				if (cur != curProfile && cur >= 0 && cur < profileCount) {
					boolean delTicketMode = prof.delTicketMode;
					curProfile = cur;
					prof = loadProfil(prefs.getAll(), cur);
					prof.delTicketMode = delTicketMode;
				}
				saveLocked();
			}
			applyRuntime();
			sendPublicSettings();
			return true;
		}

		/**
		 * Brings the loaded settings into the running app: the pin map of the IO box and, once the
		 * connection has been set up, a reconnect when the active profile's server data changed.
		 */
		private void applyRuntime() {
			MainData da = MainActivity.da;
			if (da == null || da.l == null)
				return;
			PinMapping.IODiMap pins = new PinMapping.IODiMap();
			GlobalProfil g = gprof;
			for (PinMapping.IODiFun f : PinMapping.IODiFun.values()) {
				int pin = g.pins.containsKey(f.text) ? g.pins.get(f.text) : f.def;
				// Only pins of the board count; an unknown number would break the pin lists.
				if (pin < 0 || PinMapping.IODigitalInputs.getValue(pin) == null || !f.CheckActive(g))
					pin = -1;
				pins.setValue(f, pin);
			}
			boolean changed = false;
			Profil p = prof;
			da.l.lock();
			try {
				da.sharedIOInfo.iomap.merge(pins);
				UpdateThread.SocketInData cur = da.sockInConfCur;
				if (cur != null && cur.vehno != null) {
					changed = !p.ip.equals(cur.ip) || cur.port == null || p.port != cur.port || !p.vehno.equals(cur.vehno)
							|| !p.user.equals(cur.user) || !p.password.equals(cur.password) || !Boolean.valueOf(p.issecure).equals(cur.isSecure);
				}
			} finally {
				da.l.unlock();
			}
			if (changed)
				reconnect();
		}

		/** Connects anew with the active profile's data, as DialogWorkaround.doOUTMessageClean does. */
		private void reconnect() {
			try {
				if (MainActivity.mainActivity == null || MainActivity.da == null)
					return;
				UpdateThread.SocketInData sid = new UpdateThread.SocketInData();
				sid.doReconnect = true;
				MainActivity.mainActivity.setSocketConfig(sid, true);
				refreshLoginDialog();
			} catch (Exception ex) {
				Tools.handleException(ex);
			}
		}

		/**
		 * An open login dialog shows the new active profile: DialogLogin.doLogin takes its vehicle
		 * field over into the profile, so a field of before the change would undo it.
		 */
		private void refreshLoginDialog() {
			final MainData da = MainActivity.da;
			if (da.dgLogin == null || !da.dgLogin.isForceGround())
				return;
			MainActivity.mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (da.dgLogin.edVehicle != null) {
							da.dgLogin.edVehicle.setText(prof.vehno);
							da.dgLogin.edVehicle.setEnabled(prof.allowVehicleChange);
						}
						da.dgLogin.refreshProfileList();
					} catch (Exception ex) {
						Tools.handleException(ex);
					}
				}
			});
		}
	}

	/**
	 * One connection/driver profile (0..9).
	 */
	public static class Profil {
		public int id = 0;
		/** Only meaningful in Settings.getCurrentProfiles: the active profile. */
		public boolean active = false;

		public String name = "";
		public String ip = "";
		public int port = 0;
		public boolean issecure = false;
		public String vehno = "";
		public String user = "";
		public String password = "";
		public String driverNo = "";
		public boolean allowVehicleChange = true;
		public boolean viewOnlyMode = false;
		/** Set by the server while connected (DELTICKETMODE); not stored. */
		public boolean delTicketMode = false;
		public boolean googlenavi = false;
		public boolean viaPointNaviEn = false;
		public Constant.Language language = Constant.Language.device;

		public Profil(int id) {
			this.id = id;
		}

		void io(FieldIO f) {
			name = f.str("profilename", name);
			ip = f.str("ip", ip).trim();
			port = f.i("port", port);
			issecure = f.b("issecure", issecure);
			vehno = f.str("vehno", vehno).trim();
			user = f.str("user", user);
			password = f.str("password", password);
			driverNo = f.str("driverno", driverNo);
			allowVehicleChange = f.b("allowvehiclechange", allowVehicleChange);
			viewOnlyMode = f.b("viewonlymode", viewOnlyMode);
			googlenavi = f.b("googlenavi", googlenavi);
			viaPointNaviEn = f.b("viapointnavi", viaPointNaviEn);
			language = languageOf(f.str("language", language.shortname));
		}

		private static Constant.Language languageOf(String shortname) {
			for (Constant.Language l : Constant.Language.values()) {
				if (l.shortname.equalsIgnoreCase(shortname.trim()))
					return l;
			}
			return Constant.Language.device;
		}

		/** Server, port, vehicle, user and password are set. */
		public boolean isUseable() {
			return ip != null && ip.length() >= 4 && port > 0 && !Tools.isEmpty(vehno) && !Tools.isEmpty(user) && !Tools.isEmpty(password);
		}

		/** Caption in profile lists: the name, else vehicle and server. */
		public String getText() {
			if (!Tools.isValueEmpty(name))
				return name;
			if (Tools.isEmpty(vehno) && Tools.isEmpty(ip))
				return MainActivity.mainActivity != null ? MainActivity.mainActivity.getString(R.string.set_emptyprofile) : "-";
			return vehno + " (" + ip + ")";
		}

		@Override
		public String toString() {
			return getText();
		}
	}

	/**
	 * Bluetooth probe settings.
	 */
	public static class ProbeSettings {
		public String bltname = "";
	}

	/**
	 * Water counter settings.
	 */
	public static class WaterSettings {
		public Constant.WatercounterType type = Constant.WatercounterType.nothing;
		public float impuseperliter = 1.0f;
		public boolean manualinputs = false;
		public double offsetwater = 0.0;
		public double waterSplitSpeed = 5.0;
		public double minDrumWater = 0.0;
		public double maxDrumWater = 1000.0;
		public double minCleanWater = 0.0;
		public double maxCleanWater = 1000.0;
		public int mixduraction_s = 60;

		void io(FieldIO f) {
			type = Constant.WatercounterType.getTypeValue(f.i("watertype", type.id));
			impuseperliter = f.f("impulseperliter", impuseperliter);
			manualinputs = f.b("manualwaterinput", manualinputs);
			offsetwater = f.d("wateroffset", offsetwater);
			waterSplitSpeed = f.d("watersplitspeed", waterSplitSpeed);
			minDrumWater = f.d("mindrumwater", minDrumWater);
			maxDrumWater = f.d("maxdrumwater", maxDrumWater);
			minCleanWater = f.d("mincleanwater", minCleanWater);
			maxCleanWater = f.d("maxcleanwater", maxCleanWater);
			mixduraction_s = f.i("mixduraction", mixduraction_s);
		}

		public boolean isEnabled() {
			return type != Constant.WatercounterType.nothing;
		}
	}

	/**
	 * Global ("truck") settings.
	 */
	public static class GlobalProfil {
		/** Settings version, a time in ms. */
		public long version = 0L;
		/** Updater.getCurIntVersion() of the last start; 0 = first run. */
		public int lastAppVersion = 0;
		/** Password of the settings (PasswordDialog); empty = none. */
		public String settingsPassword = "";
		/** Host that the connection checks reach instead of their fixed public addresses; empty = those. */
		public String checkHost = "";
		public boolean fullscreen = false;
		public boolean kioskmode = false;
		public boolean bltioBox = false;
		public boolean canRecOnlyMode = false;
		public boolean remoteDisplayEnabled = false;
		public int autologoff_min = 0;
		public boolean powersavingactive = false;
		public int powersavingtime_s = 300;
		public int tachodownloadversion = 0;

		public Constant.DisType dischargeType = Constant.DisType.getDefault();
		public float impulseperm3 = 0.0f;
		public Constant.TachoType tachotype = Constant.TachoType.getTypeValue(0);
		public Constant.PumpType pumpType = Constant.PumpType.getTypeValue(0);
		public float pumpoffset = 0.0f;
		public float pumpm3perhour = 0.0f;
		public float pumpimpperm3 = 0.0f;

		public String printerName = "";
		public Constant.PrinterType printerType = Constant.PrinterType.getPrinterTyp(0);
		public int printerLeftBorder = 0;
		public int printerRightBorder = Constant.PrinterType.getPrinterTyp(0).width;

		public double adc1KFactor = 1.0;
		public double adc1DOffset = 0.0;
		public Constant.SensorTyp consistency1_sensortype = Constant.SensorTyp.getTypeValue(0);
		public double consistency1_frompressure = 0.0;
		public double consistency1_topressure = 10.0;
		public Constant.SensorTyp consistency2_sensortype = Constant.SensorTyp.getTypeValue(0);

		public Constant.SensorTyp watersensortypeslide = Constant.SensorTyp.getTypeValue(0);
		public double waterfrompressureslide = 0.0;
		public double watertopressureslide = 10.0;
		public double waterpressureslide = 0.5;
		public double waterspeedslide = 30.0;
		public Constant.SensorTyp watersensortypelamellar = Constant.SensorTyp.getTypeValue(0);
		public double waterfrompressurelamellar = 0.0;
		public double watertopressurelamellar = 10.0;
		public double waterpressurelamellar = 0.5;
		public double waterspeedlamellar = 30.0;
		public double watersplitlamellar = 30.0;
		public double watersplitfunnel = 100.0;
		public boolean aicons = false;

		public WaterSettings wat = new WaterSettings();
		public ProbeSettings probe = new ProbeSettings();
		/** Board pin per pin function (PinMapping.IODiFun.text); -1 = none. */
		public HashMap<String, Integer> pins = new HashMap<String, Integer>();

		void io(FieldIO f) {
			version = f.l("version", version);
			lastAppVersion = f.i("lastappversion", lastAppVersion);
			settingsPassword = f.str("settingspassword", settingsPassword);
			checkHost = f.str("checkhost", checkHost);
			fullscreen = f.b("fullscreen", fullscreen);
			kioskmode = f.b("kioskmode", kioskmode);
			bltioBox = f.b("bltiobox", bltioBox);
			canRecOnlyMode = f.b("canreconlymode", canRecOnlyMode);
			remoteDisplayEnabled = f.b("remotedisplayenabled", remoteDisplayEnabled);
			autologoff_min = f.i("autologoff_min", autologoff_min);
			powersavingactive = f.b("powersaveingactive", powersavingactive);
			powersavingtime_s = f.i("powersavingtime_s", powersavingtime_s);
			tachodownloadversion = f.i("tachodownloadversion", tachodownloadversion);

			dischargeType = Constant.DisType.getTypeValue(f.i("distype", dischargeType.id));
			impulseperm3 = f.f("impulseperm3", impulseperm3);
			tachotype = Constant.TachoType.getTypeValue(f.i("tachotype", tachotype.id));
			pumpType = Constant.PumpType.getTypeValue(f.i("pumptype", pumpType.id));
			pumpoffset = f.f("pumpoffset", pumpoffset);
			pumpm3perhour = f.f("pumpm3perhour", pumpm3perhour);
			pumpimpperm3 = f.f("pumpimpperm3", pumpimpperm3);

			printerName = f.str("printer", printerName);
			printerType = Constant.PrinterType.getPrinterTyp(f.i("printertyp", printerType.id));
			int width = getPrinterWidth();
			printerLeftBorder = f.i("leftborder", printerLeftBorder);
			printerRightBorder = printerLeftBorder + f.i("printwidth", width);
			probe.bltname = f.str("probebltname", probe.bltname);

			adc1KFactor = f.d("adc1kfactor", adc1KFactor);
			adc1DOffset = f.d("adc1doffset", adc1DOffset);
			consistency1_sensortype = Constant.SensorTyp.getTypeValue(f.i("consistency1_sensortype", consistency1_sensortype.id));
			consistency1_frompressure = f.d("consistency1_frompressure", consistency1_frompressure);
			consistency1_topressure = f.d("consistency1_topressure", consistency1_topressure);
			consistency2_sensortype = Constant.SensorTyp.getTypeValue(f.i("consistency2_sensortype", consistency2_sensortype.id));

			watersensortypeslide = Constant.SensorTyp.getTypeValue(f.i("watersensortypeslide", watersensortypeslide.id));
			waterfrompressureslide = f.d("waterfrompressureslide", waterfrompressureslide);
			watertopressureslide = f.d("watertopressureslide", watertopressureslide);
			// The preference screen names the slide threshold "bottom".
			waterpressureslide = f.d("waterpressurebottom", waterpressureslide);
			waterspeedslide = f.d("waterspeedslide", waterspeedslide);
			watersensortypelamellar = Constant.SensorTyp.getTypeValue(f.i("watersensortypelamellar", watersensortypelamellar.id));
			waterfrompressurelamellar = f.d("waterfrompressurelamellar", waterfrompressurelamellar);
			watertopressurelamellar = f.d("watertopressurelamellar", watertopressurelamellar);
			waterpressurelamellar = f.d("waterpressurelamellar", waterpressurelamellar);
			waterspeedlamellar = f.d("waterspeedlamellar", waterspeedlamellar);
			watersplitlamellar = f.d("watersplitlamellar", watersplitlamellar);
			watersplitfunnel = f.d("watersplitfunnel", watersplitfunnel);
			aicons = f.b("aicons", aicons);
			wat.io(f);

			for (PinMapping.IODiFun fun : PinMapping.IODiFun.values())
				pins.put(fun.text, f.i(pinKey(fun), pins.containsKey(fun.text) ? pins.get(fun.text) : fun.def));
		}

		/** New settings version: now in ms. */
		public void setSettVersion() {
			version = System.currentTimeMillis();
		}

		/** Printable width in pixels. */
		public int getPrinterWidth() {
			return printerRightBorder - printerLeftBorder;
		}
	}

	/**
	 * Asks for the settings password (GlobalProfil.settingsPassword) and calls the listener when it
	 * is right. Without a stored password there is nothing to ask.
	 */
	public static class PasswordDialog {
		public interface OnCorrectPasswordListener {
			void onHandle();
		}

		private OnCorrectPasswordListener listener = null;

		public void setOnCorrectPasswordListener(OnCorrectPasswordListener l) {
			listener = l;
		}

		private void correct() {
			if (listener != null)
				listener.onHandle();
		}

		/**
		 * alreadyUnlocked: the password was right before (DialogProfiles), no prompt.
		 */
		public void openDialog(boolean alreadyUnlocked) {
			try {
				if (alreadyUnlocked || Tools.isEmpty(MainActivity.da.mainSettings.gprof.settingsPassword)) {
					correct();
					return;
				}
				final EditText et = new EditText(MainActivity.mainActivity);
				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.mainActivity);
				ad.setTitle(R.string.set_enterpassword);
				ad.setView(et);
				ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The stored password at the time of the answer counts.
							if (et.getText().toString().equals(MainActivity.da.mainSettings.gprof.settingsPassword))
								correct();
							else
								Tools.showToast(MainActivity.mainActivity.getString(R.string.set_wrongpassword), Toast.LENGTH_LONG);
						} catch (Exception ex) {
							Tools.handleException(ex);
						}
					}
				});
				ad.setNegativeButton(R.string.cancel, null);
				AlertDialog dialog = ad.create();
				dialog.show();
				Tools.setDefaultDialogStyle(dialog);
			} catch (Exception ex) {
				Tools.handleException(ex);
			}
		}
	}

	/**
	 * Runtime state (water, discharge and pump counters) saved when the app goes to the background
	 * (onPause/onStop) in Simma/progstate.dat and restored once at start-up (MainData.init).
	 */
	public static class ProgrammState {
		private static final String FILENAME = "progstate.dat";
		/** An older snapshot belongs to another job and is not restored. */
		private static final long MAX_AGE_MS = 12L * 60L * 60L * 1000L;

		private static class Snapshot implements Serializable {
			private static final long serialVersionUID = 4216307751930847221L;
			long savedAt;
			WaterManager water;
			int impulsem3;
			int impulseAtProject1;
			int impulseCleanWater;
			int impulseRemainWater;
			int backImpulses;
			int totalDrivenM;
			int totalDrivenMSendended;
			float pumpm3;
			float lastSendpumpm3;
			double lastSentDiscQty;
		}

		public void saveData() {
			MainData da = MainActivity.da;
			if (da == null || da.l == null)
				return;
			da.l.lock();
			try {
				Snapshot s = new Snapshot();
				s.savedAt = System.currentTimeMillis();
				s.water = da.water;
				s.impulsem3 = da.impulsem3;
				s.impulseAtProject1 = da.impulseAtProject1;
				s.impulseCleanWater = da.impulseCleanWater;
				s.impulseRemainWater = da.impulseRemainWater;
				s.backImpulses = da.backImpulses;
				s.totalDrivenM = da.totalDrivenM;
				s.totalDrivenMSendended = da.totalDrivenMSendended;
				s.pumpm3 = da.pumpm3;
				s.lastSendpumpm3 = da.lastSendpumpm3;
				s.lastSentDiscQty = da.lastSentDiscQty;
				// Serialized first, so a failure leaves no broken file behind.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(s);
				oos.close();
				FileOutputStream fos = new FileOutputStream(Tools.getSimmaFile(FILENAME), false);
				try {
					fos.write(bos.toByteArray());
				} finally {
					fos.close();
				}
			} catch (Exception ex) {
				Tools.handleException(ex);
			} finally {
				da.l.unlock();
			}
		}

		/** Restores a recent snapshot into MainActivity.da; the water only while it is still valid. */
		public void loadData() {
			MainData da = MainActivity.da;
			File f = Tools.getSimmaFile(FILENAME);
			if (da == null || da.l == null || !f.isFile())
				return;
			Snapshot s;
			try {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
				try {
					s = (Snapshot) ois.readObject();
				} finally {
					ois.close();
				}
			} catch (Exception ex) {
				Tools.handleException(ex);
				return;
			}
			long age = System.currentTimeMillis() - s.savedAt;
			if (age < 0 || age > MAX_AGE_MS)
				return;
			da.l.lock();
			try {
				if (s.water != null && s.water.isReady())
					da.water = s.water;
				da.impulsem3 = s.impulsem3;
				da.impulseAtProject1 = s.impulseAtProject1;
				da.impulseCleanWater = s.impulseCleanWater;
				da.impulseRemainWater = s.impulseRemainWater;
				da.backImpulses = s.backImpulses;
				da.totalDrivenM = s.totalDrivenM;
				da.totalDrivenMSendended = s.totalDrivenMSendended;
				da.pumpm3 = s.pumpm3;
				da.lastSendpumpm3 = s.lastSendpumpm3;
				da.lastSentDiscQty = s.lastSentDiscQty;
			} finally {
				da.l.unlock();
			}
		}

		public void deleteData() {
			try {
				File f = Tools.getSimmaFile(FILENAME);
				if (f.exists())
					f.delete();
			} catch (Exception ex) {
				Tools.handleException(ex);
			}
		}
	}
}
