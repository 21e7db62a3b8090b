/*
 * Shows vehicle groups as an expandable checkbox list and keeps the user's vehicle selection in
 * sync with the screen and with stored preferences. Each child row is rebuilt with a fresh
 * CheckBox whose view id is the vehicle id, and it is pre-ticked when that id is in
 * selectedVehicles. Ticking or unticking a row goes through onCheckedChanged, which updates both
 * selectedVehicles and VhcAlreadychooseActivity.selectedVhc and saves them as JSON. getGroupView
 * derives each group's select-all icon by building the child rows and counting ticked boxes, and
 * it also saves the selection every time a group is drawn. Clicking that icon ticks or clears the
 * whole group.
 */
package cn.lantaria.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lantaria.R;
import cn.lantaria.business.VhcAlreadychooseActivity;
import cn.lantaria.pojo.Vehicle;
import cn.lantaria.util.PhoneEnvUtils;
import cn.lantaria.util.UtilData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is also the change listener for every child CheckBox it creates, so all ticks funnel
 * into one handler.
 */
public class TreeViewAdapter extends BaseExpandableListAdapter  implements CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Each entry is one group, and its position in this list is the group position the list view
	 * asks for.
	 */
	List<TreeNode> treeNodes = new ArrayList<TreeNode>();
	private Context parentContext;
	/**
	 * This is the selection list given by the caller and changed in place, so the caller sees
	 * every add and remove.
	 */
	private List<Vehicle> selectedVehicles;
	public static final int PaddingLeft = 36;
	/**
	 * The private "data" preferences file that holds the saved selection JSON.
	 */
	private SharedPreferences spf=null;
	
	/**
	 * Points at the icon of the group drawn most recently and is reassigned on each getGroupView
	 * call.
	 */
	private ImageView img;
	public TreeViewAdapter()
	{
		
	}
	/**
	 * A context is required here, because spf and parentContext are only set by this constructor
	 * and the drawing methods use both.
	 */
	public TreeViewAdapter(Context context,int myPaddingLeft,List<Vehicle> selectedVehicles){
		this.parentContext = context;
		this.selectedVehicles=selectedVehicles;
		spf=context.getSharedPreferences("data", Context.MODE_PRIVATE);
	}
	

	/**
	 * parent is the group label, shown through its toString(), and childs holds the vehicles
	 * listed under it.
	 */
	public static class TreeNode {
		public Object parent;
		public List<Vehicle> childs = new ArrayList<Vehicle>();
	}
	
	public List<TreeNode> GetTreeNode(){
		return treeNodes;
	}
	
	public void UpdateTreeNode(List<TreeNode> nodes){
		treeNodes = nodes;
	}
	
	public void RemoveAll(){
		treeNodes.clear();
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return treeNodes.get(groupPosition).childs.get(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return treeNodes.get(groupPosition).childs.size();
	}

	/**
	 * Builds a full-width row 30dp tall with black text, left-aligned and vertically centred.
	 */
	public TextView getTextView(Context context) {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, PhoneEnvUtils.dpTopx(parentContext,30));
		TextView textView = new TextView(context);
		textView.setLayoutParams(lp);		
		textView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);				
		textView.setBackgroundResource(R.drawable.yixuan_bg); 
		textView.setTextColor(Color.BLACK);
		return textView;
	}

	/**
	 * Builds a 30dp tall CheckBox with a 15dp left indent and the unchecked drawable.
	 */
	public CheckBox getCheckBox(Context context){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  
			    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
			    PhoneEnvUtils.dpTopx(parentContext,30));  	  
		params.leftMargin = PhoneEnvUtils.dpTopx(parentContext,15);
		params.rightMargin = 0;
		params.bottomMargin = 0;
		params.topMargin = 0;	
		  
		CheckBox cb = new CheckBox(context);
		cb.setLayoutParams(params);		
		cb.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);				
		cb.setTextColor(Color.BLACK);
		cb.setButtonDrawable(R.drawable.check);
		return cb;
	}
	/**
	 * convertView is ignored, so every call builds a new row; getGroupView and the select-all
	 * handler use this to get a CheckBox for a given child.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition,final boolean isLastChild, View convertView, final ViewGroup parent) {
		LinearLayout layout=new LinearLayout(parentContext);
		final Vehicle vhc = (Vehicle) getChild(groupPosition, childPosition);
		final CheckBox cb = getCheckBox(parentContext);
		
		// Marks the box as ticked when any selected vehicle has the same id, comparing by int
		// value.
		if(selectedVehicles != null){
		for(int i=0; i<selectedVehicles.size();i++)
		{
			if(selectedVehicles.get(i).getId().intValue() == vhc.getId().intValue()){
				cb.setChecked(true);
				cb.setButtonDrawable(R.drawable.checked);
			}
		}
		}
		
		// Using the vehicle id as the view id lets callers find this box with
		// findViewById(vehicleId).
		cb.setId(vhc.getId());
		cb.setText(vhc.getName());
		// The listener is attached after setChecked, so the pre-tick above does not call
		// onCheckedChanged and does not add the vehicle again.
		cb.setOnCheckedChangeListener(this);
		layout.addView(cb);
		return layout;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View relativeLayout = convertView;
		// Inflates the group row only when there is no view to reuse.
		if (relativeLayout == null) {
			LayoutInflater layoutInflater;
			layoutInflater = (LayoutInflater) parentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			relativeLayout = layoutInflater.inflate(R.layout.layout_group_item, null);
		}
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, PhoneEnvUtils.dpTopx(parentContext,30));
		TextView title = (TextView)relativeLayout.findViewById(R.id.textView_group_item);
		title.setText(getGroup(groupPosition).toString());
		title.setTextColor(Color.BLACK);
		final boolean isLastChild = isExpanded;
		
		img = (ImageView)relativeLayout.findViewById(R.id.group_item_check_flag);
		List<Vehicle> list = treeNodes.get(groupPosition).childs;
		//实现图标点击变化和全选功能
		int number = -1;
		// number stays -1 while no box is ticked and then jumps to the exact count, so three
		// children with two ticked give 2, and none ticked give -1.
		for(int j=0;j<list.size();j++){//检查该车组中被选择的车辆的数量
			LinearLayout linearLayout = (LinearLayout) getChildView(groupPosition, j, isLastChild, relativeLayout, parent);
			CheckBox cb = (CheckBox)linearLayout.findViewById(list.get(j).getId());
			if(cb.isChecked()){
				if(number==-1){
					number++;
				}
				number++;
			}
		}
		
		boolean chooseAll = false;
		// A non-empty group counts as fully chosen only when number equals its size, so 2 of 3 is
		// not. An empty group skips this test and shows the checked icon.
		if((list!=null&&list.size()!=0)&&(number!=list.size()||list.size()==0)){
			//该车组的子车中没有全部被选中
			chooseAll = false;
		}else{
			chooseAll = true;
		}
		
		if(chooseAll){
			img.setBackgroundResource(R.drawable.checked);
		}else{
			img.setBackgroundResource(R.drawable.check);
		}
		final int positionGroup = groupPosition;
		final boolean allChosen = chooseAll;
		// The click captures allChosen from this drawing, so a click acts on the state the icon
		// showed.
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The handler posts to the current thread's looper, so the work runs after the
				// click has been handled.
				Handler handler = new Handler();
		   	    handler.post(new Runnable() {
		   	        public void run() {
		   	        	// Select-all ticks only children that are not yet checked; ticking adds the
		   	        	// vehicle through onCheckedChanged, so vehicles are not added a second time.
		   	        	if(allChosen==false){//不全选
				   	        //全选
				   	        List<Vehicle> list = treeNodes.get(positionGroup).childs;
							// Each child row is rebuilt so that its CheckBox carries this adapter
							// as listener.
							for(int j=0;j<list.size();j++){
								LinearLayout linearLayout = (LinearLayout) getChildView(positionGroup, j, isLastChild, v, parent);
								CheckBox cb = (CheckBox)linearLayout.findViewById(list.get(j).getId());
								if(!cb.isChecked()){
									cb.setChecked(true);
									cb.setButtonDrawable(R.drawable.checked);
								}
							}
		   	        	}else{//全选
		   	        		// Clearing removes matching vehicles from selectedVehicles directly,
		   	        		// and only then rebuilds the row, which now starts unticked.
		   	        		List<Vehicle> list = treeNodes.get(positionGroup).childs;
							for(int k=0;k<list.size();k++){
								for(int j=0;j<selectedVehicles.size();j++)
								{
									if(selectedVehicles.get(j).getId().equals(list.get(k).getId())){
										selectedVehicles.remove(j);
										LinearLayout linearLayout = (LinearLayout) getChildView(positionGroup, k, isLastChild, v, parent);
										CheckBox cb = (CheckBox)linearLayout.findViewById(list.get(k).getId());
										cb.setChecked(false);
										cb.setButtonDrawable(R.drawable.check);
									}
								}
							}
		   	        	}
		   	        	// Set to 1 after every selection change here and in onCheckedChanged.
		   	        	UtilData.listener = 1;
		   	        	// Redraws the group rows, which save the selection and update the icon.
		   	        	notifyDataSetChanged();
		   	        }
		   	    });
			}
		});
		
		// Indents the group row by 40dp and makes it full width and 30dp tall.
		relativeLayout.setPadding(PhoneEnvUtils.dpTopx(parentContext,40), 0, 0, 0);
		relativeLayout.setLayoutParams(lp);
		//创建json串
		String selJson = createJSON("select_vhc", selectedVehicles);
		System.out.println(selJson);
		//保存
		SharedPreferences.Editor editor = spf.edit();
		// The key is prefixed with UtilData.id, so each id value keeps its own saved selection.
		editor.putString(UtilData.id+"_selected_vhc_json", selJson);
		editor.commit();
		
		return relativeLayout;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are their positions within the group.
		return childPosition;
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
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
    /**
     * Writes allData as one "vhc" element per vehicle under rootTag, into createdXML.xml at the
     * external storage root.
     */
    public void createXML(String rootTag, List<Vehicle> allData) {
		Document document = new Document();
		Element rootElement = new Element(rootTag);
		document.setRootElement(rootElement);
		if (allData != null) {
			Iterator<Vehicle> iter = allData.iterator();
			if (iter != null) {
				while (iter.hasNext()) {
					Vehicle vhc = iter.next();
					Element el = new Element("vhc");
					el.setAttribute("id", vhc.getId()+"");
					el.setAttribute("name", vhc.getName());
					el.setAttribute("recvtime", vhc.getRecvtime() == null ? "" : vhc.getRecvtime());
					el.setAttribute("lat", vhc.getLat()+"");
                    // lat_xz is always written as "0.0", while lng_xz copies the lng value.
                    el.setAttribute("lat_xz", "0.0");
					el.setAttribute("lng", vhc.getLng()+"");
					el.setAttribute("lng_xz", vhc.getLng()+"");
					el.setAttribute("cstate", vhc.getCstate() == null ? "" : vhc.getCstate());
					el.setAttribute("veo", vhc.getVeo()+"");
					el.setAttribute("direct", vhc.getDirect()+"");
					el.setAttribute("temperature", vhc.getTemperature()+"");
					el.setAttribute("oil", vhc.getOil()+"");
					el.setAttribute("oilMN1", "");
					el.setAttribute("oilMN2", "");
					el.setAttribute("distance", "");
					el.setAttribute("totalDistance", vhc.getTotaldistance()+"");
					el.setAttribute("av", vhc.getAv()+"");
					el.setAttribute("posinfo", vhc.getPosinfo() == null ? "" : vhc.getPosinfo());
					el.setAttribute("imgCount", "");
					el.setAttribute("subpath", "");
					rootElement.addContent(el);
				}
			}
		}
		try {
			File file = new File(Environment.getExternalStorageDirectory()
					.getPath()
					+ File.separator + "createdXML.xml");
			// Writes nothing when external storage is not mounted; it only prints the state.
			boolean flag = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (flag == false) {
				System.out.println("储存卡不存在或不能读写:" + flag);
			} else {
				if (!file.exists()) {
					file.createNewFile();
				}
				System.out.println("文件是否存在:" + file.getName() + ","
						+ file.exists());
				// An existing file is overwritten, and the XML is encoded as UTF-8.
				PrintStream oos = new PrintStream(file);
				XMLOutputter out = new XMLOutputter();
				out.setEncoding("UTF-8");
				out.output(document, oos);
				System.out.println(document);
				oos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    } 
    
    /**
     * Returns null for a null list. For an empty list, or one with only null entries, it returns
     * "{}", because the "selected_vhc" key is only set inside the loop.
     */
    public String createJSON(String rootTag, List<Vehicle> allData){
		if (allData != null) {
			JSONObject jsObj = new JSONObject();
			JSONArray arr = new JSONArray();
			for (int i = 0; i < allData.size(); i++) {
				Vehicle vhc = allData.get(i);
				if(vhc != null){
					JSONObject obj = new JSONObject();
					try {
						obj.put("id", vhc.getId()+"");
						obj.put("name", vhc.getName());
						obj.put("recvtime", vhc.getRecvtime() == null ? "" : vhc.getRecvtime());
						obj.put("lat", vhc.getLat()+"");
						obj.put("lat_xz", "0.0");
						obj.put("lng", vhc.getLng()+"");
						obj.put("lng_xz", vhc.getLng()+"");
						obj.put("cstate", vhc.getCstate() == null ? "" : vhc.getCstate());
						obj.put("veo", vhc.getVeo()+"");
						obj.put("direct", vhc.getDirect()+"");
						obj.put("temperature", vhc.getTemperature()+"");
						obj.put("oil", vhc.getOil()+"");
						obj.put("oilMN1", "");
						obj.put("oilMN2", "");
						obj.put("distance", "");
						obj.put("totalDistance", vhc.getTotaldistance()+"");
						obj.put("av", vhc.getAv()+"");
						obj.put("posinfo", vhc.getPosinfo() == null ? "" : vhc.getPosinfo());
						obj.put("imgCount", "");
						obj.put("subpath", "");
						arr.put(obj);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					try {
						// The same array is put again after each vehicle, so the key ends up
						// holding every entry added.
						jsObj.put("selected_vhc", arr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			System.out.println(jsObj.toString());
			return jsObj.toString();
		}
		return null;
    }
	/**
	 * Untick removes the first entry with the box's id from both lists. Tick adds a new Vehicle
	 * holding only the id and the box's text, so the saved JSON has default values for the other
	 * fields.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		if(!isChecked ){
			//取选
			for(int i=0; i<selectedVehicles.size();i++)
			{
				// The CheckBox view id was set to the vehicle id in getChildView, which is what
				// makes this match work.
				if(selectedVehicles.get(i).getId().intValue() == buttonView.getId()){
					//移除子监听器中的数据
					selectedVehicles.remove(i);
					//移除主监听器中的数据
					for(int j=0; j<VhcAlreadychooseActivity.selectedVhc.size();j++){
						if(VhcAlreadychooseActivity.selectedVhc.get(j).getId().intValue() == buttonView.getId()){
							VhcAlreadychooseActivity.selectedVhc.remove(j);
							break;
						}
					}
					buttonView.setButtonDrawable(R.drawable.check);
					break;
				}
			}
		
		}
		else{
			// The same Vehicle instance goes into both lists.
			Vehicle vhc = new Vehicle();					
			vhc.setId(buttonView.getId());
			vhc.setName(buttonView.getText().toString());
			//添加到子监听器中
			selectedVehicles.add(vhc);
			//添加到主监听器中
			VhcAlreadychooseActivity.selectedVhc.add(vhc);
			buttonView.setButtonDrawable(R.drawable.checked);
		}	
		
		//创建json串
		String selJson = createJSON("select_vhc", selectedVehicles);
		System.out.println(selJson);
		//保存
		SharedPreferences.Editor editor = spf.edit();
		editor.putString(UtilData.id+"_selected_vhc_json", selJson);
		editor.commit();
		// notifyDataSetChanged redraws the groups, which recomputes each select-all icon and saves
		// the selection again.
		UtilData.listener = 1;
		notifyDataSetChanged();//刷新样式
	}
}
