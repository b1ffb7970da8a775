package com.example.tabletp;

import java.util.zip.CRC32;

/**
 * The checksum that ends every frame sent to the controller.
 */
public class CRC {
    /**
     * Returns the CRC-32 of data[0] to data[len-1]. The screens send its low 32 bits, high byte
     * first.
     */
    public static long GetCRC(byte[] data, int len) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, len);
        // The value fills only the low 32 bits, so it is never negative.
        return crc.getValue();
    }
}
