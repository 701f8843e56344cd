package com.cydalia.foxcore.visu;

/**
 * Interface for Visu Messages 
 * 
 */
public interface IVisuMsg {
	
	/**
	 * Returns the ids of this message as an array.
	 */
	public Integer[] getMessageIds();

}
