/*
 * Builds the screen for creating or editing a place: a name field, the networks already chosen for
 * the place, and a list of other networks to pick from. On view creation the view model's
 * editPlace is read once. If it holds a place, its id, name and networks are copied into this
 * fragment's own place; otherwise a new place gets a default name and isNewPlace is set. The text
 * watcher, switch listener and adapter callbacks are each given this fragment. updateWifiList
 * fills knownWifis from either the recent or the nearby networks and sets the hint text.
 */
package ru.ixsarix.weartracker.ui.places;

import E0.l_2;

import T4.n_2;

import X.v_2;

import a6.AccessPoint;
import a6.AccessPointAction;
import a6.AccessPointPlaceholder;
import a6.Logger;
import a6.Place;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

import d0.A_2;

import f6.EditPlaceBinding;

import g6.OnChangeListener;

import i6.CheckedChangeListener;
import i6.EditPlaceViewModelLambda;
import i6.HomeBinding;
import i6.PlacesViewModel;
import i6.WifiListAdapter;
import i6.WifiTextWatcher;

import j3.o_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import p4.f_2;

public final class EditPlaceFragment extends v_2 {

    public final String tag = "WearTracker.Places.Edit";
    public EditPlaceBinding binding;
    public A_2 errorHandler;
    public final l_2 viewModel = new l_2(
            n_2.a(PlacesViewModel.class),
            new EditPlaceViewModelLambda(this, 0),
            new EditPlaceViewModelLambda(this, 2),
            new EditPlaceViewModelLambda(this, 1)
    );

    /**
     * Set to true only when editPlace had no value; it stays false when editing an existing place.
     */
    public boolean isNewPlace;
    // all constructor values left at their defaults
    public final Place place = new Place(0, null, null, 15);
    /**
     * Backing list for the lower network list; updateWifiList clears and refills it on every call
     * rather than replacing it.
     */
    public final ArrayList<AccessPoint> knownWifis = new ArrayList<>();
    public WifiListAdapter knownWifiAdapter;
    public WifiListAdapter selectedWifiAdapter;

    public final void log(String text) {
        Logger.getInstance().log(tag, text);
    }

    public final PlacesViewModel getViewModel() {
        return (PlacesViewModel) viewModel.getValue();
    }

    /**
     * Puts the resource name of the missing ID in the exception message so the failure can be
     * traced to the layout.
     */
    private static NullPointerException missingView(View view, int id) {
        return new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    @Override
    public final View w(LayoutInflater inflater, ViewGroup container) {
        log("create view");
        View view = inflater.inflate(2131492918, container, false);

        // bind views
        TextView wifiMessage = (TextView) f_2.c(view, 2131296578);
        // Views are checked in order and the first missing one aborts view creation; some
        // LinearLayout and TextView lookups are only checked for presence and are not stored in
        // the binding.
        if (wifiMessage == null) throw missingView(view, 2131296578);
        if ((LinearLayout) f_2.c(view, 2131296579) == null) throw missingView(view, 2131296579);
        SwitchCompat recentSwitch = (SwitchCompat) f_2.c(view, 2131296580);
        if (recentSwitch == null) throw missingView(view, 2131296580);
        RecyclerView knownWifiList = (RecyclerView) f_2.c(view, 2131296581);
        if (knownWifiList == null) throw missingView(view, 2131296581);
        TextView errorMessage = (TextView) f_2.c(view, 2131296694);
        if (errorMessage == null) throw missingView(view, 2131296694);
        if ((LinearLayout) f_2.c(view, 2131296695) == null) throw missingView(view, 2131296695);
        EditText nameEdit = (EditText) f_2.c(view, 2131296696);
        if (nameEdit == null) throw missingView(view, 2131296696);
        if ((TextView) f_2.c(view, 2131296697) == null) throw missingView(view, 2131296697);
        RecyclerView selectedWifiList = (RecyclerView) f_2.c(view, 2131296774);
        if (selectedWifiList == null) throw missingView(view, 2131296774);
        TextView infoText = (TextView) f_2.c(view, 2131297029);
        if (infoText == null) throw missingView(view, 2131297029);
        if ((LinearLayout) f_2.c(view, 2131297030) == null) throw missingView(view, 2131297030);
        if ((TextView) f_2.c(view, 2131297031) == null) throw missingView(view, 2131297031);
        EditPlaceBinding editPlaceBinding = new EditPlaceBinding();
        editPlaceBinding.root = (LinearLayout) view;
        editPlaceBinding.wifiMessage = wifiMessage;
        editPlaceBinding.recentSwitch = recentSwitch;
        editPlaceBinding.knownWifiList = knownWifiList;
        editPlaceBinding.errorMessage = errorMessage;
        editPlaceBinding.nameEdit = nameEdit;
        editPlaceBinding.selectedWifiList = selectedWifiList;
        editPlaceBinding.infoText = infoText;
        binding = editPlaceBinding;

        // place
        errorHandler = o_2.b(I(), 2131296778);
        var placeExtra = (Place) getViewModel().editPlace.d();
        // No place to edit means a new place is being created.
        if (placeExtra == null) {
            // new
            isNewPlace = true;
            var defaultName = l(2131820718);
            place.name = defaultName;
            getViewModel().title.g(l(2131820714));
            log("new: " + place);
        }
        else {
            // update
            place.id = placeExtra.id;
            place.name = placeExtra.name;
            // Networks are appended to the existing wifiList, whose list object is the one the
            // selected-network adapter is built on below.
            place.wifiList.addAll(placeExtra.copyWifiList());
            getViewModel().title.g(m(2131820715, place.name));
            log("upd: " + place);
        }
        I().f(new OnChangeListener(4, this), n());

        // name and selected networks
        ((EditText) binding.nameEdit).setText(place.name);
        ((EditText) binding.nameEdit).addTextChangedListener(new WifiTextWatcher(0, this));
        var selectedWifiLayoutManager = new FlexboxLayoutManager(J());
        selectedWifiLayoutManager.b1(0);
        selectedWifiLayoutManager.c1();
        ((RecyclerView) binding.selectedWifiList).setLayoutManager(selectedWifiLayoutManager);
        selectedWifiAdapter = new WifiListAdapter(
                place.wifiList,
                false,
                new HomeBinding(this, 0),
                new AccessPointPlaceholder(1)
        );
        ((RecyclerView) binding.selectedWifiList).setAdapter(selectedWifiAdapter);
        ((SwitchCompat) binding.recentSwitch).setOnCheckedChangeListener(new CheckedChangeListener(0, this));
        // Fills knownWifis before knownWifiAdapter is created further down, so that adapter starts
        // with an already populated list.
        updateWifiList(((SwitchCompat) binding.recentSwitch).isChecked());

        // scanned list
        var scannedWifiLayoutManager = new FlexboxLayoutManager(J());
        scannedWifiLayoutManager.b1(0);
        scannedWifiLayoutManager.c1();
        ((RecyclerView) binding.knownWifiList).setLayoutManager(scannedWifiLayoutManager);
        knownWifiAdapter = new WifiListAdapter(
                knownWifis,
                true,
                new HomeBinding(this, 1),
                new AccessPointAction(2, this)
        );
        ((RecyclerView) binding.knownWifiList).setAdapter(knownWifiAdapter);

        return (LinearLayout) binding.root;
    }

    /**
     * A null message would fail at isEmpty; pass an empty string to hide the error line.
     */
    public final void showErrorMessage(String message) {
        ((TextView) binding.errorMessage).setText(message);
        ((TextView) binding.errorMessage).setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * True shows the recent list exactly as stored, with no merging and no filtering against the
     * place's networks. False merges the nearby scan by SSID and leaves out networks the place
     * already has.
     */
    public final void updateWifiList(boolean recentMode) {
        knownWifis.clear();
        if (recentMode) {
            var wifis = (List<AccessPoint>) getViewModel().recentWifiList.d();
            knownWifis.addAll(wifis != null ? wifis : new ArrayList<>());
        }
        else {
            // A nearby list with no value leaves knownWifis empty.
            var wifis = (List<AccessPoint>) getViewModel().nearbyWifiList.d();
            if (wifis != null) {
                for (var wifi : wifis) {
                    var knownWifi = knownWifis.stream()
                            .filter(item -> Objects.equals(item.ssid, wifi.ssid))
                            .findFirst()
                            .orElse(null);
                    // Example: nearby [A at -70, A at -50, B at -60] with B already in the place
                    // gives one entry A; the second A raises that entry's rssi to -50.
                    if (knownWifi == null) {
                        if (place.wifiList.stream().noneMatch(item -> Objects.equals(((AccessPoint) item).ssid, wifi.ssid))) {
                            knownWifis.add(wifi);
                        }
                    }
                    else if (knownWifi.rssi < wifi.rssi) {
                        // The stronger reading also replaces the MAC, so each SSID shows the
                        // access point heard best.
                        knownWifi.rssi = wifi.rssi;
                        knownWifi.mac = wifi.mac;
                    }
                }
            }
        }

        var message = "";
        // The hint is shown only when both lists are empty; its text depends on the mode.
        if (knownWifis.isEmpty() && place.wifiList.isEmpty()) {
            message = l(recentMode ? 2131820916 : 2131820913);
        }
        ((TextView) binding.wifiMessage).setText(message);
        ((TextView) binding.wifiMessage).setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);

        // the adapter does not exist yet during the first call from w()
        if (knownWifiAdapter != null) {
            // items already refers to knownWifis after the first call, so this assignment keeps
            // the same list.
            knownWifiAdapter.items = knownWifis;
            knownWifiAdapter.a.b();
        }
    }
}
