/*
 * Backs an expandable list of marker groups: each TreeNode is one group row, and its markers are
 * child rows drawn as check boxes. Ticks are kept in the selectedMarker list passed to the
 * constructor, which is changed in place so the caller sees them. When a group has markers, its
 * icon ticks or unticks all of them. When it has none, the icon offers to delete the group on the
 * server, reload the marker group data and drop the row. Selection changes set UtilData.listener
 * to 4 and call notifyDataSetChanged, so rows are rebuilt from selectedMarker.
 */
package cn.lantaria.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.pojo.Marker;
import cn.lantaria.util.Base64;
import cn.lantaria.util.GpsEvent;
import cn.lantaria.util.PhoneEnvUtils;
import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.UtilData;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TreeMarkerAdapter extends BaseExpandableListAdapter {
	/**
	 * One group: id is its row id, parent is the label whose toString becomes the title, and
	 * childs are its markers.
	 */
	public static class TreeNode {
		public Integer id;
		public Object parent;
		public List<Marker> childs;
		
		public TreeNode(){
			childs = new ArrayList<Marker>();
		}
	}
	
	public final static int ItemHeight = 58;
	public final static int PaddingLeft = 36;
	/**
	 * Base indent in pixels; children add PaddingLeft to it, and group rows add 18.
	 */
	private int myPaddingLeft = 0;
	private Context parentContext;
	private LayoutInflater layout;
	private List<Marker> selectedMarker;
	/**
	 * Icon of the most recently drawn group row; each draw overwrites it.
	 */
	private ImageView img;
	
	private AlertDialog alert;
	/**
	 * Replaced wholesale by UpdateTreeNode, so callers own the list they pass in.
	 */
	List<TreeNode> treeNodes = new ArrayList<TreeNode>();

	public List<TreeNode> GetTreeNode() {
		return treeNodes;
	}

	public void UpdateTreeNode(List<TreeNode> nodes) {
		treeNodes = nodes;
	}

	public void RemoveAll() {
		treeNodes.clear();
	}
	
	public TreeMarkerAdapter(){
		
	}

	public TreeMarkerAdapter(Context context, int paddingLeft, List<Marker> selectedMarker) {
		this.parentContext = context;
		this.myPaddingLeft = paddingLeft;
		// Kept by reference, not copied.
		this.selectedMarker =selectedMarker;
		layout = (LayoutInflater) parentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return treeNodes.get(groupPosition).childs.get(childPosition);
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public CheckBox getChildView(final int position, int childPosition, boolean isLastChild, View v, ViewGroup group) {
		// Each call builds a new box, so getGroupView can call this just to learn whether a child
		// is ticked.
		Marker marker = (Marker) getChild(position, childPosition);
		final CheckBox cb =getCheckBox(parentContext);
		if(selectedMarker !=null) {
			for(int i=0;i<selectedMarker.size();i++) {
				// Ids are compared as int values. A match ticks the box before the listener is
				// attached, so restoring state doesn't add the marker again.
				if(selectedMarker.get(i).getId().intValue() ==marker.getId().intValue()) {
					cb.setChecked(true);
					cb.setButtonDrawable(R.drawable.checked);
				}
			}
		}
		
		cb.setId(marker.getId());
		cb.setText(marker.getName());
		cb.setPadding(myPaddingLeft + PaddingLeft, 0, 0, 0);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					// A new Marker holding only the box id and text is stored; removal later
					// matches on id alone, so the original object isn't needed.
					Marker mar =new Marker();
					mar.setId(buttonView.getId());
					mar.setName(buttonView.getText().toString());
					selectedMarker.add(mar);
					cb.setButtonDrawable(R.drawable.checked);
				} else {
					cb.setButtonDrawable(R.drawable.check);
					// Only the first entry with that id is removed.
					for(int i=0;i<selectedMarker.size();i++) {
						if(selectedMarker.get(i).getId().intValue() ==buttonView.getId()) {
							selectedMarker.remove(i);
							break;
						}
					}
				}
				UtilData.listener =4;
				notifyDataSetChanged();
			}
		});
		return cb;
	}
	
	public TextView getTextView(Context context) {
		AbsListView.LayoutParams lp =new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,PhoneEnvUtils.dpTopx(parentContext, 30f));
		TextView textView = new TextView(context);
		textView.setLayoutParams(lp);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setBackgroundResource(R.drawable.yixuan_bg);
		textView.setTextColor(R.string.color_textview_group_vehicle);
		return textView;
	}
	
	public CheckBox getCheckBox(Context context) {
		AbsListView.LayoutParams lp =new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,PhoneEnvUtils.dpTopx(parentContext, 30f));
		CheckBox cb =new CheckBox(context);
		cb.setLayoutParams(lp);
		cb.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		cb.setTextColor(R.string.color_textview_group_vehicle);
		cb.setButtonDrawable(R.drawable.check);
		return cb;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return treeNodes.get(groupPosition).parent;
	}

	@Override
	public int getGroupCount() {
		return treeNodes.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// hasStableIds returns true because these ids come from the node, not from its position.
		return treeNodes.get(groupPosition).id.intValue();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return treeNodes.get(groupPosition).childs.size();
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, final ViewGroup parent) {
		View groupRow = convertView;
		if (groupRow == null) {
			// A reused row is only refilled; the title, icon and listener are all set again below.
			groupRow = layout.inflate(R.layout.layout_group_item, null);	// 生成行布局
		}
		
		AbsListView.LayoutParams lp =new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,PhoneEnvUtils.dpTopx(parentContext, 30f));
		final TextView title =(TextView) groupRow.findViewById(R.id.textView_group_item);
		title.setText(getGroup(groupPosition).toString() + "   (" + getChildrenCount(groupPosition) + ")");
		title.setTextColor(R.string.color_textview_group_vehicle);
		img =(ImageView) groupRow.findViewById(R.id.group_item_check_flag);
		
		List<Marker> list =treeNodes.get(groupPosition).childs;
		// Counts ticked children. plus starts at -1 and jumps to 1 on the first tick, so it ends
		// at the number ticked, or -1 when none. With 3 children and 2 ticked it is 2, so the icon
		// shows unticked.
		int plus=-1;
		boolean choose=false;
		if(list.size() !=0) {
			for(int i=0;i<list.size();i++) {
				final CheckBox cb =getChildView(groupPosition, i, isExpanded, groupRow, parent);
				if(cb.isChecked()) {
					if(plus==-1) plus++;
					plus++;
				}
			}
			
			if(plus==list.size() && list.size()!=0) {
				choose =true;
			} else {
				choose =false;
			}
			
			if(choose) {
				img.setBackgroundResource(R.drawable.checked);
			} else {
				img.setBackgroundResource(R.drawable.check);
			}
			
			final boolean allChecked =choose;
			
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// A delay of 0 still queues the change to run after the current click handling
					// returns.
					new Handler().postDelayed(new Runnable(){
						public void run() {
							// When every child was ticked, all of them are removed from
							// selectedMarker by id. Otherwise each unticked child is added as its
							// own Marker object, once: its box's listener, which would add it
							// again, is taken off before the box is ticked, and the tree is
							// redrawn after the loop.
							if(allChecked) {
								List<Marker> list =treeNodes.get(groupPosition).childs;
								for(int i=0;i<list.size();i++) {
									for(int j=0;j<selectedMarker.size();j++) {
										final CheckBox cb =getChildView(groupPosition, i, isExpanded, v, parent);
										if(selectedMarker.get(j).getId().equals(list.get(i).getId())) {
											selectedMarker.remove(j);
											cb.setChecked(false);
											cb.setButtonDrawable(R.drawable.check);
										}
									}
								}
							} else {
								List<Marker> list =treeNodes.get(groupPosition).childs;
								for(int i=0;i<list.size();i++) {
									final CheckBox cb =getChildView(groupPosition, i, isExpanded, v, parent);
									if(!cb.isChecked()) {
										selectedMarker.add(list.get(i));
										cb.setOnCheckedChangeListener(null);
										cb.setChecked(true);
										cb.setButtonDrawable(R.drawable.checked);
									}
								}
							}
							UtilData.listener =4;
							notifyDataSetChanged();
						}
					}, 0);
				}
			});
		} else {
			// A group with no markers shows a delete icon instead of a select-all toggle.
			img.setBackgroundResource(R.drawable.delete);
			img.setPadding(0, 0, 5, 0);
			img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alert =new AlertDialog.Builder(parentContext)
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// The spinner stays up until handleMessage dismisses the
									// dialog it receives as msg.obj.
									final ProgressDialog pd =new ProgressDialog(parentContext);
									pd.setMessage("数据正在提交...");
									pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									pd.show();
									// Created on the thread that handles the dialog click, so
									// handleMessage and the Runnable it posts run on that thread's
									// looper.
									final Handler handler =new Handler() {
										@Override
										public void handleMessage(Message msg) {
											// The request is the delete command plus the group id,
											// joined by &. The reply is JSON whose success field
											// must be 1.
											String params =GpsEvent.delMarkersGroup + "&" +
													getGroupId(groupPosition);
											String result =UtilData.search(params, UtilData.address);
											if(result != null) {
												try {
													JSONObject jsonObject =new JSONObject(result);
													if(jsonObject.getInt("success") ==1) {
														// After the delete, the marker group list for
														// UtilData.id is fetched again, and its Base64 data
														// is decoded as UTF-8 into
														// UtilData.groups_marker_xml.
														String pms =GpsEvent.markerGroup + "&" + UtilData.id;
														String res =UtilData.search(pms, UtilData.address);
														
														if(res != null) {
															jsonObject =new JSONObject(res);
															if(jsonObject.getInt("success") ==1) {
																String tempxml =jsonObject.getString("data");
																// 将返回的标注gps信息转换成xml
																try {
																	UtilData.groups_marker_xml = new String(
																			Base64.decode(tempxml), "UTF-8");
																} catch (UnsupportedEncodingException e) {
																}
																
																// The row is removed only after both requests
																// succeed. A null reply, a failed step or a JSON
																// error leaves the tree as it was.
																post(new Runnable() {
																	@Override
																	public void run() {
																		treeNodes.remove(groupPosition);
																		notifyDataSetChanged();
																	}
																});
															}
														}
													}
												} catch (JSONException e) {
												}
											}
											// Reached whatever the requests returned, so the
											// progress dialog closes in each of those cases.
											ProgressDialog pd =(ProgressDialog) msg.obj;
											pd.dismiss();
											super.handleMessage(msg);
										}
									};
									// 添加忙碌提示
									new ProgressThread(handler, pd).start();
								}
							})
							.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// alert holds the dialog most recently built by a delete
									// click.
									alert.cancel();
								}
							}).create();
					alert.setMessage("是否要删除标注分组'" + getGroup(groupPosition) + "'");
					alert.show();
				}
			});
		}
		
		// Group rows are indented by the base padding plus 18 px and given a height of 30 dp.
		groupRow.setPadding(myPaddingLeft + 18, 0, 0, 0);
		groupRow.setLayoutParams(lp);
		
		return groupRow;
	}
}
