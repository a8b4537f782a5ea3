/*
 * Access info for a server-client appkey; adds nothing to the base.
 */
package net.almelio.ear;

public class EARServerClientAccessInfo extends EARAccessInfo {
	
	public EARServerClientAccessInfo (String appkey, String accessKey) {
		super(appkey, accessKey);
	}
	
}
