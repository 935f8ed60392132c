/*
 * Gathers the user account response. Each nested section ("user", "branding", "abilities", "app",
 * "app_settings", "tariff", "therapy", "urls") goes to its own type's create method and is kept as
 * a nullable part, next to two integer debug settings. Instances come either from JSON through
 * FACTORY or empty from create(); an empty instance has every part null and both integers 0. The
 * class also derives the session storage key for a registration coupon code from an e-mail
 * address.
 */
package de.ixvara.tinnitracks.models.remote;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrirel.utils.HashUtils;
import com.lorrirel.utils.JSONUtils;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONObject;

public class APIUser {
    private static final String TAG = APIUser.class.getSimpleName();

    /**
     * A null object gives null. Any non-null object yields a user, even when none of its sections
     * are present.
     */
    @NonNull
    public static final JSONUtils.FromJSONObjectFactory<APIUser> FACTORY = new JSONUtils.FromJSONObjectFactory<APIUser>() {
        @Override
        public APIUser create(@Nullable JSONObject json) {
            if (null != json) {
                return new APIUser(json);
            }
            return null;
        }
    };

//    Payload - global ---------------------------------------------------------

    private APIUserUser user;
    private APIUserBranding branding;
    private APIUserAbilities abilities;
    private APIUserApp app;
    private APIUserAppSettings appSettings;
    private APIUserTariff tariff;
    private APIUserTherapy therapy;
    private APIUserUrls urls;
    private int debugLevel;
    private int debugInterval;

//    Constructors -------------------------------------------------------------

    private APIUser() {
    }

    private APIUser(@NonNull JSONObject json) {
        // optJSONObject gives null for a missing or non-object key, and that null is passed on to
        // create. For the section types whose factories are shown, this leaves the part null.
        user = APIUserUser.create(json.optJSONObject("user"));
        branding = APIUserBranding.create(json.optJSONObject("branding"));
        abilities = APIUserAbilities.create(json.optJSONObject("abilities"));
        app = APIUserApp.create(json.optJSONObject("app"));
        appSettings = APIUserAppSettings.create(json.optJSONObject("app_settings"));
        tariff = APIUserTariff.create(json.optJSONObject("tariff"));
        therapy = APIUserTherapy.create(json.optJSONObject("therapy"));
        urls = APIUserUrls.create(json.optJSONObject("urls"));
        // optInt without a fallback yields 0 when the key is missing or not numeric.
        debugLevel = json.optInt("debug_level");
        debugInterval = json.optInt("debug_interval");
    }

    @Nullable
    public static APIUser create(@Nullable final JSONObject json) {
        return FACTORY.create(json);
    }

    @Nullable
    public static APIUser create() {
        return new APIUser();
    }

//    Payload - accessors ------------------------------------------------------

    @Nullable
    public APIUserUser getUser() {
        return user;
    }

    @Nullable
    public APIUserAbilities getAbilities() {
        return abilities;
    }

    @Nullable
    public APIUserApp getApp() {
        return app;
    }

    @Nullable
    public APIUserAppSettings getAppSettings() {
        return appSettings;
    }

    @Nullable
    public APIUserTariff getTariff() {
        return tariff;
    }

    @Nullable
    public APIUserBranding getBranding() {
        return branding;
    }

    @Nullable
    public APIUserTherapy getTherapy() {
        return therapy;
    }

    @Nullable
    public APIUserUrls getUrls() { return urls; }

    public int getDebugLevel() {
        return debugLevel;
    }

    public int getDebugInterval() {
        return debugInterval;
    }

//    Helper -------------------------------------------------------------------

    @NonNull
    public static String registerCouponCodeSessionStorageKeyForEmail(@NonNull final String email) {
        return "register_cc." + HashUtils.hashSHA1WithEncoding(email.toLowerCase(Locale.ENGLISH), Charset.forName("utf-8"));
    }

    @NonNull
    public String registerCouponCodeSessionStorageKey() {
        // Requires a user part. On an instance from create(), or when "user" was missing, user is
        // null and this call throws a NullPointerException.
        return registerCouponCodeSessionStorageKeyForEmail(user.geteMail());
    }

//    Object -------------------------------------------------------------------

    @Override
    public String toString() {
        // Returns the user's identifier, or null when there is no user part.
        return null != user ? user.getIdentifier() : null;
    }

}
