/*
 * Holds an appkey and access key for one app; errorCode starts as EAR_UNKNOWN_ERROR.
 */
package net.almelio.ear;

public class EARAccessInfo {
	
	public String appkey;						
	public String accessKey;				
	public EARErrorCode errorCode;			
	
	public EARAccessInfo (String appkey, String accessKey) {
		this.appkey = appkey;
		this.accessKey = accessKey;
		this.errorCode = EARErrorCode.EAR_UNKNOWN_ERROR;
	}
	
	
}
