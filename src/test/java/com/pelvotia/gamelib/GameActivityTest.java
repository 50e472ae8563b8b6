package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameActivityTest extends GameTestBase {
    @Test
    public void startReachesEngineWithDisplaySizeAndDestroyEndsIt() throws Exception {
        assertTrue(ShadowGGEGameLib.awaitCall("sizeChanged"));
        System.out.println("Engine received: " + ShadowGGEGameLib.getCalls());
        assertTrue(ShadowGGEGameLib.getCalls().contains("surfaceCreated"));
        assertTrue(ShadowGGEGameLib.getCalls().contains(
                "sizeChanged " + activity.getDisplayWidth() + " " + activity.getDisplayHeight()));
        endGame();
        System.out.println("Engine received: " + ShadowGGEGameLib.getCalls());
        assertTrue(ShadowGGEGameLib.getCalls().contains("shutdown"));
        assertTrue(!thread.isAlive());
    }
}
