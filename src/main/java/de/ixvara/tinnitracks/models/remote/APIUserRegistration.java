/*
 * Mutable holder for the data entered at sign-up, filled through setters. The country code starts
 * as "DE" and the health-privacy flag as false.
 */
package de.ixvara.tinnitracks.models.remote;

public class APIUserRegistration {

    private String email;
    private String password;
    private boolean healthPrivacy;
    /**
     * This is an instance field despite its constant-style name, and it only seeds countryCode.
     */
    private final String DEFAULT_COUNTY_CODE = "DE";
    private String countryCode = DEFAULT_COUNTY_CODE;

    public APIUserRegistration() {
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public boolean isHealthPrivacy() {
        return healthPrivacy;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Accepts null, which replaces the "DE" default.
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setHealthPrivacy(boolean healthPrivacy) {
        this.healthPrivacy = healthPrivacy;
    }
}
