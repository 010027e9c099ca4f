#!/usr/bin/env python3
"""Stand-in for the app's PHP back end, which can't be had here.

A small working server that keeps users, sessions, tasks, task records and finance rows in
memory, loaded from data.json beside this file, and serves only the scripts the app calls:
applogin.php, appreg.php, changepwd_app.php, formuseredit.php, formfinance.php, rcvtask.php and
taskcomplete.php (URL-encoded POST forms, the session in a PHPSESSID cookie), plus the task media
files in media/ under /media/<name>.

Usage: python3 stubs/backend.py PORT    (then point the app at http://127.0.0.1:PORT/back/)
"""
import json
import math
import mimetypes
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA_DIR = os.path.join(HERE, "media")

PROFILE_KEYS = [
    "username", "nickname", "real_name", "phone", "location", "birthday",
    "recharge_balance", "points_balance", "last_login_at", "last_login_ip",
    "xiaohongshu_app_username", "xiaohongshu_fans", "xiaohongshu_login_at",
    "douyin_app_username", "douyin_fans", "douyin_login_at",
    "kuaishou_app_username", "kuaishou_fans", "kuaishou_login_at",
]
EDITABLE_KEYS = ["nickname", "real_name", "phone", "location", "birthday"]


def now_text():
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime())


class State:
    def __init__(self, data):
        self.lock = threading.Lock()
        self.config = data["system_config"]
        self.users = {u["id"]: dict(u) for u in data["users"]}
        self.tasks = [dict(t) for t in data["tasks"]]
        self.sessions = {}
        self.records = []
        self.finance = []

    def user_by_name(self, username):
        for u in self.users.values():
            if u["username"] == username:
                return u
        return None

    def profile(self, user):
        return {k: user.get(k, "") for k in PROFILE_KEYS}


def fail(message):
    return {"ok": False, "message": message}


# Each script takes (state, form, user or None, request context) and returns (answer, new session).

def app_login(st, form, user, ctx):
    u = st.user_by_name(form.get("username", "").strip())
    if u is None or u["password"] != form.get("password", ""):
        return fail("invalid username or password"), None
    sid = secrets.token_hex(16)
    st.sessions[sid] = u["id"]
    u["last_login_at"] = now_text()
    u["last_login_ip"] = ctx["client_ip"]
    u["city"] = form.get("city", "")
    cfg = st.config
    answer = {
        "ok": True,
        "message": "login ok",
        "user": {"id": u["id"], "username": u["username"]},
        "task_poll_interval_seconds": cfg["task_poll_interval_seconds"],
        "task_publish_interval_seconds": cfg["task_publish_interval_seconds"],
        "app_notify_interval_seconds": cfg["app_notify_interval_seconds"],
        "system_config": {
            "app_notify_mute_before_time": cfg["app_notify_mute_before_time"],
            "app_notify_mute_after_time": cfg["app_notify_mute_after_time"],
        },
    }
    return answer, sid


def app_register(st, form, user, ctx):
    username = form.get("username", "").strip()
    password = form.get("password", "")
    if not username or not password:
        return fail("username and password required"), None
    if st.user_by_name(username) is not None:
        return fail("username already taken"), None
    uid = max(st.users) + 1 if st.users else 1
    st.users[uid] = {
        "id": uid, "username": username, "password": password,
        "real_name": form.get("real_name", "").strip(), "phone": form.get("phone", "").strip(),
        "recharge_balance": "0.00", "points_balance": 0,
    }
    return {"ok": True, "message": "registered", "user_id": uid}, None


def change_password(st, form, user, ctx):
    u = st.user_by_name(form.get("username", "").strip())
    if u is None or u["password"] != form.get("old_password", ""):
        return fail("old password is wrong"), None
    new = form.get("new_password", "")
    if not new:
        return fail("new password required"), None
    if new != form.get("confirm_password", ""):
        return fail("new password and confirmation differ"), None
    u["password"] = new
    return {"ok": True, "message": "password changed"}, None


def user_edit(st, form, user, ctx):
    if user is None:
        return fail("not logged in"), None
    action = form.get("action", "")
    if action == "get":
        return {"ok": True, "user_profile": st.profile(user)}, None
    if action == "update":
        try:
            fields = json.loads(form.get("fields_json", ""))
        except ValueError:
            return fail("fields_json is not JSON"), None
        if not isinstance(fields, dict):
            return fail("fields_json is not an object"), None
        for k in EDITABLE_KEYS:
            if k in fields:
                user[k] = str(fields[k]).strip()
        return {"ok": True, "message": "saved", "user_profile": st.profile(user)}, None
    return fail("unknown action"), None


def finance(st, form, user, ctx):
    if user is None:
        return fail("not logged in"), None
    if form.get("action", "") != "list":
        return fail("unknown action"), None
    size = min(100, max(1, to_int(form.get("page_size"), 10)))
    rows = [r for r in reversed(st.finance) if r["user_id"] == user["id"]]
    pages = max(1, math.ceil(len(rows) / size))
    page = min(pages, max(1, to_int(form.get("page"), 1)))
    shown = rows[(page - 1) * size:page * size]
    keys = ["id", "created_at", "flow_type", "points_delta", "cash_delta", "reason"]
    return {"ok": True, "rows": [{k: r[k] for k in keys} for r in shown], "total": len(rows),
            "page": page, "pages": pages, "page_size": size}, None


def receive_task(st, form, user, ctx):
    if user is None:
        return fail("not logged in"), None
    platform = form.get("platform", "").strip()
    if not platform:
        return fail("platform required"), None
    mine = [r for r in st.records if r["user_id"] == user["id"]]
    record = next((r for r in mine if r["platform"] == platform and r["status"] == "received"), None)
    mode = "pending_task"
    if record is None:
        taken = {r["task_id"] for r in mine}
        task = next((t for t in st.tasks if t["platform"] == platform and t["id"] not in taken), None)
        if task is None:
            return {"ok": True, "mode": "no_task", "server_time": now_text()}, None
        record = {"id": len(st.records) + 1, "user_id": user["id"], "task_id": task["id"],
                  "platform": platform, "status": "received", "received_at": now_text()}
        st.records.append(record)
        mode = "new_task"
    task = next(t for t in st.tasks if t["id"] == record["task_id"])
    media = ["http://%s/media/%s" % (ctx["host"], name) for name in task["media"]]
    data = {"receive_record_id": record["id"],
            "task": {"id": task["id"], "title": task["title"], "remark": task["remark"],
                     "media_urls": media}}
    return {"ok": True, "mode": mode, "server_time": now_text(), "data": data}, None


def complete_task(st, form, user, ctx):
    if user is None:
        return fail("not logged in"), None
    rid = to_int(form.get("receive_record_id"), 0)
    record = next((r for r in st.records if r["id"] == rid), None)
    if record is None or record["user_id"] != user["id"]:
        return fail("no such task record for this user"), None
    if record["task_id"] != to_int(form.get("task_id"), 0):
        return fail("task id does not match the record"), None
    if record["status"] == "done":
        return fail("task already completed"), None
    task = next(t for t in st.tasks if t["id"] == record["task_id"])
    record["status"] = "done"
    record["done_at"] = now_text()
    user["points_balance"] = user.get("points_balance", 0) + task["points"]
    st.finance.append({"id": len(st.finance) + 1, "user_id": user["id"], "created_at": now_text(),
                       "flow_type": "task_reward", "points_delta": task["points"],
                       "cash_delta": 0, "reason": "task %d completed" % task["id"]})
    return {"ok": True, "message": "task completed", "points_balance": user["points_balance"]}, None


SCRIPTS = {
    "applogin.php": app_login,
    "appreg.php": app_register,
    "changepwd_app.php": change_password,
    "formuseredit.php": user_edit,
    "formfinance.php": finance,
    "rcvtask.php": receive_task,
    "taskcomplete.php": complete_task,
}


def to_int(value, default):
    try:
        return int(value)
    except (TypeError, ValueError):
        return default


def session_of(cookie_header):
    for part in (cookie_header or "").split(";"):
        name, _, value = part.strip().partition("=")
        if name == "PHPSESSID":
            return value
    return ""


class Handler(BaseHTTPRequestHandler):
    state = None

    def do_POST(self):
        script = self.path.split("?")[0].rstrip("/").rsplit("/", 1)[-1]
        handler = SCRIPTS.get(script)
        if handler is None:
            return self.send(404, "application/json", json.dumps(fail("no such script")).encode())
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length).decode("utf-8")
        form = {k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()}
        st = self.state
        ctx = {"host": self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port,
               "client_ip": self.client_address[0]}
        with st.lock:
            user = st.users.get(st.sessions.get(session_of(self.headers.get("Cookie"))))
            answer, new_sid = handler(st, form, user, ctx)
        body = json.dumps(answer, separators=(",", ":"), ensure_ascii=False).encode("utf-8")
        cookie = "PHPSESSID=%s; path=/" % new_sid if new_sid else None
        self.send(200, "application/json; charset=utf-8", body, cookie)

    def do_GET(self):
        path = self.path.split("?")[0]
        name = os.path.basename(path)
        file = os.path.join(MEDIA_DIR, name)
        if not path.startswith("/media/") or not name or not os.path.isfile(file):
            return self.send(404, "text/plain", b"not found")
        with open(file, "rb") as f:
            data = f.read()
        self.send(200, mimetypes.guess_type(name)[0] or "application/octet-stream", data)

    def send(self, code, content_type, body, cookie=None):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        self.wfile.write(body)


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: backend.py PORT")
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        Handler.state = State(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("back-end stand-in on http://127.0.0.1:%d/back/" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
