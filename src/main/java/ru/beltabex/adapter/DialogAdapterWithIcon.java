/*
 * Shows a dialog list where each row pairs a text item with an image resource; the texts and
 * images come in as parallel lists or arrays and are matched by position.
 */
package ru.beltabex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import ru.taboo.app.R;

public class DialogAdapterWithIcon extends ArrayAdapter<String> {
    /**
     * Drawable resource ids matched to items by index; it must hold at least as many entries as
     * there are items, or images.get(position) in getView throws.
     */
    private List<Integer> images;

    public DialogAdapterWithIcon(Context context, List<String> values, List<Integer> images) {
        super(context, R.layout.view_dialog_with_icon_row, values);
        this.images = images;
    }

    public DialogAdapterWithIcon(Context context, String[] values, Integer[] images) {
        super(context, R.layout.view_dialog_with_icon_row, values);
        this.images = Arrays.asList(images);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates its own row from view_dialog_with_icon_row and fills both the image
        // and the text from the same position.
        View view = inflater.inflate(R.layout.view_dialog_with_icon_row, null);
        ((ImageView) view.findViewById(R.id.dialog_row_image))
                .setImageResource(images.get(position));
        ((TextView) view.findViewById(R.id.dialog_row_text))
                .setText(getItem(position));
        return view;
    }

}
