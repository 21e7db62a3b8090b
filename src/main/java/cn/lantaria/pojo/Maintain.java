/*
 * Holds one maintenance record built by InfoAddActivity: a formatted time string, the trimmed text
 * and the photo list, which is stored by reference.
 */
package cn.lantaria.pojo;

import java.util.List;

import android.graphics.Bitmap;

/**
 * 一条维修保养记录。bitmaps 为记录的图片，没有则为 null。
 */
public class Maintain {

	/**
	 * When set by InfoAddActivity, this is a string in yyyy-MM-dd HH:mm:ss form.
	 */
	private String time;
	private String content;
	private List<Bitmap> bitmaps;

	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public List<Bitmap> getBitmaps() {
		return bitmaps;
	}
	public void setBitmaps(List<Bitmap> bitmaps) {
		this.bitmaps = bitmaps;
	}

}
