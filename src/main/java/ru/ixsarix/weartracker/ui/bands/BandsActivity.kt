/*
 * Shows a navigation host under a toolbar and closes itself either when its view model emits a
 * leave-page command or when the up button has nowhere further to go. navController is assigned in
 * onCreate, and the up handling in onOptionsItemSelected depends on it.
 */
package ru.ixsarix.weartracker.ui.bands

import android.os.Bundle
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import logging.Logger
import ru.ixsarix.weartracker.R
import ru.ixsarix.weartracker.databinding.ActivityBandsBinding
import screens.BandsHomeViewModel

class BandsActivity : AppCompatActivity() {
    private val logTag = "WearTracker.Bands"
    private lateinit var binding: ActivityBandsBinding
    lateinit var navController: NavController
    private val viewModel: BandsHomeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.get().log(logTag, "create")
        super.onCreate(savedInstanceState)

        binding = ActivityBandsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pads the root by the system bar insets and returns them unconsumed, so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                left = systemBars.left,
                top = systemBars.top,
                right = systemBars.right,
                bottom = systemBars.bottom
            )
            insets
        }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            title = getString(R.string.bands)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setHomeButtonEnabled(true)
        }

        // The cast throws if the container holds anything other than a NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(binding.container.id) as NavHostFragment
        navController = navHostFragment.navController

        // Observed with the activity as owner, so commands stop arriving once it is destroyed.
        viewModel.action.observe(this) { action: HomeCommand ->
            Logger.get().log("${logTag}.observer", "home: action - ${action::class.simpleName}")
            when (action) {
                is HomeCommand.LeavePage -> {
                    Logger.get().log("${logTag}.observer", "home: leave")
                    finish()
                }
            }
        }
    }


    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                Logger.get().log(logTag, "menu: home")
                val curDestination = navController.currentDestination
                // The destination is read before navigateUp runs, and navigateUp is always called
                // first, so from selectBand the graph still pops a level and then the activity
                // finishes anyway; elsewhere it finishes only when navigateUp returns false.
                if (!navController.navigateUp() || (curDestination != null && curDestination.id == R.id.selectBand)) {
                    Logger.get().log(logTag, "finish")
                    finish()
                }
            }
        }
        // The super result is returned even for the handled home item.
        return super.onOptionsItemSelected(menuItem)
    }
}
