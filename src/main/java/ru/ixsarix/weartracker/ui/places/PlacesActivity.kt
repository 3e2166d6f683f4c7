/*
 * Hosts a places screen and fills PlacesViewModel from the launching intent. onCreate inflates the
 * layout, takes the NavController from the NavHostFragment and sets up the toolbar. It then parses
 * each string extra line as key={json} into the places, wifis or vifis lists. After that it swaps
 * each place's access points for matching scanned entries and sets count. onOptionsItemSelected
 * handles the up button and finishes the activity when nothing is left to navigate back to.
 */
package ru.ixsarix.weartracker.ui.places

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.viewbinding.ViewBindings
import bridge.ConsumerCallback
import com.google.android.material.appbar.MaterialToolbar
import layouts.ActivityBandsBinding
import layouts.InsetsListener
import model.AccessPoint
import model.LoggerHolder
import model.Place
import observers.LiveDataObserver
import org.json.JSONObject
import placesmodel.PlacesViewModel
import ru.ixsarix.weartracker.R

class PlacesActivity : AppCompatActivity() {
    val logTag = "WearTracker.Places"

    fun log(message: String) = LoggerHolder.instance().log(logTag, message)

    lateinit var binding: ActivityBandsBinding
    lateinit var navController: NavController

    // View Model
    val viewModel: PlacesViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        log("create")

        super.onCreate(savedInstanceState)

        // Inflated without a parent and set as the content view below.
        val view = layoutInflater.inflate(2131492896, null, false)

        // Найти обязательные элементы разметки
        fun <T : View> required(id: Int): T = ViewBindings.findChildViewById<T>(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val container = required<FragmentContainerView>(2131296778)
        val toolbar = required<MaterialToolbar>(2131296956)
        val layout = view as ConstraintLayout
        binding = ActivityBandsBinding(layout, container, toolbar, 17)
        setContentView(layout)

        ViewCompat.setOnApplyWindowInsetsListener(binding.root, InsetsListener(10))

        // Настроить действия
        val fragment = supportFragmentManager
            .findFragmentById(binding.container.id) as NavHostFragment
        // The cast assumes the container holds a NavHostFragment; any other fragment throws
        // ClassCastException.
        navController = fragment.navController

        // Заголовок окна
        setSupportActionBar(binding.toolbar)

        // Заголовок действий
        supportActionBar?.apply {
            title = getString(R.string.menu_places)
            show()
            setDisplayHomeAsUpEnabled(true)
        }

        viewModel.updated.observe(this, LiveDataObserver(ConsumerCallback(3, this), 3))

        // Читать полученные данные
        viewModel.isWatch.value = intent.getBooleanExtra ("is_watch", false)
        log("is watch: ${viewModel.isWatch.value}")

        // The ViewModel outlives configuration changes while onCreate runs again, so each list is
        // created if absent and then cleared; otherwise re-parsing the intent would append
        // duplicates.
        if (viewModel.wifis.value == null) viewModel.wifis.value = mutableListOf()
        viewModel.wifis.value?.clear()
        if (viewModel.vifis.value == null) viewModel.vifis.value = mutableListOf()
        viewModel.vifis.value?.clear()
        if (viewModel.places.value == null) viewModel.places.value = mutableListOf()
        viewModel.places.value?.clear()
        log("get places:")
        // A line must be key={json} with a key starting with place, wifi or vifi. Malformed lines
        // are logged with x and skipped, and unparsable JSON is logged with X. The split limit of
        // 2 keeps any = inside the JSON in the value.
        intent.getStringArrayExtra("places")
            ?.forEach { line ->
            if (line.trim().isNotEmpty()) {
                val parts = line.split("=", limit = 2)
                if (parts.size < 2 ||
                    !(parts[0].startsWith("place") || parts[0].startsWith("wifi") || parts[0].startsWith("vifi")) ||
                    !(parts[1].startsWith("{") && parts[1].endsWith("}"))
                ) {
                    log("  x: $line")
                    return@forEach
                }
                val key = parts[0]
                val value = parts[1]

                val json = try { JSONObject(value) } catch (e: Exception) {
                    log("  X: ${e.message}"); return@forEach
                }
                if(key.startsWith("place")) {
                    val place = Place(json)
                    // Places with no name or no access points are dropped before getting an id.
                    if (place.name.isEmpty() || place.accessPoints.isEmpty()) {
                        log("  x: $place"); return@forEach
                    }
                    // Ids are 1-based in order of acceptance, so the first valid place gets 1 and
                    // the second gets 2, whatever numbers the keys carry.
                    place.id = (viewModel.places.value?.size ?: 0) + 1
                    log("  $key: $place")
                    viewModel.places.value?.add(place)
                }
                else {
                    val ap = AccessPoint(json)
                    // Access points need both a MAC and an SSID. Keys starting with wifi go to
                    // wifis, and the remaining vifi keys go to vifis.
                    if (ap.mac.isEmpty() || ap.ssid.isEmpty()) {
                        log("  x: $ap"); return@forEach
                    }
                    log("  $key: $ap")
                    if (key.startsWith("wifi")) viewModel.wifis.value?.add(ap)
                    else viewModel.vifis.value?.add(ap)
                }
            }
        }
        // Replaces each place's access points with scanned ones sharing a MAC, wifis before vifis,
        // skipping equal duplicates. A place listing MACs A and B with only A scanned ends up
        // holding just the scanned A; with no match the original list stays.
        viewModel.places.value?.forEach {
            place ->
            val macs = place.accessPoints.map { it.mac }
            val aps = mutableListOf<AccessPoint>()
            viewModel.wifis.value?.forEach {
                ap ->
                if (macs.contains(ap.mac) && aps.find{ it == ap} == null) aps.add(ap)
            }
            viewModel.vifis.value?.forEach {
                ap ->
                if (macs.contains(ap.mac) && aps.find{ it == ap} == null) aps.add(ap)
            }
            if (aps.isNotEmpty()) place.accessPoints.run { clear(); addAll(aps) }
        }

        log("  wifies: ${viewModel.wifis.value?.size}")
        log("  vifies: ${viewModel.vifis.value?.size}")
        log("  places: ${viewModel.places.value?.size}")

        // count mirrors the number of accepted places.
        viewModel.count.value = viewModel.places.value?.size
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // handle navigation
        when (item.itemId) {
            android.R.id.home -> { // Домой
                log("menu: home")
                // The destination is read before navigateUp changes it; the activity finishes if
                // nothing can be popped or if up was pressed on placesFragment.
                val destination = navController.currentDestination
                if (!navController.navigateUp() || destination?.id == R.id.placesFragment) {
                    log("finish")
                    finish()
                }
            }
        }

        // The superclass result is returned even for the handled home item.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        @JvmField
        val DEFAULT_CODE = 0
    }
}
