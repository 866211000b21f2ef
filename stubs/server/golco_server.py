#!/usr/bin/env python3
"""Stand-in for the app's web service, which can't be had: a small HTTPS server on this machine.

Written for this project from the app's own calls. Every request is a form POST whose field
"json" holds the request; every answer is a JSON object with "ret" 0, or "ret" 1 and a "msg"
the app shows as is. State lives in memory for as long as the server runs; the course
catalogue comes from courses.json beside this file.

Usage: golco_server.py CERT.pem KEY.pem [PORT]
"""
import json
import os
import secrets
import ssl
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

NO_BIRTHDAY = "9999-12-31"
PRODUCT_ID = "golco18.compe.play"
PRICE_PER_MEMBER = 100
FINAL_AFTER_SECONDS = 24 * 60 * 60

CATALOGUE = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "courses.json"), encoding="utf-8"))

lock = threading.Lock()
devices = {}                # uid -> device info
tourneys = {}               # tid -> tourney
members = {}                # mid -> member
entries = {}                # (uid, tid) -> (gcd, gno): the caller's own group
join_ids = {}               # jid -> (tid, gcd, gno)
scores = {}                 # (tid, mid, no) -> score
counter = {"tid": 0, "mid": 0, "sid": 0}


class ApiError(Exception):
    pass


def next_id(kind):
    counter[kind] += 1
    return counter[kind]


def tourney_of(req):
    t = tourneys.get(int(req.get("tid") or 0))
    if t is None:
        raise ApiError("コンペが見つかりません。")
    # An ended competition becomes final 24 hours after it ended.
    if t["sts"] == 3 and time.time() - t["ended"] >= FINAL_AFTER_SECONDS:
        t["sts"] = 4
    return t


def group_jid(tid, gcd, gno):
    for jid, group in join_ids.items():
        if group == (tid, gcd, gno):
            return jid
    jid = "%08d" % secrets.randbelow(10 ** 8)
    while jid in join_ids:
        jid = "%08d" % secrets.randbelow(10 ** 8)
    join_ids[jid] = (tid, gcd, gno)
    return jid


def holes(hlst):
    return sorted(({"no": int(h["no"]), "par": int(h["par"]), "hc": int(h["hc"])} for h in hlst), key=lambda h: h["no"])


def tourney_members(tid):
    # OUT groups (gcd 2) first, so that each group stands together in start order.
    ms = [m for m in members.values() if m["tid"] == tid]
    return sorted(ms, key=lambda m: (m["gcd"] != 2, m["gcd"], m["gno"], m["mid"]))


def put_member(m, req):
    for key in ("nm", "dt"):
        if key in req:
            m[key] = req[key]
    for key in ("hc", "gcd", "gno"):
        if key in req:
            m[key] = int(req[key])
    group_jid(m["tid"], m["gcd"], m["gno"])


def member_scores(tid, mid):
    return {no: s for (t, m, no), s in scores.items() if t == tid and m == mid}


def comments(tid):
    cs = [dict(s, mid=mid, no=no) for (t, mid, no), s in scores.items() if t == tid and s["cmt"]]
    return sorted(cs, key=lambda c: (c["cdt"], c["sid"]), reverse=True)


def comment_json(c):
    return {"sid": c["sid"], "mid": c["mid"], "no": c["no"], "cmt": c["cmt"]}


def net_text(par_total, gross_total, net_total):
    # The same form as the app's StringUtil.netScore.
    if gross_total == 0:
        return ""
    diff = net_total - par_total
    return "±0" if diff == 0 else "%+d" % diff


# ---- paths -------------------------------------------------------------------------------

def set_device(req):
    uid = req.get("uid") or uuid.uuid4().hex
    devices[uid] = {k: req.get(k) for k in ("dev", "osc", "osv", "apv")}
    return {"uid": uid}


def get_tourneys(req):
    uid = req.get("uid")
    ts = [tourney_of({"tid": tid}) for (u, tid) in entries if u == uid]
    ts.sort(key=lambda t: (t["dt"], t["tid"]), reverse=True)
    return {"tlst": [{"tid": t["tid"], "nm": t["nm"], "dt": t["dt"],
                      "cnt": len(tourney_members(t["tid"])), "sts": t["sts"],
                      "own": 1 if t["owner"] == uid else 0} for t in ts]}


def set_tourney(req):
    if req.get("tid") is None:
        organizer = req["mlst"][0]
        tid = next_id("tid")
        rtid = req.get("rtid")
        tourneys[tid] = {"tid": tid, "owner": req.get("uid"), "nm": req["nm"], "dt": req["dt"],
                         "cnm": req["cnm"], "hlst": holes(req["hlst"]), "sts": 1, "ended": 0,
                         "rtid": int(rtid) if rtid is not None else None}
        owner = {"mid": next_id("mid"), "tid": tid}
        put_member(owner, organizer)
        members[owner["mid"]] = owner
        tourneys[tid]["omid"] = owner["mid"]
        entries[(req.get("uid"), tid)] = (owner["gcd"], owner["gno"])
        return {"tid": tid}
    t = tourney_of(req)
    for key in ("nm", "dt", "cnm"):
        if key in req:
            t[key] = req[key]
    if "hlst" in req:
        t["hlst"] = holes(req["hlst"])
    if "sts" in req:
        t["sts"] = int(req["sts"])
        if t["sts"] == 3:
            t["ended"] = time.time()
    return {}


def get_tourney(req):
    t = tourney_of(req)
    gcd, gno = entries.get((req.get("uid"), t["tid"]), (0, 0))
    return {"rtid": t["rtid"], "omid": t["omid"], "gcd": gcd, "gno": gno, "cnm": t["cnm"],
            "sts": t["sts"], "surl": "https://www.golfapp.example/score/%d.html" % t["tid"],
            "hlst": t["hlst"]}


def get_members(req):
    t = tourney_of(req)
    return {"mlst": [{"mid": m["mid"], "nm": m["nm"], "hc": m["hc"],
                      "dt": "" if m["dt"] == NO_BIRTHDAY else m["dt"], "gcd": m["gcd"],
                      "gno": m["gno"], "jid": group_jid(t["tid"], m["gcd"], m["gno"])}
                     for m in tourney_members(t["tid"])]}


def set_member(req):
    if "mid" not in req:
        t = tourney_of(req)
        m = {"mid": next_id("mid"), "tid": t["tid"]}
        put_member(m, req)
        members[m["mid"]] = m
        return {"mid": m["mid"]}
    m = members.get(int(req["mid"]))
    if m is None:
        raise ApiError("メンバーが見つかりません。")
    if int(req.get("del") or 0) == 1:
        del members[m["mid"]]
        for key in [k for k in scores if k[1] == m["mid"]]:
            del scores[key]
    else:
        put_member(m, req)
    return {}


def join(req):
    group = join_ids.get(str(req.get("jid", "")).strip())
    if group is None:
        raise ApiError("参加用IDが正しくありません。")
    tid, gcd, gno = group
    entries[(req.get("uid"), tid)] = (gcd, gno)
    return {}


def get_areas(req):
    return {"alst": CATALOGUE["areas"]}


def get_courses(req):
    acd = int(req.get("acd") or 0)
    return {"clst": [{"cid": c["cid"], "cnm": c["cnm"]} for c in CATALOGUE["courses"] if c["acd"] == acd]}


def get_holes(req):
    cid = int(req.get("cid") or 0)
    for c in CATALOGUE["courses"]:
        if c["cid"] == cid:
            return {"hlst": [{"no": i + 1, "par": p, "hc": h} for i, (p, h) in enumerate(zip(c["par"], c["hc"]))]}
    return {"hlst": []}


def get_product(req):
    t = tourney_of(req)
    count = len(tourney_members(t["tid"]))
    price = PRICE_PER_MEMBER * count
    return {"pid": PRODUCT_ID, "price": price,
            "dlgmsg": "「%s」(%d名)のプレイを開始します。\n使用料金は%d円です。" % (t["nm"], count, price)}


def set_score(req):
    t = tourney_of(req)
    for s in req.get("slst", []):
        key = (t["tid"], int(s["mid"]), int(s["no"]))
        old = scores.get(key) or {"sid": next_id("sid"), "cmt": "", "cdt": 0}
        new = dict(old, gsc=int(s["gsc"]), nsc=int(s["nsc"]))
        if "cmt" in s:
            new["cmt"] = s["cmt"] or ""
            new["cdt"] = time.time()
        scores[key] = new
    return {}


def get_score_byhole(req):
    t = tourney_of(req)
    mids = {m["mid"] for m in tourney_members(t["tid"])
            if ("gcd" not in req or m["gcd"] == int(req["gcd"])) and ("gno" not in req or m["gno"] == int(req["gno"]))}
    return {"slst": [{"mid": mid, "no": no, "gsc": s["gsc"], "nsc": s["nsc"],
                      "cflg": 1 if s["cmt"] else 0, "cmt": s["cmt"]}
                     for (tid, mid, no), s in sorted(scores.items()) if tid == t["tid"] and mid in mids]}


def get_score(req):
    t = tourney_of(req)
    s = scores.get((t["tid"], int(req["mid"]), int(req["no"])))
    if s is None:
        return {"gsc": 0, "nsc": 0, "cmt": ""}
    return {"gsc": s["gsc"], "nsc": s["nsc"], "cmt": s["cmt"]}


def get_leader(req):
    t = tourney_of(req)
    par = {h["no"]: h["par"] for h in t["hlst"]}
    rows = []
    for m in tourney_members(t["tid"]):
        stored = member_scores(t["tid"], m["mid"])
        played = {no: s for no, s in stored.items() if s["gsc"] >= 1}
        retired = len(played) < len(stored)
        par_total = sum(par.get(no, 0) for no in played)
        net_total = sum(s["nsc"] for s in played.values())
        gross_total = sum(s["gsc"] for s in played.values())
        rows.append({"mid": m["mid"], "rtd": 1 if retired else 0, "diff": net_total - par_total,
                     "nsc": net_text(par_total, gross_total, net_total),
                     "no": "F" if played and len(played) >= len(par) else str(len(played))})
    # Ranked by net against par; members without a score, then retired members, come last.
    rows.sort(key=lambda r: (r["rtd"], r["nsc"] == "", r["diff"]))
    rank = 0
    for i, r in enumerate(rows):
        if r["rtd"] == 1:
            r["rnk"] = 0
        elif i == 0 or (rows[i - 1]["diff"], rows[i - 1]["nsc"] == "") != (r["diff"], r["nsc"] == ""):
            rank = i + 1
            r["rnk"] = rank
        else:
            r["rnk"] = rank
    ccnt = req.get("ccnt")
    cs = comments(t["tid"])
    if ccnt not in (None, ""):
        cs = cs[:int(ccnt)]
    return {"slst": [{k: r[k] for k in ("rnk", "mid", "nsc", "no", "rtd")} for r in rows],
            "clst": [comment_json(c) for c in cs]}


def get_comments(req):
    t = tourney_of(req)
    return {"clst": [dict(comment_json(c), cdt=time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(c["cdt"])))
                     for c in comments(t["tid"])]}


def advance_clock(req):
    # Tests only: lets the given hours pass for what the service holds, e.g. past the 24 hours
    # after a competition ended: every time it has stored moves back by that much.
    seconds = float(req.get("hours", 0)) * 3600
    for record in list(tourneys.values()) + list(scores.values()):
        for key in ("ended", "cdt"):
            if record.get(key):
                record[key] -= seconds
    return {}


PATHS = {
    "/service/set/device.php": set_device,
    "/service/get/tourneys.php": get_tourneys,
    "/service/set/tourney.php": set_tourney,
    "/service/get/tourney.php": get_tourney,
    "/service/get/tourney/members.php": get_members,
    "/service/set/tourney/member.php": set_member,
    "/service/set/tourney/join.php": join,
    "/service/get/course/areas.php": get_areas,
    "/service/get/courses.php": get_courses,
    "/service/get/course/holes.php": get_holes,
    "/service/get/payment/product.php": get_product,
    "/service/set/tourney/score.php": set_score,
    "/service/get/tourney/score/byhole.php": get_score_byhole,
    "/service/get/tourney/score.php": get_score,
    "/service/get/tourney/score/leader.php": get_leader,
    "/service/get/tourney/comments.php": get_comments,
    "/stub/clock": advance_clock,
}


class Handler(BaseHTTPRequestHandler):
    # HTTP/1.1 answers the client's "Expect: 100-continue" at once instead of letting it wait.
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        handler = PATHS.get(self.path)
        if handler is None:
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        try:
            req = json.loads(parse_qs(body).get("json", ["{}"])[0])
            with lock:
                answer = dict(handler(req), ret=0)
        except ApiError as e:
            answer = {"ret": 1, "msg": str(e)}
        except (KeyError, ValueError, TypeError, IndexError) as e:
            answer = {"ret": 1, "msg": "リクエストが正しくありません。(%s)" % e}
        data = json.dumps(answer, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("stub: %s\n" % (fmt % args))


def main():
    cert, key = sys.argv[1], sys.argv[2]
    port = int(sys.argv[3]) if len(sys.argv) > 3 else 443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-in web service on https://127.0.0.1:%d" % port, file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
