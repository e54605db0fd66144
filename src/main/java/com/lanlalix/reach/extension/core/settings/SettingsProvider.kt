/*
 * Stores named settings as rows read and written through ReachDatabase's setting DAO, where each
 * row has an int, a long and a string slot and each accessor uses only the slot it needs. Writes
 * all go through setParameter, which inserts a row for a new name or overwrites an existing row in
 * place.
 */
package com.lanlalix.reach.extension.core.settings

import com.lanlalix.reach.extension.core.database.ReachDatabase
import com.lanlalix.reach.extension.core.database.models.Setting
import java.util.Date

class SettingsProvider
{
	companion object
	{
		private const val ApiToken = "api_token"
		private const val IsLicenseMessageShown = "is_license_message_shown"
	}

	suspend fun getApiToken() = getStringValue(ApiToken)

	suspend fun setApiToken(token: String) = setParameter(ApiToken, 0, 0, token)

	// A missing row reads as false, and only a data_int of exactly 1 counts as shown.
	suspend fun isLicenseMessageShown(): Boolean
	{
		val setting = ReachDatabase.getInstance().settingDao().get(IsLicenseMessageShown) ?: return false

		return setting.data_int == 1
	}

	suspend fun setLicenseMessageAsShown()
	{
		setParameter(IsLicenseMessageShown, 1, 0, "")
	}

	private suspend fun getStringValue(name: String): String
	{
		val setting = ReachDatabase.getInstance().settingDao().get(name)

		// A missing row and a stored empty string both come back as "", so callers cannot tell
		// them apart.
		if (setting == null || setting.data_string.isEmpty())
		{
			return ""
		}

		return setting.data_string
	}

	private suspend fun setParameter(name: String, data_int: Int, data_long: Long, data_string: String)
	{
		val database = ReachDatabase.getInstance()

		var setting = database.settingDao().get(name)

		if (setting == null)
		{
			setting = Setting.createObject(name, data_int, data_long, data_string)

			database.settingDao().insert(setting)

			return
		}

		// All three slots are overwritten on every write, so setApiToken also resets data_int and
		// data_long to 0.
		setting.data_int = data_int
		setting.data_string = data_string
		setting.data_long = data_long
		// Only this update path stamps the current time here.
		setting.updatedAt = Date()

		database.settingDao().update(setting)
	}
}
