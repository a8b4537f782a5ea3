/*
 * Status values returned by EARRecognizer; native codes map onto the first twelve, and
 * EAR_INVALID_SO marks a missing or mismatched native library.
 */
package net.almelio.ear;

public enum EARErrorCode {
	EAR_SUCCESS,					    			
	EAR_UNKNOWN_ERROR,			    				
	EAR_NOT_INITIALIZED,		    				
	EAR_NOT_STARTED,				    			
	EAR_ALREADY_STARTED,			    			
	EAR_MEMORY_ERROR,			    				
	EAR_SERVER_ERROR,			    				
	EAR_NETWORK_ERROR,			    				
	EAR_UNAUTHORIZED,			    				
	EAR_INVALID_ARGUMENT,		    				
	EAR_ALREADY_INITIALIZED,	    				
	EAR_APPKEY_DUPLICATED,		    				
	EAR_CANNOT_OPEN_FILE,		    				
	EAR_INVALID_SO				                
};
