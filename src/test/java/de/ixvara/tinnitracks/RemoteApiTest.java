/*
 * Signs a new user up against BackendServer and checks that the signed-in RemoteAPI fetches the
 * same user the server stored. The request answers through a callback, so the result is handed
 * back in an AtomicReference that the test waits on before comparing identifiers.
 */
package de.ixvara.tinnitracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.remote.APIUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteApiTest {

    @Test
    public void registersSignsInAndGetsTheUserOverHttps() throws Exception {
        BackendServer server = BackendServer.ensureStarted();
        RemoteAPI api = AppHost.signUp("anna@example.com", "secret-pass");
        assertTrue(api.isLoggedIn());

        AtomicReference<APIUser> user = new AtomicReference<>();
        api.requestGetUserCompletion((result, error, response) -> user.set(result)).start();
        AppHost.await(() -> user.get() != null);

        // The server's user records are read under its own lock, as every test does when it
        // touches them.
        synchronized (server) {
            assertEquals(server.userByEmail("anna@example.com").id, user.get().getUser().getIdentifier());
        }
    }
}
