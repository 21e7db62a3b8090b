/*
 * Lets the user pick a date, a begin time and an end time for a vehicle's track query, and either
 * returns them to the caller or opens PlayBackActivity with them. Starting values come from intent
 * extras, or from today and 00:00 to 23:59 when the extras are absent. A tap on any of the three
 * buttons goes through DateButtonOnClickListener, which posts a message to dialogHandler; the
 * handler then calls showDialog. The picker listeners write the int fields and call an
 * updateDisplay method, which refreshes the button label and the cached date, startTime and
 * endTime strings. The finish button rebuilds its result from the int fields, while playback sends
 * the cached strings.
 */
package cn.lantaria;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * 选择查询时间段的界面
 * @ClassName: SelectTimeActivity 
 *
 */
public class SelectTimeActivity extends Activity implements RadioButton.OnClickListener {
	/**
	 * These constants serve as both Message.what codes and managed dialog ids, so the handler and
	 * onCreateDialog must agree on them.
	 */
	private static final int SHOW_DATAPICK = 0;  
    private static final int SHOW_BEGIN = 1;  
    private static final int SHOW_END = 2;  
    private int _year;  
    /**
     * The month is zero-based, as in Calendar and DatePicker, so every place that shows or sends
     * it adds 1.
     */
    private int _month;  
    private int _day;  
    /**
     * Hours are 0 to 23, because the time pickers are built in 24-hour mode.
     */
    private int beginHour,beginMinute; 
    private int endHour,endMinute; 
    private Button time ,beginTime,btnEndTime; 
    //车辆信息
    private int vhcId = -1;
    private String vhcName = null;
    //选择模式 线段查询和点查询
    private RadioButton rbLine = null;
    private RadioButton rbPoint = null;
    /**
     * This is the cached "HH:mm:00" begin string sent to playback; updateDisplayBegin keeps it in
     * step with beginHour and beginMinute.
     */
    private String startTime = null;
    private String endTime = null;
    /**
     * onCreate stores this unpadded, while updateDisplay pads it; month index 2 and day 5 give
     * "...-3-5" first and "...-03-05" after a pick.
     */
    private String date = null;
    private boolean isAmap = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        super.setContentView(R.layout.select_time);
        
        Intent intent = getIntent();
        vhcId = intent.getIntExtra("vhcId", -1);
        vhcName = intent.getStringExtra("vhcName");
        isAmap = intent.getBooleanExtra("isAmap", true);
		
		// This must run after isAmap is read, because initView checks the map radio buttons from
		// it.
		initView();
        
        System.out.println("接收到的参数ID："+vhcId);
        System.out.println("接收到的参数vhcName："+vhcName);
        System.out.println("接收到的参数isAmap："+isAmap);
        
        String yearOfmonthOfday = intent.getStringExtra("yearOfmonthOfday");
        String beginHourOfMinute = intent.getStringExtra("beginHourOfMinute");
        String endHourOfMinute = intent.getStringExtra("endHourOfMinute");
        
        Calendar c = Calendar.getInstance(Locale.CHINA);
        // The extra is expected as year-month-day with a 1-based month; fewer than three parts or
        // non-numeric text makes indexing or parseInt throw during onCreate.
        if(yearOfmonthOfday != null && !yearOfmonthOfday.equals("")){
        	String[] args = yearOfmonthOfday.split("-");
        	_year = Integer.parseInt(args[0]);
        	_month = Integer.parseInt(args[1]) -1 ;
        	_day = Integer.parseInt(args[2]);
        }else{
        	 // Calendar.MONTH is already zero-based, so, unlike the branch above, no subtraction
        	 // is needed here.
        	 _year = c.get(Calendar.YEAR);  
             _month = c.get(Calendar.MONTH);  
             _day = c.get(Calendar.DAY_OF_MONTH);  
        }
        if(beginHourOfMinute != null && !beginHourOfMinute.equals("")){
        	String[] args = beginHourOfMinute.split(":");
        	beginHour = Integer.parseInt(args[0]);
        	beginMinute = Integer.parseInt(args[1]);
        }
        else{
        	// The default begin of 00:00 and end of 23:59 cover the whole selected day.
        	beginHour = 0;  
            beginMinute = 0;  
        }
        
        if(endHourOfMinute != null && !endHourOfMinute.equals("")){
        	String[] args = endHourOfMinute.split(":");
        	endHour = Integer.parseInt(args[0]);
        	endMinute = Integer.parseInt(args[1]);
        }
        else{
    	   endHour = 23;  
           endMinute = 59;  
        }
          
        time = (Button) findViewById(R.id.time);  
        time.setOnClickListener(new DateButtonOnClickListener());  
        time.setText("起始(结束)日期:" + _year + "-" + (_month + 1) + "-" + _day); 
        
        date = _year + "-" + (_month + 1) + "-" + _day;  
          
        beginTime = (Button) findViewById(R.id.beginTime);  
        beginTime.setOnClickListener(new DateButtonOnClickListener());  
        
        // Each part is padded to two digits, so hour 7 and minute 5 show as "07:05:00".
        beginTime.setText("起始时间:"  
                + ((beginHour < 10) ? "0" + beginHour + ":" : beginHour + ":")  
                + ((beginMinute < 10) ? "0" + beginMinute : beginMinute) + ":00");  
        startTime = ((beginHour < 10) ? "0" + beginHour + ":" : beginHour + ":")  
                + ((beginMinute < 10) ? "0" + beginMinute : beginMinute) + ":00";
          
        btnEndTime = (Button) findViewById(R.id.endTime);  
        btnEndTime.setOnClickListener(new DateButtonOnClickListener());  
        btnEndTime.setText("结束时间:"  
                + ((endHour < 10) ? "0" + endHour + ":" : endHour + ":")  
                + ((endMinute < 10) ? "0" + endMinute : endMinute) + ":" + "59");  
        
        endTime = ((endHour < 10) ? "0" + endHour + ":" : endHour + ":")  
                + ((endMinute < 10) ? "0" + endMinute : endMinute) + ":" + "59";
        //返回按钮
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The exit animation is set by overridePendingTransition right after finish; this
				// pattern repeats for every way out of the screen.
				finish();
				overridePendingTransition(0, R.anim.pull_left_in);
			}
		});
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The extras are rebuilt from the int fields rather than the cached strings, so
				// the date here is always unpadded.
				Intent intent = new Intent();
				intent.putExtra("date", _year + "-" + (_month + 1) + "-" + _day);  
		        intent.putExtra("beginTime", ((beginHour < 10) ? "0" + beginHour + ":" : beginHour + ":")  
		                + ((beginMinute < 10) ? "0" + beginMinute : beginMinute)+":"+"00");
		        intent.putExtra("endTime", ((endHour < 10) ? "0" + endHour + ":" : endHour + ":")  
		                + ((endMinute < 10) ? "0" + endMinute : endMinute) + ":" + "59");  
				
				// Result code 0 has the same value as Activity.RESULT_CANCELED.
				setResult(0, intent);
				finish();
				overridePendingTransition(0, R.anim.pull_left_in);
			}
		});
    }  
  
    private DatePickerDialog.OnDateSetListener _dateSetListener =   
            new DatePickerDialog.OnDateSetListener() {  
  
                public void onDateSet(DatePicker view, int year,  
                        int monthOfYear, int dayOfMonth) {  
                    _year = year;  
                    // monthOfYear arrives zero-based and is stored unchanged.
                    _month = monthOfYear;  
                    _day = dayOfMonth;  
                    updateDisplay();  
                }  
            };  
  
    private TimePickerDialog.OnTimeSetListener beginTimeSetListener =  
            new TimePickerDialog.OnTimeSetListener() {  
				public void onTimeSet(TimePicker view, int hourOfDay,  
                        int minute) {  
                    beginHour = hourOfDay;  
                    beginMinute = minute;  
                    updateDisplayBegin();  
                }  
            };

	private TimePickerDialog.OnTimeSetListener endTimeSetListener =  
            new TimePickerDialog.OnTimeSetListener() {  
                public void onTimeSet(TimePicker view, int hourOfDay,  
                        int minute) {  
                    endHour = hourOfDay;  
                    endMinute = minute;  
                    updateDisplayEnd();  
                }  
            };  
  
    // Handler  
    private Handler dialogHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {  
            case SHOW_DATAPICK:  
                showDialog(SHOW_DATAPICK);  
                break;  
            case SHOW_BEGIN:  
                showDialog(SHOW_BEGIN);  
                break;  
            case SHOW_END:  
                showDialog(SHOW_END);  
                break;  
            }  
        }  
    };  
  
      
    /**
     * If v matches none of the three buttons, msg.what keeps its default of 0, which is
     * SHOW_DATAPICK.
     */
    class DateButtonOnClickListener implements View.OnClickListener {  
  
        public DateButtonOnClickListener() {  
  
        }  
  
        public void onClick(View v) {  
            Message msg = new Message();  
            if (time.equals(v)) {  
                msg.what = SHOW_DATAPICK;  
            }  
            if (beginTime.equals(v)) {  
                msg.what = SHOW_BEGIN;  
            }  
            if (btnEndTime.equals(v)) {  
                msg.what = SHOW_END;  
            }  
            dialogHandler.sendMessage(msg);  
        }  
    }  
      
      
    /** Update the end time to the TextView */  
    private void updateDisplayEnd() {  
          
        // The end time uses the same padding as onCreate, with seconds fixed at "59".
        StringBuilder end =   
            new StringBuilder()  
                    .append((endHour < 10) ? "0" + endHour + ":" : endHour + ":")  
                       .append((endMinute < 10) ? "0" + endMinute : endMinute)  
                    .append(":" + "59");  
          
        btnEndTime.setText("结束时间:" +  end.toString());  
        endTime = end.toString();
    }  
      
    /** Update the begin time to the TextView */  
    private void updateDisplayBegin() {  
        StringBuilder begin =   
                    new StringBuilder()  
                        .append((beginHour < 10) ? "0" + beginHour + ":" : beginHour + ":")  
                        .append((beginMinute < 10) ? "0" + beginMinute : beginMinute)  
                        .append(":00");  
          
        beginTime.setText("起始时间:" + begin.toString());  
        startTime = begin.toString();
    }  
      
    /** Update the date to the TextView */  
    private void updateDisplay() {  
          
        // This local shadows the field, so the last line must write this.date.
        StringBuilder date =  
            new StringBuilder()   
                    .append( _year + "-")  
                       .append((_month + 1 < 10) ? "0" + (_month + 1) + "-" : (_month + 1) + "-")  
                    .append((_day < 10) ? "0" + _day : _day);  
        time.setText("起始(结束)日期:" + date.toString());  
        this.date = date.toString();
    }  
  
    @Override  
    protected Dialog onCreateDialog(int id) {  
        // An unknown id leaves this null, and showDialog receives no dialog.
        Dialog dialog = null;  
        switch (id) {  
        case SHOW_DATAPICK:  
            dialog = new DatePickerDialog(this, _dateSetListener, _year, _month,  
                    _day);  
            break;  
        case SHOW_BEGIN:  
            dialog = new TimePickerDialog(this, beginTimeSetListener, beginHour,   
                    beginMinute, true);   
            break;  
        case SHOW_END:  
            dialog = new TimePickerDialog(this, endTimeSetListener, endHour,   
                    endMinute, true);   
            break;  
        default:  
            break;  
        }  
        return dialog;  
    }  
      
    @Override  
    protected void onPrepareDialog(int id, Dialog dialog) {  
        switch (id) {  
        case SHOW_DATAPICK:  
            ((DatePickerDialog) dialog).updateDate(_year, _month, _day);  
            break;  
        case SHOW_BEGIN:  
            ((TimePickerDialog) dialog).updateTime(beginHour, beginMinute);  
            break;  
        case SHOW_END:  
            ((TimePickerDialog) dialog).updateTime(endHour, endMinute);  
            break;  
        }  
    } 
    
    /**
     * 初始化视图
     */
    private void initView(){
    	// Both mode buttons are kept in fields, because onClick recolors them and reads rbLine's
    	// checked state.
    	rbLine = (RadioButton) super.findViewById(R.id.rbLine);
    	rbPoint = (RadioButton) super.findViewById(R.id.rbPoint);
    	//回放按钮
    	super.findViewById(R.id.btnPlayBack).setOnClickListener(this);
    	
    	//回放地图类型
    	((RadioButton) super.findViewById(R.id.mapAmap)).setChecked(isAmap);
    	((RadioButton) super.findViewById(R.id.mapWeb)).setChecked(!isAmap);
    	
    	
    	
    	//选择模式
    	rbLine.setOnClickListener(this);
    	rbPoint.setOnClickListener(this);
    }

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPlayBack:
			// The map type is read at click time, so the user's current radio choice overrides the
			// isAmap extra.
			isAmap = ((RadioButton) super.findViewById(R.id.mapAmap)).isChecked();
			Intent intent = new Intent(SelectTimeActivity.this, PlayBackActivity.class);
			intent.putExtra("vhcId", vhcId);
			intent.putExtra("vhcName", vhcName);
			intent.putExtra("isAmap",  isAmap);
			// This is true for line playback; otherwise the point mode is in effect.
			intent.putExtra("isLinePlayBack", rbLine.isChecked());
			intent.putExtra("date", date);
			intent.putExtra("startTime", startTime);
			intent.putExtra("endTime", endTime);
        	// Request code 1 is used for the playback launch.
        	startActivityForResult(intent, 1);
        	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.rbLine:
			// Only the backgrounds change here; the checked state itself is left to the
			// RadioButton.
			rbLine.setBackgroundResource(R.drawable.qy_select);
			rbPoint.setBackgroundResource(R.drawable.gr_unselect);
			break;
		case R.id.rbPoint:
			rbPoint.setBackgroundResource(R.drawable.gr_select);
			rbLine.setBackgroundResource(R.drawable.qy_unselect);
			break;
		default:
			break;
		}
	}
	
	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event)
	  {
	      switch (keyCode)
	      {
	      case KeyEvent.KEYCODE_BACK:
	    	  finish();
	    	  overridePendingTransition(0, R.anim.pull_left_in);
	          break;
	      default:
	          break;
	      }
	      // This returns false for every key, reporting the event as not consumed, even after back
	      // has finished the activity.
	      return false;
	  }  
}
