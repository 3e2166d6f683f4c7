/*
 * Shows and edits the settings of the band currently selected in BandsHomeViewModel. onCreateView
 * inflates the layout, checks that every required child view exists and wraps the kept ones in an
 * ActivityBandsConfigBinding. It then sets the title, clears the busy flag, and fills the name,
 * summary, enabled switch and three numeric fields from the band's status, using defaults when the
 * status has no info. If no band is selected, it shows a toast and navigates up instead. A click
 * handler on the switch and a menu provider tied to the view lifecycle both receive this fragment.
 */
package ru.ixsarix.weartracker.ui.bands;

import androidx.lifecycle.ViewModelLazy;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;
import kotlin.jvm.internal.Reflection;

import androidx.fragment.app.Fragment;

import app.AppConstants;
import app.Logger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import band.BandClient;
import band.BandStatus;
import band.BcmInfo;

import androidx.navigation.NavController;

import bandbinding.ActivityBandsConfigBinding;

import bandsui.BandsHomeViewModel;
import bandsui.FragmentViewModelProducer;
import bandsui.OnChangeListener;

import androidx.navigation.Navigation;

import androidx.viewbinding.ViewBindings;

import clicks.ClickHandler;

public final class BandsConfigureFragment extends Fragment {
    /**
     * Set only in onCreateView; every later read checks for null and throws an
     * uninitialized-property exception rather than carrying on.
     */
    public ActivityBandsConfigBinding binding;
    /**
     * Found from the activity in onCreateView and used to navigate up when no band is selected.
     */
    public NavController navController;
    public final String logTag;
    /**
     * Resolved on the first getValue(). The producers are passed in ViewModelLazy's positional
     * order of store, factory, extras, so the producer built with 2 is the factory and the one
     * built with 1 supplies the extras.
     */
    public final ViewModelLazy viewModel$delegate;

    /**
     * Only prepares the lazy view model; nothing is created until it is first accessed.
     */
    public BandsConfigureFragment() {
        String version = AppConstants.version;
        logTag = "WearTracker.Bands.Configure";
        KClass viewModelClass = Reflection.getOrCreateKotlinClass(BandsHomeViewModel.class);
        FragmentViewModelProducer storeProducer = new FragmentViewModelProducer(this, 0);
        FragmentViewModelProducer extrasProducer = new FragmentViewModelProducer(this, 1);
        FragmentViewModelProducer factoryProducer = new FragmentViewModelProducer(this, 2);
        viewModel$delegate = new ViewModelLazy(viewModelClass, storeProducer, factoryProducer, extrasProducer);
    }

    /**
     * Only logs that the view was created.
     */
    @Override
    public final void onViewCreated(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        logMessage("view created");
    }

    /**
     * All fragment logging goes through the Logger singleton at info level under logTag.
     */
    public final void logMessage(String message) {
        String version = AppConstants.version;
        Logger.getInstance().info(this.logTag, message);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup viewGroup) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        logMessage("create view");
        // Inflated without attaching to viewGroup, because the view that onCreateView returns is
        // attached by the fragment manager.
        View view = inflater.inflate(2131492916, viewGroup, false);
        // every required view must be present; i holds the id of the one being looked up
        int i = 2131296339;
        TextView address = (TextView) ViewBindings.findChildViewById(view, 2131296339);
        if (address != null) {
            i = 2131296462;
            TextView info = (TextView) ViewBindings.findChildViewById(view, 2131296462);
            if (info != null) {
                i = 2131296660;
                SwitchCompat sensorEnabled = (SwitchCompat) ViewBindings.findChildViewById(view, 2131296660);
                if (sensorEnabled != null) {
                    i = 2131296661;
                    if (((TextView) ViewBindings.findChildViewById(view, 2131296661)) != null) {
                        i = 2131296855;
                        EditText sensorInterval = (EditText) ViewBindings.findChildViewById(view, 2131296855);
                        if (sensorInterval != null) {
                            i = 2131296856;
                            if (((TextView) ViewBindings.findChildViewById(view, 2131296856)) != null) {
                                i = 2131296866;
                                EditText sensorTimeout = (EditText) ViewBindings.findChildViewById(view, 2131296866);
                                if (sensorTimeout != null) {
                                    i = 2131296867;
                                    if (((TextView) ViewBindings.findChildViewById(view, 2131296867)) != null) {
                                        i = 2131297035;
                                        EditText sensorTracking = (EditText) ViewBindings.findChildViewById(view, 2131297035);
                                        if (sensorTracking != null) {
                                            i = 2131297036;
                                            if (((TextView) ViewBindings.findChildViewById(view, 2131297036)) != null) {
                                                // The inflated root is cast to ScrollView, so the
                                                // layout's root must be one or this throws
                                                // ClassCastException.
                                                this.binding = new ActivityBandsConfigBinding((ScrollView) view, address, info, sensorEnabled, sensorInterval, sensorTimeout, sensorTracking);
                                                // Looked up by container id from the activity. The
                                                // title and busy flag set next on the view model are
                                                // set even when no band turns out to be selected.
                                                this.navController = Navigation.findNavController(requireActivity(), 2131296373);
                                                ((BandsHomeViewModel) this.viewModel$delegate.getValue()).title.setValue(getString(2131820610));
                                                ((BandsHomeViewModel) this.viewModel$delegate.getValue()).busy.setValue(Boolean.FALSE);
                                                // The selected band comes from the view model's
                                                // client value; null means there is nothing to
                                                // configure.
                                                BandClient selectedBand = (BandClient) ((BandsHomeViewModel) this.viewModel$delegate.getValue()).client.getValue();
                                                if (selectedBand == null) {
                                                    String version = AppConstants.version;
                                                    Logger.getInstance().error(this.logTag, "  x: no bonded client");
                                                    // Duration 1 is Toast.LENGTH_LONG. After navigating
                                                    // up, the root is still returned, because
                                                    // onCreateView must hand back a view and the binding
                                                    // is already built.
                                                    Toast.makeText(requireContext(), 2131820622, 1).show();
                                                    NavController navController = this.navController;
                                                    if (navController == null) {
                                                        Intrinsics.throwUninitializedPropertyAccessException("navController");
                                                        throw null;
                                                    }
                                                    navController.navigateUp();
                                                    ActivityBandsConfigBinding activityBandsConfigBinding = this.binding;
                                                    if (activityBandsConfigBinding == null) {
                                                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                        throw null;
                                                    }
                                                    ScrollView scrollView = (ScrollView) activityBandsConfigBinding.root;
                                                    Intrinsics.checkNotNullExpressionValue(scrollView, "getRoot(...)");
                                                    return scrollView;
                                                }
                                                ActivityBandsConfigBinding nameBinding = this.binding;
                                                if (nameBinding == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                    throw null;
                                                }
                                                String name = selectedBand.name;
                                                // With no name, the address's string form is shown
                                                // instead, so a band with a null name still gets a
                                                // label.
                                                if (name == null) {
                                                    name = selectedBand.address.toString();
                                                }
                                                ((TextView) nameBinding.address).setText(name);
                                                ActivityBandsConfigBinding summaryBinding = this.binding;
                                                if (summaryBinding == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                    throw null;
                                                }
                                                ((TextView) summaryBinding.info).setText(selectedBand.summary);
                                                ActivityBandsConfigBinding modeBinding = this.binding;
                                                if (modeBinding == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                    throw null;
                                                }
                                                // When status.info is null, the switch is off
                                                // because mode is treated as 0, and the fields show
                                                // 60, 10 and 180. For example, info with mode 2
                                                // checks the switch, and mode 0 leaves it unchecked.
                                                BandStatus status = selectedBand.status;
                                                BcmInfo modeInfo = status.info;
                                                // active starts false and is set only if the switch
                                                // ended up checked.
                                                boolean active = false;
                                                ((SwitchCompat) modeBinding.sensorEnabled).setChecked((modeInfo != null ? modeInfo.mode : 0) != 0);
                                                ActivityBandsConfigBinding labelBinding = this.binding;
                                                if (labelBinding == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                    throw null;
                                                }
                                                SwitchCompat switchCompat = (SwitchCompat) labelBinding.sensorEnabled;
                                                // The label follows the checked state just set:
                                                // checked picks the first string resource, unchecked
                                                // the second.
                                                if (switchCompat.isChecked()) {
                                                    active = true;
                                                }
                                                switchCompat.setText(active ? 2131820620 : 2131820621);
                                                // The click handler is attached only after the
                                                // switch's state and label have been set from the
                                                // band.
                                                ActivityBandsConfigBinding clickBinding = this.binding;
                                                if (clickBinding == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                    throw null;
                                                }
                                                ((SwitchCompat) clickBinding.sensorEnabled).setOnClickListener(new ClickHandler(4, this));
                                                ActivityBandsConfigBinding intervalBinding = this.binding;
                                                if (intervalBinding == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                    throw null;
                                                }
                                                EditText intervalText = (EditText) intervalBinding.sensorInterval;
                                                BcmInfo intervalInfo = status.info;
                                                // The interval, timeout and tracking fields show the
                                                // info values as plain integers. For example, an
                                                // intervalSeconds of 30 shows "30".
                                                intervalText.setText(String.valueOf(intervalInfo != null ? intervalInfo.intervalSeconds : 60));
                                                ActivityBandsConfigBinding timeoutBinding = this.binding;
                                                if (timeoutBinding == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                    throw null;
                                                }
                                                EditText timeoutText = (EditText) timeoutBinding.sensorTimeout;
                                                BcmInfo timeoutInfo = status.info;
                                                timeoutText.setText(String.valueOf(timeoutInfo != null ? timeoutInfo.timeoutSeconds : 10));
                                                ActivityBandsConfigBinding trackingBinding = this.binding;
                                                if (trackingBinding == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                    throw null;
                                                }
                                                EditText trackingText = (EditText) trackingBinding.sensorTracking;
                                                BcmInfo trackingInfo = status.info;
                                                trackingText.setText(String.valueOf(trackingInfo != null ? trackingInfo.limitSeconds : 180));
                                                // Passing the view lifecycle owner removes the menu
                                                // provider when this view is destroyed, so
                                                // re-creating the view does not stack providers.
                                                requireActivity().addMenuProvider(new OnChangeListener(0, this), getViewLifecycleOwner());
                                                ActivityBandsConfigBinding rootBinding = this.binding;
                                                if (rootBinding == null) {
                                                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                    throw null;
                                                }
                                                ScrollView rootView = (ScrollView) rootBinding.root;
                                                Intrinsics.checkNotNullExpressionValue(rootView, "getRoot(...)");
                                                return rootView;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup above returned null. The message names that view's resource
        // entry; for example, if the first lookup fails, it names the entry for that first id.
        String resourceName = view.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onDestroyView() {
        // Sets the flag that the base Fragment checks after onDestroyView returns; without it,
        // that check would throw. Then logs.
        this.mCalled = true;
        logMessage("destroy view");
    }
}
