/*
 * Holds the location looked up for a phone-number prefix: province, region, city and carrier name.
 * Number and region are stored, but only province, city and carrier have getters.
 */
package com.eltario.teamcall.phonelocation;

public class PhoneLocation {
    private String number;
    private String province;
    private String region;
    private String city;
    private String carrier;

    public PhoneLocation(String number, String province, String region, String city, String carrier) {
        this.number = number;
        this.province = province;
        this.region = region;
        this.city = city;
        this.carrier = carrier;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCarrier() {
        return carrier;
    }
}
