-- The local XMPP server for vovo's chat, standing in for the operator's: Debian's prosody on
-- 127.0.0.1:5222, plain connections, accounts made by its operator (stubs/prosody/xmpp.sh).
run_as_root = true
daemonize = false
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
data_path = "/tmp/vovo-xmpp"
certificates = "/tmp/vovo-xmpp"
pidfile = "/tmp/vovo-xmpp/prosody.pid"
log = { info = "/tmp/vovo-xmpp/prosody.log" }
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
modules_disabled = { "s2s" }
VirtualHost "localhost"
