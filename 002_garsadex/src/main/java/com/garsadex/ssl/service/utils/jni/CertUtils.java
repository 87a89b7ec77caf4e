/*
 * Wraps native certificate routines behind Java checks: each public method first confirms the
 * certificate file exists, then hands the path and password to native code. The type and username
 * lookups also require the native password check to pass before querying, so a missing file or
 * wrong password surfaces as IllegalArgumentException rather than a native result.
 */
package com.garsadex.ssl.service.utils.jni;

import com.garsadex.ssl.service.https.CertType;

import java.io.File;

public class CertUtils {

    private static native boolean nativeVerifyCertPassword(String certpath,
            String certpwd);
    
    private static native int nativeGetCertType(String certpath, String certpwd);
    
    private static native String nativeGetCertUsername(String certpath, String certpwd);

    /**
     * Returns the native password check directly, so false means a wrong password, while a missing
     * file throws instead.
     */
    public static boolean verityCertPasword(String certpath, String certpwd)
            throws IllegalArgumentException {
    	File certFile = new File(certpath); 
    	if(certFile.exists() == false)
    	{
    		throw new IllegalArgumentException("certpath not find, certpath = " + certpath);
    	}
    	
    	return CertUtils.nativeVerifyCertPassword(certpath, certpwd);
    }
    
    public static CertType getCertType(String certpath, String certpwd) throws IllegalArgumentException{
    	File certFile = new File(certpath); 
    	if(certFile.exists() == false)
    	{
    		throw new IllegalArgumentException("certpath not find, certpath = " + certpath);
    	}    	
    	
    	if(CertUtils.nativeVerifyCertPassword(certpath, certpwd) == false){
    		throw new IllegalArgumentException("verity cert password failed.");	
    	}
    	
    	int certType = CertUtils.nativeGetCertType(certpath, certpwd);
    	// The raw native integer is mapped through CertType.valueOf, so any code it does not
    	// recognise is handled there.
    	return CertType.valueOf(certType);
    }
    
    public static String getCertUsername(String certpath, String certpwd) throws IllegalArgumentException{
    	File certFile = new File(certpath); 
    	if(certFile.exists() == false)
    	{
    		throw new IllegalArgumentException("certpath not find, certpath = " + certpath);
    	}
    	
    	if(CertUtils.nativeVerifyCertPassword(certpath, certpwd) == false){
    		throw new IllegalArgumentException("verity cert password failed.");	
    	}
    	
    	return CertUtils.nativeGetCertUsername(certpath, certpwd);
    }
}
