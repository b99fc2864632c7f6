/*
 * Spinner adapter that reads its rows from a SelectionGroup instead of ArrayAdapter's own list.
 * The count comes from the group's keys and the row text from its values at the same position.
 * Callers map a chosen position back to a key with getValueAt and get the request parameter name
 * from getParamName.
 */
package com.lorranix.android.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lorranix.android.model.SelectionGroup;

/** Adapter to display refine options */	
public class RefineOptionAdapter extends ArrayAdapter{
			
	private SelectionGroup options;
	
	@SuppressWarnings("unchecked")
	public RefineOptionAdapter(Context context,SelectionGroup options){
			this(context,options,android.R.layout.select_dialog_singlechoice);
	}
	
	@SuppressWarnings("unchecked")
	public RefineOptionAdapter(Context context,SelectionGroup options, int rid){
		super(context, android.R.layout.simple_spinner_item);		
		this.options = options;		
		this.setDropDownViewResource(rid);
	}			
	
	public String getParamName(){
		return this.options.getHint();
	}
			
	/**
	 * Returns the key, not the display value, at index, so the position picked in the spinner
	 * becomes the code that is sent as the parameter.
	 */
	public String getValueAt(int index){
		return this.options.getKeyAt(index);
	}
			
	public int getSelectedIndex(){
		return this.options.getSelectedIndex();
	}
	
	@Override
	public int getCount() {
		return options.getKeys().size();
	}
	
	@Override
	public Object getItem(int position) {
		if(options.getKeys().size() > position){
			return options.getValues().get(position);
		}else{
			return null;
		}
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}
}
