/*
 * Stores up to ten recent attention and meditation readings plus their count.
 */
package eeg.history;

/**
 * 信号记录类，用来判断是否连续10次数据都没有变化
 */
public class SignalHistory {
    public int[] attentionHistory = new int[10];//专注度
    public int[] meditationHistory = new int[10];//冥想度
    public int historyCount = 0;
}
