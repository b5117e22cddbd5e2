"""Stand-in for api.qrserver.com (local replacement of the QR image service).

GET /v1/create-qr-code/?data=TEXT&size=WxH&margin=PX -> image/png of a real QR code (byte mode,
error-correction level L, mask 0, versions 1-40) encoding the UTF-8 bytes of TEXT, drawn with the
stdlib only (zlib for PNG). Empty data or data too long for a QR code -> HTTP 400.
"""
import struct
import zlib

# Error-correction codewords per block and number of blocks for level L, index = version.
ECC_L = [0, 7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28, 28, 28, 30, 30,
         26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30]
BLOCKS_L = [0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8, 8, 9, 9, 10, 12, 12, 12, 13, 14, 15,
            16, 17, 18, 19, 19, 20, 21, 22, 24, 25]


def raw_modules(ver):
    n = (16 * ver + 128) * ver + 64
    if ver >= 2:
        k = ver // 7 + 2
        n -= (25 * k - 10) * k - 55
        if ver >= 7:
            n -= 36
    return n


def data_codewords(ver):
    return raw_modules(ver) // 8 - ECC_L[ver] * BLOCKS_L[ver]


def gf_mul(x, y):
    z = 0
    for i in range(7, -1, -1):
        z = (z << 1) ^ ((z >> 7) * 0x11D)
        z ^= ((y >> i) & 1) * x
    return z


def rs_divisor(degree):
    res, root = [0] * (degree - 1) + [1], 1
    for _ in range(degree):
        for j in range(degree):
            res[j] = gf_mul(res[j], root)
            if j + 1 < degree:
                res[j] ^= res[j + 1]
        root = gf_mul(root, 2)
    return res


def rs_remainder(data, div):
    res = [0] * len(div)
    for b in data:
        f = b ^ res.pop(0)
        res.append(0)
        for i, c in enumerate(div):
            res[i] ^= gf_mul(c, f)
    return res


def codewords(payload):
    for ver in range(1, 41):
        cc = 8 if ver < 10 else 16
        cap = data_codewords(ver) * 8
        if 4 + cc + 8 * len(payload) <= cap:
            break
    else:
        raise ValueError("data too long")
    bits = [0, 1, 0, 0] + [(len(payload) >> i) & 1 for i in range(cc - 1, -1, -1)]
    for b in payload:
        bits += [(b >> i) & 1 for i in range(7, -1, -1)]
    bits += [0] * min(4, cap - len(bits))
    bits += [0] * (-len(bits) % 8)
    data = [int("".join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8)]
    pad = 0xEC
    while len(data) < cap // 8:
        data.append(pad)
        pad ^= 0xEC ^ 0x11
    nb, ecl, raw = BLOCKS_L[ver], ECC_L[ver], raw_modules(ver) // 8
    short, short_len = nb - raw % nb, raw // nb
    div, blocks, k = rs_divisor(ecl), [], 0
    for i in range(nb):
        dat = data[k:k + short_len - ecl + (0 if i < short else 1)]
        k += len(dat)
        ecc = rs_remainder(dat, div)
        if i < short:
            dat = dat + [0]
        blocks.append(dat + ecc)
    out = []
    for i in range(len(blocks[0])):
        for j, blk in enumerate(blocks):
            if i != short_len - ecl or j >= short:
                out.append(blk[i])
    return ver, out


def matrix(payload):
    ver, words = codewords(payload)
    size = ver * 4 + 17
    m = [[False] * size for _ in range(size)]
    fn = [[False] * size for _ in range(size)]

    def put(x, y, dark):
        m[y][x] = dark
        fn[y][x] = True

    for i in range(size):
        put(6, i, i % 2 == 0)
        put(i, 6, i % 2 == 0)
    for cx, cy in ((3, 3), (size - 4, 3), (3, size - 4)):
        for dy in range(-4, 5):
            for dx in range(-4, 5):
                if 0 <= cx + dx < size and 0 <= cy + dy < size:
                    put(cx + dx, cy + dy, max(abs(dx), abs(dy)) not in (2, 4))
    if ver > 1:
        n = ver // 7 + 2
        step = (ver * 8 + n * 3 + 5) // (n * 4 - 4) * 2
        pos = [6] + sorted(size - 7 - i * step for i in range(n - 1))
        for i, x in enumerate(pos):
            for j, y in enumerate(pos):
                if (i, j) not in ((0, 0), (0, n - 1), (n - 1, 0)):
                    for dy in range(-2, 3):
                        for dx in range(-2, 3):
                            put(x + dx, y + dy, max(abs(dx), abs(dy)) != 1)

    def format_bits(mask):
        d = (1 << 3) | mask  # level L = 01
        r = d
        for _ in range(10):
            r = (r << 1) ^ ((r >> 9) * 0x537)
        b = ((d << 10) | r) ^ 0x5412
        bit = lambda i: (b >> i) & 1 == 1
        for i in range(6):
            put(8, i, bit(i))
        put(8, 7, bit(6)); put(8, 8, bit(7)); put(7, 8, bit(8))
        for i in range(9, 15):
            put(14 - i, 8, bit(i))
        for i in range(8):
            put(size - 1 - i, 8, bit(i))
        for i in range(8, 15):
            put(8, size - 15 + i, bit(i))
        put(8, size - 8, True)

    format_bits(0)
    if ver >= 7:
        r = ver
        for _ in range(12):
            r = (r << 1) ^ ((r >> 11) * 0x1F25)
        b = (ver << 12) | r
        for i in range(18):
            a, c = size - 11 + i % 3, i // 3
            put(a, c, (b >> i) & 1 == 1)
            put(c, a, (b >> i) & 1 == 1)
    i, right = 0, size - 1
    while right >= 1:
        if right == 6:
            right = 5
        for vert in range(size):
            for j in range(2):
                x = right - j
                y = size - 1 - vert if ((right + 1) & 2) == 0 else vert
                if not fn[y][x] and i < len(words) * 8:
                    m[y][x] = (words[i >> 3] >> (7 - (i & 7))) & 1 == 1
                    i += 1
        right -= 2
    for y in range(size):
        for x in range(size):
            if not fn[y][x] and (x + y) % 2 == 0:
                m[y][x] = not m[y][x]
    return m


def png(m, size_px, margin):
    n = len(m)
    scale = max(1, (size_px - 2 * margin) // n)
    side = n * scale + 2 * margin
    rows = []
    blank = b"\x00" + b"\xff" * side
    for _ in range(margin):
        rows.append(blank)
    for r in m:
        line = b"\x00" + b"\xff" * margin + b"".join((b"\x00" if d else b"\xff") * scale for d in r) + b"\xff" * margin
        rows.extend([line] * scale)
    rows.extend([blank] * margin)

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", side, side, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


def handle(req):
    if req.path.rstrip("/") != "/v1/create-qr-code":
        return 404, "text/plain", "not found"
    data = req.arg("data") or ""
    try:
        size = int((req.arg("size") or "200x200").lower().split("x")[0])
        margin = int(req.arg("margin") or 1)
        if not data:
            raise ValueError("data is empty")
        if not (10 <= size <= 1000 and 0 <= margin <= 50):
            raise ValueError("size 10-1000, margin 0-50")
        return 200, "image/png", png(matrix(data.encode("utf-8")), size, margin)
    except ValueError as e:
        return 400, "text/plain", "bad request: %s" % e
