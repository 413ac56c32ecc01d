/*
 * Returns two running sums mod 255 over the first length bytes, read unsigned; bytes 03 01 02 FF
 * FE 00 10 give {21, 50}.
 */
package eeg.history;

/**
 * 7字节数据包的两个校验值（Fletcher-16）
 */
public class PayloadDecoder {

    public static int[] checksum(byte[] buffer, int length) {
        int sum1 = 0;
        int sum2 = 0;
        for (int i = 0; i < length; i++) {
            sum1 = (sum1 + (buffer[i] & 0xff)) % 255;
            sum2 = (sum2 + sum1) % 255;
        }
        return new int[]{sum1, sum2};
    }
}
