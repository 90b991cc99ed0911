/*
 * Lists OwnDeviceVO records, showing the type, the serial number and a device image chosen by
 * type. Records with a non-empty actType also get a flag and a hint line. The constructor fills a
 * map from upper-case type codes to drawable ids. getView upper-cases each record's type before
 * looking it up, and falls back to a default image when the type is empty or not in the map. Rows
 * reuse a ViewHolder stored in the view tag.
 */
package com.jalsafen.zyt.adptr;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.bean.OwnDeviceVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OwnDeviceAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<OwnDeviceVO> devices;
    // 设备类型以及相应的设备图片的drawable id
    private Map<String, Integer> deviceTypeIcons = new HashMap<String, Integer>();

    public OwnDeviceAdapter(Context context, ArrayList<OwnDeviceVO> devices)
    {
        // All keys are upper-case because lookups upper-case the record's type first; for example,
        // "m35p" finds the "M35P" entry. Several codes share one image: M18 uses the LD18 image,
        // M35P uses the M35 image, and MF, ME11 and M1210 use the MF60 image.
        deviceTypeIcons.put("TY633",R.drawable.img_ty633);
        deviceTypeIcons.put("P27",R.drawable.img_p27);
        deviceTypeIcons.put("M188",R.drawable.img_m188);
        deviceTypeIcons.put("A19",R.drawable.img_a19);
        deviceTypeIcons.put("I21B",R.drawable.img_i21b);
        deviceTypeIcons.put("LD18",R.drawable.img_ld18);
        deviceTypeIcons.put("M18",R.drawable.img_ld18);
        deviceTypeIcons.put("M35",R.drawable.img_m35);
        deviceTypeIcons.put("M35P",R.drawable.img_m35);
        deviceTypeIcons.put("C821",R.drawable.img_c821);
        deviceTypeIcons.put("C821E",R.drawable.img_c821);
        deviceTypeIcons.put("ME30",R.drawable.img_me30);
        deviceTypeIcons.put("N38",R.drawable.img_n38);
        deviceTypeIcons.put("MF60",R.drawable.img_mf60);
        deviceTypeIcons.put("MF",R.drawable.img_mf60);
        deviceTypeIcons.put("ME11",R.drawable.img_mf60);
        deviceTypeIcons.put("A14",R.drawable.img_a14);
        deviceTypeIcons.put("M1210",R.drawable.img_mf60);
        this.context = context;
        this.devices = devices;
    }

    class ViewHolder {
        ImageView deviceImage;
        ImageView activityFlag;
        TextView typeText;
        TextView snText;
        TextView vipTipText;
        private LinearLayout activityHint;
    }

    @Override
    public int getCount()
    {
        // No null check here, so the device list passed to the constructor must be non-null.
        return devices.size();
    }

    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_bind_list, null);
            holder = new ViewHolder();
            holder.deviceImage = (ImageView) convertView.findViewById(R.id.iv_device_pic);
            holder.activityFlag = (ImageView) convertView.findViewById(R.id.activity_flag);
            holder.typeText = (TextView) convertView.findViewById(R.id.tv_device_type);
            holder.snText = (TextView) convertView.findViewById(R.id.tv_device_sn);
            holder.activityHint = (LinearLayout) convertView.findViewById(R.id.ll_activity_hint);
            holder.vipTipText = (TextView) convertView.findViewById(R.id.tv_vip_tip);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OwnDeviceVO vo = devices.get(position);
        holder.typeText.setText(vo.type);
        holder.snText.setText(vo.posSn);
        // Checking for null before the second lookup means an unknown code never reaches
        // setBackgroundResource. For example, an empty type or "XYZ" both end up with the MF60
        // default.
        if (!TextUtils.isEmpty(vo.type) && (deviceTypeIcons.get(vo.type.toUpperCase()) != null)) {
            holder.deviceImage.setBackgroundResource(deviceTypeIcons.get(vo.type.toUpperCase()));
        } else {
            holder.deviceImage.setBackgroundResource(R.drawable.img_mf60);
        }
        // The hint is formatted from the act_device_hint_content string, with transFee followed by
        // "%" and then prodFee. For example, a transFee of 0.6 fills the first argument with
        // "0.6%".
        if (!TextUtils.isEmpty(vo.actType)) {
            holder.activityFlag.setVisibility(View.VISIBLE);
            holder.activityHint.setVisibility(View.VISIBLE);
            holder.vipTipText.setText(context.getString(R.string.act_device_hint_content, vo.transFee + "%", vo.prodFee));
        } else {
            // Hiding both views on rows without an activity type resets recycled rows that showed
            // the hint for an earlier record.
            holder.activityFlag.setVisibility(View.GONE);
            holder.activityHint.setVisibility(View.GONE);
        }
        return convertView;
    }
}
