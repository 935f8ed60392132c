/*
 * Checks that a launch with the local backend running and nobody signed in settles on the
 * registration screen.
 */
package de.ixvara.tinnitracks;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallEndsOnTheRegisterScreen() {
        BackendServer.ensureStarted();
        assertEquals(RegisterActivity.class, new AppHost().launch().getClass());
    }
}
