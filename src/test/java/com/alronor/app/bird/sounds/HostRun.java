package com.alronor.app.bird.sounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see the README): starts AudioCacheService and runs the steps given in the
 * system property "steps", comma separated, printing each local broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {

    @Test
    public void run() throws Exception {
        Host host = new Host(true);
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.length() > 0) {
                System.out.println("== " + step);
                int colon = step.indexOf(':');
                host.step(colon < 0 ? step : step.substring(0, colon), colon < 0 ? null : step.substring(colon + 1));
            }
        }
    }
}
