/*
 * Match item carrying a content id, a content timestamp in milliseconds and a meta string.
 */
package net.almelio.ear;

public class EARDatabaseMatchItem extends EARMatchItem {
	

	public long contentTimestampMillisecs;		
												
												
												

	public int contentId;						
												
												

	public String meta;							
												
}
