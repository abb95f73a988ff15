/*
 * Bundles a username, password, encryption key and company id for starting a session. Unlike the
 * other parameter objects here, it does not implement Serializable.
 */
package com.zenvavel.base.model;

public class SessionParam {
	private String username = null;
	private String password = null;
	private String encryptKey = null;
	private int companyId = 0;
	
	public SessionParam(String username, String password, String encryptKey, int companyId) {
		this.username = username;
		this.password = password;
		this.encryptKey = encryptKey;
		this.companyId = companyId;
	}
	
	/**
	 * Chains through the three-argument constructor, so all strings are null and companyId is 0.
	 */
	public SessionParam() {
		this(null, null, null);
	}
	
	/**
	 * companyId is 0 unless setCompanyId is called later.
	 */
	public SessionParam(String username, String password, String encryptKey) {
		this(username, password, encryptKey, 0);
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getPassword() {
		return this.password;
	}
	
	public void setEncryptKey(String encryptKey) {
		this.encryptKey = encryptKey;
	}
	
	public String getEncryptKey() {
		return this.encryptKey;
	}
	
	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}
	
	public int getCompanyId() {
		return this.companyId;
	}
}
