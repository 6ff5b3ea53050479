#!/usr/bin/env python3
"""Writes src/main/resources/levels.bin, the level pack that BitmapFont.loadLevel reads through
BitmapFont.findEntry("/levels.bin", levelID), and texts.bin, each level's opening text in the same
pack layout. Standard library only; the output is deterministic.

    python3 tools/make_levels.py

Pack index (findEntry): count byte, then per level (id byte, unsigned short). findEntry adds each
short to a running skip and, right after reading the matching record, skips that many bytes. So
with N levels and L_k the length of level k, level k starts at 1 + 3N + sum(L_j, j < k), the
stream stands at 1 + 3(k + 1) after record k, and short_k = start_k - 1 - 3(k + 1) - sum(short_j,
j < k). For two levels that is 3 for level 1 and L_1 - 3 for level 2.

Level layout (loadLevel, in read order; all multi-byte values big-endian):
  header    6 bytes: unused (the level id is written), tile set (tilesetId), colour mode (the
            player's first facing, attributes[9]), unused 0, flags (bit 0 fastMode, bit 1
            showShadow), style (1..3 picks the HUD glyph images)
  spawn     short x, short y in map pixels; the player's world position is (x << 8,
            (y << 8) + 5120); the 5120 (20 px) is the HUD bar above the map
  map       short mapWidth (the x extent, W), short mapHeight (the y extent, H), then W * H tile
            bytes indexed tileIds[row + col * H]: column after column, top to bottom
  walls     short count, byte coordWidths, rows (see readTable)
  pairs     short count, then per pair x, y (map cell); the widths follow coordWidths
  barriers  short count, rows (see readTable)
  tile walls  byte count, each: x, y (map cell of the top-left tile; a negative x drops the
            segment collision mask 8192, a negative y sets mask 16777216), byte segment count,
            ushort tile count, segment rows (readTable with 4 columns, no behaviour byte), then
            per tile x, y, byte tile id
  spawns    ushort count, each: byte kind, ushort x px, ushort y px, record_id (short for kind 1,
            else ushort), then for kinds 3 and 5: 3 ushorts (pathArgs[1..3]; pathArgs[0] = record_id),
            arg4, arg5, arg6, record_flags; for kind 24: 7 ushorts (neighbour node ids, 0 none); for
            every other kind 7 ushorts arg1, arg2, arg3, arg4, arg5, arg6, record_flags
  tile objects  byte count, each: x, y (map cell), byte kind (0, 1, 4 or 5)

readTable row: x (tile units), y (tile units, = map row + 1 because of the 20 px bar: world y =
y * 4096 + 1024), geometry byte, [behaviour byte when the table has 6 columns], length byte.
Geometry 1, 2, 10, 11 run right (x .. x + len); 3, 4, 12, 13 run down (y .. y + len); 5, 6 run
down-right; 7, 8 run up-right; any other value leaves the row at 0. The behaviour byte is what
Unit's wall pass switches on: 1/10 the player moving up is pushed (hops) up, 2/11 down, 3/12
left, 4/13 right (10..13 with frame 82), 5..8 diagonal hops; 9 (or anything else) a plain wall.
For barriers (wallsB) behaviour 9 stops a shot at once, any other value costs it 1.

Field widths that depend on coordWidths (v):
  readTable x: ushort if v odd else ubyte; readTable y: ushort if v > 1 else ubyte
  pair x: ushort if v odd else ubyte; pair y: ushort if v > 1 else ubyte
  tile wall x: short if v odd else byte; tile wall y: short if v > 1 else byte
  tile wall tile x: ushort if v odd else ubyte; tile wall tile y: ushort if v > 1 else ubyte
  tile object x: ushort if v odd else ubyte; tile object y: ushort if v > 1 else ubyte
This pack uses v = 3, so all of them are 2 bytes.

Placement in spawn records (map cell (c, r), tile top-left in world = (c * 4096, r * 4096 +
5120)). States 0, 2 and 7 are drawn centred on their position, state 6 from its top-left:
  records 9..21 (state 0, y + 4096):           x = 16c + 8, y = 16r + 8   (cell centre)
  records 22, 23, 25..33, 55 (centred):        x = 16c + 8, y = 16r + 24  (cell centre)
  record 24 (path node, compared with centres): x = 16c + 8, y = 16r + 24
  records 6..8 (spawner, y + 2048; children appear centred on it): x = 16c + 8, y = 16r + 16
  records 34..50, 52..54, 56 (state 6):        x = 16c,     y = 16r + 16  (cell top-left)
  areas 1..5, 51: x = 16 c0, y = 16 r0 + 16, arg5 = 8 * width, arg6 = 8 * height (half sizes in
  pixels; the loader moves the unit to the area centre and sets the half extents from them)
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources",
                   "levels.bin")
TEXTS_OUT = os.path.join(os.path.dirname(OUT), "texts.bin")

COORD_WIDTHS = 3

# Map tiles of one set.
FLOOR, FLOOR2, WALL, WALL2, BREAK, BREAK2, DARK, EXIT = range(8)
TILE_CHARS = {".": FLOOR, ",": FLOOR2, "#": WALL, "%": WALL2, "B": BREAK, "b": BREAK2,
              "~": DARK, "E": EXIT}

# Wall geometry bytes (readTable) and behaviour bytes (Unit's wall pass).
H, V, DIAG_DOWN = 1, 3, 5
PLAIN = 9
SOFT = 0          # barrier behaviour: a crossing shot loses 1

# Node roles (BitmapFont.handleCommand).
ROLE_PLAYER, ROLE_TARGET, ROLE_FOCUS, ROLE_EXIT = 100, 110, 500, 501

# applyFlags bits.
F_EXIT = 0x40     # modes other than 6: mask 65536, extraCount++ (the level completes when it dies)
F_DORMANT = 0x20  # mode 9: burstActive false until an event wakes the group
F_SPAWNER_OFF = 0x10  # mode 6: burstActive false
F_TURRET_SEEK = 0x02  # mode 9: mask 32, takes the nearest free turret as target
F_FALL_BACK = 0x08    # mask 128: at half health heads back to its anchor
F_GROUP_TRIGGER = 0x01  # mode 3: mask 262144, only units of the listed groups trip it


# ----------------------------------------------------------------------------- record builders

def pos_state0(c, r):
    return 16 * c + 8, 16 * r + 8


def pos_centre(c, r):
    return 16 * c + 8, 16 * r + 24


def pos_spawner(c, r):
    return 16 * c + 8, 16 * r + 16


def pos_topleft(c, r):
    return 16 * c, 16 * r + 16


def rec(kind, xy, record_id=0, arg1=0, arg2=0, arg3=0, arg4=0, arg5=0, arg6=0, record_flags=0, note=""):
    x, y = xy
    return {"kind": kind, "x": x, "y": y, "record_id": record_id, "arg1": arg1, "arg2": arg2,
            "arg3": arg3, "arg4": arg4, "arg5": arg5, "arg6": arg6, "record_flags": record_flags,
            "note": note}


def area(kind, c0, r0, w, h, record_id=0, params=(0, 0, 0), arg1=0, arg2=0, arg3=0, arg4=0,
         record_flags=0, note=""):
    d = rec(kind, pos_topleft(c0, r0), record_id=record_id, arg1=arg1, arg2=arg2, arg3=arg3, arg4=arg4,
            arg5=8 * w, arg6=8 * h, record_flags=record_flags, note=note)
    d["params"] = list(params)
    d["area"] = (c0, r0, w, h)
    return d


def node(node_id, c, r, neighbours):
    assert 1 <= len(neighbours) <= 7
    x, y = pos_centre(c, r)
    return {"kind": 24, "x": x, "y": y, "record_id": node_id,
            "links": list(neighbours) + [0] * (7 - len(neighbours)), "cell": (c, r), "note": ""}


def enemy(kind, c, r, group, mode=0, patrol=0, chase=0, team_a=0, team_b=0, flags=0, note=""):
    """Records 9..14: mode = arg3 (attributes[13] = 2 + arg3), patrol = arg1 (attributes[12]),
    chase = arg2 (attributes[14]), team_a/team_b = arg4/arg5 (attributes[32]/[33], node
    numbers for patrol mode 1). Records 15..21 only use arg1 (patrol) and record_flags."""
    return rec(kind, pos_state0(c, r), record_id=group, arg1=patrol, arg2=chase, arg3=mode,
               arg4=team_a, arg5=team_b, record_flags=flags, note=note)


def node_numbers(records):
    """The loader's numbering of path nodes (GameCanvas.actors index + 1, the frameCounter that
    patrol mode 1 compares with attributes[32] and [33]): order of first mention."""
    refs = []
    for d in records:
        if d["kind"] != 24:
            continue
        if d["record_id"] not in refs:
            refs.append(d["record_id"])
        for n in d["links"]:
            if n != 0 and n not in refs:
                refs.append(n)
    return {nid: i + 1 for i, nid in enumerate(refs)}


def map_tile(ch):
    """The map's own tile of a layout character: under a tile wall it is floor."""
    return FLOOR if TILE_CHARS[ch] in (BREAK, BREAK2) else TILE_CHARS[ch]


# --------------------------------------------------------------------------------------- levels

def level_1():
    rows = [
        "%##################%",
        "#.............#....#",
        "#.............B....#",
        "#%%%..........b....#",
        "#.............#....#",
        "#...######....######",
        "#..................#",
        "#..................#",
        "#..................#",
        "#...~~~....%%%%%%..#",
        "#...~~~....,.~~.,..#",
        "#..,...........,...#",
        "#.,..............E.#",
        "#..................#",
        "%##################%",
    ]
    walls = [  # (x, y, geometry, behaviour, length) in tile units, y = map row + 1
        (1, 2, H, PLAIN, 18), (1, 15, H, PLAIN, 18), (1, 2, V, PLAIN, 13), (19, 2, V, PLAIN, 13),
        # thin wall, row 5, cols 4..9
        (4, 6, H, PLAIN, 6), (4, 7, H, PLAIN, 6), (4, 6, V, PLAIN, 1), (10, 6, V, PLAIN, 1),
        # chamber: col 14 rows 1..5 (rows 2..3 are the tile wall), row 5 cols 14..18
        (14, 2, V, PLAIN, 1), (15, 2, V, PLAIN, 1), (14, 5, V, PLAIN, 2), (15, 5, V, PLAIN, 1),
        (15, 6, H, PLAIN, 4), (14, 7, H, PLAIN, 5),
        # low wall, row 9, cols 11..16: hop down over its top edge, hop up over its bottom edge
        (11, 10, 2, 2, 6), (11, 11, 1, 1, 6), (11, 10, V, PLAIN, 1), (17, 10, 4, PLAIN, 1),
        # low wall, row 3, cols 1..3: the same with the frame-82 kinds 11 and 10
        (1, 4, 11, 11, 3), (1, 5, 10, 10, 3), (4, 4, V, PLAIN, 1),
    ]
    pairs = [(13, 10), (14, 10)]  # landing cells below the row-9 low wall keep a hop sliding
    barriers = [(4, 6, H, PLAIN, 6),   # shots stop at the thin wall
                (11, 10, H, SOFT, 6)]  # and lose 1 over the low wall
    tile_walls = [
        {"cell": (14, 2), "segments": [(14, 3, V, 2), (15, 3, 4, 2)],
         "tiles": [(14, 2, BREAK), (14, 3, BREAK2)]},
    ]
    nodes = [
        node(ROLE_PLAYER, 2, 12, [1]),
        node(1, 2, 7, [ROLE_PLAYER, 2]),
        node(2, 10, 7, [1, ROLE_FOCUS, ROLE_TARGET, 3]),
        node(ROLE_FOCUS, 10, 11, [2]),
        node(3, 17, 7, [2, ROLE_EXIT]),
        node(ROLE_TARGET, 12, 2, [2]),
        node(ROLE_EXIT, 17, 12, [3]),
    ]
    num = node_numbers(nodes)
    others = [
        enemy(9, 6, 2, 11, mode=0, patrol=0, chase=0, note="mode 2, no patrol"),
        enemy(10, 16, 8, 12, mode=1, patrol=1, chase=2, team_a=num[3], team_b=num[ROLE_EXIT],
              note="mode 3, patrols nodes 3/501, axis chase"),
        enemy(11, 8, 8, 13, mode=2, patrol=0, chase=0, flags=F_TURRET_SEEK,
              note="mode 4, seeks the turret"),
        enemy(15, 5, 4, 14, patrol=0, note="mode 0"),
        enemy(16, 10, 13, 15, patrol=3, note="mode 0, holds its anchor"),
        rec(22, pos_centre(17, 3), record_id=16,
            note="guard in the chamber: its exploding shots crack the tile wall"),
        rec(23, pos_centre(6, 7), record_id=17, note="mode 0 mortar: its aim point walks to the player"),
        rec(6, pos_spawner(8, 2), record_id=40, arg4=0, arg3=0, arg1=0, arg2=0, arg5=45, arg6=3,
            record_flags=F_SPAWNER_OFF, note="3 of enemy kind 3, 45 ticks apart, off until group 40 wakes"),
        rec(52, pos_topleft(12, 13), record_id=30, arg1=40, note="switch: wakes group 40"),
        rec(33, pos_centre(12, 11), arg1=4, note="turret kind 2"),
        area(4, 4, 9, 3, 2, record_id=50, note="hazard kind 9"),
        area(1, 12, 2, 2, 2, record_id=51, note="trigger kind 3"),
        area(2, 1, 6, 3, 3, arg4=2, arg2=4, arg3=1, note="trigger kind 7, timers 30/60"),
        area(3, 9, 1, 3, 2, record_id=40, arg4=53, record_flags=F_GROUP_TRIGGER,
             note="trigger kind 8 for group 40"),
        rec(25, pos_centre(2, 2), record_id=18, note="weapon 0"),
        rec(26, pos_centre(18, 1), record_id=19, note="ability 8"),
        rec(30, pos_centre(15, 13), record_id=20, arg1=3, note="stacked item 12 x3"),
        rec(31, pos_centre(8, 13), record_id=21, note="weapon 2"),
        rec(34, pos_topleft(1, 13), note="decoration 13"),
        rec(38, pos_topleft(13, 6), note="decoration 17"),
        rec(42, pos_topleft(18, 6), note="decoration 21"),
        rec(47, pos_topleft(3, 10), record_id=32, note="destructible 26"),
        rec(48, pos_topleft(15, 11), record_id=33, note="destructible 28"),
        rec(56, pos_topleft(6, 3), record_id=34, note="destructible 33"),
        area(51, 18, 8, 1, 1, record_id=35, record_flags=0x01 | 0x08, note="beam: rays (+1,+1) and (-1,-1)"),
        rec(53, pos_topleft(16, 2), record_id=60, note="target 32"),
        rec(54, pos_topleft(18, 3), record_id=61, note="target 31"),
        rec(54, pos_topleft(1, 1), record_id=62, note="target 31"),
        rec(53, pos_topleft(12, 6), record_id=63, note="target 32"),
        rec(49, pos_topleft(17, 12), record_id=70, record_flags=F_EXIT, note="exit: destructible 29"),
    ]
    return {
        "id": 1, "tile_set": 0, "colour_mode": 1, "flags": 0, "style": 1,
        "start": (2, 12), "rows": rows, "walls": walls, "pairs": pairs, "barriers": barriers,
        "tile_walls": tile_walls, "spawns": nodes + others,
        "tile_objects": [(7, 6, 0), (10, 4, 4), (12, 8, 1), (18, 10, 5)],
    }


def level_2():
    rows = [
        "%##################%",
        "#......#...%.......#",
        "#......B...%.......#",
        "#......b...%~~.....#",
        "#......#...%.......#",
        "########...%.......#",
        "#...~~~............#",
        "#..................#",
        "#.......,..........#",
        "#....%..%....##Bb###",
        "#....%...%...#.....#",
        "#~~~.%....%..#.....#",
        "#~~~.%.......#...E.#",
        "#~~~.%.......#.....#",
        "%##################%",
    ]
    walls = [
        (1, 2, H, PLAIN, 18), (1, 15, H, PLAIN, 18), (1, 2, V, PLAIN, 13), (19, 2, V, PLAIN, 13),
        # top-left room: col 7 rows 1..5 (rows 2..3 are a tile wall), row 5 cols 0..7
        (7, 2, V, PLAIN, 1), (8, 2, V, PLAIN, 1), (7, 5, V, PLAIN, 1), (8, 5, V, PLAIN, 2),
        (1, 6, H, PLAIN, 6), (1, 7, H, PLAIN, 7),
        # low wall col 11 rows 1..5: hop right over its left edge, hop left over its right edge
        (11, 2, 13, 13, 5), (12, 2, 12, 12, 5), (11, 7, H, PLAIN, 1),
        # exit room: row 9 cols 13..18 (cols 15..16 are a tile wall), col 13 rows 9..13
        (13, 10, H, PLAIN, 2), (17, 10, H, PLAIN, 2), (14, 11, H, PLAIN, 1), (17, 11, H, PLAIN, 2),
        (13, 10, V, PLAIN, 5), (14, 11, V, PLAIN, 4),
        # low wall col 5 rows 9..13: kinds 4 and 3
        (5, 10, 4, 4, 5), (6, 10, 3, 3, 5), (5, 10, H, PLAIN, 1),
        # diagonal low wall through cells (8,9), (9,10), (10,11): from the upper right side a
        # step left or down hops over it (kind 7)
        (8, 10, DIAG_DOWN, 7, 3),
    ]
    pairs = [(12, 3), (13, 3)]  # landing cells right of the col-11 low wall
    barriers = [(13, 10, V, PLAIN, 5),  # shots stop at the exit room's left wall
                (11, 2, V, SOFT, 5)]    # and lose 1 over the col-11 low wall
    tile_walls = [
        {"cell": (7, 2), "segments": [(7, 3, V, 2), (8, 3, 4, 2)],
         "tiles": [(7, 2, BREAK), (7, 3, BREAK2)]},
        {"cell": (15, 9), "segments": [(15, 10, H, 2), (15, 11, 2, 2)],
         "tiles": [(15, 9, BREAK), (16, 9, BREAK2)]},
    ]
    nodes = [
        node(ROLE_PLAYER, 2, 7, [1]),
        node(1, 9, 7, [ROLE_PLAYER, ROLE_FOCUS, 2]),
        node(ROLE_FOCUS, 9, 2, [1]),
        node(2, 15, 7, [1, ROLE_TARGET, ROLE_EXIT, 4]),
        node(ROLE_TARGET, 15, 3, [2]),
        node(ROLE_EXIT, 16, 8, [2]),
        node(4, 12, 8, [2, 3]),
        node(3, 12, 12, [4]),
    ]
    num = node_numbers(nodes)
    others = [
        enemy(12, 3, 3, 21, mode=0, patrol=3, chase=2, note="mode 2, holds its anchor"),
        enemy(13, 17, 2, 22, mode=1, patrol=1, chase=0, team_a=num[ROLE_TARGET], team_b=num[2],
              note="mode 3, patrols nodes 110/2"),
        enemy(14, 7, 12, 23, mode=2, patrol=0, chase=3, flags=F_FALL_BACK,
              note="mode 4, falls back when hurt"),
        enemy(10, 17, 7, 45, mode=0, patrol=0, flags=F_DORMANT,
              note="mode 2, asleep until group 45 wakes (event 8192: it comes home, then hunts)"),
        enemy(20, 16, 12, 24, patrol=3, note="mode 0, exit room guard"),
        enemy(21, 14, 2, 25, patrol=0, note="mode 1"),
        rec(22, pos_centre(10, 13), record_id=26, note="holds its anchor"),
        rec(23, pos_centre(18, 1), record_id=27, note="mode 0 sniper, no patrol"),
        rec(7, pos_spawner(18, 4), record_id=41, arg4=1, arg3=1, arg1=0, arg2=0, arg5=60, arg6=2,
            note="2 of enemy kind 10 (mode 3), 60 ticks apart"),
        rec(52, pos_topleft(1, 8), record_id=31, arg1=45, note="switch: wakes group 45"),
        rec(33, pos_centre(17, 4), arg1=6, note="turret kind 3"),
        area(4, 4, 6, 3, 1, record_id=55, note="hazard kind 9"),
        area(5, 1, 11, 3, 3, record_id=0, params=(0, 0, 0), note="hazard kind 10"),
        area(1, 12, 1, 2, 1, record_id=56, note="trigger kind 3"),
        area(2, 1, 6, 3, 2, arg4=1, arg2=2, arg3=0, note="trigger kind 7, timers 15/30"),
        area(3, 14, 10, 5, 2, record_id=0, arg4=57, note="trigger kind 8 (player)"),
        rec(27, pos_centre(4, 8), record_id=36, note="weapon 4: exploding shots that open the exit room"),
        rec(28, pos_centre(9, 1), record_id=37, note="ability 10"),
        rec(29, pos_centre(6, 8), record_id=38, note="ability 6"),
        rec(32, pos_centre(11, 10), record_id=39, arg1=2, note="stacked item 13 x2"),
        rec(35, pos_topleft(10, 6), note="decoration 14"),
        rec(40, pos_topleft(18, 13), note="decoration 19"),
        rec(46, pos_topleft(8, 13), note="decoration 25"),
        rec(47, pos_topleft(4, 9), record_id=42, note="destructible 26"),
        rec(48, pos_topleft(12, 6), record_id=43, note="destructible 28"),
        rec(56, pos_topleft(3, 4), record_id=44, note="destructible 33"),
        area(51, 7, 7, 1, 1, record_id=46, record_flags=0x02 | 0x08, note="beam: rays (-1,+1) and (+1,-1)"),
        rec(55, pos_centre(5, 1), record_id=80, note="collectible"),
        rec(55, pos_centre(2, 3), record_id=81, note="collectible"),
        rec(55, pos_centre(10, 3), record_id=82, note="collectible"),
        rec(55, pos_centre(18, 11), record_id=83, note="collectible"),
        rec(55, pos_centre(3, 9), record_id=84, note="collectible"),
        rec(50, pos_topleft(17, 12), record_id=71, record_flags=F_EXIT, note="exit: destructible 30"),
    ]
    return {
        "id": 2, "tile_set": 1, "colour_mode": 2, "flags": 0, "style": 2,
        "start": (2, 7), "rows": rows, "walls": walls, "pairs": pairs, "barriers": barriers,
        "tile_walls": tile_walls, "spawns": nodes + others,
        "tile_objects": [(2, 6, 0), (10, 1, 4), (14, 8, 1), (12, 10, 5)],
    }


# -------------------------------------------------------------------------------------- writing

def _u8(v):
    assert 0 <= v <= 255, v
    return struct.pack(">B", v)


def _s8(v):
    assert -128 <= v <= 127, v
    return struct.pack(">b", v)


def _u16(v):
    assert 0 <= v <= 65535, v
    return struct.pack(">H", v)


def _s16(v):
    assert -32768 <= v <= 32767, v
    return struct.pack(">h", v)


def _table(rows, v, columns):
    out = b""
    for row in rows:
        if columns >= 6:
            x, y, geometry, behaviour, length = row
        else:
            x, y, geometry, length = row
        out += _u16(x) if v % 2 != 0 else _u8(x)
        out += _u16(y) if v > 1 else _u8(y)
        out += _u8(geometry)
        if columns >= 6:
            out += _u8(behaviour)
        out += _u8(length)
    return out


def encode_level(lv, v=COORD_WIDTHS):
    rows = lv["rows"]
    height, width = len(rows), len(rows[0])
    out = _u8(lv["id"]) + _u8(lv["tile_set"]) + _u8(lv["colour_mode"]) + _u8(0)
    out += _u8(lv["flags"]) + _u8(lv["style"])
    sx, sy = pos_state0(*lv["start"])
    out += _s16(sx) + _s16(sy)
    out += _s16(width) + _s16(height)
    # tileIds[row + col * height]; a tile wall's cells hold floor: its own tiles show over them
    out += bytes(map_tile(rows[r][c]) for c in range(width) for r in range(height))
    out += _s16(len(lv["walls"])) + _u8(v) + _table(lv["walls"], v, 6)
    out += _s16(len(lv["pairs"]))
    for x, y in lv["pairs"]:
        out += (_u8(x) if v % 2 == 0 else _u16(x)) + (_u16(y) if v > 1 else _u8(y))
    out += _s16(len(lv["barriers"])) + _table(lv["barriers"], v, 6)
    out += _u8(len(lv["tile_walls"]))
    for tw in lv["tile_walls"]:
        x, y = tw["cell"]
        out += (_s8(x) if v % 2 == 0 else _s16(x)) + (_s8(y) if v <= 1 else _s16(y))
        out += _u8(len(tw["segments"])) + _u16(len(tw["tiles"]))
        out += _table(tw["segments"], v, 4)
        for tx, ty, tile in tw["tiles"]:
            out += (_u16(tx) if v % 2 != 0 else _u8(tx)) + (_u16(ty) if v > 1 else _u8(ty))
            out += _u8(tile)
    out += _u16(len(lv["spawns"]))
    for d in lv["spawns"]:
        k = d["kind"]
        out += _u8(k) + _u16(d["x"]) + _u16(d["y"])
        out += _s16(d["record_id"]) if k == 1 else _u16(d["record_id"])
        if k == 24:
            out += b"".join(_u16(n) for n in d["links"])
        elif k in (3, 5):
            out += b"".join(_u16(p) for p in d["params"])
            out += _u16(d["arg4"]) + _u16(d["arg5"]) + _u16(d["arg6"]) + _u16(d["record_flags"])
        else:
            out += b"".join(_u16(d[f]) for f in
                            ("arg1", "arg2", "arg3", "arg4", "arg5", "arg6", "record_flags"))
    out += _u8(len(lv["tile_objects"]))
    for x, y, kind in lv["tile_objects"]:
        out += (_u8(x) if v % 2 == 0 else _u16(x)) + (_u8(y) if v <= 1 else _u16(y)) + _u8(kind)
    return out


def encode_index(entries):
    """A pack in findEntry's layout: the index of (id, blob) entries, then the blobs in order."""
    n = len(entries)
    index = _u8(n)
    data_start = 1 + 3 * n
    running = 0
    for k, (entry_id, _) in enumerate(entries):
        start = data_start + sum(len(b) for _, b in entries[:k])
        after_record = 1 + 3 * (k + 1)
        short = start - after_record - running
        running += short
        index += _u8(entry_id) + _u16(short)
    return index + b"".join(b for _, b in entries)


def encode_pack(levels, v=COORD_WIDTHS):
    blobs = [encode_level(lv, v) for lv in levels]
    return encode_index([(lv["id"], b) for lv, b in zip(levels, blobs)]), blobs


# The opening text of each level, shown page by page in the message box (TextScroller): a UTF
# string as DataInputStream.readUTF reads it; " * " starts a new page.
TEXTS = {
    1: "LEVEL 1 * DESTROY THE FOUR TARGETS OR REACH THE EXIT.",
    2: "LEVEL 2 * TAKE THE FIVE ITEMS AND REACH THE EXIT.",
}


def encode_texts():
    entries = []
    for level_id in sorted(TEXTS):
        text = TEXTS[level_id].encode("ascii")
        entries.append((level_id, struct.pack(">H", len(text)) + text))
    return encode_index(entries)


def main():
    levels = [level_1(), level_2()]
    data, blobs = encode_pack(levels, COORD_WIDTHS)
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, "wb") as fh:
        fh.write(data)
    with open(TEXTS_OUT, "wb") as fh:
        fh.write(encode_texts())
    print("wrote %s: %d bytes (index %d, levels %s)" % (
        os.path.normpath(OUT), len(data), 1 + 3 * len(levels), [len(b) for b in blobs]))


if __name__ == "__main__":
    main()
