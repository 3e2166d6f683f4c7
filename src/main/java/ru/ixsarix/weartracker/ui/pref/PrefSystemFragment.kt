/*
 * Fills a system settings screen from the shared view model and the device's current state. The
 * switch shows the stored "service_enabled" value and is marked when that value was changed. The
 * permission, alarm and battery sections appear only when isLocal() is true. w inflates and sets
 * binding, and B reads it, so B must not run before w.
 */
package ru.ixsarix.weartracker.ui.pref

import android.content.pm.PackageManager
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import base.BaseFragment
import bindings.PrefSystemBinding
import core.CoreUtils
import listeners.ServiceToggleListener
import prefdata.PrefClickListener
import ru.ixsarix.weartracker.MobileApp
import ru.ixsarix.weartracker.R
import util.Utils

/** System preferences fragment. */
class PrefSystemFragment : BaseFragment("Pref.System", 1) {
  /** Root binding. */
  lateinit var binding: PrefSystemBinding

  override fun w(
    inflater: LayoutInflater,
    container: ViewGroup?,
  ): View {
    // Initialize views
    logger.log("create view")
    binding = PrefSystemBinding.inflate(inflater, container, false)
    // Handle title
    viewModel().title.g(l(R.string.app_ph_system_title))
    // Handle service status
    binding.serviceSwitch.isChecked = viewModel().getBoolean("service_enabled") == true
    // Mark the switch when its value was changed
    BaseFragment.markModified(binding.serviceSwitch, viewModel().isModified("service_enabled"))
    binding.serviceSwitch.setOnCheckedChangeListener(ServiceToggleListener(2, this))
    // Setup permissions section
    binding.permissionsSection.visibility = Utils.visibility(isLocal())
    // The three section actions share PrefClickListener and are told apart only by the index 0, 1
    // or 2 passed with this fragment.
    binding.permissionsAction.setOnClickListener(PrefClickListener(this, 0))
    // Setup alarm section
    binding.alarmSection.visibility = Utils.visibility(isLocal())
    binding.alarmAction.setOnClickListener(PrefClickListener(this, 1))
    // Setup battery section
    binding.batterySection.visibility =
      Utils.visibility(
        isLocal() && (Utils.isDozeActive(P()) || Utils.isCharging(P()) || Utils.isNotSupported()),
      )
    binding.batteryAction.setOnClickListener(PrefClickListener(this, 2))
    // Update status
    binding.batteryStatus.text =
      l(
        if (Utils.isNotSupported()) {
          // The first matching case wins, so a device that is charging while doze is active shows
          // the charging text.
          R.string.app_ph_not_supported
        } else if (Utils.isCharging(P())) {
          R.string.app_ph_charging
        } else if (Utils.isDozeActive(P())) {
          R.string.app_ph_doze_active
        } else {
          R.string.app_ph_doze_inactive
        },
      )
    // Return root
    return binding.root
  }

  override fun B() {
    super.B()
    log("resume")
    // Without a local check the sections stay hidden, so nothing here is refreshed.
    if (isLocal()) {
      log("check permissions")
      // Feature permissions join the required and runtime ones only while the extra feature is
      // enabled.
      val permissions =
        CoreUtils.requiredPermissions() + CoreUtils.runtimePermissions() +
          (if (CoreUtils.config().extraFeature.isEnabled()) CoreUtils.featurePermissions() else emptyArray())
      var allGranted = true
      // The loop never stops early, so every denied permission is logged, not just the first.
      for (permission in permissions) {
        val granted =
          P()
            .checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
          log("  $permission: $granted")
        }
        allGranted = allGranted && granted
      }
      log("  all granted: $allGranted")
      // Only the leading icon depends on the result; the trailing chevron is always set.
      binding.permissionsAction.setCompoundDrawablesWithIntrinsicBounds(
        if (allGranted) R.drawable.i_check_decagram else R.drawable.i_alert_decagram,
        0,
        R.drawable.i_chevron_right,
        0,
      )
      binding.permissionsAction.text =
        k().getText(
          if (allGranted) R.string.app_ph_permissions_ok else R.string.app_ph_permissions_none,
        )
      // Check exact alarms
      val app = I().application as MobileApp
      var canSchedule = true
      // The check runs only on versions strictly newer than S; on S and older, canSchedule stays
      // true.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
        canSchedule = app.alarmManager().canScheduleExactAlarms()
      }
      log("can schedule: $canSchedule")
      binding.alarmAction.setCompoundDrawablesWithIntrinsicBounds(
        if (canSchedule) R.drawable.i_check_decagram else R.drawable.i_alert_decagram,
        0,
        R.drawable.i_chevron_right,
        0,
      )
    }
  }
}
