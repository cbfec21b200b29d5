-- Local XMPP server for runs and tests (Debian's prosody), on this machine only.
-- Started by stubs/prosody/start.sh, which sets the data and pid paths below through the environment.
local base = os.getenv("PROSODY_BASE") or "/tmp/connect-prosody"
data_path = base .. "/data"
pidfile = base .. "/prosody.pid"
plugin_paths = { os.getenv("PROSODY_PLUGINS") or "." }
interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(os.getenv("PROSODY_PORT") or "5222") }
s2s_ports = {}
admins = {}
modules_enabled = {
    "roster"; "saslauth"; "disco"; "private"; "vcard"; "pep"; "ping";
    "presence"; "message"; "iq"; "offline"; "lastactivity"; "version"; "uptime"; "time";
    "belrito";
}
modules_disabled = { "s2s"; "tls" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
storage = "internal"
certificates = base .. "/certs"
log = { warn = base .. "/prosody.log" }
run_as_root = true

VirtualHost "localhost"

-- a dotted domain for the tests of forms that refuse an address whose domain has no dot (e.g. adding a contact)
VirtualHost "example.test"

Component "conference.localhost" "muc"
    modules_enabled = { "muc_unique"; "belrito" }
    restrict_room_creation = false
    -- the app enters a new room and invites at once, without sending a configuration form first
    muc_room_locking = false

Component "pubsub.localhost" "pubsub"
    -- each user creates and publishes to their own update nodes (my-room-call-bridge-update-<user>-<domain>, ...),
    -- as the app does; this prosody lets only a service admin create nodes, so the two test users are its admins
    admins = { "alice@localhost"; "bob@localhost" }

Component "conference.example.test" "muc"
    modules_enabled = { "muc_unique"; "belrito" }
    restrict_room_creation = false
    muc_room_locking = false

Component "pubsub.example.test" "pubsub"
