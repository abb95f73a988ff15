/*
 * Carries the credentials, the provider and company ids and the session details for one provider
 * request as a serializable value object. The constructor sets the login fields and ids. sessionId
 * stays 0 and forced stays false until their setters are called.
 */
package com.zenvavel.base.model;

import java.io.Serializable;

public class ProviderParam implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Zero until setSessionId is called, because the constructor does not take it.
	 */
	private long sessionId = 0;
	private int providerId = 0;
	private int companyId = 0;
	private String username = null;
	private String password = null;
	private String encryptKey = null;
	private boolean forced = false;
	
	public ProviderParam(String username, String password,	String encryptKey, int providerId, int companyId) {
		this.username = username;
		this.password = password;
		this.encryptKey = encryptKey;
		this.providerId = providerId;
		this.companyId = companyId;
	}
	
	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
	
	public long getSessionId() {
		return sessionId;
	}
	
	public void setProviderId(int providerId) {
		this.providerId = providerId;
	}
	
	public int getProviderId() {
		return providerId;
	}
	
	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}
	
	public int getCompanyId() {
		return companyId;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getUsername() {
		return username;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getEncryptKey() {
		return encryptKey;
	}
	
	public void setEncryptKey(String encryptKey) {
		this.encryptKey = encryptKey;
	}
	
	public void setForced(boolean forced) {
		this.forced = forced;
	}
	
	public boolean isForced() {
		return forced;
	}
	@Override
	public String toString() {
		// Prints only sessionId, providerId and forced, separated by spaces (for example "42 7
		// false"), so username, password and encryptKey never appear in this output.
		return sessionId + " " + providerId + " " + forced;
	}
}
