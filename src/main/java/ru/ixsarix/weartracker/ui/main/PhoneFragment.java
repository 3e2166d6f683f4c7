/*
 * Builds and refreshes the phone screen that shows the current location, its age and the sensor
 * status. The view-creation method inflates the layout, checks that every required view is
 * present, and stores the views in a binding. It then subscribes to the home view model's GPS,
 * Wi-Fi, scan, places and location values, and attaches click handlers. updateStatus draws a
 * location or an error into the bound views, using the GPS and Wi-Fi entries of the shared
 * AppConstants.sensors list, so it needs the binding to exist first.
 */
package ru.ixsarix.weartracker.ui.main;

import tasks.RefreshRunnable;

import databinding.PhoneFragmentBinding;

import T4.h;

import utils.DateFormatUtil;

import core.AppConstants;
import core.LoggerHolder;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b5.a_2;
import b5.c_2;

import sensors.GpsState;
import sensors.SensorState;
import sensors.WifiState;

import listeners.ItemLongClickListener;
import listeners.OnChangeListener;

import screens.BaseFragment;
import screens.HomeViewModel;
import screens.ObserverAdapter;
import screens.ObserverLambda;
import screens.PlacesAdapter;
import screens.StatusObserver;
import screens.PhoneClickListener;

import java.util.Date;
import java.util.Locale;

import p4.f_2;

public final class PhoneFragment extends BaseFragment {
    /**
     * Null until the view-creation method runs; updateStatus reads it without a check, so it must
     * not be called before then.
     */
    public PhoneFragmentBinding binding;

    public final RefreshRunnable refreshRunnable = new RefreshRunnable(12, this);

    public PhoneFragment() {
        super("Main.Phone", 0);
    }

    /**
     * The three observers are bound to this fragment and differ only in the selector 0, 1 or 2.
     */
    public final StatusObserver gpsObserver = new StatusObserver(this, 0);
    public final StatusObserver wifiObserver = new StatusObserver(this, 1);
    public final StatusObserver scanObserver = new StatusObserver(this, 2);

    /**
     * An error wins over a location: a non-empty error is drawn and the method returns without
     * looking at the location.
     */
    public final void updateStatus(Location location, String error) {
        // Look up the GPS and Wi-Fi sensor states by their ids
        GpsState gpsStatus = null;
        // Linear scan in which every element is cast to SensorState, so a foreign element throws;
        // the first match wins, and with no match the state stays null.
        for (Object sensor : AppConstants.sensors) {
            if (((SensorState) sensor).id == 100002) {
                gpsStatus = (GpsState) sensor;
                break;
            }
        }
        WifiState wifiStatus = null;
        for (Object sensor : AppConstants.sensors) {
            if (((SensorState) sensor).id == 100004) {
                wifiStatus = (WifiState) sensor;
                break;
            }
        }
        // Missing sensors give null here, and string concatenation prints that as "null".
        Boolean gpsEnabled = gpsStatus != null ? gpsStatus.enabled : null;
        Boolean wifiEnabled = wifiStatus != null ? wifiStatus.enabled : null;
        // For example, GPS enabled and no Wi-Fi entry gives "GPS:true WiFi:null"; the scan part is
        // added only when Wi-Fi reports enabled.
        StringBuilder statusText = new StringBuilder("GPS:" + gpsEnabled + " WiFi:" + wifiEnabled);
        
        if (wifiStatus != null && h.a(wifiStatus.enabled, Boolean.TRUE)) {
            statusText.append(" Scan:").append(wifiStatus.scan);
        }
        
        // Visibility 8 is View.GONE, so only the error text and its icon remain.
        if (error != null && !error.isEmpty()) {
            ((TextView) binding.locationText).setText(error);
            ((TextView) binding.timeText).setVisibility(8);
            ((ImageView) binding.statusIcon).setImageResource(2131230932);
            return;
        }
        
        if (location != null) {
            // Locale.ROOT keeps a dot as the decimal mark on every device; 55.75123, 37.61789
            // becomes "55.7512, 37.6179".
            String lat = String.format(Locale.ROOT, "%.4f, %.4f", new Object[]{
                location.getLatitude(),
                location.getLongitude()
            });
            ((TextView) binding.locationText).setText(lat);
            
            // A time of zero or less counts as unknown: the time line shows the status summary
            // instead, with the same icon as the oldest-fix case.
            if (location.getTime() > 0) {
                ((TextView) binding.timeText).setVisibility(0);
                // Visibility 0 (View.VISIBLE) is set first because an earlier error or missing
                // location may have hidden this view.
                String timeStr = DateFormatUtil.format(new Date(location.getTime()));
                ((TextView) binding.timeText).setText(timeStr);
                
                // The age is measured against the device clock, so a fix stamped in the future
                // gives a negative age.
                long ageMs = System.currentTimeMillis() - location.getTime();
                // The branches below use limits of ten and thirty minutes, and only the last one
                // replaces the formatted time with the status summary.
                long ageDuration = M2.a_2.e(ageMs, c_2.MILLISECONDS);
                
                // The icon shows how old the last fix is
                if (a_2.b(ageDuration, M2.a_2.d(10, c_2.MINUTES)) < 0) {
                    ((ImageView) binding.statusIcon).setImageResource(2131230919);
                } else if (a_2.b(ageDuration, M2.a_2.d(30, c_2.MINUTES)) < 0) {
                    ((ImageView) binding.statusIcon).setImageResource(2131230917);
                } else {
                    ((ImageView) binding.statusIcon).setImageResource(2131230918);
                    ((TextView) binding.timeText).setText(statusText.toString());
                }
            } else {
                ((TextView) binding.timeText).setVisibility(0);
                ((TextView) binding.timeText).setText(statusText.toString());
                ((ImageView) binding.statusIcon).setImageResource(2131230918);
            }
        } else {
            ((TextView) binding.locationText).setText(statusText.toString());
            ((TextView) binding.timeText).setVisibility(8);
            ((ImageView) binding.statusIcon).setImageResource(2131230918);
        }
    }

    /**
     * Inflates the layout, fills the binding, then wires the observers and listeners before
     * returning the root view.
     */
    @Override
    public final View w(LayoutInflater inflater, ViewGroup container) {
        h.e(inflater, "inflater");
        logger.log("create view");

        View view = inflater.inflate(2131492922, container, false);

        // Find the required views; the first one missing is reported by its resource name
        int missingId;
        // These locals are assigned inside the condition below; the throw guarantees they are all
        // set afterwards.
        ImageView helpButton;
        TextView locationText;
        ImageView statusIcon;
        TextView timeText;
        TextView tagText;
        TextView gpsSettingsText;
        RecyclerView placesView;
        ImageView locationButton;
        TextView infoText;
        TextView hintText;
        // Views that are only cast and not kept are still required, so a layout without them fails
        // here too.
        if ((TextView) f_2.c(view, missingId = 2131296559) == null
                || (ConstraintLayout) f_2.c(view, missingId = 2131296560) == null
                || (helpButton = (ImageView) f_2.c(view, missingId = 2131296561)) == null
                || (locationText = (TextView) f_2.c(view, missingId = 2131296594)) == null
                || (TextView) f_2.c(view, missingId = 2131296595) == null
                || (statusIcon = (ImageView) f_2.c(view, missingId = 2131296596)) == null
                || (ConstraintLayout) f_2.c(view, missingId = 2131296597) == null
                || (timeText = (TextView) f_2.c(view, missingId = 2131296598)) == null
                || (tagText = (TextView) f_2.c(view, missingId = 2131296769)) == null
                || (gpsSettingsText = (TextView) f_2.c(view, missingId = 2131296771)) == null
                || (TextView) f_2.c(view, missingId = 2131296849) == null
                || (LinearLayout) f_2.c(view, missingId = 2131296850) == null
                || (placesView = (RecyclerView) f_2.c(view, missingId = 2131296851)) == null
                || (locationButton = (ImageView) f_2.c(view, missingId = 2131296904)) == null
                || (infoText = (TextView) f_2.c(view, missingId = 2131296905)) == null
                || (ConstraintLayout) f_2.c(view, missingId = 2131296906) == null
                || (hintText = (TextView) f_2.c(view, missingId = 2131296907)) == null) {
            throw new NullPointerException(
                    "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
        }
        // The inflated root must itself be a ConstraintLayout, or this cast throws.
        ConstraintLayout layout = (ConstraintLayout) view;

        PhoneFragmentBinding binding = new PhoneFragmentBinding(helpButton, locationText, statusIcon, timeText,
                tagText, gpsSettingsText, layout, placesView, locationButton, infoText, hintText);
        // Stored before any observer is registered, so callbacks that reach updateStatus find the
        // binding set.
        this.binding = binding;

        HomeViewModel viewModel = homeViewModel();
        // The title is set on the shared view model, not on a view of this fragment.
        viewModel.title.g(l(2131820823));
        
        HomeViewModel viewModel2 = homeViewModel();
        // Each value gets its own ObserverLambda selector; the numbers do not follow field order,
        // since places uses 0 and location uses 1.
        viewModel2.gpsEnabled.e(n(), new ObserverAdapter(new ObserverLambda(this, 2), 2));
        
        HomeViewModel viewModel3 = homeViewModel();
        viewModel3.wifiEnabled.e(n(), new ObserverAdapter(new ObserverLambda(this, 3), 2));
        
        HomeViewModel viewModel4 = homeViewModel();
        viewModel4.scanEnabled.e(n(), new ObserverAdapter(new ObserverLambda(this, 4), 2));
        
        HomeViewModel viewModel5 = homeViewModel();
        viewModel5.places.e(n(), new ObserverAdapter(new ObserverLambda(this, 0), 2));
        
        HomeViewModel viewModel6 = homeViewModel();
        viewModel6.location.e(n(), new ObserverAdapter(new ObserverLambda(this, 1), 2));

        // Selectors 0 to 5 are each used once, one per clickable view.
        PhoneClickListener gpsSettingsClick = new PhoneClickListener(this, 0);
        ((TextView) binding.gpsSettingsText).setOnClickListener(gpsSettingsClick);

        PhoneClickListener locationClick = new PhoneClickListener(this, 1);
        ((ImageView) binding.locationButton).setOnClickListener(locationClick);

        // The tag text comes from the holder's current tag value, which must be a String or the
        // cast throws.
        String query = (String) ((LoggerHolder) holder).tag.get();
        ((TextView) binding.tagText).setText(query);

        PhoneClickListener tagClick = new PhoneClickListener(this, 2);
        ((TextView) binding.tagText).setOnClickListener(tagClick);

        // The tag view carries both this long-click handler and the click handler above.
        ItemLongClickListener longClickAdapter = new ItemLongClickListener(1, this);
        ((TextView) binding.tagText).setOnLongClickListener(longClickAdapter);

        PhoneClickListener helpClick = new PhoneClickListener(this, 3);
        ((ImageView) binding.helpButton).setOnClickListener(helpClick);

        PhoneClickListener batchModeClick = new PhoneClickListener(this, 4);
        ((TextView) binding.locationText).setOnClickListener(batchModeClick);

        PhoneClickListener reloadClick = new PhoneClickListener(this, 5);
        ((ImageView) binding.statusIcon).setOnClickListener(reloadClick);

        RecyclerView placesList = (RecyclerView) binding.placesList;
        P();
        placesList.setLayoutManager(new LinearLayoutManager(1));
        // The adapter is given the same places value that the observer above watches.
        PlacesAdapter adapter = new PlacesAdapter(homeViewModel().places);
        placesList.setAdapter(adapter);

        I().f(new OnChangeListener(2, this), this);

        // This is the same object as layout, taken back from the binding.
        ConstraintLayout root = (ConstraintLayout) binding.root;
        h.d(root, "root");
        return root;
    }
}
