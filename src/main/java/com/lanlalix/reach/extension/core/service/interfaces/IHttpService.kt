package com.lanlalix.reach.extension.core.service.interfaces

import android.content.Context

/**
 * Interface to internal communication with the HTTP service.
 */
interface IHttpService
{
	/**
	 * Updates the last activity time of the Http Service.
	 */
	fun updateLastActivity()

	/**
	 * Checks to see if the conditions are right to shutdown the Http service.
	 */
	fun onShutdownCheck()

	/**
	 * Returns the calling context.
	 *
	 * @return Context applicable to the library consumer.
	 */
	val context: Context
}
