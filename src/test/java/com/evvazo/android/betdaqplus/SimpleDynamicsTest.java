package com.evvazo.android.betdaqplus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SimpleDynamicsTest {
    @Test
    public void pastLimitIsPulledBackAndFrictionSlows() {
        // Going by the asserted numbers, each update halves the velocity, and the pull is twice
        // the distance past a limit, per second.
        SearchResults.SimpleDynamics dynamics = new SearchResults.SimpleDynamics(0.5f, 2f);
        dynamics.setMinPosition(0);
        dynamics.setMaxPosition(100);

        // Inside the limits: velocity 100/s for 100 ms moves 10, then friction halves it.
        dynamics.setState(50, 100, 1000);
        dynamics.update(1100);
        assertEquals(60f, dynamics.getPosition(), 0.001f);
        dynamics.update(1200);
        assertEquals(65f, dynamics.getPosition(), 0.001f);

        // 50 past the maximum: pulled by -100/s, then by (-50 - 80)/s.
        dynamics.setState(150, 0, 2000);
        dynamics.update(2100);
        assertEquals(140f, dynamics.getPosition(), 0.001f);
        dynamics.update(2200);
        // Position 140 is still 40 past the maximum. The velocity of -100 is halved to -50, and
        // the pull adds 2 × -40 = -80. So -130/s for 0.1 s gives 127.
        assertEquals(127f, dynamics.getPosition(), 0.001f);

        // Below the minimum the pull is upward.
        dynamics.setState(-50, 0, 3000);
        dynamics.update(3100);
        // The position is 50 below 0, so the pull is +100/s. For 0.1 s that gives -40.
        assertEquals(-40f, dynamics.getPosition(), 0.001f);
    }
}
