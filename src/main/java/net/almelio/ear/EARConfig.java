/*
 * Sets how recognition queries run; the no-argument form gives single mode with a query interval
 * of 0.
 */
package net.almelio.ear;

public class EARConfig {
	
	
	public EARQueryMode queryMode;		
	
									
	public int queryInterval;			
										

	public EARConfig() {		
		this.queryMode = EARQueryMode.EAR_MODE_SINGLE;
		this.queryInterval = 0;
	}


	public EARConfig(EARQueryMode queryMode, int queryInterval) {
		this.queryMode = queryMode;
		this.queryInterval = queryInterval;
	}
}
