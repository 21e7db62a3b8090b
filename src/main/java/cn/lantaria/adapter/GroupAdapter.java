/*
 * Lists groups as check boxes and records which ones the user has ticked. Each getView builds a
 * new CheckBox and ticks it when the group id appears in checkedGroups, adding that group to
 * selectedGroups. Later ticks and unticks add to or remove from that same list, which
 * getSelectedGroups hands out.
 */
package cn.lantaria.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.lantaria.R;
import cn.lantaria.pojo.Group;
import cn.lantaria.util.PhoneEnvUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends BaseAdapter {
	
	//临时变量
	private Group group;
	
	private Context context;
	private List<Group> groups;
	/**
	 * Ids of groups ticked before display; null means none.
	 */
	private int[] checkedGroups;
	private List<Group> selectedGroups;
	
	/**
	 * 构造函数
	 * @param context 父容器
	 * @param groups 需要展示的数据
	 * @param checkedGroups 以选中的项
	 */
	public GroupAdapter(Context context, List<Group> groups, int[] checkedGroups) {
		this.context =context;
		this.groups =groups;
		this.checkedGroups =checkedGroups;
		this.selectedGroups = new ArrayList<Group>();
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are group ids, which also become the check box ids the listener matches on.
		return groups.get(position).getId();
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		// convertView is ignored, so each draw returns a fresh box with no listener yet.
		final CheckBox cb = getCheckBox(context);
		group =groups.get(position);
		cb.setText(group.getName());
		cb.setTextColor(Color.BLACK);
		cb.setId(group.getId());
		if(checkedGroups != null) {
			for(int i=0;i<checkedGroups.length;i++) {
				int id =checkedGroups[i];
				if(group.getId() == id) {
					cb.setChecked(true);
					cb.setButtonDrawable(R.drawable.checked);
					// This runs every time a preselected row is drawn; the group is added only once.
					if(!selectedGroups.contains(group)) {
						selectedGroups.add(group);
					}
				}
			}
		}
		
		// Attached after any preset tick, so restoring checkedGroups does not fire it.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int cbId =buttonView.getId();
				if(isChecked) {
					for(int i=0;i<groups.size();i++) {
						if(cbId == groups.get(i).getId()) {
							selectedGroups.add(groups.get(i));
							buttonView.setButtonDrawable(R.drawable.checked);
						}
					}
				} else {
					for(int i=0;i<selectedGroups.size();i++) {
						if(selectedGroups.get(i).getId()==cbId) {
							// Stepping i back after a removal rechecks the same index. For ids [3,
							// 3, 5], unticking 3 removes index 0, then index 0 again, leaving [5].
							selectedGroups.remove(i--);
							buttonView.setButtonDrawable(R.drawable.check);
						}
					}
				}
			}
		}); 
		
		return cb;
	}
	
	/**
	 * 获取checkbox
	 * @param context 父容器
	 * @return checkbox对象
	 */
	public CheckBox getCheckBox(Context context) {
		// Rows are 30 dp tall, converted to pixels, and the unticked drawable is the default.
		AbsListView.LayoutParams lp =new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,PhoneEnvUtils.dpTopx(this.context, 30f));
		CheckBox cb =new CheckBox(context);
		cb.setLayoutParams(lp);
		cb.setTextColor(R.color.list_item_textcolor);
		cb.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		cb.setButtonDrawable(R.drawable.check);
		return cb;
	}
	
	/**
	 * 获得选中的对象
	 * @return 所有选中的对象
	 */
	public List<Group> getSelectedGroups() {
		return selectedGroups;
	}

}
