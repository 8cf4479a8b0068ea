#!/usr/bin/env python3
"""Plain stand-in for the relay panel server that the Aster admin app talks to.

In real life the panel commands upstream accounts (it logs in to vendors, checks in, runs tasks,
relays chat traffic). This stand-in does none of that: it is not the real thing. It only keeps
the panel's own state in memory, seeded from a JSON data file, and answers the panel's HTTP API
(/panel/api/...) from that state, which the requests really change: account operations, portal
users, imports, batch actions, the task queue, vendor logins (approved on the stand-in's own
/stub/approve page) and the app-update manifest and file.

    python3 stubs/panel_stub.py --port 18080 [--data stubs/panel-data.json] [--verbose]

Binds 127.0.0.1 only. The key travels in the `Master-Key` request header: the data file's
keys.master may do everything, keys.readonly may only read (overview says readonly: true, writes
answer 403); any other key, or none on a keyed endpoint, answers 401. Errors are
{"ok": false, "error": "..."}. Python 3 standard library only.
"""

import argparse
import copy
import hashlib
import json
import os
import re
import secrets
import sys
import threading
import time
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlparse

KEY_HEADER = "Master-Key"
RUN_LOG_CAPACITY = 500
IN_FLIGHT_CAP = 4   # in-flight requests at which an account counts as full
BATCH_MIN_GAP_SEC = 30   # the same batch action again sooner answers 429
HERE = os.path.dirname(os.path.abspath(__file__))
REL_TIME = re.compile(r"^@now(?:([+-])((?:\d+[dhms])+))?$")
REL_PART = re.compile(r"(\d+)([dhms])")
UNIT_SEC = {"d": 86400, "h": 3600, "m": 60, "s": 1}


class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code
        self.message = message


def now():
    return datetime.now().astimezone().replace(microsecond=0)


def iso(dt):
    return dt.isoformat()


def parse_time(text):
    """RFC3339 text or epoch seconds / milliseconds -> aware datetime, else None."""
    if text is None or text == "":
        return None
    text = str(text).strip()
    if re.fullmatch(r"\d+", text):
        value = int(text)
        return datetime.fromtimestamp(value / 1000 if value > 10**11 else value).astimezone()
    text = re.sub(r" (\d\d:?\d\d)$", r"+\1", text)   # a "+" sent unencoded arrives as a space
    try:
        dt = datetime.fromisoformat(text.replace("Z", "+00:00"))
    except ValueError:
        return None
    return dt if dt.tzinfo else dt.astimezone()


def resolve_times(node, base):
    """Turns "@now-90m"-style strings anywhere in the seed into local RFC3339 text."""
    if isinstance(node, dict):
        return {k: resolve_times(v, base) for k, v in node.items()}
    if isinstance(node, list):
        return [resolve_times(v, base) for v in node]
    if isinstance(node, str):
        m = REL_TIME.match(node)
        if m:
            seconds = sum(int(n) * UNIT_SEC[u] for n, u in REL_PART.findall(m.group(2) or ""))
            return iso(base + timedelta(seconds=-seconds if m.group(1) == "-" else seconds))
    return node


def public(obj):
    """Drops the stub's private keys (leading underscore) before an object is sent."""
    if isinstance(obj, dict):
        return {k: public(v) for k, v in obj.items() if not k.startswith("_")}
    if isinstance(obj, list):
        return [public(v) for v in obj]
    return obj


def truthy_caps(channel):
    return {k for k, v in (channel or {}).get("capabilities", {}).items() if v}


class PanelState:
    def __init__(self, seed, data_dir):
        self.lock = threading.RLock()
        self.started = time.time()
        self.seed = resolve_times(seed, now())
        s = self.seed
        self.keys = s["keys"]
        self.channels = s["channels"]
        self.accounts = s["accounts"]
        self.portal_users = s["portal_users"]
        self.request_logs = sorted(s["request_logs"], key=lambda e: parse_time(e.get("time")) or now(), reverse=True)
        for e in self.request_logs:
            e.setdefault("path", "/v1/chat/completions")
            e.setdefault("ok", e.get("outcome") == "success")
            if e.get("prompt_tokens") is not None or e.get("completion_tokens") is not None:
                e.setdefault("total_tokens", (e.get("prompt_tokens") or 0) + (e.get("completion_tokens") or 0))
        self.run_log = list(s.get("run_log", []))
        self.packages = s.get("packages", {})
        self.vouchers = s.get("vouchers", {})
        self.growth = s.get("growth", {})
        self.flows = {}          # login flows by handle
        self.scan = None         # last task scan: list of ScanAccount dicts
        self.queue = {"running": False, "seq": 0, "items": []}
        self.batch_at = {}       # batch action -> time of its last start
        update = s.get("app_update", {})
        apk_path = os.path.join(data_dir, update.get("file", "app-update.apk"))
        with open(apk_path, "rb") as f:
            self.apk = f.read()
        self.manifest = {
            "ok": True,
            "version_code": update.get("version_code", 203),
            "version_name": update.get("version_name", "0.2.3"),
            "sha256": hashlib.sha256(self.apk).hexdigest(),
            "size": len(self.apk),
            "note": update.get("note"),
            "released_at": update.get("released_at", iso(now())),
        }

    # ── helpers ──
    def log(self, ch, text):
        self.run_log.append({"ts": iso(now()), "ch": ch, "text": text})
        del self.run_log[:-RUN_LOG_CAPACITY]

    def channel(self, key):
        return next((c for c in self.channels if c["key"] == key), None)

    def caps(self, account):
        return truthy_caps(self.channel(account.get("channel")))

    def account(self, uid):
        acc = next((a for a in self.accounts if a["uid"] == uid), None)
        if acc is None:
            raise ApiError(404, "账号不存在：%s" % uid)
        return acc

    def user(self, uid):
        u = next((u for u in self.portal_users if str(u["uid"]) == str(uid)), None)
        if u is None:
            raise ApiError(404, "用户不存在：%s" % uid)
        return u

    def refresh_cooling(self):
        t = now()
        for a in self.accounts:
            if a.get("cooling"):
                until = parse_time(a.get("until"))
                if until is not None and until <= t:
                    self.clear_cooling(a)
                else:
                    a["cool_remaining_sec"] = int((until - t).total_seconds()) if until else None

    @staticmethod
    def clear_cooling(a):
        a["cooling"] = False
        for k in ("cool_kind", "cool_remaining_sec", "until", "reason", "rate_limited_models", "degrade_until", "breaker_until"):
            a.pop(k, None)
        a["consecutive_fails"] = 0
        a["breaker_fails"] = 0
        a["soft_streak"] = 0

    @staticmethod
    def bucket(a):
        if a.get("disabled"):
            return "disabled"
        if a.get("paused"):
            return "paused"
        if a.get("cooling"):
            return "cooling"
        return "healthy"

    def usable(self, a):
        return not a.get("disabled") and not a.get("paused")

    # ── overview ──
    def overview(self, readonly):
        self.refresh_cooling()
        s = self.seed
        counts = {"healthy": 0, "cooling": 0, "paused": 0, "disabled": 0}
        for a in self.accounts:
            counts[self.bucket(a)] += 1
        return {
            "service": s.get("service", "aster-relay"),
            "version": s.get("version", "1.0.0"),
            "uptime_sec": int(time.time() - self.started) + s.get("uptime_offset_sec", 0),
            "auth_required": True,
            "redis_mode": s.get("redis_mode", "memory"),
            "sticky_sessions": s.get("sticky_sessions", 0),
            "total": len(self.accounts),
            **counts,
            "in_flight_full": sum(1 for a in self.accounts if a.get("in_flight", 0) >= IN_FLIGHT_CAP),
            "portal_enabled": s.get("portal_enabled", True),
            "portal_user_count": len(self.portal_users),
            "portal_path": s.get("portal_path", "/portal"),
            "accounts": public(self.accounts),
            "model_locks": s.get("model_locks"),
            "generic_route": s.get("generic_route"),
            "api_version": 1,
            "capabilities": {"pagination": True, "config_etag": False, "readonly_key": True, "account_proxy": True},
            "readonly": readonly,
        }

    # ── accounts ──
    def account_op(self, uid, op):
        a = self.account(uid)
        name = a.get("nickname") or uid
        caps = self.caps(a)
        if op == "revive":
            self.clear_cooling(a)
            a["disabled"] = False
            a["paused"] = False
            a.pop("disabled_reason", None)
            self.log("sys", "%s 已恢复（revive）" % name)
            return {"ok": True}
        if op == "resume":
            a["paused"] = False
            a["disabled"] = False
            a.pop("disabled_reason", None)
            self.clear_cooling(a)
            self.log("sys", "%s 已继续调度（resume）" % name)
            return {"ok": True}
        if op == "pause":
            a["paused"] = True
            self.log("sys", "%s 已暂停" % name)
            return {"ok": True}
        if op == "disable":
            a["disabled"] = True
            a["disabled_reason"] = "管理员手动停用"
            self.log("sys", "%s 已停用" % name)
            return {"ok": True}
        if op == "remove":
            self.accounts.remove(a)
            self.log("sys", "%s 已移除" % name)
            return {"ok": True, "channel": a.get("channel")}
        if op == "checkin":
            if "Checkin" not in caps:
                return {"ok": True, "checkin_done": False, "checkin_message": "该渠道不支持签到", "channel": a.get("channel")}
            if a.get("checkin_done"):
                return {"ok": True, "checkin_done": True, "credits": a.get("credits"), "credits_total": a.get("credits_total")}
            self.checkin(a)
            return {"ok": True, "checkin_done": False, "checkin_message": "签到成功，+100 积分",
                    "credits": a.get("credits"), "credits_total": a.get("credits_total"), "channel": a.get("channel")}
        if op == "balance":
            if "Balance" not in caps:
                return {"ok": True, "supported": False, "notice": "该渠道不支持余额查询", "channel": a.get("channel")}
            self.refresh_balance(a)
            return {"ok": True, "supported": True, "credits": a.get("credits"), "credits_total": a.get("credits_total"), "channel": a.get("channel")}
        raise ApiError(404, "未知操作：%s" % op)

    def checkin(self, a):
        a["checkin_done"] = True
        a["credits"] = a.get("credits", 0) + 100
        if a.get("_upstream_credits") is not None:
            a["_upstream_credits"] += 100
        self.log("task", "签到 %s：成功 +100 积分" % a["uid"])

    def refresh_balance(self, a):
        if a.get("_upstream_credits") is not None:
            a["credits"] = a["_upstream_credits"]
        self.log("task", "余额 %s：%s / %s" % (a["uid"], a.get("credits"), a.get("credits_total")))

    # ── request logs / metrics / errors ──
    def filter_logs(self, q):
        def one(name):
            v = q.get(name, [""])[0].strip()
            return v or None
        account, rid, outcome, model = one("account"), one("request_id"), one("outcome"), one("model")
        ip, ua = one("client_ip"), one("user_agent")
        t_from, t_to = parse_time(one("from")), parse_time(one("to"))
        for name, value, parsed in (("from", one("from"), t_from), ("to", one("to"), t_to)):
            if value and parsed is None:
                raise ApiError(400, "%s 不是合法时间（RFC3339 或毫秒时间戳）" % name)
        try:
            limit = int(one("limit") or 200)
        except ValueError:
            raise ApiError(400, "limit 必须是整数")
        limit = max(1, min(1000, limit))
        out = []
        for e in self.request_logs:
            t = parse_time(e.get("time"))
            if account and e.get("account") != account:
                continue
            if rid and not (e.get("request_id") or "").startswith(rid):
                continue
            if outcome and e.get("outcome") != outcome:
                continue
            if model and model.lower() not in (e.get("model") or "").lower():
                continue
            if ip and e.get("client_ip") != ip:
                continue
            if ua and ua.lower() not in (e.get("user_agent") or "").lower():
                continue
            if t_from and (t is None or t < t_from):
                continue
            if t_to and (t is None or t > t_to):
                continue
            out.append(e)
        return {"entries": out[:limit], "limit": limit}

    def metrics(self):
        logs = self.request_logs
        done = len(logs)
        ok = sum(1 for e in logs if e.get("outcome") == "success")
        http_ok = sum(1 for e in logs if 200 <= int(e.get("status") or 0) < 300)
        times = [parse_time(e.get("time")) for e in logs if e.get("time")]
        return {
            "started_at": iso(min(times)) if times else None,
            "completed": done,
            "in_flight": sum(a.get("in_flight", 0) for a in self.accounts),
            "succeeded": ok,
            "failed": done - ok,
            "success_rate": round(ok / done, 4) if done else 0.0,
            "http_success_rate": round(http_ok / done, 4) if done else 0.0,
            "avg_duration_ms": round(sum(e.get("duration_ms", 0) for e in logs) / done, 1) if done else 0.0,
            "recent": logs[:20],
            "archive": self.seed.get("archive", {}),
        }

    def error_stats(self):
        window = 2 * 86400
        cutoff = now() - timedelta(seconds=window)
        groups = {}
        for e in reversed(self.request_logs):   # oldest first, so "last" ends newest
            if e.get("outcome") == "success":
                continue
            t = parse_time(e.get("time"))
            if t is None or t < cutoff:
                continue
            kind = {"http_error": "http", "stream_error": "stream"}.get(e.get("outcome"), e.get("outcome") or "unknown")
            code = str(e.get("upstream_status") or e.get("status") or "") or None
            key = (e.get("account") or "", kind, code, e.get("model"))
            g = groups.setdefault(key, {"uid": key[0], "kind": kind, "code": code, "count": 0, "model": e.get("model")})
            g["count"] += 1
            g["last"] = e.get("time")
            g["sample"] = e.get("error")
            serious = code is not None and code.isdigit() and (int(code) >= 500 or code == "401")
            g["sev"] = "error" if g["count"] > 1 or serious else "warn"
        stats = list(groups.values())
        self.refresh_cooling()
        for a in self.accounts:
            if a.get("cooling"):
                stats.append({"uid": a["uid"], "kind": "cooldown", "code": a.get("cool_kind"), "count": 1,
                              "last": iso(now()), "sev": "warn", "until": a.get("until"), "sample": a.get("reason")})
        stats.sort(key=lambda g: g.get("last") or "", reverse=True)
        return {"stats": stats, "window": window, "updated": iso(now())}

    # ── portal users ──
    def user_view(self, u):
        v = public(u)
        v["key_prefix"] = u["_key"][:14]
        budget = u.get("budget") or 0
        v["remaining"] = round(budget - u.get("used_credit", 0), 4) if budget > 0 else -1.0
        return v

    def create_user(self, body):
        name = (body.get("name") or "").strip()
        if not name:
            raise ApiError(400, "名称不能为空")
        if any(u["name"] == name for u in self.portal_users):
            raise ApiError(409, "名称已存在：%s" % name)
        key = "sk-portal-" + secrets.token_hex(16)
        u = {"uid": max([u["uid"] for u in self.portal_users] + [0]) + 1, "name": name, "_key": key,
             "budget": float(body.get("budget") or 0), "used_credit": 0.0,
             "rpm_limit": int(body.get("rpm_limit") or 0), "max_concurrent": int(body.get("max_concurrent") or 0),
             "models": list(body.get("models") or []), "disabled": False, "created_at": iso(now()),
             "last_used": "", "requests": 0, "failed": 0}
        self.portal_users.append(u)
        self.log("sys", "新建门户用户 %s（uid %d）" % (name, u["uid"]))
        return {"user": self.user_view(u), "key": key}

    def user_op(self, uid, op, body):
        u = self.user(uid)
        if op == "budget":
            if not isinstance(body.get("budget"), (int, float)) or body["budget"] < 0:
                raise ApiError(400, "budget 必须是非负数")
            u["budget"] = float(body["budget"])
        elif op == "limits":
            for k in ("rpm_limit", "max_concurrent"):
                if body.get(k) is not None:
                    if not isinstance(body[k], int) or body[k] < 0:
                        raise ApiError(400, "%s 必须是非负整数" % k)
                    u[k] = body[k]
        elif op == "models":
            models = body.get("models")
            if models is not None and not isinstance(models, list):
                raise ApiError(400, "models 必须是数组")
            u["models"] = [str(m) for m in (models or [])]
        elif op == "disable":
            u["disabled"] = bool(body.get("disabled", True))
        elif op == "rename":
            name = (body.get("name") or "").strip()
            if not name:
                raise ApiError(400, "名称不能为空")
            u["name"] = name
        elif op == "delete":
            self.portal_users.remove(u)
        elif op == "reset":
            u["_key"] = "sk-portal-" + secrets.token_hex(16)
            self.log("sys", "门户用户 %s 的 Key 已重置" % u["name"])
            return {"key": u["_key"]}
        else:
            raise ApiError(404, "未知操作：%s" % op)
        self.log("sys", "门户用户 %s：%s" % (u["name"], op))
        return {"ok": True}

    # ── imports ──
    def new_uid(self, prefix):
        return prefix + secrets.token_hex(4)

    def relay_import(self, body):
        base, key = (body.get("base") or "").strip(), (body.get("key") or "").strip()
        parsed = urlparse(base)
        if parsed.scheme not in ("http", "https") or not parsed.netloc:
            raise ApiError(400, "base 必须是 http(s):// 开头的地址")
        if not key:
            raise ApiError(400, "key 不能为空")
        host = parsed.netloc
        models = sum(1 for m in self.seed.get("models", []) if m.get("channel") == "relay")
        if "unreachable" in host:
            raise ApiError(502, "探测上游失败：%s 无法连接" % host)
        if key.startswith("bad") or key.startswith("invalid"):
            raise ApiError(400, "上游拒绝了该密钥（401）")
        existing = next((a for a in self.accounts if a.get("channel") == "relay" and a.get("_relay_host") == host), None)
        if existing:
            existing["_relay_key"] = key
            self.clear_cooling(existing)
            existing["disabled"] = False
            self.log("sys", "中转站 %s 已刷新" % host)
            return {"ok": True, "uid": existing["uid"], "host": host, "nickname": existing.get("nickname") or host, "models": models, "updated": True}
        a = {"uid": self.new_uid("rl"), "nickname": host, "channel": "relay", "credits": 0, "credits_total": None,
             "_relay_host": host, "_relay_key": key, "success_count": 0, "err_total": 0, "checkin_done": False}
        self.accounts.append(a)
        self.log("sys", "中转站 %s 已导入（%s）" % (host, a["uid"]))
        return {"ok": True, "uid": a["uid"], "host": host, "nickname": host, "models": models, "updated": False}

    def cockpit_import(self, raw):
        try:
            doc = json.loads(raw or "")
        except ValueError:
            raise ApiError(400, "JSON 解析失败")
        items = doc if isinstance(doc, list) else doc.get("accounts", [doc]) if isinstance(doc, dict) else None
        if not isinstance(items, list):
            raise ApiError(400, "JSON 必须是对象或数组")
        imported, skipped, errors, seen = 0, 0, [], set()
        for i, item in enumerate(items, 1):
            if not isinstance(item, dict):
                errors.append("第 %d 条：不是对象" % i)
                continue
            ident = item.get("email") or item.get("uid") or item.get("nickname") or item.get("name")
            token = item.get("refresh_token") or item.get("access_token") or item.get("token")
            if not ident:
                skipped += 1
                continue
            if not token:
                errors.append("第 %d 条（%s）：缺少 token" % (i, ident))
                continue
            if ident in seen:
                skipped += 1
                continue
            seen.add(ident)
            existing = next((a for a in self.accounts if a.get("channel") == "cockpit" and a.get("nickname") == ident), None)
            if existing:
                existing["_token"] = token
                existing["disabled"] = False
            else:
                self.accounts.append({"uid": self.new_uid("ck"), "nickname": ident, "channel": "cockpit", "credits": 0,
                                      "_token": token, "success_count": 0, "err_total": 0, "checkin_done": False})
            imported += 1
        self.log("sys", "Cockpit 导入：共 %d 条，导入 %d，跳过 %d，错误 %d" % (len(items), imported, skipped, len(errors)))
        return {"total": len(items), "imported": imported, "skipped": skipped, "errors": errors}

    # ── batch actions ──
    def batch(self, action):
        last = self.batch_at.get(action)
        if last is not None and time.time() - last < BATCH_MIN_GAP_SEC:
            raise ApiError(429, "%s 触发过于频繁，请稍后再试" % action)
        self.batch_at[action] = time.time()
        cap = {"checkin_all": "Checkin", "travel_all": "Travel", "activity_all": "Chat", "keepalive_all": "Keepalive"}[action]
        targets = [a for a in self.accounts if self.usable(a) and cap in self.caps(a)]
        if not targets:
            return {"started": False, "total": 0}
        self.log("task", "批量 %s 开始：%d 个账号" % (action, len(targets)))
        for a in targets:
            if action == "checkin_all":
                if a.get("checkin_done"):
                    self.log("task", "签到 %s：今日已签到" % a["uid"])
                else:
                    self.checkin(a)
            elif action == "travel_all":
                a["credits"] = a.get("credits", 0) + 20
                self.log("task", "旅行 %s：完成 +20 积分" % a["uid"])
            elif action == "activity_all":
                a["success_count"] = a.get("success_count", 0) + 1
                self.log("task", "活动 %s：已参与" % a["uid"])
            else:
                a["last_success"] = iso(now())
                self.log("task", "保活 %s：ok" % a["uid"])
        return {"started": True, "total": len(targets)}

    def balance_all(self):
        for a in self.accounts:
            if "Balance" in self.caps(a) and not a.get("disabled"):
                self.refresh_balance(a)
        self.refresh_cooling()
        return {"ok": True, "accounts": public(self.accounts)}

    # ── tasks ──
    def scan_all(self):
        scan = []
        for a in self.accounts:
            if "Tasks" not in self.caps(a) or a.get("disabled"):
                continue
            g = self.growth.get(a["uid"], [])
            entry = {"uid": a["uid"], "nickname": a.get("nickname") or ""}
            if isinstance(g, dict):
                entry["growth"], entry["growth_error"] = None, g.get("_error", "扫描失败")
            else:
                entry["growth"] = g
            scan.append(entry)
        self.scan = scan
        self.log("task", "任务扫描完成：%d 个账号" % len(scan))
        return {"accounts": copy.deepcopy(scan)}

    def run_queue(self, body):
        q = self.queue
        if q["running"]:
            return {"ok": True, "started": False, "total": len(q["items"]), "seq": q["seq"], "message": "已有任务队列在运行"}
        if self.scan is None:
            self.scan_all()
        growth = bool(body.get("growth", False))
        items = []
        for s in self.scan:
            a = next((x for x in self.accounts if x["uid"] == s["uid"]), None)
            if a is None:
                continue
            nick = s["nickname"]
            if "Checkin" in self.caps(a):
                items.append({"uid": s["uid"], "nickname": nick, "kind": "checkin", "code": "checkin", "status": "pending", "message": ""})
            if growth:
                for t in s.get("growth") or []:
                    if not t.get("claimed"):
                        items.append({"uid": s["uid"], "nickname": nick, "kind": "growth", "code": t.get("task_code", ""), "status": "pending", "message": ""})
        q["seq"] += 1
        q["items"] = items
        q["running"] = bool(items)
        q["concurrency"] = max(1, int(body.get("concurrency") or 1))
        self.log("task", "任务队列第 %d 轮启动：%d 项（并发 %d）" % (q["seq"], len(items), q["concurrency"]))
        if not items:
            return {"ok": True, "started": False, "total": 0, "seq": q["seq"], "message": "没有待执行的任务"}
        return {"ok": True, "started": True, "total": len(items), "seq": q["seq"]}

    def finish_item(self, it):
        a = next((x for x in self.accounts if x["uid"] == it["uid"]), None)
        if a is None or not self.usable(a):
            it["status"], it["message"] = "skipped", "账号不可用"
        elif it["kind"] == "checkin":
            if a.get("checkin_done"):
                it["status"], it["message"] = "skipped", "今日已签到"
            else:
                self.checkin(a)
                it["status"], it["message"] = "done", "+100 积分"
        else:
            tasks = self.growth.get(it["uid"]) or []
            t = next((t for t in tasks if isinstance(t, dict) and t.get("task_code") == it["code"]), None)
            if t is None:
                it["status"], it["message"] = "error", "任务不存在"
            elif t.get("claimable") and not t.get("claimed"):
                t["claimed"], t["claimable"] = True, False
                a["credits"] = a.get("credits", 0) + int(t.get("credit", 0))
                reward = "+%d 积分" % t["credit"] if t.get("credit") else "+%d 能量" % t.get("energy", 0)
                it["status"], it["message"] = "done", "领取 " + reward
            else:
                it["status"], it["message"] = "skipped", "进度未满（%d/%d）" % (t.get("current", 0), t.get("target", 0))
        self.log("task", "队列 %s %s/%s：%s %s" % (self.queue["seq"], it["uid"], it["code"], it["status"], it["message"]))

    def queue_snapshot(self):
        """Each snapshot advances the queue one step: the running items finish, the next start."""
        q = self.queue
        if q["running"]:
            running = [it for it in q["items"] if it["status"] == "running"]
            for it in running:
                self.finish_item(it)
            pending = [it for it in q["items"] if it["status"] == "pending"]
            for it in pending[: q.get("concurrency", 1)]:
                it["status"] = "running"
            if not pending:
                q["running"] = False
                self.log("task", "任务队列第 %d 轮结束" % q["seq"])
        counts = {k: 0 for k in ("pending", "running", "done", "error", "skipped")}
        for it in q["items"]:
            counts[it["status"]] = counts.get(it["status"], 0) + 1
        return {"running": q["running"], "seq": q["seq"], "items": copy.deepcopy(q["items"]), "counts": counts}

    # ── packages & vouchers ──
    def per_account(self, table, list_key):
        out = []
        for a in self.accounts:
            if a["uid"] not in table:
                continue
            v = table[a["uid"]]
            row = {"uid": a["uid"], "nickname": a.get("nickname") or ""}
            if isinstance(v, dict):
                row[list_key] = []
                if "_error" in v:
                    row["error"] = v["_error"]
                if "_notice" in v:
                    row["notice"] = v["_notice"]
            else:
                row[list_key] = v
            out.append(row)
        return {"accounts": out}

    # ── vendor logins ──
    def start_flow(self, protocol, body, port):
        provider = {"workbuddy": "workbuddy", "minimax": "minimax", "zcode": "zcode", "qoder": "qoder", "qianwen": "qianwen"}[protocol]
        realm = body.get("realm") or body.get("region")
        if protocol == "zcode" and body.get("provider"):
            realm = {"zai": "global", "bigmodel": "cn"}.get(body["provider"], realm)
        chans = [c for c in self.channels if c["provider"] == provider and c.get("enabled")]
        chan = self.channel(body.get("channel")) or next((c for c in chans if realm and c.get("realm") == realm), None) \
            or (chans[0] if chans else None)
        if chan is None:
            raise ApiError(400, "没有可用的 %s 渠道" % provider)
        handle = secrets.token_urlsafe(12)
        self.flows[handle] = {"protocol": protocol, "channel": chan["key"], "realm": realm or chan.get("realm"),
                              "status": "pending", "created": time.time(), "expires_in": 600, "uid": None}
        link = "http://127.0.0.1:%d/stub/approve?%s" % (port, urlencode({"flow": handle}))
        self.log("sys", "发起 %s 授权（%s）" % (provider, chan["key"]))
        if protocol == "workbuddy":
            return {"ok": True, "url": link, "state": handle, "realm": realm or chan.get("realm") or ""}
        if protocol == "minimax":
            code = "%04d-%04d" % (secrets.randbelow(10000), secrets.randbelow(10000))
            self.flows[handle]["user_code"] = code
            return {"ok": True, "state": handle, "user_code": code, "verification_uri": link,
                    "verification_uri_complete": link + "&" + urlencode({"user_code": code}), "url": link,
                    "expires_in": 600, "interval": 3}
        if protocol == "zcode":
            return {"ok": True, "authorize_url": link, "flow_id": handle, "expires_in": 600}
        return {"ok": True, "state": handle, "auth_url": link, "expires_in": 600}

    def approve(self, handle, deny):
        f = self.flows.get(handle)
        if f is None:
            return "未找到该授权会话（可能已过期）。"
        if f["status"] != "pending":
            return "该授权会话已处理：%s" % f["status"]
        if deny:
            f["status"] = "denied"
            return "已拒绝授权。"
        chan = self.channel(f["channel"])
        prefix = {"workbuddy": "wb", "minimax": "mm", "zcode": "zc", "qoder": "qd", "qianwen": "qw"}[f["protocol"]]
        uid = self.new_uid(prefix)
        a = {"uid": uid, "nickname": "%s 新账号 %s" % (chan.get("display_name", f["channel"]), uid[-4:]),
             "channel": f["channel"], "credits": 1000 if prefix in ("wb", "zc", "qd") else 0,
             "credits_total": 1000 if prefix in ("wb", "zc", "qd") else None, "success_count": 0, "err_total": 0,
             "checkin_done": False}
        if f.get("realm"):
            a["realm"] = f["realm"]
        if prefix == "zc":
            a["zcode_provider"] = {"cn": "bigmodel"}.get(f.get("realm"), "zai")
        self.accounts.append(a)
        f["status"], f["uid"] = "approved", uid
        self.log("sys", "授权完成：新账号 %s（%s）" % (uid, f["channel"]))
        return "授权成功，新账号 %s 已加入面板。可以回到 App 了。" % uid

    def poll_flow(self, protocol, handle):
        f = self.flows.get(handle)
        if f is not None and f["protocol"] != protocol:
            f = None
        if f is not None and f["status"] == "pending" and time.time() - f["created"] > f["expires_in"]:
            f["status"] = "expired"
        if protocol in ("workbuddy", "zcode") and (f is None or f["status"] == "expired"):
            raise ApiError(404, "授权会话不存在或已过期")
        status = "expired" if f is None else f["status"]
        a = next((x for x in self.accounts if f and x["uid"] == f.get("uid")), None) if status == "approved" else None
        if status == "approved" and a is None:
            status = "denied"   # the new account was removed meanwhile
        if protocol == "workbuddy":
            if status == "approved":
                return {"done": True, "uid": a["uid"], "nickname": a.get("nickname"), "realm": a.get("realm"),
                        "credits": a.get("credits"), "credits_total": a.get("credits_total"), "checkin_message": "今日已自动签到"}
            if status == "denied":   # WorkBuddy has no failure word: the session is gone
                raise ApiError(404, "用户拒绝了授权")
            return {"done": False, "message": "等待在浏览器中确认授权"}
        if protocol == "zcode":
            if status == "approved":
                return {"status": "ready", "uid": a["uid"], "nickname": a.get("nickname"), "credits": a.get("credits"),
                        "credits_total": a.get("credits_total"), "provider": a.get("zcode_provider")}
            if status == "denied":
                return {"status": "failed", "message": "用户拒绝了授权"}
            return {"status": "pending", "message": "等待授权"}
        word = {"approved": "success", "denied": "denied", "expired": "expired"}.get(status, "waiting")
        res = {"status": word}
        if status == "approved":
            res.update({"uid": a["uid"], "nickname": a.get("nickname")})
            if protocol == "minimax":
                res.update({"channel": a.get("channel"), "updated": False})
            if protocol != "minimax" and a.get("realm"):
                res["region"] = a["realm"]
        elif word == "waiting":
            res["note"] = "等待在浏览器中确认授权"
        else:
            res["message"] = "用户拒绝了授权" if word == "denied" else "授权会话已过期"
        return res


# ── HTTP layer ──

ROUTES = []   # (methods, compiled regex, handler name, access) ; access: key | write | public


def route(methods, pattern, access="key"):
    def deco(fn):
        ROUTES.append((methods, re.compile("^" + pattern + "$"), fn, access))
        return fn
    return deco


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "AsterPanelStub/1.0"
    state: PanelState = None
    verbose = False

    def log_message(self, fmt, *args):
        if self.verbose:
            sys.stderr.write("stub: " + (fmt % args) + "\n")

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    # body helpers
    def raw_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            chunks = []
            while True:
                size = int(self.rfile.readline().strip().split(b";")[0] or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    break
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
            return b"".join(chunks).decode("utf-8", "replace")
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n).decode("utf-8", "replace") if n > 0 else ""

    def json_body(self):
        raw = self.body
        if not raw.strip():
            return {}
        try:
            doc = json.loads(raw)
        except ValueError:
            raise ApiError(400, "请求体不是合法 JSON")
        if not isinstance(doc, dict):
            raise ApiError(400, "请求体必须是 JSON 对象")
        return doc

    def send(self, code, payload, content_type="application/json; charset=utf-8"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def check_key(self, access):
        if access == "public":
            return False
        key = self.headers.get(KEY_HEADER)
        if key is None or key.strip() == "":
            raise ApiError(401, "缺少 %s 请求头" % KEY_HEADER)
        keys = self.state.keys
        if secrets.compare_digest(key.strip(), keys["master"]):
            return False
        if keys.get("readonly") and secrets.compare_digest(key.strip(), keys["readonly"]):
            if access == "write" or self.command != "GET":
                raise ApiError(403, "只读密钥不能执行写操作")
            return True
        raise ApiError(401, "密钥无效")

    def dispatch(self, method):
        url = urlparse(self.path)
        path = re.sub(r"/{2,}", "/", url.path).rstrip("/") or "/"
        self.query = parse_qs(url.query, keep_blank_values=True)
        try:
            self.body = self.raw_body()
            matched = [(m, rx.match(path), fn, acc) for m, rx, fn, acc in ROUTES if rx.match(path)]
            if not matched:
                raise ApiError(404, "未知路径：%s" % path)
            hit = next((x for x in matched if method in x[0]), None)
            if hit is None:
                raise ApiError(405, "%s 不支持 %s" % (path, method))
            _, m, fn, access = hit
            readonly = self.check_key(access)
            with self.state.lock:
                result = fn(self, readonly, *m.groups())
            if result is not None:
                self.send(200, result)
        except ApiError as e:
            self.send(e.code, {"ok": False, "error": e.message})
        except Exception as e:  # a bug in the stub: still answer with the envelope
            self.send(500, {"ok": False, "error": "stub 内部错误：%r" % (e,)})
            if self.verbose:
                raise

    # ── routes ──
    @route(["GET"], "/panel/api/overview")
    def r_overview(self, readonly):
        return self.state.overview(readonly)

    @route(["GET"], "/panel/api/channels")
    def r_channels(self, readonly):
        return {"channels": self.state.channels}

    @route(["POST"], r"/panel/api/accounts/([^/]+)/(revive|disable|pause|resume|checkin|balance|remove)")
    def r_account_op(self, readonly, uid, op):
        return self.state.account_op(uid, op)

    @route(["GET"], "/panel/api/request_logs")
    def r_request_logs(self, readonly):
        return self.state.filter_logs(self.query)

    @route(["GET"], "/panel/api/request_metrics")
    def r_metrics(self, readonly):
        return self.state.metrics()

    @route(["GET"], "/panel/api/errors")
    def r_errors(self, readonly):
        return self.state.error_stats()

    @route(["GET", "POST"], "/panel/api/portal/users")
    def r_users(self, readonly):
        if self.command == "POST":
            return self.state.create_user(self.json_body())
        return {"users": [self.state.user_view(u) for u in self.state.portal_users]}

    @route(["POST"], r"/panel/api/portal/users/([^/]+)/(budget|limits|models|disable|rename|delete|reset)")
    def r_user_op(self, readonly, uid, op):
        return self.state.user_op(uid, op, self.json_body())

    @route(["POST"], "/panel/api/accounts/relay-import")
    def r_relay(self, readonly):
        return self.state.relay_import(self.json_body())

    @route(["POST"], "/panel/api/import/cockpit")
    def r_cockpit(self, readonly):
        return self.state.cockpit_import(self.body)

    @route(["GET"], "/panel/api/models")
    def r_models(self, readonly):
        s = self.state.seed
        return {"ok": True, "models": s.get("models", []), "channels": s.get("model_channels", []),
                "fetch_errors": s.get("fetch_errors", [])}

    @route(["GET"], "/panel/api/model_probes")
    def r_probes(self, readonly):
        p = self.state.seed.get("model_probes") or {}
        return {"probes": p.get("probes", {}), "exists": bool(p), "updated_at": p.get("updated_at")}

    @route(["GET"], "/panel/api/logs")
    def r_logs(self, readonly):
        return {"entries": self.state.run_log}

    @route(["POST"], "/panel/api/tasks/scan_all")
    def r_scan(self, readonly):
        return self.state.scan_all()

    @route(["POST"], "/panel/api/tasks/run_queue")
    def r_run_queue(self, readonly):
        return self.state.run_queue(self.json_body())

    @route(["GET"], "/panel/api/tasks/queue")
    def r_queue(self, readonly):
        return self.state.queue_snapshot()

    @route(["GET"], "/panel/api/packages")
    def r_packages(self, readonly):
        return self.state.per_account(self.state.packages, "packages")

    @route(["GET"], "/panel/api/school/vouchers")
    def r_vouchers(self, readonly):
        return self.state.per_account(self.state.vouchers, "vouchers")

    @route(["POST"], "/panel/api/(checkin_all|travel_all|activity_all|keepalive_all)")
    def r_batch(self, readonly, action):
        return self.state.batch(action)

    @route(["POST"], "/panel/api/balance_all")
    def r_balance_all(self, readonly):
        return self.state.balance_all()

    @route(["GET"], "/panel/api/config")
    def r_config(self, readonly):
        return {"ok": True, "path": "/etc/aster/panel.yaml", "config": self.state.seed.get("config", {})}

    # vendor logins: each start takes the method the app sends for it; it creates state, so the
    # read-only key may not start one.
    @route(["POST"], "/panel/api/(login|minimax)/start", access="write")
    @route(["GET"], "/panel/api/(qoder|qianwen)/start", access="write")
    def r_start(self, readonly, which):
        protocol = {"login": "workbuddy"}.get(which, which)
        body = dict(self.json_body(), **{k: v[0] for k, v in self.query.items()})
        return self.state.start_flow(protocol, body, self.server.server_address[1])

    @route(["POST"], "/panel/api/accounts/zcode-oauth/start", access="write")
    def r_zcode_start(self, readonly):
        body = dict(self.json_body(), **{k: v[0] for k, v in self.query.items()})
        return self.state.start_flow("zcode", body, self.server.server_address[1])

    def handle_param(self, name):
        v = (self.query.get(name) or [""])[0]
        if not v:
            raise ApiError(400, "缺少参数 %s" % name)
        return v

    @route(["GET"], "/panel/api/login/poll")
    def r_wb_poll(self, readonly):
        return self.state.poll_flow("workbuddy", self.handle_param("state"))

    @route(["GET"], "/panel/api/minimax/status")
    def r_mm_poll(self, readonly):
        return self.state.poll_flow("minimax", self.handle_param("state"))

    @route(["GET"], "/panel/api/accounts/zcode-oauth/poll")
    def r_zc_poll(self, readonly):
        return self.state.poll_flow("zcode", self.handle_param("flow_id"))

    @route(["GET"], "/panel/(qoder|qianwen)/callback", access="public")
    def r_cb_poll(self, readonly, which):
        return self.state.poll_flow(which, self.handle_param("state"))

    @route(["GET"], "/stub/approve", access="public")
    def r_approve(self, readonly):
        handle = (self.query.get("flow") or [""])[0]
        deny = (self.query.get("deny") or [""])[0] not in ("", "0", "false")
        text = self.state.approve(handle, deny)
        deny_link = "" if deny else '<p><a href="/stub/approve?%s">拒绝</a></p>' % urlencode({"flow": handle, "deny": 1})
        page = ("<!doctype html><html><head><meta charset='utf-8'><title>面板替身授权</title></head>"
                "<body><h1>面板替身授权页</h1><p>%s</p>%s</body></html>" % (text, deny_link))
        self.send(200, page.encode("utf-8"), "text/html; charset=utf-8")

    # app update: no key
    @route(["GET"], "/panel/api/app/manifest", access="public")
    def r_manifest(self, readonly):
        return self.state.manifest

    @route(["GET"], "/panel/api/app/apk", access="public")
    def r_apk(self, readonly):
        self.send(200, self.state.apk, "application/vnd.android.package-archive")

    # test hook: flips the served file's last byte, the manifest stays: a corrupted download
    @route(["POST"], "/stub/corrupt-apk", access="public")
    def r_corrupt_apk(self, readonly):
        self.state.apk = self.state.apk[:-1] + bytes([self.state.apk[-1] ^ 0xFF])
        return {"ok": True}


def main(argv=None):
    ap = argparse.ArgumentParser(description="Plain stand-in for the relay panel server (not the real thing).")
    ap.add_argument("--port", type=int, required=True, help="TCP port on 127.0.0.1 (0 = any free port)")
    ap.add_argument("--data", default=os.path.join(HERE, "panel-data.json"), help="seed data file")
    ap.add_argument("--verbose", action="store_true", help="log every request to stderr")
    args = ap.parse_args(argv)
    data_path = os.path.abspath(args.data)
    with open(data_path, encoding="utf-8") as f:
        seed = json.load(f)
    Handler.state = PanelState(seed, os.path.dirname(data_path))
    Handler.verbose = args.verbose
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("panel stub listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
