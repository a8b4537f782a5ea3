/*
 * Match item identifying a stream, a station and a stream timestamp in milliseconds.
 */
package net.almelio.ear;

public class EARStreamMatchItem extends EARMatchItem {
	
	public String streamId;						
	public long streamTimestampMillisecs;		
												
	public String stationId;					
												
}
