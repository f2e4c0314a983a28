/*
 * Makes RadioButtons anywhere inside a FrameLayout, at any depth, act as one exclusive group. The
 * constructor and each overridden addView walk the subtree and attach the container as click
 * listener to every RadioButton found. onClick unchecks the previous button, checks the clicked
 * one, remembers it and reports its index. The index counts RadioButtons in depth-first child
 * order, so it follows the layout order rather than any id.
 */
package la.swapit.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import debug.log.Logger;
import la.swapit.utils.IntHolder;

public class RadioGroupContainer extends FrameLayout implements View.OnClickListener {

	private OnCheckedChangeListener checkedListener;
	/**
	 * Set only by onClick; null until the first click, even if a button was checked from XML.
	 */
	private RadioButton checkedButton;
	
	public RadioGroupContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public RadioGroupContainer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setupListeners();
	}
	
	private void setupListeners() {
		setListenersRecursive(this);
	}

	@Override
	public void onClick(View view) {
		Logger.log("onClick");
		if(view instanceof RadioButton){
			RadioButton button = (RadioButton) view;
			// Before any click the previous choice is unknown, so every RadioButton in the tree is
			// unchecked instead.
			if(checkedButton != null){
				checkedButton.setChecked(false);
			}else{
				clearChecks();
			}
			button.setChecked(true);
			checkedButton = button;
			if(checkedListener != null){
				checkedListener.onCheckedChanged(this, button, getCheckedIndex());
			}
		}
	}
	
	@Override
	public void addView(View view) {
		super.addView(view);
		// A ViewGroup added here gets listeners only on the RadioButtons it holds at this moment.
		attachListener(view);
	}
	
	@Override
	public void addView(View view, int index, ViewGroup.LayoutParams params) {
		super.addView(view, index, params);
		attachListener(view);
	}
	
	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		super.addView(child, params);
		attachListener(child);
	}
	
	/**
	 * Clear the checked option in this container.
	 */
	public void clearChecks() {
		uncheckRecursive(this);
	}
	
	private void uncheckRecursive(ViewGroup group){
		for(int i = 0;i < group.getChildCount();i++){
			View child = group.getChildAt(i);
			if(child instanceof RadioButton){
				((RadioButton) child).setChecked(false);
			}else if(child instanceof ViewGroup){
				uncheckRecursive((ViewGroup) child);
			}
		}
	}
	
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    	checkedListener = listener;
    }
    
    private void attachListener(View child){
    	if(child instanceof RadioButton){
    		child.setOnClickListener(this);
    	}else if(child instanceof ViewGroup){
    		setListenersRecursive((ViewGroup) child);
    	}
    }
    
    private void setListenersRecursive(ViewGroup parent){
    	for(int i = 0;i < parent.getChildCount();i++){
			View child = parent.getChildAt(i);
			if(child instanceof RadioButton){
				child.setOnClickListener(this);
			}else if(child instanceof ViewGroup){
				setListenersRecursive((ViewGroup) child);
			}
		}
    }
    
    public int getCheckedIndex(){
    	IntHolder index = new IntHolder(0);
    	// For example, with button A followed by a nested group holding B and C, where C is
    	// checked, the walk counts A and B and returns 2; with nothing checked it returns -1.
    	return hasCheckedRecursive(this, index) ? index.value : -1;
    }
    
    private boolean hasCheckedRecursive(ViewGroup group, IntHolder index){
    	for(int i = 0;i < group.getChildCount();i++){
			View child = group.getChildAt(i);
			if(child instanceof RadioButton){
				if(((RadioButton) child).isChecked()){
					return true;
				}
				// The counter advances only past unchecked buttons, so when a checked one is found
				// it holds that button's index.
				index.value++;
			}else if(child instanceof ViewGroup){
				if(hasCheckedRecursive((ViewGroup) child, index)) return true;
			}
		}
    	return false;
    }
	
	public interface OnCheckedChangeListener {
        public void onCheckedChanged(RadioGroupContainer group, RadioButton button, int checkedIndex);
    }
}
