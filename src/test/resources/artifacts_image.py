# Writes the artifact search's test image: python3 artifacts_image.py <image>
import struct, sys


def jpeg():
    """SOI, an APP1 EXIF block ('II') whose GPS IFD says 50 30' 36" N, 30 31' 12" E, EOI."""
    def entry(tag, kind, count, value):
        return struct.pack('<HHII', tag, kind, count, value)
    ifd0 = struct.pack('<H', 1) + entry(0x8825, 4, 1, 26) + struct.pack('<I', 0)  # GPS IFD at 8 + 18
    gps = (struct.pack('<H', 4) + entry(1, 2, 2, ord('N')) + entry(2, 5, 3, 80)
           + entry(3, 2, 2, ord('E')) + entry(4, 5, 3, 104) + struct.pack('<I', 0))
    degrees = struct.pack('<6I', 50, 1, 30, 1, 36, 1) + struct.pack('<6I', 30, 1, 31, 1, 12, 1)
    tiff = b'II*\0' + struct.pack('<I', 8) + ifd0 + gps + degrees
    app1 = b'Exif\0\0' + tiff
    return b'\xff\xd8\xff\xe1' + struct.pack('>H', len(app1) + 2) + app1 + b'\xff\xd9'


image = bytearray(20000 * 512)
for offset, data in ((5 * 512 + 100, b'alice@example.com'), (8000 * 512, b' secret '),
                     (4096 * 512 - 8, b'bob@example.org'), (9000 * 512, jpeg())):
    image[offset:offset + len(data)] = data
open(sys.argv[1], 'wb').write(image)
