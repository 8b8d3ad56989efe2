/*
 * Holds a meeting participant's name, email, phone, avatar and a selected flag for list selection;
 * email has a setter but no getter.
 */
package com.iqiyi.openqiju.model;

public class Participant {
	
	private String name;
	
	private String email;
    
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	private String phone;
	
	private String avatar;
	
	private boolean selected;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

}
