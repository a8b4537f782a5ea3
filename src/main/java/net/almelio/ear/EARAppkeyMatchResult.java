/*
 * Groups one appkey's match state with the items it matched.
 */
package net.almelio.ear;

public class EARAppkeyMatchResult {
	
	public String appkey;						
	public EARMatchState matchState;			
	public EARMatchItem matchItems[];			
	
}
