/*
 * Lists the active sensors known to TrackerApp and refreshes single rows when a broadcast reports
 * a sensor change. While the screen is in the foreground, it registers a receiver for the
 * tracker's broadcast action and pings WearService at once and then every 30 seconds; onPause
 * undoes both. Each ":sensor" message carries a sensor type, and every row whose sensor has that
 * type is rebound, so the adapter re-reads that sensor's current state.
 */
package ru.ixsarix.weartracker

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.wear.widget.WearableRecyclerView
import java.util.Timer
import kotlin.concurrent.timer
import ru.ixsarix.lib.BroadcastProcessor
import ru.ixsarix.weartracker.common.TrackerApp
import ru.ixsarix.weartracker.common.sensor.WearSensor
import ru.ixsarix.weartracker.common.sensor.WifiSensor

class SensorsActivity: ComponentActivity() {

    private val logTag = TrackerApp.appTag + ".Sensors"
    private val logger = TrackerApp.logger

    private lateinit var sensorsList: WearableRecyclerView
    private var timer: Timer? = null

    private fun log(msg: String) { logger.d(logTag, msg) }

    /**
     * Filtered once when the activity is constructed. The adapter positions and the indices in
     * processBroadcast both refer to this same list, which keeps them aligned.
     */
    private val sensors = TrackerApp.sensors.filter { it.isActive }

    class SensorsListAdapter(private val sensors: List<WearSensor>):
        RecyclerView.Adapter<SensorsListAdapter.ViewHolder>() {

        class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.item_icon)
            val text: TextView = view.findViewById(R.id.item_text)
            val hint: TextView = view.findViewById(R.id.item_hint)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.list_item_layout,
                    viewGroup, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val sensor = sensors[position]
            viewHolder.icon.setImageResource(sensor.icon)
            // Unavailable sensors keep their icon and hint but hide the value text.
            viewHolder.text.visibility = if (sensor.available) View.VISIBLE else View.GONE
            // A WifiSensor shows the SSIDs of its stations joined with the default ", " separator.
            // Other sensors show their toString().
            viewHolder.text.text = if (sensor is WifiSensor) sensor.wifiStations.joinToString(
                transform = {w -> w.ssid}) else
                sensor.toString()
            viewHolder.hint.text = sensor.sensorName
        }

        override fun getItemCount(): Int = sensors.size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log("create")
        setContentView(R.layout.activity_sensors)

        sensorsList = findViewById(R.id.sensors_list)
        val screenIsRound = (this.resources.configuration.isScreenRound)
        // The padding is given in pixels and applied only on round screens.
        val padding = if (screenIsRound) 16 else 0
        sensorsList.setPadding(padding, padding, padding, padding)

        sensorsList.isEdgeItemsCenteringEnabled = true
        sensorsList.setHasFixedSize(false)

        sensorsList.layoutManager = LinearLayoutManager(this)
        sensorsList.adapter = SensorsListAdapter(sensors)
        sensorsList.requestFocus()

        log("sensors count: ${sensors.size}")
    }

    override fun onResume() {
        super.onResume()
        log("resume")

        // From API 33, a receiver registered at runtime must state whether it is exported. This
        // one is not, so other apps cannot reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(
                broadcastProcessor,
                IntentFilter("WearTracker Broadcast Message"),
                Context.RECEIVER_NOT_EXPORTED
            )
        else
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(
                broadcastProcessor,
                IntentFilter("WearTracker Broadcast Message")
            )

        WearService.ping(this)
        // Runs on a non-daemon timer thread, not the main thread. The first run comes after 30 000
        // ms and then every 30 000 ms, so the immediate ping above covers the initial wait.
        timer = timer("tracker.main", false, 30_000, 30_000) {
            WearService.ping(this@SensorsActivity)
        }

    }


    override fun onPause() {
        super.onPause()
        log("pause")
        // Mirrors onResume: the receiver is registered and the timer created anew on each resume,
        // so both are released here.
        unregisterReceiver(broadcastProcessor)
        timer?.cancel()
    }

    private val broadcastProcessor = BroadcastProcessor(this::processBroadcast)

    internal fun processBroadcast(intent: Intent) {
        when (intent.action) {
            "WearTracker Broadcast Message" -> {
                val msg = intent.getStringExtra("msg")
                val txt = intent.getStringExtra("txt")
                // Defaults to -1 when the extra is missing, so no row matches unless a sensor has
                // that type.
                val type = intent.getIntExtra("type", -1)
                log("$msg $txt [$type]")
                when (msg) {
                    ":sensor" ->
                        sensors.forEachIndexed { i, s ->
                            if (s.type == type) sensorsList.adapter?.notifyItemChanged(i)
                        }
                }
            }
        }
    }
}
