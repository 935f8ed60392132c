/*
 * Builds a MediaServer bound to localhost on a randomly chosen port.
 */
package de.ixvara.tinnitracks.media.server;

import java.util.Random;

public class MediaServerFactory {

    private static final String HOST = "localhost";
    private static final int LOW_PORT = 10000;
    private static final int HIGH_PORT = 20000;
    private static final int TIMEOUT = 0;


    private static Random random = new Random();

    public static MediaServer create() {
        MediaServer mediaServer = null;

        while (mediaServer == null) {
            final int port = randomPort();

            mediaServer = new MediaServer(HOST, port);
        }

        return mediaServer;
    }


    private static int randomPort() {
        // nextInt(10000) yields 0 to 9999, so ports fall between 10000 and 19999.
        return LOW_PORT + random.nextInt(HIGH_PORT - LOW_PORT);
    }


}
