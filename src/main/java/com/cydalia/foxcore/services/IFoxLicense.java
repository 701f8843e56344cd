package com.cydalia.foxcore.services;

/**
 * License service.
 */
public interface IFoxLicense {
	/**
	 * @return true if the license allows a trial.
	 */
	public boolean licAllowTrial();
}
