// Stand-in for the country-code picker library (not served here): a small working picker over the
// ISO codes its layout lists in android:entries; a tap offers them, a choice fires the listener.
package com.rilixtech.widget.countrycodepicker;

public class Country {
    private final String iso;

    public Country(String iso) {
        this.iso = iso;
    }

    public String getIso() {
        return iso;
    }
}
