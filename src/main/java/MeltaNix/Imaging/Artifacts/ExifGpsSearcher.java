/*
 * Scans each block for the Exif identifier. For each hit it treats the bytes six earlier as the
 * start of a JPEG and walks its APP1 TIFF header, IFD0 and GPS IFD. It then reports latitude and
 * longitude in decimal degrees, with the absolute byte offset of that start. Feed finds candidates
 * and calls TryParseGPS, which reads through a bounds-checked wrapper over the block buffer. Any
 * read past the block end throws ExifBlockEndException, which Feed treats as "no complete Exif
 * here". A found position goes through Matched into one reused serializer that is handed to the
 * artifacts deque.
 */
package MeltaNix.Imaging.Artifacts;

import Common.AtolaLogger;
import Common.Block;
import Common.Native;
import Common.Regex.HyperscanException;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ExifGpsSearcher implements IArtifactsSearcher
{
    private static final byte[] __SOI = new byte[] {(byte)0xFF, (byte)0xD8};
    private static final byte[] __APP1Marker = new byte[] {(byte)0xFF, (byte)0xE1};
    private static final byte[] __II42 = new byte[] {(byte)0x49, (byte)0x49, (byte)0x2A, (byte)0x00};
    private static final byte[] __MM42 = new byte[] {(byte)0x4D, (byte)0x4D, (byte)0x00, (byte)0x2A};
    private static final byte[] __ExifID = new byte[] {(byte)0x45, (byte)0x78, (byte)0x69, (byte)0x66,
                                                        (byte)0x00, (byte)0x00};

    /**
     * Direct buffer holding the identifier bytes, built once and passed as the needle on every
     * FindSubsequence call.
     */
    private static final ByteBuffer __ExifIDByteBuffer = ByteBuffer.allocateDirect(6).put(__ExifID);

    /**
     * An IFD entry is a 2-byte tag, a 2-byte type, a 4-byte count and a 4-byte value or offset, 12
     * bytes in all.
     */
    private static final int __IFDEntrySize = 12;

    private static final short __GPSIFDTag = (short)0x8825;
    private static final short __LatRefTag = (short)0x01;
    private static final short __LatTag = (short)0x02;
    private static final short __LonRefTag = (short)0x03;
    private static final short __LonTag = (short)0x04;

    /**
     * TIFF field type codes; an entry whose type or count differs from the one expected is treated
     * as not matching.
     */
    private static final short __LONG = (short)0x04;
    private static final short __ASCII = (short)0x02;
    private static final short __RATIONAL = (short)0x05;

    /**
     * The identifier follows the 2-byte SOI, the 2-byte APP1 marker and the 2-byte APP1 length, so
     * it sits 6 bytes after the start. The TIFF header follows it at 12 bytes, and every IFD
     * offset is counted from there.
     */
    private static final int __ExifIDOffsetFromStart = 6;

    /**
     * Makes every read and seek check the remaining bytes first and throw ExifBlockEndException
     * instead of the buffer's own exceptions. It keeps no state of its own, so position and
     * byte-order changes land on the wrapped block buffer.
     */
    private static class ShittyByteBuffer
    {
        private final ByteBuffer __Proxy;

        ShittyByteBuffer(ByteBuffer proxy)
        {
            __Proxy = proxy;
        }

        final ByteOrder order()
        {
            return __Proxy.order();
        }

        final ShittyByteBuffer order(ByteOrder byteOrder)
        {
            __Proxy.order(byteOrder);
            return this;
        }

        final int position()
        {
            return __Proxy.position();
        }

        final ShittyByteBuffer position(int newPosition)
            throws ExifBlockEndException
        {
            // A position equal to the limit is accepted, so a later read is what fails; one
            // before the start, from a negative offset in the data, throws too.
            if(newPosition < 0 || newPosition > __Proxy.limit())
                throw new ExifBlockEndException();

            __Proxy.position(newPosition);
            return this;
        }

        final int limit()
        {
            return __Proxy.limit();
        }

        ShittyByteBuffer get(byte[] dst)
                throws ExifBlockEndException
        {
            if(__Proxy.remaining() < dst.length)
                throw new ExifBlockEndException();

            __Proxy.get(dst);
            return this;
        }

        int getInt()
                throws ExifBlockEndException
        {
            if(__Proxy.remaining() < 4)
                throw new ExifBlockEndException();

            return __Proxy.getInt();
        }

        short getShort()
                throws ExifBlockEndException
        {
            if(__Proxy.remaining() < 2)
                throw new ExifBlockEndException();

            return __Proxy.getShort();
        }
    }

    /**
     * One 25-byte record: the artifact type as a byte, then the absolute start offset, latitude
     * and longitude; MatchSize must agree with what Serialize writes.
     */
    private static class ExifSerializer
            extends ArtifactsDeque.AbstractMatchSerializer
    {
        double Latitude;
        double Longitude;
        long FromByte;

        @Override
        void Serialize(ByteBuffer dest)
        {
            dest.put((byte)ArtifactType.Exif.ordinal());
            dest.putLong(FromByte);
            dest.putDouble(Latitude);
            dest.putDouble(Longitude);
        }

        @Override
        int MatchSize()
        {
            return Byte.BYTES + Long.BYTES + Double.BYTES * 2;
        }
    }

    /**
     * One instance is reused for every match, so its fields hold only the values of the latest
     * call to Matched.
     */
    private final ExifSerializer __Serializer = new ExifSerializer();

    /**
     * Reads an EXIF rational as two unsigned 32-bit ints in the current byte order; a zero part
     * yields 0 instead of infinity or NaN, so 1234/100 gives 12.34 and 5/0 gives 0.
     */
    private static double GetRational(ShittyByteBuffer reader)
        throws ExifBlockEndException
    {
        long numerator = reader.getInt() & 0xFFFFFFFFL;
        long denominator = reader.getInt() & 0xFFFFFFFFL;

        if(0 == numerator || 0 == denominator)
            return 0;

        return (double)numerator / denominator;
    }

    /**
     * Callers pass offsets inside the 16-byte header buffer, so the loop stays in bounds.
     */
    private static boolean Compare(byte[] source, int srcOffset, byte[] target)
    {
        for(int i = 0; i < target.length; ++i)
            if(source[srcOffset + i] != target[i])
                return false;

        return true;
    }

    /**
     * Example: 50 degrees, 27 minutes, 36 seconds gives 50 + 0.45 + 0.01 = 50.46, and with sign
     * false (south or west) -50.46.
     */
    private static double DMStoDD(double degrees, double minutes, double seconds, boolean sign)
    {
        return ((sign) ? 1 : -1) * (degrees + minutes / 60 + seconds / 3600);
    }

    /**
     *
     * @param reader Data reader positioned right after the IFD entry tag.
     *               When method returns a value, reader is positioned on next entry tag.
     * @param expectedType IFD entry type.
     * @param expectedCount IFD entry count of type elements.
     */
    private static Integer GetIFDValue(ShittyByteBuffer reader, short expectedType, int expectedCount)
        throws ExifBlockEndException
    {
        // Reading stops at the first mismatch, leaving the reader mid-entry; every caller abandons
        // the file when null comes back.
        if(expectedType != reader.getShort())
            return null;

        if(expectedCount != reader.getInt())
            return null;

        return reader.getInt();
    }

    /**
     * The first byte of an inline value field that was read as an int in the reader's order.
     */
    private static char FirstByte(ShittyByteBuffer reader, int value)
    {
        // Example: inline bytes b, 0, 0, 0 read as b << 24 in big-endian order and as b in
        // little-endian order, so the shift or the mask alone recovers b.
        return (char)((ByteOrder.BIG_ENDIAN == reader.order() ? value >>> 24 : value) & 0xFF);
    }

    /**
     *
     * @param reader Data reader positioned right after the IFD entry tag.
     *               When method returns, reader is positioned on next entry tag.
     */
    private static void MoveToNextTag(ShittyByteBuffer reader)
            throws ExifBlockEndException
    {
        // The 2 tag bytes are already consumed, so the remaining 10 of the 12-byte entry are
        // skipped.
        reader.position(reader.position() + __IFDEntrySize - 2);
    }

    private void TryParseGPS(ShittyByteBuffer data, long exifFileStartByte,
                             ArtifactsDeque artifacts)
            throws ExifBlockEndException
    {
        // Offsets are taken from this candidate's start, and the order is restored in finally
        // because Feed keeps using the same buffer.
        final int initialPos = data.position();
        final ByteOrder initialOrder = data.order();

        try
        {
            // 16 bytes: SOI 2, APP1 marker 2, APP1 length 2 (read but not checked), identifier 6,
            // and the byte-order mark with 42, 4.
            byte[] buffer = new byte[__SOI.length +
                                     __APP1Marker.length +
                                     2 + /* APP1 size */
                                     __ExifID.length +
                                     __II42.length /* II42/MM42 */];
            data.get(buffer);

            //Check SOI
            if(!Compare(buffer, 0, __SOI))
                return;

            //Check APP1Marker
            if(!Compare(buffer, __SOI.length, __APP1Marker))
                return;

            //Check Exif ID
            if(!Compare(buffer, __SOI.length + __APP1Marker.length + 2,
                        __ExifID))
                return;

            // The byte-order mark decides how every later multi-byte value is read; anything other
            // than the two TIFF variants ends the attempt.
            if(Compare(buffer, __SOI.length + __APP1Marker.length + 2 + __ExifID.length,
                        __II42))
                    data.order(ByteOrder.LITTLE_ENDIAN);
            else if(Compare(buffer, __SOI.length + __APP1Marker.length + 2 + __ExifID.length,
                        __MM42))
                    data.order(ByteOrder.BIG_ENDIAN);
            else return;

            int baseOffset = __ExifIDOffsetFromStart + __ExifID.length;

            // The IFD0 offset directly follows the byte-order mark and counts from the TIFF
            // header; offset 8 with the candidate at 0 puts IFD0 at byte 20.
            int ifd0Offset = data.getInt();
            if(initialPos + ifd0Offset + baseOffset >= data.limit())
                return;

            //Search for GPS IFD offset
            data.position(initialPos + ifd0Offset + baseOffset);
            Integer gpsIFDPointer = null;

            // The count is read as a signed short, so counts of 0x8000 or more come out negative
            // and the loop does not run.
            int numberOfEntries = data.getShort();
            for(int i = 0; i < numberOfEntries; ++i)
            {
                // Only the first GPS-pointer entry is used; if its type is not LONG with count 1
                // the file is abandoned rather than searched further.
                if(__GPSIFDTag != data.getShort())
                {
                    MoveToNextTag(data);
                    continue;
                }

                gpsIFDPointer = GetIFDValue(data, __LONG, 1);
                if(null == gpsIFDPointer)
                    return;

                break;
            }

            if (null == gpsIFDPointer)
                return;

            //Get GPS IFD
            data.position(initialPos + baseOffset + gpsIFDPointer);
            numberOfEntries = data.getShort();

            // 'a' and -1 mark values not yet seen; all four must turn up, in any order, before
            // coordinates are read.
            char latitudeRef = 'a';
            char longitudeRef = 'a';

            int latitudePointer = -1;
            int longitudePointer = -1;

            // Entries other than the four GPS tags are skipped, and a later entry with the same
            // tag overwrites an earlier one.
            for(int entryIndex = 0; entryIndex < numberOfEntries; ++entryIndex)
            {
                //Save pointers and validate tags
                short tag = data.getShort();
                if (__LatRefTag == tag)
                {
                    // ASCII with count 2 fits in the 4-byte value field inline; its first byte is
                    // the letter.
                    Integer value = GetIFDValue(data, __ASCII, 2);
                    if(null == value)
                        return;

                    latitudeRef = FirstByte(data, value);
                    if('N' != latitudeRef && 'S' != latitudeRef)
                        return;
                }
                else if(__LonRefTag == tag)
                {
                    Integer value = GetIFDValue(data, __ASCII, 2);
                    if(null == value)
                        return;

                    longitudeRef = FirstByte(data, value);
                    if('E' != longitudeRef && 'W' != longitudeRef)
                        return;
                }
                else if(__LatTag == tag)
                {
                    // Three rationals (degrees, minutes, seconds) take 24 bytes, too many for the
                    // value field, so it holds an offset from the TIFF header.
                    Integer value = GetIFDValue(data, __RATIONAL, 3);
                    if(null == value)
                        return;

                    latitudePointer = value;
                }
                else if(__LonTag == tag)
                {
                    Integer value = GetIFDValue(data, __RATIONAL, 3);
                    if(null == value)
                        return;

                    longitudePointer = value;
                }
                else
                {
                    MoveToNextTag(data);
                }
            }

            if('a' == latitudeRef || 'a' == longitudeRef || -1 == latitudePointer ||
                -1 == longitudePointer)
            {
                return;
            }

            double degr;
            double min;
            double sec;

            double latitude;
            double longitude;

            //Get Latitude
            data.position(initialPos + baseOffset + latitudePointer);
            degr = GetRational(data);
            min = GetRational(data);
            sec = GetRational(data);
            latitude = DMStoDD(degr, min, sec, 'N' ==latitudeRef);

            //Get Longitude
            data.position(initialPos + baseOffset + longitudePointer);
            degr = GetRational(data);
            min = GetRational(data);
            sec = GetRational(data);
            longitude = DMStoDD(degr, min, sec, 'E' == longitudeRef);

            // Results outside the coordinate range, from odd rationals or large minutes and
            // seconds, are not reported.
            if(latitude > 90 || latitude < -90 ||
               longitude > 180 || longitude < - 180)
            {
                return;
            }

            Matched(artifacts, exifFileStartByte, latitude, longitude);
        }
        finally
        {
            // The wrapper changed the block buffer itself, so its order is put back; the position
            // is left where parsing stopped.
            data.order(initialOrder);
        }
    }

    private void Matched(ArtifactsDeque artifacts, long fromByte,
                         double latitude, double longitude)
    {
        __Serializer.FromByte = fromByte;
        __Serializer.Latitude = latitude;
        __Serializer.Longitude = longitude;

        artifacts.AddOne(__Serializer);
    }

    @Override
    public void Feed(ByteBuffer data, Block dataRange, boolean isLastBlock,
                     ArtifactsDeque artifacts)
            throws HyperscanException
    {
        Preconditions.checkNotNull(data);
        Preconditions.checkNotNull(dataRange);
        Preconditions.checkNotNull(artifacts);

        // Blocks are whole 512-byte sectors, so a block offset becomes absolute as LBA * 512 +
        // offset.
        Preconditions.checkArgument(data.remaining() == dataRange.Count() * 512L);

        // A hit at offsets 0 to 5 cannot have its SOI in this block, so the search starts after
        // them.
        int exifOffset = Native.FindSubsequence(data, __ExifIDOffsetFromStart, __ExifIDByteBuffer);
        try
        {
            // Only positive results count as hits. The next search starts one byte after each hit,
            // so overlapping candidates are still tried.
            while (exifOffset > 0)
            {

                data.position(exifOffset - __ExifIDOffsetFromStart);
                ShittyByteBuffer sbb = new ShittyByteBuffer(data);
                try
                {
                    // Example: LBA 100 with a hit at 70 puts the start at 64 and reports byte
                    // 51264.
                    TryParseGPS(sbb,
                            dataRange.LBA() * 512L + exifOffset - __ExifIDOffsetFromStart,
                            artifacts);
                }
                catch (ExifBlockEndException e)
                {
                    /*
                    NO_OP:
                    Not found complete EXIF data or ended block.
                     */
                }

                exifOffset = Native.FindSubsequence(data, exifOffset + 1, __ExifIDByteBuffer);
            }
        } catch (Throwable e)
        {
            // Any other failure ends the scan of this block after logging the block and the last
            // hit offset, so later candidates in it are skipped.
            AtolaLogger.WriteError("EXIF GPS ERROR: " + dataRange.toString()
                    + " - offset: " + exifOffset);
            AtolaLogger.WriteError(e);
        }
    }
}
