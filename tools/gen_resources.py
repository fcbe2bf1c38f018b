"""Writes the game's binary resources into src/main/resources (run from the project root:
python3 tools/gen_resources.py). All art is placeholder: flat fills, one shade per region the code
draws. The font is rendered
from a system font by tools/FontGen.java. The game data (world regions and path, items, skills,
statuses, materials, generals, enemies, missions, battle maps, text tables, sounds) is in data();
/work/notes/data.md lists every id. Then run tools/gen_events.py (scripts, dialogs, event groups)."""
import os, struct, subprocess, zlib

OUT = 'src/main/resources'

# Glyph codes: code n is character n. Codes below 20 are drawn 6 px wide by every BitmapFont draw,
# codes below 46 by all but drawWordsOutlined (which gives them 12 px); the rest are 12 px wide.
GLYPHS = (" 0123456789.,:!?-'/%" "()+\";*#=&<>" + " " * 15 +
          "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz")
NARROW = 46


def encode(text):
    """Text -> glyph codes (a character missing from GLYPHS raises ValueError)."""
    return [GLYPHS.index(c) for c in text]


def write(path, data):
    path = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def table(path, rows):
    """BitmapFont.loadTable: short count, then per row a short byte length and the codes as shorts."""
    data = struct.pack('>h', len(rows))
    for r in rows:
        codes = encode(r) if isinstance(r, str) else r
        data += struct.pack('>h%dh' % len(codes), 2 * len(codes), *codes)
    write(path, data)


def records(path, fmt, rows):
    """The /bin record files: short row count, short row size, then the rows (struct fmt, big-endian)."""
    size = struct.calcsize('>' + fmt)
    write(path, struct.pack('>hh', len(rows), size) + b''.join(struct.pack('>' + fmt, *r) for r in rows))


# --- images ---
COLOURS = [0x4060a0, 0xa04040, 0x40a060, 0xa09040, 0x8040a0, 0x40a0a0, 0xa04090, 0x707070,
           0x2040c0, 0xc06020, 0x60c040, 0xc0c0c0, 0x604020, 0x20a0f0, 0xf0a0c0, 0x909020]


KEY = (255, 0, 255)  # transparent colour (tRNS)
def png(path, w, h, cw=None, ch=None, colour=0, shape=None):
    """A w x h RGB PNG cut into cw x ch cells (reading order), each a flat fill of its own shade;
    shape 'diamond' or 'ring' leaves the rest of each cell transparent."""
    cw, ch = cw or w, ch or h
    across = w // cw
    rows = []
    for y in range(h):
        row = bytearray(b'\0')
        for x in range(w):
            c = COLOURS[(colour + (y // ch) * across + x // cw) % len(COLOURS)]
            d = abs(x % cw * 2 + 1 - cw) / cw + abs(y % ch * 2 + 1 - ch) / ch
            if shape and (d > 1 or shape == 'ring' and d < 0.75):
                row += bytes(KEY)
            else:
                row += bytes((c >> 16, c >> 8 & 255, c & 255))
        rows.append(bytes(row))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + (chunk(b'tRNS', struct.pack('>3H', *KEY)) if shape else b'')
          + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))


UNKNOWN = (64, 64)  # images no caller sizes yet (see /work/notes/images.md)
# path: (width, height[, cell width, cell height]) -- cells are the regions the code picks by state
IMAGES = {
    '/logo/logo.png': (120, 60),
    '/loading/0.png': (130, 65),
    '/startUI/4.png': (65, 36, 65, 18),   # title menu row, selected row at srcY 18
    '/startUI/5.png': (48, 72, 48, 12),   # six title menu labels, 12 px strips
    '/normalUI/0.png': (24, 24),
    '/normalUI/5.png': (80, 16, 40, 16),   # soft keys {confirm, back}
    '/normalUI/6.png': (14, 9, 7, 9),     # arrows
    '/normalUI/8.png': (60, 7, 6, 7),     # digits (stat unchanged / prices / counts)
    '/normalUI/15.png': (208, 13, 13, 13),  # item icons, 13 px frames
    '/normalUI/17.png': (22, 110, 22, 11),  # ten stat labels
    '/normalUI/18.png': (208, 13, 13, 13),  # gear icons
    '/normalUI/19.png': (16, 16),         # background tile
    '/normalUI/20.png': (13, 13),         # empty slot
    '/normalUI/21.png': (60, 7, 6, 7),    # digits, stat lowered
    '/normalUI/22.png': (60, 7, 6, 7),    # digits, stat raised
    '/normalUI/23.png': (130, 13),        # tab bar (drawn from srcX 0 or 39)
    '/normalUI/24.png': (130, 13, 13, 13),  # selected tab, 13 px per tab
    '/normalUI/25.png': (8, 15),
    '/normalUI/26.png': (60, 7, 6, 7),    # digits, status counter
    '/normalUI/27.png': (4, 5),
    '/normalUI/28.png': (75, 19),         # dialog name plate
    '/worldUI/0.png': (84, 14),           # header icon: region state 2
    '/worldUI/1.png': (84, 14),           # header icon: shop (service type 1)
    '/fightImage/2.png': (40, 20),        # battle tile cursor
    '/attack/0.png': (40, 12),            # miss
    '/attack/1.png': (40, 12),            # critical
    '/attack/2.png': (70, 9, 7, 9),       # damage digits
    '/attack/3.png': (70, 9, 7, 9),
    '/attack/4.png': (70, 9, 7, 9),
    '/attack/5.png': (22, 11),
}
for i in range(4):
    IMAGES['/startUI/%d.png' % i] = (120, 160)  # title background quadrants
SERIES = {'/startUI/': 6, '/normalUI/': 30, '/worldUI/': 2, '/fightImage/': 15}
HEADS = [0, 1, 2, 10, 11, 12, 13]  # /head/N.png portraits: generals 0-2 (0-2), monsters 100-103 (10-13)
SHAPES = {'/fightImage/2.png': 'ring'}


# --- sprites (SpriteSheet.load) ---
def sprite(n, anims, steps, w, h, ax, ay, shape=None):
    """/sprite/N.png and N.sprite: animation a, step s is region a*steps+s (w x h cell at column s,
    row a), drawn with its corner at (ax, ay) from the sprite's origin."""
    png('/sprite/%d.png' % n, w * steps, h * anims, w, h, n, shape)
    cells = anims * steps
    data = struct.pack('>iBi', 1397772888, 0, cells)
    for c in range(cells):
        data += struct.pack('>4i', c % steps * w, c // steps * h, w, h)
    data += struct.pack('>i', cells)
    for c in range(cells):  # a part: 1 region item (region, x, y, transform), no refs
        data += struct.pack('>6i', 1, 0, c, ax, ay, 0)
    data += struct.pack('>i', anims)
    for a in range(anims):  # an animation: step count, transform, part per step
        data += struct.pack('>%di' % (steps + 2), steps, 0, *range(a * steps, a * steps + steps))
    write('/sprite/%d.sprite' % n, data)


UNIT_SPRITES = [250, 251, 252, 260, 261, 262, 263]  # general.bin forms, monster.bin
EFFECT_SPRITES = [300, 301, 201, 211, 308, 309, 310, 212]  # 212: the skills' effect sprite (skill.bin)
NPC_SPRITES = []  # npc.bin sprite ids
REGION_SPRITES = [320, 321, 322]  # world regions (npc.bin): plain, town, battle


# --- data: /work/notes/data.md describes every file and id ---
def midi(n):
    """/sound/N.mid: format 0, one track of four notes."""
    track = b''.join(bytes((0, 0x90, 60 + n + k, 96, 96, 0x80, 60 + n + k, 0)) for k in (0, 4, 7, 12)) + b'\0\xff\x2f\0'
    write('/sound/%d.mid' % n, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# World regions: tile of region i (= path node i), Actor.neighbours (up, down, left, right), and
# (targetX, targetY, state, serviceType, eventId, shopIndex, sprite) of the special ones.
TILES = [(7, 4), (7, 7), (7, 10), (10, 10), (10, 13), (7, 13), (4, 6), (4, 4), (4, 10), (10, 7), (12, 4),
         (4, 13), (7, 15), (9, 17), (6, 18), (4, 16), (2, 18)]
NEIGHBOURS = [(-1, 1, -1, -1), (0, 2, 6, -1), (1, 5, 8, 3), (9, 4, 2, -1), (3, 5, 5, -1), (2, 12, 11, 4),
              (7, 1, -1, 1), (-1, 6, -1, -1), (-1, -1, -1, 2), (10, 3, -1, 10), (-1, -1, 9, -1), (-1, -1, -1, 5),
              (5, 13, -1, -1), (12, -1, 14, 12), (15, -1, 16, 13), (-1, 14, -1, 14), (-1, -1, -1, 14)]
PLACES = {0: (-1, -1, 0, 1, -1, 0, 321), 1: (3, 3, 0, 0, 0, 0, 321), 2: (-1, -1, 0, 0, 0, 0, 322),
          5: (-1, -1, 2, 0, -1, 0, 320), 6: (-1, -1, 0, 0, 1, 0, 322), 9: (-1, -1, 4, 0, -1, 0, 320)}


def world():
    nodes = b''.join(struct.pack('>hh', 16 * x, 16 * y) for x, y in TILES)
    links = sorted({(min(i, j), max(i, j)) for i, row in enumerate(NEIGHBOURS) for j in row if j >= 0})
    write('/bin/100.dat', struct.pack('>i', len(TILES)) + nodes + struct.pack('>i', len(links))
          + b''.join(struct.pack('>hh', *l) for l in links))
    places = [PLACES.get(i, (-1, -1, 0, 0, -1, 0, 320)) for i in range(len(TILES))]
    records('/bin/npc.bin', 'hbbhh', [(1000 + i, x, y, p[6], p[6]) for i, ((x, y), p) in enumerate(zip(TILES, places))])
    write('/bin/menuEventManage.bin', struct.pack('>hhh', 1, 2 + 10 * len(TILES), 0)
          + b''.join(struct.pack('>hhbbhh', *p[:6]) for p in places))
    battle_map(99, 22, 22, [], [])  # world map background: flat, no units


def battle_map(n, w, h, units, hills):
    """/bin/map<n>.bin (border ring of height 0, hills at height 2) and /bin/place<n>.bin (id, x, y)."""
    heights = [[0 if x in (0, w - 1) or y in (0, h - 1) else 2 if (x, y) in hills else 1 for x in range(w)]
               for y in range(h)]
    write('/bin/map%d.bin' % n, bytes((w, h)) + bytes(w * h) + b''.join(bytes(r) for r in heights))
    write('/bin/place%d.bin' % n, bytes((len(units),)) + b''.join(struct.pack('>hbb', i, y, x) for i, x, y in units))


# Items (equipment.bin, row = id): names, descriptions and rows.
NAMES, DESCS, ITEMS = [], [], []


def item(cat, name, desc, price, icon=0, stats=(), skill=-1, effect=-1, gear=0):
    s = (list(stats) + [0] * 9)[:9]  # maxHp, maxMp, attack, defense, magicAttack, magicDefense, accuracy, evasion, move
    ITEMS.append((len(ITEMS), cat, 1, icon, skill, effect) + tuple(s[:8]) + (s[8], 0, 0, 0, price, 0, gear))
    NAMES.append(name)
    DESCS.append(desc)


def items():
    uses = [('Herb', 8, 'Restores %d HP.', (30,), 10), ('Tonic', 8, 'Restores %d MP.', (0, 20), 15),
            ('Salve', 8, 'Restores %d HP.', (60,), 25), ('Ether', 8, 'Restores %d MP.', (0, 40), 30),
            ('Potion', 8, 'Restores %d HP.', (100,), 50), ('Power', 9, 'Attack +%d for good.', (0, 0, 2), 100),
            ('Antidote', 10, 'Cures all effects.', (), 20), ('Guard', 10, 'Defence +5 for 3 turns.', (), 40),
            ('Elixir', 8, 'Restores %d HP and MP.', (200, 200), 200)]
    for i in range(37):  # 0-36: items used in battle
        name, cat, desc, stats, price = uses[i % 9]
        t = i // 9 + 1
        st = [v * t for v in stats]
        item(cat, name + ['', ' II', ' III', ' IV', ' V'][t - 1], desc % max(st) if '%' in desc else desc,
             price * t, i % 9, st, effect={6: 1, 7: 2}.get(i % 9, -1))
    for n in range(1, 47):  # 37-60 swords (category 0), 61-82 staves (category 1)
        if n <= 24:
            item(0, 'Sword %d' % n, 'Attack +%d.' % (4 + 2 * n), 40 + 20 * n, 9, (0, 0, 4 + 2 * n))
        else:
            m = n - 24
            item(1, 'Staff %d' % m, 'Magic +%d, attack +%d.' % (4 + 2 * m, 2 + m), 40 + 20 * m, 10, (0, 0, 2 + m, 0, 4 + 2 * m))
    for n in range(1, 16):  # 83-90 armour (category 6), 91-97 shields (category 7)
        if n <= 8:
            item(6, 'Armor %d' % n, 'Defence +%d.' % (3 + 2 * n), 40 + 20 * n, 11, (0, 0, 0, 3 + 2 * n))
        else:
            m = n - 8
            item(7, 'Shield %d' % m, 'Defence and magic defence +%d.' % (2 + m), 40 + 20 * m, 12, (0, 0, 0, 2 + m, 0, 2 + m))
    teach = {98: 3, 99: 2}
    for i in range(98, 152):  # charms: gear of part 3 (skill row 9), worn in the extra slots
        item(11, 'Charm %d' % (i - 97), 'Teaches %s.' % SKILLS[teach[i]][0] if i in teach else 'A charm.', 100,
             skill=teach.get(i, -1), gear=9)
    for i in range(152, 250):  # gear: helms (part 0), boots (part 1, the only part that gives stats), capes (part 2)
        part = 0 if i < 186 else 1 if i < 218 else 2
        n = i - (152, 186, 218)[part] + 1
        item(11, ('Helm %d', 'Boots %d', 'Cape %d')[part] % n, 'Defence +%d.' % (2 + n // 8) if part == 1 else 'Gear.',
             80, stats=(0, 0, 0, 2 + n // 8) if part == 1 else (), gear=6 + part)


# Skills (skill.bin, row = id): name, targetMode, formulaId, hitCount, attack, mpCost, rangeId, status;
# rows 6-9 are the gear rows of parts 0-3.
SKILLS = [('Strike', 0, 3, 1, 10, 3, 1, -1), ('Slash', 0, 3, 2, 20, 5, 1, -1), ('Heal', 2, 6, 1, 30, 6, 1, -1),
          ('Fire', 0, 5, 1, 15, 8, 5, -1), ('Venom', 0, 3, 1, 10, 6, 1, 0), ('Cure', 2, -1, 1, 0, 4, 1, 1)]
GEAR_ROWS = ['Helm', 'Boots', 'Cape', 'Charm']
# Statuses (status.bin): name, kind, slotType, duration, chance, hpDelta, defenseDelta, formulaId, attack
STATUSES = [('Poison', 0, 1, 3, 70, 0, 0, 20, 10), ('Cure', 4, 0, 1, 100, 0, 0, -1, 0), ('Guard', 3, 2, 3, 100, 0, 5, -1, 0)]
# Generals (general.bin, row = id): name, portrait, sprite, class, level, hp, mp, attack, defense,
# magicAttack, magicDefense, accuracy, evasion, move, luck, attack range, 3 x (skill, level), main, mode, sub, lv
GENERALS = [('Aron', 0, 250, 0, 3, 120, 30, 30, 15, 12, 10, 80, 5, 4, 5, 1, (1, 1, 4, 2, -1, 0), 37, 0, 83, 6),
            ('Bela', 1, 251, 1, 3, 90, 50, 20, 10, 30, 20, 80, 10, 4, 5, 1, (2, 1, 5, 1, -1, 0), 61, 1, 91, 7),
            ('Cato', 2, 252, 2, 3, 80, 60, 15, 8, 35, 25, 80, 8, 3, 5, 5, (3, 1, -1, 0, -1, 0), 62, 1, 84, 6)]
# Enemies (monster.bin, id 100 up): name, portrait, sprite, level, hp, attack, defense, speed, agility,
# luck, magic, move, exp, rewardGold, rewardItem, stealable item
MONSTERS = [('Slime', 10, 260, 1, 40, 18, 5, 5, 5, 95, 0, 3, 10, 30, 0, 0),
            ('Ogre', 11, 261, 20, 999, 150, 80, 20, 40, 30, 10, 5, 50, 500, -1, -1),
            ('Elder', 12, 262, 10, 500, 0, 50, 0, 50, 0, 0, 0, 0, 0, -1, -1),  # 102, 103: NPCs for scenes/dialogs
            ('Guard', 13, 263, 10, 500, 20, 50, 0, 50, 0, 0, 0, 0, 0, -1, -1)]
# Missions: name, map (mapId), place (eventId), start x, y: negative = battle mode 3 (the battle opens at once; with a
# start tile >= 0 the loader returns to the menu's script state, whose actionState 1 reopens the party list)
MISSIONS = [('Green Field', 0, 0, -1, -1), ('Ogre Keep', 1, 1, -1, -1)]
COMBOS = {68: 100, 73: 100}  # material k (id 1000 + k) -> result: 1068 + 1073 make item 100


def data():
    world()
    items()
    records('/bin/equipment.bin', 'hbbbbb8h3bhhbb', ITEMS)
    anim = bytes((0, 0, 1, 1, 2, 2))
    records('/bin/skill.bin', '7b2h6b2hbb5xbb20s',
            [(t, f, n, 0, 6, 0, 0, 212, 212, 1, 0, st, a, 0, 9, mp, 0, r, 0, 0, 3, anim) for _, t, f, n, a, mp, r, st in SKILLS]
            + [(0, -1, 1, p, 6, p, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, b'') for p in range(4)])
    records('/bin/status.bin', '5b8hbhbhhh', [(i, k, sl, d, c, hp, 0, 0, df, 0, 0, 0, 0, 0, 0, f, a, 0, 0)
                                              for i, (_, k, sl, d, c, hp, df, f, a) in enumerate(STATUSES)])
    records('/bin/hecheng.bin', 'hhb4h', [(98 + k, 0, 0, COMBOS.get(k, 0), 0, 0, 0) for k in range(152)])
    records('/bin/general.bin', 'hbb4h8x6b2hb6hbh2b6bhbhb4b',
            [(i, 0, 1, g[1], 0, g[2], g[2], g[3], 0, g[4], 0, 0, 0) + g[5:7] + (0,) + g[7:13] + g[13:16] + (0,)
             + g[16] + g[17:21] + (0, 0, 0, 0) for i, g in enumerate(GENERALS)])
    records('/bin/monster.bin', '5h4b8hbh4bh6bhbhbhbhb2hb3b',
            [(100 + i, m[1], 0, m[2], m[2], 0, m[3], 0, 0, m[4], 0) + m[5:11] + (m[11], 0, 1, m[11], 1, 1, m[12])
             + (-1, 0) * 3 + (m[15], 1) + (-1, 0) * 3 + (m[13], m[14], 2, -1, -1, -1) for i, m in enumerate(MONSTERS)])
    records('/bin/mission.bin', '7b3h' + '2b2h' * 4 + 'h' + 'hb' * 5,
            [(0, j, a, 0, 0, 0, 0, x, y) + (0,) * 28 for _, j, a, x, y in MISSIONS])
    battle_map(0, 10, 10, [(0, 2, 3), (1, 2, 5), (2, 2, 7), (100, 6, 4), (100, 7, 6)], [(5, 2), (5, 7)])
    battle_map(1, 10, 10, [(0, 2, 3), (1, 2, 5), (2, 2, 7), (101, 6, 4), (101, 6, 6)], [(4, 4), (4, 5)])
    for n in (0, 3, 4, 6, 7):
        midi(n)
    texts()


def texts():
    table('/bin/other.bin', ['Now',  # 3 glyphs fit before the dots at x 210
                             '', '', '.', 'Press a key', 'YN Sound on?', 'Paused. OK goes on'])
    ms = {0: ['Sound on', 'Sound off'], 1: ['Title', 'Menu', 'Info', 'Help', 'Records'],
          2: ['Save', 'Load', 'Load a slot', 'Last game', 'Empty', 'Saving...', 'Saved', 'Slot 1', 'Slot 2', 'Slot 3'],
          3: ['Party'], 4: ['Gear', 'Shop', 'Make', 'Save', 'Load', 'Menu', 'Map', 'War'], 5: ['World map', 'Enter?'],
          6: ['Buy', 'Sell', 'Qty', 'OK!', 'OK!'],
          7: ['Craft', 'Recipes', 'Materials', 'No result', '', 'Crafting...', 'made', 'Recipe book', '???'],
          8: ['Equip', 'Extras', 'Bag', 'Bag', '', 'None', 'Main', 'Second', 'Extra'], 9: ['Sound', 'Help', 'Title'],
          10: ['Fight', 'Skill', 'Item', 'Wait', 'Victory!', 'Money'],
          16: ['Map', 'Party', 'Battle', 'Shop', 'Craft'],
          17: ['Arrows pick a region. OK enters it, Back opens the party.',
               'Left and right change the general. Up and down pick a row.',
               'Move a unit, then attack, cast a skill, use an item or wait.',
               'Buy and sell in a shop town. Up and down set the count.',
               'Pick two materials. If they match, a new item is made.'],
          18: ['No records yet.'],
          19: ['Arrows: move', 'Left key: OK', 'Right key: back', 'Win battles,', 'buy gear and', 'craft items.']}
    for i in range(20):
        table('/bin/ms%d' % i, ms.get(i, ['-']))
    for i, rows in enumerate([[g[0] for g in GENERALS], [m[0] for m in MONSTERS], NAMES,
                              [s[0] for s in SKILLS] + GEAR_ROWS, [m[0] for m in MISSIONS], ['-'], ['-']]):
        table('/bin/n%d' % i, rows)
    table('/bin/i0', DESCS)
    table('/bin/i1', ['-'])


def main():
    os.makedirs(os.path.join(OUT, 'bin'), exist_ok=True)
    subprocess.check_call(['java', '-Djava.awt.headless=true', 'tools/FontGen.java',
                           os.path.join(OUT, 'bin/f.dat'), str(NARROW), GLYPHS])
    for d, count in SERIES.items():
        for i in range(count):
            IMAGES.setdefault('%s%d.png' % (d, i), UNKNOWN)
    for h in HEADS:
        IMAGES['/head/%d.png' % h] = (60, 80)
    for k, (i, v) in enumerate(sorted(IMAGES.items())):
        png(i, *v, colour=k, shape=SHAPES.get(i))
    sprite(306, 4, 4, 16, 24, -8, -22)    # world walker, animation = direction
    sprite(307, 8, 4, 16, 16, -8, -40)    # aura over a unit, animation = auraId
    sprite(302, 4, 4, 40, 20, -20, -10, 'diamond')  # tile highlights: 0 attack, 1 move, 2 item range
    for n in EFFECT_SPRITES:
        sprite(n, 1, 6, 24, 24, -12, -28)
    for n in UNIT_SPRITES + NPC_SPRITES:
        sprite(n, 18, 4, 24, 32, -12, -28)  # 0/1 idle, 2/3 walk, 4/5 drop, 6/7 attack, 8-15 skill, 16/17
    for n in REGION_SPRITES:
        sprite(n, 4, 1, 16, 16, -8, -8, 'diamond')  # animation = Actor.direction
    data()


if __name__ == '__main__':
    main()
