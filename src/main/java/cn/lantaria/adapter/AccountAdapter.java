/*
 * Shows saved user entries in a list and lets each one be deleted. getView inflates
 * item_history_user for rows it can't reuse, keeps the row's views in a Holder stored as the row
 * tag, and fills them from the User at that position. The delete icon opens a confirmation dialog.
 * Confirming removes the user from UserDB and from the in-memory list, then redraws the list.
 */
package cn.lantaria.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.db.UserDB;
import cn.lantaria.pojo.User;

import java.util.List;

/**
 * @description  历史用户信息列表适配器
 */
public class AccountAdapter extends BaseAdapter{
	private Context context=null;
	private LayoutInflater inflater=null;
	private List<User> items=null;
	/**
	 * Created on the first confirmed delete and reused for later ones.
	 */
	private UserDB db=null; 
	
	public AccountAdapter(Context context,List<User> users) {
		this.context=context;
		this.inflater=LayoutInflater.from(context);
		this.items=users;
	}
	
	public List<User> getItems() {
		return items;
	}
	
	public void setItems(List<User> items) {
		// Replaces the list reference only; no redraw is triggered here.
		this.items = items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public User getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder=null;
		// With no row to reuse, a new row is built and carries its Holder as tag, so later calls
		// skip the findViewById lookups.
		if(convertView==null){
			convertView=inflater.inflate(R.layout.item_history_user, null);
			holder=new Holder();
			holder.tvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
			holder.tvServerInfo = (TextView) convertView.findViewById(R.id.tvServerInfo);
			holder.imgBtnDelUser = (ImageView) convertView.findViewById(R.id.imgDelUser);
			convertView.setTag(holder);
		}else{
			holder=(Holder) convertView.getTag();
		}
		if(holder!=null){
			convertView.setId(position);
			holder.setId(position);
			User user=items.get(position);
			holder.tvUserName.setText(user.getUserName());
			
			// Renders as ServerName(ServerIp)[type]: type 0 shows 企业用户 and any other value shows
			// 个人用户.
			holder.tvServerInfo.setText(user.getServerName()
					+ "(" + user.getServerIp() + ")" 
					+ "[" + (user.getUserType()==0 ? "企业用户" : "个人用户") + "]");
			// The listener is replaced on every bind, so after a delete and redraw each row's
			// button reads the position that row now holds.
			holder.imgBtnDelUser.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final String userName=items.get(position).getUserName();
					final Integer userType =items.get(position).getUserType();
					System.out.println("要删除的用户："+userName+",用户类型："+userType);
					AlertDialog.Builder builder=new AlertDialog.Builder(context);
					builder.setTitle("确认");
					builder.setMessage("您确定要删除此用户信息吗？");
					builder.setCancelable(true);
					builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(db==null){
								db=new UserDB(context);
							}
							// The record is removed by user name plus type, then the same position
							// is dropped from items so list and store stay in step.
							db.delete(userName,userType);
							items.remove(position);
							notifyDataSetChanged();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			});
		}
		return convertView;
	}
	
	/**
	 * @description 历史用户信息项
	 */
	class Holder{
		TextView tvUserName;
		TextView tvServerInfo;
		ImageView imgBtnDelUser;
		
		/**
		 * Gives the row's three child views the row position as their id, matching the id set on
		 * the row itself.
		 */
		void setId(int position){
			tvUserName.setId(position);
			tvServerInfo.setId(position);
			imgBtnDelUser.setId(position);
		}
	}

}
