/*
 * Replacement for the app's HTTP backend (not available): the part that talks to the XMPP server.
 * Accounts and roster items are made inside the running prosody through its admin console
 * (mod_admin_telnet, 127.0.0.1:5582, configured by .ci/prosody.cfg.lua), so online sessions see
 * roster changes at once. When the console is not reachable, accounts fall back to
 * "prosodyctl register".
 */
package org.alvalix.backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

final class Prosody {

    static final String DOMAIN = "localhost";

    private final String host;
    private final int port;

    Prosody(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** System property backend.prosody.console = host:port (default 127.0.0.1:5582). */
    static Prosody fromProperties() {
        String value = System.getProperty("backend.prosody.console", "127.0.0.1:5582");
        int colon = value.lastIndexOf(':');
        return new Prosody(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
    }

    /** Creates name@localhost with the password, or sets the password when the account exists. */
    void createAccount(String name, String secret) throws IOException {
        String jid = lua(name + "@" + DOMAIN);
        String reply;
        try {
            reply = run("user:create(" + jid + ", " + lua(secret) + ")");
        } catch (ConnectException e) {
            prosodyctl("register", name, DOMAIN, secret);
            return;
        }
        if (reply.contains("OK: User created")) {
            // Every account starts with an empty vCard, which the app loads before it sets the avatar.
            run("> local st = require(\"util.stanza\"); require(\"core.storagemanager\").open(\"" + DOMAIN + "\", \"vcard\")"
                    + ":set(" + lua(name) + ", st.preserialize(st.stanza(\"vCard\", {xmlns = \"vcard-temp\"})))");
            return;
        }
        if (reply.contains("User exists")) {
            reply = run("user:password(" + jid + ", " + lua(secret) + ")");
            if (reply.contains("OK:")) {
                return;
            }
        }
        throw new IOException("prosody did not create " + name + "@" + DOMAIN + ": " + reply.trim());
    }

    /**
     * Puts contact into user's roster (subscription "to": user sees the contact's presence and last
     * activity) under contactName, and user into the contact's roster ("from") under userName.
     * Existing items keep their name; the subscriptions merge ("to" + "from" = "both").
     */
    void addContact(String user, String contact, String contactName, String userName) throws IOException {
        String reply = run("> local rm = require \"core.rostermanager\";"
                + " local function add(u, c, name, dir)"
                + " local r = rm.load_roster(u, \"" + DOMAIN + "\");"
                + " local it = r[c] or { subscription = \"none\", groups = {} };"
                + " local s = it.subscription;"
                + " if s == \"none\" then s = dir elseif s ~= dir then s = \"both\" end;"
                + " it.subscription = s; it.name = it.name or name;"
                + " if dir == \"to\" then it.ask = nil end;"
                + " r[c] = it;"
                + " assert(rm.save_roster(u, \"" + DOMAIN + "\", r, c), \"roster not saved for \" .. u);"
                + " rm.roster_push(u, \"" + DOMAIN + "\", c) end;"
                + " add(" + lua(user) + ", " + lua(contact + "@" + DOMAIN) + ", " + lua(contactName) + ", \"to\");"
                + " add(" + lua(contact) + ", " + lua(user + "@" + DOMAIN) + ", " + lua(userName) + ", \"from\");"
                + " return \"roster ok\"");
        if (!reply.contains("Result: roster ok")) {
            throw new IOException("prosody did not add " + contact + " to the roster of " + user + ": " + reply.trim());
        }
    }

    /** Sends one console line and returns the reply (lines starting with "| "). */
    private String run(String line) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            socket.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            readReply(in);
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return readReply(in);
        }
    }

    /** The console ends every reply with a NUL byte. */
    private static String readReply(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) > 0) {
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void prosodyctl(String... args) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = "prosodyctl";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try (InputStream in = process.getInputStream()) {
            while ((n = in.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
            if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IOException("prosodyctl " + args[0] + " failed: " + output.toString("UTF-8").trim());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running prosodyctl", e);
        } finally {
            process.destroy();
        }
    }

    private static String lua(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }
}
