/*
 * Whether queries repeat continuously or run once; EARConfig defaults to single.
 */
package net.almelio.ear;

public enum EARQueryMode {
	EAR_MODE_CONTINUOUS,
	EAR_MODE_SINGLE
};
