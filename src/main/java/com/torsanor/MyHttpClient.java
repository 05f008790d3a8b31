/*
 * Holds connection settings: a context, certificate bytes, user and CA certificate ids, and a
 * redirect flag.
 */
package com.torsanor;

import android.content.Context;

public class MyHttpClient {

	private byte[] m_certX509;
	
	private final Context context;
	private final int certCAID;
    private int certUserID;

	private boolean m_mustRedirect;
	
    public MyHttpClient(Context context, byte [] certX509, int certUserID, int certCAID, boolean mustRedirect) 
    		throws	Exception	{

        this.context = context;
        this.m_certX509 = certX509;
        this.certCAID = certCAID;
        this.certUserID = certUserID;
        this.m_mustRedirect = mustRedirect;    
    } 
    
    /**
     * This constructor leaves the certificate bytes null, certUserID 0 and the redirect flag
     * false.
     */
    public MyHttpClient(Context context,  int certCAID) {
        this.context = context;
        this.certCAID = certCAID;
    }
}
