#!/bin/bash
# The local XMPP server (Debian's prosody) for vovo's chat: start | stop | register USER PASSWORD.
set -e
cfg=$(cd "$(dirname "$0")" && pwd)/prosody.cfg.lua
mkdir -p /tmp/vovo-xmpp
case "$1" in
start)
	if ! (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null; then
		nohup prosody --config "$cfg" > /tmp/vovo-xmpp/console.log 2>&1 &
		for i in $(seq 50); do (echo > /dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0; sleep 0.2; done
		echo "prosody did not start" >&2; cat /tmp/vovo-xmpp/console.log >&2; exit 1
	fi ;;
stop)
	[ -f /tmp/vovo-xmpp/prosody.pid ] && kill "$(cat /tmp/vovo-xmpp/prosody.pid)" || true ;;
register)
	prosodyctl --config "$cfg" register "$2" localhost "$3" ;;
*)
	echo "usage: $0 start|stop|register USER PASSWORD" >&2; exit 2 ;;
esac
