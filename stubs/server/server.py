"""Stand-in for the app's server: the real one can't be had, so this serves the same API
for local testing. It keeps users and their records in memory; reference lists come from
data.json beside it. Start: python3 stubs/server/server.py [port]  (default 8087)."""
import json
import os
import re
import sys
import threading
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)

LOCK = threading.Lock()
USERS = {}
BAD_LOGIN = {"code": 0, "message": "Неверный логин или пароль"}
LISTS = ("places", "oblast", "rayon", "currency", "type_income", "type_expense")
REQUIRED = ("fio", "login", "password", "password_confirmation", "place_id", "tel", "oblast_id", "rayon_id")
PROFILE = ("fio", "login", "place_id", "tel", "oblast_id", "city", "address", "rayon_id")


def parse_form(ctype, body):
    if not ctype.startswith("multipart/"):
        return {}
    msg = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
    form = {}
    for part in msg.iter_parts():
        name = part.get_param("name", header="content-disposition")
        if name:
            form[name] = (part.get_payload(decode=True) or b"").decode("utf-8", "replace")
    return form


def find_user(form):
    for u in USERS.values():
        if u["login"] == form.get("login") and u["password"] == form.get("password"):
            return u
    return None


def register(form):
    if any(not form.get(k) for k in REQUIRED):
        return {"code": 0, "message": "Заполните все обязательные поля"}
    if form["password"] != form["password_confirmation"]:
        return {"code": 0, "message": "Пароли не совпадают"}
    if any(u["login"] == form["login"] for u in USERS.values()):
        return {"code": 0, "message": "Такой логин уже занят"}
    uid = len(USERS) + 1
    USERS[uid] = dict({k: form.get(k, "") for k in PROFILE}, id=uid, password=form["password"],
                      expense=[], income=[], info={})
    return {"code": 2}


def auth(form):
    u = find_user(form)
    if not u:
        return BAD_LOGIN
    out = {"code": 2, "id": str(u["id"]), "name": u["fio"]}
    out.update({k: u[k] for k in PROFILE if k not in ("fio", "login")})
    return out


def update(uid, form):
    u = USERS.get(uid)
    if not u:
        return {"code": 0, "message": "Пользователь не найден"}
    if form.get("password") != u["password"]:
        return {"code": 0, "message": "Неверный текущий пароль"}
    if not form.get("new_password") or form["new_password"] != form.get("new_password_confirmation"):
        return {"code": 0, "message": "Новые пароли не совпадают"}
    new_login = form.get("login") or u["login"]
    if any(o["login"] == new_login and o is not u for o in USERS.values()):
        return {"code": 0, "message": "Такой логин уже занят"}
    u.update({k: form.get(k, u[k]) for k in PROFILE})
    u["login"], u["password"] = new_login, form["new_password"]
    return {"code": 2}


def events(form):
    u = find_user(form)
    if not u:
        return BAD_LOGIN
    evs = []
    for e in DATA["events"]:
        info = u["info"].get(str(e["id"]), {})
        evs.append(dict(e, status=info.get("status", "0"), spent_time=info.get("spent_time", "0"),
                        date=info.get("date", "")))
    return {"events": evs, "income": u["income"], "expense": u["expense"]}


def add(kind, form):
    u = find_user(form)
    if not u:
        return BAD_LOGIN
    rec = {"date": form.get("date", ""), "pcs": form.get("pcs", ""), "price": form.get("price", ""),
           "currency_id": form.get("currency_id", ""), "event_place_id": form.get("event_id", "")}
    if kind == "expense":
        rec["type_exp_id"] = form.get("type_expense", "")
    else:
        rec["type_income_id"] = form.get("type_income", "")
    u[kind].append(rec)
    return {"code": 2}


def event_info(form):
    u = find_user(form)
    if not u:
        return BAD_LOGIN
    info = u["info"].setdefault(form.get("event_id", ""), {})
    info.update(spent_time=form.get("spent_time", "0"), date=form.get("date", ""))
    if form.get("status") == "1":
        info["status"] = "1"
    return {"code": 2}


class Handler(BaseHTTPRequestHandler):
    def send_json(self, obj, status=200):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?")[0].rstrip("/")
        m = re.fullmatch(r"/api/[^/]+/([a-z_]+)", path)
        if m and m.group(1) in LISTS:
            return self.send_json(DATA[m.group(1)])
        if path == "/api/advisers":
            return self.send_json(DATA["advisers"])
        self.send_json({"code": 0, "message": "Not found"}, 404)

    def do_POST(self):
        path = self.path.split("?")[0].rstrip("/")
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        form = parse_form(self.headers.get("Content-Type", ""), body)
        m = re.fullmatch(r"/api/user/(\d+)", path)
        with LOCK:
            if path == "/api/user":
                res = register(form)
            elif m:
                res = update(int(m.group(1)), form)
            elif path == "/api/auth":
                res = auth(form)
            elif re.fullmatch(r"/api/[^/]+/event", path):
                res = events(form)
            elif path in ("/api/expense/add", "/api/income/add"):
                res = add(path.split("/")[2], form)
            elif path == "/api/event-info":
                res = event_info(form)
            else:
                res = None
        if res is None:
            return self.send_json({"code": 0, "message": "Not found"}, 404)
        self.send_json(res)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8087
    print("Serving on http://127.0.0.1:%d" % port)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
