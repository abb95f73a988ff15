package com.zenvavel.busRiderML.v2;

import com.zenvavel.base.param.AuthResult;
import com.zenvavel.base.util.Session2;

import java.io.Serializable;

/**
 * Session whose authentication goes through MountainLineDBDataSource.
 */
public class MLSession extends Session2 implements Serializable  {
	
	private static final long serialVersionUID = 1L;
	
	
	// local datasource to temporarily hold reference to MountainLineDBDataSource until
	// we have finished using it.
	private MountainLineDBDataSource datasource;
        
    // "No arg" super constructor will use default values for username/password/etc
    public MLSession(){
    	// No datasource is set, so authenticate returns null until setDataSource is called.
    	super();
    }
    
    


	public MLSession(MountainLineDBDataSource datasource) {
		// Null username and password.
		super(null, null);
		this.datasource = datasource;
	}




	public MLSession(String username, String password,
			MountainLineDBDataSource datasource) {
		super(username, password);
		this.datasource = datasource;
	}




	/**
     * Explicit parms constructor.
     * @param username
     * @param password
     * @param appId
     * @param appVersion
     * @param datasource
     */
    public MLSession(String username, String password, String appId, String appVersion, MountainLineDBDataSource datasource){
    	super(username, password, appId, appVersion);
	    this.datasource = datasource;
    }

    
	/**
     * Tries to authenticate the session using the underlying DataSource.
     * @return the result, or null if there is no datasource
     */
	@Override
	public AuthResult authenticate(){
		// Null means no attempt was made because no datasource was set.
		AuthResult authResult = null;

		if (this.datasource != null) {
			// authParam is inherited from Session2.
			authResult = this.datasource.authenticateNow(authParam);
		}
		return authResult;
	}	// end authenticate
	
	
	/**
	 * @param dataSource the dataSource to set
	 */
	public void setDataSource(MountainLineDBDataSource dataSource) {
		this.datasource = dataSource;
	}




	/**
	 * @return the datasource
	 */
	public MountainLineDBDataSource getDataSource() {
		return this.datasource;
	}
	
}	// end class
