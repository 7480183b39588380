/*
 * Adapts a list of Wi-Fi scan results into rows that each show an SSID and a hint. refreshList
 * marks one position and sets its hint text, then triggers a redraw. getView shows that text on
 * the marked row and the onclick_wifi_connect string on every other row.
 */
package daltetro.com.adas_android.view;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import daltetro.com.adas_android.R;

/**
 * Wifi adapter
 */
public class WifiListAdapter extends BaseAdapter {
    /**
     * -1 matches no position, so until refreshList runs every row shows the default text.
     */
    int mPosition = -1;
    LayoutInflater mInflater;   // 视图容器
    Context mContext;
    List<ScanResult> mWifiList;
    /**
     * Hint for the marked row; refreshList replaces it with a string resource.
     */
    String mConnectHint = "正在连接...";


    public WifiListAdapter(Context context, List<ScanResult> wifiList) {
        mContext = context;                                 // 获取上下文内容
        this.mInflater = LayoutInflater.from(mContext);    // 将context转换
        // The list is kept by reference, so getCount and getView read whatever it holds when the
        // list redraws.
        mWifiList = wifiList;
    }


    @Override
    public int getCount() {                                 // 得到item的总数
        return mWifiList.size();
    }

    @Override
    public Object getItem(int position) {                   // 返回 item的 数据
        return mWifiList.get(position);
    }

    @Override
    public long getItemId(int position) {                   // 得到 item的下标
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();             // ViewHolder实例

        // A fresh row is inflated on every call and convertView is replaced, so each row starts
        // from the layout's default visibility.
        convertView = mInflater.inflate(R.layout.wifi_item, null);
        holder.textWifiName = (TextView) convertView.findViewById(R.id.wifi_item_name);
        holder.textWifiHint = (TextView) convertView.findViewById(R.id.wifi_connect_hint);

        //对控件赋值
        holder.textWifiName.setText(mWifiList.get(position).SSID);
        // Only the row at mPosition shows mConnectHint. Every other row shows the
        // onclick_wifi_connect text.
        if (mPosition == position) {
            holder.textWifiHint.setVisibility(View.VISIBLE);
            holder.textWifiHint.setText(mConnectHint);
        } else {
            String connectHint = mContext.getResources().getString(R.string.onclick_wifi_connect);
            holder.textWifiHint.setText(connectHint);
        }

        return convertView;
    }

    /**
     * ViewHolder控件
     */
    public class ViewHolder {
        TextView textWifiName;
        TextView textWifiHint;
    }

    /**
     * hintId must be a string resource. notifyDataSetChanged redraws all rows, so the row marked
     * before goes back to the default text. Example: refreshList(2, id) moves the hint to row 2.
     */
    public void refreshList(int position, int hintId) {
        mPosition = position;
        mConnectHint = mContext.getResources().getString(hintId);
        notifyDataSetChanged();
    }


}
