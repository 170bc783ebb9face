/*
 * Builds a non-selectable section-header row that shows only its text and draws itself from a
 * dedicated layout.
 */
package com.renvovo.mobile.android.lib.framework.list;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renvovo.mobile.android.lib.R;

public class HeaderListItem extends ListItem {

	public HeaderListItem(String headerText) {
		
		super(HEADER_CODE);
		
		this.mainText = headerText;
		isSelectable = false;
	}
	
	@Override
	public View getListItemView(LayoutInflater li, View v){
	    
	    // Ignores v and inflates a fresh list_header view on each call.
	    TextView tv = (TextView) li.inflate(R.layout.list_header, null);
        tv.setText(mainText);
        
        return tv; 
	}
}
