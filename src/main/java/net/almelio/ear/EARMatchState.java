/*
 * Outcome state of matching for a single appkey.
 */
package net.almelio.ear;

public enum EARMatchState {
	EAR_MATCHSTATE_UNDEFINED,
	EAR_MATCHSTATE_MATCHED,
	EAR_MATCHSTATE_NOT_MATCHED,
	EAR_MATCHSTATE_ERROR
};
