/*
 * Feeds a two-level expandable list in which each Node is a group row and its Vehicles are its
 * child rows. The adapter reads the Node list given to setNode directly and addresses groups and
 * children by position, so ids are positions and hasStableIds reports false. Every row is a fresh
 * TextView built by getTextView. Group rows are indented by PaddingLeft and child rows by
 * PaddingLeft plus 18.
 */
package cn.lantaria.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.util.PhoneEnvUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 车组树(只显示): 每个Node为一个车组, title为组名, list为组内车辆。
 */
public class TreeVhcAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Title has no getter; the outer adapter reads title and list directly, which Java allows for
	 * a nested class's private fields.
	 */
	public static class Node {
		private String title;
		private List<Vehicle> list = new ArrayList<Vehicle>();
		
		public void setTitle(String title) {
			this.title = title;
		}
		
		public List<Vehicle> getList() {
			return list;
		}
	}
	
	public static final int PaddingLeft = 36;
	private Context parentContext;
	/**
	 * Starts empty, so both counts are zero before setNode is called.
	 */
	private List<Node> nodes = new ArrayList<Node>();
	
	public TreeVhcAdapter(Context context) {
		this.parentContext = context;
	}
	
	public void setNode(List<Node> nodes) {
		this.nodes = nodes;
	}
	
	private TextView getTextView(int paddingLeft) {
		// Rows fill the parent's width and have a fixed height of 30 passed through
		// PhoneEnvUtils.dpTopx; the left padding goes through the same call.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, PhoneEnvUtils.dpTopx(parentContext, 30));
		TextView textView = new TextView(parentContext);
		textView.setLayoutParams(lp);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		textView.setBackgroundResource(R.drawable.yixuan_bg);
		textView.setTextColor(Color.BLACK);
		textView.setPadding(PhoneEnvUtils.dpTopx(parentContext, paddingLeft), 0, 0, 0);
		return textView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return nodes.get(groupPosition).list.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// With PaddingLeft at 36 the child indent value is 54, so vehicles sit to the right of
		// their group title.
		TextView tv = getTextView(PaddingLeft + 18);
		tv.setText(((Vehicle) getChild(groupPosition, childPosition)).getName());
		return tv;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return nodes.get(groupPosition).list.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return nodes.get(groupPosition).title;
	}

	@Override
	public int getGroupCount() {
		return nodes.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		// 组名后显示车辆数, 如 "G1   (3)"
		TextView tv = getTextView(PaddingLeft);
		tv.setText(getGroup(groupPosition) + "   (" + getChildrenCount(groupPosition) + ")");
		return tv;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
