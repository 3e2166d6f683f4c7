/*
 * Shows a tracked watch: its name, its last known coordinates with a timestamp and a freshness
 * icon, and a list of places. onCreateView inflates the layout, checks that the required child
 * views exist, and builds WatchBinding from them. It then wires LiveData observers, click handlers
 * and a menu provider, all tied to the view lifecycle. showLocation renders a location update and
 * only touches binding, so it must run after onCreateView has assigned it.
 */
package ru.ixsarix.weartracker.ui.main

import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import bindings.WatchBinding
import bridge.ModelHolder
import formats.DateFormatUtil
import home.ActionClickListener
import home.BaseFragment
import home.CallbackFactory
import home.IndexedClickListener
import home.ObserverAdapter
import home.PlacesAdapter
import home.ScopedCallback
import listeners.ItemLongClickListener
import listeners.OnChangeListener
import model.WatchInfo
import ru.ixsarix.weartracker.MobileApp
import ru.ixsarix.weartracker.R
import java.util.Date
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class WatchFragment : BaseFragment("Main.Watch", 0) {
    lateinit var binding: WatchBinding
    var settings: ModelHolder? = null

    val locationObserver = ScopedCallback(this, 0)
    val statusObserver = ScopedCallback(this, 1)
    val placesObserver = ScopedCallback(this, 2)
    val batteryObserver = ScopedCallback(this, 3)

    /**
     * Chooses one of three displays: a non-empty error wins over any location, a null location
     * clears the coordinates, and otherwise coordinates and age are shown. An empty error string
     * counts as no error.
     */
    fun showLocation(location: Location?, error: String?) {
        if (error != null && error.isNotEmpty()) {
            binding.coordinates.text = error
            binding.timeText.visibility = View.GONE
            binding.statusIcon.setImageResource(R.drawable.error_100px)
        }
        else if (location == null) {
            binding.coordinates.text = ""
            binding.timeText.visibility = View.GONE
            binding.statusIcon.setImageResource(R.drawable.help_100px)
        }
        else {
            // Locale.ROOT keeps a dot as the decimal separator in any device language, so
            // 55.75583, 37.6173 becomes "55.7558, 37.6173".
            val coord = "%.4f, %.4f".format(
                Locale.ROOT, location.latitude, location.longitude
            )
            binding.coordinates.text = coord

            // Location.time is UTC milliseconds since the epoch, and zero means the fix carries no
            // time, so the age-based icon is skipped.
            val seconds = location.time

            if (seconds > 0) {
                binding.timeText.visibility = View.VISIBLE

                val time = Date(location.time)
                val string = DateFormatUtil.format(time)
                binding.timeText.text = string

                // The age of the fix picks the icon: under 10 minutes gives location_on, under 30
                // gives share_location, otherwise help. A fix 15 minutes old gives share_location,
                // and a timestamp in the future gives a negative interval and so location_on.
                val interval = (System.currentTimeMillis() - location.time).toDuration(DurationUnit.MILLISECONDS)
                val icon =
                    if (interval < 10.toDuration(DurationUnit.MINUTES)) R.drawable.location_on_100px
                    else if (interval < 30.toDuration(DurationUnit.MINUTES)) R.drawable.share_location_100px
                    else R.drawable.help_100px
                binding.statusIcon.setImageResource(icon)
            }
            else {
                binding.timeText.visibility = View.GONE
                binding.statusIcon.setImageResource(R.drawable.help_100px)
            }
        }
    }

    // Вызывается при создании фрагмента
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View? {
        logger.log("create view")

        val view = inflater.inflate(R.layout.watch, container, false)

        // Найти обязательные элементы разметки
        fun <T : View> required(id: Int): T = ViewBindings.findChildViewById<T>(view, id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Each lookup throws with the resource name if the layout lacks that view; views that are
        // checked but never used still make a broken layout fail here rather than later.
        required<TextView>(2131296559)
        required<ConstraintLayout>(2131296560)
        val iconAction = required<ImageView>(2131296561)
        val coordinates = required<TextView>(2131296594)
        required<TextView>(2131296595)
        val statusIcon = required<ImageView>(2131296596)
        val statusLayout = required<ConstraintLayout>(2131296597)
        val timeText = required<TextView>(2131296598)
        val root = view as ConstraintLayout
        required<TextView>(2131296849)
        val listLayout = required<ConstraintLayout>(2131296850)
        val list = required<RecyclerView>(2131296851)
        val infoText = required<TextView>(2131296905)
        required<ConstraintLayout>(2131296906)
        required<TextView>(2131296907)
        val deviceName = required<TextView>(2131297020)
        val nameView = required<TextView>(2131297023)
        binding = WatchBinding(
            iconAction, coordinates, statusIcon, statusLayout, timeText,
            root, listLayout, list, infoText, deviceName, nameView
        )
        settings = (requireActivity().application as MobileApp).bridge

        // Задать заголовок
        homeViewModel.title.value = settings?.name.run {
            // Falls back to the local_watch string when settings or its name is null or empty; the
            // !! is reached only with a non-empty name.
            if (isNullOrEmpty()) getString(R.string.local_watch) else this!!
        }

        // Bound to viewLifecycleOwner, so LiveData stops delivering once the view is destroyed and
        // registers afresh when the view is recreated.
        homeViewModel.status.observe(
            viewLifecycleOwner, ObserverAdapter(CallbackFactory(this, 1), 3)
        )

        homeViewModel.devices.observe(
            viewLifecycleOwner, ObserverAdapter(CallbackFactory(this, 2), 3)
        )
        homeViewModel.battery.observe(
            viewLifecycleOwner, ObserverAdapter(CallbackFactory(this, 3), 3)
        )
        homeViewModel.places.observe(
            viewLifecycleOwner, ObserverAdapter(CallbackFactory(this, 4), 3)
        )
        homeViewModel.location.observe(
            viewLifecycleOwner, ObserverAdapter(CallbackFactory(this, 0), 3)
        )

        binding.nameView.setOnClickListener(ActionClickListener())

        // Throws if watchInfo is not a WatchInfo or its device name is not a String.
        binding.deviceName.text = (watchInfo as WatchInfo).deviceName.get() as String
        binding.deviceName.setOnClickListener(IndexedClickListener(this, 0))
        binding.deviceName.setOnLongClickListener(ItemLongClickListener(2, this))
        binding.iconAction.setOnClickListener(IndexedClickListener(this, 1))
        binding.coordinates.setOnClickListener(IndexedClickListener(this, 2))
        binding.statusIcon.setOnClickListener(IndexedClickListener(this, 3))

        // Подготовить список
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        val places = homeViewModel.places
        // The adapter gets the places LiveData itself, not a snapshot list.
        binding.list.adapter = PlacesAdapter(places)

        // Passing viewLifecycleOwner removes the provider when the view is destroyed, so
        // recreating the view does not stack providers.
        requireActivity().addMenuProvider(OnChangeListener(3, this), viewLifecycleOwner)

        return binding.root
    }
}
