/*
 * Style and throttling options for one toast, set through chained setters that return this, except
 * setResId. Instances come only from obtain(), which takes one from a static free list or creates
 * a new one and resets it with setDefault. recycle() puts an instance back on that list, which
 * holds at most three. The list and its counter change only while holding the mPoolSync lock.
 */
package com.iqiyi.openqiju.ui.widget.toast;

import android.view.Gravity;

import java.io.Serializable;

public  class ToastInfo implements Serializable
{
  private static final long serialVersionUID = 1L;
  private CharSequence mText;
	private int mDuration;
	private int mTextColor;
	private float mTextSize;
	private boolean mSingleLine;
	private int mBackgroundColor;
	private MODEL mModel;
	private int mLimitSeconds;
	private int mTextGravity;
	/**
	 * Head of the singly linked free list; entries are chained through mNext.
	 */
	private static ToastInfo mPool;
  private ToastInfo mNext;
  private static Object mPoolSync = new Object();
	private static final int MAX_POOL_SIZE = 3;
	/**
	 * Tracks the list length so recycle can stop at MAX_POOL_SIZE.
	 */
	private static int sPoolSize = 0;
  private int mResId;

  public static ToastInfo obtain() {
    synchronized (mPoolSync) {
      if (mPool != null) {
         ToastInfo m = mPool;
         mPool = m.mNext;
         m.mNext = null;
         // Pooled entries keep the values from their last use, so they are reset here before
         // reuse.
         m.setDefault();
         sPoolSize--;
         return m;
      }
    }
    // A new instance is created outside the lock because it touches no shared pool state.
    return new ToastInfo().setDefault();
  }

  public void recycle() {
    synchronized (mPoolSync) {
        // Once three entries are pooled, further recycled instances are not linked in and are left
        // to the garbage collector.
        if (sPoolSize < MAX_POOL_SIZE) {
            mNext = mPool;
            mPool = this;
            sPoolSize++;
        }
    }
  }
	private ToastInfo setDefault()
	{
		mText ="You're Off-Line Right Now.";//文本消息,默认
		mDuration=ToastManager.LENGTH_SHORT;//持续时间
		mTextColor=0xFFFFFFFF;//消息颜色
		mTextSize=16;//大小
		mSingleLine=false; //是否是一行
		mBackgroundColor=0xEE282828; //背景颜色
		// The limit only applies under OUTLIMITTIME; with the default EVERYCALL model, every show
		// is displayed.
		mLimitSeconds=60; //限制 那么 每60s 能弹出一次 相同的消息
		mModel=ToastInfo.MODEL.EVERYCALL;//产生消息的方式 比如 如果一个消息快速重复产生 ADNROID自己的toast会随着你的
                              //重复消息进行显示
		mTextGravity=Gravity.CENTER;//字体居中
		mResId = 0;
		return this;
	}
	/**
	 * Private, so instances come only from obtain(), which applies the defaults.
	 */
	private ToastInfo()
	{
		
	}
	/**
	* @return 得到显示的文本
	 */
	public CharSequence getText()
	{return this.mText;}
	/**
	 * @param text 设置消息文本
	 */
	public ToastInfo setText(CharSequence text)
	{this.mText=text;return this;}
	/**
	 * @return 得到显示的时间
	 */
	public int getDuration()
	{return this.mDuration;}
	/**
	 * @param duration 设置消息显示时间
	 */
	public ToastInfo setDuration(int duration)
	{this.mDuration = duration;return this;}
	/**
	 * @return 得到字体颜色
	 */
	public int getTextColor()
	{return this.mTextColor;}
	/**
	 * @param color 设置字体颜色
	 */
	public ToastInfo setTextColor(int color)
	{this.mTextColor=color;return this;}
	/**
	 * @return 得到字体大小
	 */
	public float getTextSize()
	{return this.mTextSize;}
	/**
	 * @param size 设置字体大小
	 */
	public ToastInfo setTextSize(float size)
	{this.mTextSize=size;return this;}
	
	public boolean isSingleLine()
	{return this.mSingleLine;}
	/**
	 * @param bivalue 是否单行
	 */
	public ToastInfo setSingleLine(boolean bivalue)
	{this.mSingleLine=bivalue;return this;}
	/**
	 * @return 得到背景色
	 */
	public int getBackgroundColor()
	{return this.mBackgroundColor;}
	/**
	 * @param color 设置背景色
	 */
	public ToastInfo setBackgroundColor(int color)
	{this.mBackgroundColor=color;return this;}
	/**
	 * @return 得到限制时间(秒)
	 */
	public int getLimitSeconds()
	{return this.mLimitSeconds;}
	/**
	 * @param limitseconds 设置限制时间(秒)
	 */
	public ToastInfo setLimitSeconds(int limitseconds)
	{this.mLimitSeconds=limitseconds;return this;}
	/**
	 * @return 得到限制模式
	 */
	public MODEL getModel()
	{return this.mModel;}
	/**
	 * @param model 设置限制模式
	 */
	public ToastInfo setModel(MODEL model)
	{this.mModel=model;return this;}
	/**
	 * @return 得到显示位置
	 */
	public int getTextGravity()
	{return this.mTextGravity;}
	
  public int getResId() {
      return mResId;
  }

  /**
   * Returns void, unlike the other setters, so it cannot be chained.
   */
  public void setResId(int resId) {
      mResId = resId;
  }
  /**
	 * @param textgravity 设置显示位置
	 */
	public ToastInfo setTextGravity(int textgravity)
	{this.mTextGravity=textgravity;return this;}
	/**
	 * EVERYCALL shows on every call; OUTLIMITTIME suppresses a repeated text within the limit
	 * window.
	 */
	public enum MODEL
	{
		EVERYCALL,OUTLIMITTIME
	}
}
