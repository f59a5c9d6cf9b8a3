#!/usr/bin/env python3
"""Stand-in for the device-side HTTP servers: the in-app SDK (ElnoNixAppInstrumentation, inside the app
under test, started when an app is launched with ELNONIX_SDK_PORT) and the Dev Scenario Driver (the
XCUITest runner ElnoNixDriver, started by `xcodebuild test-without-building` or by launching the runner
app with PORT). It serves the app's screen (stubs/lib/stubcore.py) and evaluates selectors and gestures
against it; every request is appended to the state folder's log.jsonl. Runs until terminated.

usage: devserver.py sdk <udid> <bundle id> <port> <host> <token>
       devserver.py driver <udid> <runner bundle id> <port> <host> <version>
"""
import base64, gzip, json, os, re, signal, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import stubcore as core

MODE, UDID, BID, PORT, HOST, EXTRA = sys.argv[1], sys.argv[2], sys.argv[3], int(sys.argv[4]), sys.argv[5], sys.argv[6]
TOKEN = EXTRA if MODE == "sdk" else ""
SDK_ONLY = {"/setSystemProperty", "/clearData", "/appAction"}


class Fail(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


def target_app(st, body):
    """The app whose screen a request sees: the SDK's own app; for the Driver, the first running app
    of the request's appIds, else the device's foreground app."""
    if MODE == "sdk":
        return BID
    d = core.dev(st, UDID)
    running = [a for a in body.get("appIds") or [] if a in d["procs"] and a != BID]
    return running[0] if running else (d["foreground"] if d["foreground"] != BID else None)


def identity(st):
    proc = core.dev(st, UDID)["procs"].get(BID, {})
    screen = core.load_screen(UDID, BID) or {}
    return {"bundleId": BID, "pid": proc.get("pid"), "processStartMs": proc.get("startMs"), "port": PORT,
            "version": screen.get("sdk", {}).get("version", "1.0.0")}


# ---- selectors ------------------------------------------------------------------------------------

TYPE_NAMES = {1: "Other", 4: "Window", 7: "Alert", 9: "Button", 19: "Keyboard", 20: "Key", 26: "Table", 40: "Switch",
              45: "SearchField", 46: "ScrollView", 48: "StaticText Text", 49: "TextField Input EditText",
              50: "SecureTextField Input EditText", 58: "WebView", 75: "Cell Item"}
INTERACTIVE = {9, 10, 11, 12, 14, 16, 17, 23, 40, 41, 75} | core.TEXT_INPUTS


def matches(n, sel):
    s, text, ident = n["spec"], core.node_text(n["spec"]), n["spec"].get("id", "")
    checks = [
        ("text", lambda v: text == v),
        ("containsText", lambda v: v.lower() in text.lower() or v.lower() in ident.lower()),
        ("textRegex", lambda v: re.search(v, text) is not None),
        ("id", lambda v: v in (ident, ident.rsplit("/", 1)[-1], ident.rsplit(".", 1)[-1])),
        ("testTag", lambda v: ident == v),
        ("label", lambda v: v in (s.get("label"), s.get("placeholder"))),
        ("className", lambda v: v == str(s.get("type")) or v.lower() in TYPE_NAMES.get(s.get("type"), "").lower()),
        ("enabled", lambda v: s.get("enabled", True) == v),
        ("clickable", lambda v: (s.get("enabled", True) and s.get("type") in INTERACTIVE) == v),
    ]
    return all(check(sel[key]) for key, check in checks if sel.get(key) is not None)


def select(screen, sel):
    hits = [n for n in core.flatten(screen) if n["visible"] and n["spec"].get("type") != 2 and matches(n, sel)]
    index = sel.get("index")
    return hits[index:index + 1] if index is not None else hits[:1]


def describe(screen, n):
    s, b = n["spec"], n["bounds"]
    kb = next((m["bounds"][1] for m in core.flatten(screen) if m["spec"].get("type") == 19), None)
    out = {"found": True, "bounds": b, "text": core.node_text(s), "identifier": s.get("id", ""),
           "className": s.get("type", 1), "enabled": s.get("enabled", True), "selected": s.get("selected", False),
           "focused": screen.get("focus") == s.get("id") and s.get("id") is not None,
           "underKeyboard": kb is not None and s.get("type") != 19 and b[3] > kb}
    if kb is not None:
        out["keyboardTop"] = kb
    return out


# ---- gestures -------------------------------------------------------------------------------------

def hit(screen, x, y):
    inside = [n for n in core.flatten(screen) if n["visible"] and n["bounds"][0] <= x <= n["bounds"][2]
              and n["bounds"][1] <= y <= n["bounds"][3]]
    return inside[-1] if inside else None


def alert_on(screen):
    return next((n for n in core.flatten(screen) if n["visible"] and n["spec"].get("alert")), None)


def tap(screen, x, y, duration=0):
    """Applies a tap to the screen; returns what the tap hit and whether an alert intercepted it."""
    alert, n = alert_on(screen), hit(screen, x, y)
    b = alert and alert["bounds"]
    if alert and not (b[0] <= x <= b[2] and b[1] <= y <= b[3]):
        return {"intercepted": True, "interceptedBy": core.node_text(alert["spec"]) or "alert", "interceptorCancelable": True}
    if n is None:
        return {}
    s = n["spec"]
    screen["taps"] = (screen["taps"] + [{"x": x, "y": y, "id": s.get("id", ""), "text": core.node_text(s),
                                          "duration": duration}])[-20:]
    if s.get("enabled", True):
        if s.get("type") in core.TEXT_INPUTS:
            screen["focus"] = s.get("id")
        if s.get("type") == 40:
            s["value"] = "0" if s.get("value") == "1" else "1"
        run_actions(screen, s.get("onTap", {}))
    return {"hit": s.get("id") or core.node_text(s)}


def run_actions(screen, actions):
    """A button's onTap: {"setText": {id: text}, "show": [ids], "hide": [ids]}."""
    root = screen["root"]
    for node_id, text in actions.get("setText", {}).items():
        core.find_spec(root, node_id)["text"] = text
    for key, hidden in (("show", False), ("hide", True)):
        for node_id in actions.get(key, []):
            core.find_spec(root, node_id)["hidden"] = hidden


def scroll(screen, x, y, dx, dy):
    """Moves the scroll view under (x, y) by the finger's travel, within its content."""
    for n in reversed(core.flatten(screen)):
        s, b = n["spec"], n["bounds"]
        if s.get("scroll") and n["visible"] and b[0] <= x <= b[2] and b[1] <= y <= b[3]:
            content = max([c["frame"][1] + c["frame"][3] for c in s.get("children", [])] or [0]) - (s["frame"][1] + s["frame"][3])
            old = screen["offsets"].get(s["id"], 0)
            screen["offsets"][s["id"]] = max(0, min(max(content, 0), old - dy))
            return {"scrolled": s["id"], "offset": screen["offsets"][s["id"]]}
    return {}


def type_text(screen, text):
    field = core.find_spec(screen["root"], screen["focus"]) if screen.get("focus") else None
    if field is None:
        raise Fail(400, "Neither the app nor any element has keyboard focus")
    for ch in text:
        if ch == "\b":
            field["value"] = field.get("value", "")[:-1]
        elif ch == "\n":
            screen["focus"] = None
            run_actions(screen, field.get("onSubmit", {}))
            return
        elif ch != "\t":
            field["value"] = field.get("value", "") + ch


# ---- routes ---------------------------------------------------------------------------------------

def handle(method, path, body, headers):
    """Answers one request: (status, json body, extra headers). Waits happen outside the state lock."""
    body["deadline"] = time.time() + float(body.get("timeoutMs", 0)) / 1000
    if path == "/idleWait":
        time.sleep(min(float(body.get("quietMs", 0)), float(body.get("timeoutMs", 0)), 1000) / 1000)
    while True:
        try:
            return answer(method, path, body, headers)
        except Retry:
            time.sleep(0.1)


def answer(method, path, body, headers):
    with core.state() as st:
        ident = identity(st) if MODE == "sdk" else None
        extra = {"X-ElnoNix-Sdk-Identity": json.dumps(ident, separators=(",", ":"))} if ident else {}
        if MODE == "sdk" and TOKEN and headers.get("X-ElnoNix-Token") != TOKEN:
            return 401, {"error": "pairing token mismatch"}, extra
        if path == "/ping":
            return 200, {"ok": True}, extra
        if path == "/status":
            if MODE == "driver":
                return 200, {"driver": "ElnoNixDriver", "version": EXTRA, "udid": UDID, "port": PORT, "ready": True}, {}
            sdk = (core.load_screen(UDID, BID) or {}).get("sdk", {})
            return 200, dict(ident, gestures=sdk.get("gestures", ["swipe", "longPress", "dragAndDrop", "pinch"]),
                             foreignContent=sdk.get("foreignContent", True)), extra
        if MODE == "driver" and path in SDK_ONLY:
            return 404, {"error": "%s runs inside the app: the in-app SDK only" % path}, extra
        app = target_app(st, body)
        d = core.dev(st, UDID)
        screen = core.load_screen(UDID, app) if app else None
        if screen is None:  # the home screen: nothing of an app on it
            screen = core.fresh_screen(None, "com.apple.springboard")
            app = None
        w, h = screen["root"]["frame"][2:]
        result = route(path, body, screen, d, app, w, h)
        if app:
            core.save_screen(UDID, app, screen)
        return 200, result, extra


def route(path, body, screen, d, app, w, h):
    num = lambda k, default=0.0: float(body.get(k, default))
    if path == "/viewHierarchy":
        text, tok = core.dump(screen, body.get("excludeKeyboardElements", False))
        return {"unchanged": True, "tok": tok} if body.get("tok") == tok else text
    if path in ("/findElement", "/waitFor"):
        return find(screen, body, app, path == "/waitFor")
    if path == "/touch":
        x, y, expect = num("x"), num("y"), body.get("expect")
        out = {}
        if expect:
            at, wanted = hit(screen, x, y), select(screen, expect)
            if wanted and (at is None or at["spec"] is not wanted[0]["spec"]):
                b = wanted[0]["bounds"]
                out["movedTo"] = b
                x, y = (b[0] + b[2]) / 2, (b[1] + b[3]) / 2
        out.update(tap(screen, x, y, num("duration")), transitionWaitMs=0)
        return out
    if path == "/dismissInterruptingDialog":
        alert = alert_on(screen)
        if not alert:
            return {"dismissed": False, "reason": "no dialog on screen"}
        alert["spec"]["hidden"] = True
        return {"dismissed": True}
    if path == "/swipe" and MODE == "driver" and num("startY") >= h - 2 > num("endY"):  # up from the home indicator
        d["foreground"] = None
        return {"home": True, "transitionWaitMs": 0}
    if path in ("/swipe", "/dragAndDrop"):
        out = scroll(screen, num("startX"), num("startY"), num("endX") - num("startX"), num("endY") - num("startY"))
        out["transitionWaitMs"] = 0
        if path == "/dragAndDrop":
            out["dragPressMs"] = int(num("pressDuration") * 1000)
        return out
    if path == "/pinch":
        screen["zoom"] = screen.get("zoom", 1.0) * (num("to", 1) / max(num("from", 1), 1e-6))
        return {"zoom": screen["zoom"], "transitionWaitMs": 0}
    if path == "/inputText":
        type_text(screen, body.get("text", ""))
        return {}
    if path == "/dismissKeyboard":
        screen["focus"] = None
        return {}
    if path == "/clipboard":
        if "text" in body:
            d["clipboard"] = body["text"]
        return {"text": d["clipboard"]}
    if path == "/paste":
        type_text(screen, d["clipboard"])
        return {}
    if path == "/orientation":
        screen["orientation"] = body.get("orientation", "PORTRAIT")
        return {"orientation": screen["orientation"]}
    if path == "/setSystemProperty":
        screen["properties"].update(body.get("properties", {}))
        return {"properties": screen["properties"]}
    if path == "/clearData":
        return clear_data(d, body)
    if path == "/appAction":
        action = screen.get("appActions", {}).get(body.get("name"))
        if action is None:
            raise Fail(404, "no app action registered as '%s'" % body.get("name"))
        return {"values": dict(action.get("values", {}), **body.get("args", {}))}
    if path == "/screenshot":
        return {"png": base64.b64encode(core.png(int(w), int(h))).decode()}
    if path == "/foreignContent":  # the kinds of foreign content on screen: "web" (a web page) or "remote"
        return {"foreignContent": [n["spec"]["foreign"] if n["spec"]["foreign"] in ("web", "remote") else "web"
                                   for n in core.flatten(screen) if n["visible"] and n["spec"].get("foreign")]}
    if path == "/idleWait":
        waited = min(num("quietMs", 0), num("timeoutMs", 0), 1000)
        return {"idle": True, "focused": app is not None and d["foreground"] == app, "waitedMs": int(waited)}
    raise Fail(404, "unknown path %s" % path)


class Retry(Exception):
    pass


def find(screen, sel, app, wait):
    """Evaluates a selector; an unmet /waitFor is retried (Retry) until timeoutMs runs out."""
    gone = bool(sel.get("gone"))
    hits = select(screen, sel)
    if wait and bool(hits) == gone and time.time() < sel["deadline"]:
        raise Retry()
    if not hits:
        return {"found": False, "timedOut": wait and not gone}
    out = describe(screen, hits[0])
    if wait and gone:
        out["timedOut"] = True
    return out


def clear_data(d, body):
    """The SDK clears its own app's data container, keeping the `keep` paths."""
    if body.get("appId") != BID:
        raise Fail(409, "this is %s's in-app SDK, not %s's" % (BID, body.get("appId")))
    root, keep = d["apps"][BID]["data"], set(body.get("keep") or [])
    for base, dirs, files in os.walk(root, topdown=False):
        for name in files:
            rel = os.path.relpath(os.path.join(base, name), root)
            if rel not in keep and name != core.METADATA:
                os.remove(os.path.join(base, name))
        for name in dirs:
            full = os.path.join(base, name)
            if not os.listdir(full):
                os.rmdir(full)
    core.make_data_container(root)
    return {"firstFailure": None}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def serve(self, method):
        started = time.time()
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode() if method == "POST" else ""
        path = self.path.split("?")[0]
        extra = {}
        try:
            body = json.loads(raw) if raw.strip() else {}
            code, reply, extra = handle(method, path, body, self.headers)
        except Fail as e:
            code, reply = e.code, {"error": str(e)}
        except (ValueError, TypeError, KeyError, AttributeError) as e:
            code, reply = 400, {"error": "bad request: %r" % e}
        except Exception as e:  # noqa: BLE001 - any other failure is the server's
            code, reply = 500, {"error": repr(e)}
        text = reply if isinstance(reply, str) else json.dumps(reply, separators=(",", ":"))
        core.log({"src": MODE, "device": UDID, "app": BID, "port": PORT, "method": method, "path": path,
                  "token": self.headers.get("X-ElnoNix-Token"), "body": raw[:2000], "status": code,
                  "answer": text[:300]})
        data = text.encode()
        self.send_response(code)
        if "gzip" in (self.headers.get("Accept-Encoding") or "") and len(data) > 1024:
            data = gzip.compress(data)
            self.send_header("Content-Encoding", "gzip")
        for k, v in dict(extra, **{"X-Devtool-Route-Ms": str(int((time.time() - started) * 1000))}).items():
            self.send_header(k, v)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    if signal.getsignal(signal.SIGTERM) == signal.SIG_DFL:
        signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    ThreadingHTTPServer.allow_reuse_address = True
    ThreadingHTTPServer.daemon_threads = True
    server = ThreadingHTTPServer((HOST, PORT), Handler)
    print("%s stand-in for %s on %s listening at http://%s:%d" % (MODE, BID, UDID, HOST, PORT), flush=True)
    server.serve_forever()
