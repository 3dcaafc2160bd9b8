package com.evdenor.manager;

/**
 * Enum representing various type of payload that can be tagged to append information from different
 * sources.
 */
enum PIOContextType {
	/**
	 * Providers get CRASH_REPORT when crash log data is gathered.
	 */
	REGISTER, UNREGISTER, ENGAGEMENT, EVENT, UNKNOWN, CONVERSION, CRASH_REPORT
}
