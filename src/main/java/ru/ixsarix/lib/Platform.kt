/*
 * Reads device and OS facts and opens system settings screens, all through static members of
 * Platform's companion object. Vendor detection combines lowercased Build manufacturer and brand
 * strings with checks for installed vendor packages. runBatterySaverSettings uses that detection
 * to pick a vendor battery screen, and opens the stock battery saver settings when that screen
 * fails or no vendor matches. Default dialer and SMS checks read TelecomManager, RoleManager or
 * Telephony. Diagnostics go through log, wrn or err, and isSamsung is the only method that keeps a
 * result between calls.
 */
package ru.ixsarix.lib

import android.app.AlarmManager
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.provider.Telephony
import android.telecom.TelecomManager
import android.util.Log
import java.util.Locale

class Platform {

	companion object {

		/**
		 * Holds isSamsung's first answer. Null means it has not been computed yet.
		 */
		private var _isSamsung: Boolean? = null

		/**
		 * When set, receives every message from log, wrn and err in place of android Log. logTag
		 * is the tag used for both destinations.
		 */
		var logger: Logger? = null
		var logTag = "Platform"

		/**
		 * Lowercased once, on first use, with the default locale, so that "Samsung" becomes
		 * "samsung" and the substring tests below can match it.
		 */
		val manufacturer by lazy { Build.MANUFACTURER.lowercase(Locale.getDefault()) }
		val brand by lazy { Build.BRAND.lowercase(Locale.getDefault()) }
		/**
		 * These are substring tests, not equality checks, on text that must already be lowercase.
		 * A raw "Xiaomi" would not match.
		 */
		val String.isXiaomi get() = contains("xiaomi")
		val String.isSamsung get() = contains("samsung")
		val String.isHuawei get() = contains("huawei")

		val isDebug: Boolean get() = false

		/**
		 * The destination is chosen on each call, so assigning logger later redirects the next
		 * message.
		 */
		private fun log(msg: String) {
			if(logger != null) logger?.i(logTag, msg)
			else Log.i(logTag, msg)
		}
		private fun wrn(msg: String) {
			if(logger != null) logger?.w(logTag, msg)
			else Log.w(logTag, msg)
		}
		private fun err(msg: String) {
			if(logger != null) logger?.e(logTag, msg)
			else Log.e(logTag, msg)
		}

		/**
		 * Returns the raw Build values, not the lowercased ones. "api" is SDK_INT as a decimal
		 * string, for example "33".
		 */
		fun getSystemInfo() = mapOf(
			"manufacturer" to Build.MANUFACTURER,
			"brand" to Build.BRAND,
			"device" to Build.DEVICE,
			"model" to Build.MODEL,
			"os" to Build.VERSION.RELEASE,
			"api" to Build.VERSION.SDK_INT.toString()
		)

		/**
		 * True when any one of the five prefix tests on the fingerprint or device name matches.
		 */
		fun isEmulator(): Boolean = Build.FINGERPRINT.startsWith("google/sdk_gphone")
				|| Build.FINGERPRINT.startsWith("google/sdk_gwear")
				|| Build.FINGERPRINT.startsWith("generic")
				|| Build.DEVICE.startsWith("generic")
				|| Build.DEVICE.startsWith("emulator")

		/* Airplane mode
		   --------------------------------------------------------------------------------------------- */
		@Suppress("DEPRECATION")
		fun isAirplaneMode(context: Context): Boolean =
			Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1

		/**
		 * The value is written as given, but isAirplaneMode treats only 1 as on, so 2 would read
		 * back as off. Returns putInt's report of whether the write succeeded.
		 */
		@Suppress("DEPRECATION")
		fun setAirplaneMode(context: Context, value: Int): Boolean =
			Settings.Global.putInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, value)


		/* Default Dialer
		   --------------------------------------------------------------------------------------------- */
		fun isDefaultDialer(context: Context): Boolean {
			// Compares this app's package with the system default dialer. When no default dialer
			// is set, the comparison is false.
			val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
			val packageName = context.packageName
			val res = packageName == telecomManager.defaultDialerPackage
			log("isDefaultDialer($packageName): $res")
			return res
		}


		/* Default SMS
		   --------------------------------------------------------------------------------------------- */
		fun isSmsRoleHeld(context: Context): Boolean {
			// Below API 29 there is no RoleManager, so the default SMS package decides.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				return areWeDefaultSmsPackage(context)
			} else {
				val roleManager = context.getSystemService(RoleManager::class.java)
				// Falls back to the package check when the device does not offer the SMS role at
				// all.
				if (!roleManager.isRoleAvailable(RoleManager.ROLE_SMS))
				{
					log("sms role unavailable -> check package")
					return areWeDefaultSmsPackage(context)
				}
				val held = roleManager.isRoleHeld(RoleManager.ROLE_SMS)
				log("has sms role held: $held")
				return held
			}
		}

		private fun areWeDefaultSmsPackage(context: Context): Boolean {
			val pkgName = context.packageName
			// Can be null when no default SMS app is set. A null compares unequal, so the result
			// is false.
			val pkgDefault = Telephony.Sms.getDefaultSmsPackage(context)
			val res = pkgName == pkgDefault
			log("areWeDefaultSmsPackage($pkgName): $res [$pkgDefault]")
			return res
		}

		fun runDefaultAppsSettings(context: Context)
		{
			// FLAG_ACTIVITY_NEW_TASK allows the launch from a non-Activity context. No exception
			// is caught here, so a missing screen throws to the caller.
			val intent = Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			context.startActivity(intent)
		}

		/* Draw over other application
		   --------------------------------------------------------------------------------------------- */
		fun isDrawOverlayEnabled(context: Context) : Boolean
				= Settings.canDrawOverlays(context).also { log("isDrawOverlayEnabled: $it") }


		/* Detect GrandStream client
		   --------------------------------------------------------------------------------------------- */
		fun isGrandStream(context: Context) : Boolean {
			// NameNotFoundException, raised when the package is not installed, is the only case
			// that yields false.
			try {
				context.packageManager.getPackageInfo("com.gs.service", 0)
			} catch (e: PackageManager.NameNotFoundException) {
				return false
			}
			return true
		}


		/* Huawei
		   --------------------------------------------------------------------------------------------- */
		fun isHuawei() = manufacturer.isHuawei || brand.isHuawei

		/**
		 * Returns true only when startActivity did not throw. Any exception gives false, which
		 * makes runBatterySaverSettings open the generic screen.
		 */
		private fun runHuaweiBatterySettings(ctx: Context): Boolean {
			log("Try launch Huawei battery settings...")
			return try {
				val intent = Intent()
				intent.component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
				ctx.startActivity(intent)
				log("  -> ok")
				true
			} catch (e: Exception) {
				err("  X: ${e.message}")
				false
			}
		}


		/* MIUI
		   --------------------------------------------------------------------------------------------- */
		fun isMiui(context: Context): Boolean {
			// An installed com.miui.powerkeeper settles it as true. Otherwise the result rests on
			// the manufacturer string containing "xiaomi".
			try {
				context.packageManager.getPackageInfo("com.miui.powerkeeper", 0)
				return true
			} catch (e: PackageManager.NameNotFoundException) {}
			return manufacturer.isXiaomi
		}

		/**
		 * Passes the app's package name and label as extras to the target screen. A missing
		 * activity is logged as a warning and any other exception as an error, and both return
		 * false.
		 */
		private fun runMiuiPowerKeeper(ctx: Context, pkgName: String, pkgLabel: String): Boolean {
			log("Try launch MIUI Power Keeper ...")
			try {
				val name = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
				val power = Intent()
				power.component = name
				power.putExtra("package_name", pkgName)
				power.putExtra("package_label", pkgLabel)
				power.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				ctx.startActivity(power)
				log("  -> ok")
				return true
			} catch (e: ActivityNotFoundException) {
				wrn("  x: activity not found")
			} catch (e: Exception) {
				err("  X: ${e.message}")
			}
			return false
		}


		/* Samsung
		   --------------------------------------------------------------------------------------------- */
		fun isSamsung(context: Context): Boolean {
			// The first call decides: an installed com.samsung.android.lool gives true, otherwise
			// the manufacturer test decides. Later calls return the cached value, whatever context
			// they pass.
			if(_isSamsung == null) _isSamsung = try {
				context.packageManager.getPackageInfo("com.samsung.android.lool", 0)
				true
			} catch (e: PackageManager.NameNotFoundException) {
				manufacturer.isSamsung
			}
			return _isSamsung!!
		}

		fun runApplicationSettings(context: Context, packageName: String) {
			val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
			// Builds a URI of the form package:<packageName>, which selects that app's details
			// page.
			intent.data = Uri.fromParts("package", packageName, null)
			context.startActivity(intent)
		}

		/**
		 * Follows the same pattern as runMiuiPowerKeeper: it returns true on launch and false
		 * after a logged failure.
		 */
		private fun runSamsungBatteryActivity(context: Context, pkgName: String, pkgLabel: String): Boolean {
			log("Try launch Samsung battery activity ...")
			try {
				val intent = Intent()
				intent.component = ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity")
				intent.putExtra("package_name", pkgName)
				intent.putExtra("package_label", pkgLabel)
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				context.startActivity(intent)
				log("  -> ok")
				return true
			} catch (e: ActivityNotFoundException) {
				wrn("  x: activity not found")
			} catch (e: Exception) {
				err("  X: ${e.message}")
			}
			return false
		}


		/* Generic battery saver
		   --------------------------------------------------------------------------------------------- */
		fun getBatterySaverExplain(context: Context): String =
			context.getString(R.string.battery_saver_explain) + "\n" +
				context.getString(when {
					// MIUI is tested before Samsung here, while runBatterySaverSettings tests
					// Samsung first.
					isMiui(context) -> R.string.battery_saver_miui
					isSamsung(context) -> R.string.battery_saver_samsung
					else -> R.string.battery_saver_generic
				})

		fun runBatterySaverSettings(context: Context, pkgName: String, pkgLabel: String) {
			log("Try to run power saver settings ...")

			// The first matching vendor wins. isHuawei needs no context because it reads only the
			// Build strings.
			val res = when {
				isSamsung(context) -> {
					log("  -> is Samsung")
					runSamsungBatteryActivity(context, pkgName, pkgLabel)
				}

				isMiui(context) -> {
					log("  -> is MIUI")
					runMiuiPowerKeeper(context, pkgName, pkgLabel)
				}

				isHuawei() -> {
					log("  -> is Huawei")
					runHuaweiBatterySettings(context)
				}

				else -> {
					log("  -> is generic")
					// Returning false makes the generic fallback below run.
					false
				}
			}
			log("  -> $res")
			// Also runs when a vendor screen failed. For example, a Samsung device without
			// BatteryActivity ends up on the stock battery saver settings.
			// runGenericBatterySaver's own result is not returned.
			if(!res) runGenericBatterySaver(context)
		}

		private fun runGenericBatterySaver(ctx: Context): Boolean {
			log("Try launch generic battery saver ...")
			return try {
				// Unlike runDefaultAppsSettings, a failure here is caught and logged instead of
				// thrown.
				val enableBg = Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS)
				enableBg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				ctx.startActivity(enableBg)
				log("  -> ok")
				true
			} catch (e: Exception) {
				err("  X: ${e.message}")
				false
			}
		}


		/* Alarms
		   --------------------------------------------------------------------------------------------- */
		fun canScheduleExactAlarm(context: Context): Boolean {
			// Only API 31 and above asks AlarmManager. API 30 and below always reports true, and a
			// null manager reports false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				val manager = context.getSystemService(AlarmManager::class.java)
				return manager?.canScheduleExactAlarms() ?: false
			}
			else return true
		}
	}
}
