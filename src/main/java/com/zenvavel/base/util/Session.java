package com.zenvavel.base.util;

import java.util.Date;

public abstract class Session {
	public static String TAG = "Session";
	private final static int MAX_AGE = 40;		// 40 seconds
	protected  String username = null;
	protected  String password = null;
	protected  String encryptKey = null;
	protected Long sessionId = null;
	private Long age = 0L; // time the session was created, in milliseconds
	
	/*
	 * Creates a session. The required info for performing an authentication of the
	 * session is the username, password and encryptKey.
	 */
	protected Session(String username, String password, String encryptKey, Long sessionId) {
		setUsername(username);
		setPassword(password);
		setEncryptKey(encryptKey);
		setSessionId(sessionId);
	}
	
	protected Session() {
		this(null, null, null);
	}
	
	protected Session(String username, String password) {
		this(username, password, null);
	}
	
	protected Session(String username, String password, String encryptKey) {
		this(username, password, encryptKey, null);
	}
	
	public abstract Long authenticate();
	
	/**
	 * Return the session id of this object. If more than 40 seconds have
	 * passed since the session id was created/updated, then a transaction
	 * is performed to attempt to retrieve a new session id. If this
	 * transaction fails, the old session id is returned.
	 * 
	 * @return the session id
	 */
	public Long getSessionId() {
		if (secondsOld() > MAX_AGE) {
			Long newSessionId = authenticate();
			if (newSessionId != -1) {
				sessionId = newSessionId;
			}
		}
		return sessionId;
	}
	
	/**
	 * Return the session id of this object. If <code>skipAuthentication</code> is
	 * <code>true</code>, then no transaction is performed to get a new
	 * session id, even if the session id is more than 40 seconds old.
	 * 
	 * @param skipAuthentication <code>true</code> to skip authentication if session id
	 * 			is more than 40 seconds old
	 * @return the session id or null
	 */
	public Long getSessionId(boolean skipAuthentication) {
		if (!skipAuthentication) {
			getSessionId();
		}
		return sessionId;
	}
	
	public void setSessionId(Long sessionId) {
		if (sessionId != null) {
			if (sessionId > 9999) {
				this.sessionId = sessionId;
				resetAge();
			}
		}
	}
	
	public Long getAge() {
		return age;
	}
	
	public void setAge(Long age) {
		this.age = age;
	}
	
	public void resetAge() {
		setAge((new Date()).getTime());
	}
	
	public int secondsOld() {
		// return the seconds since the session id was created
		Long currentMillis = (new Date()).getTime();
		Long secondsSinceUpdate = (currentMillis - age) / 1000;
		return secondsSinceUpdate.intValue();
	}
	
	public void setCredential(String username, String password, 
			String encryptKey) {
		setUsername(username);
		setPassword(password);
		setEncryptKey(encryptKey);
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
	
	public void setEncryptKey(String encryptKey) {
		this.encryptKey = encryptKey;
	}
	
	public String getEncryptKey() {
		return encryptKey;
	}
	
	@Override
	public String toString() {
		return username;
	} 
}
