/*
 * Parses the user's permission flags. "change_frequency" and "upload" come from a nested "can"
 * object, while the paying-customer and partner-search flags come from the top level. asDictionary
 * writes all five flags back out under their JSON key names.
 */
package de.ixvara.tinnitracks.models.remote;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrirel.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class APIUserAbilities {
    @NonNull
    public static final JSONUtils.FromJSONObjectFactory<APIUserAbilities> FACTORY = new JSONUtils.FromJSONObjectFactory<APIUserAbilities>() {
        @Override
        public APIUserAbilities create(@Nullable JSONObject json) {
            if (null != json) {
                return new APIUserAbilities(json);
            }
            return null;
        }
    };

    /**
     * All flags start false. The JSON constructor sets isLocalPartnerSearchEnabled to true when
     * "local_partner_search" is missing, but the empty create() leaves it false.
     */
    private boolean canChangeFrequency = false;
    private boolean canUpload = false;
    private boolean isOrWasPayingCustomer = false;
    private boolean isPayingCustomer = false;
    private boolean isLocalPartnerSearchEnabled;

    private APIUserAbilities() {

    }

    private APIUserAbilities(@NonNull JSONObject json) {

        // Without a "can" object, both capability flags keep their initial false.
        JSONObject can = json.optJSONObject("can");

        if (null != can) {
            canChangeFrequency = can.optBoolean("change_frequency", false);
            canUpload = can.optBoolean("upload", false);
        }

        isOrWasPayingCustomer = json.optBoolean("is_or_was_paying_customer", false);
        isPayingCustomer = json.optBoolean("paying_customer", false);
        // Defaults to true when the key is missing, unlike every other flag here.
        isLocalPartnerSearchEnabled = json.optBoolean("local_partner_search", true);
    }

    @Nullable
    public static APIUserAbilities create(@Nullable final JSONObject json) {
        return FACTORY.create(json);
    }

    @Nullable
    public static APIUserAbilities create() {
        return new APIUserAbilities();
    }

    /**
     * Returns the primitive boxed as a Boolean, so the result is never null; the same holds for
     * canUpload.
     */
    public Boolean getCanChangeFrequency() {
        return canChangeFrequency;
    }

    public Boolean canUpload() {
        return canUpload;
    }

    public boolean isOrWasPayingCustomer() {
        return isOrWasPayingCustomer;
    }

    public boolean isPayingCustomer() {
        return isPayingCustomer;
    }

    public boolean isLocalPartnerSearchEnabled() {
        return isLocalPartnerSearchEnabled;
    }

    /**
     * Puts all five flags into one nested "can" object, using the JSON key names.
     */
    @NonNull
    public JSONObject asDictionary() {
        JSONObject result = new JSONObject();

        try {
            JSONObject can = new JSONObject();
            can.put("change_frequency", canChangeFrequency);
            can.put("upload", canUpload);
            can.put("is_or_was_paying_customer", isOrWasPayingCustomer);
            can.put("paying_customer", isPayingCustomer);
            can.put("local_partner_search", isLocalPartnerSearchEnabled);
            result.put("can", can);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
