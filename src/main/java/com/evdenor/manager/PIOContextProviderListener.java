package com.evdenor.manager;

import java.util.Map;

/**
 * Interface to be implemented by all the class whose information needs to be added in respective
 * PIOContextType.
 */
interface PIOContextProviderListener {
	
	/**
	 * Interface for every class should implement in order of adding information that needs to be
	 * added in various payload before making the request.
	 *
	 * @param type - {@link PIOContextType} the payload type for which the information has to be added.
	 * @return {@link Map<String, String>} - Key-value pair that needs to be added to request payload.
	 */
	Map<String, String> provideContext(PIOContextType type);
}
