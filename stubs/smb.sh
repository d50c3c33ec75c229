#!/usr/bin/env bash
# Starts a private Samba smbd for the tests and the start command: its own config, state and share
# folder under target/smb, listening on 127.0.0.1:445 only (port 445 needs root), SMB2/3 only, one
# share "recordings" for the user dvr / dvr-pass (in this instance's own passdb; a Unix account
# dvr without a home or shell is added once, as smbpasswd needs one). The system's Samba config
# and services are not touched. Does nothing if this instance already runs; prints one line when
# ready. `smb.sh stop` stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
dir="$PWD/target/smb"
conf="$dir/smb.conf"
user=dvr
pass=dvr-pass

running_pid() {
    local f pid
    for f in "$dir"/run/smbd*.pid; do
        [ -f "$f" ] || continue
        pid=$(tr -dc 0-9 < "$f")
        if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null; then echo "$pid"; return 0; fi
    done
    return 1
}

if [ "${1:-}" = stop ]; then
    # smbd's children (and the samba-dcerpcd it may spawn) leave with the parent.
    for f in "$dir"/run/smbd*.pid "$dir"/run/samba-dcerpcd*.pid; do
        [ -f "$f" ] || continue
        pid=$(tr -dc 0-9 < "$f")
        [ -n "$pid" ] && kill "$pid" 2>/dev/null || true
    done
    exit 0
fi

command -v smbd >/dev/null || { echo "smb.sh: smbd not found (apt-get install samba)" >&2; exit 1; }

if running_pid >/dev/null; then
    echo "smb ready: //127.0.0.1/recordings ($user/$pass), already running"
    exit 0
fi

mkdir -p "$dir"/{run,lock,state,cache,private,ncalrpc,log,share}
chmod 700 "$dir/private"
cat > "$conf" <<EOF
[global]
    server role = standalone server
    interfaces = 127.0.0.1
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    server min protocol = SMB2_02
    server max protocol = SMB3
    pid directory = $dir/run
    lock directory = $dir/lock
    state directory = $dir/state
    cache directory = $dir/cache
    private dir = $dir/private
    ncalrpc dir = $dir/ncalrpc
    passdb backend = tdbsam:$dir/private/passdb.tdb
    log file = $dir/log/smbd.log
    max log size = 1000
    map to guest = never
    load printers = no
    printcap name = /dev/null
    disable spoolss = yes

[recordings]
    path = $dir/share
    read only = no
    valid users = $user
    guest ok = no
EOF

id "$user" >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin "$user"
chown "$user" "$dir/share"
printf '%s\n%s\n' "$pass" "$pass" | smbpasswd -c "$conf" -a -s "$user" >/dev/null

smbd --daemon --configfile="$conf"
for _ in $(seq 100); do
    if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then
        echo "smb ready: //127.0.0.1/recordings ($user/$pass)"
        exit 0
    fi
    sleep 0.1
done
echo "smb.sh: smbd did not start listening on 127.0.0.1:445; see $dir/log" >&2
exit 1
