/*
 * Follows a stream of integer samples and flags the start of a sharp drop, a fall of more than 30
 * below the last peak reached by a rise. All state lives in the public fields, so one instance
 * serves one stream fed in order through add.
 */
package com.elririo.bluetoothconnect.utill;

/**
 * 干扰检测
 */
public class DistractedUtill {

    public final String TAG = DistractedUtill.class.getSimpleName();

    public int maximum = -1, minimum = -1;

    public int lastData = -1;

    public boolean isLastUp = true;
    public boolean isOnDistracting;


    /**
     * @param data
     * @return true if another distracting has started
     */
    public boolean add(int data) {
        boolean started = false;
        // -1 marks that no sample has been seen yet, so an input of -1 is also handled as a first
        // sample.
        if (lastData == -1) {
            //ignore
            lastData = data;
        } else if (data > lastData) {
            //up
            if (!isLastUp && !isOnDistracting) minimum = lastData;
            isOnDistracting = false;
            isLastUp = true;
        } else if (data < lastData) {
            //down
            if (isLastUp && maximum < lastData) maximum = lastData;
            // Example: 50, 80, 45 stores 50, rises to 80, then on the fall records peak 80; 80 -
            // 45 = 35 > 30 returns true and clears the peak, so no further start can fire until a
            // rise sets a new peak.
            if (maximum - data > 30) {
                if (!isOnDistracting) {
                    isOnDistracting = true;
                    started = true;
                    maximum = -1;
                    minimum = -1;
                }
            }
            isLastUp = false;
        }
        lastData = data;
        return started;
    }

    public int getLastData() {
        return lastData;
    }
}
