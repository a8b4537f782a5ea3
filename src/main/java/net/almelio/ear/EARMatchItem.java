/*
 * Empty base type for the match items held in an appkey result.
 */
package net.almelio.ear;

public class EARMatchItem {
	
}
