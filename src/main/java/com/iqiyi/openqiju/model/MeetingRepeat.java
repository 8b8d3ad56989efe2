/*
 * Holds a meeting's repeat rule as a type string plus a remark and a label, and turns the type
 * into display text from the app's string resources.
 */
package com.iqiyi.openqiju.model;

import com.iqiyi.openqiju.R;
import com.iqiyi.openqiju.app.QijuApp;

public class MeetingRepeat {

	private String repeatType;
	
	private String remark;
	
	private String label;
	
	public String getRepeatType() {
		return repeatType;
	}

	public void setRepeatType(String repeatType) {
		this.repeatType = repeatType;
	}
	
	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Each of the four known types maps to a localized string, and any other value returns the
	 * empty string. repeatType must be set first, because a switch on a null String throws
	 * NullPointerException.
	 */
	public String getRepeatTypeName() {
		String repeatTypeName = "";
		switch (this.repeatType) {
		case "noRepeat":
			repeatTypeName = QijuApp.getContext().getResources().getString(R.string.qiju_meetings_repeat_type_norepeat);
			break;
		case "everyWeek":
			repeatTypeName = QijuApp.getContext().getResources().getString(R.string.qiju_meetings_repeat_type_repeat_everyweek);
			break;
		case "everyTwoWeeks":
			repeatTypeName = QijuApp.getContext().getResources().getString(R.string.qiju_meetings_repeat_type_repeat_every2weeks);
			break;
		case "everyMonth":
			repeatTypeName = QijuApp.getContext().getResources().getString(R.string.qiju_meetings_repeat_type_repeat_everymonth);
			break;
		default:
			break;
		}
		
		return repeatTypeName;
	}
}
