"""Writes the game's binary resources into src/main/resources (run from the project root:
python3 tools/gen_resources.py). All art is placeholder: flat fills, one shade per region the code
draws. The font is rendered from a system font by tools/FontGen.java. Inventory: see the lists below."""
import os, struct, subprocess, zlib

OUT = 'src/main/resources'

# Glyph codes: code n is character n. Codes below 20 are drawn 6 px wide by every BitmapFont draw,
# codes below 46 by all but drawWordsJustified (which gives them 12 px); the rest are 12 px wide.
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


def png(path, w, h, cw=None, ch=None, colour=0):
    """A w x h RGB PNG cut into cw x ch cells (reading order), each a flat fill of its own shade."""
    cw, ch = cw or w, ch or h
    rows = []
    for y in range(h):
        row = bytearray(b'\0')
        for x in range(w):
            c = COLOURS[(colour + (y // ch) * (w // cw) + x // cw) % len(COLOURS)]
            row += bytes((c >> 16, c >> 8 & 255, c & 255))
        rows.append(bytes(row))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))


UNKNOWN = (64, 64)  # images no caller sizes yet (see /work/notes/images.md)
# path: (width, height[, cell width, cell height]) -- cells are the regions the code picks by state
IMAGES = {
    '/logo/logo.png': (120, 60),
    '/loading/0.png': (130, 65),
    '/startUI/4.png': (65, 36, 65, 18),   # title menu row, selected row at srcY 18
    '/startUI/5.png': (48, 72, 48, 12),   # six title menu labels, 12 px strips
    '/normalUI/0.png': (24, 24),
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
    '/worldUI/0.png': (240, 320),
    '/attack/0.png': (24, 12),            # miss
    '/attack/1.png': (24, 12),            # critical
    '/attack/2.png': (70, 9, 7, 9),       # damage digits
    '/attack/3.png': (70, 9, 7, 9),
    '/attack/4.png': (70, 9, 7, 9),
    '/attack/5.png': (22, 11),
}
for i in range(4):
    IMAGES['/startUI/%d.png' % i] = (120, 160)  # title background quadrants
SERIES = {'/startUI/': 6, '/normalUI/': 30, '/worldUI/': 2, '/fightImage/': 15}
HEADS = [0]  # /head/N.png portraits, ids from the monster data


# --- sprites (SpriteSheet.load) ---
def sprite(n, anims, steps, w, h, ax, ay):
    """/sprite/N.png and N.sprite: animation a, step s is region a*steps+s (w x h cell at column s,
    row a), drawn with its corner at (ax, ay) from the sprite's origin."""
    png('/sprite/%d.png' % n, w * steps, h * anims, w, h, n)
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


UNIT_SPRITES = []  # unit sprite ids from general.bin / monster.bin (part two)
EFFECT_SPRITES = [300, 301, 201, 211, 308, 309, 310]  # plus skill effect sprites from skill.bin
NPC_SPRITES = []  # npc.bin sprite ids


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
        png(i, *v, colour=k)
    sprite(306, 4, 4, 16, 24, -8, -22)    # world walker, animation = direction
    sprite(307, 8, 4, 16, 16, -8, -40)    # aura over a unit, animation = auraId
    sprite(302, 4, 4, 40, 20, -20, -10)   # tile highlights (Scroller number = animation)
    for n in EFFECT_SPRITES:
        sprite(n, 1, 6, 24, 24, -12, -28)
    for n in UNIT_SPRITES + NPC_SPRITES:
        sprite(n, 18, 4, 24, 32, -12, -28)  # 0/1 idle, 2/3 walk, 4/5 drop, 6/7 attack, 8-15 skill, 16/17


if __name__ == '__main__':
    main()
