#!/usr/bin/env bash
# Starts the local XMPP server (Debian's prosody) on 127.0.0.1 with this folder's config and module,
# and creates the users named on the command line as user:password (e.g. alice:secret), on both its hosts
# (localhost and example.test).
# Environment: PROSODY_BASE (state folder, default /tmp/connect-prosody), PROSODY_PORT (default 5222).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
export PROSODY_BASE=${PROSODY_BASE:-/tmp/connect-prosody} PROSODY_PLUGINS=$here
mkdir -p "$PROSODY_BASE/data" "$PROSODY_BASE/certs"
cfg="$PROSODY_BASE/prosody.cfg.lua"
cp "$here/prosody.cfg.lua" "$cfg"
if [ -f "$PROSODY_BASE/prosody.pid" ] && kill -0 "$(cat "$PROSODY_BASE/prosody.pid")" 2>/dev/null; then
  kill "$(cat "$PROSODY_BASE/prosody.pid")"; sleep 1
fi
for user in "$@"; do
  for host in localhost example.test; do
    prosodyctl --config "$cfg" register "${user%%:*}" "$host" "${user#*:}" >/dev/null
  done
done
prosody --config "$cfg" -D
for _ in $(seq 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/"${PROSODY_PORT:-5222}") 2>/dev/null; then exit 0; fi
  sleep 0.2
done
echo "prosody did not start; see $PROSODY_BASE/prosody.log" >&2
exit 1
