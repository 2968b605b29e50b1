# Writes the plainest resources of 007_obvilio into src/main/resources/res (run: python3 data/gen.py).
# Packs: int count, int offsets from the end of the table, then the entries; numbers little-endian.
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')

def b(*v): return bytes(x & 0xff for x in v)
def s16(*v): return b''.join(struct.pack('<h', x) for x in v)
def s32(*v): return b''.join(struct.pack('<i', x) for x in v)
def st(text): return s16(len(text) * 2) + text.encode('utf-16-le')

def png(w, h, rgb, *more):
    # more colours split the width into equal stripes, one tile each.
    cols = (rgb,) + more
    row = b'\0' + b''.join(bytes(c) * (w // len(cols)) for c in cols)
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))

def pack(name, entries):
    # A last empty entry closes the table, since an entry's length is the next offset less its own.
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    data = s32(len(entries) + 1) + s32(*offsets) + s32(pos) + b''.join(entries)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def sprite(rects):
    # skipped byte, type, rectangle count, (x, y, w, h) each, one frame: no patch header.
    return b(0, 0) + s16(len(rects)) + b''.join(s16(x, y) + b(w, h) for x, y, w, h in rects) + b(1)

def anim(sprite_id, anims=16):
    # One frame of one part, drawn with its feet at the position; every sequence shows it.
    frames = s16(1) + s16(1, 0) + b(-8, -24)
    seqs = s16(anims) + (b(-6, -8, 6, 0) + s16(4) + b(0, 0, 0, 0)) * anims
    return b(0) + s16(sprite_id) + frames + seqs + s16(-8, -24, 8, 0)

def midi(note):
    ev = b(0, 0x90, note, 100, 0x60, 0x80, note, 0, 0, 0xff, 0x2f, 0)
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

def text_page(lines):
    body = '\r\n'.join(lines).encode('utf-16-le')
    # lines a page, x, y, line step; then the byte length of the text.
    return s16(0) + b(8, 10, 30, 20) + s16(len(body)) + body

os.makedirs(OUT, exist_ok=True)
pack('logo.bin', [png(120, 60, (40, 40, 120)), png(40, 20, (200, 200, 200)), png(120, 60, (120, 40, 40)),
                  png(120, 60, (40, 120, 40))])
pack('image.bin', [png(240, 320, (60, 80, 110)), png(200, 60, (200, 160, 60)), png(8, 16, (150, 110, 60))])
pack('string.bin', [text_page(['帮助', '2/8 上下，4/6 左右', '5 确定，左软键菜单', '右软键人物']),
                    text_page(['关于', '七侠镇的故事'])])
pack('sound.bin', [midi(60), midi(67)])
# UI sprites 610-619: 64 frames of 8x8 (bars, panel tile, digits, arrows, icons).
ui = sprite([(0, 0, 8, 8)] * 64)
pack('singlespt1.bin', [ui] * 10)
pack('singlepng1.bin', [png(8, 8, (230, 200, 120))] * 10)
# Figures 600-609: one 16x24 frame each; 600 hero, 601 people, 602 enemies, 603 effects.
pack('singlespt0.bin', [sprite([(0, 0, 16, 24)])] * 10)
pack('singlepng0.bin', [png(16, 24, c) for c in [(40, 80, 220), (40, 160, 60), (200, 40, 40), (240, 230, 60)] * 2
                        + [png(16, 24, (128, 128, 128))] * 2])
# Simple animations 0-49 (sprite 6xx of the same id): 20 hero, 21-23 people, 24-26 enemies, others effects.
def figure(i): return 0 if i in (20, 40) else 1 if i == 41 else 2 if i == 1 else 1 if 21 <= i <= 23 else 2 if 24 <= i <= 26 else 3
for f in range(5):
    pack('singleani%d.bin' % f, [anim(figure(f * 10 + e)) for e in range(10)])

def entry(name, desc, slot, price, value, offsets):
    return st(name) + st(desc) + b(slot) + s32(price) + b(value, 0) + b(*offsets)
def skill(name, desc, kind, price, hp, mp):
    return st(name) + st(desc) + b(kind) + s32(price, hp, mp) + b(0, 0, 0, 0, 0, 0, 0)
def technique(name, desc, target, cost, base, slope):
    return (st(name) + st(desc) + b(0, 0, 0, 0, 14, 0, 0, 0, target) + s32(cost) + b(0)
            + b(1) + s32(base, slope) + b(0) + s32(0, 0) + b(0, 0, 0, 0, 0, 0, 0))
def character(name, anim_id, growth, techniques):
    return st(name) + b(anim_id, growth) + b(*techniques)
def enemy(name, rank, anim_id, gold, drop, hp, attack, exp, drop_chance):
    return st(name) + b(rank, 0, anim_id, gold, drop, hp, attack, 0, exp, drop_chance, 0)
db = (b(2) + entry('木剑', '普通的剑', 0, 40, 1, (3, 0, 0, 0)) + entry('布衣', '普通的衣服', 1, 30, 1, (0, 0, 0, 3))
      + b(2) + skill('金创药', '恢复生命50', 2, 20, 50, 0) + skill('回气丹', '恢复内力20', 2, 30, 0, 20)
      + b(1) + b(8, 3, 2, 8, 1, 2, 2, 1)
      + b(1) + technique('剑气', '内力5，伤害敌人', 0, 5, -10, -2)
      + b(2) + character('白展堂', 40, 0, (0, -1, -1)) + character('郭芙蓉', 41, 0, (0, -1, -1))
      + b(2) + enemy('山贼', 3, 24, 15, 0, 2, 3, 30, 100) + enemy('恶霸', 2, 25, 25, -1, 3, 4, 50, 0)
      + b(5) + s32(20, 60, 120, 240, 480))
pack('db.bin', [db])

# Tile maps: 15 x 20 tiles of 16 px (one screen); tile 0 ground, 1 wall; collision runs of (value, length) a row.
def runs_row(pairs): return b(2, len(pairs)) + b''.join(b(v, n) for v, n in pairs)
def backtile(walls):
    tiles = bytes(1 if walls and (x in (0, 14) or y in (0, 19)) else 0 for y in range(20) for x in range(15))
    rows = b''.join((runs_row([(1, 15)]) if y in (0, 19) else runs_row([(1, 1), (0, 13), (1, 1)])) if walls else b(0)
                    for y in range(20))
    return b(0, 0) + s16(15, 20) + b(16, 16) + tiles + b(16, 16) + rows
pack('backtile0.bin', [backtile(True), backtile(False)])
pack('backtile5.bin', [backtile(False)])
pack('backpng0.bin', [png(32, 16, (90, 150, 70), (110, 100, 100))])
pack('backpng5.bin', [png(32, 16, (150, 120, 70), (110, 100, 100))])
pack('foretile0.bin', [b(0, 0) + s16(15, 20) + b(16, 16) + b(*[-1] * 300) + b(16, 16) + b(0) * 20])
pack('forepng0.bin', [png(16, 16, (0, 0, 0))])

# Scripts: opcode bytes of com.obvilio.script.ScriptCommand.
TEXT, SPEECH, CHOICE, IF_RESULT, JUMP, MONEY, ITEM, NOTE, IF_NOTE, SHOP, INN, BATTLE, SCENE, MINI, ENDING, JOIN, WALK_IN, GATHER, SEEK, TASK = range(1, 21)
def script(*ops): code = b''.join(ops); return s32(len(code)) + code
def rule(*scripts): return b(0) * 9 + b(0, 0, len(scripts)) + b''.join(scripts)
def rule_if(member, test, value, *scripts):
    # Target 1, so it wins over a plain rule while party id `member` passes test (0 >, 1 ==, 2 <) value.
    tests = b''.join(b(1, value) if (i, j) == (member, test) else b(0) for i in range(3) for j in range(3))
    return tests + b(0, 1, len(scripts)) + b''.join(scripts)
def obj(index, x, y, kind, talk, *scripts, later=b''):
    # status 1 (facing down), no flip; no conditions; duration 1 needs '5' while touching.
    rules = b(1 + (later != b'')) + rule(*scripts) + later if scripts else b(0)
    return s32(index) + s16(x, y, kind) + b(1, 0, 0, 0, 0) + b(0, 0, 0) + b(talk, 0) + rules
def zone(index, x, y, w, h, extra, *scripts, rules=None):
    rules = rules or (b(1) + rule(*scripts) if scripts else b(0))
    return s32(index) + s16(x, y, -1, 0, w, 0, h) + b(0, 1) + b(*extra) + rules
def scene(title, links, zones, objs):
    spawns = [o[0] for o in objs]
    return (s16(240, 320) + st(title) + b(2, 0, 0, 0, 0) + b(len(links)) + b''.join(b(a, n, 0) for a, n in links)
            + b(len(zones)) + s32(*[z[0] for z in zones]) + b(len(spawns)) + s32(*spawns) + b(0)
            + b(len(objs) + len(zones)) + b''.join(o[1] for o in objs) + b''.join(z[1] for z in zones))
def talk(who, text): return b(SPEECH) + s16(1000 + who) + st(text)

town = scene('七侠镇', [(40, 1), (21, 3), (22, 2), (23, 2), (41, 1), (1, 0)],
    [(100, zone(100, 16, 232, 208, 32, (0, 1, -1, 0, 1, 0))),
     (101, zone(101, 96, 16, 48, 8, (1, 0, 0, 0, 0, 0), script(b(SCENE) + s16(25, 7, 17)))),
     # West of 郭芙蓉, once she has joined: she walks to the hero, then the scripted battle.
     (103, zone(103, 100, 256, 40, 32, (1, 0, 0, 0, 0, 0),
                rules=b(1) + rule_if(1, 1, 1, script(b(GATHER, TASK, 1, 2), b(BATTLE, 0, 1, -1, 1, -1)))))],
    [(1, obj(1, 120, 200, 40, 0)),
     (2, obj(2, 120, 80, 21, 1, script(talk(21, '佟湘玉：欢迎来到同福客栈！'), b(TASK, 0, 1)))),
     (3, obj(3, 40, 80, 22, 1, script(b(SHOP, 0)))),
     (4, obj(4, 200, 80, 23, 1, script(b(SHOP, 1)))),
     (5, obj(5, 40, 150, 21, 1, script(talk(21, '掌柜：客官请歇息。'), b(INN)))),
     (6, obj(6, 200, 150, 22, 1, script(b(MINI) + st('打地鼠')))),
     (7, obj(7, 40, 280, 23, 1, script(talk(23, '老白：旅程到此为止。'), b(ENDING)))),
     # She joins once: party id 1 above 0 gives her other line.
     (8, obj(8, 200, 280, 21, 1, script(talk(21, '郭芙蓉：我来帮你！'), b(JOIN, 41, WALK_IN, TASK, 1, 1)),
             later=rule_if(1, 0, 0, script(talk(21, '郭芙蓉：走吧！')))))])
street = scene('街道', [(40, 1)],
    [(102, zone(102, 96, 296, 48, 8, (1, 0, 0, 0, 0, 0), script(b(SCENE) + s16(24, 7, 2))))],
    [(1, obj(1, 120, 160, 40, 0))])
pack('scene2.bin', [b''] * 4 + [town, street])
# Tasks: a skipped first char, then records ending in char 13, the text after the colon; party id 0 picks one.
pack('task.bin', [('\ufeff' + '1：和佟湘玉说话\r2：打败山贼\r').encode('utf-16-le')])
