// Stand-in for the country-code picker library (not served here): a small working picker over the
// ISO codes its layout lists in android:entries; a tap offers them, a choice fires the listener.
package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountryCodePicker extends TextView {
    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    private final CharSequence[] countries;
    private OnCountryChangeListener listener;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.entries});
        // Offers only the layout's android:entries, not the library's own full list.
        countries = a.getTextArray(0);
        a.recycle();
        setOnClickListener(v -> new AlertDialog.Builder(context)
                .setItems(countries, (dialog, which) -> select(countries[which].toString()))
                .show());
    }

    public void setCountryForNameCode(String nameCode) {
        setText(nameCode.toUpperCase());
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }

    private void select(String iso) {
        setCountryForNameCode(iso);
        if (listener != null) {
            listener.onCountrySelected(new Country(iso));
        }
    }
}
