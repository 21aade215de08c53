/*
 * Wraps a ByteBuffer so that moving the position out of bounds, or reading past the end, raises
 * the checked ExifBlockEndException. Each read checks the remaining bytes before reading, so a
 * failed read leaves the position where it was. Changes to byte order and position go straight to
 * the wrapped buffer, which the caller still shares.
 */
package MeltaNix.Imaging.Artifacts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ShittyByteBuffer {

    private final ByteBuffer __Proxy;

    ShittyByteBuffer(ByteBuffer proxy) {
        __Proxy = proxy;
    }

    final ByteOrder order() {
        return __Proxy.order();
    }

    final ShittyByteBuffer order(ByteOrder bo) {
        __Proxy.order(bo);
        return this;
    }

    final int position() {
        return __Proxy.position();
    }

    /**
     * Moving exactly to the limit is allowed; only positions beyond it, or before the start, throw.
     */
    final ShittyByteBuffer position(int newPosition) throws ExifBlockEndException {
        if (newPosition < 0 || newPosition > __Proxy.limit()) {
            throw new ExifBlockEndException();
        }

        __Proxy.position(newPosition);
        return this;
    }

    final int limit() {
        return __Proxy.limit();
    }

    ShittyByteBuffer get(byte[] dst) throws ExifBlockEndException {
        if (__Proxy.remaining() < dst.length) {
            throw new ExifBlockEndException();
        }

        __Proxy.get(dst);
        return this;
    }

    int getInt() throws ExifBlockEndException {
        // getInt needs 4 bytes; with position 10 and limit 13 only 3 remain, so it throws without
        // moving the position.
        if (__Proxy.remaining() < 4) {
            throw new ExifBlockEndException();
        }

        return __Proxy.getInt();
    }

    short getShort() throws ExifBlockEndException {
        if (__Proxy.remaining() < 2) {
            throw new ExifBlockEndException();
        }

        return __Proxy.getShort();
    }
}
