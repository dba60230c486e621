// Stand-in for the device library's binary writer: little-endian unsigned 16-bit values.
package com.lelibrary.androidlelibrary.reader;

import java.io.ByteArrayOutputStream;

public class BinaryReader {

    public static void writeUInt16(ByteArrayOutputStream stream, int value) {
        stream.write(value & 0xFF);
        stream.write((value >> 8) & 0xFF);
    }
}
