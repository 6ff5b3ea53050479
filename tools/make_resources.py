#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources/ (the jar root).

Placeholders only: flat-colour shapes, a small hand-drawn 5x7 pixel font, and the tables that the
loaders in ImageCache and BitmapFont read. Standard library only; the output is deterministic.

    python3 tools/make_resources.py

Files written:
  image.bin      57 PNG file numbers, 57 palette ids (-1 none), 57 mirror flags, 57 widths (short)
  palettes.bin   palette pack for BitmapFont.findEntry: count, (id byte, ushort skip) records, data
  sprites.bin    the sprite tables BitmapFont.loadTables reads (fixed counts)
  t.bin          tile sets for BitmapFont.initTiles / loadLevel
  font.font      font metrics and char widths for BitmapFont.loadFont, with font.png
  <n>.png        the images; those that ImageCache.loadImage edits in place (palette swap or
                 mirroring) are 8-bit indexed with one IDAT of stored deflate blocks, filter 0
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# --------------------------------------------------------------------------------------- PNG


def _chunk(kind, data):
    return (struct.pack(">I", len(data)) + kind + data
            + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff))


def png(width, height, rows, palette, transparent0=True, stored=False):
    """An 8-bit indexed PNG (colour type 3). rows: lists of palette indexes.

    stored=True writes the layout ImageCache.loadImage needs to mirror the rows in place: a single
    IDAT chunk right after PLTE/tRNS, a 2-byte zlib header, stored deflate blocks that each hold
    whole rows (filter byte 0 + pixels), and the Adler-32 at the end of that chunk."""
    assert max(max(r) for r in rows) < len(palette)
    raw = b"".join(b"\0" + bytes(r) for r in rows)
    assert len(raw) == (width + 1) * height
    if stored:
        row_len = width + 1
        per_block = max(1, 65535 // row_len)
        body = b"\x78\x01"
        for start in range(0, height, per_block):
            block = raw[start * row_len:(start + per_block) * row_len]
            last = 1 if start + per_block >= height else 0
            body += struct.pack("<BHH", last, len(block), len(block) ^ 0xffff) + block
        body += struct.pack(">I", zlib.adler32(raw) & 0xffffffff)
    else:
        body = zlib.compress(raw, 9)
    data = b"\x89PNG\r\n\x1a\n"
    data += _chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
    data += _chunk(b"PLTE", b"".join(bytes(c) for c in palette))
    if transparent0:
        data += _chunk(b"tRNS", b"\0")
    data += _chunk(b"IDAT", body)
    data += _chunk(b"IEND", b"")
    assert len(data) < 65536  # ImageCache.loadImage reads into a 64 KiB buffer
    return data


class Canvas:
    def __init__(self, w, h, fill=0):
        self.w, self.h = w, h
        self.px = [[fill] * w for _ in range(h)]

    def rect(self, x, y, w, h, c):
        for j in range(max(0, y), min(self.h, y + h)):
            for i in range(max(0, x), min(self.w, x + w)):
                self.px[j][i] = c

    def frame(self, x, y, w, h, c, t=1):
        self.rect(x, y, w, t, c)
        self.rect(x, y + h - t, w, t, c)
        self.rect(x, y, t, h, c)
        self.rect(x + w - t, y, t, h, c)


# Eight directions in the order the game's muzzle offsets use: right, up, left, down, up-right,
# up-left, down-left, down-right.
DIRS = [(1, 0), (0, -1), (-1, 0), (0, 1), (1, -1), (-1, -1), (-1, 1), (1, 1)]


def marker(cv, x0, y0, w, h, d, c, size=2):
    """A small square pushed towards direction d inside the cell."""
    dx, dy = DIRS[d % 8]
    cx = x0 + (w - size) // 2 + dx * ((w - size) // 2 - 1)
    cy = y0 + (h - size) // 2 + dy * ((h - size) // 2 - 1)
    cv.rect(cx, cy, size, size, c)


# -------------------------------------------------------------------------------- palettes

# Four-colour palettes (index 0 is transparent through tRNS) shared by the per-style images, so
# any of them can be swapped in by ImageCache.loadImage: entry length = PLTE length = 12 bytes.
BASE4 = [(0, 0, 0), (200, 200, 200), (90, 90, 90), (255, 255, 255)]
PALETTES = [
    [(0, 0, 0), (200, 60, 60), (110, 30, 30), (255, 210, 120)],    # 0: style 3
    [(0, 0, 0), (60, 110, 210), (30, 50, 120), (170, 230, 255)],   # 1: style 1
    [(0, 0, 0), (70, 180, 80), (30, 90, 40), (220, 255, 150)],     # 2: style 2
]


def palettes_bin():
    """Index: count byte, then per entry id byte + ushort. findEntry adds the ushorts up and skips
    that sum from the end of the matching record, so record i holds 3*(n-1) for i = 0 and
    len(entry i-1) - 3 after that: every entry is then found at 1 + 3n + its data offset."""
    n = len(PALETTES)
    datas = [b"".join(bytes(c) for c in p) for p in PALETTES]
    out = bytes([n])
    for i in range(n):
        step = 3 * (n - 1) if i == 0 else len(datas[i - 1]) - 3
        out += struct.pack(">BH", i, step)
    return out + b"".join(datas)


# ---------------------------------------------------------------------------------- images

FILES = {}      # png file number -> bytes
IMAGES = {}     # image id -> (file number, palette id, mirror flag)


def add_file(num, data):
    assert num not in FILES and 0 <= num < 128
    FILES[num] = data


def strip(cols, cw, ch, draw, palette, stored=False, transparent0=True):
    cv = Canvas(cols * cw, ch)
    for c in range(cols):
        draw(cv, c * cw, 0, cw, ch, c)
    return png(cv.w, cv.h, cv.px, palette, transparent0, stored), cv.w


def draw_body(cv, x, y, w, h, c):
    cv.rect(x + 1, y + 1, w - 2, h - 1, 1)
    cv.rect(x + 2, y + h - 3, w - 4, 2, 2)
    marker(cv, x, y, w, h, c, 3)


def draw_overlay(cv, x, y, w, h, c):
    cv.rect(x + w // 2 - 2, y + 3, 4, 4, 2)
    marker(cv, x, y, w, h, c, 3)


def draw_block(cv, x, y, w, h, c):
    cv.rect(x, y, w, h, 1)
    cv.frame(x, y, w, h, 2)
    marker(cv, x, y, w, h, c, 3, size=max(1, min(w, h) // 4))


def draw_dot(cv, x, y, w, h, c):
    cv.rect(x, y, w, h, 1 + c % 2)


def draw_pickup(cv, x, y, w, h, c, colours=2):
    cv.frame(x, y, w, h, 1)
    s = 2 + c % 5
    cv.rect(x + (w - s) // 2, y + (h - s) // 2, s, s, 2 + c % colours)


def draw_pickup3(cv, x, y, w, h, c):
    draw_pickup(cv, x, y, w, h, c, 3)


def draw_icon(cv, x, y, w, h, c):
    col = 1 + c % 3
    if c == 2:  # an arrow pointing right
        for i in range(4):
            cv.rect(x + 2 + i, y + i, 1, h - 2 * i, col)
    elif c in (6, 9):
        cv.frame(x, y, w, h, col)
    elif c in (10, 13):
        cv.frame(x, y, w, h, 1)
        cv.rect(x + 2, y + 2, w - 4, h - 4, 2)
    else:
        s = 2 + c % 5
        cv.rect(x + (w - s) // 2, y + (h - s) // 2, s, s, col)


def draw_menu(cv, x, y, w, h, c):
    # frames 0..8: top-right, top, top-left, left, bottom-left, bottom, bottom-right, right, fill
    cv.rect(x, y, w, h, 2)
    edges = {0: "TR", 1: "T", 2: "TL", 3: "L", 4: "BL", 5: "B", 6: "BR", 7: "R", 8: ""}[c]
    if "T" in edges:
        cv.rect(x, y, w, 2, 1)
    if "B" in edges:
        cv.rect(x, y + h - 2, w, 2, 1)
    if "L" in edges:
        cv.rect(x, y, 2, h, 1)
    if "R" in edges:
        cv.rect(x + w - 2, y, 2, h, 1)


UNIT_PAL = [(0, 0, 0), (150, 150, 160), (70, 70, 80), (240, 220, 60)]
PLAYER_PAL = [(0, 0, 0), (60, 160, 220), (30, 80, 120), (250, 250, 250)]
ALLY_PAL = [(0, 0, 0), (80, 170, 90), (40, 90, 50), (250, 250, 250)]
SHOT_PAL = [(0, 0, 0), (255, 240, 120), (255, 150, 40)]
PICK_PAL = [(0, 0, 0), (230, 230, 230), (240, 200, 40), (60, 200, 240), (240, 80, 160)]
OBJ_PAL = [(0, 0, 0), (140, 110, 70), (80, 60, 40), (230, 200, 120)]
DECO_PAL = [(0, 0, 0), (90, 130, 90), (50, 80, 50), (170, 210, 150)]
HAZ_PAL = [(0, 0, 0), (200, 90, 30), (120, 40, 10), (250, 200, 60)]
FX_PAL = [(0, 0, 0), (255, 255, 200), (255, 160, 40), (200, 60, 20)]
UI_PAL = [(0, 0, 0), (220, 220, 230), (40, 50, 90), (250, 200, 60)]
MISC_PAL = [(0, 0, 0), (180, 80, 200), (90, 40, 100), (240, 180, 250)]

# Image id table: id -> (file, palette id, mirror flag). Ids 6..21 and 26..28 are the per-style
# images that BitmapFont.loadLevel gives glyphs 7, 41, 43, 14 and 23.
STYLE = [(3, 0), (1, 1), (2, 2), (None, -1)]   # (level style, palette id) for the id groups 6, 10, 14, 18


def build_images():
    # 1 splash, 2 menu background, 3 header: flat colours with a border
    cv = Canvas(128, 64, 1)
    cv.frame(0, 0, 128, 64, 2, 2)
    add_file(1, png(128, 64, cv.px, [(20, 30, 60), (40, 60, 110), (220, 200, 120)], False))
    cv = Canvas(176, 120, 0)
    cv.frame(0, 0, 176, 120, 1, 2)
    add_file(2, png(176, 120, cv.px, [(15, 20, 35), (60, 80, 130)], False))
    cv = Canvas(176, 24, 0)
    cv.rect(0, 22, 176, 2, 1)
    add_file(3, png(176, 24, cv.px, [(30, 40, 80), (220, 200, 120)], False))

    # 4, 5: tile sets, eight 16x16 tiles in a strip
    def tileset(floor, floor2, wall, wall2, dark, pad):
        cv = Canvas(128, 16, 0)
        for t in range(8):
            x = t * 16
            base = [1, 1, 3, 3, 3, 3, 5, 1][t]
            cv.rect(x, 0, 16, 16, base)
            if t == 1:
                cv.rect(x + 6, 6, 4, 4, 2)
            if t in (2, 3, 4, 5):
                cv.frame(x, 0, 16, 16, 4)
            if t == 3:
                cv.rect(x + 2, 7, 12, 2, 4)
            if t in (4, 5):
                cv.rect(x + 3, 3, 10, 10, 4)
                cv.rect(x + 5, 5, 6, 6, 3 if t == 4 else 2)
            if t == 7:
                cv.rect(x + 3, 3, 10, 10, 6)
        return png(128, 16, cv.px, [(0, 0, 0), floor, floor2, wall, wall2, dark, pad], False)

    add_file(4, tileset((110, 110, 100), (90, 90, 80), (120, 80, 50), (80, 50, 30),
                        (50, 50, 45), (60, 200, 90)))
    add_file(5, tileset((70, 90, 120), (55, 75, 100), (90, 60, 120), (55, 35, 80),
                        (30, 35, 50), (230, 200, 60)))

    # 6..10: the per-style images, 4-colour, stored deflate (palette swapped, 9 also mirrored)
    add_file(6, strip(4, 16, 16, draw_block, BASE4, stored=True)[0])   # glyph 7
    add_file(7, strip(4, 16, 16, draw_pickup, BASE4, stored=True)[0])  # glyph 43
    add_file(8, strip(4, 16, 16, draw_overlay, BASE4, stored=True)[0])  # glyph 41
    add_file(9, strip(8, 12, 14, draw_body, BASE4, stored=True)[0])    # glyph 14: enemy body
    add_file(10, strip(4, 16, 16, draw_dot, BASE4, stored=True)[0])    # glyph 23

    # glyph images
    add_file(11, strip(8, 12, 14, draw_overlay, PLAYER_PAL)[0])  # glyph 0: player overlay
    add_file(12, strip(8, 12, 14, draw_body, PLAYER_PAL)[0])     # glyph 2: player body
    add_file(13, strip(8, 12, 14, draw_body, ALLY_PAL)[0])       # glyph 4: kind 1 body
    add_file(14, strip(8, 12, 14, draw_overlay, UNIT_PAL)[0])    # glyph 5: overlay
    add_file(15, strip(8, 12, 14, draw_overlay, HAZ_PAL)[0])     # glyph 6: overlay / turret
    add_file(16, strip(8, 4, 4, draw_dot, SHOT_PAL)[0])          # glyph 8: shots
    add_file(17, strip(16, 12, 12, draw_pickup3, PICK_PAL)[0])    # glyph 9: pickups
    add_file(18, strip(8, 16, 16, draw_block, OBJ_PAL)[0])       # glyph 10: objects
    add_file(19, strip(16, 16, 16, draw_pickup, DECO_PAL)[0])    # glyph 11: decorations
    add_file(20, strip(4, 16, 16, draw_block, HAZ_PAL)[0])       # glyph 12: beam emitter
    add_file(21, strip(2, 16, 16, draw_dot, HAZ_PAL)[0])         # glyph 13: hazard area tile
    add_file(22, strip(4, 8, 8, draw_pickup, FX_PAL)[0])         # glyph 25: impact
    add_file(23, strip(4, 12, 12, draw_block, OBJ_PAL)[0])       # glyph 1: wreck
    add_file(24, strip(4, 8, 8, draw_icon, FX_PAL)[0])           # glyph 3: death marker
    add_file(25, strip(9, 8, 8, draw_menu, UI_PAL, transparent0=False)[0])  # glyph 15
    # 40: damaged (cracked) walls, tiles 256 and 257
    cv = Canvas(32, 16, 1)
    for t in range(2):
        cv.frame(t * 16, 0, 16, 16, 2)
        for i in range(12):
            cv.rect(t * 16 + 2 + i, 2 + (i * (5 + t * 3)) % 12, 1, 2, 3)
    add_file(26, png(32, 16, cv.px, [(0, 0, 0), (110, 75, 45), (70, 45, 25), (30, 20, 10)], False))
    add_file(27, strip(18, 8, 8, draw_icon, UI_PAL)[0])          # glyph 16: icons
    add_file(28, strip(4, 8, 8, draw_block, MISC_PAL)[0])        # other glyphs

    IMAGES[0] = (28, -1, 0)  # no glyph uses id 0 (it means "no image"); kept loadable anyway
    IMAGES[1] = (1, -1, 0)
    IMAGES[2] = (2, -1, 0)
    IMAGES[3] = (3, -1, 0)
    IMAGES[4] = (4, -1, 0)
    IMAGES[5] = (5, -1, 0)
    for g, (style, pal) in enumerate(STYLE):
        base = 6 + 4 * g
        IMAGES[base + 0] = (6, pal, 0)   # glyph 7
        IMAGES[base + 1] = (7, pal, 0)   # glyph 43
        IMAGES[base + 2] = (8, pal, 0)   # glyph 41
        IMAGES[base + 3] = (9, pal, 1)   # glyph 14, mirrored copy built
    IMAGES[22] = (11, -1, 0)
    IMAGES[23] = (12, -1, 0)
    IMAGES[24] = (13, -1, 0)
    IMAGES[25] = (14, -1, 0)
    IMAGES[26] = (10, 1, 0)   # glyph 23, style 1
    IMAGES[27] = (10, 2, 0)   # glyph 23, style 2
    IMAGES[28] = (10, -1, 0)  # glyph 23, style 3 and default
    for i, f in enumerate(range(15, 26)):
        IMAGES[29 + i] = (f, -1, 0)      # 29..39
    IMAGES[40] = (26, -1, 0)
    IMAGES[41] = (27, -1, 0)
    IMAGES[42] = (28, -1, 0)
    for i in range(43, 57):
        IMAGES[i] = (28, -1, 0)          # spare ids: the generic image


def png_width(data):
    return struct.unpack(">I", data[16:20])[0]


def image_bin():
    ids = [IMAGES[i][0] for i in range(57)]
    pals = [IMAGES[i][1] for i in range(57)]
    flags = [IMAGES[i][2] for i in range(57)]
    widths = [png_width(FILES[f]) for f in ids]
    return (struct.pack(">57b", *ids) + struct.pack(">57b", *pals) + struct.pack(">57b", *flags)
            + struct.pack(">57h", *widths))


# ---------------------------------------------------------------------------------- sprites

N_GLYPHS, N_FRAMES, N_PARTS, N_BOXES, N_REGIONS, N_SHAPES = 46, 1204, 4859, 3174, 5646, 1397

# glyph -> (image id, frame count, cell w, cell h, columns, mirrored columns)
# A frame k shows one box: a clip of column k % columns of the glyph's image (shape type 7).
# mirrored: direction column -> column whose mirror (in the flipped copy) is shown instead.
GLYPHS = {
    0: (22, 112, 12, 14, 8, None),   # player overlay (state 0 kind 0)
    1: (37, 8, 12, 12, 4, None),     # wreck
    2: (23, 112, 12, 14, 8, None),   # player body
    3: (38, 8, 8, 8, 4, None),       # death marker / cursor
    4: (24, 112, 12, 14, 8, None),   # kind 1 body
    5: (25, 112, 12, 14, 8, None),   # overlay for body 14
    6: (29, 112, 12, 14, 8, None),   # overlay for body 14, turret body
    7: (18, 8, 16, 16, 4, None),     # per-style (6/10/14/18)
    8: (30, 32, 4, 4, 8, None),      # shots
    9: (31, 16, 12, 12, 16, None),   # pickups, frame = kind
    10: (32, 16, 16, 16, 8, None),   # objects
    11: (33, 16, 16, 16, 16, None),  # decorations
    12: (34, 8, 16, 16, 4, None),    # beam emitter
    13: (35, 8, 16, 16, 2, None),    # hazard area tile
    14: (21, 112, 12, 14, 8, {2: 0, 5: 4, 6: 7}),  # enemy body, per-style (9/13/17/21)
    15: (39, 12, 8, 8, 9, None),     # menu frame: corners, edges, fill
    16: (41, 20, 8, 8, 18, None),    # icons
    23: (28, 8, 16, 16, 4, None),    # per-style (26/27/28)
    25: (36, 16, 8, 8, 4, None),     # impact
    41: (20, 8, 16, 16, 4, None),    # per-style (8/12/16/20)
    43: (19, 8, 16, 16, 4, None),    # per-style (7/11/15/19)
}
MISC = (42, 8, 8, 8, 4, None)
DELAY = 10


def glyph_plan():
    plan = [GLYPHS.get(g, MISC) for g in range(N_GLYPHS)]
    used = sum(p[1] for p in plan[:-1])
    last = plan[-1]
    plan[-1] = (last[0], N_FRAMES - used) + last[2:]  # the tail: glyph 45 takes the rest
    assert plan[-1][1] >= 8
    return plan


def sprites_bin():
    plan = glyph_plan()
    img_w = {i: png_width(FILES[IMAGES[i][0]]) for i in range(57)}
    shapes = []          # (type, colour, arg1, arg2, w, h)
    shape_ix = {}
    part_start = []      # box -> first region
    regions = []         # (shape, x, y)
    glyph_start, glyph_image = [], []
    frame_start, parts = [], []  # parts: (box or loop offset, delay)

    def shape(a1, a2, w, h):
        key = (7, 0, a1, a2, w, h)
        if key not in shape_ix:
            shape_ix[key] = len(shapes)
            shapes.append(key)
        return shape_ix[key]

    for g, (image, frames, cw, ch, cols, mirrored) in enumerate(plan):
        width = img_w[image]
        assert cols * cw == width, (g, cols, cw, width)
        boxes = {}
        for c in range(cols):
            if mirrored and c in mirrored:
                # The flipped copy starts at arg1 = width; column m lands at width - (m+1)*cw there.
                a1 = width + width - (mirrored[c] + 1) * cw
            else:
                a1 = c * cw
            boxes[c] = len(part_start)
            part_start.append(len(regions))
            regions.append((shape(a1, 0, cw, ch), 0, 0))
        glyph_start.append(len(frame_start))
        glyph_image.append(image)
        for k in range(frames):
            frame_start.append(len(parts))
            parts.append((boxes[k % cols], DELAY))
            parts.append((0, -1))        # loop back to the frame's first part
    assert len(frame_start) == N_FRAMES
    assert len(parts) <= N_PARTS and len(part_start) < N_BOXES
    assert len(regions) <= N_REGIONS and len(shapes) <= N_SHAPES
    parts += [(0, -2)] * (N_PARTS - len(parts))          # never reached; skipped by the bbox pass
    part_start += [len(regions)] * (N_BOXES - len(part_start))  # empty spare boxes
    regions += [(0, 0, 0)] * (N_REGIONS - len(regions))
    shapes += [(7, 0, 0, 0, 0, 0)] * (N_SHAPES - len(shapes))

    out = struct.pack(">46H", *glyph_start)
    out += struct.pack(">46b", *glyph_image)
    out += struct.pack(">%dH" % N_FRAMES, *frame_start)
    out += struct.pack(">%dH" % N_PARTS, *[p[0] for p in parts])
    out += struct.pack(">%db" % N_PARTS, *[p[1] for p in parts])
    out += struct.pack(">%dH" % N_BOXES, *part_start)
    out += struct.pack(">%dH" % N_REGIONS, *[r[0] for r in regions])
    out += struct.pack(">%db" % N_REGIONS, *[r[1] for r in regions])   # x (regionDx)
    out += struct.pack(">%db" % N_REGIONS, *[r[2] for r in regions])   # y (regionDy)
    out += struct.pack(">%db" % N_SHAPES, *[s[0] for s in shapes])
    out += struct.pack(">%db" % N_SHAPES, *[s[1] for s in shapes])
    for f in (2, 3, 4, 5):
        out += struct.pack(">%dH" % N_SHAPES, *[s[f] for s in shapes])
    # palette: count 0, nothing stored
    out += b"\0\0" * N_GLYPHS                # glyph offset x, y
    return out, plan


# ------------------------------------------------------------------------------------ tiles

TAG_BREAK_A = 0x80 | (1 << 5) | 0   # damaged version: tile 256, debris kind 1
TAG_BREAK_B = 0x80 | (2 << 5) | 1   # damaged version: tile 257, debris kind 2
TILE_TAGS = [0, 0, 0, 0, TAG_BREAK_A, TAG_BREAK_B, 0, 0]


def t_bin():
    """Two sets (0 and 1), one 8-tile image each. initTiles appends one more entry to every list
    (last + 1), so the tag index lists three starts for two sets: [0, 8, 16]."""
    sets = 2
    image_ids = [4, 5]
    tag_offsets = [0, 8, 16]
    tags = TILE_TAGS * 2
    out = struct.pack(">4H", sets, len(image_ids), len(tag_offsets), len(tags))
    out += struct.pack(">2H", 0, 1)        # tileOffsets: set s -> tileImageIds[s..s+1)
    out += struct.pack(">2H", 8, 8)        # tileSpans: tiles per row
    out += struct.pack(">2H", *image_ids)
    out += struct.pack(">3h", *tag_offsets)
    out += struct.pack(">16B", *tags)
    return out


# ------------------------------------------------------------------------------------- font

# Hand-drawn glyphs: 7 rows from the cap line down to the baseline, and up to 2 descender rows.
GLYPH_ROWS = {
    " ": "... ... ... ... ... ... ...",
    "!": "# # # # # . #",
    '"': "#.# #.# ... ... ... ... ...",
    "#": ".#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.",
    "$": "..#.. .#### #.#.. .###. ..#.# ####. ..#..",
    "%": "##... ##..# ...#. ..#.. .#... #..## ...##",
    "&": ".##.. #..#. #.#.. .#... #.#.# #..#. .##.#",
    "'": "# # . . . . .",
    "(": "..# .#. #.. #.. #.. .#. ..#",
    ")": "#.. .#. ..# ..# ..# .#. #..",
    "*": "..... ..#.. #.#.# .###. #.#.# ..#.. .....",
    "+": "..... ..#.. ..#.. ##### ..#.. ..#.. .....",
    ",": ".. .. .. .. .. .# .# #.",
    "-": ".... .... .... #### .... .... ....",
    ".": ". . . . . . #",
    "/": "..... ....# ...#. ..#.. .#... #.... .....",
    "0": ".###. #...# #..## #.#.# ##..# #...# .###.",
    "1": ".#. ##. .#. .#. .#. .#. ###",
    "2": ".###. #...# ....# ...#. ..#.. .#... #####",
    "3": "##### ...#. ..#.. ...#. ....# #...# .###.",
    "4": "...#. ..##. .#.#. #..#. ##### ...#. ...#.",
    "5": "##### #.... ####. ....# ....# #...# .###.",
    "6": "..##. .#... #.... ####. #...# #...# .###.",
    "7": "##### ....# ...#. ..#.. .#... .#... .#...",
    "8": ".###. #...# #...# .###. #...# #...# .###.",
    "9": ".###. #...# #...# .#### ....# ...#. .##..",
    ":": ". . # . . # .",
    ";": ".. .. .# .. .. .# .# #.",
    "<": "...# ..#. .#.. #... .#.. ..#. ...#",
    "=": "..... ..... ##### ..... ##### ..... .....",
    ">": "#... .#.. ..#. ...# ..#. .#.. #...",
    "?": ".###. #...# ....# ...#. ..#.. ..... ..#..",
    "@": ".###. #...# ....# .##.# #.#.# #.#.# .###.",
    "A": ".###. #...# #...# ##### #...# #...# #...#",
    "B": "####. #...# #...# ####. #...# #...# ####.",
    "C": ".###. #...# #.... #.... #.... #...# .###.",
    "D": "###.. #..#. #...# #...# #...# #..#. ###..",
    "E": "##### #.... #.... ####. #.... #.... #####",
    "F": "##### #.... #.... ####. #.... #.... #....",
    "G": ".###. #...# #.... #.### #...# #...# .####",
    "H": "#...# #...# #...# ##### #...# #...# #...#",
    "I": "### .#. .#. .#. .#. .#. ###",
    "J": "..### ...#. ...#. ...#. ...#. #..#. .##..",
    "K": "#...# #..#. #.#.. ##... #.#.. #..#. #...#",
    "L": "#.... #.... #.... #.... #.... #.... #####",
    "M": "#...# ##.## #.#.# #.#.# #...# #...# #...#",
    "N": "#...# #...# ##..# #.#.# #..## #...# #...#",
    "O": ".###. #...# #...# #...# #...# #...# .###.",
    "P": "####. #...# #...# ####. #.... #.... #....",
    "Q": ".###. #...# #...# #...# #.#.# #..#. .##.#",
    "R": "####. #...# #...# ####. #.#.. #..#. #...#",
    "S": ".#### #.... #.... .###. ....# ....# ####.",
    "T": "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
    "U": "#...# #...# #...# #...# #...# #...# .###.",
    "V": "#...# #...# #...# #...# #...# .#.#. ..#..",
    "W": "#...# #...# #...# #.#.# #.#.# #.#.# .#.#.",
    "X": "#...# #...# .#.#. ..#.. .#.#. #...# #...#",
    "Y": "#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..",
    "Z": "##### ....# ...#. ..#.. .#... #.... #####",
    "[": "### #.. #.. #.. #.. #.. ###",
    "\\": "..... #.... .#... ..#.. ...#. ....# .....",
    "]": "### ..# ..# ..# ..# ..# ###",
    "^": "..#.. .#.#. #...# ..... ..... ..... .....",
    "_": "..... ..... ..... ..... ..... ..... #####",
    "`": "#. .# .. .. .. .. ..",
    "a": "..... ..... .###. ....# .#### #...# .####",
    "b": "#.... #.... ####. #...# #...# #...# ####.",
    "c": ".... .... .### #... #... #... .###",
    "d": "....# ....# .#### #...# #...# #...# .####",
    "e": "..... ..... .###. #...# ##### #.... .###.",
    "f": "..## .#.. #### .#.. .#.. .#.. .#..",
    "g": "..... ..... .#### #...# #...# .#### ....# #...# .###.",
    "h": "#.... #.... ####. #...# #...# #...# #...#",
    "i": "# . # # # # #",
    "j": "..# ... ..# ..# ..# ..# ..# #.# .#.",
    "k": "#... #... #..# #.#. ##.. #.#. #..#",
    "l": "#. #. #. #. #. #. .#",
    "m": "..... ..... ##.#. #.#.# #.#.# #.#.# #.#.#",
    "n": "..... ..... ####. #...# #...# #...# #...#",
    "o": "..... ..... .###. #...# #...# #...# .###.",
    "p": "..... ..... ####. #...# #...# #...# ####. #.... #....",
    "q": "..... ..... .#### #...# #...# #...# .#### ....# ....#",
    "r": ".... .... #.## ##.. #... #... #...",
    "s": ".... .... .### #... .##. ...# ###.",
    "t": ".#. .#. ### .#. .#. .#. ..#",
    "u": "..... ..... #...# #...# #...# #...# .####",
    "v": "..... ..... #...# #...# #...# .#.#. ..#..",
    "w": "..... ..... #...# #...# #.#.# #.#.# .#.#.",
    "x": "..... ..... #...# .#.#. ..#.. .#.#. #...#",
    "y": "..... ..... #...# #...# #...# #...# .#### ....# .###.",
    "z": "..... ..... ##### ...#. ..#.. .#... #####",
    "{": "..# .#. .#. #.. .#. .#. ..#",
    "|": "# # # # # # #",
    "}": "#.. .#. .#. ..# .#. .#. #..",
    "~": "..... ..... .#... #.#.# ...#. ..... .....",
}

FONT_CHARS = "".join(chr(c) for c in range(32, 127))
FONT_HEIGHT = 10      # cell: 1 blank row, 7 rows to the baseline, 2 descender rows
FONT_BASELINE = 8     # from the top of the cell to the baseline
FONT_SPACE = 3        # width of chars the font lacks
FONT_SPACING = 1      # blank pixels drawn between chars
FONT_STRIP_W = 128


def font_files():
    """font.font: a byte (unused), char height, baseline, space width, char spacing (signed),
    the char list (writeUTF), then one width byte per char. loadFont adds the widths up; a char
    that would cross the right edge of the strip starts the next row of the strip instead, and
    the strip is placed the same way here."""
    widths, places = [], []
    x, row_end = 0, FONT_STRIP_W
    for ch in FONT_CHARS:
        rows = GLYPH_ROWS[ch].split(" ")
        w = len(rows[0])
        assert all(len(r) == w for r in rows) and 7 <= len(rows) <= 9, ch
        if x + w > row_end:
            x = row_end
            row_end += FONT_STRIP_W
        places.append((x % FONT_STRIP_W, x // FONT_STRIP_W, rows))
        widths.append(w)
        x += w
    nrows = (x + FONT_STRIP_W - 1) // FONT_STRIP_W
    cv = Canvas(FONT_STRIP_W, nrows * FONT_HEIGHT, 0)
    for px, prow, rows in places:
        for j, r in enumerate(rows):
            for i, c in enumerate(r):
                if c == "#":
                    cv.px[prow * FONT_HEIGHT + 1 + j][px + i] = 1
    image = png(cv.w, cv.h, cv.px, [(0, 0, 0), (255, 255, 255)], True)
    chars = FONT_CHARS.encode("utf-8")
    meta = struct.pack(">BBBBb", 0, FONT_HEIGHT, FONT_BASELINE, FONT_SPACE, FONT_SPACING)
    meta += struct.pack(">H", len(chars)) + chars + bytes(widths)
    return meta, image


# ------------------------------------------------------------------------------------- main

def main():
    os.makedirs(OUT, exist_ok=True)
    build_images()
    sprites, plan = sprites_bin()
    font_meta, font_png = font_files()
    outputs = {
        "image.bin": image_bin(),
        "palettes.bin": palettes_bin(),
        "sprites.bin": sprites,
        "t.bin": t_bin(),
        "font.font": font_meta,
        "font.png": font_png,
    }
    for num, data in FILES.items():
        outputs["%d.png" % num] = data
    for name in sorted(outputs):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(outputs[name])
        print("%-13s %6d bytes" % (name, len(outputs[name])))


if __name__ == "__main__":
    main()
