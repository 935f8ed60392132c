/*
 * Holds what the registration flow collects: base data set through setBase, a coupon code, and one
 * registration object created with the instance, so getUserRegistration never returns null and
 * every caller shares it.
 */
package de.ixvara.tinnitracks.models.register;

import de.ixvara.tinnitracks.models.remote.APIUserRegistration;

public class ProcessData {
    private RegisterDataBase base;
    private final APIUserRegistration userRegistration = new APIUserRegistration();
    private String couponCode;

    public RegisterDataBase getBaseData() {
        return base;
    }

    public APIUserRegistration getUserRegistration() {
        return userRegistration;
    }

    public void setBase(RegisterDataBase base) { this.base = base; }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getCouponCode() {
        return couponCode;
    }
}
