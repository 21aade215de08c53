# Writes the artifact search's test image: python3 artifacts_image.py <image>
import struct, sys


def jpeg(order, lat, lon):
    """SOI, an APP1 EXIF block in byte order '<' ('II') or '>' ('MM') whose GPS IFD gives lat N and
    lon E (degrees, minutes, seconds), EOI."""
    def entry(tag, kind, count, value):
        return struct.pack(order + 'HHI', tag, kind, count) + value
    def long(value):
        return struct.pack(order + 'I', value)
    ifd0 = struct.pack(order + 'H', 1) + entry(0x8825, 4, 1, long(26)) + long(0)  # GPS IFD at 8 + 18
    gps = (struct.pack(order + 'H', 4) + entry(1, 2, 2, b'N\0\0\0') + entry(2, 5, 3, long(80))
           + entry(3, 2, 2, b'E\0\0\0') + entry(4, 5, 3, long(104)) + long(0))
    degrees = b''.join(struct.pack(order + '2I', value, 1) for value in lat + lon)
    tiff = (b'II*\0' if order == '<' else b'MM\0*') + long(8) + ifd0 + gps + degrees
    app1 = b'Exif\0\0' + tiff
    return b'\xff\xd8\xff\xe1' + struct.pack('>H', len(app1) + 2) + app1 + b'\xff\xd9'


# Corrupt data before the first image of its block: an EXIF header whose IFD offset reads as negative.
corrupt = jpeg('<', (0, 0, 0), (0, 0, 0))[:16] + struct.pack('<I', 1 << 31)
image = bytearray(20000 * 512)
for offset, data in ((5 * 512 + 100, b'alice@example.com'), (8000 * 512, b' secret '), (8500 * 512, corrupt),
                     (4096 * 512 - 8, b'bob@example.org'), (9000 * 512, jpeg('<', (50, 30, 36), (30, 31, 12))),
                     (10000 * 512, jpeg('>', (35, 40, 30), (139, 41, 30)))):
    image[offset:offset + len(data)] = data
open(sys.argv[1], 'wb').write(image)
