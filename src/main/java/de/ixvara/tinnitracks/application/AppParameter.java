/*
 * Holds app-wide constants: time units in milliseconds, timing for the feedback alarm and rating
 * dialog, statistics refresh intervals, frequency bounds, logging switches, password and e-mail
 * patterns, a storage reserve and the default artwork.
 */
package de.ixvara.tinnitracks.application;

public class AppParameter {

    public static final long MILLIS_SECOND = 1000;
    public static final long MILLIS_MINUTE = MILLIS_SECOND * 60;
    public static final long MILLIS_HOUR = MILLIS_MINUTE * 60;
    /**
     * Each unit builds on the one above, computed in long: 1000 × 60 × 60 × 24 gives 86,400,000 ms
     * per day.
     */
    public static final long MILLIS_DAY = MILLIS_HOUR * 24;

    /**
     * Seven days, which is 604,800,000 ms.
     */
    public static final long FEEDBACK_ALARM_INTERVAL_MILLIS = AppParameter.MILLIS_DAY * 7;
    public static final boolean FEEDBACK_ALARM_ALWAYS_NOTIFY = false;

    public static final int FEEDBACK_ALARM_TRIGGER_DAY = 7;
    public static final int FEEDBACK_ALARM_TRIGGER_HOUR = 14;
    public static final int FEEDBACK_ALARM_TRIGGER_MIN = 0;

    public static final int RATING_DIALOG_MIN_RATING = 4;
    public static final int RATING_DIALOG_INTERVAL_DAYS = 7;
    public static final int RATING_DIALOG_INTERVAL_DAYS_POSTPONE = 14;

    /**
     * Computed in int: 1000 × 60 × 15 = 900,000 ms, and the rating interval below is 1,800,000 ms;
     * both are far below the int limit.
     */
    public static final int STATS_UPDATE_INTERVAL_RECENT = 1000 * 60 * 15; // 15 minutes
    public static final int STATS_UPDATE_INTERVAL_RATING = 1000 * 60 * 30; // 30 minutes
    public static final boolean DISABLE_STATS_UPDATE_FROM_SERVER = false;

    public static final int IMAGE_MAX_SCALE_FACTOR = 32;

    public static final String STORAGE_MUSIC_FOLDER_NAME = "Music";

    /**
     * Twenty-one days, which is 1,814,400,000 ms.
     */
    public static final long RESTRICT_FEATURES_AFTER_OFFLINE_FOR_TIME_MILLIS = AppParameter.MILLIS_DAY * 21;
    public static final boolean EXCLUDE_UNKNOWN = false;

    public static final boolean FORCE_POST_API_GZIP_ERROR_LOG = false;
    public static final boolean FORCE_POST_MANAGER_MUSICDOWNLOAD_LOG = false;
    public static final boolean FORCE_POST_PLAYER_ERROR_LOG = false;
    public static final boolean FORCE_POST_PLAYER_CODEC_LOG = false;

    public static final boolean IS_SPECTRUM_SUPPORTED = false;

    public static final int MAX_FREQUENCE = 20000;
    public static final int MIN_FREQUENCE = 200;

    /**
     * Matches 8 to 255 characters that contain a digit, a lowercase letter, and either an
     * uppercase letter or one of @ # $ %; "abcdefg1" fails for lack of the third class, while
     * "abcdefG1" passes.
     */
    public static final String STRICT_PASSWORD_PATTERN = "((?=.*\\d)(?=.*[a-z])((?=.*[A-Z])|(?=.*[@#$%])).{8,255})";
    /**
     * Checks length only: 8 to 255 characters, where . does not match line terminators.
     */
    public static final String LOOSE_PASSWORD_PATTERN = ".{8,255}";
    public static final String LOOSE_EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Not final, so any class can change it at run time; 1024 × 1024 × 100 = 104,857,600 bytes,
     * computed in int and widened to long.
     */
    public static long RESERVE_BYTES_FOR_SYSTEM = 1024 * 1024 * 100; // 100 MB

    public static final String DEFAULT_ARTWORK = "file:///android_asset/defaults/demo_cover_3.png";

    public final static String[] PUBLIC_PAYMENT_KEY = {
            "797c7c71795d702a73510f420909597f094700202366267e25722c7273650178782d287421507f2675647072594f6b2b66500671590a6453",
            "6e470d0a0644000e640110454e24647b5e62074d324509005c00301e66400d745322205d186261577c56727c7251540c0901115f55545300",
            "73525b56674e67217e78364420535f6c7d4762202a60287b035f5b440a650d7d5a0c0c6f0f0762125b4f62005454432b727d360b29567b5f",
            "7e7a78705679780b531d5c44341779564372011b26581a693d67375c5b64015f4451295a276f471d56526c447b43073705642a02242f0576",
            "584647555e1865095b625618322d485675620134507b2550577e146547634c547a08257a2d5e610a556542755e5665344b732b70572c084d",
            "56077a665f535910555e2079303859405e72650955711b412b05064b551b70684d5d350f3762671d7c63647a6071051c61651e0b23355470",
            "0d704c69466e672f63535c5751237e55767e461806401b5156511570620012504c0020721a6165165e6353557f72615d5b412d772033717a",
    };

}
