#!/usr/bin/env bash
# Installs and (re)starts the XMPP server the phone app talks to: Debian's prosody on localhost:5222
# with STARTTLS required, a self-signed certificate for "localhost", and a truststore holding that
# certificate at <repo>/target/prosody/truststore.jks (password "changeit") for the JVMs that connect.
# Run as root; safe to run again (also while prosody runs). Works without systemd.
set -euo pipefail
cd "$(dirname "$0")/.."
REPO="$(pwd)"
CERTS=/etc/prosody/certs
TRUST_DIR="$REPO/target/prosody"

export DEBIAN_FRONTEND=noninteractive
if ! apt-get install -y -qq prosody openssl >/dev/null; then
    apt-get update -qq
    apt-get install -y -qq prosody openssl >/dev/null
fi
command -v keytool >/dev/null || { echo "keytool (a JDK) is needed for the truststore" >&2; exit 1; }

# Configuration: the repo's file replaces Debian's (kept once as prosody.cfg.lua.debian).
if [ ! -e /etc/prosody/prosody.cfg.lua.debian ] && [ -e /etc/prosody/prosody.cfg.lua ]; then
    cp /etc/prosody/prosody.cfg.lua /etc/prosody/prosody.cfg.lua.debian
fi
install -m 0640 -o root -g prosody .ci/prosody.cfg.lua /etc/prosody/prosody.cfg.lua

# Certificate for "localhost" (CN and subjectAltName); kept while it is still valid for a day.
mkdir -p "$CERTS"
if ! openssl x509 -in "$CERTS/localhost.crt" -noout -checkend 86400 >/dev/null 2>&1 \
        || ! openssl x509 -in "$CERTS/localhost.crt" -noout -ext subjectAltName 2>/dev/null | grep -q 'DNS:localhost' \
        || [ ! -s "$CERTS/localhost.key" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
        -addext "subjectAltName=DNS:localhost" \
        -keyout "$CERTS/localhost.key" -out "$CERTS/localhost.crt" 2>/dev/null
fi
chown root:prosody "$CERTS" "$CERTS/localhost.key" "$CERTS/localhost.crt"
chmod 0750 "$CERTS"
chmod 0640 "$CERTS/localhost.key"
chmod 0644 "$CERTS/localhost.crt"

# Truststore with that certificate.
mkdir -p "$TRUST_DIR"
rm -f "$TRUST_DIR/truststore.jks"
if ! out=$(keytool -importcert -noprompt -alias prosody-localhost -file "$CERTS/localhost.crt" \
        -keystore "$TRUST_DIR/truststore.jks" -storetype JKS -storepass changeit 2>&1); then
    echo "$out" >&2
    exit 1
fi

# Folders prosody needs when no init system made them.
for d in /run/prosody /var/lib/prosody /var/log/prosody; do
    [ -d "$d" ] || install -d -m 0750 -o prosody -g prosody "$d"
done

prosodyctl check config >/dev/null
# prosodyctl warns about init systems on stderr; its output is shown only when it fails.
if prosodyctl status >/dev/null 2>&1; then
    action=restart
else
    action=start
    rm -f /run/prosody/prosody.pid
fi
if ! out=$(prosodyctl "$action" 2>&1); then
    echo "$out" >&2
    exit 1
fi

# Wait for the client port and the admin console.
for port in 5222 5582; do
    for _ in $(seq 1 60); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then continue 2; fi
        sleep 0.5
    done
    echo "prosody does not answer on port $port; see /var/log/prosody/prosody.err" >&2
    exit 1
done
echo "prosody runs on localhost:5222; truststore: $TRUST_DIR/truststore.jks"
