/*
 * Shows the markers held in UtilData.selected_marker as a searchable list and hands the tapped
 * marker's id, lat and lng back to the caller under result code 88. loadMarkers builds the
 * unfiltered list. Each text change calls search, which keeps the markers whose name contains the
 * typed text, ignoring case, or falls back to loadMarkers when the box is blank. Both methods
 * replace whatever ListView sits in linearLayout_listview, so only one list is shown at a time.
 * The back button and the Back key finish without a result, using the same exit animation.
 */
package cn.lantaria.business;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;

import cn.lantaria.R;
import cn.lantaria.pojo.Marker;
import cn.lantaria.util.UtilData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarkerChooseActivity extends Activity implements OnClickListener,TextWatcher{

	/**
	 * Container whose only child is the current ListView; loadMarkers and search empty it before
	 * adding a new one.
	 */
	private LinearLayout linearLayout_listview;
	private EditText editText_search;
	/**
	 * Matches from the last non-blank search, in the same order as the rows shown, so the search
	 * list's click handler can index it by row position.
	 */
	private List<Marker> search;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the window opens, so the list is visible until the
		// search box is tapped.
		super.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.layout_vhc_manager);
		setContentView(R.layout.layout_mark_alreadychoose);
		this.findViewById(R.id.back).setOnClickListener(this);
		linearLayout_listview = (LinearLayout)this.findViewById(R.id.linearLayout_listview_mark);
		editText_search = (EditText)findViewById(R.id.editText_search);
		// From here on every edit, including clearing the box, rebuilds the list through
		// afterTextChanged.
		editText_search.addTextChangedListener(this);
		loadMarkers();
		}

    /**
     * Builds a new ListView with one row per marker in the shared list, each with the same icon
     * and the marker name, and swaps it into the container; a null or empty shared list gives an
     * empty ListView.
     */
    private void loadMarkers(){
		final ListView lv = new ListView(this);
    	lv.setCacheColorHint(Color.TRANSPARENT);
    	lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The shared list is read again at click time, and row i was built from its
				// element i; the size check ignores taps on rows that no longer have a marker
				// behind them.
				List<Marker> list = UtilData.selected_marker;
				if (list!=null && list.size()>0 && position<list.size()) {
					Marker marker = list.get(position);
					Intent intent = new Intent();
					intent.putExtra("markerId", marker.getId());
					intent.putExtra("lat",marker.getLat());
					intent.putExtra("lng",marker.getLng());
					// The caller gets markerId, lat and lng only under result code 88.
					MarkerChooseActivity.this.setResult(88,intent);
					MarkerChooseActivity.this.finish();
			    	// No enter animation and pull_left_in as the exit animation; the call comes
			    	// right after finish so it applies to this closing screen.
			    	MarkerChooseActivity.this.overridePendingTransition(0, R.anim.pull_left_in);	
				}
			}
		});
		List<HashMap<String, Object>> mylist = new ArrayList<HashMap<String,Object>>();
		List<Marker> selected = UtilData.selected_marker;
		if(selected!=null && selected.size()>0){
			for(int i=0;i<selected.size();i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
				// Keys match the from-array given to SimpleAdapter; every row gets the same
				// drawable resource id, an Integer, for its image.
				map.put("listView_imageView_item", R.drawable.biaozhu);
				map.put("listView_textview_item", selected.get(i).getName());
				mylist.add(map);
			}
		}
		SimpleAdapter adapter = new SimpleAdapter(this, mylist, R.layout.layout_listview_item, new String[]{"listView_imageView_item","listView_textview_item"}, new int[]{R.id.listView_imageView_item,R.id.listView_textview_item});
    	// The binder only handles a Bitmap bound to an ImageView; here the image value is an
    	// Integer resource id, so it returns false and SimpleAdapter sets the image from the
    	// resource id itself.
    	adapter.setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if ((view instanceof ImageView) & (data instanceof Bitmap)) {
	        		   ImageView iv = (ImageView)view;
	        		   Bitmap bm = (Bitmap)data;
	        	       iv.setImageBitmap(bm);
	        	       return true;
	        	 }
				return false;
			}
        });
    	ViewGroup.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
    	lv.setAdapter(adapter);
    	// Removing the old list first keeps a single ListView in the container.
    	linearLayout_listview.removeAllViews();
    	linearLayout_listview.addView(lv,params);

    }
    /**
     * Filters the shared markers by the trimmed text, or restores the full list when the text is
     * empty after trimming. Example: "ab" matches "Cab" and "ABC" but not "a b".
     */
    private void search(){
    	String text = editText_search.getText().toString().trim();
    	if(text!=null && !"".equals(text)){
    		
    		// A fresh list per search, so its positions match the rows built below.
    		search = new ArrayList<Marker>();
    		final ListView lv = new ListView(this);
        	lv.setCacheColorHint(Color.TRANSPARENT);
        	lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (search != null && search.size()>0) {
						Marker marker = search.get(position);
						Intent intent = new Intent();
						intent.putExtra("lat", marker.getLat());
						intent.putExtra("lng", marker.getLng());
						intent.putExtra("markerId", marker.getId());
						MarkerChooseActivity.this.setResult(88, intent);
						MarkerChooseActivity.this.finish();
				    	MarkerChooseActivity.this.overridePendingTransition(0, R.anim.pull_left_in);	
					}
				
				}
			});
			// Shared-list order is kept, so row i of the filtered view is search.get(i).
			List<Marker> selected = UtilData.selected_marker;
			for(int i=0;i<selected.size();i++){
				Marker mk = selected.get(i);
					// Upper-casing both sides makes the match case-insensitive; indexOf above -1
					// means the text occurs anywhere in the name, which must be non-null.
					if(mk.getName().toUpperCase().indexOf(text.toUpperCase())>-1){
						search.add(mk);
					} 
			}
    		List<HashMap<String, Object>> mylist = new ArrayList<HashMap<String,Object>>();
    		if(search!=null && search.size()>0){
    			for(int i=0;i<search.size();i++){
    				HashMap<String, Object> map = new HashMap<String, Object>();
    				map.put("listView_imageView_item", R.drawable.biaozhu);
    				map.put("listView_textview_item", search.get(i).getName());
    				mylist.add(map);
    			}
    		}
    		SimpleAdapter adapter = new SimpleAdapter(this, mylist, R.layout.layout_listview_item, new String[]{"listView_imageView_item","listView_textview_item"}, new int[]{R.id.listView_imageView_item,R.id.listView_textview_item});
        	lv.setAdapter(adapter);
        	ViewGroup.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        	linearLayout_listview.removeAllViews();
        	linearLayout_listview.addView(lv,params);
    	}else{
    		// Reached for empty or whitespace-only text.
    		loadMarkers();
    		
    	}
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
	    	this.overridePendingTransition(0, R.anim.pull_left_in);
			break;
		default:
			break;
		}
	}
	@Override
	public void afterTextChanged(Editable s) {
		// Runs after each change, so the list is refiltered on every keystroke.
		search();
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back finishes with the same exit animation as the back button; other keys fall through.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 返回键  
			finish();
	    	this.overridePendingTransition(0, R.anim.pull_left_in);
			break;
		default:

		}
		return false;
	
	}
}
