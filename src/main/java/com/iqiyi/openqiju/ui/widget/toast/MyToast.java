/*
 * A Toast whose view is built from a ToastInfo: a horizontal LinearLayout holding one TextView,
 * placed 50 dp above the bottom edge. show() rebuilds that view from the current info, sets the
 * duration, and asks checkSameText whether this text may appear now. If it may, the toast is shown
 * and the info is handed back to ToastInfo's pool. setToastInfo must be called before show,
 * otherwise show does nothing.
 */
package com.iqiyi.openqiju.ui.widget.toast;

import android.app.Application;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.openqiju.utils.UIUtils;

import java.util.HashMap;
import java.util.Map;

public class MyToast extends Toast
{
   private Application mApplication;
	 private ToastInfo mInfo;
	 private TextView mTextView;
	 /**
	  * Maps each shown text to the time in milliseconds it was last shown. It belongs to this
	  * instance, so throttling covers only repeated shows through the same MyToast.
	  */
	 private Map<CharSequence, Long> mMap;
	 private LinearLayout mMainLayout;
	 public MyToast(Application context)
	 {
		  super(context);
			this.mApplication = context;
	 }
	 public void setToastInfo(ToastInfo info)
	 {
		  mInfo=info;
	 }
	 protected Map<CharSequence, Long> getMapInstance()
	 {
		  if(mMap == null)
		   mMap = new HashMap<CharSequence, Long> ();
			return mMap;
	 }
	 private MyToast setDefaultView()
	 {
		  View view= getDefaultView();
			if(view != null)
			{
			 super.setView(view);
			 // Anchors the toast to the bottom, offset upward by 50 dp converted to pixels.
			 super.setGravity(Gravity.BOTTOM,0,UIUtils.dp2px(mApplication,50));
			}
			return this;
	 }
	 protected View getDefaultView()
	 {
		   // With no info there is no view to build; setDefaultView then leaves the Toast's
		   // current view unchanged.
		   if (mInfo == null && mApplication != null)
					return null;
			 //如果用户没有自定义样式 那么采用默认的样式
			 mMainLayout = new LinearLayout(mApplication);
			 LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				       LayoutParams.WRAP_CONTENT);
				mainParams.gravity = Gravity.CENTER_HORIZONTAL;
				mMainLayout.setLayoutParams(mainParams);
				mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
				mMainLayout.setBackgroundColor(mInfo.getBackgroundColor());
				mMainLayout.setOrientation(LinearLayout.HORIZONTAL);
				mMainLayout.setPadding(0,5,0,5);
		
				mTextView=new TextView(mApplication);
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				                    LayoutParams.WRAP_CONTENT);
				textParams.gravity = Gravity.CENTER_VERTICAL;
				// These margins and the compound-drawable padding below are raw pixel values,
				// while the text size is set in dip.
				textParams.leftMargin = 24;
				textParams.topMargin = 4;
				textParams.bottomMargin = 4;
				textParams.rightMargin = 24;
				mTextView.setLayoutParams(textParams);
				mTextView.setGravity(mInfo.getTextGravity());
				mTextView.setTextColor(mInfo.getTextColor());
				mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mInfo.getTextSize());
				mTextView.setSingleLine(mInfo.isSingleLine());
				mTextView.setText(mInfo.getText());
				// A nonzero resource id places that drawable above the text.
				if (mInfo.getResId() != 0) {
						mTextView.setCompoundDrawablesWithIntrinsicBounds(0,mInfo.getResId(),0,0);
						mTextView.setCompoundDrawablePadding(20);
				}
				mMainLayout.addView(mTextView);
				// Hook for subclasses to adjust the built layout and text view before it is shown.
				onViewCreated(mMainLayout, mTextView);
		
				return mMainLayout;		
	 }
	 protected void onViewCreated(LinearLayout view ,TextView tv)
	 {
			//可以获取到用户自定义View;
			
	 }

	 @Override
	 public void show()
	 {
		    if(mInfo != null && mApplication != null )
			  {
			    setDefaultView();
			     setDuration(mInfo.getDuration());
			     if(checkSameText())
					  {
                Log.i(ToastManager.TAG,"Show toast \""+mInfo.getText()+"\"");
					      super.show();
                // The info is returned to the pool right after showing, once its values have been
                // copied into the view.
                mInfo.recycle();
           }
		   } 
	 }
	 /**
	  * Decides whether the current text may be shown. EVERYCALL, a null model or null info always
	  * allow it. OUTLIMITTIME allows a text only once per limit window.
	  */
	 protected boolean checkSameText()
	 {
			if(mInfo == null || mInfo.getModel() == null)
        return true;
			if (mInfo.getModel() == ToastInfo.MODEL.EVERYCALL)
        return true;
			if (mInfo.getModel() == ToastInfo.MODEL.OUTLIMITTIME)
			{
				  // show() builds the view before calling this, so the text view exists whenever
				  // info is set.
				  if(mTextView == null)
              return false;
			    if(mInfo.getLimitSeconds() > 0)
					{
					    Map<CharSequence,Long> map = getMapInstance();
					    CharSequence text = mTextView.getText();
					    if(map.containsKey(text))
					   {
					       Long laststamp=map.get(text);
						     // With a limit of 60, a text shown at 0 s is blocked at 30 s and
						     // allowed at 61 s, because 61000 > 60000. The stamp moves only when
						     // the text is shown, so blocked calls do not extend the window.
						     long val = System.currentTimeMillis() - laststamp.longValue();
						     if( val> mInfo.getLimitSeconds() * 1000)
						    {
							      map.put(text,System.currentTimeMillis());
							      return true;
					    	}
					    	else
								return false;
				   		}
				  else
				  {
					  map.put(text, System.currentTimeMillis());
				    	return true;
				  }
			}
		}
			// OUTLIMITTIME with a limit of zero or less falls through to here and never throttles.
			return true;
	 }
		/**
		 * Routes text to the custom text view once it is built; before that, Toast's own setText
		 * is used.
		 */
		@Override
	 public void setText(CharSequence s)
	 {
		//防止用户无样式的时候出错 tv对象是null
		if(mTextView == null)
			super.setText(s);
    else
			mTextView.setText(s);
	 }
}
