/*
 * Array adapter for a Spinner in which position 0 acts as a hint. That entry is drawn in grey and
 * reported as disabled. The other entries use the theme's main text colour. The text gravity
 * defaults to vertically centred and right-aligned unless the second constructor supplies it.
 */
package com.galraro.android.nada.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galraro.android.data.TunedTheme;
import com.galraro.android.nada.R;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<String> {
    private Context context;
    private List<String> items;
    private int gravity;

    public SpinnerAdapter(Context context, List<String> items) {
        super(context, R.layout.spinneritem, items);
        this.context = context;
        this.items = items;
        this.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
    }

    public SpinnerAdapter(Context context, List<String> items, int gravity) {
        super(context, R.layout.spinneritem, items);
        this.context = context;
        this.items = items;
        this.gravity = gravity;
    }

    public List<String> getItems() {
        return this.items;
    }

    @Override
    public View getView(int pos, View inView, ViewGroup parent) {
        View view = inView;
        // A recycled row is reused; otherwise the spinneritem layout is inflated without a parent.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.spinneritem, null);
        }

        // A position past the list or a null entry leaves the row's text as it was.
        if (items != null && pos < items.size()) {
            String item = items.get(pos);
            if (item != null) {
                TextView textView = (TextView) view.findViewById(R.id.spinnerText);
                textView.setGravity(gravity);
                textView.setText(item);
                // Only the hint at position 0 is grey, for example "Choose" before the real
                // options.
                if (pos == 0) {
                    textView.setTextColor(Color.parseColor("#aaaaaa"));
                } else {
                    textView.setTextColor(TunedTheme.getInstance(context).getColourMainText());
                }
            }
        }

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // A disabled entry cannot be picked from the drop-down list, so the hint cannot be chosen
        // as a value.
        if(position == 0) {
            // Disable the first item from Spinner
            // First item will be use for hint
            return false;
        }
        else {
            return true;
        }
    }
}
