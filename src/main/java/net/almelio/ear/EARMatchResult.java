/*
 * One recognition outcome: per-appkey results keyed by appkey, plus a timestamp and the active
 * appkey.
 */
package net.almelio.ear;

import java.util.HashMap;

public class EARMatchResult {
	
	public HashMap<String, EARAppkeyMatchResult> appkeyMatchResults;	/**< Matches grouped by appkeys. */
	public long timestampMillisecs;
	public String activeAppkey;
	
}
