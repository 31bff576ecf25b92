package com.platform.tool.upgrade.rbac.model;

import java.util.ArrayList;

public class ConsumerUserArray {

	private ArrayList<ConsumerUser> userArray = new ArrayList<ConsumerUser>();
	
	/**
	 * Find the <code>ConsumerUser</code> object in userArray based on the given userName, 
	 * create one if the user is not existent. 
	 * This method is intended to avoid the duplicate consumer <code>User</code> elements
	 * in <code>ConsumerTrees.xml</code>.
	 * 
	 * @param userName
	 * 				The userName to find.
	 * @return <code>ConsumerUser</code> object.
	 */
	public ConsumerUser get(final String userName) {
		for (ConsumerUser user : userArray) {
			if (user.getName().equals(userName)) {
				return user;
			}
		}
		
		ConsumerUser newUser = new ConsumerUser(userName);
		userArray.add(newUser);
		return newUser;
	}
	
	/**
	 * Ranges over 0 to size()-1 in insertion order.
	 */
	public ConsumerUser get(final int index) {
		return userArray.get(index);
	}
	
	public int size() {
		return userArray.size();
	}
}
