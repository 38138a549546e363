#!/bin/bash
# Stand-in SMB host for runs and tests: Debian's samba (smbd) on 127.0.0.1 only, on a
# non-privileged port, with one user and one share holding a small series and a film.
# Needs the Debian packages samba and ffmpeg (ffmpeg only when the media is missing).
#
#   stubs/samba/start.sh [port] [workdir]     (defaults: 4450, /tmp/oros-samba)
#
# User "oros", password "oros-pass", share "media". Stop with: kill "$(cat WORKDIR/smbd.pid)"
set -e
PORT="${1:-4450}"
WORK="${2:-/tmp/oros-samba}"
USER_NAME="${SMB_USER:-oros}"
USER_PASS="${SMB_PASS:-oros-pass}"
HERE="$(cd "$(dirname "$0")" && pwd)"
MEDIA="$HERE/../server-data/folder"

mkdir -p "$WORK/private" "$WORK/lock" "$WORK/state" "$WORK/cache" "$WORK/pid" "$WORK/ncalrpc" "$WORK/share"
# The share: the series and the film from the hand-made folder tree.
cp -r "$MEDIA/Series/Show" "$WORK/share/"
cp -r "$MEDIA/Films/." "$WORK/share/"

# The SMB user is mapped onto the account smbd runs as, so no system user is created.
RUN_AS="$(id -un)"
echo "$RUN_AS = $USER_NAME" > "$WORK/users.map"

cat > "$WORK/smb.conf" <<CONF
[global]
  workgroup = WORKGROUP
  netbios name = OROSLOCAL
  server role = standalone server
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = $PORT
  disable netbios = yes
  map to guest = Never
  restrict anonymous = 2
  username map = $WORK/users.map
  passdb backend = tdbsam:$WORK/private/passdb.tdb
  private dir = $WORK/private
  lock directory = $WORK/lock
  state directory = $WORK/state
  cache directory = $WORK/cache
  pid directory = $WORK/pid
  ncalrpc dir = $WORK/ncalrpc
  log file = $WORK/smbd.log
  load printers = no
  printing = bsd
  printcap name = /dev/null
  disable spoolss = yes
  server min protocol = NT1
  server max protocol = NT1
[media]
  path = $WORK/share
  read only = no
  guest ok = no
  valid users = $RUN_AS
CONF

printf '%s\n%s\n' "$USER_PASS" "$USER_PASS" | smbpasswd -c "$WORK/smb.conf" -s -a "$RUN_AS" >/dev/null

[ -f "$WORK/pid/smbd.pid" ] && kill "$(cat "$WORK/pid/smbd.pid")" 2>/dev/null && sleep 1 || true
smbd -D -s "$WORK/smb.conf"
# Wait until the port answers.
i=0
while ! (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; do
  i=$((i+1)); [ $i -gt 50 ] && { echo "smbd did not start; see $WORK/smbd.log" >&2; exit 1; }
  sleep 0.2
done
cp "$WORK/pid/smbd.pid" "$WORK/smbd.pid" 2>/dev/null || true
echo "samba on smb://127.0.0.1:$PORT/media user $USER_NAME"
