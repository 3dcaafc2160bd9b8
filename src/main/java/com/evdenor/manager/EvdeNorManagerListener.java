package com.evdenor.manager;

/**
 * This class should be implemented if the user needs to listen registrations,
 * unregistrations or other information about the process.
 * 
 */
public interface EvdeNorManagerListener
{
	/**
	 * Called if the specific ASID registration was successful.
	 * @param asids The ASID that was successfully registered.
	 */
	public void registrationWithASIDSucceeded(String[] asids);

	/**
	 * Called if the specific ASID registration failed.
	 * @param asids The ASID that failed to register.
	 * @param exception The local exception, if available.
	 * @param error The server error, if available.
	 * @param responseCode The HTTPS response code.
	 */
	public void registrationWithASIDFailedWithError(String[] asids, Exception exception, String error, int responseCode);

	/**
	 * Called if the specific ASID un-registration was successful.
	 * @param asids The ASID that was unregistered.
	 */
	public void unregistrationWithASIDSucceeded(String[] asids);

	/**
	 * Called if the specific ASID un-registration failed.
	 * @param asids The ASID that failed to unregister.
	 * @param exception The local exception, if available.
	 * @param error The server error, if available.
	 * @param responseCode The HTTPS response code.
	 */
	public void unregistrationWithASIDFailedWithError(String[] asids, Exception exception, String error, int responseCode);
}
