/*
 * Shows the help center as an expandable list of questions grouped by type, and opens the answer
 * of a tapped question in a separate screen. onCreate starts loadHelpList, which posts request
 * parameters from a worker thread and passes the parsed result to the main-thread handler as
 * message 257. The handler groups the flat result with groupByQuestionType, stores the groups in
 * helpBeans and builds a new HelpOrderAdapter over that same list. Child clicks look up answers in
 * helpBeans by position, so the adapter's groups and helpBeans must stay one list.
 */
package com.jalsafen.zyt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsafen.ttfzf.R;
import com.jalsafen.utils.client.api.JsonResponseParser;
import com.jalsafen.utils.client.bean.HelpCenterBean;
import com.jalsafen.utils.client.bean.HelpCenterResult;
import com.jalsafen.utils.http.HttpUtil;
import com.jalsafen.utils.http.WSError;
import com.jalsafen.app.AppContext;
import com.jalsafen.zyt.util.CommonUtils;
import com.jalsafen.zyt.util.MessageSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIHelpOrder extends Activity implements View.OnClickListener{
	
	private ExpandableListView listView;
	private List<HelpCenterBean> helpBeans;
    private HelpOrderAdapter adapter;
    
    /**
     * The handler is created on the main thread, so every message is handled there and may touch
     * listView and start activities. Case 8193 opens SelfHelpOrderDetail only when resultCode is
     * "00" and otherwise shows resultMsg.
     */
    private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 257:
				CommonUtils.dismissLoading();
				helpBeans = null;
				HelpCenterResult centerResult = (HelpCenterResult)msg.obj;
				helpBeans = groupByQuestionType(centerResult);
				// A new adapter is built on every load, so helpBeans and the adapter's groups are
				// the same list that onChildClick indexes into.
				adapter = new HelpOrderAdapter(UIHelpOrder.this ,helpBeans);
				listView.setAdapter(adapter);
				break;
			case 8193:
				HelpCenterResult result = (HelpCenterResult)msg.obj;
				if("00".equals(result.resultCode)){
					Intent intent = new Intent(UIHelpOrder.this ,SelfHelpOrderDetail.class);
					startActivity(intent);
				}else{
					CommonUtils.showToast(UIHelpOrder.this, result.resultMsg);
				}
				break;
			case 8194:
				CommonUtils.showToast(UIHelpOrder.this, "请求失败");
				break;
			default:
				break;
			}
		}
    	
    };

	// 列表项按问题类型分组，并加入相应的子项
	private List<HelpCenterBean> groupByQuestionType(HelpCenterResult result){
		// Groups appear in first-seen order, and the trimmed questionTypeId decides which group a
		// bean joins. A bean whose description matches an existing child's trimmed description is
		// dropped. For example, with A(type "1", "x"), B(type "2", "y") and C(type " 1", "x"), the
		// result is group "1" holding A and group "2" holding B; C matches group "1" by trimmed id
		// but is skipped as a duplicate. A null result or null beans gives an empty list.
		List<HelpCenterBean> beans = new ArrayList<HelpCenterBean>();
		if(null!=result && null!=result.beans){
			int len = result.beans.size();
			for(int i=0; i<len; i++){
				boolean groupFlag = false;
				HelpCenterBean bean = result.beans.get(i);
				for(int j=0; j<beans.size(); j++){
					if(beans.get(j).questionTypeId.trim().equals(bean.questionTypeId.trim())){
						// 加入到子项
						int childrenLen = beans.get(j).children.size();
						boolean flag = false;
						for(int k=0; k<childrenLen; k++){
							if(beans.get(j).children.get(k).description.trim().equals(bean.description)){
								flag = true;
							}
						}
						if(!flag){
							beans.get(j).children.add(bean);
						}
						groupFlag = true;
					} 
				}
				// 需要新分组
				if(!groupFlag){
					// Relies on a new HelpCenterBean starting with a non-null children list,
					// because the loop below adds to it at once.
					HelpCenterBean newGroup = new HelpCenterBean();
					newGroup.questionTypeName = bean.questionTypeName;
					newGroup.questionTypeId = bean.questionTypeId;
					beans.add(newGroup);
					// Only the group just added can match here, since no earlier group had this
					// trimmed id, so the bean becomes that group's first child.
					for(int m=0; m<beans.size(); m++){
						if(beans.get(m).questionTypeId.trim().equals(bean.questionTypeId.trim())){
							beans.get(m).children.add(bean);
						}
					}
				}

			}
		}
		return beans;
	}
	private void initViews() {
		((TextView) findViewById(R.id.main_head_title)).setText("帮助中心");
		findViewById(R.id.main_head_back).setVisibility(View.VISIBLE);
		findViewById(R.id.main_head_back).setOnClickListener(this);
		listView = (ExpandableListView)findViewById(R.id.expandableListView);
		
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Returning false while nothing has loaded leaves the click to the list's default
				// handling.
				boolean isHandle = false;
				if(null!=helpBeans){       
					Intent intent = new Intent(UIHelpOrder.this,UIHelpCenterMessangeShow.class);
					intent.putExtra("msg",helpBeans.get(groupPosition).children.get(childPosition).answer);
					startActivity(intent);
					isHandle = true;
				}
				return isHandle;
			}
		});
	}
	
	private void loadHelpList() {
		if (!CommonUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, "没有网络", 1).show();
		} else {
			CommonUtils.showLoading(this);
			new Thread(new Runnable() {
				@Override
				public void run() {

					/* 组装参数 */
					Map<String, String> paramsMap = new HashMap<String, String>();
					// The body carries the oc and lk values and the device uid under the keys oc,
					// lk and pm; the lk value is also HttpUtil.post's key argument.
					paramsMap.put("oc", AppContext.getOcValue());
					paramsMap.put("lk", AppContext.getLkValue());
					paramsMap.put("pm", AppContext.getTfjDeviceUid());
					String result = null;
					try {
						result = HttpUtil.post(paramsMap, AppContext
								.getLkValue(), "https://app.paycenter.example/mes/help/getHelpListCollect");
					} catch (WSError e) {
						CommonUtils.dismissLoading();
						// Toast 只能在主线程显示
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(UIHelpOrder.this, "获取数据失败！", 1).show();
							}
						});
					}

					HelpCenterResult resp = JsonResponseParser
							.parseHelpCenter(result);

					// The parsed result reaches the screen only through the handler, whose case
					// 257 dismisses the loading dialog and rebuilds the list.
					MessageSender
							.sendMessage(
									handler,
									257,
									1, resp);
				}
			}).start();

		}
	}
	
	
	@Override
	protected void onPause() {
		// Dismisses the loading dialog so it does not stay up after the screen is paused.
		CommonUtils.dismissLoading();
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_center);
		// The request starts before initViews sets listView. This works because the handler's
		// reply cannot be processed on the main thread until onCreate has returned.
		loadHelpList();
		initViews();
		Map<String, String> paramsMap = new HashMap<String, String>();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_head_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Group rows show questionTypeName with an arrow, and child rows show each child's
	 * description. A null groups list or a null children list counts as zero rows.
	 */
	public class HelpOrderAdapter extends BaseExpandableListAdapter{

		private Context context;
		private List<HelpCenterBean> groups;
		
		public HelpOrderAdapter(Context context, List<HelpCenterBean> groups) {
			this.context = context;
			this.groups = groups;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).children.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return groups.get(groupPosition).children.get(childPosition).hashCode();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only when a row
			// is first inflated.
			if (null == convertView) {
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView.findViewById(R.id.textView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.textView.setText(groups.get(groupPosition).children.get(childPosition).description);
			// Child text is indented 72 px against 36 px for group rows, which places children
			// under their group.
			holder.textView.setPadding(72, 10, 0, 10);
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return (groups.get(groupPosition).children == null) ? 0 : groups.get(groupPosition).children.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return (groups == null)?0:groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groups.get(groupPosition).hashCode();
		}

		@SuppressLint("NewApi")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(null==convertView){
				convertView = LayoutInflater.from(context).inflate(R.layout.list_group_item, null);
				holder = new ViewHolder();
				holder.textView = (TextView)convertView.findViewById(R.id.textView);
				holder.arrow = (ImageView)convertView.findViewById(R.id.arrow);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.textView.setText(groups.get(groupPosition).questionTypeName);
			// The arrow is set on every bind, since a recycled view may still show the other
			// state.
			if (isExpanded) {
				holder.arrow.setBackground(context.getResources().getDrawable(R.drawable.help_expande));
			}else{
				holder.arrow.setBackground(context.getResources().getDrawable(R.drawable.help_nomal));
			}
			holder.textView.setPadding(36, 10, 0, 10);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		class ViewHolder{
			TextView textView;
			ImageView arrow;
		}
		
	}
	
	
}
