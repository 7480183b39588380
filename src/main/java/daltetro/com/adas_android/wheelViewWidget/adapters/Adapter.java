/*
 * Supplies the digit views for the mileage wheels: there are ten items, and item n is a TextView
 * that shows n at a fixed size in the km color.
 */
package daltetro.com.adas_android.wheelViewWidget.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import daltetro.com.adas_android.R;

/**
 * 公里数轮子的适配器：0-9十个数字
 */
public class Adapter {
    private static final int ITEMS_COUNT = 10;
    private static final int TEXT_SIZE = 50;
    private Context mContext;

    public Adapter(Context context) {
        mContext = context;
    }

    public int getItemsCount() {
        return ITEMS_COUNT;
    }

    /**
     * 显示第index个数字，可复用convertView
     */
    public View getItem(int index, View convertView) {
        // A TextView passed in is rewritten in place, which is how WheelView updates its single
        // child without adding views.
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        textView.setText(String.valueOf(index));
        textView.setTextSize(TEXT_SIZE);
        textView.setTextColor(mContext.getResources().getColor(R.color.km_color));
        return textView;
    }
}
