package com.zenvavel.base.util;

import com.zenvavel.base.param.AuthParam;
import com.zenvavel.base.param.AuthResult;

public abstract class Session2 {
	public static String TAG = "Session2";
	private final static int MAX_AGE = 40000;		// 40,000 milliseconds / 40 seconds
	protected long createdDate = 0; // time the session was created, in milliseconds
	protected AuthParam authParam = null;
	protected AuthResult authResult = null;
	
	/*
	 * Creates a session. The required info for performing an authentication of the
	 * session is the username, password, application id and application version.
	 * @param username username
	 * @param password password
	 * @param appId application id
	 * @param appVersion application version
	 */
	public Session2(String username, String password, String appId, String appVersion) {
		authParam = new AuthParam(username, password, appId, appVersion);
	}
	
	public Session2() {
		this(null, null);
	}
	
	public Session2(String username, String password) {
		this(username, password, null, null);
	}
	
	public void setAuthParam(AuthParam authParam) {
		this.authParam = authParam;
	}
	
	public AuthParam getAuthParam() {
		return authParam;
	}
	
	public void setAuthResult(AuthResult authResult) {
		this.authResult = authResult;
		resetCreatedDate();
	}
	
	public AuthResult getAuthResult() {
		return authResult;
	}
	
	/*
	 * Perform an authentication operation.
	 */
	public abstract AuthResult authenticate();
	
	/**
	 * Return the session id of this object. If more than 40 seconds have
	 * passed since the session id was created/updated, then a transaction
	 * is performed to attempt to retrieve a new session id. If this
	 * transaction fails, 0 is returned.
	 * 
	 * @return the session id or 0
	 */
	public Long getSessionId() {
		Long sessionId = 0L;
		// if this session has not been authenticated yet
		// or session has expired
		// then perform authentication
		if (isExpired()) {
			authResult = authenticate();
			if (authResult != null) {
				// if authentication was successful
				sessionId = authResult.getSessionId();
				resetCreatedDate();
			}
		} else {
			// past this point, this session id is available to retrieve
			// it has not reached its MAX_AGE
			// it has also passed the successful authResult != null check
			// hence, its session id can be retrieved
			sessionId = authResult.getSessionId();
		}

		return sessionId;
	}
	
	/**
	 * Return the session id of this object. If <code>skipAuth</code> is
	 * <code>true</code>, then no transaction is performed to get a new
	 * session id, even if the session id is more than 40 seconds old.
	 * 
	 * @param skipAuth <code>true</code> to skip authentication if session id
	 * 			is more than 40 seconds old
	 * @return the session id or 0
	 */
	public Long getSessionId(boolean skipAuth) {
		Long sessionId = 0L;
		if (skipAuth) {
			if (authResult != null) {
				sessionId = authResult.getSessionId();
			}
		} else {
			sessionId = getSessionId();
		}
		return sessionId;
	}
	
	/*
	 * Return <code>true</code> if the session id is expired
	 * or if the session id has not been authenticated yet.
	 * The session id is considered expired if its age is over the MAX_AGE milliseconds.
	 */
	private boolean isExpired() {
		boolean expired = true;
		
		if (authResult != null) {
			// if authResult is not null
			// then calculate if its age is over the maxAge
			long now = System.currentTimeMillis();
			long age = now - createdDate;
			if (age <= MAX_AGE) {
				expired = false;
			}
		}
		
		return expired;
	}
	
	/*
	 * Resets the creation date to the current system time.
	 * This is done after a successful authentication.
	 */
	public void resetCreatedDate() {
		createdDate = System.currentTimeMillis();
	}
	
	@Override
	public String toString() {
		return TAG;
	} 
}
