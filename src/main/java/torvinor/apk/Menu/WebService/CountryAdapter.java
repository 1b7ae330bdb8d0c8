/*
 * Supplies Utils.CountryItem rows to a spinner-style widget: the collapsed view shows either an
 * icon or a "+code" label, and the drop-down list shows the country name with its code. The item
 * id is simply the list position.
 */
package torvinor.apk.Menu.WebService;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import torvinor.apk.R;

class CountryAdapter extends BaseAdapter {
    Context context;
    List<Utils.CountryItem> countryList;
    /**
     * Passed to TextView.setTextSize, which reads it as scaled pixels; the two-argument
     * constructor uses 16.
     */
    int textSize;

    public CountryAdapter(Context context, List<Utils.CountryItem> countryList) {
        this(context, countryList, 16);
    }

    public CountryAdapter(Context context, List<Utils.CountryItem> countryList, int textSize) {
        this.context = context;
        this.countryList = countryList;
        this.textSize = textSize;
    }

    @Override
    public int getCount() {
        return countryList.size();
    }

    @Override
    public Object getItem(int position) {
        return countryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Utils.CountryItem country = countryList.get(position);

        // The incoming convertView is replaced by a freshly inflated row with no parent on every
        // call.
        convertView = LayoutInflater.from(context).inflate(R.layout.country_item, null);
        ImageView icon = (ImageView) convertView.findViewById(R.id.ivCountryIcon);
        TextView code = (TextView) convertView.findViewById(R.id.tvCountryCode);
        code.setTextSize(textSize);

        // An item whose isoStr equals Utils.ISO_NONE shows only its icon; every other item shows
        // only its code.
        if (country.isoStr.equals(Utils.ISO_NONE)) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(country.iconRes);
            code.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.GONE);
            code.setVisibility(View.VISIBLE);
            // A code of 44 renders as "+44" followed by two full-width spaces (U+3000) that pad
            // the label.
            code.setText("+" + country.isoCode + "\u3000\u3000");
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        Utils.CountryItem country = countryList.get(position);

        convertView = LayoutInflater.from(context).inflate(R.layout.country_item_popup, null);

        TextView countryName = (TextView) convertView.findViewById(R.id.tvCountry);
        TextView code = (TextView) convertView.findViewById(R.id.tvCountryCode);

        // ISO_NONE items become an empty View with visibility GONE, so they take no space in the
        // drop-down list.
        if (country.isoStr.equals(Utils.ISO_NONE)) {
            convertView = new View(context);
            convertView.setVisibility(View.GONE);
        } else {
            // A resource id of 0 is never valid, so a placeholder text is set instead of looking
            // it up.
            if (country.countryStrRes == 0) {
                countryName.setText("[NOSTR]");
            } else {
                countryName.setText(country.countryStrRes);
            }
            code.setText("+" + country.isoCode);
        }

        return convertView;
    }
}
