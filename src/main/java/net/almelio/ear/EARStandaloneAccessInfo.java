/*
 * Access info for a standalone appkey, adding a database path.
 */
package net.almelio.ear;

public class EARStandaloneAccessInfo extends EARAccessInfo {
	
	public String dbPath;					
	
	public EARStandaloneAccessInfo (String appkey, String accessKey, String dbPath) {
		super(appkey, accessKey);
		this.dbPath = dbPath;
	}
	
}
