/*
 * Reports a fixed prod server environment and builds URL broker file paths; for example, stage
 * "release" gives supporting-files/URLBroker-release.json.
 */
package de.ixvara.tinnitracks.application;

public class AppEnvironment {

    public enum ENV {
        prod,
        test,
        dev
    }

    private AppEnvironment() {
    }

    public static ENV getServerEnvironment() {
        return ENV.prod;
    }

    public static String getBrokerFile(String stage) {
        return "supporting-files/URLBroker-" + stage + ".json";
    }

    public static String getBrokerFile() {
        return getBrokerFile("release");
    }
}
