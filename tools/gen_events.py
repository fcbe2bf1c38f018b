"""Writes the event data into src/main/resources/bin (run from the project root, after
tools/gen_resources.py: python3 tools/gen_events.py): the scripts /bin/event0.bin, their texts
/bin/dialog.bin, the town scene (map10, place10) and the battles' event groups group0, group1.
Formats and command ids: /work/notes/events.md (GameRenderer.advanceScript, Event)."""
import struct
from gen_resources import NARROW, encode, write

# Parameter types per command id, as Event.getFieldTypes: 0 byte, 1 short, 2 int, 3 boolean byte.
TYPES = [[3, 1, 0, 0, 0, 1, 0, 0], [3, 1, 1, 1, 0], [3, 1, 1, 1, 0, 0, 0, 0], [3, 1], [3, 1], [3, 1],
         [3, 1], [3, 1, 0], [3, 1, 0], [3, 1, 0], [3, 1, 0, 0], [3, 1, 0], [3, 1, 1],
         [3, 0, 1, 1, 1, 1, 1, 1], [3, 1, 1, 1, 1, 0], [3, 3, 0, 1], [3, 1, 1, 1, 1, 0, 1, 0], [3, 0],
         [3, 0, 1, 2], [3, 0, 2], [3, 0], [3], [3, 1, 0, 1], [3, 0, 1, 1, 2],
         [3, 1], [3, 1, 1, 1, 1, 0, 1, 0], [3, 0, 1, 1, 1], [3, 0], [3, 1, 1, 1, 0, 0, 0, 0]]
FMT = {0: 'b', 1: 'h', 2: 'i', 3: 'B'}

# The runner's commands (GameRenderer.advanceScript)
def dialog(block): return (3, 0, block)          # state -2: portrait, name plate, wrapped text
def fade(block): return (4, 0, block)            # state -3: first page centred, fading in and out
def pages(block): return (5, 0, block)           # state -4: one page a key
def scene(map_id, place, stage=0): return (14, 0, map_id, place, 0, 0, stage)
def pause(frames): return (17, 0, frames)        # state -11
def money(amount): return (18, 0, 0, 0, amount)
def give(item, count): return (18, 0, 1, item, count)
def battle(mission): return (24, 0, mission)
def end(back): return (21, back)                 # back 1: to the world map

# Ids from /work/notes/data.md (H5)
HERO = 0            # general 0 Aron: speaker id, name nameTables[0][0]
ELDER = 102         # town NPC "Elder", monster.bin 102 (name plate 102 = nameTables[1][2])
ENEMY = 100         # mission 0's enemies, Slime
GEAR, POTION, MAT_A, MAT_B = 38, 0, 1068, 1073  # Sword 2, Herb, two materials combining into item 100
TOWN_MAP = TOWN_PLACE = 10

LEFT, RIGHT = 0, 1


def page(name, side, speaker, lines, expression=0):
    """One dialog page: pageInfo {0, name plate, 0, side, speaker, expression} and its text lines."""
    return ((0, name, 0, side, speaker, expression), lines)


def width(text):
    return sum(6 if c < NARROW else 12 for c in encode(text))


def rows(text, w):
    """Words into rows that BitmapFont.drawWrapped (w px) does not break: one wraps once
    less than 12 px are left after a glyph."""
    out = ['']
    for word in text.split(' '):
        test = (out[-1] + ' ' + word).strip()
        if out[-1] and width(test) > w - 12:
            out.append(word)
        else:
            out[-1] = test
    return out


def talk(name, side, speaker, text, expression=0):
    """A state -2 page (text box 220 px): one line, each row padded with spaces up to the wrap."""
    line = ''
    for r in rows(text, 220):
        while line and not wraps(line):
            line += ' '
        line += r
    return page(name, side, speaker, [line], expression)


def wraps(line):
    """True when drawing `line` at 220 px ends exactly at a row's start."""
    off = 0
    for c in encode(line):
        off += 6 if c < NARROW else 12
        if 220 - off < 12:
            off = 0
    return off == 0


BLOCKS = [
    # 0: the town's title (state -3)
    [page(-1, 0, -1, ['Greenhill', 'the start town'])],
    # 1: the elder greets the hero (state -2)
    [talk(ELDER, RIGHT, ELDER, 'Welcome to Greenhill, young one. These roads are not safe.'),
     talk(HERO, LEFT, HERO, 'I heard. Bandits hold the pass.'),
     talk(ELDER, RIGHT, ELDER, 'Take this gold, a sword, some herbs and two stones a smith can join.', 1),
     talk(HERO, LEFT, HERO, 'Thank you. I will clear the pass.')],
    # 2: what was given (state -4: rows of the 174 px window)
    [page(-1, 0, -1, rows('You got 500 gold.', 174)),
     page(-1, 0, -1, rows('You got a sword, three herbs and two materials.', 174))],
    # 3: battle 0, the first enemy falls (state -2)
    [talk(ENEMY, RIGHT, ENEMY, 'Ugh... the others will avenge me!', 2),
     talk(HERO, LEFT, HERO, 'One down. Keep going!')],
    # 4: battle 1, after the first move (state -4)
    [page(-1, 0, -1, rows('Defeat every enemy to win.', 174))],
]

SCRIPTS = [
    # 0: region 1, the start town
    [scene(TOWN_MAP, TOWN_PLACE), fade(0), pause(16), dialog(1), money(500), give(GEAR, 1),
     give(POTION, 3), give(MAT_A, 1), give(MAT_B, 1), pages(2), end(1)],
    # 1: battle 0, an enemy dies
    [dialog(3), end(0)],
    # 2: battle 1, a player unit ended its move
    [pages(4), end(0)],
]

# Battle event groups: {kind, unit id (-1 any), arg (-1 any), script file, script id}
GROUPS = {0: [(0, 100, -1, 0, 1)], 1: [(2, -1, -1, 0, 2)]}  # battle 0: a Slime (100) dies


def command(c):
    types = TYPES[c[0]]
    assert len(c) - 1 == len(types), c
    return struct.pack('>h', c[0]) + b''.join(struct.pack('>' + FMT[t], v) for t, v in zip(types, c[1:]))


def event_file(scripts):
    """Event.loadEvent: short, then entries {short id, int count, int address}; the commands of entry
    k start at 2 + 10 * (k + 1) + address."""
    bodies = [b''.join(command(c) for c in s) for s in scripts]
    head = struct.pack('>h', len(scripts))
    start = 2 + 10 * len(scripts)
    for k, s in enumerate(scripts):
        head += struct.pack('>hii', k, len(s), start - (2 + 10 * (k + 1)))
        start += len(bodies[k])
    return head + b''.join(bodies)


def dialog_file(blocks):
    """Event.loadTileSets: short n, n block ids, n end offsets (int, from the end of this table);
    block: short pages, pages ints (unread), per page 6 shorts pageInfo, short lines, per line a
    short byte length and the glyph codes."""
    data, ends = [], []
    for b in blocks:
        d = struct.pack('>h', len(b)) + struct.pack('>%di' % len(b), *([0] * len(b)))
        for info, lines in b:
            d += struct.pack('>6hh', *info, len(lines))
            for line in lines:
                codes = encode(line)
                d += struct.pack('>h%dH' % len(codes), 2 * len(codes), *codes)
        data.append(d)
        ends.append(sum(len(x) for x in data))
    n = len(blocks)
    return struct.pack('>h%dh%di' % (n, n), n, *range(n), *ends) + b''.join(data)


def town_map(w, h):
    """map<id>.bin: width, height, terrain rows, height rows; a ring of height-0 tiles round it."""
    heights = [[1 if 0 < x < w - 1 and 0 < y < h - 1 else 0 for x in range(w)] for y in range(h)]
    return bytes((w, h)) + bytes(w * h) + bytes(v for row in heights for v in row)


def main():
    write('/bin/event0.bin', event_file(SCRIPTS))
    write('/bin/dialog.bin', dialog_file(BLOCKS))
    write('/bin/map%d.bin' % TOWN_MAP, town_map(8, 8))
    # place<id>.bin: byte count, {short id, byte y, byte x}; the hero stands there when in the party
    write('/bin/place%d.bin' % TOWN_PLACE, struct.pack('>bhbbhbb', 2, ELDER, 3, 4, HERO, 4, 3))
    for g, events in GROUPS.items():
        write('/bin/group%d.bin' % g, struct.pack('>b', len(events))
              + b''.join(struct.pack('>bhhbh', *e) for e in events))


if __name__ == '__main__':
    main()
