#!/bin/bash
# Stand-in for a Nextcloud-type file server (which can't be had here), on the loopback address.
# Apache httpd's mod_dav (Debian's apache2) does the WebDAV part for real under
# /remote.php/dav/files/<user>/, with Basic auth on every request; nextcloud.cgi beside this file
# answers status.php, the login flow v2 and the current-user-principal PROPFIND.
# Usage: start.sh FOLDER PORT USER:PASSWORD...   (runs in the foreground until stopped)
set -e
root=$(realpath "$1"); port=$2; shift 2
here=$(realpath "$(dirname "$0")")
# Each accepted password is a file keys/<user>/<SHA-1 of its Basic Authorization header>, which
# both the WebDAV part and nextcloud.cgi check; people/ holds those a person signs in with.
mkdir -p "$root/files" "$root/logins"
for who in "$@"; do
  user=${who%%:*}
  key=$(printf %s "Basic $(printf %s "$who" | base64 -w0)" | sha1sum | cut -c1-40)
  mkdir -p "$root/files/$user" "$root/keys/$user" "$root/people/$user"
  touch "$root/keys/$user/$key" "$root/people/$user/$key"
done
cp "$here/nextcloud.cgi" "$root/nextcloud.cgi"; chmod 755 "$root/nextcloud.cgi"
run_as=""
if [ "$(id -u)" = 0 ]; then chown -R www-data "$root"; run_as="User www-data
Group www-data"; fi
m=/usr/lib/apache2/modules
cat > "$root/httpd.conf" <<EOF
ServerRoot "$root"
Listen 127.0.0.1:$port
ServerName 127.0.0.1
$run_as
PidFile "$root/httpd.pid"
ErrorLog "$root/error.log"
LoadModule mpm_prefork_module $m/mod_mpm_prefork.so
LoadModule authn_core_module $m/mod_authn_core.so
LoadModule authn_file_module $m/mod_authn_file.so
LoadModule authz_core_module $m/mod_authz_core.so
LoadModule authz_user_module $m/mod_authz_user.so
LoadModule auth_basic_module $m/mod_auth_basic.so
LoadModule alias_module $m/mod_alias.so
LoadModule dav_module $m/mod_dav.so
LoadModule dav_fs_module $m/mod_dav_fs.so
LoadModule cgi_module $m/mod_cgi.so
LoadModule env_module $m/mod_env.so
DavLockDB "$root/davlock"
Alias /remote.php/dav/files/ "$root/files/"
<Directory "$root/files">
  Dav On
  # Only a user's own folder, with a password of theirs; anything else is asked to sign in (401).
  <If "%{REQUEST_URI} =~ m#^/remote\.php/dav/files/([^/]+)/# && -f '$root/keys/\$1/%{sha1:%{HTTP:Authorization}}'">
    Require all granted
  </If>
  <Else>
    AuthType Basic
    AuthName files
    AuthBasicProvider file
    AuthUserFile /dev/null
    Require valid-user
  </Else>
</Directory>
SetEnv STAND_IN_ROOT "$root"
ScriptAliasMatch "^/(status\.php|index\.php/login/v2.*)?$" "$root/nextcloud.cgi"
<Directory "$root">
  CGIPassAuth On
  Require all granted
</Directory>
EOF
# Its own session, since Apache signals its whole process group when it stops.
exec setsid apache2 -f "$root/httpd.conf" -DFOREGROUND
