package ru.ixsarix.weartracker.ui.pref

import K.j_2
import X.G_2
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.navigation.fragment.NavHostFragment
import core.CoreUtils
import d0.A_2
import databinding.PhoneFragmentBinding
import g.b_2
import g.h
import prefdata.DialogClickListener
import prefdata.PreferenceReader
import ru.ixsarix.weartracker.R

/** Preference edit activity. */
class PrefActivity : h() {
  val logTag = "WearTracker.Pref"

  /** Preferences. */
  val viewModel: PreferenceReader by viewModels()

  /** Root binding. */
  lateinit var binding: PhoneFragmentBinding

  /** Navigation controller. */
  lateinit var navController: A_2

  /** Save action menu item. */
  var saveItem: MenuItem? = null

  /** Handle back pressed. */
  fun handleBackPress() {
    // Pop navigation
    val poppedNavigation = navController.l()
    // navController.l() returning false means nothing was left to pop, so back now leaves the
    // activity.
    log("pop back stack: $poppedNavigation")
    if (!poppedNavigation) {
      val saveItemReference = saveItem
      // Check for unsaved data
      if (saveItemReference != null && saveItemReference.isVisible) {
        log("prompt about unsaved data")
        // Confirm
        val dialog = j_2(this)
        (dialog.b as b_2).c = R.drawable.i_alert
        dialog
          .h(R.string.back_prompt_title)
          .e(R.string.back_prompt)
          .g(R.string.ok, DialogClickListener(this, 0))
          .f(R.string.cancel, DialogClickListener(this, 1))
          .i()
      } else {
        // Just finish
        finish()
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Initialize views
    log("create")
    binding = PhoneFragmentBinding.inflate(layoutInflater)
    setContentView(binding.root)
    // Obtain navigation controller
    val fragmentManager = p()
    val navHostFragment =
      fragmentManager.F(binding.navHost.id) as NavHostFragment
    navController = navHostFragment.O()
    // Obtain initial preferences values
    val prefs = mutableMapOf<String, String>()
    // Keys come from the "prefs" array; a key without its own string extra maps to "", and a
    // missing array gives an empty map.
    for (pref in intent.getStringArrayExtra("prefs").orEmpty()) {
      prefs[pref] = intent.getStringExtra(pref) ?: ""
    }
    // finish() does not return from onCreate, so the steps below still run with the empty map.
    if (prefs.isEmpty()) {
      log("no data")
      finish()
    }
    log("data: $prefs")
    // Reset store
    with(viewModel) {
      // The viewModels() instance outlives configuration changes, so its state is cleared and
      // reloaded from the intent on every create.
      this.prefs.d()?.clear()
      modifiedPrefs.d()?.clear()
      status.g("")
    }
    // Put preferences
    viewModel.prefs.g(prefs)
    // Strict parsing: only exactly "true" sets the flag; "True", "1" or a missing key give false.
    viewModel.isWatch.g(prefs["is_watch"]?.toBooleanStrictOrNull() == true)
    // Setup toolbar
    x(binding.toolbar)
    o()?.let {
      it.v(
        resources
          .getString(
            if (viewModel.isWatch.d() == true) R.string.app_watch_activity_title
            else R.string.app_phone_activity_title,
          ),
      )
      it.p(true)
      it.q()
      it.s()
    }
    // Observe title and status
    viewModel.title.e(this) { title -> binding.toolbar.subtitle = title }
    // Status "" (set during reset) hides Save; any non-empty status shows it.
    viewModel.status.e(this) { status -> saveItem?.isVisible = status.isNotEmpty() }
    // Register custom back pressed handler
    j().a(this, G_2(this, 3))
  }

  /**
   * Setup menu items.
   *
   * @param menu Actions menu
   *
   * @return {@code true} for success
   */
  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // Populate menu
    menuInflater.inflate(R.menu.menu_pref, menu)
    saveItem = menu.findItem(R.id.pref_save)
    // Hide save action by default
    saveItem?.isVisible = false
    return true
  }

  /**
   * Handler for action clicks.
   *
   * @param menuItem Clicked item
   *
   * @return Result of the default handling
   */
  override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
    // Handle item selection
    when (menuItem.itemId) {
      android.R.id.home -> {
        log("menu: home")
        handleBackPress()
      }
      R.id.pref_back -> log("  -> close")
      R.id.pref_save -> {
        log("save and finish")
        // Check for modified data
        val data = viewModel.modifiedPrefs.d()
        // With nothing modified no result is set, so the caller gets the default RESULT_CANCELED.
        if (data != null && data.isNotEmpty()) {
          val result = Intent()
          if (viewModel.isWatch.d() == true) {
            // This writes into the map held by modifiedPrefs, so the watch flag is returned even
            // if unchanged.
            data["is_watch"] = "true"
          }
          log("result: $data")
          // Set resulting extras
          result.putExtra("prefs", data.keys.toTypedArray())
          for ((key, value) in data) {
            result.putExtra(key, value)
          }
          setResult(RESULT_OK, result)
        } else {
          log("  x: no modified data")
        }
        finish()
      }
    }
    // Every item, handled or not, still falls through to the default handling.
    return super.onOptionsItemSelected(menuItem)
  }

  override fun onResume() {
    super.onResume()
    log("resume")
  }

  /**
   * Send log message.
   *
   * @param message Message
   */
  fun log(message: String) {
    CoreUtils.logger().log(logTag, message)
  }

  companion object {
    const val NO_VALUE = 0
  }
}
