/*
 * Holds a list of UserSameNameEntity entries behind a plain getter and setter; it is null until
 * set.
 */
package com.lanvifen.scansheet.entity;

import java.util.List;

public class UserListEntity {

	private List<UserSameNameEntity> userList;

	public List<UserSameNameEntity> getUserList() {
		return userList;
	}

	public void setUserList(List<UserSameNameEntity> userList) {
		this.userList = userList;
	}

}
