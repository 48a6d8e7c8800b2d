// Stand-in for the Scandeal API server, kept in stubs/: the server's state in memory, seeded from stubs/seed.json.
package stubserver;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class State {

	static final class Company {
		int id, type;
		String name, logo, web, tos;
		boolean buyCredits, massEmails, push;
		double cashbackPercent;
		JSONArray extras;
		final List<Branch> branches = new ArrayList<>();
	}

	static final class Branch {
		int id, btnDef;
		Company company;
		String name, logo, street, zip, city, phone;
		double lat, lon;
		boolean tips, banners;
		final Set<String> buttons = new LinkedHashSet<>();
	}

	static final class Cashier {
		int id, type;
		String email, passwordHash, uiLang;
		Branch branch;
	}

	static final class Sale {
		int id, total, sold, reservation, allowCancel;
		Company company;
		String name, description, photo, shareSubject, shareData, advertiseUrl, openUrl;
		double amount, cashback;
		boolean openInWebview;
		LocalDate begin, end;
	}

	static final class Automat {
		String code, name, action;
		Branch branch;
		double price;
		final List<Operation> operations = new ArrayList<>();
	}

	static final class Operation {
		String id, name;
		double credits;
		Automat automat;
	}

	static final class Banner {
		Company company;
		String name, image;
	}

	static final class Region {
		String hash;
		double lat, lon;
		int radius;
	}

	static final class Beacon {
		String uuid;
		int major, minor;
		Branch branch;
	}

	static final class Complaint {
		String phone, name, note;
		Company company;
		Branch branch;
		int number, state;
	}

	static final class Customer {
		int id, sex, pravnyVztah, maxPayment;
		String email, phone, passwordHash, name, firstname, lastname, title = "", street = "", city = "", psc = "", ico = "", dic = "", icDph = "", uiLang, facebookId;
		boolean socialConsent;
		final Set<String> devices = new LinkedHashSet<>();
	}

	static final class Session {
		Customer customer;
		Cashier cashier;
	}

	static final class Account {
		int id;
		Customer customer;
		Company company;
		double credits;
		boolean massEmails, push = true;
	}

	/** A customer's personal QR code (newQr), or one for an automat's operation (newQrAutomat). */
	static final class QrCode {
		String code;
		Customer customer;
		long validUntil;
		Operation operation;
		Transaction paid;
		Branch noAccount;
	}

	/** One change of a customer's credits at a company, with its own code (storno, feedback, tip). */
	static final class Transaction {
		int id;
		String code, type, title;
		Customer customer;
		Company company;
		Branch branch;
		double change, amount, remaining, tip;
		long time;
		boolean stornoed, machine;
		Reservation reservation;
		Boolean positive;
		String note;
	}

	static final class Reservation {
		int id;
		String hash;
		Sale sale;
		Customer customer;
		int state; // 0 active, 1 redeemed, 3 cancelled
		boolean notified;
	}

	static final class Tip {
		Branch branch;
		double amount;
		long time;
	}

	/** A GPS region entered or a beacon discovered, as the device reported it. */
	static final class Report {
		String kind, key, customerParam, device;
		Customer customer;
		long time;
	}

	final Path smsDir;
	final String gdprUrl;
	final List<String> complaintStates = new ArrayList<>();
	final Map<Integer, Company> companies = new LinkedHashMap<>();
	final Map<Integer, Branch> branches = new LinkedHashMap<>();
	final Map<Integer, Sale> sales = new LinkedHashMap<>();
	final Map<String, Automat> automats = new LinkedHashMap<>();
	final Map<String, Operation> operations = new HashMap<>();
	final List<Cashier> cashiers = new ArrayList<>();
	final List<Banner> banners = new ArrayList<>();
	final List<Region> regions = new ArrayList<>();
	final List<Beacon> beacons = new ArrayList<>();
	final List<Complaint> complaints = new ArrayList<>();

	final List<Customer> customers = new ArrayList<>();
	final Map<String, Session> sessions = new HashMap<>();
	final List<Account> accounts = new ArrayList<>();
	final Map<String, QrCode> qrCodes = new HashMap<>();
	final Map<String, Transaction> transactions = new LinkedHashMap<>();
	final Map<String, Reservation> reservations = new LinkedHashMap<>();
	final Map<String, String> pendingRegistrations = new HashMap<>(); // phone -> SMS code
	final Map<Customer, String[]> pendingPhones = new HashMap<>(); // customer -> {phone, SMS code}
	final List<Tip> tips = new ArrayList<>();
	final List<Report> reports = new ArrayList<>();

	private final SecureRandom random = new SecureRandom();
	private final Set<String> codes = new HashSet<>();
	private int nextId = 1000;

	State(String salt, JSONObject seed, Path smsDir) {
		this.smsDir = smsDir;
		gdprUrl = seed.optString("gdpr_url");
		JSONArray states = seed.optJSONArray("complaint_states");
		for (int i = 0; i < states.length(); i++) {
			complaintStates.add(states.optString(i));
		}
		LocalDate today = LocalDate.now();
		for (JSONObject o : list(seed, "companies")) {
			Company c = new Company();
			c.id = o.optInt("id");
			c.type = o.optInt("type");
			c.name = o.optString("name");
			c.logo = o.optString("logo");
			c.web = o.optString("web");
			c.tos = o.optString("tos");
			c.buyCredits = o.optBoolean("buy_credits");
			c.massEmails = o.optBoolean("mass_emails");
			c.push = o.optBoolean("push");
			c.cashbackPercent = o.optDouble("cashback_percent", 0);
			c.extras = o.optJSONArray("extras");
			companies.put(c.id, c);
			for (JSONObject bo : list(o, "branches")) {
				Branch b = new Branch();
				b.id = bo.optInt("id");
				b.company = c;
				b.name = bo.optString("name");
				b.logo = bo.optString("logo");
				b.street = bo.optString("street");
				b.zip = bo.optString("zip");
				b.city = bo.optString("city");
				b.phone = bo.optString("phone");
				b.lat = bo.optDouble("lat");
				b.lon = bo.optDouble("lon");
				JSONObject t = bo.optJSONObject("terminal");
				JSONArray buttons = t.optJSONArray("buttons");
				for (int i = 0; i < buttons.length(); i++) {
					b.buttons.add(buttons.optString(i));
				}
				b.btnDef = t.optInt("btn_def");
				b.tips = t.optBoolean("tips");
				b.banners = t.optBoolean("banners");
				c.branches.add(b);
				branches.put(b.id, b);
			}
		}
		for (JSONObject o : list(seed, "cashiers")) {
			Cashier k = new Cashier();
			k.id = o.optInt("id");
			k.type = o.optInt("type");
			k.email = o.optString("email");
			k.passwordHash = md5(salt + o.optString("password"));
			k.uiLang = o.optString("ui_lang");
			k.branch = branches.get(o.optInt("branch"));
			cashiers.add(k);
		}
		for (JSONObject o : list(seed, "sales")) {
			Sale s = new Sale();
			s.id = o.optInt("id");
			s.company = companies.get(o.optInt("company"));
			s.name = o.optString("name");
			s.description = o.optString("description");
			s.photo = o.optString("photo");
			s.amount = o.optDouble("amount", 0);
			s.cashback = o.optDouble("cashback", 0);
			s.begin = o.has("begin_days") ? today.plusDays(o.optInt("begin_days")) : null;
			s.end = o.has("end_days") ? today.plusDays(o.optInt("end_days")) : null;
			s.total = o.optInt("total");
			s.sold = o.optInt("sold");
			s.reservation = o.optInt("reservation");
			s.allowCancel = o.optInt("allow_cancel");
			s.shareSubject = o.optString("share_subject");
			s.shareData = o.optString("share_data");
			s.advertiseUrl = o.optString("advertise_url");
			s.openUrl = o.optString("open_url");
			s.openInWebview = o.optBoolean("open_in_webview");
			sales.put(s.id, s);
		}
		for (JSONObject o : list(seed, "automats")) {
			Automat a = new Automat();
			a.code = o.optString("code");
			a.name = o.optString("name");
			a.action = o.optString("action");
			a.branch = branches.get(o.optInt("branch"));
			a.price = o.optDouble("price", 0);
			for (JSONObject oo : list(o, "operations")) {
				Operation op = new Operation();
				op.id = oo.optString("id");
				op.name = oo.optString("name");
				op.credits = oo.optDouble("credits");
				op.automat = a;
				a.operations.add(op);
				operations.put(op.id, op);
			}
			automats.put(a.code, a);
		}
		for (JSONObject o : list(seed, "banners")) {
			Banner b = new Banner();
			b.company = companies.get(o.optInt("company"));
			b.name = o.optString("name");
			b.image = o.optString("image");
			banners.add(b);
		}
		for (JSONObject o : list(seed, "gps_regions")) {
			Region r = new Region();
			r.hash = o.optString("hash");
			r.lat = o.optDouble("lat");
			r.lon = o.optDouble("lon");
			r.radius = o.optInt("radius");
			regions.add(r);
		}
		for (JSONObject o : list(seed, "beacons")) {
			Beacon b = new Beacon();
			b.uuid = o.optString("uuid");
			b.major = o.optInt("major");
			b.minor = o.optInt("minor");
			b.branch = branches.get(o.optInt("branch"));
			beacons.add(b);
		}
		for (JSONObject o : list(seed, "complaints")) {
			Complaint c = new Complaint();
			c.phone = phone(o.optString("phone"));
			c.company = companies.get(o.optInt("company"));
			c.branch = branches.get(o.optInt("branch"));
			c.number = o.optInt("number");
			c.state = o.optInt("state");
			c.name = o.optString("name");
			c.note = o.optString("note");
			complaints.add(c);
		}
	}

	private static List<JSONObject> list(JSONObject o, String key) {
		List<JSONObject> result = new ArrayList<>();
		JSONArray array = o.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			result.add(array.optJSONObject(i));
		}
		return result;
	}

	int newId() {
		return nextId++;
	}

	/** A new code, unique among every QR code, reservation and transaction code. */
	String newCode() {
		String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		while (true) {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < 10; i++) {
				s.append(alphabet.charAt(random.nextInt(alphabet.length())));
			}
			if (codes.add(s.toString())) {
				return s.toString();
			}
		}
	}

	String newToken() {
		return String.format("%032x", new BigInteger(128, random));
	}

	String newSmsCode() {
		return String.format("%04d", random.nextInt(10000));
	}

	/** "Sends" an SMS: the customer's phone is the file smsDir/<phone>.txt holding the code. */
	void sendSms(String phone, String code) {
		try {
			Files.createDirectories(smsDir);
			Files.write(smsDir.resolve(phone + ".txt"), (code + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Keeps a report and writes it as a line "kind key device" to target/reports/<phone>.txt, where a test can read it. */
	void addReport(Report report) {
		reports.add(report);
		try {
			Path dir = smsDir.resolveSibling("reports");
			Files.createDirectories(dir);
			String line = report.kind + " " + report.key + " " + report.device + "\n";
			Files.write(dir.resolve((report.customer == null ? "none" : report.customer.phone) + ".txt"), line.getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A phone number as stored and as named in the SMS file: digits and a leading + only. */
	static String phone(String s) {
		return s == null ? "" : s.replaceAll("[^0-9+]", "");
	}

	Customer customerByEmail(String email) {
		for (Customer c : customers) {
			if (c.email.equalsIgnoreCase(email.trim())) {
				return c;
			}
		}
		return null;
	}

	Customer customerByPhone(String phone) {
		String p = phone(phone);
		for (Customer c : customers) {
			if (!p.isEmpty() && c.phone.equals(p)) {
				return c;
			}
		}
		return null;
	}

	Account account(Customer c, Company co) {
		for (Account a : accounts) {
			if (a.customer == c && a.company == co) {
				return a;
			}
		}
		return null;
	}

	Transaction addTransaction(Customer c, Branch b, String type, String title, double change, double amount, double remaining) {
		Transaction t = new Transaction();
		t.id = newId();
		t.code = newCode();
		t.customer = c;
		t.branch = b;
		t.company = b.company;
		t.type = type;
		t.title = title;
		t.change = change;
		t.amount = amount;
		t.remaining = remaining;
		t.time = System.currentTimeMillis();
		transactions.put(t.code, t);
		return t;
	}

	static String md5(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/** Great-circle distance in km. */
	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
