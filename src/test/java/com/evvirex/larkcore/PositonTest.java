/*
 * Checks how Positon scales a point from one size to another and how it tells valid points from
 * invalid ones.
 */
package com.evvirex.larkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvirex.larkcore.unit.Positon;

import org.junit.Test;

public class PositonTest {
    @Test
    public void scalesStagePointsToTheAppAndTellsInvalidOnes() {
        // With sizes 1920×1080 and 1280×720 the factor is 1920/1280 = 1.5. So x 101 becomes 151,
        // since 151.5 loses its fraction; y 50 becomes 75, rx 10 becomes 15 and ry 20 becomes 30.
        Positon p = Positon.getScaledAbsPosition(new Positon(101, 50, 10, 20), 1920, 1080, 1280, 720);
        assertEquals(151, p.getX());
        assertEquals(75, p.getY());
        assertEquals(15, p.getRx());
        assertEquals(30, p.getRy());
        assertEquals(1.5f, p.getScaleX(), 0f);
        assertEquals(227, p.getScaledX());
        assertTrue(p.isValid());

        // A position made by createInValidPosition is invalid, and so is one with a negative y.
        assertFalse(Positon.createInValidPosition().isValid());
        assertFalse(new Positon(0, -1).isValid());
    }
}
