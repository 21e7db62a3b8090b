/*
 * Lists saved user entries of the form name##type and shows only the part before "##". setItems
 * swaps in a new list without refreshing, so the caller must notify the view afterwards. A null
 * list shows no rows.
 */
package cn.lantaria.adapter;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lantaria.R;

/**
 * 已保存用户的下拉列表，每项为 "用户名##用户类型(1个人/0企业)"
 */
public class ShowUserAdapter extends BaseAdapter {
	private Context context;
	private List<String> items;

	public ShowUserAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
	}

	public void setItems(List<String> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_user, null);
		}
		// 只显示用户名，"##"后的用户类型不显示
		String item = items.get(position);
		// For "user01##1" the index is 6 and the text shown is "user01". An item without "##" is
		// shown whole.
		int index = item.indexOf("##");
		((TextView) convertView.findViewById(R.id.tvuserName))
				.setText(index == -1 ? item : item.substring(0, index));
		return convertView;
	}
}
