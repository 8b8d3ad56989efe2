/*
 * Base for fragment-hosted dialogs whose settings come from the fragment's argument Bundle.
 * onCreateDialog builds the Dialog from getDialogBuilder, applies the "cancel" flag to the back
 * key and to outside touches, attaches the dismiss-listener hook, and sets the view returned by
 * the subclass's getDialogView. onResume then sizes the window to 26 times the 10dp dimension,
 * wrapping the height, and centres it. Arguments must be set before the dialog is created, because
 * every getter reads getArguments(), and a missing Bundle throws a NullPointerException.
 */
package com.iqiyi.openqiju.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;

public abstract class BaseDialog extends DialogFragment{

	/**
	 * Read from application resources when the instance is constructed; onResume uses 26 times
	 * this value as the width, so 30 px gives a width of 780 px.
	 */
	private int dp10 = (int) QijuApp.getInstance().getResources().getDimension(R.dimen.qiju_dimen_dp_10);

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dia = getDialogBuilder();
		dia.setCancelable(getCancelable());
		dia.setCanceledOnTouchOutside(getCancelable());
		dia.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first back press is handled here, since repeats have a repeat count
				// above 0. Returning true when the dialog is not cancelable consumes that press;
				// every other key falls through unhandled.
				if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0) 
                        return !getCancelable();
				return false;
			}
		});
		dia.setOnDismissListener(getOnDismissListener());
		// A null view leaves the dialog without content set here.
		View view = getDialogView(getTitle(),getDesc());
		if (view != null) {
			dia.setContentView(view);
		}
		return dia;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getDialog() != null){
			Window window = getDialog().getWindow();
			if (window != null) {
			    window.setLayout(26 * dp10, LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
			}
		}
	}
	
	public Dialog getDialogBuilder() {
		return new Dialog(getActivity(), R.style.base_dialog_style);
	}

	/**
	 * Committing while allowing state loss avoids an exception when shown after the host saved its
	 * state, but the add can then be lost on restore; the commit id is returned.
	 */
	@Override
	public int show(FragmentTransaction transaction, String tag) {
		transaction.add(this, tag);
		return transaction.commitAllowingStateLoss();
	}

	@Override
	public void dismiss() {
		dismissAllowingStateLoss();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		show(manager.beginTransaction(), tag);
	}
	
	/**
	 * A missing key gives the Bundle default: 0 for ints, false for booleans, null for strings and
	 * arrays.
	 */
	protected int getType(){
		return getArguments().getInt("type");
	}
	
	protected String getTitle(){
		return getArguments().getString("title");
	}
	
	protected String getDesc(){
		return getArguments().getString("desc");
	}
	
	protected boolean getCancelable(){
		return getArguments().getBoolean("cancel");
	}
	
	protected boolean getSpecify(){
		return getArguments().getBoolean("specify");
	}
	
	protected int[] getTextSizes(){
		return getArguments().getIntArray("textSizes");
	}
	
	protected int[] getTextGravities(){
		return getArguments().getIntArray("gravities");
	}
	
	/**
	 * Returns null by default; subclasses override it to receive dismissal.
	 */
	protected DialogInterface.OnDismissListener getOnDismissListener(){
		return null;
	}
	
	protected abstract View getDialogView(String title,String desc);
}
