-- Prosody configuration for the phone app's XMPP server on this machine (written to
-- /etc/prosody/prosody.cfg.lua by .ci/setup-prosody.sh; the certificate paths are made there).
-- Domain "localhost", c2s on 5222 with STARTTLS required, group chat on conference.localhost.
-- The backend replacement (stubs/backend) creates accounts and roster items through the admin
-- console on 127.0.0.1:5582 (mod_admin_telnet; it only listens on the loopback interface).

admins = { }

modules_enabled = {
	"roster";        -- rosters (jabber:iq:roster)
	"saslauth";      -- SASL login
	"tls";           -- STARTTLS
	"disco";         -- service discovery
	"vcard";         -- vcard-temp (XEP-0054), stored as sent
	"lastactivity";  -- last activity (XEP-0012)
	"smacks";        -- stream management (XEP-0198)
	"ping";          -- XMPP ping
	"offline";       -- store messages for offline users
	"posix";         -- daemonize, pid file
	"admin_telnet";  -- local admin console used by the backend replacement
}

-- No server-to-server, no HTTP.
modules_disabled = { "s2s"; "dialback"; "s2s_auth_certs"; "http" }

c2s_ports = { 5222 }
c2s_require_encryption = true
-- Photos go inside one message as Base64; the 256 KiB default refuses a camera-size one.
c2s_stanza_size_limit = 16*1024*1024
allow_registration = false
authentication = "internal_hashed"

console_ports = { 5582 }
console_interfaces = { "127.0.0.1" }
console_banner = "short"

ssl = {
	certificate = "/etc/prosody/certs/localhost.crt";
	key = "/etc/prosody/certs/localhost.key";
}

pidfile = "/run/prosody/prosody.pid"
data_path = "/var/lib/prosody"

log = {
	info = "/var/log/prosody/prosody.log";
	error = "/var/log/prosody/prosody.err";
}

VirtualHost "localhost"

-- Group chat; any local user may create a room.
Component "conference.localhost" "muc"
	restrict_room_creation = "local"
