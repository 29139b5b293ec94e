#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: blank placeholder pictures and the data
files in their plainest form. Run from the project folder: python3 tools/mkres.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "resources")


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(width, height, grey=255):
    """A plain 8-bit greyscale PNG of one shade."""
    rows = b"".join(b"\0" + bytes([grey]) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def prefixed(payload):
    """A u16 length, then that many bytes: how loadResource reads a file and x.bin its blocks."""
    return struct.pack(">H", len(payload)) + payload


def string(text):
    """readString: a u8 char count, then UTF-16BE."""
    return bytes([len(text)]) + text.encode("utf-16-be")


def sheet(sizes, grey=160):
    """A .cng sprite sheet: one blank frame per (width, height), 1-bit indexed, one palette row."""
    columns = len(sizes)
    palette = chunk(b"PLTE", bytes([grey, grey, grey]))
    head = 4 + 12 * columns + 3 + len(palette)
    records, blocks = b"", b""
    for w, h in sizes:
        rows = b"".join(b"\0" + bytes((w + 7) // 8) for _ in range(h))
        block = chunk(b"IDAT", zlib.compress(rows))
        ihdr = b"IHDR" + struct.pack(">IIBBBBB", w, h, 1, 3, 0, 0, 0)
        records += struct.pack(">BBHHbbI", w, h, head + len(blocks), len(block), 0, 0, zlib.crc32(ihdr))
        blocks += block
    return bytes([0, 0, columns, 1]) + records + struct.pack(">HB", len(palette), 1) + palette + blocks


def chars(text):
    """help.bin and about.bin: a u16 char count, then UTF-16BE."""
    return struct.pack(">H", len(text)) + text.encode("utf-16-be")


def raw(text):
    """readChars: UTF-16BE with no count."""
    return text.encode("utf-16-be")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# Messages by index; answers after '|' are option dialogs.
MESSAGES = [
    "继续游戏", "人物状态", "随身物品", "武功秘籍", "保存进度", "回主菜单",  # 0-5 in-game menu
    "",  # 6 unused
    "选择主角",  # 7
    "此处已有存档,覆盖吗?|取消|覆盖",  # 8: answer 1 overwrites
    "提示:选一个材料齐全的菜谱来烹饪。",  # 9 tip 1, recipe list
    "提示:在物品上按5键可以使用或装备。",  # 10 tip 5, item grid
    "材料不足,不能烹饪。",  # 11
    "已有九十九个",  # 12 + item name
    "买",  # 13 + name + 14
    "?|一个|十个|一百个|不买",  # 14
    "银两不够。",  # 15
    "卖",  # 16 + name + 17
    "?|一个|十个|全部|不卖",  # 17
    "使用",  # 18
    "装备",  # 19
    "卸下",  # 20
    "提示:左右键选类别,下键进入物品格。",  # 21 tip 4, categories
    "教学:先看对手出牌。",  # 22-27 card tutorial
    "教学:选三张同样的牌。",
    "教学:按5键出牌。",
    "教学:点数大者胜。",
    "教学:秘籍有特别的效果。",
    "教学:对手体力为零即胜。",
    "再来",  # 28
    "提示:记住材料的次序。",  # 29
    "提示:照次序选出材料。",  # 30
    "对了!",  # 31
    "错了!",  # 32
    "偷窃失败!",  # 33
    "左上方右上方左下方右下方正中间",  # 34 go hints, 3 chars each
    "提示:按1至9键射击。",  # 35 tip 11
    "打猎结果",  # 36
    "",  # 37 unused
    "提示:把图块换回原处。",  # 38 tip 6, sliding puzzle
    "提示:走到旗子那里。",  # 39 tip 7, maze
    "走出迷宫!",  # 40
    "放弃迷宫吗?|放弃|继续",  # 41: answer 0 quits
    "走出迷宫了!",  # 42
    "休息一天,体力全满。",  # 43
    "练功有成。",  # 44
    "练功无成。",  # 45
    "下注多少?|一两|五两|十两|二十两|四十两",  # 46: answer 0 bets 10, answer k 50 << (k - 1)
    "",  # 47 unused
    "提示:押注后掷骰子。",  # 48 tip 9, dice
    "",  # 49 unused
    "银两不够。",  # 50
    "",  # 51 unused
    "再掷吗?|掷|不掷",  # 52
    "再掷吗?|掷|不掷",  # 53
    "", "", "",  # 54-56 unused
    "一二三四五六七八九十冬腊初十廿",  # 57 month, day and grade digits
    "子丑寅卯辰巳午未申酉戌亥",  # 58 two-hour names
    "提示:按2、5、8键击打。",  # 59 tip 12, rhythm
]

HELP = ("江湖公告\n"
        "方向键或2、4、6、8键移动光标,5键或中键确认,右软键返回。\n"
        "左软键打开游戏菜单:继续游戏、人物状态、随身物品、武功秘籍、保存进度、回主菜单。\n"
        "城中下方的选项一层一层地列出:先是可去的城市,"
        "再是城中的地点,然后是地点里的人物,最后是能与人物做的事。"
        "在自家可以休息、练功、烹饪和搬家。\n"
        "选项中的返回回到上一层。去别的城市要花时间和银两。\n"
        "体力为零时,只剩下最后一条路。")
ABOUT = ("游戏关于\n"
         "这是一个武侠人生游戏。你从一个无名小子开始,在江湖中过完一生:"
         "结交朋友,比试武艺,买卖货物,学做菜肴,打猎挖宝,"
         "直到年老体衰,金盆洗手。\n"
         "每一个选择都要花时间,日子一天一天地过去。"
         "年纪、日期和体力写在城中画面的上方。\n"
         "主角有四位,开始时只能选第一位;其余几位要在江湖中结识之后才能选。"
         "第一位主角要先回答七个问题,答案决定他的名字、本领和随身物品。\n"
         "藏经阁里收着你一生见过的人物、技能、武艺、物品、装备、秘籍和称号。\n"
         "图片和文字都只是占位的样子。")


CN = "零一二三四五六七八九十"


def cn(n):
    """1 to 39 in Chinese numerals."""
    return (CN[n // 10] if n >= 20 else "") + ("十" if n >= 10 else "") + (CN[n % 10] if n % 10 or n < 10 else "")


# Item categories (count, name): 0-2 are used up, 3-6 weapons, 7 an accessory, 8 the third slot.
CATEGORIES = [(5, "野味"), (10, "食材"), (2, "菜肴"), (1, "刀剑"), (1, "棍棒"), (1, "暗器"), (1, "拳套"),
              (1, "饰物"), (1, "杂物")]
# Items in category order: price (gold x10), name, effect, description.
ITEMS = [(100, "野兔", 10, "山里的野兔。"), (150, "山鸡", 10, "一只山鸡。"), (200, "麋鹿", 20, "肉多的麋鹿。"),
         (300, "野猪", 20, "凶猛的野猪。"), (400, "黑熊", 30, "难得的黑熊。")]
ITEMS += [(50 + 10 * i, name, 0, "做菜的材料。") for i, name in enumerate(
    ["白米", "面粉", "青菜", "豆腐", "鸡蛋", "猪肉", "鲜鱼", "香菇", "生姜", "黄酒"])]
ITEMS += [(300, "炒饭", 30, "香喷喷的炒饭。"), (600, "鱼汤", 50, "鲜美的鱼汤。")]
ITEMS += [(500, "铁剑", 10, "一把铁剑。"), (450, "木棍", 8, "一根木棍。"), (300, "飞刀", 6, "几把飞刀。"),
          (400, "铁拳", 7, "一副铁拳套。"), (800, "玉佩", 20, "护身的玉佩。"), (200, "草鞋", 5, "轻便的草鞋。")]
# Characters: 0-3 the protagonists, 4 a townsman, the last slot holds the average relation.
# (name, s1, p, q, stat9, stat10, cards, description)
# stat9 is the reputation stored 50 above the one shown, so 50 shows as 0.
CHARACTERS = [("阿大", 10, 0x00, 0x00, 50, 0x21, [0, 1], "第一位主角。"),
              ("阿二", 10, 0x11, 0x55, 50, 0x21, [2, 3], "第二位主角。"),
              ("阿三", 10, 0x22, 0xAA, 50, 0x21, [4, 5], "第三位主角。"),
              ("阿四", 10, 0x33, 0xFF, 50, 0x21, [6, 7], "第四位主角。"),
              ("王伯", 10, 0x15, 0x55, 50, 0, [8, 9, 10], "城里的老人。"),
              ("众人", 10, 0x00, 0x00, 50, 0, [], "江湖中人。")]
PROTAGONISTS = 4
CARDS = 30
EFFECT_CARDS = 22  # cards from here on are effect cards (flag 0x10)
TITLES = ["初出茅庐", "小有名气", "名动一方", "武林高手", "一代宗师", "侠之大者", "妙手空空", "美食大家",
          "赌坛圣手", "寻宝奇人", "围棋国手", "长命百岁"]
STATS = ["名号", "气力", "体力", "拳脚", "兵器", "暗器", "轻功", "内功", "医术", "声望", "天赋", "悟性", "家乡"]
SKILLS = [("妙手", "能偷东西。"), ("医术", "能治伤病。"), ("厨艺", "能做好菜。"), ("棋艺", "能下围棋。"),
          ("箭术", "能射猎物。"), ("音律", "能击鼓。"), ("寻宝", "能挖宝物。"), ("经商", "能做买卖。")]
# Actions by id: time in two-hour units, label.
ACTIONS = [(0, "返回"), (1, "交谈"), (0, "打听"), (2, "比武"), (1, "烹饪"), (1, "偷窃"), (1, "购物"), (2, "围棋"),
           (1, "无事"), (2, "打猎"), (2, "挖宝"), (2, "击鼓"), (2, "拼图"), (2, "迷宫"), (2, "射箭"), (0, "休息"),
           (0, "练功"), (0, "搬家"), (1, "卖物"), (2, "寻宝"), (1, "赌博"), (1, "掷骰"), (1, "赌钱"), (0, "远行"),
           (1, "无事"), (0, "归西"), (0, "闭关")]
ALWAYS_OPTIONS = [1, 2, 3, 21]
# Options of persons at a place. A won maze clears the first pair, which names no place.
PAIR_OPTIONS = [(15, 0), (1, 6), (1, 18), (1, 26), (2, 7), (2, 9), (2, 10), (3, 12), (3, 14), (3, 19)]
CITIES = ["长安", "洛阳", "开封", "扬州", "苏州", "杭州", "成都", "大理"]  # 0-7: homes, shops and travel
FAR_CITIES = ["广州", "福州", "泉州", "济南", "太原", "兰州", "西域"]  # 8-13 reached by nothing; 14 by 远行 from 3
JOURNEY = 60  # 远行 between cities 3 and 14, in two-hour units
PLACES = ["住所", "市集", "茶馆", "郊外", "山林", "河边", "寺庙", "镖局"]
TOWNSMAN = 4
QUESTIONS = ["你最爱做什么?|练拳|读书|游玩|睡觉", "你最怕什么?|打雷|黑夜|孤独|贫穷", "你想要什么?|力气|医书|兵器|饭菜",
             "你喜欢哪里?|山上|水边|城里|乡下", "你信命吗?|信|不信", "你走路快吗?|很快|很慢|还好|不知",
             "你将来要做什么?|大侠|名医|富商|闲人"]
ANSWER_NAMES = [([0] + [15] * 6, "张勇"), ([15] * 7, "李闲")]
QUEST_TEXTS = [["来,我教你玩牌。"],
               ["年轻人,初到城里,路上累了吧?这些银两和东西拿去用吧。"],
               ["一生走到了尽头。江湖上的恩怨,都随风而去了。多年以后,还有人说起你的故事。"],
               ["今天天气不错,城里也太平。"]]


def xbin():
    out = b"".join(bytes([n]) + raw(name) for n, name in CATEGORIES)
    out += b"".join(struct.pack(">H", price) + string(name) + bytes([effect]) + string(text)
                    for price, name, effect, text in ITEMS)
    out += bytes([len(CHARACTERS), len(CHARACTERS) - 1])
    for name, s1, p, q, stat9, stat10, cards, text in CHARACTERS:
        out += bytes([len(name) << 4 | len(cards)]) + raw(name) + bytes([s1, p, q, stat9, stat10] + cards) + string(text)
    out += bytes([CARDS])
    for i in range(CARDS):
        name = "秘籍" + cn(i + 1)
        flags = 0x10 if i >= EFFECT_CARDS else 1 << i % 4  # an effect card, or the suit it suits
        out += bytes([flags << 3 | i % 8, len(name) << 5]) + raw(name) + string("第%s本秘籍。" % cn(i + 1))
    out += b"".join(raw(name) + string(name + "的称号。") for name in TITLES)
    out += b"".join(raw(name) for name in STATS)
    out += bytes([0])  # no options that need a relation
    out += bytes([len(PAIR_OPTIONS)] + [b for pair in PAIR_OPTIONS for b in pair])
    out += bytes([len(ALWAYS_OPTIONS)] + ALWAYS_OPTIONS)
    out += bytes([2, 0, 0])  # two ending flags
    out += bytes([1, 1, TOWNSMAN])  # one pool of persons for scripts
    out += bytes([PROTAGONISTS] + [b for hero in range(PROTAGONISTS) for b in (hero, TOWNSMAN, 50)])
    out += b"".join(raw(name) + string(text) for name, text in SKILLS)
    loot = b"".join(bytes([2, 5 + i % 10, i % 5]) for i in range(2 * (len(CITIES) + len(FAR_CITIES))))
    out += prefixed(loot)
    out += prefixed(map_meta())
    out += bytes([len(ACTIONS)]) + b"".join(struct.pack(">b", time) + raw(label) for time, label in ACTIONS)
    recipes = bytes([1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0])
    out += prefixed(recipes)
    board = bytearray(31)
    board[5], board[6], board[7], board[30] = 0x18, 0x24, 0x30, 0x10  # stones, the answer, hint 1
    out += prefixed(bytes(board))
    # The last pair is never listed for travel: it is the journey of 远行.
    routes = b"".join(bytes([i << 4 | i + 1, 6]) for i in range(len(CITIES) - 1)) + bytes([3 << 4 | 14, JOURNEY])
    out += prefixed(routes)
    out += prefixed(bytes(range(len(CHARACTERS))))
    return out


def map_meta():
    """Start data of the protagonists: 13 stats and two cards each at 14 * hero, ages at 57, then
    the answer patterns that name protagonist 0. A hero's second card is the next hero's stat 0,
    which the game does not read, so the heroes are written last to first."""
    meta = bytearray(66)
    for hero in reversed(range(PROTAGONISTS)):
        stats = [hero, 20, 100, 30, 0, 0, 0, 0, 0, 50, 0x21, 0, 15]
        meta[14 * hero:14 * hero + 13] = bytes(stats)
        meta[14 * hero + 13] = 2 + 4 * hero  # a card of suit 2, the suit of an unarmed hero
        meta[14 * hero + 14] = EFFECT_CARDS + hero  # and an effect card
        meta[57 + hero] = 16 + hero
    meta[65] = len(ANSWER_NAMES)
    meta += bytes(b for pattern, name in ANSWER_NAMES for b in pattern)
    meta += b"".join(string(name) for pattern, name in ANSWER_NAMES)
    return bytes(meta)


def citybin():
    out = bytes([len(CITIES) + len(FAR_CITIES)])
    out += b"".join(raw(name) + bytes([i % 4, 0, 0, 80, 15 + i]) for i, name in enumerate(CITIES))
    out += b"".join(raw(name) + bytes([i % 4, 0, 0, 0, 0]) for i, name in enumerate(FAR_CITIES))
    out += bytes([len(PLACES)]) + b"".join(bytes([len(name) << 4 | i % 4]) + raw(name) for i, name in enumerate(PLACES))
    town = [1, 0, 2, 3, 7]  # place 0 (home) stands at route 1
    routes = [town] * len(CITIES) + [[]] * (len(FAR_CITIES) - 1) + [[3]]
    maze, journey = (256 - 14, 0), (256 - 24, 0)  # place actions 13 (迷宫) and 23 (远行)
    links = [{1: [(TOWNSMAN, 100)], 0: [], 2: [(TOWNSMAN, 100)], 3: [(TOWNSMAN, 100), maze], 7: [(TOWNSMAN, 100)]}
             for city in CITIES] + [{}] * (len(FAR_CITIES) - 1) + [{3: [journey]}]
    links[3][3] = links[3][3] + [journey]
    out += bytes(len(r) for r in routes) + bytes(p for r in routes for p in r)
    out += bytes(len(links[c][p]) for c, r in enumerate(routes) for p in r)
    out += bytes(b for c, r in enumerate(routes) for p in r for link in links[c][p] for b in link)
    return out


def questbin():
    """Entry 0, at the escort agency: the townsman teaches cards in a battle; its end ends the
    tutorial. Entry 1 runs at once: he gives gold and two items, the relation rises, the hero's
    health drops by 10 and time passes. Entry 2 is the death option's: the story that ends the
    life. Entry 3 is 交谈: the person talked to says a line. Entries 0 and 1 run by themselves,
    entries 2 and 3 on an action."""
    hare, sword = len(CHARACTERS) - 1 + 26, len(CHARACTERS) - 1 + 26 + 17  # flat ids of items 0 and 17
    entries = [(bytes([7]), bytes([0xF0, TOWNSMAN, 0, 0x40, TOWNSMAN, 0x20])),
               (b"", bytes([0xF0, TOWNSMAN, 0, 0xB0, 0, 3, 0xE8, 0xB1, TOWNSMAN, 10, 0x32, 256 - 10, 0x50, hare,
                            0x50, sword, 0xD0, 0, 6, 0x20])),
               (bytes([0x70, 25]), bytes([0x23, 0])),
               (bytes([0x70, 1]), bytes([0xF0, 0x80, 0, 0x20]))]
    out = bytes([len(entries), 2]) + bytes(len(t) for t in QUEST_TEXTS)
    for (cond, body), texts in zip(entries, QUEST_TEXTS):
        out += bytes([len(cond)]) + cond + bytes([len(body)]) + body
        out += b"".join(bytes([len(t)]) + raw(t) for t in texts)
    return prefixed(out)


def main():
    os.makedirs(OUT, exist_ok=True)
    write("m.png", png(64, 32))
    write("v.png", png(64, 32))
    write("cover.png", png(128, 160, 0))
    write("arrow.png", png(5, 7))
    write("bg.png", prefixed(png(128, 160)))
    write("ss.bin", prefixed(bytes([len(MESSAGES)]) + b"".join(string(m) for m in MESSAGES)))
    write("small.cng", prefixed(sheet([(8, 8)] * 38)))
    write("help.bin", prefixed(chars(HELP)))
    write("x.bin", prefixed(xbin()))
    write("city.bin", prefixed(citybin()))
    write("quest.bin", questbin())
    write("qa.bin", prefixed(bytes([len(QUESTIONS)]) + b"".join(string(q) for q in QUESTIONS)))
    write("tile.cng", prefixed(sheet([(120, 69)] * 4)))
    write("char.cng", prefixed(sheet([(24, 30)] * len(CHARACTERS))))
    write("fight.cng", prefixed(sheet([(10, 10)] * 16)))
    write("skill.cng", prefixed(sheet([(20, 20)] * 8)))
    write("spec.cng", prefixed(sheet([(20, 28)] * CARDS)))
    write("item.cng", prefixed(sheet([(20, 20)] * len(ITEMS))))
    write("about.bin", prefixed(chars(ABOUT)))


if __name__ == "__main__":
    main()
