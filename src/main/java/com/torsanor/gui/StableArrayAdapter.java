/*
 * Turns a list of PDFItem objects into list rows, each showing a file name and two description
 * lines in Raleway fonts. The constructor records each item's starting index in a map, and
 * getItemId returns that index, so an id follows its item rather than its position. getView
 * inflates a row only when no recycled one is given, caches its three TextViews in a ViewHolder
 * stored as the row's tag, then fills them and attaches the shared touch listener.
 */
package com.torsanor.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torsanor.PDFItem;
import com.torsanor.R;

import java.util.HashMap;
import java.util.List;

public class StableArrayAdapter extends ArrayAdapter<PDFItem> {

    private final Context myContext;
    /**
     * Holds each item's index in the list given to the constructor; an item listed twice keeps its
     * later index.
     */
    private final HashMap<PDFItem, Integer> mIdMap = new HashMap<>();
    private final Typeface typefaceBold;
    private final Typeface typeface;
    private final View.OnTouchListener mTouchListener;

    public StableArrayAdapter(Context context, int textViewResourceId, List<PDFItem> objects, View.OnTouchListener touchListener) {
        super(context, textViewResourceId, objects);
        myContext = context;
        // Both typefaces are read from assets once per adapter, not once per row.
        typefaceBold = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-ExtraBold.ttf");
        typeface = Typeface.createFromAsset(myContext.getAssets(), "fonts/Raleway-Regular.ttf");
        mTouchListener = touchListener;

        // For items a, b, c this stores a→0, b→1, c→2.
        for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
        }
    }

    @Override
    public long getItemId(int position) {
        PDFItem item = getItem(position);
        // If c is later moved to position 0, this still returns 2.
        return mIdMap.get(item);
    }

    /**
     * The ids from getItemId belong to items rather than positions, which is what this reports.
     */
    @Override
    public boolean hasStableIds() { return true; }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        PDFItem pdfItem = getItem(position);
        ViewHolder viewHolder;

        // Get reference from the layout holder defined on list_pdf_downloaded_dark.
        LayoutInflater inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row already carries the ViewHolder tag set in this branch, so only new rows
        // are inflated and searched.
        if (rowView == null){
            rowView = inflater.inflate(R.layout.list_pdf_downloaded_dark, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.setTxtFileName((TextView) rowView.findViewById(R.id.txtFile));
            viewHolder.setTxtFileDesc1((TextView) rowView.findViewById(R.id.txtDescr1));
            viewHolder.setTxtFileDesc2((TextView) rowView.findViewById(R.id.txtDescr2));
            rowView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Change the file name
        viewHolder.getTxtFileName().setText(pdfItem.getFileName());
        // Typefaces and texts are set on every call because recycled rows reach this point too.
        viewHolder.getTxtFileName().setTypeface(typefaceBold);

        // Change description
        viewHolder.getTxtFileDesc1().setText(pdfItem.getDescription(2));
        viewHolder.getTxtFileDesc1().setTypeface(typefaceBold);
        viewHolder.getTxtFileDesc2().setText(pdfItem.getDescription(1));
        viewHolder.getTxtFileDesc2().setTypeface(typeface);

        // Assign touch listener
        rowView.setOnTouchListener(mTouchListener);

        // Return final view
        return rowView;
    }

    /**
     * Holds references to the elements of each row.
     * Through this, recycled rows don't need findViewById again.
     */
    public class ViewHolder{
        /**
         * Set once, when getView creates the row; the setters return the view they were given.
         */
        private TextView txtFileName;
        private TextView txtFileDesc1;
        private TextView txtFileDesc2;

        private ViewHolder() {}

        TextView getTxtFileName() {
            return txtFileName;
        }

        TextView setTxtFileName(TextView txtFileName) {
            this.txtFileName = txtFileName;
            return txtFileName;
        }

        TextView getTxtFileDesc1() {
            return txtFileDesc1;
        }

        TextView setTxtFileDesc1(TextView txtFileDesc1) {
            this.txtFileDesc1 = txtFileDesc1;
            return txtFileDesc1;
        }

        TextView getTxtFileDesc2() {
            return txtFileDesc2;
        }

        TextView setTxtFileDesc2(TextView txtFileDesc2) {
            this.txtFileDesc2 = txtFileDesc2;
            return txtFileDesc2;
        }
    }
}
