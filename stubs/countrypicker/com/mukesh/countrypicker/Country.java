// Stand-in for the country picker library's com.mukesh.countrypicker.Country: the JDK's ISO countries with libphonenumber's dialling codes.
package com.mukesh.countrypicker;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Country {
    private final String code;
    private final String name;
    private String dialCode;

    private Country(String code, String name, String dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    /** A new list of every country that has a dialling code, sorted by name. */
    public static List<Country> getAllCountries() {
        PhoneNumberUtil phoneNumbers = PhoneNumberUtil.getInstance();
        List<Country> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            if (phoneNumbers.getSupportedRegions().contains(code)) {
                int callingCode = phoneNumbers.getCountryCodeForRegion(code);
                countries.add(new Country(code, new Locale("", code).getDisplayCountry(), "+" + callingCode));
            }
        }
        countries.sort(Comparator.comparing(Country::getName));
        return countries;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }
}
