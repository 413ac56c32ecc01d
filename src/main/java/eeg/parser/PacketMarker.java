package eeg.parser;

/**
 * 脑电波数据包处理器的标记接口
 */
public interface PacketMarker {
}
