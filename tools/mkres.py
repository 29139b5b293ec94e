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
    """loadResource reads a u16 length, then that many bytes."""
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


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# Messages by index; answers after '|' are option dialogs.
MESSAGES = [
    "继续游戏", "人物状态", "随身物品", "武功秘籍", "保存进度", "回主菜单",  # 0-5 in-game menu
    "",  # 6 unused
    "选择主角",  # 7
    "此处已有存档,覆盖吗?|取消|覆盖",  # 8: answer 1 overwrites
    "提示:左右键选择,5键确认。",  # 9 tip 1
    "提示:出牌时可选一张秘籍或三张牌。",  # 10 tip 5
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
    "提示:上键选牌,下键取消。",  # 21 tip 4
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
    "提示:选格子挖宝。",  # 38 tip 6
    "提示:拼回原图。",  # 39 tip 7
    "走出迷宫!",  # 40
    "放弃迷宫吗?|放弃|继续",  # 41: answer 0 quits
    "走出迷宫了!",  # 42
    "休息一天,体力全满。",  # 43
    "练功有成。",  # 44
    "练功无成。",  # 45
    "下注多少?|不赌|10|50|100|200",  # 46
    "",  # 47 unused
    "提示:按2、5、8键击打。",  # 48 tip 9
    "",  # 49 unused
    "银两不够。",  # 50
    "",  # 51 unused
    "再掷吗?|掷|不掷",  # 52
    "再掷吗?|掷|不掷",  # 53
    "", "", "",  # 54-56 unused
    "一二三四五六七八九十冬腊初十廿",  # 57 month, day and grade digits
    "子丑寅卯辰巳午未申酉戌亥",  # 58 two-hour names
    "提示:体力为零时要小心。",  # 59 tip 12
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
    write("about.bin", prefixed(chars(ABOUT)))


if __name__ == "__main__":
    main()
