// Stands in for the app's production backend: the endpoints StampoServer calls, answered from the state Backend keeps.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The endpoints StampoServer calls. Everything the server holds is one JSON tree, st:
 * the seed file's keys plus sessions {code: user id}, users {id: {password, profile, identities,
 * device_token, categories, cards {program id: {added, opened, count, stamps, rewards, redeemed_at,
 * barcode}}, acknowledged, user_data, surveys}}, log [uploads] and next_id.
 */
final class Api {

	/** An error answer: {"error": message} with this status. */
	static final class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** One request: query parameters, the JSON body (flat strings or a raw document), the session user. */
	static final class Req {
		final String method, path, code, contentType;
		final Map<String, String> query = new HashMap<>();
		final JsonObject body;
		final byte[] raw;
		Matcher m;
		String userId;
		JsonObject user;

		Req(String method, String path, String rawQuery, String auth, String contentType, byte[] raw) {
			this.method = method;
			this.path = path;
			this.contentType = contentType;
			this.raw = raw;
			this.code = auth != null && auth.startsWith("code=") ? auth.substring(5) : null;
			if (rawQuery != null) {
				for (String kv : rawQuery.split("&")) {
					int i = kv.indexOf('=');
					if (!kv.isEmpty()) {
						query.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
					}
				}
			}
			JsonObject b = new JsonObject();
			if (raw.length > 0 && (contentType == null || !contentType.startsWith("multipart/"))) {
				try {
					b = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
				} catch (JsonParseException | IllegalStateException e) {
					throw new Fail(400, "The body is not a JSON object.");
				}
			}
			body = b;
		}

		/** A value sent: from the JSON body, else from the query. */
		String p(String key) {
			String v = s(body, key);
			return v != null ? v : query.get(key);
		}

		long id(int group) {
			return Long.parseLong(m.group(group));
		}

		int i(String key, int def) {
			try {
				return p(key) == null ? def : Integer.parseInt(p(key));
			} catch (NumberFormatException e) {
				throw new Fail(400, "Not a number: " + key);
			}
		}

		double d(String key) {
			try {
				return p(key) == null ? 0 : Double.parseDouble(p(key));
			} catch (NumberFormatException e) {
				throw new Fail(400, "Not a number: " + key);
			}
		}

		private static String dec(String s) {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}
	}

	private interface Handler {
		JsonElement run(Req r);
	}

	private record Route(String method, Pattern path, boolean open, Handler handler) {
	}

	/** Program types 1-6 and the key of their own object in a program. */
	private static final String[] TYPE_KEYS = {null, "stamp_card", "membership", "barcode", "coupon", "announcement",
			"stepup_stamp_card"};
	private static final Map<String, Integer> SNS = Map.of("facebook", 1, "native", 2, "twitter", 3, "google", 4, "firebase", 5);

	JsonObject st;
	private final List<Route> routes = new ArrayList<>();

	Api() {
		on("POST", "/api5/session/open/temporary", true, this::openTemporary);
		on("POST", "/api5/session/open/native", true, this::openNative);
		on("POST", "/api5/session/open/(facebook|google|twitter)", true, this::openSocial);
		on("POST", "/api5/session/close", true, this::close);
		on("POST", "/api5/auth/native", false, this::authNative);
		on("POST", "/api5/auth/(facebook|google|twitter|firebase)", false, this::authSocial);
		on("POST", "/api5/verification/digits", false, this::verifyDigits);
		on("GET", "/api5/profile", false, r -> profile(r.user));
		on("POST", "/api5/profile", false, this::updateProfile);
		on("POST", "/api5/profile/password", false, this::changePassword);
		on("POST", "/api5/profile/password/reset", true, this::resetPassword);
		on("POST", "/api5/profile/email", false, this::changeEmail);
		on("POST", "/api5/user_data/(\\d+)/(add|remove)", false, this::userData);
		on("GET", "/api5/categories", false, r -> categories(st.getAsJsonArray("categories"), selection(r.user)));
		on("POST", "/api5/categories", false, this::selectCategories);
		on("GET", "/api5/important_notices", false, this::notices);
		on("POST", "/api5/important_notices", false, this::acknowledge);
		on("GET", "/api5/search", false, this::search);
		on("GET", "/api5/search/support_places", false,
				r -> idNames(page(r, nearby(r, matching(places(r.user, false), r.p(""))))));
		on("GET", "/api5/places", false, r -> arr(page(r, nearby(r, places(r.user, true))), pl -> place(r.user, pl, true)));
		on("GET", "/api5/place/(\\d+)", false, r -> place(r.user, placeById(r.id(1)), true));
		on("GET", "/api5/place/(\\d+)/related_places", false, r -> idNames(page(r, nearby(r, related(placeById(r.id(1)))))));
		on("GET", "/api5/programs", false, this::programs);
		on("GET", "/api5/program/fence", false, this::fences);
		on("GET", "/api5/program/(\\d+)", false, r -> prog(r.user, programById(r.id(1)), true));
		on("POST", "/api5/program/(\\d+)/add", false, this::addProgram);
		on("POST", "/api5/program/(\\d+)/remove", false, this::removeProgram);
		on("POST", "/api5/program/(\\d+)/open", false, this::openProgram);
		on("POST", "/api5/program/(\\d+)/activate", false, this::activate);
		on("GET", "/api5/program/(\\d+)/places", false, r -> idNames(page(r, nearby(r, placesOf(programById(r.id(1)))))));
		on("GET", "/api5/program/(\\d+)/pre_redeem_check", false, this::preRedeemCheck);
		on("POST", "/api5/program/(\\d+)/redeem", false, this::redeem);
		on("POST", "/api5/accumulate(/lowtouch)?", false, this::accumulate);
		on("GET", "/api5/offers", false, this::offers);
		on("GET", "/api5/offers/offline", false, this::offersOffline);
		on("GET", "/", false, this::counts);
		on("POST", "/api5/location", false, this::keep);
		on("GET", "/api5/zone/wifi_ap/ssid", false, this::ssids);
		on("POST", "/api5/zone/wifi_ap/levels", false, this::levels);
		on("GET", "/api5/zone/beacons", false, this::beacons);
		on("GET", "/api5/zone/status", false, this::zoneStatus);
		on("POST", "/api5/zone/offline/activities", false, this::zoneActivities);
		on("POST", "/api5/program/offline/activities", false, this::programActivities);
		on("POST", "/api5/data/(signal|sensor)", false, this::keep);
		on("POST", "/api5/support_inquiry", false, this::keep);
		on("POST", "/api5/qr/upload", false, this::upload);
		on("GET", "/api5/survey/(\\d+)", false, r -> survey(surveyById(r.id(1))));
		on("POST", "/api5/survey/(\\d+)", false, this::answerSurvey);
		on("GET", "/api5/check_client_version", true, this::version);
	}

	private void on(String method, String path, boolean open, Handler h) {
		routes.add(new Route(method, Pattern.compile(path), open, h));
	}

	void load(JsonObject seed) {
		st = seed;
		child(st, "sessions");
		child(st, "users");
		list(st, "log");
	}

	/** Finds the route; without a known session only the open ones answer (401 otherwise). */
	JsonElement call(Req r) {
		boolean known = false;
		for (Route route : routes) {
			Matcher m = route.path.matcher(r.path);
			if (!m.matches()) {
				continue;
			}
			known = true;
			if (route.method.equals(r.method)) {
				r.m = m;
				r.userId = r.code == null ? null : s(sessions(), r.code);
				r.user = r.userId == null ? null : users().getAsJsonObject(r.userId);
				if (r.user == null && !route.open) {
					throw new Fail(401, "Your session has expired. Please sign in again.");
				}
				return route.handler.run(r);
			}
		}
		throw new Fail(known ? 405 : 404, "No such endpoint: " + r.method + " " + r.path);
	}

	// ---- sessions and sign-in

	private JsonElement openTemporary(Req r) {
		String token = r.p("device_token");
		String id = null;
		for (Map.Entry<String, JsonElement> e : users().entrySet()) {
			JsonObject u = e.getValue().getAsJsonObject();
			if (token != null && token.equals(s(u, "device_token")) && num(u.getAsJsonObject("profile"), "sns", 0) == 0) {
				id = e.getKey();
			}
		}
		if (id == null) {
			id = newUser(0);
		}
		users().getAsJsonObject(id).addProperty("device_token", token);
		return obj("code", openSession(id), "profile", profile(users().getAsJsonObject(id)));
	}

	private JsonElement openNative(Req r) {
		Map.Entry<String, JsonObject> e = checkPassword(r);
		if (r.p("device_token") != null) {
			e.getValue().addProperty("device_token", r.p("device_token"));
		}
		return obj("code", openSession(e.getKey()), "profile", profile(e.getValue()));
	}

	/** A social token signs in its user, or a new one; tokens on the seed's refused list get 403. */
	private JsonElement openSocial(Req r) {
		String provider = r.m.group(1), token = checkToken(r, provider);
		String id = userByIdentity(provider, token);
		if (id == null) {
			id = newUser(SNS.get(provider));
			child(users().getAsJsonObject(id), "identities").addProperty(provider, token);
		}
		return obj("code", openSession(id), "profile", profile(users().getAsJsonObject(id)));
	}

	private JsonElement close(Req r) {
		if (r.code != null) {
			sessions().remove(r.code);
		}
		return obj();
	}

	/** Signs the current session in as the user with this email and password. */
	private JsonElement authNative(Req r) {
		Map.Entry<String, JsonObject> e = checkPassword(r);
		sessions().addProperty(r.code, e.getKey());
		return obj("profile", profile(e.getValue()));
	}

	/** The session moves to the token's user; an unknown token is linked to the session's user. Firebase verifies the phone. */
	private JsonElement authSocial(Req r) {
		String provider = r.m.group(1);
		String token = checkToken(r, provider);
		String id = userByIdentity(provider, token);
		if (id == null) {
			id = r.userId;
			child(r.user, "identities").addProperty(provider, token);
			if (SNS.containsKey(provider) && num(r.user.getAsJsonObject("profile"), "sns", 0) == 0) {
				r.user.getAsJsonObject("profile").addProperty("sns", SNS.get(provider));
			}
		}
		sessions().addProperty(r.code, id);
		JsonObject u = users().getAsJsonObject(id);
		if (provider.equals("firebase")) {
			verify(u);
		}
		return obj("profile", profile(u));
	}

	private JsonElement verifyDigits(Req r) {
		if (r.p("x_verify_credentials_authorization") == null || r.p("x_verify_credentials_authorization").isEmpty()) {
			throw new Fail(400, "No credentials to verify.");
		}
		verify(r.user);
		return obj("profile", profile(r.user));
	}

	private static void verify(JsonObject u) {
		u.getAsJsonObject("profile").addProperty("verified", true);
		u.getAsJsonObject("profile").remove("verification_summary");
	}

	private String checkToken(Req r, String provider) {
		String token = r.p(provider.equals("firebase") ? "access_token" : "token");
		if (token == null || token.isEmpty()) {
			throw new Fail(400, "No " + provider + " token.");
		}
		for (JsonElement refused : list(st, "refused_tokens")) {
			if (refused.getAsString().equals(token)) {
				throw new Fail(403, "This " + provider + " account can't be used to sign in.");
			}
		}
		return token;
	}

	private Map.Entry<String, JsonObject> checkPassword(Req r) {
		Map.Entry<String, JsonObject> e = userByEmail(r.p("email"));
		if (e == null || r.p("password") == null || !r.p("password").equals(s(e.getValue(), "password"))) {
			throw new Fail(403, "The email address or the password is not correct.");
		}
		return e;
	}

	private String openSession(String userId) {
		String code = UUID.randomUUID().toString().replace("-", "");
		sessions().addProperty(code, userId);
		return code;
	}

	private String newUser(int sns) {
		String id = nextId();
		users().add(id, obj("categories", "-1", "profile", obj("gender", 0, "verified", false, "sns", sns,
				"is_private", false, "push_notification", true, "geofence", true, "needs_tos_date", 0,
				"changed_gender_count", 0, "change_gender_limit", 1)));
		return id;
	}

	// ---- profile

	static JsonObject profile(JsonObject u) {
		JsonObject p = u.getAsJsonObject("profile").deepCopy();
		p.addProperty("has_password", u.has("password"));
		return p;
	}

	/** Merges what is sent; the gender changes at most change_gender_limit times; needs_tos_date accepts the terms. */
	private JsonElement updateProfile(Req r) {
		JsonObject p = r.user.getAsJsonObject("profile");
		String email = r.p("email");
		if (email != null && !email.equalsIgnoreCase(s(p, "email"))) {
			checkEmail(email);
		}
		long gender = r.i("gender", 0), oldGender = num(p, "gender", 0);
		boolean genderChange = gender != 0 && oldGender != 0 && gender != oldGender;
		if (genderChange && num(p, "changed_gender_count", 0) >= num(p, "change_gender_limit", 1)) {
			throw new Fail(403, "The gender can't be changed any more.");
		}
		if (email != null) {
			p.addProperty("email", email);
		}
		if (r.p("password") != null) {
			r.user.addProperty("password", r.p("password"));
			if (num(p, "sns", 0) == 0) {
				p.addProperty("sns", SNS.get("native"));
			}
		}
		for (String k : List.of("first_name", "last_name", "postal_code", "birthday")) {
			if (r.p(k) != null) {
				p.addProperty(k, r.p(k));
			}
		}
		if (gender != 0) {
			p.addProperty("gender", gender);
			p.addProperty("changed_gender_count", num(p, "changed_gender_count", 0) + (genderChange ? 1 : 0));
		}
		for (String k : List.of("is_private", "push_notification", "geofence")) {
			if (r.p(k) != null) {
				p.addProperty(k, Boolean.parseBoolean(r.p(k)));
			}
		}
		long tos = num(p, "needs_tos_date", 0);
		if (r.p("needs_tos_date") != null && tos != 0 && Long.parseLong(r.p("needs_tos_date")) >= tos) {
			p.addProperty("needs_tos_date", 0);
			p.remove("tos_summary");
		}
		return profile(r.user);
	}

	/** Checks the current password when the user has one; sets the new one when sent. */
	private JsonElement changePassword(Req r) {
		if (r.user.has("password") && !Objects.equals(r.p("current_password"), s(r.user, "password"))) {
			throw new Fail(403, "The current password is not correct.");
		}
		if (r.p("new_password") != null) {
			r.user.addProperty("password", r.p("new_password"));
		}
		return obj();
	}

	private JsonElement resetPassword(Req r) {
		if (userByEmail(r.p("email")) == null) {
			throw new Fail(404, "No account uses this email address.");
		}
		keep(r);
		return obj("extra_message", "We sent a link to reset your password to " + r.p("email") + ".");
	}

	private JsonElement changeEmail(Req r) {
		String email = r.p("new_email");
		checkEmail(email);
		r.user.getAsJsonObject("profile").addProperty("email", email);
		r.user.getAsJsonObject("profile").addProperty("verified", false);
		return profile(r.user);
	}

	private void checkEmail(String email) {
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Fail(400, "This is not an email address.");
		}
		if (userByEmail(email) != null) {
			throw new Fail(409, "This email address is already registered.");
		}
	}

	/** Stores (add) or forgets (remove) the user's data for a program's user_data; add also adds the card. */
	private JsonElement userData(Req r) {
		String udId = r.m.group(1);
		JsonObject program = null;
		for (JsonObject p : programs()) {
			if (p.has("user_data") && udId.equals(s(p.getAsJsonObject("user_data"), "id"))) {
				program = p;
			}
		}
		if (program == null) {
			throw new Fail(404, "No such user data.");
		}
		if (r.m.group(2).equals("add")) {
			if (r.p("data") == null || r.p("data").isEmpty()) {
				throw new Fail(400, "No data.");
			}
			child(r.user, "user_data").add(udId, obj("data", r.p("data"), "format", r.i("format", 0)));
			cardFor(r.user, id(program)).addProperty("added", true);
		} else {
			child(r.user, "user_data").remove(udId);
		}
		return userDataOf(r.user, program);
	}

	/** The app reads the confirmation as delete_confirmation (stored) and delete_message (UserData): both are sent. */
	private static JsonObject userDataOf(JsonObject u, JsonObject program) {
		JsonObject d = program.getAsJsonObject("user_data").deepCopy();
		d.add("delete_message", d.get("delete_confirmation"));
		JsonObject mine = u.has("user_data") ? u.getAsJsonObject("user_data").getAsJsonObject(s(d, "id")) : null;
		if (mine != null) {
			merge(d, mine);
		}
		return d;
	}

	// ---- categories and notices

	private static Set<String> selection(JsonObject u) {
		Set<String> ids = new HashSet<>(List.of(Objects.requireNonNullElse(s(u, "categories"), "-1").split(",")));
		ids.remove("-1");
		return ids;
	}

	/** The tree with each category's "selected"; with no filter ("-1") every one is selected, as the app reads it. */
	private static JsonArray categories(JsonArray tree, Set<String> selected) {
		JsonArray out = new JsonArray();
		for (JsonObject c : objs(tree)) {
			JsonObject o = obj("id", c.get("id"), "name", c.get("name"), "selected",
					selected.isEmpty() || selected.contains(s(c, "id")));
			if (c.has("subs")) {
				o.add("subs", categories(c.getAsJsonArray("subs"), selected));
			}
			out.add(o);
		}
		return out;
	}

	/** Keeps "3,7" (category ids, each must exist) or "-1" (no filter) for the user. */
	private JsonElement selectCategories(Req r) {
		String sel = Objects.requireNonNullElse(r.p("selected"), "-1");
		for (String id : sel.split(",")) {
			if (!id.equals("-1") && categoryName(id) == null) {
				throw new Fail(400, "No category " + id + ".");
			}
		}
		r.user.addProperty("categories", sel);
		return obj("selected", sel);
	}

	private String categoryName(String id) {
		for (JsonObject c : objs(st.getAsJsonArray("categories"))) {
			for (JsonObject x : concat(List.of(c), objs(list(c, "subs")))) {
				if (id.equals(s(x, "id"))) {
					return s(x, "name");
				}
			}
		}
		return null;
	}

	/** A category id and its parent's. */
	private Set<String> withParent(String id) {
		Set<String> ids = new HashSet<>(Set.of(id));
		for (JsonObject c : objs(st.getAsJsonArray("categories"))) {
			for (JsonObject sub : objs(list(c, "subs"))) {
				if (id.equals(s(sub, "id"))) {
					ids.add(s(c, "id"));
				}
			}
		}
		return ids;
	}

	private JsonElement notices(Req r) {
		JsonArray out = new JsonArray();
		JsonArray seen = list(r.user, "acknowledged");
		for (JsonObject n : objs(st.getAsJsonArray("notices"))) {
			if (!seen.contains(n.get("id"))) {
				out.add(n);
			}
		}
		return out;
	}

	/** Acknowledges the notices sent (important_notice_ids, a JSON array) and answers the ones left. */
	private JsonElement acknowledge(Req r) {
		JsonElement ids = r.body.get("important_notice_ids");
		if (ids == null || !ids.isJsonArray()) {
			throw new Fail(400, "No important_notice_ids.");
		}
		for (JsonElement id : ids.getAsJsonArray()) {
			list(r.user, "acknowledged").add(new JsonPrimitive(id.getAsLong()));
		}
		return notices(r);
	}

	// ---- places and programs

	private List<JsonObject> places(JsonObject u, boolean filtered) {
		Set<String> sel = selection(u);
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject pl : objs(st.getAsJsonArray("places"))) {
			boolean match = sel.isEmpty() || !filtered;
			for (JsonElement c : list(pl, "category_ids")) {
				match |= withParent(c.getAsString()).stream().anyMatch(sel::contains);
			}
			if (match) {
				out.add(pl);
			}
		}
		return out;
	}

	private List<JsonObject> programs() {
		return objs(st.getAsJsonArray("programs"));
	}

	private JsonObject placeById(long id) {
		for (JsonObject pl : objs(st.getAsJsonArray("places"))) {
			if (id(pl) == id) {
				return pl;
			}
		}
		throw new Fail(404, "No place " + id + ".");
	}

	private JsonObject programById(long id) {
		for (JsonObject p : programs()) {
			if (id(p) == id) {
				return p;
			}
		}
		throw new Fail(404, "No program " + id + ".");
	}

	private List<JsonObject> placesOf(JsonObject program) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement id : list(program, "place_ids")) {
			out.add(placeById(id.getAsLong()));
		}
		return out;
	}

	private List<JsonObject> programsAt(JsonObject place) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject p : programs()) {
			if (list(p, "place_ids").contains(place.get("id"))) {
				out.add(p);
			}
		}
		return out;
	}

	/** Other places that share a program with this one. */
	private List<JsonObject> related(JsonObject place) {
		Set<JsonObject> out = new LinkedHashSet<>();
		for (JsonObject p : programsAt(place)) {
			out.addAll(placesOf(p));
		}
		out.remove(place);
		return new ArrayList<>(out);
	}

	/** PLACE: the seed place with its categories, friends, related places, is_my_place, is_filtered and (withPrograms) its programs. */
	private JsonObject place(JsonObject u, JsonObject pl, boolean withPrograms) {
		JsonObject o = pl.deepCopy();
		o.remove("category_ids");
		JsonArray cats = new JsonArray();
		for (JsonElement c : list(pl, "category_ids")) {
			cats.add(obj("id", c, "name", categoryName(c.getAsString())));
		}
		o.add("categories", cats);
		if (!o.has("friends")) {
			o.add("friends", new JsonArray());
		}
		List<JsonObject> related = related(pl);
		// sent even when empty: the place detail fetches the place again until it has come with them
		o.add("related_places", idNames(related));
		o.addProperty("related_places_count", related.size());
		boolean mine = false;
		JsonArray progs = new JsonArray();
		for (JsonObject p : programsAt(pl)) {
			mine |= bool(card(u, id(p)), "added");
			progs.add(prog(u, p, false));
		}
		o.addProperty("is_my_place", mine);
		// kept by the user's category filter (every place is, with no filter)
		o.addProperty("is_filtered", places(u, true).contains(pl));
		if (withPrograms) {
			o.add("programs", progs);
		}
		return o;
	}

	/** PROG: the seed program with the user's state (added, is_new, count, stamps, ranks, coupon flags, ...). */
	private JsonObject prog(JsonObject u, JsonObject p, boolean withPlaces) {
		JsonObject o = p.deepCopy();
		for (String k : List.of("place_ids", "section", "survey_id", "user_data", "pre_redeem_check", "kind")) {
			o.remove(k);
		}
		JsonObject c = card(u, id(p));
		int type = type(p);
		o.addProperty("added", bool(c, "added"));
		o.addProperty("is_new", !bool(c, "opened"));
		o.addProperty("places_count", list(p, "place_ids").size());
		if (withPlaces) {
			o.add("places", arr(placesOf(p), pl -> place(u, pl, false)));
		}
		if (p.has("survey_id")) {
			o.add("survey", obj("id", p.get("survey_id")));
		}
		if (p.has("user_data")) {
			o.add("user_data", userDataOf(u, p));
		}
		JsonObject t = o.getAsJsonObject(TYPE_KEYS[type]);
		long count = num(c, "count", 0);
		switch (type) {
		case 1, 6 -> {
			t.addProperty("count", count);
			t.add("stamps", list(c, "stamps").deepCopy());
			if (type == 6) {
				t.add("rewards", list(c, "rewards").deepCopy());
			}
		}
		case 2 -> {
			t.addProperty("count", count);
			for (JsonObject rank : objs(t.getAsJsonArray("ranks"))) {
				if (num(rank, "threshold", 0) <= count) {
					t.add("current_rank", rank);
				}
			}
		}
		case 3 -> {
			String code = c.has("barcode") ? s(c, "barcode")
					: p.has("user_data") ? s(userDataOf(u, p), "data") : null;
			if (code != null) {
				t.addProperty("code", code);
			}
		}
		case 4 -> {
			// addable: the program can go to My Stuff at all (the detail's star adds, or for a coupon removes, by "added")
			t.addProperty("addable", !t.has("addable") || bool(t, "addable"));
			t.addProperty("redeemable", !(bool(t, "one_time") && c.has("redeemed_at")));
			t.addProperty("opened", bool(c, "opened"));
			if (c.has("redeemed_at")) {
				t.add("redeemed_at", c.get("redeemed_at"));
			}
		}
		case 5 -> {
			t.addProperty("addable", !t.has("addable") || bool(t, "addable"));
			if (bool(c, "opened")) {
				t.addProperty("opened", true);
			}
		}
		default -> throw new Fail(500, "Program " + id(p) + " has no type 1-6.");
		}
		return o;
	}

	/** Places (type -1, id) and programs (types 1/2/3/6 with place_id, 4/5 with id) whose name holds the query (parameter ""). */
	private JsonElement search(Req r) {
		List<JsonObject> hits = new ArrayList<>();
		for (JsonObject pl : nearby(r, matching(places(r.user, false), r.p("")))) {
			hits.add(obj("type", -1, "id", pl.get("id"), "name", pl.get("name")));
		}
		for (JsonObject p : matching(programs(), r.p(""))) {
			JsonObject hit = obj("type", type(p), "id", p.get("id"), "name", p.get("name"));
			List<JsonObject> at = nearby(r, placesOf(p));
			if (type(p) != 4 && type(p) != 5 && !at.isEmpty()) {
				hit.add("place_id", at.get(0).get("id"));
			}
			hits.add(hit);
		}
		return arr(page(r, hits), h -> h);
	}

	/** Public programs of the types sent ("1236" = 1, 2, 3, 6), paged, grouped by section. */
	private JsonElement programs(Req r) {
		String types = r.p("type");
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject p : programs()) {
			if (bool(p, "public") && (types == null || types.indexOf((char) ('0' + type(p))) >= 0)) {
				list.add(p);
			}
		}
		Map<String, JsonArray> sections = new LinkedHashMap<>();
		for (JsonObject p : page(r, list)) {
			sections.computeIfAbsent(Objects.requireNonNullElse(s(p, "section"), ""), k -> new JsonArray())
					.add(prog(r.user, p, true));
		}
		JsonArray out = new JsonArray();
		sections.forEach((name, progs) -> out.add(obj("section_name", name, "programs", progs)));
		return out;
	}

	/** The fences within 20 km of the position sent, nearest first. */
	private JsonElement fences(Req r) {
		JsonArray out = new JsonArray();
		List<JsonObject> fences = objs(st.getAsJsonArray("fences"));
		fences.sort(Comparator.comparingDouble(f -> distance(r, placeById(num(f, "place_id", 0)))));
		for (JsonObject f : fences) {
			JsonObject pl = placeById(num(f, "place_id", 0)), p = programById(num(f, "program_id", 0));
			if (distance(r, pl) <= 20_000) {
				out.add(obj("id", f.get("id"), "latitude", pl.get("latitude"), "longitude", pl.get("longitude"),
						"radius", f.get("radius"), "program", obj("id", p.get("id"), "name", p.get("name"),
								"expires_at", p.get("expires_at")), "place", obj("id", pl.get("id"), "name", pl.get("name"))));
			}
		}
		return out;
	}

	private JsonElement addProgram(Req r) {
		JsonObject p = programById(r.id(1));
		long placeId = r.i("place_id", 0);
		if (placeId != 0 && !list(p, "place_ids").contains(new JsonPrimitive(placeId))) {
			throw new Fail(400, p.get("name").getAsString() + " is not offered at place " + placeId + ".");
		}
		JsonObject c = cardFor(r.user, id(p));
		c.addProperty("added", true);
		if (r.p("barcode") != null && r.p("format") != null) {
			c.addProperty("barcode", r.p("barcode"));
			c.addProperty("format", r.p("format"));
		}
		return prog(r.user, p, true);
	}

	private JsonElement removeProgram(Req r) {
		JsonObject p = programById(r.id(1));
		if (!bool(card(r.user, id(p)), "added")) {
			throw new Fail(404, "This card is not in your cards.");
		}
		cardFor(r.user, id(p)).addProperty("added", false);
		return prog(r.user, p, true);
	}

	private JsonElement openProgram(Req r) {
		JsonObject p = programById(r.id(1));
		cardFor(r.user, id(p)).addProperty("opened", true);
		return prog(r.user, p, true);
	}

	/** The ids come joined with "" ("101104"): split into known program ids, longest first; each is marked activated for the user. */
	private JsonElement activate(Req r) {
		String joined = r.m.group(1);
		List<JsonObject> found = new ArrayList<>();
		int i = 0;
		while (i < joined.length()) {
			int j = joined.length();
			while (j > i && !isProgramId(joined.substring(i, j))) {
				j--;
			}
			if (j == i) {
				throw new Fail(404, "No program in " + joined.substring(i) + ".");
			}
			found.add(programById(Long.parseLong(joined.substring(i, j))));
			cardFor(r.user, id(found.get(found.size() - 1))).addProperty("activated", true);
			i = j;
		}
		return arr(found, p -> prog(r.user, p, true));
	}

	private boolean isProgramId(String id) {
		return programs().stream().anyMatch(p -> id.equals(s(p, "id")));
	}

	private JsonElement preRedeemCheck(Req r) {
		JsonObject p = programById(r.id(1));
		return p.has("pre_redeem_check") ? p.get("pre_redeem_check")
				: obj("restricted", false, "restrictions", new JsonArray());
	}

	/**
	 * Stamp card: needs count >= challenge_count, then starts again. Step-up: needs an earned reward of
	 * rank_index. Coupon: refused while its pre-redeem check is restricted and, one_time, once used.
	 * A code sent (content, "", ssid+bssid) must belong to one of the program's places.
	 */
	private JsonElement redeem(Req r) {
		JsonObject p = programById(r.id(1));
		JsonObject code = lookup(r::p), place = null;
		if (code != null) {
			place = placeById(num(code, "place_id", 0));
			if (!list(p, "place_ids").contains(place.get("id"))) {
				throw new Fail(403, s(p, "name") + " can't be redeemed at " + s(place, "name") + ".");
			}
		}
		JsonObject c = cardFor(r.user, id(p)), t = p.getAsJsonObject(TYPE_KEYS[type(p)]);
		switch (type(p)) {
		case 1 -> {
			if (num(c, "count", 0) < num(t, "challenge_count", 0)) {
				throw new Fail(403, "Collect " + num(t, "challenge_count", 0) + " stamps first.");
			}
			c.addProperty("count", 0);
			c.add("stamps", new JsonArray());
		}
		case 6 -> {
			int rank = r.i("rank_index", -1);
			JsonArray rewards = list(c, "rewards");
			JsonObject reward = objs(rewards).stream().filter(x -> num(x, "rank_index", -2) == rank).findFirst()
					.orElseThrow(() -> new Fail(403, "This reward has not been earned."));
			rewards.remove(reward);
		}
		case 4 -> {
			if (bool(t, "require_pre_redeem_check") && bool(p.getAsJsonObject("pre_redeem_check"), "restricted")) {
				throw new Fail(403, s(p.getAsJsonObject("pre_redeem_check"), "message"));
			}
			if (bool(t, "one_time") && c.has("redeemed_at")) {
				throw new Fail(403, "This coupon has been used.");
			}
			c.addProperty("redeemed_at", now());
		}
		default -> throw new Fail(403, s(p, "name") + " can't be redeemed.");
		}
		return obj("place", place == null ? null : place(r.user, place, false), "program", prog(r.user, p, true));
	}

	/** A check-in: the QR content, MAC (""), Wi-Fi, device or beacon sent is looked up in the seed's codes. */
	private JsonElement accumulate(Req r) {
		JsonObject code = lookup(r::p);
		if (code == null) {
			throw new Fail(400, "Nothing to check in with.");
		}
		return checkIn(r.user, code);
	}

	/** The codes entry for what is sent, null when nothing is sent; 404 when it is unknown. */
	private JsonObject lookup(Function<String, String> v) {
		List<String> keys = new ArrayList<>();
		if (v.apply("content") != null) {
			keys.add("qr:" + v.apply("content"));
		}
		if (v.apply("") != null) {
			keys.add("mac:" + v.apply("").toLowerCase());
		}
		if (v.apply("ssid") != null && v.apply("bssid") != null) {
			keys.add("wifi:" + v.apply("ssid") + "/" + v.apply("bssid").toLowerCase());
		}
		if (v.apply("model_name") != null && v.apply("mac_address") != null) {
			keys.add("device:" + v.apply("model_name") + "/" + v.apply("mac_address").toLowerCase());
		}
		if (v.apply("uuid") != null && v.apply("major") != null && v.apply("minor") != null) {
			keys.add("beacon:" + v.apply("uuid").toLowerCase() + "/" + v.apply("major") + "/" + v.apply("minor"));
		}
		for (String k : keys) {
			if (child(st, "codes").has(k)) {
				return child(st, "codes").getAsJsonObject(k);
			}
		}
		if (!keys.isEmpty()) {
			throw new Fail(404, "This code is not known here.");
		}
		return null;
	}

	private JsonObject checkIn(JsonObject u, JsonObject code) {
		JsonObject place = placeById(num(code, "place_id", 0)), p = programById(num(code, "program_id", 0));
		long stampId = stamp(u, p, place, 1);
		if (stampId < 0) {
			throw new Fail(403, "This card is full. Redeem it first.");
		}
		JsonObject c = card(u, id(p)), t = p.getAsJsonObject(TYPE_KEYS[type(p)]);
		long count = num(c, "count", 0), challenge = num(t, "challenge_count", 1);
		String message = type(p) == 2 ? s(p, "name") + ": " + count + " points"
				: s(p, "name") + ": " + ((count - 1) % challenge + 1) + " of " + challenge + " stamps";
		return obj("stamp_id", stampId, "message", message, "place", place(u, place, true), "program", prog(u, p, true));
	}

	/**
	 * Adds up to n stamps (a stamp card stops at challenge_count; a membership counts points) and adds
	 * the card. Step-up: each card of challenge_count stamps earns rank i's reward at its threshold
	 * (is_only_first_time ranks on the first card only). Answers the last stamp id, -1 when none fit.
	 */
	private long stamp(JsonObject u, JsonObject p, JsonObject place, int n) {
		int type = type(p);
		if (type != 1 && type != 2 && type != 6) {
			throw new Fail(403, s(p, "name") + " takes no stamps.");
		}
		JsonObject c = cardFor(u, id(p)), t = p.getAsJsonObject(TYPE_KEYS[type]);
		long challenge = num(t, "challenge_count", 0), stampId = -1;
		c.addProperty("added", true);
		for (int i = 0; i < n && !(type == 1 && num(c, "count", 0) >= challenge); i++) {
			long count = num(c, "count", 0) + 1;
			c.addProperty("count", count);
			stampId = Long.parseLong(nextId());
			if (type != 2) {
				list(c, "stamps").add(obj("id", stampId, "date", now(), "place_id", place.get("id")));
			}
			if (type == 6) {
				long cardIndex = (count - 1) / challenge, position = (count - 1) % challenge + 1;
				List<JsonObject> ranks = objs(t.getAsJsonArray("ranks"));
				for (int k = 0; k < ranks.size(); k++) {
					if (num(ranks.get(k), "threshold", 0) == position && !(bool(ranks.get(k), "is_only_first_time") && cardIndex > 0)) {
						list(c, "rewards").add(obj("rank_index", k, "card_index", cardIndex));
					}
				}
			}
		}
		return stampId;
	}

	// ---- offers and counts

	/** Public coupons and announcements, nearest first; with a category filter only those at a place it keeps. */
	private List<JsonObject> offerPrograms(Req r) {
		List<JsonObject> out = new ArrayList<>();
		List<JsonObject> kept = places(r.user, true);
		for (JsonObject p : programs()) {
			if (bool(p, "public") && (type(p) == 4 || type(p) == 5)
					&& (list(p, "place_ids").isEmpty() || placesOf(p).stream().anyMatch(kept::contains))) {
				out.add(p);
			}
		}
		out.sort(Comparator.comparingDouble(p -> nearby(r, placesOf(p)).stream().mapToDouble(pl -> distance(r, pl))
				.min().orElse(Double.MAX_VALUE)));
		return out;
	}

	private JsonElement offers(Req r) {
		List<JsonObject> all = offerPrograms(r);
		long unopened = all.stream().filter(p -> !bool(card(r.user, id(p)), "opened")).count();
		return obj("offers", arr(page(r, all), p -> prog(r.user, p, true)), "total_unopened", unopened);
	}

	/** Offers that started after updated_at (the last answer's updated_at), as records. */
	private JsonElement offersOffline(Req r) {
		long since = Long.parseLong(Objects.requireNonNullElse(r.p("updated_at"), "0"));
		List<JsonObject> all = offerPrograms(r);
		JsonArray offers = new JsonArray();
		for (JsonObject p : all) {
			if (num(p, "starts_at", 0) > since) {
				offers.add(prog(r.user, p, false));
			}
		}
		long unopened = all.stream().filter(p -> !bool(card(r.user, id(p)), "opened")).count();
		return obj("total_unopened", unopened, "updated_at", now(), "offers", offers);
	}

	/** GET on the bare base URL: totals of the user's added programs by kind, and the unopened ones. */
	private JsonElement counts(Req r) {
		JsonObject o = new JsonObject();
		for (String kind : List.of("cards", "coupons", "vouchers", "events", "announcements")) {
			o.addProperty("total_" + kind, 0);
			if (!kind.equals("cards")) {
				o.addProperty("new_" + kind, 0);
			}
		}
		for (JsonObject p : programs()) {
			JsonObject c = card(r.user, id(p));
			String kind = p.has("kind") ? s(p, "kind") : type(p) == 4 ? "coupons" : type(p) == 5 ? "announcements" : "cards";
			if (bool(c, "added")) {
				o.addProperty("total_" + kind, num(o, "total_" + kind, 0) + 1);
				if (o.has("new_" + kind) && !bool(c, "opened")) {
					o.addProperty("new_" + kind, num(o, "new_" + kind, 0) + 1);
				}
			}
		}
		return o;
	}

	// ---- zone and uploads

	private JsonElement ssids(Req r) {
		Map<String, JsonObject> out = new LinkedHashMap<>();
		for (JsonObject ap : objs(st.getAsJsonArray("wifi_aps"))) {
			out.putIfAbsent(s(ap, "ssid"), obj("ssid", ap.get("ssid"), "send_reports", bool(ap, "send_reports")));
		}
		return arr(out.values(), o -> o);
	}

	/** The known access points among those sent (under the key ""), with their levels. */
	private JsonElement levels(Req r) {
		JsonArray out = new JsonArray();
		JsonArray sent = r.body.has("") ? r.body.getAsJsonArray("") : new JsonArray();
		for (JsonObject ap : objs(st.getAsJsonArray("wifi_aps"))) {
			if (objs(sent).stream().anyMatch(x -> s(ap, "bssid").equalsIgnoreCase(s(x, "bssid")))) {
				JsonObject o = ap.deepCopy();
				o.remove("place_id");
				o.remove("send_reports");
				out.add(o);
			}
		}
		return out;
	}

	private JsonElement beacons(Req r) {
		return arr(objs(st.getAsJsonArray("beacons")), b -> obj("uuid", b.get("uuid"), "zone", b.get("zone"),
				"low_touch", b.get("low_touch")));
	}

	private JsonElement zoneStatus(Req r) {
		JsonObject texts = st.getAsJsonObject("zone_status");
		for (JsonObject ap : objs(st.getAsJsonArray("wifi_aps"))) {
			if (s(ap, "bssid").equalsIgnoreCase(Objects.requireNonNullElse(r.p("bssid"), ""))) {
				JsonObject pl = placeById(num(ap, "place_id", 0));
				return obj("message", String.format(s(texts, "known"), s(pl, "name")), "place_id", pl.get("id"));
			}
		}
		return obj("message", s(texts, "unknown"));
	}

	/** Keeps the activities; each low-touch event (7) with a known device or beacon stamps like a check-in. */
	private JsonElement zoneActivities(Req r) {
		keep(r);
		JsonObject result = obj();
		for (JsonObject a : objs(list(r.body, "activities"))) {
			if ("7".equals(s(a, "event"))) {
				try {
					JsonObject code = lookup(k -> s(a, k));
					if (code != null) {
						result = checkIn(r.user, code);
					}
				} catch (Fail unknownOrFull) {
					// the other activities still count
				}
			}
		}
		return result;
	}

	/** Replays what was done offline (event 1 opens, 2 adds, 4 removes a card); answers the last program. */
	private JsonElement programActivities(Req r) {
		keep(r);
		JsonObject last = null;
		for (JsonObject a : objs(list(r.body, "activities"))) {
			last = programById(num(a, "program_id", 0));
			long event = num(a, "event", 0);
			if (event == 1) {
				cardFor(r.user, id(last)).addProperty("opened", true);
			} else if (event == 2 || event == 4) {
				cardFor(r.user, id(last)).addProperty("added", event == 2);
			}
		}
		return last == null ? obj() : obj("program", prog(r.user, last, true));
	}

	/** Location, data and support uploads go to the log. */
	private JsonElement keep(Req r) {
		JsonArray log = list(st, "log");
		log.add(obj("path", r.path, "at", now(), "user", r.userId, "body", r.body));
		return obj("id", log.size());
	}

	/** The multipart QR photo (part "file") is logged with its name and size. */
	private JsonElement upload(Req r) {
		String text = new String(r.raw, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"file\"");
		int start = text.indexOf("\r\n\r\n", Math.max(part, 0));
		String boundary = r.contentType == null ? null : r.contentType.replaceAll(".*boundary=", "");
		int end = boundary == null ? -1 : text.indexOf("\r\n--" + boundary, start);
		if (part < 0 || start < 0 || end < 0) {
			throw new Fail(400, "No file part.");
		}
		Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(part, start));
		JsonArray log = list(st, "log");
		log.add(obj("path", r.path, "at", now(), "user", r.userId, "file", name.find() ? name.group(1) : null,
				"bytes", end - start - 4));
		return obj("id", log.size());
	}

	// ---- surveys and version

	private JsonObject surveyById(long id) {
		for (JsonObject s : objs(st.getAsJsonArray("surveys"))) {
			if (id(s) == id) {
				return s;
			}
		}
		throw new Fail(404, "No survey " + id + ".");
	}

	private static JsonObject survey(JsonObject s) {
		JsonObject o = s.deepCopy();
		o.remove("program_id");
		return o;
	}

	/** Answers (question id -> answer) once per user; required questions must be answered; gives points_for_reply stamps. */
	private JsonElement answerSurvey(Req r) {
		JsonObject s = surveyById(r.id(1));
		JsonObject answered = child(r.user, "surveys");
		if (answered.has(s(s, "id"))) {
			throw new Fail(403, "You have answered this survey.");
		}
		JsonObject answers = new JsonObject();
		for (JsonObject q : objs(s.getAsJsonArray("questions"))) {
			String a = r.p(s(q, "id"));
			if (bool(q, "is_required") && (a == null || a.isEmpty())) {
				throw new Fail(400, "Please answer: " + s(q, "question"));
			}
			if (a != null) {
				answers.addProperty(s(q, "id"), a);
			}
		}
		answered.add(s(s, "id"), answers);
		JsonObject p = programById(num(s, "program_id", 0)), place = placesOf(p).get(0);
		int delta = (int) num(s, "points_for_reply", 0);
		stamp(r.user, p, place, delta);
		return obj("place", place(r.user, place, false), "program", prog(r.user, p, true), "delta", delta,
				"extra_message", "Thank you for answering. " + delta + " stamps were added.");
	}

	private JsonElement version(Req r) {
		int v = r.i("version", 0);
		boolean update = v < num(st, "latest_version", 0);
		return obj("update_available", update, "coerce", v < num(st, "min_version", 0),
				"message", update ? s(st, "update_message") : null);
	}

	// ---- users, cards and paging

	JsonObject users() {
		return child(st, "users");
	}

	private JsonObject sessions() {
		return child(st, "sessions");
	}

	Map.Entry<String, JsonObject> userByEmail(String email) {
		for (Map.Entry<String, JsonElement> e : users().entrySet()) {
			if (email != null && email.equalsIgnoreCase(s(e.getValue().getAsJsonObject().getAsJsonObject("profile"), "email"))) {
				return Map.entry(e.getKey(), e.getValue().getAsJsonObject());
			}
		}
		return null;
	}

	private String userByIdentity(String provider, String token) {
		for (Map.Entry<String, JsonElement> e : users().entrySet()) {
			if (token.equals(s(e.getValue().getAsJsonObject().getAsJsonObject("identities"), provider))) {
				return e.getKey();
			}
		}
		return null;
	}

	/** The user's card state for a program (empty, not stored, when there is none). */
	private static JsonObject card(JsonObject u, long programId) {
		JsonObject cards = u.getAsJsonObject("cards");
		JsonObject c = cards == null ? null : cards.getAsJsonObject(String.valueOf(programId));
		return c == null ? new JsonObject() : c;
	}

	private static JsonObject cardFor(JsonObject u, long programId) {
		return child(child(u, "cards"), String.valueOf(programId));
	}

	private String nextId() {
		long n = num(st, "next_id", 1000);
		st.addProperty("next_id", n + 1);
		return String.valueOf(n);
	}

	private static List<JsonObject> matching(List<JsonObject> items, String query) {
		String q = Objects.requireNonNullElse(query, "").toLowerCase();
		return items.stream().filter(o -> s(o, "name").toLowerCase().contains(q)).toList();
	}

	/** Nearest first when a position is sent. */
	private static List<JsonObject> nearby(Req r, List<JsonObject> places) {
		List<JsonObject> out = new ArrayList<>(places);
		out.sort(Comparator.comparingDouble(pl -> distance(r, pl)));
		return out;
	}

	/** Metres from the position sent (0 when none is sent). */
	private static double distance(Req r, JsonObject pl) {
		double lat = r.d("latitude"), lng = r.d("longitude");
		if (lat == 0 && lng == 0) {
			return 0;
		}
		double dLat = Math.toRadians(num(pl, "latitude") - lat), dLng = Math.toRadians(num(pl, "longitude") - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(num(pl, "latitude"))) * Math.pow(Math.sin(dLng / 2), 2);
		return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** page (from 0) and limit (default 20). */
	private static <T> List<T> page(Req r, List<T> items) {
		int limit = r.i("limit", 20), from = r.i("page", 0) * limit;
		return from >= items.size() || from < 0 ? List.of() : items.subList(from, Math.min(items.size(), from + limit));
	}

	private static JsonArray idNames(List<JsonObject> items) {
		return arr(items, o -> obj("id", o.get("id"), "name", o.get("name")));
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// ---- JSON helpers

	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long num(JsonObject o, String k, long def) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? def : e.getAsLong();
	}

	private static double num(JsonObject o, String k) {
		return o.get(k).getAsDouble();
	}

	static boolean bool(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	private static long id(JsonObject o) {
		return num(o, "id", 0);
	}

	private static int type(JsonObject p) {
		return (int) num(p, "type", 0);
	}

	/** An object from key, value pairs; null values are left out. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v != null && !(v instanceof JsonNull)) {
				o.add((String) kv[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
						: v instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(v.toString()));
			}
		}
		return o;
	}

	private static <T> JsonArray arr(Collection<T> items, Function<T, ? extends JsonElement> f) {
		JsonArray a = new JsonArray();
		items.forEach(i -> a.add(f.apply(i)));
		return a;
	}

	private static List<JsonObject> objs(JsonArray a) {
		List<JsonObject> out = new ArrayList<>();
		if (a != null) {
			a.forEach(e -> out.add(e.getAsJsonObject()));
		}
		return out;
	}

	private static <T> List<T> concat(List<T> a, List<T> b) {
		List<T> out = new ArrayList<>(a);
		out.addAll(b);
		return out;
	}

	static JsonObject child(JsonObject o, String k) {
		if (!(o.get(k) instanceof JsonObject)) {
			o.add(k, new JsonObject());
		}
		return o.getAsJsonObject(k);
	}

	private static JsonArray list(JsonObject o, String k) {
		if (!(o.get(k) instanceof JsonArray)) {
			o.add(k, new JsonArray());
		}
		return o.getAsJsonArray(k);
	}

	/** Copies from into into; objects present in both are merged key by key. */
	static void merge(JsonObject into, JsonObject from) {
		for (Map.Entry<String, JsonElement> e : from.entrySet()) {
			if (e.getValue().isJsonObject() && into.get(e.getKey()) instanceof JsonObject o) {
				merge(o, e.getValue().getAsJsonObject());
			} else {
				into.add(e.getKey(), e.getValue().deepCopy());
			}
		}
	}
}
