/*
 * Pins down ByteUtil's conversions between bytes, hex text, JSON arrays and unsigned numbers, and
 * the three check values it appends to data.
 */
package com.velrotor.usbserial.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.alibaba.fastjson.JSONArray;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class ByteUtilTest {
    private static final byte[] DIGITS = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void hexText() {
        byte[] bytes = {0x0A, (byte) 0xFF};
        assertArrayEquals(bytes, ByteUtil.hexToByte("0AFF"));
        // Lower case is accepted, and the odd trailing digit is dropped.
        assertArrayEquals(bytes, ByteUtil.hexToByte("0aff1"));
        assertThrows(NumberFormatException.class, () -> ByteUtil.hexToByte("0G"));
        assertEquals("0AFF", ByteUtil.byteArrayToString(bytes));
        // A range running past the end is cut at the array's end, so from index 1 only FF remains.
        assertEquals("FF", ByteUtil.byteArrayToString(bytes, 1, 5));
        assertEquals("0A FF", ByteUtil.byteArrayToformatString(bytes));
        assertNull(ByteUtil.byteArrayToString(null));
    }

    @Test
    public void numbers() {
        assertEquals(0x1234, ByteUtil.getValue((byte) 0x12, (byte) 0x34));
        assertEquals(0xFF0102, ByteUtil.getValue((byte) 0xFF, (byte) 1, (byte) 2));
        byte ff = (byte) 0xFF;
        // Four 0xFF bytes give 4294967295, so the value is read unsigned, high byte first.
        assertEquals(4294967295L, ByteUtil.getValue(ff, ff, ff, ff));
        assertEquals(255, ByteUtil.byteToInt(ff));
        assertArrayEquals(new byte[]{1, ff}, ByteUtil.jsonArrayToBytes(JSONArray.parseArray("[1,255]")));
        byte[] given = {9};
        // A null array returns the given default itself, not a copy.
        assertSame(given, ByteUtil.jsonArrayToBytes(null, given));
    }

    @Test
    public void checkValues() {
        // 1 + 2 = 3, and the check byte is its negation modulo 256, 0xFD.
        assertEquals((byte) 0xFD, ByteUtil.getCheckSum8Value(new byte[]{1, 2}));
        assertEquals(0, ByteUtil.getCheckSum8Value(null));
        assertEquals(0, ByteUtil.getCheckSum8Value(new byte[0]));
        // The output is the data, then FF, the checksum FD, then AA.
        assertArrayEquals(new byte[]{1, 2, (byte) 0xFF, (byte) 0xFD, (byte) 0xAA}, ByteUtil.generateCheckSumData(new byte[]{1, 2}));
        assertNull(ByteUtil.generateCheckSumData(new byte[0]));

        byte[] crc16 = ByteUtil.generateCRC16Data(DIGITS);
        assertEquals(DIGITS.length + 2, crc16.length);
        // The two CRC16 bytes follow the nine digits, at indexes 9 and 10.
        assertArrayEquals(new byte[]{0x4B, 0x37}, new byte[]{crc16[9], crc16[10]});
        assertNull(ByteUtil.generateCRC16Data(null));

        byte[] crc8 = ByteUtil.generateCRC8Data(DIGITS);
        assertEquals((byte) 0xA1, crc8[9]);
        byte[] empty = {};
        // An empty array comes back as the same object, with nothing appended.
        assertSame(empty, ByteUtil.generateCRC8Data(empty));
    }
}
