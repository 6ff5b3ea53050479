#!/usr/bin/env python3
"""A stand-in of the game's score server, for play and tests on this machine (not the real one).

    python3 stubs/score_server.py [port]      (default 8765, as game.jad's UNITYENTRYPOINT)

It answers the POST bodies BitmapFont writes (openPost, then fetchHighScore, addHighScore,
registerUser, lookupUserProp or rateGame) the way readResponse, the callers and readFrom read
them: Java DataOutputStream values, big-endian ints and longs, strings as writeUTF (a u2 length,
then modified UTF-8). Everything it answers comes from what it was sent since it started; state is
kept in memory only. Single-threaded, no logging, exits on SIGTERM or Ctrl-C.

Request:  int 0x15f91, UTF user id, int device id, int game id, UTF language, int category,
          int key, UTF command, then the command's arguments:
            getHighScore    int category, int first row (from 0), UTF name to find the rank of
            addHighScore    int score, UTF name, UTF email          (into the header's category)
            REGISTERUSER    UTF tag [, UTF note]
            LookupUserProp  UTF property: tag, note, number, best or scores of the caller
            RATEGAME        int rating 1..5 [, UTF comment]
Answer:   HTTP 200, then long server time (ms), int 0, UTF status text, int request number, then
            getHighScore    int rows in the category (or -1 unknown command), then the table:
                            UTF title, int category, int rank of the name (0: none), int first
                            row, int n, and n times: int rank, UTF name, int score, UTF user id
            addHighScore    int rank of the new score (or -1), UTF text
            REGISTERUSER    int user number (or -1), UTF text
            LookupUserProp  int 1 (or -1), UTF value (or the reason)
            RATEGAME        int ratings counted so far (or -1); the status text has the average
A body that does not start with 0x15f91 gets HTTP 400.
"""
import http.server
import io
import signal
import struct
import sys
import time

MAGIC = 0x15F91
PAGE = 10        # rows in one getHighScore answer
KEEP = 100       # rows kept per game and category


class Reader:
    def __init__(self, data):
        self.f = io.BytesIO(data)

    def take(self, n):
        b = self.f.read(n)
        if len(b) != n:
            raise EOFError
        return b

    def int(self):
        return struct.unpack(">i", self.take(4))[0]

    def utf(self):
        raw = self.take(struct.unpack(">H", self.take(2))[0])
        # modified UTF-8: NUL as C0 80, chars past U+FFFF as two 3-byte surrogates
        s = raw.replace(b"\xc0\x80", b"\x00").decode("utf-8", "surrogatepass")
        return s.encode("utf-16-le", "surrogatepass").decode("utf-16-le", "replace")

    def more(self):
        return self.f.tell() < len(self.f.getbuffer())


class Writer:
    def __init__(self):
        self.f = io.BytesIO()

    def int(self, v):
        self.f.write(struct.pack(">i", v))

    def long(self, v):
        self.f.write(struct.pack(">q", v))

    def utf(self, s):
        out = bytearray()
        units = s.encode("utf-16-be", "surrogatepass")
        for i in range(0, len(units), 2):
            c = (units[i] << 8) | units[i + 1]
            if 0 < c < 0x80:
                out.append(c)
            elif c < 0x800:
                out += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
            else:
                out += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
        out = bytes(out[:65535])
        self.f.write(struct.pack(">H", len(out)) + out)


class State:
    def __init__(self):
        self.requests = 0
        self.scores = {}    # (game id, category) -> [(score, name, user id, email)], best first
        self.users = {}     # tag -> {"user", "device", "note", "number"}
        self.by_user = {}   # (user id, device id) -> tag
        self.ratings = {}   # game id -> [(rating, comment, user id)]

    def handle(self, r):
        if r.int() != MAGIC:
            return None
        h = {"user": r.utf(), "device": r.int(), "game": r.int(), "lang": r.utf(),
             "category": r.int(), "key": r.int()}
        cmd = r.utf()
        self.requests += 1
        body = Writer()
        status = getattr(self, "cmd_" + cmd.lower(), self.unknown)(h, r, body)
        w = Writer()
        w.long(int(time.time() * 1000))
        w.int(0)
        w.utf(status)
        w.int(self.requests)
        return w.f.getvalue() + body.f.getvalue()

    def unknown(self, h, r, w):
        w.int(-1)
        w.utf("unknown")
        return "unknown"

    def cmd_gethighscore(self, h, r, w):
        category, first, name = r.int(), r.int(), r.utf()
        table = self.scores.get((h["game"], category), [])
        first = max(0, first)
        rank = next((i + 1 for i, e in enumerate(table) if name and e[1] == name), 0)
        w.int(len(table))
        w.utf("scores")
        w.int(category)
        w.int(rank)
        w.int(first)
        rows = table[first:first + PAGE]
        w.int(len(rows))
        for i, (score, who, user, _email) in enumerate(rows):
            w.int(first + i + 1)
            w.utf(who)
            w.int(score)
            w.utf(user)
        return "ok"

    def cmd_addhighscore(self, h, r, w):
        score, name, email = r.int(), r.utf(), r.utf()
        if not name:
            name = h["user"]
        table = self.scores.setdefault((h["game"], h["category"]), [])
        rank = next((i for i, e in enumerate(table) if e[0] < score), len(table)) + 1
        table.insert(rank - 1, (score, name, h["user"], email))
        del table[KEEP:]
        if rank > KEEP:
            w.int(-1)
            w.utf("too low")
        else:
            w.int(rank)
            w.utf("rank %d of %d" % (rank, len(table)))
        return "ok"

    def cmd_registeruser(self, h, r, w):
        tag = r.utf().strip()
        note = r.utf() if r.more() else ""
        caller = (h["user"], h["device"])
        user = self.users.get(tag)
        if not tag:
            w.int(-1)
            w.utf("no name")
        elif user is not None and (user["user"], user["device"]) != caller:
            w.int(-1)
            w.utf("name taken")
        else:
            if user is None:
                old = self.by_user.get(caller)
                number = self.users.pop(old)["number"] if old else len(self.users) + 1
                user = self.users[tag] = {"user": caller[0], "device": caller[1], "number": number}
                self.by_user[caller] = tag
            user["note"] = note
            w.int(user["number"])
            w.utf(tag)
        return "ok"

    def cmd_lookupuserprop(self, h, r, w):
        prop = r.utf().strip().lower()
        tag = self.by_user.get((h["user"], h["device"]))
        if tag is None:
            w.int(-1)
            w.utf("not registered")
            return "ok"
        user = self.users[tag]
        mine = [e[0] for t in self.scores.values() for e in t if e[2] == h["user"]]
        values = {"tag": tag, "note": user["note"], "number": str(user["number"]),
                  "best": str(max(mine)) if mine else "", "scores": str(len(mine))}
        if prop in values:
            w.int(1)
            w.utf(values[prop])
        else:
            w.int(-1)
            w.utf("unknown")
        return "ok"

    def cmd_rategame(self, h, r, w):
        rating = r.int()
        comment = r.utf() if r.more() else ""
        votes = self.ratings.setdefault(h["game"], [])
        if 1 <= rating <= 5:
            votes.append((rating, comment, h["user"]))
            w.int(len(votes))
        else:
            w.int(-1)
        avg = sum(v[0] for v in votes) / len(votes) if votes else 0
        return "average %.2f" % avg


STATE = State()


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                data += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    break
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            answer = STATE.handle(Reader(data))
        except (EOFError, UnicodeError, struct.error):
            answer = None
        if answer is None:
            self.send_response(400)
            self.send_header("Content-Length", "0")
            self.end_headers()
            return
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)

    def log_message(self, *args):
        pass


class Server(http.server.HTTPServer):
    def handle_error(self, request, client_address):
        pass    # a client gone mid-request is no news


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))
    server = Server(("localhost", port), Handler)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
