/*
 * Turns a byte stream into brain-wave, raw-sample and gravity readings and passes them to the
 * listener. feed() is called once per received byte and runs a state machine: two 0xAA sync bytes,
 * a length byte, the payload into the shared buffer, then one or two check bytes, and for 32-byte
 * packets up to four trailing bytes. When a packet passes, processPayload() reads the same buffer
 * and the payloadLength and payloadPos fields, and decodes by payload length. For 32-byte and
 * longer packets it also records attention and meditation in a SignalHistory. After ten
 * zero-signal packets in a row in which the two values did not both change, it asks the connection
 * listener to disconnect.
 */
package eeg.parser;

import app.bluetooth.sdk.core.log.BtLog;
import app.sdk.core.listener.ConnectionListener;
import eeg.history.PayloadDecoder;
import eeg.history.SignalHistory;
import com.elririo.bluetoothconnect.bean.BrainWave;
import com.elririo.bluetoothconnect.bean.Gravity;
import com.elririo.bluetoothconnect.classic.listener.EEGPowerDataListener;

/**
 * 脑电波协议数据包处理器
 */
public class BrainWavePacketParser implements PacketMarker {
    /**
     * Check byte read from the stream for 4- and 32-byte packets, compared with the inverted low
     * byte of payloadSum.
     */
    public int receivedChecksum; // 校验和

    /** 待处理的数据包负载 */
    public byte buffer[] = new byte[1024];

    /** 状态机当前值 */
    public int state;

    /** 数据包的长度 */
    public int payloadLength;

    /** 当前字节在数据包中的索引值 */
    public int payloadPos;
    /** 7字节数据包的第一个校验字节 */
    public int extraByte;
    /** 计算出来的校验和 */
    public int payloadSum;

    public EEGPowerDataListener listener;//解析结果回调
    public ConnectionListener connectionListener;//连接监听
    /** 记录最近的专注度和冥想度，用于判断假连接 */
    public SignalHistory history = new SignalHistory();

    /**
     * Passed as the first argument to every listener callback and as the address given to
     * disconnectByAddress.
     */
    public String deviceName;

    public BrainWavePacketParser(EEGPowerDataListener listener, ConnectionListener connectionListener, String deviceName) {
        // In state 1, incoming bytes are discarded until an 0xAA arrives.
        state = 1;//将状态机重置为第一阶段
        this.listener = listener;
        this.connectionListener = connectionListener;
        this.deviceName = deviceName;
    }

    /**
     * 状态机，一个一个字节过滤判断，直到完成整个数据包
     * @param input 当前字节的值
     * @return 状态码，返回0表示无事发生，1表示完成一个数据包，-2表示校验和错误的数据包
     */
    public synchronized int feed(byte input) {
        // Masking turns the signed Java byte into 0-255 so the 0xAA tests match; unmasked, 0xAA
        // would read as -86.
        int rcv = input & 0xff;
        int result = 0;
        switch (state) {
        case 1: // 同步第一个包头字节（0xAA）
            if (rcv == 0xAA)
                state++;
            break;

        case 2: // 同步第二个包头字节（0xAA）
            if (rcv == 0xAA)
                state++;
            else
                state = 1;
            break;

        case 3: // 同步负载长度字节 (Payload Length)
            // Any length 0-255 is taken here; lengths other than 4, 7 and 32 are dropped in state
            // 5, after their payload bytes have been consumed.
            payloadLength = rcv;
            // Clearing position and sum keeps the previous packet's values out of this one.
            payloadPos = 0;
            payloadSum = 0;
            state++;
            break;

        case 4: // 扫描已收到的数据
            this.buffer[payloadPos++] = (byte) rcv;
            // Only the low 8 bits of this running int sum take part in the checksum test.
            payloadSum += rcv;
            if (payloadPos >= payloadLength)
                state++;
            break;

        case 5: // 同步校验和字节
            if (payloadLength == 7) { // 7字节数据包，需要进入case6多接收一个校验字节
                extraByte = rcv;
                state++;
            } else {
                if (payloadLength != 32 && payloadLength != 4) // 简单数据包的负载长度只能为32或4
                    state = 1;
                else {
                    receivedChecksum = rcv;
                    // Example: payload bytes 0x10 and 0x20 sum to 0x30, so the expected check byte
                    // is ~0x30 & 0xff = 0xCF.
                    if (receivedChecksum != (~payloadSum & 0xff)) {// 计算校验值是否对得上，对不上
                        state = 1;
                        // -2 tells the caller a packet was rejected; its bytes are dropped and the
                        // search restarts at the first sync byte.
                        result = -2;
                    }else{
                        if (payloadLength == 4) {
                            state = 1;//4字节数据包已完整
                            processPayload();
                            result = 1;
                        } else
                            state = 7;//32字节数据包后面可能附带尾部字节
                    }

                }
            }
            break;

        case 6://7字节数据包的第二个校验字节
            // State is reset before the check, so both outcomes leave the parser looking for the
            // next header.
            state = 1;
            // 计算负载的两个校验值
            int sums[] = PayloadDecoder.checksum(this.buffer, payloadLength);
            // PayloadDecoder.checksum gives two expected values for the payload, which must equal
            // the two received check bytes in order.
            if (sums[0] == extraByte && sums[1] == rcv) {
                processPayload();
                result = 1;
            }else{
                result = -2;
            }

            break;

        case 7://32字节数据包后若紧跟0x06则继续附带尾部字节，最多到36字节
            // On the first trailing byte payloadPos is exactly 32; anything other than 0x06 ends
            // the packet and is not stored.
            if (payloadPos == 32 && rcv != 6) {
                processPayload();
                state = rcv == 0xAA ? 2 : 1;//结束本包的字节可能是下一个包的首字节
                result = 1;
            }
            else if (payloadPos < 36) {
                // Trailing bytes, the 0x06 marker included, extend payloadLength so processPayload
                // decodes them too; no checksum covers them.
                payloadLength++;
                buffer[payloadPos++] = (byte) rcv;
            }else {
                // Once payloadPos reaches 36, the next byte closes the packet whatever its value.
                processPayload();
                state = rcv == 0xAA ? 2 : 1;
                result = 1;
            }
            break;
        }
        return result;
    }

    /**
     * 解析已接收的负载数据，并通过监听回调结果
     */
    public final void processPayload() {
        // Every value starts at zero, so an item missing from the payload reaches the listener as
        // 0.
        int ap = 0;
        int med = 0;
        int att = 0;
        int signal = 0;
        int batteryCapacity = 0;
        int delta = 0;
        int theta = 0;
        int lowAlpha = 0;
        int highAlpha = 0;
        int lowBeta = 0;
        int highBeta = 0;
        int lowGamma = 0;
        int middleGamma = 0;
        byte buffer[] = this.buffer;
        int i = 0;
        while (i < payloadLength) {
            // Each item starts with a code byte, and i then points at its length or value.
            int code = buffer[i++] & 0xff;
            if (payloadLength >= 32) {
                // Codes above 0x7F carry their own length byte; lower codes hold one value byte.
                // Example: 0x83 followed by 24 means 24 data bytes follow.
                int count = code > 0x7f ? (buffer[i++] & 0xff) : 1;
                switch (code) {
                case 0x02: // 信号强度(0-255)
                    signal = buffer[i] & 0xff;
                    i += count;
                    break;
                case 0x03: // 跳过该项
                    i += count;
                    break;
                case 0x04: // 专注度
                    att = buffer[i] & 0xff;
                    i += count;
                    break;
                case 0x05: // 冥想度
                    med = buffer[i] & 0xff;
                    i += count;
                    break;
                case 0x06:
                    ap = buffer[i] & 0xff;
                    i += count;
                    break;
                case 0x07: // 电量
                    batteryCapacity = buffer[i] & 0xff;
                    i += count;
                    break;
                case 0x83: // ASIC_EEG_POWER 八个独立的脑波功率谱
                    // Only the 24-byte form is unpacked, as eight 3-byte big-endian values; any
                    // other length is skipped as a whole.
                    if (count == 24) {
                        // Example: bytes 0x01 0x02 0x03 give delta 0x010203 = 66051.
                        delta = pack24(buffer[i] & 0xff, buffer[i + 1] & 0xff, buffer[i + 2] & 0xff);
                        i += 3;// 8个脑波，每个3字节
                        theta = pack24(buffer[i] & 0xff, buffer[i + 1] & 0xff, buffer[i + 2] & 0xff);
                        i += 3;// 8个脑波，每个3字节
                        lowAlpha = pack24(buffer[i] & 0xff, buffer[i + 1] & 0xff, buffer[i + 2] & 0xff);
                        i += 3;// 8个脑波，每个3字节
                        highAlpha = pack24(buffer[i] & 0xff, buffer[i + 1] & 0xff, buffer[i + 2] & 0xff);
                        i += 3;// 8个脑波，每个3字节
                        lowBeta = pack24(buffer[i] & 0xff, buffer[i + 1] & 0xff, buffer[i + 2] & 0xff);
                        i += 3;// 8个脑波，每个3字节
                        highBeta = pack24(buffer[i] & 0xff, buffer[i + 1] & 0xff, buffer[i + 2] & 0xff);
                        i += 3;// 8个脑波，每个3字节
                        lowGamma = pack24(buffer[i] & 0xff, buffer[i + 1] & 0xff, buffer[i + 2] & 0xff);
                        i += 3;// 8个脑波，每个3字节
                        middleGamma = pack24(buffer[i] & 0xff, buffer[i + 1] & 0xff, buffer[i + 2] & 0xff);
                        i += 3;// 8个脑波，每个3字节
                    } else
                        i += count;
                    break;
                case 0x84: // 长度为5时跳过该项，其它长度不前进
                    if (count == 5) {
                        i += count;
                    }
                    break;

                case 0x85: // 长度为3时跳过该项，其它长度不前进
                    if (count == 3) {
                        i += count;
                    }
                    break;
                }
                // The reading is sent only once the cursor passes the last item, so one BrainWave
                // carries every value of the packet.
                if (i >= payloadLength) {
                    if (listener != null) {
                        BrainWave brainWave = new BrainWave();
                        brainWave.delta = delta;
                        brainWave.theta = theta;
                        brainWave.lowAlpha = lowAlpha;
                        brainWave.highAlpha = highAlpha;
                        brainWave.lowBeta = lowBeta;
                        brainWave.highBeta = highBeta;
                        brainWave.lowGamma = lowGamma;
                        brainWave.middleGamma = middleGamma;
                        brainWave.signal = signal;
                        brainWave.att = att;
                        brainWave.med = med;
                        brainWave.ap = ap;
                        brainWave.batteryCapacity = batteryCapacity;
                        listener.onBrainWavedata(deviceName,brainWave);
                        state = 1;

                        // 无信号时专注度和冥想度连续10次没有同时变化，判定为假连接
                        boolean shouldReportAndReset = false;
                        // A nonzero signal clears the run, so only an unbroken series of
                        // zero-signal packets can lead to a disconnect.
                        if (signal!=0) {
                            history.historyCount = 0;
                        } else {
                            // historyCount indexes the arrays and stays in 0-9, because it goes
                            // back to 0 when it reaches 10.
                            history.attentionHistory[history.historyCount] = att;
                            history.meditationHistory[history.historyCount] = med;

                            // The run restarts only when both values differ from the previous
                            // entry; if either repeats, it grows. Example: attention 50 then 50
                            // with meditation 40 then 41 still counts as unchanged.
                            if (history.historyCount > 0 &&
                                    history.attentionHistory[history.historyCount - 1] != att &&
                                    history.meditationHistory[history.historyCount - 1] != med) {
                                history.historyCount = 0;
                            } else {
                                history.historyCount++;

                                // Ten such packets in a row raise the flag and start a new run.
                                if (history.historyCount >= 10) {
                                    shouldReportAndReset = true;
                                    history.historyCount = 0;
                                }
                            }
                        }
                        // The disconnect request comes after this packet's reading has already
                        // been delivered.
                        if (shouldReportAndReset && connectionListener != null){
                            BtLog.log("test","\u5047\u8fde\u63a5");
                            connectionListener.disconnectByAddress(deviceName);
                        }
                        // Ends the item loop once the reading has been delivered.
                        break;
                    }
                }
            } else if (payloadLength == 4) {//原始数据包
                if (code == 0x80) {//RAW数据
                    // A raw item is code 0x80, a size byte, then the sample bytes.
                    int size = buffer[i++] & 0xff;
                    if (size == 2) {
                        // The high byte keeps its sign, so the result is already a signed 16-bit
                        // sample; example: 0xFF 0x38 gives -200.
                        int value = buffer[i++] << 8 | buffer[i++] & 0xff;
                        if (value > 32768)
                            value -= 65536;

                        if (listener !=null) {
                            listener.onRawData(deviceName,value);
                            state = 1;
                            break;
                        }
                    }else{//不是2字节raw原始数，跳过占位
                        // Other sizes are skipped using their length byte.
                        i += size;
                    }
                }
            }else if (payloadLength == 7){//重力数据包
                if (code == 0x03){
                    // Axes come from fixed offsets 1-6 after the 0x03 code, each a big-endian
                    // signed 16-bit value; example: 0xFF 0xFE gives -2.
                    short X = (short) ((buffer[1] & 0xff) << 8 | buffer[2] & 0xff);
                    short Y = (short) ((buffer[3] & 0xff) << 8 | buffer[4] & 0xff);
                    short Z = (short) ((buffer[5] & 0xff) << 8 | buffer[6] & 0xff);
                    Gravity gravity = new Gravity();
                    gravity.X = X;
                    gravity.Y = Y;
                    gravity.Z = Z;
                    if (listener !=null) {
                        listener.onGravity(deviceName,gravity);
                        state = 1;
                        break;
                    }
                    break;
                }
            }
        }
    }

    public final int pack24(int byte1, int byte2, int byte3) {
        // Combines three bytes high to low; the mask keeps the result within 0 to 16777215.
        return ((byte1 << 16) | (byte2 << 8) | byte3) & 0xffffff;
    }

}
