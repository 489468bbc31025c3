/*
 * Static helpers that put HTML-formatted text into a TextView and can hide it, or its parent, when
 * the text is null or empty. The shorter overloads fill in false flags or look the view up by id,
 * and all end in the first method.
 */
package com.galnolor.irkit.markuptool;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class LabelTextView {

	/**
	 * vis decides whether visibility is touched at all; group then picks the parent instead of the
	 * TextView, so the parent must be a View. Empty text clears the content.
	 */
	public static void set( TextView tv, String str, boolean vis, boolean group ){
		boolean notEmpty = !Global.isEmptyString(str);
		if( vis ){
			if( group ){
				((View) tv.getParent()).setVisibility( notEmpty ? View.VISIBLE : View.GONE );
			}else{
				tv.setVisibility( notEmpty ? View.VISIBLE : View.GONE );
			}
		}
		tv.setText(
			notEmpty ? Html.fromHtml(str) : null
		);
	}

	public static void set(TextView tv, String str, boolean group){
		set( tv, str, group, false );
	}
	
	public static void set(TextView tv, String str){
		set( tv, str, false );
	}

	/**
	 * The arguments shift one place: group is passed as vis and set_group as group.
	 */
	public static void set(View v, int id, String str, boolean group, boolean set_group) {
		set(v.findViewById(id), str, group, set_group);
	}

	public static void set(View v, int id, String str, boolean set_group) {
		set(v, id, str, set_group, false);
	}

	public static void set(View v, int id, String str) {
		set(v, id, str, false);
	}

    /**
     * id2 is a string resource id, set without HTML parsing.
     */
    public static void set( View v, int id1, int id2 ){
		TextView tv = v.findViewById(id1);
		tv.setText(id2);
	}

}
