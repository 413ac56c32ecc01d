/*
 * Feeds values to add(): true comes once when 55 falls more than 30 below the peak 90, and again
 * when 45 falls 35 below 80.
 */
package com.elririo.bluetoothconnect.utill;

import static org.junit.Assert.*;

import org.junit.Test;

public class DistractedUtillTest {

    @Test
    public void aFallOfMoreThanThirtyBelowThePeakStartsOneDistraction() {
        DistractedUtill util = new DistractedUtill();
        assertFalse(util.add(50));
        assertFalse(util.add(90));
        assertFalse(util.add(70));
        assertTrue(util.add(55));
        assertFalse(util.add(20));
        assertFalse(util.add(80));
        assertTrue(util.add(45));
    }
}
