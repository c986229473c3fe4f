/*
 * Static byte helpers for serial framing. They convert hex strings to bytes and back, join
 * big-endian bytes into numbers, and copy a fastjson array into bytes. They also append an 8-bit
 * two's-complement checksum, a two-byte sum checksum with an 0xAA trailer, a CRC-16 (reflected
 * polynomial 0xA001, start 0xFFFF) or a CRC-8/MAXIM. All of them read bytes as unsigned through
 * byteToInt or an & 0xFF mask.
 */
package com.velrotor.usbserial.util;

import com.alibaba.fastjson.JSONArray;

public class ByteUtil {

    public static byte[] hexToByte(String string) {
        // 通信协议是两两一组，所以这里是2
        int n = string.length() / 2;
        byte[] result = new byte[n];
        for (int i = 0; i < n; i++) {
            // 0x就是16进制，这里将i位置的两个字符转化为一个结果
            // 例如：ABCDHJK，第一位就是0xAB（171那个值）
            result[i] = (byte) Integer.decode("0x" + string.substring(2 * i, 2 * i + 2)).intValue();
        }
        return result;
    }

    public static String byteArrayToString(byte[] data) {
        if (data == null) {
            return null;
        } else {
            return byteArrayToString(data, 0, data.length);
        }
    }

    public static String byteArrayToString(byte[] data, int start, int len) {
        if (data == null) {
            return null;
        } else {
            StringBuilder stringBuilder = new StringBuilder();

            // Both bounds stop the loop, so a start or len past the end gives a shorter string
            // instead of throwing, for example {0x0A, 0xFF} gives "0AFF".
            for (int i = start; i < data.length && i < start + len; ++i) {
                int v = byteToInt(data[i]);
                if (v < 16) {
                    stringBuilder.append("0");
                }

                stringBuilder.append(Integer.toString(v, 16));
            }

            return stringBuilder.toString().toUpperCase();
        }
    }

    public static String byteArrayToformatString(byte[] data) {
        return data == null ? null : byteArrayToformatString(data, 0, data.length);
    }

    public static String byteArrayToformatString(byte[] data, int start, int len) {
        if (data == null) {
            return null;
        } else {
            StringBuilder stringBuilder = new StringBuilder();

            for (int i = start; i < data.length && i < start + len; ++i) {
                int v = byteToInt(data[i]);

                // A space goes before every byte but the first, so {0x0A, 0xFF} gives "0A FF".
                if (i > start) {
                    stringBuilder.append(" ");
                }

                if (v < 16) {
                    stringBuilder.append("0");
                }

                stringBuilder.append(Integer.toString(v, 16));
            }
            return stringBuilder.toString().toUpperCase();
        }
    }


    public static int getValue(byte high, byte low) {
        // Big-endian join, for example (0x12, 0x34) gives 0x1234 = 4660.
        return (ByteUtil.byteToInt(high) << 8) + ByteUtil.byteToInt(low);
    }

    public static int getValue(byte high, byte mid, byte low) {


        return (ByteUtil.byteToInt(high) << 16) + (ByteUtil.byteToInt(mid) << 8) + ByteUtil.byteToInt(low);
    }


    public static long getValue(byte m4, byte m3, byte m2, byte m1) {
        // A long is used because a top byte of 0x80 or more shifted left 24 in an int would turn
        // negative, for example (0xFF, 0, 0, 0) gives 4278190080.
        return ((long) ByteUtil.byteToInt(m4) << 24) + ((long) ByteUtil.byteToInt(m3) << 16) + ((long) ByteUtil.byteToInt(m2) << 8) + ByteUtil.byteToInt(m1);
    }

    public static byte[] jsonArrayToBytes(JSONArray data) {
        return jsonArrayToBytes(data, null);
    }

    /**
     * If data is null the given array is returned unchanged; otherwise a new array is built and
     * the argument is ignored.
     */
    public static byte[] jsonArrayToBytes(JSONArray data, byte[] bytes) {
        if (data != null) {
            bytes = new byte[data.size()];

            for (int i = 0; i < data.size(); ++i) {
                bytes[i] = data.getByteValue(i);
            }
        }

        return bytes;
    }

    public static byte getCheckSum8Value(byte[] data) {
        return data == null ? 0 : getCheckSum8Value(data, 0, data.length);
    }

    /**
     * The byte sum wraps modulo 256 and is then negated, so the data plus the checksum add up to 0
     * modulo 256, for example {0x01, 0x02} gives 0xFD. Null or empty input gives 0.
     */
    public static byte getCheckSum8Value(byte[] data, int start, int len) {
        byte crc = 0;
        if (data != null && data.length > 0) {
            for (int i = start; i < data.length && i < start + len; i++) {
                crc += data[i];
            }

            crc = (byte) (~crc + 1);
        }
        return crc;
    }

    public static byte[] generateCheckSumData(byte[] data) {
        if (data != null && data.length > 0) {
            byte[] checkData = new byte[data.length + 3];
            int crc = 0;

            //加校验
            for (int i = 0; i < data.length; i++) {
                checkData[i] = data[i];
                // Bytes are added as unsigned 0 to 255 into an int, so the sum does not wrap at 8
                // bits.
                crc += (data[i] < 0 ? (data[i] + 256) : data[i]);
            }

            //补码
            crc = ~crc + 1;
            // Only the low 16 bits of the negated sum are stored, high byte first and then 0xAA,
            // for example {0x01, 0x02} gives {0x01, 0x02, 0xFF, 0xFD, 0xAA}.
            checkData[data.length] = (byte) (crc >> 8);
            checkData[data.length + 1] = (byte) (crc & 255);
            checkData[data.length + 2] = (byte) 0xAA;
            return checkData;
        }

        return null;
    }

    public static byte[] generateCRC16Data(byte[] data) {
        if (data == null || data.length <= 0) return null;
        byte HI, LO;
        byte[] rData = new byte[data.length + 2];

        int reg = 0xFFFF;
        for (int i = 0; i < data.length; i++) {
            // 低八位与16位数据XOR
            rData[i] = data[i];

            // Only the low byte of the register is XORed with the unsigned data byte, and the high
            // byte is kept.
            reg = (reg & 0xFF00) + ((reg & 0xFF) ^ (rData[i] & 0xFF));
            for (int j = 0; j < 8; j++) {
                // 取移出位
                int r = (reg & 0x1);
                // 右移一位
                reg = (reg >> 1);
                // 移位后是否需要异或运算
                if (r == 1) {
                    reg = reg ^ 0xA001;
                }
            }
        }
        // The CRC is appended high byte first, then low byte.
        HI = (byte) (reg >> 8);
        LO = (byte) (reg & 0xff);

        rData[rData.length - 2] = HI;
        rData[rData.length - 1] = LO;
        return rData;
    }

    //CRC-8/MAXIM
    public static byte[] generateCRC8Data(byte[] data) {
        if (data != null && data.length > 0) {

            byte[] rData = new byte[data.length + 1];

            byte CRC = 0;
            for (int i = 0; i < data.length; i++) {
                rData[i] = data[i];
                CRC ^= data[i];
                for (int j = 0; j < 8; j++) {
                    if ((CRC & 0x01) != 0) {
                        // The & 0xff keeps sign extension from shifting a 1 into bit 7, for
                        // example 0x80 shifts to 0x40 and not 0xC0.
                        CRC = (byte) (((CRC & 0xff) >>> 1) ^ 0x8c);
                    } else {
                        CRC = (byte) (((CRC & 0xff) >>> 1));
                    }
                }
            }

            rData[rData.length - 1] = CRC;
            return rData;
        } else {

            // Null or empty input is returned as is, with no CRC byte added.
            return data;
        }
    }

    public static int byteToInt(byte data) {
        //Java对Byte是有符号的，这里统一转换为无符号。大于等于128的会存在负数。
        int a = data;
        // For example (byte) 0xAB is -85, and adding 256 gives 171.
        if (a < 0) a += 256;
        return a;
    }


}
