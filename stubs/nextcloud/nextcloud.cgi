#!/usr/bin/python3
# Part of the Nextcloud-type server stand-in (see start.sh): status.php, the login flow v2 (start,
# the login page where a person approves with user and password, the poll that then hands back
# the login name and an app password) and the current-user-principal PROPFIND. An app password
# becomes a key file beside the user's own, which Apache's WebDAV part also accepts.
import base64, hashlib, html, json, os, re, secrets, sys, urllib.parse

root = os.environ["STAND_IN_ROOT"]
method = os.environ.get("REQUEST_METHOD", "GET")
path = urllib.parse.urlsplit(os.environ.get("REQUEST_URI", "/")).path
base = "http://" + os.environ.get("HTTP_HOST", "127.0.0.1")

def answer(status, body, kind="application/json"):
    data = body.encode()
    sys.stdout.write(f"Status: {status}\r\nContent-Type: {kind}\r\nContent-Length: {len(data)}\r\n\r\n")
    sys.stdout.flush(); sys.stdout.buffer.write(data); sys.exit(0)

def key(user, password):
    header = "Basic " + base64.b64encode(f"{user}:{password}".encode()).decode()
    return os.path.join(re.sub(r"[/.]", "_", user), hashlib.sha1(header.encode()).hexdigest())

def known(user, password, where="keys"):
    return bool(user) and os.path.exists(os.path.join(root, where, key(user, password)))

def form():
    length = int(os.environ.get("CONTENT_LENGTH") or 0)
    return dict(urllib.parse.parse_qsl(sys.stdin.read(length)))

def pending(token):
    if not re.fullmatch(r"[0-9a-f]{32}", token or ""): answer(404, "{}")
    where = os.path.join(root, "logins", token)
    if not os.path.exists(where): answer(404, "{}")
    return where

if path == "/status.php":
    answer(200, json.dumps({"installed": True, "maintenance": False, "productname": "stand-in"}))
elif path == "/index.php/login/v2" and method == "POST":
    token = secrets.token_hex(16)
    open(os.path.join(root, "logins", token), "w").close()
    answer(200, json.dumps({"poll": {"token": token, "endpoint": base + "/index.php/login/v2/poll"},
                            "login": base + "/index.php/login/v2/flow/" + token}))
elif path.startswith("/index.php/login/v2/flow/"):
    token = path.rsplit("/", 1)[1]
    where = pending(token)
    if method == "POST":
        given = form()
        user, password = given.get("user", ""), given.get("password", "")
        if not known(user, password, "people"): answer(403, "<p>Wrong user or password</p>", "text/html")
        app_password = secrets.token_urlsafe(24)
        open(os.path.join(root, "keys", key(user, app_password)), "w").close()
        with open(where, "w") as f: json.dump({"server": base, "loginName": user, "appPassword": app_password}, f)
        answer(200, "<p>Approved. You can go back to the app.</p>", "text/html")
    answer(200, f'<form method="post" action="{html.escape(path)}"><input name="user"><input name="password" type="password">'
                '<button>Approve</button></form>', "text/html")
elif path == "/index.php/login/v2/poll" and method == "POST":
    where = pending(form().get("token"))
    with open(where) as f: done = f.read()
    if not done: answer(404, "{}")
    os.remove(where)
    answer(200, done)
elif path == "/" and method == "PROPFIND":
    auth = os.environ.get("HTTP_AUTHORIZATION", "")
    try: user, password = base64.b64decode(auth.removeprefix("Basic ")).decode().split(":", 1)
    except Exception: user, password = "", ""
    if not known(user, password): answer(401, "")
    href = f"/remote.php/dav/principals/users/{urllib.parse.quote(user)}/"
    answer(207, f'<?xml version="1.0"?><d:multistatus xmlns:d="DAV:"><d:response><d:href>/</d:href><d:propstat><d:prop>'
                f'<d:current-user-principal><d:href>{href}</d:href></d:current-user-principal></d:prop>'
                f'<d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response></d:multistatus>', "application/xml")
else:
    answer(404, "{}")
