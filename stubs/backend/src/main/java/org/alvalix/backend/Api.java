/*
 * Replacement for the app's HTTP backend (not available): the endpoints the phone app calls, over
 * state kept in memory. Mails and pushes (hosts that are not rebuilt) go to a mailbox and an outbox,
 * in memory and appended to mailbox.txt / outbox.txt under the backend folder.
 */
package org.alvalix.backend;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {

    static final int PROVIDER_GOOGLE = 11;
    static final int PROVIDER_FACEBOOK = 12;

    /** An error answer: {"transaction":{"code":N,"errors":[{"usrmsg":..}],"data":{..}}}. */
    static final class Fail extends Exception {
        final int status;
        final int code;
        final JSONObject data = new JSONObject();
        private final String[] messages;

        Fail(int status, String... messages) {
            this(status, status, messages);
        }

        Fail(int status, int code, String... messages) {
            super(status + " " + String.join(" ", messages));
            this.status = status;
            this.code = code;
            this.messages = messages;
        }

        String body() {
            JSONArray errors = new JSONArray();
            for (String message : messages) {
                errors.put(new JSONObject().put("usrmsg", message));
            }
            JSONObject transaction = new JSONObject().put("code", code).put("errors", errors).put("data", data);
            return new JSONObject().put("transaction", transaction).toString();
        }
    }

    private static final class User {
        String email;
        String firstName;
        String lastName;
        String password;
        String token;
        JSONArray contacts = new JSONArray();
    }

    private static final class Device {
        String id;
        String alias;
        String type;
        /** Users (e-mail keys) whose device list shows it; a virtual device has one. */
        final Set<String> owners = new LinkedHashSet<String>();
        /** The user whose app uses it; a physical device has none until phone/link. */
        String linkedTo;
        /** Physical devices only: the password on the device's label. */
        String labelPassword;
        String sipName;
        String sipSecret;
        boolean hasXmppAccount;
        String privateKey;
        String publicKey;
        String pushToken;
        String pushPlatform;
        String localNumber = "";
        String primaryDid;
        final List<String> dids = new ArrayList<String>();
        JSONObject e911;
    }

    private final File dir;
    private final Prosody prosody;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    private final Map<String, String> registrationCodes = new HashMap<String, String>();
    private final Map<String, String> recoveryCodes = new HashMap<String, String>();
    private final Set<String> usedNumbers = new HashSet<String>();
    private final List<String[]> numberTable = new ArrayList<String[]>();
    private final Map<String, List<String>> mailbox = new HashMap<String, List<String>>();
    private final List<JSONObject> outbox = new ArrayList<JSONObject>();
    private int nextDeviceId = 1001;

    private interface Endpoint {
        Object call(JSONObject p) throws Fail;
    }

    /** Handler and Auth-Api-Key of every endpoint, by "METHOD path". */
    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    private final Map<String, String> keys = new HashMap<String, String>();

    Api(File dir, Prosody prosody) throws IOException {
        this.dir = dir;
        this.prosody = prosody;
        route("GET user/authcode", "user-api-key", this::authcode);
        route("POST user/user", "user-api-key", this::createUser);
        route("GET user/authenticate", "user-api-key", this::authenticate);
        route("GET user/recover", "user-api-key", this::recover);
        route("POST user/device", "user-api-key", this::addDevice);
        route("GET user/device", "user-api-key", this::deviceInfo);
        route("PUT user/device", "user-api-key", this::registerPush);
        route("PUT user/contact", "user-api-key", this::uploadContacts);
        route("POST phone/link", "phone-api-key", this::link);
        route("PUT phone/provision", "phone-api-key", this::provision);
        route("GET phone/cryptography", "phone-api-key", this::publicKey);
        route("POST notification/message", "notification-api-key", this::push);
        route("GET did/availability", "did-api-key", this::availability);
        route("POST did/assign", "did-api-key", this::assign);
        route("POST e911/e911", "e911-api-key", this::e911);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Api.class.getResourceAsStream("numbers.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    numberTable.add(line.trim().split("\\|"));
                }
            }
        }
    }

    private void route(String route, String key, Endpoint endpoint) {
        endpoints.put(route, endpoint);
        keys.put(route, key);
    }

    /** The Auth-Api-Key the route needs, or null for an unknown route. */
    String keyFor(String route) {
        return keys.get(route);
    }

    boolean knowsPath(String path) {
        for (String route : keys.keySet()) {
            if (route.endsWith(" " + path)) {
                return true;
            }
        }
        return false;
    }

    synchronized Object handle(String route, JSONObject p) throws Fail {
        return endpoints.get(route).call(p);
    }

    // ---------------------------------------------------------------- users

    private JSONObject authcode(JSONObject p) throws Fail {
        String email = s(p, "username").isEmpty() ? s(p, "owner") : s(p, "username");
        if (email.isEmpty()) {
            throw new Fail(406, "The e-mail address is required.");
        }
        if (!s(p, "delivery").isEmpty() && !"email".equals(s(p, "delivery"))) {
            throw new Fail(406, "Codes are only sent by e-mail.");
        }
        boolean exists = users.containsKey(key(email));
        Map<String, String> codes;
        String path;
        String subject;
        if ("registration".equals(s(p, "type"))) {
            if (exists) {
                throw new Fail(409, "An account with this e-mail address already exists.");
            }
            codes = registrationCodes;
            path = "signup";
            subject = "Confirm your VelvaLin account";
        } else if ("recovery".equals(s(p, "type"))) {
            if (!exists) {
                throw new Fail(404, "There is no account with this e-mail address.");
            }
            codes = recoveryCodes;
            path = "recover";
            subject = "Reset your VelvaLin password";
        } else {
            throw new Fail(406, "Unknown code type: " + s(p, "type"));
        }
        // A code asked for again (resend) stays the same until it is used.
        String code = codes.get(key(email));
        if (code == null) {
            code = digits(6);
            codes.put(key(email), code);
        }
        mail(email, subject, "Code: " + code + "\nLink: velvalin://link/" + path + "?code=" + code + "&email=" + encode(email));
        return new JSONObject().put("delivery", "email").put("owner", email);
    }

    private JSONObject createUser(JSONObject p) throws Fail {
        String email = need(p, "username", "The e-mail address");
        if (users.containsKey(key(email))) {
            throw new Fail(409, "An account with this e-mail address already exists.");
        }
        int provider = provider(p);
        User user = new User();
        user.email = email;
        user.password = s(p, "password");
        user.token = s(p, "token");
        if (provider == PROVIDER_GOOGLE || provider == PROVIDER_FACEBOOK) {
            // Google and Facebook users sign in with the token they were created with.
            need(p, "token", "The sign-in token");
        } else {
            need(p, "password", "The password");
            String code = registrationCodes.get(key(email));
            if (code == null || !code.equals(s(p, "code"))) {
                throw new Fail(403, "The confirmation code is not valid.");
            }
            registrationCodes.remove(key(email));
        }
        user.firstName = s(p, "firstname").isEmpty() ? email.substring(0, Math.max(0, email.indexOf('@'))) : s(p, "firstname");
        user.lastName = s(p, "lastname");
        users.put(key(email), user);
        return new JSONObject().put("email", email).put("firstname", user.firstName).put("lastname", user.lastName);
    }

    private JSONObject authenticate(JSONObject p) throws Fail {
        User user = users.get(key(s(p, "username")));
        if (user == null) {
            throw new Fail(403, 10, "There is no account with this e-mail address.");
        }
        int provider = provider(p);
        boolean viaToken = provider == PROVIDER_GOOGLE || provider == PROVIDER_FACEBOOK;
        String expected = viaToken ? user.token : user.password;
        if (expected.isEmpty() || !expected.equals(s(p, "password"))) {
            throw new Fail(403, 11, viaToken ? "This sign-in does not match the account." : "The password is not correct.");
        }
        JSONArray list = new JSONArray();
        for (Device device : devices.values()) {
            if (device.owners.contains(key(user.email))) {
                list.put(new JSONObject().put("id", device.id).put("alias", device.alias).put("type", device.type)
                        .put("linked", key(user.email).equals(device.linkedTo)));
            }
        }
        return new JSONObject().put("firstname", user.firstName).put("lastname", user.lastName)
                .put("email", user.email).put("image", "").put("devices", list);
    }

    private JSONObject recover(JSONObject p) throws Fail {
        User user = user(p);
        if (!"password".equals(s(p, "type"))) {
            throw new Fail(406, "Unknown recovery type: " + s(p, "type"));
        }
        String password = need(p, "newpassword", "The new password");
        String code = recoveryCodes.get(key(user.email));
        if (code == null || !code.equals(s(p, "code"))) {
            throw new Fail(403, "The recovery code is not valid.");
        }
        recoveryCodes.remove(key(user.email));
        user.password = password;
        return new JSONObject();
    }

    // ---------------------------------------------------------------- devices

    private JSONObject addDevice(JSONObject p) throws Fail {
        User user = user(p);
        if (!"vduo".equals(s(p, "type"))) {
            throw new Fail(406, "Only virtual devices (vduo) can be added.");
        }
        String alias = need(p, "alias", "The device alias");
        for (Device device : devices.values()) {
            if (device.owners.contains(key(user.email)) && device.alias.equalsIgnoreCase(alias)) {
                throw new Fail(409, "You already have a device called " + alias + ".");
            }
        }
        Device device = newDevice(alias, "vduo");
        device.owners.add(key(user.email));
        device.linkedTo = key(user.email);
        device.localNumber = onlyDigits(s(p, "phone"));
        return new JSONObject().put("id", device.id).put("alias", alias).put("type", device.type);
    }

    private JSONObject deviceInfo(JSONObject p) throws Fail {
        User user = user(p);
        Device device = linkedDevice(user, s(p, "deviceid"));
        try {
            ensureXmpp(device, user);
        } catch (IOException e) {
            // Asked again on the next request; the answer still carries the credentials.
            System.err.println("[backend] XMPP account " + device.sipName + " not created: " + e.getMessage());
        }
        JSONArray dids = new JSONArray();
        for (String did : device.dids) {
            dids.put(new JSONObject().put("did", did).put("nt_primary", did.equals(device.primaryDid) ? "1" : "0"));
        }
        JSONObject answer = new JSONObject()
                .put("sipcred", new JSONObject().put("name", device.sipName).put("secret", device.sipSecret))
                .put("dids", dids)
                .put("encryption", new JSONObject().put("private_key", device.privateKey));
        if (!device.localNumber.isEmpty()) {
            answer.put("localdid", new JSONObject().put("local_did", device.localNumber));
        }
        return answer;
    }

    private JSONObject registerPush(JSONObject p) throws Fail {
        Device device = linkedDevice(user(p), s(p, "deviceid"));
        device.pushToken = need(p, "token", "The push token");
        device.pushPlatform = s(p, "platform");
        return new JSONObject();
    }

    private JSONObject link(JSONObject p) throws Fail {
        User user = user(p);
        String alias = need(p, "alias", "The device name");
        Device device = null;
        for (Device each : devices.values()) {
            if ("physical".equals(each.type) && each.owners.contains(key(user.email)) && each.alias.equalsIgnoreCase(alias)) {
                device = each;
            }
        }
        if (device == null) {
            throw new Fail(404, "There is no device called " + alias + " on this account.");
        }
        if (!device.labelPassword.equals(s(p, "labelpassword"))) {
            throw new Fail(403, "The device password is not correct.");
        }
        if (device.linkedTo != null && !device.linkedTo.equals(key(user.email))) {
            throw new Fail(415, "This device is already used by another account.");
        }
        device.linkedTo = key(user.email);
        return new JSONObject().put("id", device.id).put("alias", device.alias).put("linked", true);
    }

    private JSONObject provision(JSONObject p) throws Fail {
        Device device = linkedDevice(user(p), s(p, "deviceid"));
        String number = onlyDigits(s(p, "phonenumber"));
        if (number.isEmpty()) {
            throw new Fail(406, "The phone number is required.");
        }
        device.localNumber = number;
        return new JSONObject();
    }

    private JSONObject publicKey(JSONObject p) throws Fail {
        user(p);
        Device device = bySipName(need(p, "sipusername", "The user name"));
        if (device == null || device.publicKey == null) {
            throw new Fail(404, "There is no key for " + s(p, "sipusername") + ".");
        }
        return new JSONObject().put("public_key", device.publicKey).put("status", 1).put("sipusername", device.sipName);
    }

    // ---------------------------------------------------------------- contacts and pushes

    private JSONObject uploadContacts(JSONObject p) throws Fail {
        User user = user(p);
        JSONArray contacts = p.optJSONArray("contacts");
        if (contacts == null) {
            throw new Fail(406, "The contacts are required.");
        }
        List<Device> mine = new ArrayList<Device>();
        if (s(p, "deviceid").isEmpty()) {
            mine.addAll(linkedDevices(user));
        } else {
            mine.add(linkedDevice(user, s(p, "deviceid")));
        }
        user.contacts = contacts;
        Set<String> emails = new HashSet<String>();
        Set<String> numbers = new HashSet<String>();
        for (int i = 0; i < contacts.length(); i++) {
            Object contact = contacts.opt(i);
            if (contact instanceof JSONObject) {
                collect(((JSONObject) contact).optJSONArray("emails"), "email", emails);
                collect(((JSONObject) contact).optJSONArray("phones"), "phone", numbers);
            }
        }
        JSONArray added = new JSONArray();
        try {
            for (User other : users.values()) {
                if (other == user || !(emails.contains(key(other.email)) || hasNumber(other, numbers))) {
                    continue;
                }
                for (Device theirs : linkedDevices(other)) {
                    ensureXmpp(theirs, other);
                    for (Device device : mine) {
                        ensureXmpp(device, user);
                        prosody.addContact(device.sipName, theirs.sipName, other.email, user.email);
                    }
                    added.put(new JSONObject().put("username", other.email).put("nick", theirs.sipName));
                }
            }
        } catch (IOException e) {
            throw new Fail(503, "The roster could not be updated: " + e.getMessage());
        }
        return new JSONObject().put("contacts", added);
    }

    private JSONObject push(JSONObject p) throws Fail {
        user(p);
        Device to = bySipName(need(p, "addressto", "The recipient"));
        if (to == null) {
            throw new Fail(404, "There is no user " + s(p, "addressto") + ".");
        }
        if (to.pushToken == null) {
            throw new Fail(404, "The recipient has no device registered for push messages.");
        }
        Device from = bySipName(s(p, "addressfrom"));
        User sender = from == null || from.linkedTo == null ? null : users.get(from.linkedTo);
        String fromName = sender == null ? s(p, "username") : (sender.firstName + " " + sender.lastName).trim();
        JSONObject data = new JSONObject().put("addressfrom", s(p, "addressfrom")).put("fromName", fromName)
                .put("message", s(p, "message"));
        JSONObject record = new JSONObject().put("time", new Date().toString()).put("platform", to.pushPlatform)
                .put("token", to.pushToken).put("recipient", to.linkedTo == null ? "" : to.linkedTo)
                .put("subject", s(p, "subject")).put("data", data);
        outbox.add(record);
        append("outbox.txt", record.toString() + "\n");
        return new JSONObject().put("sent", 1);
    }

    // ---------------------------------------------------------------- numbers and E911

    private JSONArray availability(JSONObject p) throws Fail {
        String country = country(p, "countrycode");
        String state = need(p, "stateprovince", "The state or province").toUpperCase(Locale.ROOT);
        JSONArray answer = new JSONArray();
        if ("npa".equals(s(p, "type"))) {
            Set<String> npas = new LinkedHashSet<String>();
            for (String[] row : numberTable) {
                if (row[0].equals(country) && row[1].equals(state)) {
                    npas.add(row[2]);
                }
            }
            for (String npa : npas) {
                answer.put(new JSONObject().put("npa", npa));
            }
        } else if ("npanxx".equals(s(p, "type"))) {
            String npa = need(p, "npa", "The area code");
            for (String[] row : numberTable) {
                if (row[0].equals(country) && row[1].equals(state) && row[2].equals(npa)) {
                    answer.put(new JSONObject().put("nxx", row[3]).put("city", row[4]).put("zone", row[5]));
                }
            }
        } else {
            throw new Fail(406, "Unknown availability type: " + s(p, "type"));
        }
        if (answer.length() == 0) {
            throw new Fail(404, "No numbers are available there.");
        }
        return answer;
    }

    private JSONObject assign(JSONObject p) throws Fail {
        Device device = devices.get(need(p, "deviceid", "The device"));
        if (device == null) {
            throw new Fail(404, "There is no such device.");
        }
        String country = country(p, "countrycode");
        String state = s(p, "stateprovince").toUpperCase(Locale.ROOT);
        String npa = need(p, "npa", "The area code");
        String nxx = need(p, "nxx", "The exchange");
        boolean known = false;
        for (String[] row : numberTable) {
            known |= row[0].equals(country) && row[1].equals(state) && row[2].equals(npa) && row[3].equals(nxx);
        }
        if (!known) {
            throw new Fail(404, "No numbers are available in " + npa + "-" + nxx + ".");
        }
        int start = random.nextInt(10000);
        String did = null;
        for (int i = 0; i < 10000 && did == null; i++) {
            String candidate = npa + nxx + String.format(Locale.ROOT, "%04d", (start + i) % 10000);
            if (!usedNumbers.contains(candidate)) {
                did = candidate;
            }
        }
        if (did == null) {
            throw new Fail(404, "No numbers are left in " + npa + "-" + nxx + ".");
        }
        usedNumbers.add(did);
        device.dids.add(did);
        if (!"false".equals(s(p, "primary")) || device.primaryDid == null) {
            device.primaryDid = did;
        }
        return new JSONObject().put("did", did);
    }

    private JSONObject e911(JSONObject p) throws Fail {
        Device device = devices.get(s(p, "deviceid"));
        if (device == null) {
            throw new Fail(404, "There is no such device.");
        }
        List<String> missing = new ArrayList<String>();
        String[][] required = { { "address", "The street address" }, { "city", "The city" },
                { "state", "The state or province" }, { "zipcode", "The zip code" } };
        for (String[] field : required) {
            if (s(p, field[0]).isEmpty()) {
                missing.add(field[1] + " is required.");
            }
        }
        if (!missing.isEmpty()) {
            throw new Fail(406, missing.toArray(new String[0]));
        }
        String country = s(p, "country").toUpperCase(Locale.ROOT);
        boolean canada = country.equals("CA") || country.equals("CAN");
        boolean usa = country.isEmpty() || country.equals("US") || country.equals("USA");
        String zip = s(p, "zipcode");
        String fixed = canada ? canadianZip(zip) : usa ? usZip(zip) : zip;
        if (fixed == null) {
            throw new Fail(406, "The zip code " + zip + " is not valid.");
        }
        JSONObject address = suggestion(p, fixed);
        if (!fixed.equals(zip)) {
            Fail fail = new Fail(424, "The zip code does not match the address; please choose the corrected address.");
            fail.data.put("suggestions", new JSONArray().put(address));
            throw fail;
        }
        device.e911 = address;
        return address;
    }

    /** The address as sent, with the zip replaced and the street split into its parts. */
    private static JSONObject suggestion(JSONObject p, String zip) {
        String address = s(p, "address").replaceAll("\\s+", " ");
        String[] words = address.split(" ");
        int first = 0;
        int last = words.length;
        String number = "";
        String preDirection = "";
        String streetType = "";
        if (words[0].matches("\\d+\\w*")) {
            number = words[first++];
        }
        if (last - first > 1 && words[first].toUpperCase(Locale.ROOT).matches("N|S|E|W|NE|NW|SE|SW")) {
            preDirection = words[first++].toUpperCase(Locale.ROOT);
        }
        if (last - first > 1 && words[last - 1].toUpperCase(Locale.ROOT).matches(
                "ST|STREET|AVE|AVENUE|RD|ROAD|BLVD|BOULEVARD|DR|DRIVE|LN|LANE|CT|COURT|WAY|PL|PLACE|TER|HWY")) {
            streetType = words[--last];
        }
        StringBuilder street = new StringBuilder();
        for (int i = first; i < last; i++) {
            street.append(i > first ? " " : "").append(words[i]);
        }
        return new JSONObject().put("address", address).put("house_number", number).put("house_suffix", "")
                .put("pre_direction", preDirection).put("street_name", street.toString()).put("street_type", streetType)
                .put("post_direction", "").put("location_type", s(p, "location").isEmpty() ? "" : "APT ")
                .put("location", s(p, "location")).put("city", s(p, "city"))
                .put("state", s(p, "state").toUpperCase(Locale.ROOT)).put("zip", zip);
    }

    /** US zip: 5 digits or ZIP+4; the corrected form, or null if there is none. */
    private static String usZip(String zip) {
        if (zip.matches("\\d{5}(-\\d{4})?")) {
            return zip;
        }
        String digits = onlyDigits(zip);
        if (digits.length() == 9) {
            return digits.substring(0, 5) + "-" + digits.substring(5);
        }
        return digits.length() >= 5 ? digits.substring(0, 5) : null;
    }

    /** Canadian postal code "A1A 1A1"; the corrected form, or null if there is none. */
    private static String canadianZip(String zip) {
        if (zip.matches("[A-Z]\\d[A-Z] \\d[A-Z]\\d")) {
            return zip;
        }
        String compact = zip.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        return compact.matches("[A-Z]\\d[A-Z]\\d[A-Z]\\d") ? compact.substring(0, 3) + " " + compact.substring(3) : null;
    }

    // ---------------------------------------------------------------- for tests and people (Backend's inspect/ paths)

    synchronized Object inspect(String what, Map<String, String> q) throws Fail {
        String email = q.containsKey("email") ? q.get("email") : "";
        switch (what) {
        case "ping":
            return new JSONObject().put("backend", "velvalin");
        case "mails":
            JSONArray mails = new JSONArray();
            if (mailbox.containsKey(key(email))) {
                for (String mail : mailbox.get(key(email))) {
                    mails.put(mail);
                }
            }
            return mails;
        case "pushes":
            JSONArray pushes = new JSONArray();
            for (JSONObject record : outbox) {
                if (!q.containsKey("token") || q.get("token").equals(record.opt("token"))) {
                    pushes.put(record);
                }
            }
            return pushes;
        case "device":
            Device device = devices.get(q.get("id"));
            if (device == null) {
                throw new Fail(404, "There is no such device.");
            }
            JSONArray dids = new JSONArray();
            for (String did : device.dids) {
                dids.put(did);
            }
            return new JSONObject().put("id", device.id).put("alias", device.alias).put("type", device.type)
                    .put("pushtoken", device.pushToken == null ? "" : device.pushToken)
                    .put("localnumber", device.localNumber).put("sipname", device.sipName == null ? "" : device.sipName)
                    .put("primarydid", device.primaryDid == null ? "" : device.primaryDid).put("dids", dids)
                    .put("e911", device.e911 == null ? new JSONObject() : device.e911);
        case "contacts":
            User user = users.get(key(email));
            return user == null ? new JSONArray() : user.contacts;
        case "duo":
            return addPhysicalDevice(email, q.containsKey("alias") ? q.get("alias") : "");
        default:
            throw new Fail(404, "Unknown inspection: " + what);
        }
    }

    /**
     * A physical device (DUO) shown in the device list of the user with this e-mail, not linked yet.
     * The same alias again adds the user to the existing device (which a second user then cannot
     * link: 415). The label password is answered and mailed to the user.
     */
    private JSONObject addPhysicalDevice(String email, String alias) throws Fail {
        if (email.isEmpty() || alias.isEmpty()) {
            throw new Fail(406, "The e-mail address and the alias are required.");
        }
        Device device = null;
        for (Device each : devices.values()) {
            if ("physical".equals(each.type) && each.alias.equalsIgnoreCase(alias)) {
                device = each;
            }
        }
        if (device == null) {
            device = newDevice(alias, "physical");
            device.labelPassword = digits(8);
        }
        device.owners.add(key(email));
        mail(email, "Your VelvaLin DUO " + device.alias, "Device: " + device.alias + "\nDevice password: " + device.labelPassword);
        return new JSONObject().put("id", device.id).put("alias", device.alias).put("password", device.labelPassword);
    }

    // ---------------------------------------------------------------- helpers

    private Device newDevice(String alias, String type) {
        Device device = new Device();
        device.id = Integer.toString(nextDeviceId++);
        device.alias = alias;
        device.type = type;
        devices.put(device.id, device);
        return device;
    }

    /** XMPP name, password and RSA pair of a device (made once), and its account on prosody. */
    private void ensureXmpp(Device device, User user) throws IOException {
        if (device.sipName == null) {
            String local = user.email.substring(0, Math.max(0, user.email.indexOf('@')))
                    .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            device.sipName = (local.isEmpty() ? "user" : local.substring(0, Math.min(12, local.length())))
                    + "." + device.id + "." + Integer.toHexString(0x1000 + random.nextInt(0xf000));
            device.sipSecret = letters(16);
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048, random);
                KeyPair pair = generator.generateKeyPair();
                device.privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
                device.publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("no RSA key pair generator", e);
            }
        }
        if (!device.hasXmppAccount) {
            prosody.createAccount(device.sipName, device.sipSecret);
            device.hasXmppAccount = true;
        }
    }

    private User user(JSONObject p) throws Fail {
        User user = users.get(key(s(p, "username")));
        if (user == null) {
            throw new Fail(404, "There is no account with this e-mail address.");
        }
        return user;
    }

    /** The user's device with this id, which the user's app may use. */
    private Device linkedDevice(User user, String id) throws Fail {
        Device device = devices.get(id);
        if (device == null || !device.owners.contains(key(user.email))) {
            throw new Fail(404, "There is no such device on this account.");
        }
        if (!key(user.email).equals(device.linkedTo)) {
            throw new Fail(403, "This device is not linked to this account yet.");
        }
        return device;
    }

    private List<Device> linkedDevices(User user) {
        List<Device> list = new ArrayList<Device>();
        for (Device device : devices.values()) {
            if (key(user.email).equals(device.linkedTo)) {
                list.add(device);
            }
        }
        return list;
    }

    private Device bySipName(String name) {
        for (Device device : devices.values()) {
            if (name.equals(device.sipName)) {
                return device;
            }
        }
        return null;
    }

    /** Phone numbers compare by their last 10 digits. */
    private boolean hasNumber(User user, Set<String> numbers) {
        for (Device device : linkedDevices(user)) {
            List<String> own = new ArrayList<String>(device.dids);
            own.add(device.localNumber);
            for (String number : own) {
                if (numbers.contains(lastTen(number))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collect(JSONArray items, String field, Set<String> into) {
        for (int i = 0; items != null && i < items.length(); i++) {
            Object item = items.opt(i);
            if (item instanceof JSONObject && !s((JSONObject) item, field).isEmpty()) {
                into.add(field.equals("phone") ? lastTen(s((JSONObject) item, field)) : key(s((JSONObject) item, field)));
            }
        }
    }

    private static String lastTen(String number) {
        String digits = onlyDigits(number);
        return digits.isEmpty() ? "-" : digits.substring(Math.max(0, digits.length() - 10));
    }

    private void mail(String to, String subject, String text) {
        String mail = "To: " + to + "\nSubject: " + subject + "\n" + text;
        List<String> box = mailbox.get(key(to));
        if (box == null) {
            box = new ArrayList<String>();
            mailbox.put(key(to), box);
        }
        box.add(mail);
        append("mailbox.txt", "---- " + new Date() + "\n" + mail + "\n\n");
    }

    private void append(String file, String text) {
        try {
            Files.createDirectories(dir.toPath());
            Files.write(new File(dir, file).toPath(), text.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("[backend] cannot write " + file + " in " + dir + ": " + e.getMessage());
        }
    }

    /** A parameter as trimmed text ("" when absent or null); numbers and booleans as written. */
    static String s(JSONObject p, String name) {
        Object value = p.opt(name);
        return value == null || JSONObject.NULL.equals(value) ? "" : String.valueOf(value).trim();
    }

    private static String need(JSONObject p, String name, String label) throws Fail {
        if (s(p, name).isEmpty()) {
            throw new Fail(406, label + " is required.");
        }
        return s(p, name);
    }

    private static int provider(JSONObject p) {
        try {
            return Integer.parseInt(s(p, "provider"));
        } catch (NumberFormatException e) {
            return 3;
        }
    }

    private static String country(JSONObject p, String name) throws Fail {
        String country = need(p, name, "The country").toUpperCase(Locale.ROOT);
        return country.equals("US") ? "USA" : country.equals("CA") ? "CAN" : country;
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String onlyDigits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private String digits(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            out.append(random.nextInt(10));
        }
        return out.toString();
    }

    private String letters(int count) {
        String pool = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) {
            out.append(pool.charAt(random.nextInt(pool.length())));
        }
        return out.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
