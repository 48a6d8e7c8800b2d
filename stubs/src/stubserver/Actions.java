// Stand-in for the Scandeal API server, kept in stubs/: the actions the app posts, each answered from the state.
package stubserver;

import static stubserver.ApiServer.obj;
import static stubserver.ApiServer.put;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.ApiServer.ApiError;
import stubserver.ApiServer.Req;
import stubserver.State.Account;
import stubserver.State.Automat;
import stubserver.State.Branch;
import stubserver.State.Cashier;
import stubserver.State.Company;
import stubserver.State.Customer;
import stubserver.State.Operation;
import stubserver.State.QrCode;
import stubserver.State.Reservation;
import stubserver.State.Sale;
import stubserver.State.Session;
import stubserver.State.Transaction;

/**
 * Except for login, register and socialLogin, call first looks up the session by the token
 * parameter and fails with auth_failed when none matches, then hands the request to one handler by
 * action name. Each handler reads the request's parameters, reads or changes the shared State
 * (sessions, accounts, QR codes, reservations, transactions) and either returns a JSONObject reply
 * or throws an ApiError carrying a code and a message. A customer's QR code from newQr lasts five
 * minutes. Until a cashier's payWithQr, cashback or addCreditsToCustomer sets its paid
 * transaction, checkQr answers timed_out. Credit amounts are rounded to cents, and balance checks
 * allow a 0.001 margin.
 */
final class Actions {

	private static final Set<String> PUBLIC = new HashSet<>(Arrays.asList("login", "register", "socialLogin"));
	private static final long QR_VALIDITY = 5 * 60 * 1000;
	private static final int PAGE = 10;
	private static final Map<String, String> TITLES = Map.of("bonus", "Cash back", "draw", "Pay from credits", "subscribe", "Add credits");
	private static final Set<String> STORNO_TYPES = Set.of("payment", "cashback", "credit", "sale");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	private final State s;

	Actions(State state) {
		this.s = state;
	}

	JSONObject call(String action, Req r) {
		if (!PUBLIC.contains(action)) {
			r.session = s.sessions.get(r.opt("token") == null ? "" : r.opt("token"));
			if (r.session == null) {
				throw new ApiError("auth_failed", "Please log in again.");
			}
		}
		switch (action) {
			// signing in
			case "login": return login(r);
			case "logout": s.sessions.remove(r.opt("token")); return obj();
			case "register": return register(r);
			case "socialLogin": return socialLogin(r);
			// the customer's QR code and the terminal's side of it
			case "newQr": return newQr(r.customer(), null);
			case "checkQr": return checkQr(r);
			case "verifyQr": return verifyQr(r);
			case "payWithQr": return payWithQr(r);
			case "cashback": return cashback(r);
			case "addCreditsToCustomer": return addCreditsToCustomer(r);
			case "performStorno": return performStorno(r);
			case "processTringelt": return processTringelt(r);
			case "feedback": return feedback(r);
			case "tringeltList": return tringeltList(r);
			case "banners4Company": return banners4Company(r);
			// offers and reservations
			case "getListOfSales": return getListOfSales(r);
			case "createReservation": return createReservation(r);
			case "getListOfReservation": return getListOfReservation(r);
			case "checkSaleReservationQr": return checkSaleReservationQr(r);
			case "cancelReservation": return cancelReservation(r);
			case "verifySaleQr": return verifySaleQr(r);
			case "getListOfBranchesForSale": return branches(r, sale(r.id("id_sale")).company);
			case "getListOfBranchesForSaleReservation": return branches(r, ownReservation(r, r.id("id_reservation")).sale.company);
			case "getListOfBranchesForCompany": return branches(r, company(r.id("id_company")));
			// accounts
			case "getListOfBranchesWithoutAccount": return getListOfBranchesWithoutAccount(r);
			case "createCompanyAccount": return createCompanyAccount(r);
			case "newAcclist": return newAcclist(r);
			case "deleteAccount": return deleteAccount(r);
			case "changeMassEmailForAccount": return accountSwitch(r, true);
			case "changePushNotificationForAccount": return accountSwitch(r, false);
			case "addCredits": return addCredits(r);
			case "lastTransactions": return lastTransactions(r);
			case "getListOfComplaint": return getListOfComplaint(r);
			// automats
			case "verifyAutomatQr": return verifyAutomatQr(r);
			case "newQrAutomat": return newQrAutomat(r);
			case "payForItem": return payForItem(r);
			// profile
			case "changeProfileByAttributeName": return changeProfileByAttributeName(r);
			case "updateProfile": return updateProfile(r);
			case "requestEmailChange": return requestEmailChange(r);
			case "changePassword": return changePassword(r);
			case "requestPhoneNumberChange": return requestPhoneNumberChange(r);
			case "confirmPhoneNumberChange": return confirmPhoneNumberChange(r);
			case "setLanguage": return setLanguage(r);
			// location and beacons
			case "getGPSRegions": return getGPSRegions(r);
			case "enterGPSRegion": return report(r, "gps", r.req("hash"), s.regions.stream().anyMatch(g -> g.hash.equals(r.opt("hash"))));
			case "bconGetRegions": return bconGetRegions(r);
			case "bconDiscover": return report(r, "beacon", r.req("uuid"), s.beacons.stream().anyMatch(b -> b.uuid.equalsIgnoreCase(r.opt("uuid"))));
			default: throw new ApiError("unknown_action", "Unknown action " + action + ".");
		}
	}

	// ---- signing in ----

	private JSONObject login(Req r) {
		String login = r.req("login"), password = r.req("password");
		for (Cashier k : s.cashiers) {
			if (k.email.equalsIgnoreCase(login) && k.passwordHash.equals(password)) {
				return put(cashierJson(k), "token", newSession(null, k));
			}
		}
		Customer c = login.contains("@") ? s.customerByEmail(login) : s.customerByPhone(login);
		if (c == null || !c.passwordHash.equals(password)) {
			throw new ApiError("login_failed", "Wrong e-mail, phone number or password.");
		}
		return signedIn(r, c);
	}

	private JSONObject signedIn(Req r, Customer c) {
		if (r.opt("pushDeviceId") != null) {
			c.devices.add(r.opt("pushDeviceId"));
		}
		return put(customerJson(r, c), "token", newSession(c, null));
	}

	private String newSession(Customer c, Cashier k) {
		Session session = new Session();
		session.customer = c;
		session.cashier = k;
		String token = s.newToken();
		s.sessions.put(token, session);
		return token;
	}

	/** Step one (no sms_code) checks the form and sends the SMS code; step two with the code creates the customer. */
	private JSONObject register(Req r) {
		String phone = State.phone(r.req("telefon")), email = r.req("email"), password = r.req("password"), name = r.req("name");
		if (!email.contains("@")) {
			throw new ApiError("invalid_email", "The e-mail address is not valid.");
		}
		if (phone.length() < 6) {
			throw new ApiError("invalid_phone", "The phone number is not valid.");
		}
		if (!password.equals(r.opt("password_repeat"))) {
			throw new ApiError("password_mismatch", "The passwords do not match.");
		}
		if (s.customerByEmail(email) != null) {
			throw new ApiError("email_taken", "This e-mail address is already registered.");
		}
		if (s.customerByPhone(phone) != null) {
			throw new ApiError("phone_taken", "This phone number is already registered.");
		}
		String smsCode = r.opt("sms_code");
		if (smsCode == null) {
			String code = s.newSmsCode();
			s.pendingRegistrations.put(phone, code);
			s.sendSms(phone, code);
			return obj();
		}
		if (!smsCode.equals(s.pendingRegistrations.get(phone))) {
			throw new ApiError("sms_code_wrong", "The SMS code is wrong.");
		}
		s.pendingRegistrations.remove(phone);
		Customer c = new Customer();
		c.id = s.newId();
		c.email = email;
		c.phone = phone;
		c.passwordHash = password;
		c.name = name;
		int space = name.indexOf(' ');
		c.firstname = space < 0 ? name : name.substring(0, space);
		c.lastname = space < 0 ? "" : name.substring(space + 1).trim();
		c.sex = number(r.opt("sex"), 0);
		// the app registers people; a business (pravny_vztah 1) is registered with that field, as a test does
		c.pravnyVztah = number(r.opt("pravny_vztah"), 0);
		c.uiLang = language(r.opt("language"), "sk");
		if ("facebook".equals(r.opt("socialProvider")) && r.opt("socialIdentifier") != null) {
			c.facebookId = r.opt("socialIdentifier");
			c.socialConsent = true;
		}
		s.customers.add(c);
		return put(signedIn(r, c), "message", "Your registration is complete. Welcome, " + c.firstname + "!");
	}

	private JSONObject socialLogin(Req r) {
		String id = r.opt("identifier"), email = r.opt("email");
		Customer c = null;
		for (Customer x : s.customers) {
			if (id != null && id.equals(x.facebookId)) {
				c = x;
			}
		}
		if (c == null && email != null) {
			c = s.customerByEmail(email);
		}
		if (c == null) {
			throw new ApiError("not_registered", "No customer is registered with this Facebook profile yet.");
		}
		if (!c.socialConsent && !"1".equals(r.opt("gdpr"))) {
			throw new ApiError("gdpr_error", "Do you agree that we process the data of your Facebook profile (name, e-mail) to sign you in?")
					.with("url", s.gdprUrl);
		}
		c.socialConsent = true;
		if (id != null) {
			c.facebookId = id;
		}
		return signedIn(r, c);
	}

	// ---- the customer's QR code and the terminal's side of it ----

	private JSONObject newQr(Customer c, Operation operation) {
		QrCode q = new QrCode();
		q.code = s.newCode();
		q.customer = c;
		q.operation = operation;
		q.validUntil = System.currentTimeMillis() + QR_VALIDITY;
		s.qrCodes.put(q.code, q);
		return obj("code", q.code, "valid_until", q.validUntil / 1000);
	}

	private JSONObject checkQr(Req r) {
		QrCode q = s.qrCodes.get(r.req("qr"));
		if (q == null || q.customer != r.customer()) {
			throw new ApiError("unknown_code", "Unknown code.");
		}
		if (q.paid != null) {
			return paymentJson(q.paid);
		}
		if (q.noAccount != null) {
			throw new ApiError("no_account", "You have no account at " + q.noAccount.company.name + " yet. Do you want to create one?")
					.with("company", newBranchJson(r, q.noAccount, q.customer));
		}
		if (System.currentTimeMillis() > q.validUntil) {
			throw new ApiError("expired", "The code has expired. Please generate a new one.");
		}
		// not paid yet: the app asks again
		throw new ApiError("timed_out", "The code has not been paid yet.");
	}

	/** What the cashier's scanned code is: a customer's QR code, a reservation, or a past transaction. */
	private JSONObject verifyQr(Req r) {
		Branch b = r.cashier().branch;
		String code = r.req("qr");
		JSONObject btn = new JSONObject();
		if (s.qrCodes.containsKey(code)) {
			QrCode q = s.qrCodes.get(code);
			Account a = customerCode(r, q);
			if (q.operation != null) {
				Operation op = q.operation;
				put(btn, "btn_draw", true);
				put(btn, "title_draw", op.automat.name + ": " + op.name + " (" + money(op.credits) + ")");
				put(btn, "btn_def", 4);
			} else {
				for (String button : b.buttons) {
					put(btn, "btn_" + button, true);
					put(btn, "title_" + button, TITLES.get(button));
				}
				put(btn, "btn_def", b.btnDef);
			}
			return obj("message", q.customer.name + ", credits: " + money(a.credits), "btn", btn);
		}
		if (s.reservations.containsKey(code)) {
			Reservation res = shopReservation(b, code);
			put(btn, "btn_sale", true);
			put(btn, "title_sale", "Redeem: " + res.sale.name);
			put(btn, "btn_def", 2);
			return obj("message", "Reservation of " + res.sale.name + " for " + res.customer.name, "btn", btn);
		}
		Transaction t = shopTransaction(b, code);
		put(btn, "btn_storno", true);
		put(btn, "title_storno", "Cancel: " + t.title);
		put(btn, "btn_def", 1);
		return obj("message", t.title + ", " + signed(t.change) + " credits, " + t.customer.name + ", "
				+ new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(t.time)), "btn", btn);
	}

	/** Checks a customer's QR code scanned at the cashier's shop and gives the customer's account there. */
	private Account customerCode(Req r, QrCode q) {
		Branch b = r.cashier().branch;
		if (q == null) {
			throw new ApiError("unknown_code", "Unknown code.");
		}
		if (q.paid != null) {
			throw new ApiError("used", "This code has already been used.");
		}
		if (System.currentTimeMillis() > q.validUntil) {
			throw new ApiError("expired", "This code has expired.");
		}
		if (q.operation != null && q.operation.automat.branch.company != b.company) {
			throw new ApiError("wrong_shop", "This code belongs to another shop's machine.");
		}
		Account a = s.account(q.customer, b.company);
		if (a == null) {
			q.noAccount = b;
			throw new ApiError("no_account", "The customer has no account at " + b.company.name + " yet.");
		}
		q.noAccount = null;
		return a;
	}

	private Reservation shopReservation(Branch b, String code) {
		Reservation res = s.reservations.get(code);
		if (res.sale.company != b.company) {
			throw new ApiError("wrong_shop", "This reservation is for another shop.");
		}
		if (res.state == 1) {
			throw new ApiError("used", "This reservation has already been redeemed.");
		}
		if (res.state == 3) {
			throw new ApiError("cancelled", "This reservation was cancelled.");
		}
		return res;
	}

	private Transaction shopTransaction(Branch b, String code) {
		Transaction t = s.transactions.get(code);
		if (t == null) {
			throw new ApiError("unknown_code", "Unknown code.");
		}
		if (t.company != b.company) {
			throw new ApiError("wrong_shop", "This transaction was made at another shop.");
		}
		if (t.stornoed) {
			throw new ApiError("stornoed", "This transaction has already been cancelled.");
		}
		if (!STORNO_TYPES.contains(t.type)) {
			throw new ApiError("no_storno", "This transaction cannot be cancelled.");
		}
		return t;
	}

	private QrCode scannedCode(Req r, boolean machineAllowed) {
		QrCode q = s.qrCodes.get(r.req("qr"));
		if (q != null && q.operation != null && !machineAllowed) {
			throw new ApiError("machine_code", "This code is for a machine; it can only be paid.");
		}
		return q;
	}

	private JSONObject payWithQr(Req r) {
		Branch b = r.cashier().branch;
		QrCode q = scannedCode(r, true);
		Account a = customerCode(r, q);
		double price = q.operation != null && r.opt("price") == null ? q.operation.credits : amount(r.opt("price"), "the price");
		Customer c = q.customer;
		if (q.operation == null && c.maxPayment > 0 && price > c.maxPayment) {
			throw new ApiError("max_payment", "The price is above the customer's limit of " + c.maxPayment + " credits per payment.");
		}
		covered(a, price);
		a.credits = round(a.credits - price);
		String title = q.operation != null ? q.operation.automat.name + ": " + q.operation.name : "Payment at " + b.name;
		Transaction t = s.addTransaction(c, b, "payment", title, -price, price, a.credits);
		t.machine = q.operation != null;
		q.paid = t;
		return obj("message", "Paid " + money(price) + " credits. The customer has " + money(a.credits) + " credits left.");
	}

	private JSONObject cashback(Req r) {
		Branch b = r.cashier().branch;
		QrCode q = scannedCode(r, false);
		Account a = customerCode(r, q);
		double purchase = amount(r.opt("price"), "the price");
		double credits = round(purchase * b.company.cashbackPercent / 100);
		if (credits <= 0) {
			throw new ApiError("no_cashback", "No cash back for this purchase.");
		}
		a.credits = round(a.credits + credits);
		q.paid = s.addTransaction(q.customer, b, "cashback", "Cash back at " + b.name, credits, credits, a.credits);
		return obj("message", "Cash back of " + money(credits) + " credits for a purchase of " + money(purchase)
				+ ". The customer has " + money(a.credits) + " credits.");
	}

	private JSONObject addCreditsToCustomer(Req r) {
		Branch b = r.cashier().branch;
		QrCode q = scannedCode(r, false);
		Account a = customerCode(r, q);
		double credits = amount(r.opt("price"), "the credits");
		a.credits = round(a.credits + credits);
		q.paid = s.addTransaction(q.customer, b, "credit", "Credits added at " + b.name, credits, credits, a.credits);
		return obj("message", "Added " + money(credits) + " credits. The customer has " + money(a.credits) + " credits.");
	}

	private JSONObject performStorno(Req r) {
		Branch b = r.cashier().branch;
		Transaction t = shopTransaction(b, r.req("qr"));
		Account a = s.account(t.customer, t.company);
		if (a == null) {
			throw new ApiError("no_account", "The customer's account at " + t.company.name + " no longer exists.");
		}
		if (a.credits - t.change < -0.001) {
			throw new ApiError("insufficient_credits", "The customer has only " + money(a.credits) + " credits left; the transaction cannot be cancelled.");
		}
		a.credits = round(a.credits - t.change);
		t.stornoed = true;
		if (t.reservation != null) {
			t.reservation.state = 0;
			t.reservation.notified = false;
		}
		s.addTransaction(t.customer, b, "storno", "Cancelled: " + t.title, -t.change, Math.abs(t.change), a.credits);
		return obj("message", "The transaction was cancelled. The customer has " + money(a.credits) + " credits.");
	}

	/** The customer's own payment, named by its QR code or by the transaction's code. */
	private Transaction ownPayment(Req r) {
		String code = r.req("qr");
		Transaction t = s.transactions.get(code);
		if (t == null && s.qrCodes.containsKey(code)) {
			t = s.qrCodes.get(code).paid;
		}
		if (t == null || t.customer != r.customer()) {
			throw new ApiError("unknown_code", "Unknown payment.");
		}
		return t;
	}

	private JSONObject processTringelt(Req r) {
		Transaction t = ownPayment(r);
		if (!tipAllowed(t)) {
			throw new ApiError("no_tip", "A tip cannot be given for this payment.");
		}
		double tip = amount(r.opt("amount"), "the tip");
		Account a = s.account(t.customer, t.company);
		if (a == null) {
			throw new ApiError("no_account", "You have no account at " + t.company.name + ".");
		}
		covered(a, tip);
		a.credits = round(a.credits - tip);
		t.tip = tip;
		State.Tip entry = new State.Tip();
		entry.branch = t.branch;
		entry.amount = tip;
		entry.time = System.currentTimeMillis();
		s.tips.add(entry);
		s.addTransaction(t.customer, t.branch, "tip", "Tip at " + t.branch.name, -tip, tip, a.credits);
		return obj("message", "Thank you! " + money(tip) + " credits were given as a tip.");
	}

	private JSONObject feedback(Req r) {
		Transaction t = ownPayment(r);
		t.positive = "1".equals(r.opt("positive"));
		t.note = r.opt("note") == null ? "" : r.opt("note");
		return obj();
	}

	private JSONObject tringeltList(Req r) {
		Branch b = r.cashier().branch;
		JSONArray rows = new JSONArray();
		double total = 0;
		for (State.Tip t : s.tips) {
			if (t.branch == b && day(t.time).equals(LocalDate.now())) {
				total = round(total + t.amount);
				rows.put(obj("date", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(t.time)), "amount", money(t.amount), "total_amount", money(total)));
			}
		}
		return obj("amount_today", money(total), "data", rows);
	}

	private JSONObject banners4Company(Req r) {
		Branch b = r.cashier().branch;
		if (!b.banners) {
			throw new ApiError("not_allowed", "Banners are not enabled for this shop.");
		}
		JSONArray list = new JSONArray();
		for (State.Banner banner : s.banners) {
			if (banner.company == b.company) {
				list.put(obj("name", banner.name, "url", r.img(banner.image)));
			}
		}
		return obj("company", b.company.name, "banners", list);
	}

	// ---- offers and reservations ----

	private JSONObject getListOfSales(Req r) {
		Customer c = r.customer();
		String search = lower(r.opt("search"));
		double[] here = r.location();
		List<Sale> list = new ArrayList<>();
		for (Sale sale : s.sales.values()) {
			String text = lower(sale.name + " " + sale.description + " " + sale.company.name);
			if (running(sale) && (search == null || text.contains(search))) {
				list.add(sale);
			}
		}
		if (here != null) {
			list.sort(Comparator.comparingDouble(sale -> nearest(sale.company, here)));
		}
		JSONArray sales = new JSONArray();
		for (Sale sale : page(r, list)) {
			Reservation res = activeReservation(c, sale);
			sales.put(saleJson(r, sale, 0, "", res == null ? 0 : res.id));
		}
		return obj("sales", sales);
	}

	private JSONObject createReservation(Req r) {
		Customer c = r.customer();
		Sale sale = sale(r.id("id_sale"));
		Account a = s.account(c, sale.company);
		if (a == null) {
			throw new ApiError("no_account", "Offers of " + sale.company.name + " need an account there. Do you want to create one?")
					.with("company", newBranchJson(r, sale.company.branches.get(0), c));
		}
		if (sale.reservation == 2) {
			throw new ApiError("not_reservable", "This offer cannot be reserved.");
		}
		if (!running(sale)) {
			throw new ApiError("expired", "This offer is no longer valid.");
		}
		if (sale.total > 0 && sale.sold >= sale.total) {
			throw new ApiError("sold_out", "This offer is sold out.");
		}
		if (activeReservation(c, sale) != null) {
			throw new ApiError("already_reserved", "You have already reserved this offer.");
		}
		if (sale.reservation == 1) {
			covered(a, sale.amount);
		}
		Reservation res = new Reservation();
		res.id = s.newId();
		res.hash = s.newCode();
		res.sale = sale;
		res.customer = c;
		s.reservations.put(res.hash, res);
		sale.sold++;
		JSONObject reply = obj("message", "The offer is reserved. Show its QR code at the shop.");
		if (!sale.openUrl.isEmpty()) {
			put(reply, "open_url", sale.openUrl);
			if (sale.openInWebview) {
				put(reply, "open_in_webview", true);
			}
			return reply;
		}
		return put(reply, "id_reservation", res.id);
	}

	private JSONObject getListOfReservation(Req r) {
		Customer c = r.customer();
		List<Reservation> list = new ArrayList<>();
		for (Reservation res : s.reservations.values()) {
			if (res.customer == c && res.state != 3) {
				list.add(0, res);
			}
		}
		JSONArray array = new JSONArray();
		for (Reservation res : list) {
			int state = res.state == 1 ? 1 : running(res.sale) ? 0 : 2;
			array.put(saleJson(r, res.sale, res.id, res.hash, state));
		}
		return obj("saleReservations", array);
	}

	private JSONObject checkSaleReservationQr(Req r) {
		Reservation res = s.reservations.get(r.req("qr"));
		if (res == null || res.customer != r.customer()) {
			throw new ApiError("unknown_code", "Unknown reservation.");
		}
		if (res.state == 3) {
			throw new ApiError("cancelled", "This reservation was cancelled.");
		}
		if (res.state == 1 && !res.notified) {
			res.notified = true;
			return obj("message", "Your reservation of " + res.sale.name + " was redeemed. Enjoy!");
		}
		if (res.state == 1) {
			throw new ApiError("used", "This reservation has already been redeemed.");
		}
		throw new ApiError("timed_out", "The reservation has not been redeemed yet.");
	}

	private JSONObject cancelReservation(Req r) {
		Reservation res = ownReservation(r, r.id("id_sale_reservation"));
		if (res.state != 0) {
			throw new ApiError("not_active", "This reservation can no longer be cancelled.");
		}
		res.state = 3;
		res.sale.sold--;
		return obj("message", "The reservation of " + res.sale.name + " was cancelled.");
	}

	private JSONObject verifySaleQr(Req r) {
		Branch b = r.cashier().branch;
		String code = r.req("qr");
		if (!s.reservations.containsKey(code)) {
			throw new ApiError("unknown_code", "Unknown reservation.");
		}
		Reservation res = shopReservation(b, code);
		Sale sale = res.sale;
		Account a = s.account(res.customer, sale.company);
		if (a == null) {
			throw new ApiError("no_account", "The customer has no account at " + sale.company.name + ".");
		}
		double change = sale.cashback - (sale.reservation == 1 ? sale.amount : 0);
		covered(a, -change);
		a.credits = round(a.credits + change);
		res.state = 1;
		Transaction t = s.addTransaction(res.customer, b, "sale", sale.name, change, sale.amount, a.credits);
		t.reservation = res;
		return obj("message", "Redeemed: " + sale.name + " for " + res.customer.name + ".");
	}

	private JSONObject branches(Req r, Company co) {
		double[] here = r.location();
		List<Branch> list = new ArrayList<>(co.branches);
		if (here != null) {
			list.sort(Comparator.comparingDouble(b -> State.distanceKm(here[0], here[1], b.lat, b.lon)));
		}
		JSONArray array = new JSONArray();
		for (Branch b : list) {
			array.put(obj("name", b.name, "logo", r.img(b.logo), "street", b.street, "zip", b.zip, "city", b.city,
					"phone", b.phone, "distance", distance(r, b)));
		}
		return obj("branches", array);
	}

	// ---- accounts ----

	private JSONObject getListOfBranchesWithoutAccount(Req r) {
		Customer c = r.customer();
		String search = lower(r.opt("search"));
		double[] here = r.location();
		List<Branch> list = new ArrayList<>();
		for (Branch b : s.branches.values()) {
			String text = lower(b.name + " " + b.company.name + " " + b.street + " " + b.city);
			if (s.account(c, b.company) == null && (search == null || text.contains(search))) {
				list.add(b);
			}
		}
		if (here != null) {
			list.sort(Comparator.comparingDouble(b -> State.distanceKm(here[0], here[1], b.lat, b.lon)));
		}
		JSONArray array = new JSONArray();
		for (Branch b : page(r, list)) {
			array.put(newBranchJson(r, b, c));
		}
		return obj("branches", array);
	}

	private JSONObject createCompanyAccount(Req r) {
		Customer c = r.customer();
		Company co = company(r.id("company_id"));
		if (s.account(c, co) != null) {
			throw new ApiError("account_exists", "You already have an account at " + co.name + ".");
		}
		Account a = new Account();
		a.id = s.newId();
		a.customer = c;
		a.company = co;
		s.accounts.add(a);
		return obj("message", "Your account at " + co.name + " was created.");
	}

	private JSONObject newAcclist(Req r) {
		Customer c = r.customer();
		JSONArray companies = new JSONArray();
		for (Account a : s.accounts) {
			if (a.customer != c) {
				continue;
			}
			Company co = a.company;
			boolean complaint = s.complaints.stream().anyMatch(x -> x.company == co && x.phone.equals(c.phone));
			companies.put(obj("id", co.id, "name", co.name, "logo", r.img(co.logo), "customers_can_buy_credits", co.buyCredits,
					"has_complaint", complaint, "credits", a.credits, "send_mass_emails", co.massEmails ? (a.massEmails ? 2 : 1) : 0,
					"push_notifications", co.push ? (a.push ? 2 : 1) : 0, "web", co.web, "type", co.type,
					"accounts_ids", new JSONArray().put(a.id), "tos", co.tos, "extras", co.extras));
		}
		return obj("companies", companies);
	}

	/** The customer's accounts named by a JSON array of account ids. */
	private List<Account> ownAccounts(Req r, String key) {
		Customer c = r.customer();
		List<Account> list = new ArrayList<>();
		try {
			JSONArray ids = new JSONArray(r.req(key));
			for (int i = 0; i < ids.length(); i++) {
				for (Account a : s.accounts) {
					if (a.customer == c && a.id == ids.optInt(i, -1)) {
						list.add(a);
					}
				}
			}
		} catch (JSONException ignored) {
			// not an array: no accounts
		}
		if (list.isEmpty()) {
			throw new ApiError("unknown_account", "Unknown account.");
		}
		return list;
	}

	private JSONObject deleteAccount(Req r) {
		List<Account> list = ownAccounts(r, "accountIds");
		s.accounts.removeAll(list);
		return obj("message", "Your account at " + list.get(0).company.name + " was removed.");
	}

	private JSONObject accountSwitch(Req r, boolean massEmails) {
		boolean on = "1".equals(r.opt("value"));
		for (Account a : ownAccounts(r, "accountIds")) {
			if (!(massEmails ? a.company.massEmails : a.company.push)) {
				throw new ApiError("not_offered", a.company.name + " does not offer this.");
			}
			if (massEmails) {
				a.massEmails = on;
			} else {
				a.push = on;
			}
		}
		return obj();
	}

	private JSONObject addCredits(Req r) {
		Customer c = r.customer();
		Company co = company(r.id("pid"));
		Account a = s.account(c, co);
		if (a == null) {
			throw new ApiError("no_account", "You have no account at " + co.name + ".");
		}
		if (!co.buyCredits) {
			throw new ApiError("not_offered", co.name + " does not sell credits.");
		}
		double credits = amount(r.opt("credits"), "the credits");
		a.credits = round(a.credits + credits);
		s.addTransaction(c, co.branches.get(0), "purchase", "Credits bought", credits, credits, a.credits);
		return obj("message", "You bought " + money(credits) + " credits. You have " + money(a.credits) + " credits at " + co.name + ".");
	}

	private JSONObject lastTransactions(Req r) {
		List<Account> list = ownAccounts(r, "id");
		List<Transaction> found = new ArrayList<>();
		for (Transaction t : s.transactions.values()) {
			if (list.stream().anyMatch(a -> a.customer == t.customer && a.company == t.company)) {
				found.add(0, t);
			}
		}
		JSONArray array = new JSONArray();
		for (Transaction t : found.subList(0, Math.min(30, found.size()))) {
			array.put(obj("qr", t.code, "title", t.title, "price", signed(t.change), "timestamp", t.time / 1000));
		}
		return obj("transactions", array);
	}

	private JSONObject getListOfComplaint(Req r) {
		Customer c = r.customer();
		Company co = company(r.id("id_company"));
		JSONArray array = new JSONArray();
		for (State.Complaint x : s.complaints) {
			if (x.company == co && x.phone.equals(c.phone)) {
				String state = x.state < s.complaintStates.size() ? s.complaintStates.get(x.state) : "";
				array.put(obj("state", state, "prevadzky", x.branch.name, "number", x.number, "note", x.note, "name", x.name, "company", co.name));
			}
		}
		return obj("complaints", array);
	}

	// ---- automats ----

	private Account automatAccount(Req r, Automat a) {
		Account account = s.account(r.customer(), a.branch.company);
		if (account == null) {
			throw new ApiError("no_account", "The machine belongs to " + a.branch.company.name + ", where you have no account yet. Do you want to create one?")
					.with("company", newBranchJson(r, a.branch, r.customer()));
		}
		return account;
	}

	private Automat automat(Req r, String key) {
		Automat a = s.automats.get(r.req(key));
		if (a == null) {
			throw new ApiError("unknown_automat", "Unknown machine code.");
		}
		return a;
	}

	private JSONObject verifyAutomatQr(Req r) {
		Automat a = automat(r, "qr");
		Account account = automatAccount(r, a);
		JSONObject reply = obj("code", a.code, "logo", r.img(a.branch.company.logo), "name", a.name, "credits", money(account.credits), "action", a.action);
		if (a.action.equals("automat")) {
			JSONArray ops = new JSONArray();
			for (Operation op : a.operations) {
				ops.put(obj("id", op.id, "name", op.name, "credits", money(op.credits)));
			}
			return put(reply, "operations", ops);
		}
		return put(reply, "item_credit", money(a.price));
	}

	private JSONObject newQrAutomat(Req r) {
		Operation op = s.operations.get(r.req("id"));
		if (op == null) {
			throw new ApiError("unknown_operation", "Unknown operation.");
		}
		automatAccount(r, op.automat);
		return newQr(r.customer(), op);
	}

	private JSONObject payForItem(Req r) {
		Automat a = automat(r, "hash");
		if (!a.action.equals("payforitem")) {
			throw new ApiError("not_item", "Choose an operation of this machine.");
		}
		Account account = automatAccount(r, a);
		covered(account, a.price);
		account.credits = round(account.credits - a.price);
		Transaction t = s.addTransaction(account.customer, a.branch, "payment", a.name, -a.price, a.price, account.credits);
		t.machine = true;
		return paymentJson(t);
	}

	// ---- profile ----

	private JSONObject changeProfileByAttributeName(Req r) {
		Customer c = r.customer();
		String value = r.params.getOrDefault("newValue", "").trim();
		switch (r.req("attributeName")) {
			case "max_payment_price": c.maxPayment = number(value, -1); break;
			case "sex": c.sex = number(value, -1); break;
			case "nazov": c.name = value; break;
			case "firstname": c.firstname = value; personName(c); break;
			case "lastname": c.lastname = value; personName(c); break;
			case "mesto": c.city = value; break;
			case "ulica": c.street = value; break;
			case "psc": c.psc = value; break;
			case "ico": c.ico = value; break;
			case "ic_hpd": c.icDph = value; break;
			case "dic": c.dic = value; break;
			default: throw new ApiError("unknown_attribute", "Unknown attribute " + r.opt("attributeName") + ".");
		}
		return obj();
	}

	private JSONObject updateProfile(Req r) {
		Customer c = r.customer();
		Function<String, String> text = key -> r.params.getOrDefault(key, "").trim();
		// check everything first, then change
		if (r.opt("newpass") != null && !c.passwordHash.equals(r.opt("currpass"))) {
			throw new ApiError("wrong_password", "The current password is wrong.");
		}
		String email = r.opt("email");
		if (email != null) {
			checkEmail(c, email);
		}
		String phone = r.opt("phone") == null ? null : State.phone(r.opt("phone"));
		if (phone != null && !phone.equals(c.phone)) {
			checkPhone(c, phone);
		}
		int maxPayment = r.opt("max_payment_price") == null ? c.maxPayment : number(r.opt("max_payment_price"), -1);
		int sex = r.opt("sex") == null ? c.sex : number(r.opt("sex"), -1);
		c.maxPayment = maxPayment;
		c.street = text.apply("ulica");
		c.city = text.apply("mesto");
		c.psc = text.apply("psc");
		if (c.pravnyVztah == 0) {
			c.firstname = text.apply("firstname");
			c.lastname = text.apply("lastname");
			c.sex = sex;
			personName(c);
		} else {
			c.name = text.apply("name");
			c.ico = text.apply("ico");
			c.dic = text.apply("dic");
			c.icDph = text.apply("ic_dph");
		}
		if (r.opt("newpass") != null) {
			c.passwordHash = r.opt("newpass");
		}
		if (email != null) {
			c.email = email;
		}
		String message = "Your profile was saved.";
		if (phone != null && !phone.equals(c.phone)) {
			sendPhoneCode(c, phone);
			message += " We sent an SMS code to " + phone + ".";
		}
		return obj("message", message);
	}

	private JSONObject requestEmailChange(Req r) {
		Customer c = r.customer();
		String email = r.req("email");
		checkEmail(c, email);
		c.email = email;
		return obj("message", "Your e-mail address was changed to " + email + ".");
	}

	private JSONObject changePassword(Req r) {
		Customer c = r.customer();
		if (!c.passwordHash.equals(r.opt("currpass"))) {
			throw new ApiError("wrong_password", "The current password is wrong.");
		}
		c.passwordHash = r.req("newpass");
		return obj("message", "Your password was changed.");
	}

	private JSONObject requestPhoneNumberChange(Req r) {
		Customer c = r.customer();
		String phone = State.phone(r.req("phoneNumber"));
		checkPhone(c, phone);
		sendPhoneCode(c, phone);
		return obj("message", "We sent an SMS code to " + phone + ".");
	}

	private JSONObject confirmPhoneNumberChange(Req r) {
		Customer c = r.customer();
		String[] pending = s.pendingPhones.get(c);
		String phone = State.phone(r.req("phone_number"));
		if (pending == null || !pending[0].equals(phone) || !pending[1].equals(r.opt("sms_code"))) {
			throw new ApiError("sms_code_wrong", "The SMS code is wrong.");
		}
		checkPhone(c, phone);
		s.pendingPhones.remove(c);
		c.phone = phone;
		return obj("message", "Your phone number was changed to " + phone + ".");
	}

	private JSONObject setLanguage(Req r) {
		String lang = language(r.req("ui_lang"), null);
		if (lang == null) {
			throw new ApiError("unknown_language", "Unknown language.");
		}
		if (r.session.customer != null) {
			r.session.customer.uiLang = lang;
		} else {
			r.session.cashier.uiLang = lang;
		}
		return obj();
	}

	private void checkEmail(Customer c, String email) {
		if (!email.contains("@")) {
			throw new ApiError("invalid_email", "The e-mail address is not valid.");
		}
		Customer other = s.customerByEmail(email);
		if (other != null && other != c) {
			throw new ApiError("email_taken", "This e-mail address is already registered.");
		}
	}

	private void checkPhone(Customer c, String phone) {
		if (phone.length() < 6) {
			throw new ApiError("invalid_phone", "The phone number is not valid.");
		}
		Customer other = s.customerByPhone(phone);
		if (other != null && other != c) {
			throw new ApiError("phone_taken", "This phone number is already registered.");
		}
	}

	private void sendPhoneCode(Customer c, String phone) {
		String code = s.newSmsCode();
		s.pendingPhones.put(c, new String[] {phone, code});
		s.sendSms(phone, code);
	}

	private static void personName(Customer c) {
		c.name = (c.firstname + " " + c.lastname).trim();
	}

	// ---- location and beacons ----

	private JSONObject getGPSRegions(Req r) {
		double[] here = r.location();
		JSONArray array = new JSONArray();
		for (State.Region g : s.regions) {
			if (here != null && State.distanceKm(here[0], here[1], g.lat, g.lon) < 20) {
				array.put(obj("hash", g.hash, "latitude", g.lat, "longitude", g.lon, "radius", g.radius));
			}
		}
		return obj("regions", array);
	}

	private JSONObject bconGetRegions(Req r) {
		double[] here = r.location();
		JSONArray array = new JSONArray();
		for (State.Beacon b : s.beacons) {
			if (here != null && State.distanceKm(here[0], here[1], b.branch.lat, b.branch.lon) < 10) {
				array.put(obj("uuid", b.uuid, "major", b.major, "minor", b.minor));
			}
		}
		return obj("bcons", array);
	}

	/** Records a region entered or a beacon discovered against the customer and the device. */
	private JSONObject report(Req r, String kind, String key, boolean known) {
		if (!known) {
			throw new ApiError("unknown_" + kind, "Unknown " + kind + " " + key + ".");
		}
		State.Report report = new State.Report();
		report.kind = kind;
		report.key = key;
		report.customer = r.session.customer;
		report.customerParam = r.opt("id_customer");
		report.device = r.opt("pushDeviceId");
		report.time = System.currentTimeMillis();
		s.addReport(report);
		return obj();
	}

	// ---- replies ----

	private JSONObject customerJson(Req r, Customer c) {
		return obj("user_type", "customer", "userid", String.valueOf(c.id), "name", c.name, "phone", c.phone, "max_payment", c.maxPayment,
				"email", c.email, "firstname", c.firstname, "lastname", c.lastname, "ulica", c.street, "mesto", c.city, "ico", c.ico,
				"dic", c.dic, "ic_dph", c.icDph, "pravny_vztah", c.pravnyVztah, "sex", c.sex, "title", c.title, "ui_lang", c.uiLang,
				"avatar", r.img("avatar-" + c.firstname.replaceAll("[^A-Za-z]", "") + c.id), "psc", c.psc);
	}

	private static JSONObject cashierJson(Cashier k) {
		return obj("user_type", "pokladna", "id", k.id, "email", k.email, "type", k.type, "tringelt_allowed", k.branch.tips,
				"ui_lang", k.uiLang, "banners_allowed", k.branch.banners);
	}

	/** What QRCodePage shows once a code is paid (checkQr), or at once for payForItem. */
	private static JSONObject paymentJson(Transaction t) {
		String paid = t.type.equals("payment") ? "Credits paid" : "Credits received";
		return obj("price", money(t.amount), "acc_remaining", money(t.remaining), "qr_code", t.code, "paid_text", paid,
				"remaining_text", "Credits remaining", "title_text", t.title, "qr_usage", t.type, "show_tringelt", tipAllowed(t));
	}

	private static boolean tipAllowed(Transaction t) {
		return t.type.equals("payment") && !t.machine && t.branch.tips && t.tip == 0 && !t.stornoed;
	}

	private JSONObject saleJson(Req r, Sale sale, int id, String hash, int state) {
		return obj("id", id == 0 ? sale.id : id, "amount", sale.amount, "duration_begin_text", sale.begin == null ? "" : sale.begin.format(DAY),
				"duration_end_text", sale.end == null ? "" : sale.end.format(DAY), "logo", r.img(sale.company.logo), "name", sale.name,
				"foto", r.img(sale.photo), "description", sale.description, "sold", sale.sold + "/" + sale.total, "hash", hash,
				"company", sale.company.name, "reservation", sale.reservation, "type", 0, "state", state, "cashback", sale.cashback,
				"allow_cancel", sale.allowCancel, "share_subject", sale.shareSubject, "share_data", sale.shareData, "web", sale.company.web,
				"advertise_url", sale.advertiseUrl, "open_in_webview", sale.openInWebview);
	}

	/** A branch as a shop to add an account at (NewBranchesModel), also the "company" of a no_account error. */
	private JSONObject newBranchJson(Req r, Branch b, Customer c) {
		Company co = b.company;
		long like = s.transactions.values().stream().filter(t -> t.company == co && Boolean.TRUE.equals(t.positive)).count();
		long unlike = s.transactions.values().stream().filter(t -> t.company == co && Boolean.FALSE.equals(t.positive)).count();
		return obj("company_id", co.id, "company_name", co.name, "branch_name", b.name, "branch_logo", r.img(b.logo),
				"company_logo", r.img(co.logo), "tos", co.tos, "type", co.type, "street", b.street, "city", b.city, "zip", b.zip,
				"phone", b.phone, "state", s.account(c, co) == null ? 0 : 1, "web", co.web, "extras", co.extras,
				"like", String.valueOf(like), "unlike", String.valueOf(unlike), "distance", distance(r, b));
	}

	// ---- small helpers ----

	private Sale sale(int id) {
		Sale sale = s.sales.get(id);
		if (sale == null) {
			throw new ApiError("unknown_sale", "Unknown offer.");
		}
		return sale;
	}

	private Company company(int id) {
		Company co = s.companies.get(id);
		if (co == null) {
			throw new ApiError("unknown_company", "Unknown shop.");
		}
		return co;
	}

	private Reservation ownReservation(Req r, int id) {
		for (Reservation res : s.reservations.values()) {
			if (res.id == id && res.customer == r.customer()) {
				return res;
			}
		}
		throw new ApiError("unknown_reservation", "Unknown reservation.");
	}

	private Reservation activeReservation(Customer c, Sale sale) {
		for (Reservation res : s.reservations.values()) {
			if (res.customer == c && res.sale == sale && res.state == 0) {
				return res;
			}
		}
		return null;
	}

	private static boolean running(Sale sale) {
		LocalDate today = LocalDate.now();
		return (sale.begin == null || !sale.begin.isAfter(today)) && (sale.end == null || !sale.end.isBefore(today));
	}

	private static double nearest(Company co, double[] here) {
		return co.branches.stream().mapToDouble(b -> State.distanceKm(here[0], here[1], b.lat, b.lon)).min().orElse(0);
	}

	private static String distance(Req r, Branch b) {
		double[] here = r.location();
		if (here == null) {
			return "";
		}
		double km = State.distanceKm(here[0], here[1], b.lat, b.lon);
		return km < 1 ? Math.round(km * 1000) + " m" : String.format(Locale.US, "%.1f km", km);
	}

	/** Page number `offset` (from 0) of ten. */
	private static <T> List<T> page(Req r, List<T> list) {
		int from = Math.min(list.size(), PAGE * Math.max(0, number(r.opt("offset"), 0)));
		return list.subList(from, Math.min(list.size(), from + PAGE));
	}

	private static void covered(Account a, double price) {
		if (a.credits + 0.001 < price) {
			throw new ApiError("insufficient_credits", "Not enough credits: " + money(a.credits) + " on the account at "
					+ a.company.name + ", " + money(price) + " needed.");
		}
	}

	/** A positive amount as typed (a decimal comma is fine), rounded to cents. */
	private static double amount(String text, String what) {
		try {
			double v = round(Double.parseDouble(text.replace(',', '.')));
			if (v > 0 && !Double.isInfinite(v)) {
				return v;
			}
		} catch (RuntimeException ignored) {
			// fall through to the error
		}
		throw new ApiError("invalid_amount", "Please enter " + what + " as a positive number.");
	}

	private static int number(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			if (fallback >= 0) {
				return fallback;
			}
			throw new ApiError("invalid_number", "Please enter a whole number.");
		}
	}

	private static String language(String lang, String fallback) {
		return lang != null && Arrays.asList("sk", "cs", "en").contains(lang) ? lang : fallback;
	}

	private static String lower(String text) {
		return text == null ? null : text.toLowerCase(Locale.ROOT);
	}

	private static LocalDate day(long time) {
		return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static String money(double v) {
		return String.format(Locale.US, "%.2f", v);
	}

	private static String signed(double v) {
		return (v > 0 ? "+" : "") + money(v);
	}
}
