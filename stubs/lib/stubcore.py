"""Shared core of the stand-ins in stubs/ (not an Apple tool itself): the state folder, its lock,
the command/request log, Info.plist reading, the app screen model and the background servers.

State folder: $ELNONIX_STUB_STATE, else $TMPDIR/elnonix-stub-state (seeded on first use):
  state.json                 simulators, the iPhone, installed apps, running processes, settings
  log.jsonl                  one JSON line per command run and per request served
  devices/<udid>/Bundle/<bundle id>/<Name>.app   installed app bundles ("app" container)
  devices/<udid>/Data/<bundle id>/               data containers (Documents, Library, tmp)
  devices/<udid>/screens/<bundle id>.json        the live screen of a launched app
  devices/<udid>/media/, servers/                added media, server logs
$ELNONIX_STUB_DRIVER_VERSION, when set, is the version every Driver stand-in reports.
"""
import contextlib, fcntl, hashlib, json, os, plistlib, re, shutil, signal, socket, subprocess, sys, tempfile, time

STUBS = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
STATE = os.environ.get("ELNONIX_STUB_STATE") or os.path.join(tempfile.gettempdir(), "elnonix-stub-state")
SIM_BOOTED = "5C0FFEE0-0000-4000-8000-000000000001"
SIM_SHUTDOWN = "5C0FFEE0-0000-4000-8000-000000000002"
PHONE_ID = "C0DE0000-1111-4222-8333-444455556666"
PHONE_UDID = "00008110-000A1B2C3D4E5F60"
RUNNER_ID = "com.elnonix.ioswda.xctrunner"
METADATA = ".com.apple.mobile_container_manager.metadata.plist"
SYSTEM_PROCS = [("-", "com.apple.backboardd"), ("101", "com.apple.SpringBoard"), ("-", "com.apple.mobile.installd")]


def seed():
    """The state of a fresh folder: two simulators (one booted) and one iPhone with its tunnel up."""
    sim = lambda u, n, s, sz: {"udid": u, "name": n, "state": s, "screen": sz, "isAvailable": True,
                               "runtime": "com.apple.CoreSimulator.SimRuntime.iOS-17-5",
                               "deviceTypeIdentifier": "com.apple.CoreSimulator.SimDeviceType." + n.split(" (")[0].replace(" ", "-")}
    return {"simulators": [sim(SIM_BOOTED, "iPhone 15", "Booted", [393, 852, 3]),
                           sim(SIM_SHUTDOWN, "iPhone SE (3rd generation)", "Shutdown", [375, 667, 2])],
            "phones": [{"identifier": PHONE_ID, "udid": PHONE_UDID, "name": "Stub iPhone", "screen": [390, 844, 3],
                        "tunnelState": "connected", "tunnelIPAddress": "127.0.0.2", "osVersion": "17.5"}],
            "devices": {}, "nextPid": 41000}


def log(entry):
    os.makedirs(STATE, exist_ok=True)
    entry = dict(t=time.strftime("%Y-%m-%dT%H:%M:%S") + ".%03d" % (time.time() * 1000 % 1000), **entry)
    with open(os.path.join(STATE, "log.jsonl"), "a") as f:
        f.write(json.dumps(entry) + "\n")


@contextlib.contextmanager
def state():
    """Locks state.json, yields it as a dict, and saves it back."""
    os.makedirs(STATE, exist_ok=True)
    with open(os.path.join(STATE, ".lock"), "w") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        path = os.path.join(STATE, "state.json")
        st = json.load(open(path)) if os.path.exists(path) else seed()
        yield st
        with open(path + ".tmp", "w") as f:
            json.dump(st, f, indent=1)
        os.replace(path + ".tmp", path)


def devdir(udid, *parts):
    return os.path.join(STATE, "devices", udid, *parts)


def dev(st, udid):
    """The per-device record (apps, processes, settings) of a simulator or iPhone."""
    return st["devices"].setdefault(udid, {"apps": {}, "procs": {}, "foreground": None, "clipboard": "",
                                           "appearance": "light", "defaults": {}, "privacy": {}, "events": []})


def read_info(app_path):
    """The `.app`'s Info.plist (XML or binary) as a dict; raises when it is missing or has no bundle id."""
    with open(os.path.join(app_path, "Info.plist"), "rb") as f:
        info = plistlib.load(f)
    if not info.get("CFBundleIdentifier"):
        raise ValueError("Info.plist has no CFBundleIdentifier")
    return info


def make_data_container(path):
    for sub in ("Documents", "Library/Caches", "Library/Preferences", "tmp"):
        os.makedirs(os.path.join(path, sub), exist_ok=True)
    meta = os.path.join(path, METADATA)
    if not os.path.exists(meta):
        with open(meta, "wb") as f:
            plistlib.dump({"MCMMetadataIdentifier": os.path.basename(path)}, f)


def install_app(st, udid, src):
    """Copies an app bundle into the device and gives it a data container; returns its bundle id."""
    info = read_info(src)
    bid = info["CFBundleIdentifier"]
    dest = devdir(udid, "Bundle", bid, os.path.basename(src.rstrip("/")))
    shutil.rmtree(os.path.dirname(dest), ignore_errors=True)
    shutil.copytree(src, dest)
    data = devdir(udid, "Data", bid)
    make_data_container(data)
    dev(st, udid)["apps"][bid] = {"bundle": dest, "data": data, "name": info.get("CFBundleName", bid),
                                  "source": os.path.abspath(src)}
    return bid


def uninstall_app(st, udid, bid):
    """Ends the app and removes its bundle and data container; False when it was not installed."""
    stop_process(st, udid, bid)
    app = dev(st, udid)["apps"].pop(bid, None)
    for path in (os.path.dirname(app["bundle"]), app["data"]) if app else ():
        shutil.rmtree(path, ignore_errors=True)
    return app is not None


def kill(pid):
    """Ends a server this stand-in started (checked by its command line, so a reused pid is left alone)."""
    with contextlib.suppress(OSError, TypeError):
        cmd = open("/proc/%d/cmdline" % pid, "rb").read()
        if b"devserver.py" in cmd or b"xcodebuild" in cmd:
            os.kill(pid, signal.SIGTERM)


def stop_process(st, udid, bid):
    """Ends an app's process (and its server); False when it was not running."""
    d = dev(st, udid)
    proc = d["procs"].pop(bid, None)
    if proc is None:
        return False
    kill(proc.get("server"))
    if d["foreground"] == bid:
        d["foreground"] = next(reversed(d["procs"]), None) if d["procs"] else None
    d["events"].append([time.time(), bid, "terminated"])
    return True


def start_process(st, udid, bid, env, args, host, sdk_default=None):
    """Starts an app: records its process, copies its screen, and starts the in-app SDK stand-in
    (ELNONIX_SDK_PORT, else [sdk_default], the SDK's own port) or, for a runner app, the Driver stand-in (PORT)."""
    d = dev(st, udid)
    app = d["apps"][bid]
    pid = st["nextPid"] = st["nextPid"] + 1
    screen = os.path.join(app["bundle"], "ElnoNixScreen.json")
    live = devdir(udid, "screens", bid + ".json")
    os.makedirs(os.path.dirname(live), exist_ok=True)
    with open(live, "w") as f:
        json.dump(fresh_screen(screen if os.path.exists(screen) else None, bid), f)
    proc = {"pid": pid, "env": env, "args": args, "startMs": int(time.time() * 1000), "server": None}
    sdk_port = env.get("ELNONIX_SDK_PORT") or (None if bid.endswith(".xctrunner") else sdk_default)
    if sdk_port and load_screen(udid, bid).get("sdk") is not False:  # "sdk": false: an app built without the SDK
        proc["server"] = spawn_server(["sdk", udid, bid, sdk_port, host, env.get("ELNONIX_SDK_TOKEN", "")])
    elif bid.endswith(".xctrunner") and env.get("PORT"):
        proc["server"] = spawn_server(["driver", udid, bid, env["PORT"], host, runner_version(app["bundle"])])
    d["procs"][bid] = proc
    d["foreground"] = bid
    d["events"].append([time.time(), bid, "launched pid %d" % pid])
    return pid


def spawn_server(argv):
    """Starts devserver.py detached (own session, no inherited pipes) and waits briefly for its port."""
    logf = os.path.join(STATE, "servers", "%s-%s.log" % (argv[0], argv[3]))
    os.makedirs(os.path.dirname(logf), exist_ok=True)
    p = subprocess.Popen([sys.executable, os.path.join(STUBS, "lib", "devserver.py")] + argv,
                         stdin=subprocess.DEVNULL, stdout=open(logf, "a"), stderr=subprocess.STDOUT,
                         start_new_session=True, close_fds=True)
    for _ in range(40):
        with contextlib.suppress(OSError), socket.create_connection((argv[4], int(argv[3])), 0.2):
            break
        if p.poll() is not None:
            return None  # the port was taken: the app runs without a listener
        time.sleep(0.05)
    return p.pid


def runner_version(app_path):
    """The Driver version a runner reports: $ELNONIX_STUB_DRIVER_VERSION, else its Info.plist's."""
    with contextlib.suppress(Exception):
        return os.environ.get("ELNONIX_STUB_DRIVER_VERSION") or read_info(app_path).get("ElnoNixDriverVersion", "0")
    return "0"


# ---- the app screen -------------------------------------------------------------------------------

def expand(node):
    """Unrolls `"repeat": N` children: N copies stacked downwards, `{n}` in strings numbered from 1."""
    kids = []
    for c in node.get("children", []):
        for n in range(1, c.get("repeat", 1) + 1):
            copy = json.loads(json.dumps(c).replace("{n}", str(n))) if "repeat" in c else c
            copy.pop("repeat", None)
            if "repeat" in c:
                copy["frame"][1] += (n - 1) * c["frame"][3]
            kids.append(expand(copy))
    if kids:
        node["children"] = kids
    return node


def fresh_screen(path, bid):
    """A launched app's live screen: the bundle's ElnoNixScreen.json plus its changing state.
    Screen file: {"sdk": {version, gestures, foreignContent}, "appActions": {name: {"values": {…}}},
    "root": NODE}; NODE: type (XCUIElementType number), id, text, label, value, placeholder,
    frame [x, y, w, h] in points, enabled, selected, hidden, scroll (children move with its offset),
    alert (intercepts taps outside it), foreign (true, "web" or "remote"), loading (type 58), onTap / onSubmit
    {"setText": {id: text}, "show": [id], "hide": [id]}, children, repeat."""
    spec = json.load(open(path)) if path else {"root": {"type": 4, "frame": [0, 0, 393, 852]}}
    expand(spec["root"])
    spec.update(offsets={}, focus=None, orientation="PORTRAIT", properties={}, zoom=1.0, taps=[])
    return spec


def load_screen(udid, bid):
    path = devdir(udid, "screens", bid + ".json")
    return json.load(open(path)) if os.path.exists(path) else None


def save_screen(udid, bid, screen):
    with open(devdir(udid, "screens", bid + ".json"), "w") as f:
        json.dump(screen, f)


TEXT_INPUTS = {45, 49, 50, 51, 52, 53}
NODE_DEFAULTS = {"text": "", "identifier": "", "accessibilityLabel": "", "value": "", "placeholderValue": "",
                 "enabled": True, "selected": False, "focused": False, "underKeyboard": False}
KEYBOARD_HEIGHT = 291


def flatten(screen):
    """The screen as a list of nodes in dump order: each with its authoring spec, parent index,
    absolute bounds [l, t, r, b] (scroll offsets applied) and visibility."""
    root = screen["root"]
    w, h = root["frame"][2], root["frame"][3]
    out = []

    def walk(node, parent, dy, clip):
        if node.get("hidden"):
            return
        x, y, nw, nh = node["frame"]
        b = [x, y - dy, x + nw, y - dy + nh]
        vis = b[0] < clip[2] and b[2] > clip[0] and b[1] < clip[3] and b[3] > clip[1]
        out.append({"spec": node, "parent": parent, "bounds": b, "visible": vis})
        me = len(out) - 1
        inner = [max(clip[0], b[0]), max(clip[1], b[1]), min(clip[2], b[2]), min(clip[3], b[3])] if node.get("scroll") else clip
        for child in node.get("children", []):
            walk(child, me, dy + screen["offsets"].get(node.get("id", ""), 0), inner)

    walk(root, -1, 0, [0, 0, w, h])
    if screen.get("focus"):
        kb = {"type": 19, "id": "keyboard", "label": "keyboard", "frame": [0, h - KEYBOARD_HEIGHT, w, KEYBOARD_HEIGHT]}
        out.append({"spec": kb, "parent": 0, "bounds": [0, h - KEYBOARD_HEIGHT, w, h], "visible": True})
    return out


def node_text(spec):
    return spec.get("value", "") if spec.get("type") in TEXT_INPUTS else spec.get("text", spec.get("label", ""))


def dump(screen, exclude_keyboard=False):
    """The screen in the `/viewHierarchy` format:
    {"nodes":[…],"w":0|1|2,"tok":"<hex>"}, nodes in pre-order, default-valued keys left out, tok last."""
    nodes, web = [], 0
    flat = flatten(screen)
    kb_top = flat[-1]["bounds"][1] if screen.get("focus") else None
    for n in flat:
        s, b = n["spec"], n["bounds"]
        if exclude_keyboard and s.get("type") == 19:
            continue
        if s.get("type") == 58 and n["visible"]:
            web = max(web, 2 if s.get("loading") else 1)
        node = {"parentIndex": n["parent"], "elementType": s.get("type", 1),
                "bounds": b if n["visible"] else [b[0], b[1], b[0], b[1]],
                "text": node_text(s), "identifier": s.get("id", ""), "accessibilityLabel": s.get("label", ""),
                "value": s.get("value", ""), "placeholderValue": s.get("placeholder", ""),
                "enabled": s.get("enabled", True), "selected": s.get("selected", False),
                "focused": screen.get("focus") is not None and screen.get("focus") == s.get("id"),
                "underKeyboard": kb_top is not None and s.get("type") != 19 and b[3] > kb_top and n["visible"]}
        nodes.append({k: v for k, v in node.items() if NODE_DEFAULTS.get(k, object()) != v})
    body = json.dumps({"nodes": nodes, "w": web}, separators=(",", ":"))
    tok = hashlib.sha1(body.encode()).hexdigest()[:16]
    return body[:-1] + ',"tok":"%s"}' % tok, tok


def find_spec(spec, node_id):
    if spec.get("id") == node_id:
        return spec
    for c in spec.get("children", []):
        hit = find_spec(c, node_id)
        if hit:
            return hit
    return None


def png(width, height, rgb=(242, 242, 247)):
    """A solid-colour PNG of the given size (stdlib only)."""
    import struct, zlib
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 6)) + chunk(b"IEND", b""))


def normalize_udid(value):
    return re.sub("-", "", value).lower()
