/*
 * Mutable holder for two frequency values and a headphone identifier, all kept as strings with no
 * checks; fields stay null until set, and the headphone accessors read and write headPhoneIdent.
 */
package de.ixvara.tinnitracks.models.register;

public class RegisterTherapy {
    private String frequence1;
    private String frequence2;
    private String headPhoneIdent;

    public String getFrequence1() {
        return frequence1;
    }

    public String getFrequence2() {
        return frequence2;
    }

    public String getHeadphone() {
        return headPhoneIdent;
    }

    public void setHeadphone(String headphone) {
        this.headPhoneIdent = headphone;
    }

    public void setFrequence1(String frequence1) {
        this.frequence1 = frequence1;
    }

    public void setFrequence2(String frequence2) {
        this.frequence2 = frequence2;
    }
}
