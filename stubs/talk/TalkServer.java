/*
 * Stand-in for the app's talk server (sign-in, app store, ads, billing), run by the tests and by the start.
 * A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that keeps accounts, a catalog of
 * script packages it builds itself at start, their icons, ads, the version reply and the web pages, and
 * answers each request with the "key=value;" text that DummyTalk's callers parse. Billing answers unpaid:
 * no card code is ever valid, so balances stay 0 and no paid time is ever bought.
 */
package talk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TalkServer
{
	static final String PRODUCT = "dummysprite_for_android";
	static final long REGISTER_WINDOW_MS = 60 * 1000L;
	static final int REGISTER_LIMIT = 3;
	static final int ADS = 3;

	// name, author, class, version, price per day, trial minutes, date, desc ("%newline%" breaks lines)
	static final String[][] CATALOG = {
		{ "auto_clicker", "alder", "tool", "1002", "0", "0", "2015-01-08", "Taps a point of the screen again and again.%newline%Set the point and the pace before the run." },
		{ "daily_checkin", "birchsoft", "tool", "1000", "0", "0", "2015-01-15", "Opens the apps you name and checks in once a day." },
		{ "screen_keeper", "corvid", "tool", "1001", "0", "0", "2015-01-22", "Keeps the screen awake while a script runs." },
		{ "battery_saver", "dunmore", "tool", "1000", "0", "0", "2015-02-02", "Dims the screen and stops idle scripts when the battery is low." },
		{ "farm_helper", "alder", "game", "1003", "2", "30", "2015-02-10", "Plants, waters and harvests the fields of a farm game.%newline%Paid by the day, with a trial." },
		{ "arena_bot", "corvid", "game", "1001", "5", "60", "2015-02-18", "Fights the arena rounds of a battle game and collects the rewards." },
		{ "quest_runner", "birchsoft", "game", "1000", "0", "0", "2015-02-25", "Follows the daily quests of a role-playing game." },
		{ "fishing_master", "dunmore", "game", "1002", "0", "0", "2015-03-04", "Casts and reels in when the float dips." },
		{ "card_collector", "alder", "game", "1000", "0", "0", "2015-03-11", "Opens the free card packs of a card game every few hours." },
		{ "tap_counter", "corvid", "tool", "1000", "0", "0", "2015-03-18", "Counts the taps of a recording and shows the total." },
		{ "wifi_switcher", "birchsoft", "tool", "1001", "0", "0", "2015-03-25", "Turns the wireless network off at night and on in the morning." },
		{ "alarm_repeater", "dunmore", "tool", "1000", "0", "0", "2015-04-01", "Rings again after the alarm until the screen is touched." },
		{ "photo_sorter", "alder", "tool", "1000", "0", "0", "2015-04-08", "Moves new photos into folders by month." },
		{ "message_reader", "corvid", "tool", "1002", "0", "0", "2015-04-15", "Reads incoming messages aloud.%newline%Stops during a call." },
		{ "gesture_recorder", "birchsoft", "tool", "1000", "0", "0", "2015-04-22", "Records swipes and plays them back at the same speed." },
		{ "dungeon_sweeper", "dunmore", "game", "1001", "0", "0", "2015-04-29", "Walks the dungeon floors and picks up the loot." },
		{ "puzzle_solver", "alder", "game", "1000", "0", "0", "2015-05-06", "Finds the next move of a match-three puzzle." },
		{ "coin_gatherer", "corvid", "game", "1003", "0", "0", "2015-05-13", "Collects the coins of an idle game when they are full." },
		{ "memo_typer", "birchsoft", "tool", "1000", "0", "0", "2015-05-20", "Types a saved text into the focused field." },
		{ "app_launcher", "dunmore", "tool", "1001", "0", "0", "2015-05-27", "Starts a list of apps one after the other." },
		{ "speed_tester", "alder", "tool", "1000", "0", "0", "2015-06-03", "Measures how fast the phone answers taps." },
		{ "night_mode", "corvid", "tool", "1000", "0", "0", "2015-06-10", "Warms the screen colours after sunset." },
	};

	static final Object g_lock = new Object();
	static HttpServer g_server = null;
	static ExecutorService g_executor = null;
	static String g_url = "";
	static String g_version = "1.0.0";
	static final List<String> g_reports = new ArrayList<String>();
	static final Map<String, Account> g_accounts = new LinkedHashMap<String, Account>();
	static final Map<String, String> g_sessions = new HashMap<String, String>();
	static final List<Long> g_registrations = new ArrayList<Long>();
	static final List<Package> g_catalog = new ArrayList<Package>();
	static final SecureRandom g_random = new SecureRandom();

	static class Account
	{
		String m_name;
		String m_password;
		String m_referral;
		String m_inviteCode;
		String m_loginstamp = "";
		int m_balance = 0;
		Map<String, Long> m_paidUntil = new HashMap<String, Long>();
	}

	static class Package
	{
		String m_name;
		String m_author;
		String m_className;
		String m_version;
		String m_desc;
		int m_pricePerDay;
		int m_trialMinutes;
		byte[] m_file;
		byte[] m_image;
		String m_fileMd5;
		String m_imageMd5;
		int m_dcMonth = 0;
		int m_dcTotal = 0;
		String m_month = "";
	}

	/**
	 * Starts the server on a free port of 127.0.0.1 with fresh accounts, catalog and reports, and points
	 * the system property talk.url at it. A second call returns the running server's url.
	 */
	public static String Start()
	{
		synchronized (g_lock)
		{
			if (null != g_server)
				return g_url;

			try
			{
				g_accounts.clear();
				g_sessions.clear();
				g_registrations.clear();
				g_reports.clear();
				BuildCatalog();

				g_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				g_server.createContext("/", TalkServer::Handle);
				g_executor = Executors.newFixedThreadPool(8);
				g_server.setExecutor(g_executor);
				g_server.start();
			}
			catch (IOException e)
			{
				throw new RuntimeException("talk server: " + e);
			}

			g_url = "http://127.0.0.1:" + g_server.getAddress().getPort() + "/";
			System.setProperty("talk.url", g_url);
			return g_url;
		}
	}

	public static void Stop()
	{
		synchronized (g_lock)
		{
			if (null == g_server)
				return;
			g_server.stop(0);
			g_executor.shutdownNow();
			g_server = null;
			g_executor = null;
		}
	}

	/**
	 * The version that GetVersion announces; the default is the app's own, so no update is announced.
	 */
	public static void SetVersion(String version)
	{
		synchronized (g_lock)
		{
			g_version = version;
		}
	}

	/**
	 * The reports received since the server started, as "kind: text" lines.
	 */
	public static List<String> Reports()
	{
		synchronized (g_lock)
		{
			return new ArrayList<String>(g_reports);
		}
	}

	static void Handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String name = exchange.getRequestURI().getPath().substring(1);
			Map<String, String> q = Query(exchange.getRequestURI().getRawQuery());
			byte[] bytes;
			synchronized (g_lock)
			{
				bytes = Answer(name, q);
			}

			if (null == bytes)
				Send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			else if (name.equals("DownloadApp"))
				Send(exchange, 200, "application/octet-stream", bytes);
			else if (name.equals("DownloadImage"))
				Send(exchange, 200, "image/png", bytes);
			else if (name.isEmpty() || name.equals("faq") || name.equals("root") || name.equals("paypal"))
				Send(exchange, 200, "text/html; charset=utf-8", bytes);
			else
				Send(exchange, 200, "text/plain; charset=utf-8", bytes);
		}
		catch (Exception e)
		{
			Send(exchange, 500, "text/plain; charset=utf-8", ("error " + e).getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			exchange.close();
		}
	}

	static void Send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * The reply to one request, or null for "not found". Runs under g_lock.
	 */
	static byte[] Answer(String name, Map<String, String> q)
	{
		switch (name)
		{
		case "DownloadApp":
		{
			Package p = FindByMd5(q.get("md5"), false);
			if (null == p)
				return null;
			CountDownload(p);
			return p.m_file;
		}
		case "DownloadImage":
		{
			Package p = FindByMd5(q.get("md5"), true);
			return null == p ? null : p.m_image;
		}
		case "":
			return Page("Website", "<p>Script packages for the sprite, " + g_catalog.size() + " in the store.</p>"
				+ "<p>Latest release of " + PRODUCT + ": " + Html(g_version) + "</p>");
		case "faq":
			return Page("FAQ", "<h2>Why does the app need root?</h2><p>Scripts tap and read the screen through the privileged runtime.</p>"
				+ "<h2>How do I buy a package?</h2><p>Recharge beans, then buy days of the package from its profile.</p>");
		case "root":
			return Page("Root", "<p>Root the phone with its maker's unlock tool, then grant the app superuser access when asked.</p>");
		case "paypal":
		{
			String app = Param(q, "name");
			return Page("PayPal", "<p>Recharge" + (app.isEmpty() ? "" : " for " + Html(app)) + ": no payment is taken here.</p>");
		}
		default:
			String reply = Talk(name, q);
			return null == reply ? null : reply.getBytes(StandardCharsets.UTF_8);
		}
	}

	static String Talk(String name, Map<String, String> q)
	{
		switch (name)
		{
		case "Register":
			return Register(Param(q, "name"), Param(q, "password"), Param(q, "email"), Param(q, "referral"));
		case "Login":
		{
			Account a = g_accounts.get(Param(q, "name"));
			if (null == a || !a.m_password.equals(Param(q, "password")))
				return "status=invalid username or password;";
			String session = Hex(Random(16));
			g_sessions.put(session, a.m_name);
			a.m_loginstamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
			return "status=success;session=" + session + ";";
		}
		case "Logout":
			g_sessions.remove(Param(q, "session"));
			return "status=success;";
		case "GetAppList":
			return AppList(Param(q, "list"), Int(Param(q, "page"), -1), Int(Param(q, "page_size"), 0));
		case "GetAppDetail":
		{
			Package p = FindByName(Param(q, "name"));
			return null == p ? "status=app not found;" : "status=success;size=" + p.m_file.length + ";";
		}
		case "GetAdList":
			return AdList();
		case "GetVersion":
			if (!Param(q, "product").equals(PRODUCT))
				return "status=product not found;";
			return "version=" + g_version + ";url=" + Hex((g_url + "?product=" + PRODUCT).getBytes(StandardCharsets.UTF_8))
				+ ";desc=Version " + g_version + " of the sprite is out.;";
		case "Report":
			g_reports.add(Param(q, "kind") + ": " + Param(q, "text"));
			return "status=success;";
		case "ChangePassword":
		case "GetUserProfile":
		case "Recharge":
		case "Buy":
		case "GetUserPaidApp":
			Account a = g_accounts.get(g_sessions.get(Param(q, "session")));
			if (null == a)
				return "status=user not login;";
			return UserTalk(a, name, q);
		default:
			return null;
		}
	}

	static String UserTalk(Account a, String name, Map<String, String> q)
	{
		switch (name)
		{
		case "ChangePassword":
		{
			String password = Param(q, "new_password");
			if (!a.m_password.equals(Param(q, "old_password")) || password.isEmpty())
				return "status=invalid username or password;";
			a.m_password = password;
			return "status=success;";
		}
		case "GetUserProfile":
		{
			int invitees = 0;
			boolean invited = false;
			for (Account b : g_accounts.values())
			{
				if (b.m_referral.equals(a.m_inviteCode))
					invitees++;
				if (b.m_inviteCode.equals(a.m_referral))
					invited = true;
			}
			return "status=success;user_name=" + a.m_name + ";loginstamp=" + a.m_loginstamp + ";balance=" + a.m_balance
				+ ";invite_code=" + a.m_inviteCode + ";invite_bonus=" + (invited ? 1 : 0) + ";bonus=" + invitees + ";";
		}
		case "Recharge":
			// Billing stand-in: no card code is ever valid.
			return "status=key invalid;";
		case "Buy":
		{
			int days = Int(Param(q, "days"), 0);
			if (days <= 0)
				return "status=invalid days;";
			Package p = FindByName(Param(q, "name"));
			if (null == p)
				return "status=app not found;";
			if (p.m_pricePerDay <= 0)
				return "status=failure;";
			int cost = p.m_pricePerDay * days;
			if (a.m_balance < cost)
				return "status=lack of balance;";
			a.m_balance -= cost;
			long now = System.currentTimeMillis();
			Long until = a.m_paidUntil.get(p.m_name);
			a.m_paidUntil.put(p.m_name, Math.max(now, null == until ? 0 : until) + days * 24L * 60 * 60 * 1000);
			return "status=success;";
		}
		default: // GetUserPaidApp
		{
			Long until = a.m_paidUntil.get(Param(q, "name"));
			long minutes = null == until ? 0 : Math.max(0, (until - System.currentTimeMillis()) / 60000);
			return "status=success;expire_minutes=" + minutes + ";";
		}
		}
	}

	static String Register(String name, String password, String email, String referral)
	{
		if (name.isEmpty() || password.isEmpty() || name.contains(";") || name.contains("="))
			return "status=invalid username or password;";
		if (!email.contains("@"))
			return "status=invalid email;";

		long now = System.currentTimeMillis();
		g_registrations.removeIf(t -> now - t >= REGISTER_WINDOW_MS);
		if (g_registrations.size() >= REGISTER_LIMIT)
			return "status=frequent registation;";
		if (g_accounts.containsKey(name))
			return "status=user exists;";

		Account a = new Account();
		a.m_name = name;
		a.m_password = password;
		a.m_referral = referral;
		a.m_inviteCode = Hex(Md5(("invite:" + name).getBytes(StandardCharsets.UTF_8))).substring(0, 8).toUpperCase();
		g_accounts.put(name, a);
		g_registrations.add(now);
		return "status=success;";
	}

	static String AppList(String list, int page, int pageSize)
	{
		StringBuilder sb = new StringBuilder("status=success;page=" + page + ";");
		int from = page * pageSize;
		int count = 0;
		if (list.equals("all") && page >= 0 && pageSize > 0 && from < g_catalog.size())
			count = Math.min(pageSize, g_catalog.size() - from);
		sb.append("count=").append(count).append(";");
		for (int i = 0; i < count; i++)
		{
			Package p = g_catalog.get(from + i);
			Month(p);
			sb.append("name_" + i + "=" + p.m_name + ";author_" + i + "=" + p.m_author + ";class_name_" + i + "=" + p.m_className
				+ ";version_" + i + "=" + p.m_version + ";desc_" + i + "=" + p.m_desc + ";price_per_day_" + i + "=" + p.m_pricePerDay
				+ ";trial_minutes_" + i + "=" + p.m_trialMinutes + ";app_file_md5_" + i + "=" + p.m_fileMd5
				+ ";image_file_md5_" + i + "=" + p.m_imageMd5 + ";dc_month_" + i + "=" + p.m_dcMonth
				+ ";dc_total_" + i + "=" + p.m_dcTotal + ";");
		}
		return sb.toString();
	}

	/**
	 * The ads are the most downloaded packages (catalog order among equals).
	 */
	static String AdList()
	{
		List<Package> top = new ArrayList<Package>(g_catalog);
		top.sort((x, y) -> y.m_dcTotal - x.m_dcTotal);
		int count = Math.min(ADS, top.size());
		StringBuilder sb = new StringBuilder("status=success;count=" + count + ";");
		for (int i = 0; i < count; i++)
			sb.append("type_" + i + "=app;value_" + i + "=" + top.get(i).m_name + ";md5_" + i + "=" + top.get(i).m_imageMd5 + ";");
		return sb.toString();
	}

	static void CountDownload(Package p)
	{
		Month(p);
		p.m_dcMonth++;
		p.m_dcTotal++;
	}

	/**
	 * Starts a new monthly count when the month has changed since the last download.
	 */
	static void Month(Package p)
	{
		String month = LocalDate.now().toString().substring(0, 7);
		if (!month.equals(p.m_month))
		{
			p.m_month = month;
			p.m_dcMonth = 0;
		}
	}

	static Package FindByName(String name)
	{
		for (Package p : g_catalog)
			if (p.m_name.equals(name))
				return p;
		return null;
	}

	static Package FindByMd5(String md5, boolean image)
	{
		for (Package p : g_catalog)
			if ((image ? p.m_imageMd5 : p.m_fileMd5).equalsIgnoreCase(null == md5 ? "" : md5))
				return p;
		return null;
	}

	static void BuildCatalog()
	{
		g_catalog.clear();
		for (String[] row : CATALOG)
		{
			Package p = new Package();
			p.m_name = row[0];
			p.m_author = row[1];
			p.m_className = row[2];
			p.m_version = row[3];
			p.m_pricePerDay = Integer.parseInt(row[4]);
			p.m_trialMinutes = Integer.parseInt(row[5]);
			p.m_desc = row[7];
			p.m_image = Icon(p.m_name);
			String info = "name=" + p.m_name + ";desc=" + p.m_desc + ";version=" + p.m_version + ";sdkversion=1;author="
				+ p.m_author + ";date=" + row[6] + ";price_per_day=" + p.m_pricePerDay + ";";
			long time = LocalDate.parse(row[6]).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
			p.m_file = Zip(time, info.getBytes(StandardCharsets.UTF_8), p.m_image);
			p.m_fileMd5 = Hex(Md5(p.m_file));
			p.m_imageMd5 = Hex(Md5(p.m_image));
			g_catalog.add(p);
		}
	}

	static byte[] Zip(long time, byte[] info, byte[] icon)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			String[] names = { "info", "icon.png" };
			byte[][] data = { info, icon };
			for (int i = 0; i < names.length; i++)
			{
				ZipEntry entry = new ZipEntry(names[i]);
				entry.setTime(time);
				zip.putNextEntry(entry);
				zip.write(data[i]);
				zip.closeEntry();
			}
			zip.close();
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * A 64x64 PNG: a disc of a light colour on a darker square, both taken from the name's md5.
	 */
	static byte[] Icon(String name)
	{
		byte[] h = Md5(name.getBytes(StandardCharsets.UTF_8));
		int size = 64;
		try
		{
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
			for (int y = 0; y < size; y++)
			{
				deflate.write(0);
				for (int x = 0; x < size; x++)
				{
					int dx = x - size / 2, dy = y - size / 2;
					boolean disc = dx * dx + dy * dy < (size / 3) * (size / 3);
					for (int c = 0; c < 3; c++)
						deflate.write(disc ? 128 + (h[c] & 0x7f) : 32 + (h[c + 3] & 0x5f));
				}
			}
			deflate.close();

			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream ihdr = new DataOutputStream(header);
			ihdr.writeInt(size);
			ihdr.writeInt(size);
			ihdr.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bits, RGB, deflate, no filter, no interlace
			Chunk(out, "IHDR", header.toByteArray());
			Chunk(out, "IDAT", raw.toByteArray());
			Chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	static void Chunk(DataOutputStream out, String type, byte[] data) throws IOException
	{
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeInt(data.length);
		out.write(t);
		out.write(data);
		out.writeInt((int)crc.getValue());
	}

	static byte[] Page(String title, String body)
	{
		return ("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
			+ body + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	static String Html(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Map<String, String> Query(String raw)
	{
		Map<String, String> q = new HashMap<String, String>();
		if (null == raw)
			return q;
		for (String pair : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	static String Param(Map<String, String> q, String key)
	{
		String value = q.get(key);
		return null == value ? "" : value;
	}

	static int Int(String text, int defaultValue)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	static byte[] Md5(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(data);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	static byte[] Random(int n)
	{
		byte[] b = new byte[n];
		g_random.nextBytes(b);
		return b;
	}

	static String Hex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}
}
