/*
 * Byte-packing helpers shared by the BLE request and response classes. Integer writes and reads of
 * 8, 16, 24, 32 and 64 bits all go through the native packInt and readInt, with the bit width as
 * the first argument. The toBytesN helpers, concat and toHexString are plain Java. The response
 * classes call these at fixed offsets, for example readInt16 at offset 1 for the confirm type.
 */
package com.torsatec.penblesdk.utils;

public class TntBleCommUtils {

    static {
        System.loadLibrary("tnt_ble_utils");
    }
    public static TntBleCommUtils instance = null;
    public static TntBleCommUtils getInstance(){
        if(instance==null){
            synchronized (TntBleCommUtils.class){
                if(instance==null){
                    instance = new TntBleCommUtils();
                }
            }
        }
        return instance;
    }

    public native  short tntGetCrc(byte[] data, int dataOff, int dataSize);
    public native  int tntGetFileCrc(String file, int fileOff);
    public native int packInt(int dataBitLen, byte[] targetData, int targetOff, long value);
    public native long readInt(int dataBitLen, byte[] targetData, int targetOff);
    public native float readFloat(byte[] targetData, int targetOff);

    /**
     * Each writeIntN passes only the bit width; the native packInt decides the byte order and what
     * the returned int means.
     */
    public int writeInt16(byte[] pkg,int dataPos, long value){
        return packInt(16,pkg, dataPos, value);
    }
    public int writeInt24(byte[] pkg,int dataPos, long value){
        return packInt(24,pkg, dataPos, value);
    }

    public  int writeInt32(byte[] pkg,int dataPos, long value){
        return  packInt(32,pkg, dataPos, value);
    }
    public  int writeInt64(byte[] pkg,int dataPos, long value){
        return packInt(64,pkg, dataPos, value);
    }

    /**
     * The long from readInt is narrowed to int here and in readInt8, while the 24-, 32- and 64-bit
     * reads stay long.
     */
    public  int readInt16(byte[] pkg,int dataPos){
        return  (int)readInt(16,pkg, dataPos);
    }
    public  long readInt24(byte[] pkg,int dataPos){
        return readInt(24,pkg, dataPos);
    }
    public  long readInt32(byte[] pkg,int dataPos){
        return readInt(32,pkg, dataPos);
    }
    public  long readInt64(byte[] pkg,int dataPos){
        return readInt(64,pkg, dataPos);
    }

    /**
     * Keeps the low three bytes of toBytes4, lowest byte first: 0x01020304 gives {0x04, 0x03,
     * 0x02}, and the top byte is dropped.
     */
    public byte[] toBytes3(int i) {
        byte[]y = toBytes4(i);
        byte[] way =new byte[3];
        for (int k=0;k<3;k++){
            way[k] =y[k];
        }
        return way;
    }
    /**
     * Keeps only the lowest byte, so values above 255 wrap: 300 (0x12C) becomes 0x2C, that is 44.
     */
    public byte[] toBytes1(int i) {
        byte[]y = toBytes4(i);
        byte[] way =new byte[1];
        for (int k=0;k<1;k++){
            way[k] =y[k];
        }
        return way;
    }

    public int writeInt8(byte[] pkg, int dataPos, long value) {
        return packInt(8,pkg, dataPos, value);
    }
    
    public int readInt8(byte[] pkg, int dataPos) {
        return  (int)readInt(8,pkg, dataPos);
    }

    public byte[] toBytes2(int i) {
        byte[]y = toBytes4(i);
        byte[] way =new byte[2];
        for (int k=0;k<2;k++){
            way[k] = y[k];
        }
        return way;
    }
    
    /**
     * Little-endian: way[0] holds the lowest byte, so 0x12345678 yields {0x78, 0x56, 0x34, 0x12}.
     * Bits above 32 are ignored.
     */
    public byte[] toBytes4(long i) {
        byte[] way = new byte[4];
        way[3] =(byte) ((i >> 24) & 0xFF);
        way[2] =(byte) ((i >>16
        ) & 0xFF);
        way[1] =(byte) ((i >> 8) & 0xFF);
        way[0]=(byte) ((i) & 0xFF);
        return way;
    }

    /**
     * Works in two passes: the first sizes the result, the second copies each array in argument
     * order. No arguments yield an empty array, and a null element throws NullPointerException.
     */
    public byte[] concat(final byte[]... parameters){
        int length = 0;
        for(byte[] parameter: parameters){
            length += parameter.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for(byte[] parameter: parameters){
            System.arraycopy(parameter,0,result, pos, parameter.length);
            pos+=parameter.length;
        }
        return result;
    }
    public String toHexString(byte[] bytes){
        if(bytes==null){
            return null;
        }
        // Output is uppercase, two characters per byte, with no separators: {0x0A, 0xFF} gives
        // "0AFF", and an empty array gives an empty string.
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps a negative byte into 0..255, so (byte)-1 becomes FF instead
            // of producing a negative array index.
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


}
