/*
 * Builds the tracking settings screen. It inflates a layout, checks that each expected child view
 * is present, and wraps the views it keeps in a PrefTrackingBinding. It then fills each control
 * from the stored preferences and attaches listeners that report back to this fragment: boolean
 * preferences drive switches, the two integer periods are shown in minutes in text fields, and the
 * server string fills an auto-complete field. For every control the stored value is applied before
 * its listener is attached, so loading saved values does not fire those listeners.
 */
package ru.ixsarix.weartracker.ui.pref;

import kotlin.jvm.internal.Intrinsics;

import util.DateFormatUtil;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import databinding.PrefTrackingBinding;

import fragment.BaseFragment;

import preference.PrefCheckedListener;
import preference.PrefFocusListener;
import preference.PrefClickListener;
import preference.PrefItemClickListener;
import preference.PrefStringAdapter;
import preference.PrefTextWatcher;

/**
 * All preference reads go through getPreferences() from BaseFragment. The views are kept in the
 * public binding field, which is only assigned once onCreateView has found every required view.
 */
public final class PrefTrackingFragment extends BaseFragment {

    /*
     * init:
     * use_places
     * fast_on_charge
     * continuously_tracking
     * tracking_period
     * tracking_fast_period
     * tracking_server
     */

    public PrefTrackingBinding binding;
    public boolean resumed;
    public boolean pendingSync;

    /**
     * Android re-creates fragments through a public no-argument constructor, so the fixed tag
     * string and integer are passed to the base class here rather than by callers.
     */
    public PrefTrackingFragment() {
        super("Pref.Tracking", 1);
    }

    /**
     * Returns the layout's root ScrollView, or throws NullPointerException naming the first
     * required child view that the inflated layout lacks. A missing view therefore fails at
     * creation, before any preference is read or any listener is attached.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Rejects a null inflater at once with Kotlin's standard parameter check, rather than
        // failing later inside inflate.
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        log.debug("create view");

        // Passing false for attachToRoot inflates the layout without adding it to container; the
        // fragment machinery attaches the returned root itself.
        View view = inflater.inflate(2131492928, container, false);
        // Before each lookup, missingId is set to the ID being checked and only then tested for
        // null. When a check fails, control drops out of every nested block to the final throw
        // with missingId still naming that first absent view.
        int missingId = 2131296355;
        // Some lookups, like this one, discard their result: those views only have to exist. The
        // lookups whose results are kept as locals feed the binding constructor.
        if (((AutoCompleteTextView) ViewBindings.findChildViewById(view, 2131296355)) != null) {
            missingId = 2131296356;
            if (((LinearLayout) ViewBindings.findChildViewById(view, 2131296356)) != null) {
                missingId = 2131296357;
                if (((TextView) ViewBindings.findChildViewById(view, 2131296357)) != null) {
                    missingId = 2131296433;
                    if (((TextView) ViewBindings.findChildViewById(view, 2131296433)) != null) {
                        missingId = 2131296434;
                        if (((LinearLayout) ViewBindings.findChildViewById(view, 2131296434)) != null) {
                            missingId = 2131296435;
                            // A view that will be used later is captured in a local here, so it is
                            // looked up only once and the same reference goes into the binding.
                            SwitchCompat continuouslySwitch = (SwitchCompat) ViewBindings.findChildViewById(view, 2131296435);
                            if (continuouslySwitch != null) {
                                missingId = 2131296514;
                                if (((TextView) ViewBindings.findChildViewById(view, 2131296514)) != null) {
                                    missingId = 2131296515;
                                    LinearLayout fastOnChargeLayout = (LinearLayout) ViewBindings.findChildViewById(view, 2131296515);
                                    if (fastOnChargeLayout != null) {
                                        missingId = 2131296516;
                                        SwitchCompat fastOnChargeSwitch = (SwitchCompat) ViewBindings.findChildViewById(view, 2131296516);
                                        if (fastOnChargeSwitch != null) {
                                            missingId = 2131296517;
                                            EditText fastPeriodText = (EditText) ViewBindings.findChildViewById(view, 2131296517);
                                            if (fastPeriodText != null) {
                                                missingId = 2131296518;
                                                LinearLayout fastPeriodLayout = (LinearLayout) ViewBindings.findChildViewById(view, 2131296518);
                                                if (fastPeriodLayout != null) {
                                                    missingId = 2131296519;
                                                    TextView fastPeriodLabel = (TextView) ViewBindings.findChildViewById(view, 2131296519);
                                                    if (fastPeriodLabel != null) {
                                                        missingId = 2131296762;
                                                        AutoCompleteTextView periodText = (AutoCompleteTextView) ViewBindings.findChildViewById(view, 2131296762);
                                                        if (periodText != null) {
                                                            missingId = 2131296763;
                                                            LinearLayout periodLayout = (LinearLayout) ViewBindings.findChildViewById(view, 2131296763);
                                                            if (periodLayout != null) {
                                                                missingId = 2131296764;
                                                                TextView periodLabel = (TextView) ViewBindings.findChildViewById(view, 2131296764);
                                                                if (periodLabel != null) {
                                                                    missingId = 2131296775;
                                                                    if (((TextView) ViewBindings.findChildViewById(view, 2131296775)) != null) {
                                                                        missingId = 2131296776;
                                                                        LinearLayout placesLayout = (LinearLayout) ViewBindings.findChildViewById(view, 2131296776);
                                                                        if (placesLayout != null) {
                                                                            missingId = 2131296777;
                                                                            SwitchCompat placesSwitch = (SwitchCompat) ViewBindings.findChildViewById(view, 2131296777);
                                                                            if (placesSwitch != null) {
                                                                                missingId = 2131296962;
                                                                                // This view and the two after it are also presence
                                                                                // checks only; none of them reaches the binding.
                                                                                if (((LinearLayout) ViewBindings.findChildViewById(view, 2131296962)) != null) {
                                                                                    missingId = 2131296963;
                                                                                    if (((Spinner) ViewBindings.findChildViewById(view, 2131296963)) != null) {
                                                                                        missingId = 2131296964;
                                                                                        if (((TextView) ViewBindings.findChildViewById(view, 2131296964)) != null) {
                                                                                            missingId = 2131296965;
                                                                                            AutoCompleteTextView serverText = (AutoCompleteTextView) ViewBindings.findChildViewById(view, 2131296965);
                                                                                            if (serverText != null) {
                                                                                                missingId = 2131296966;
                                                                                                LinearLayout serverLayout = (LinearLayout) ViewBindings.findChildViewById(view, 2131296966);
                                                                                                if (serverLayout != null) {
                                                                                                    missingId = 2131296967;
                                                                                                    TextView serverLabel = (TextView) ViewBindings.findChildViewById(view, 2131296967);
                                                                                                    if (serverLabel != null) {
                                                                                                        // The root itself is cast, not searched for, so the
                                                                                                        // layout's top-level element must be a ScrollView or
                                                                                                        // this cast throws ClassCastException.
                                                                                                        ScrollView scrollView = (ScrollView) view;
                                                                                                        // The binding is built only after every check has
                                                                                                        // passed, so binding is never left holding a partial
                                                                                                        // set of views.
                                                                                                        this.binding = new PrefTrackingBinding(scrollView, continuouslySwitch, fastOnChargeLayout, fastOnChargeSwitch, fastPeriodText, fastPeriodLayout, fastPeriodLabel, periodText, periodLayout, periodLabel, placesLayout, placesSwitch, serverText, serverLayout, serverLabel);

                                                                                                        // Sets the screen title in the shared preferences
                                                                                                        // object from a string resource, before any control
                                                                                                        // is filled.
                                                                                                        getPreferences().title.update(getString(2131820974));

                                                                                                        // A null result means the preference has no value.
                                                                                                        // The row's visibility is derived from whether a
                                                                                                        // value exists. Intrinsics.areEqual(val, true) is
                                                                                                        // null-safe: null leaves the switch unchecked, and
                                                                                                        // only Boolean.TRUE checks it.
                                                                                                        Boolean val = getPreferences().getBoolean("use_places");
                                                                                                        ((LinearLayout) binding.OdgBagWrapper).setVisibility(DateFormatUtil.toVisibility(val != null));
                                                                                                        ((SwitchCompat) binding.SleepBag).setChecked(Intrinsics.areEqual(val, true));
                                                                                                        // bindSwitch receives the preference's info object
                                                                                                        // for this key. The checked-change listener is
                                                                                                        // attached only on the next line, after setChecked,
                                                                                                        // so restoring the stored state does not trigger a
                                                                                                        // write-back.
                                                                                                        BaseFragment.bindSwitch((SwitchCompat) binding.SleepBag, getPreferences().getInfo("use_places"));
                                                                                                        ((SwitchCompat) binding.SleepBag).setOnCheckedChangeListener(new PrefCheckedListener(this, 0));

                                                                                                        // The same pattern is reused for fast_on_charge,
                                                                                                        // with the val variable rebound to the new key's
                                                                                                        // value. The listener's integer argument is 1 here,
                                                                                                        // while the use_places switch got 0, so each
                                                                                                        // switch's listener carries its own value.
                                                                                                        val = getPreferences().getBoolean("fast_on_charge");
                                                                                                        ((LinearLayout) binding.TrackingServerWrapper).setVisibility(DateFormatUtil.toVisibility(val != null));
                                                                                                        ((SwitchCompat) binding.TrackingServerName).setChecked(Intrinsics.areEqual(val, true));
                                                                                                        BaseFragment.bindSwitch((SwitchCompat) binding.TrackingServerName, getPreferences().getInfo("fast_on_charge"));
                                                                                                        ((SwitchCompat) binding.TrackingServerName).setOnCheckedChangeListener(new PrefCheckedListener(this, 1));

                                                                                                        // Unlike the two switches above, this switch's row
                                                                                                        // has no visibility toggle here, so the row stays as
                                                                                                        // inflated whether or not the preference has a
                                                                                                        // value. A null value still leaves the switch
                                                                                                        // unchecked.
                                                                                                        val = getPreferences().getBoolean("continuously_tracking");
                                                                                                        ((SwitchCompat) binding.ContinuouslyTracking).setChecked(Intrinsics.areEqual(val, true));
                                                                                                        BaseFragment.bindSwitch((SwitchCompat) binding.ContinuouslyTracking, getPreferences().getInfo("continuously_tracking"));
                                                                                                        ((SwitchCompat) binding.ContinuouslyTracking).setOnCheckedChangeListener(new PrefCheckedListener(this, 2));

                                                                                                        // The tracking period field is an auto-complete
                                                                                                        // view. It gets a suggestion adapter, focus, click
                                                                                                        // and item-click listeners before its text is set,
                                                                                                        // but its text watcher only after, so setting the
                                                                                                        // initial text does not reach the watcher.
                                                                                                        AutoCompleteTextView auto = (AutoCompleteTextView) binding.TrackingPeriodTextWrapper;
                                                                                                        // The suggestions come from a string-array resource
                                                                                                        // wrapped in PrefStringAdapter, built with
                                                                                                        // requireContext(), which throws
                                                                                                        // IllegalStateException if the fragment is not
                                                                                                        // attached.
                                                                                                        auto.setAdapter(new PrefStringAdapter(requireContext(), getResources().getStringArray(2130903044)));
                                                                                                        // The focus and click listeners use integer 0 for
                                                                                                        // this field and 1 for the server field further
                                                                                                        // down, so their values differ between the two
                                                                                                        // auto-complete fields.
                                                                                                        auto.setOnFocusChangeListener(new PrefFocusListener(this, 0));
                                                                                                        auto.setOnClickListener(new PrefClickListener(this, 0));
                                                                                                        auto.setOnItemClickListener(new PrefItemClickListener(this));

                                                                                                        // Two layouts share one visibility decision, taken
                                                                                                        // from whether tracking_period has a stored value.
                                                                                                        Integer ival = getPreferences().getInt("tracking_period");
                                                                                                        ((LinearLayout) binding.TrackingPeriodTextLayout).setVisibility(DateFormatUtil.toVisibility(ival != null));
                                                                                                        ((LinearLayout) binding.TrackingPeriodTextLayoutWrapper).setVisibility(DateFormatUtil.toVisibility(ival != null));

                                                                                                        // stored in seconds, shown in minutes
                                                                                                        int sval = 300;
                                                                                                        // A missing value falls back to 300 seconds.
                                                                                                        if (ival != null)
                                                                                                            sval = ival;
                                                                                                        // Seconds are turned into whole minutes by integer
                                                                                                        // division before display: 300 shows as "5", and 90
                                                                                                        // would show as "1" because the remainder is
                                                                                                        // dropped. Integer.toString with radix 10 is plain
                                                                                                        // decimal.
                                                                                                        auto.setText(Integer.toString(sval/60, 10));

                                                                                                        BaseFragment.bindLabel((TextView) binding.TrackingPeriodTextLabel, getPreferences().getInfo("tracking_period"));
                                                                                                        auto.addTextChangedListener(new PrefTextWatcher(this, 0));

                                                                                                        // The fast period follows the same
                                                                                                        // seconds-to-minutes rule, with its own fallback of
                                                                                                        // 300 seconds, so an unset value also shows "5".
                                                                                                        // Here sval is reassigned on both branches, so
                                                                                                        // nothing carries over from the previous field.
                                                                                                        ival = getPreferences().getInt("tracking_fast_period");
                                                                                                        if (ival == null)
                                                                                                            sval = 300;
                                                                                                        else
                                                                                                            sval = ival;

                                                                                                        ((EditText) binding.TrackingFastPeriodText).setText(Integer.toString(sval/60, 10));

                                                                                                        // The label is bound before the text watcher is
                                                                                                        // added. The watcher's integer 1 follows the 0 used
                                                                                                        // for the period field and precedes the 2 used for
                                                                                                        // the server field.
                                                                                                        BaseFragment.bindLabel((TextView) binding.TrackingFastPeriodTextLabel, getPreferences().getInfo("tracking_fast_period"));
                                                                                                        ((EditText) binding.TrackingFastPeriodText).addTextChangedListener(new PrefTextWatcher(this, 1));

                                                                                                        // A null string hides nothing by itself: it only
                                                                                                        // feeds the visibility decision for this row. The
                                                                                                        // text below falls back to a built-in default
                                                                                                        // address when the stored value is null or empty, so
                                                                                                        // an empty stored value still shows the default.
                                                                                                        String sval2 = getPreferences().getString("tracking_server");
                                                                                                        ((LinearLayout) binding.TrackingServerTextWrapper).setVisibility(DateFormatUtil.toVisibility(sval2 != null));

                                                                                                        ((AutoCompleteTextView) binding.TrackingServerText).setText((sval2 == null || sval2.length() == 0)
                                                                                                                ? "https://tracker.example/osmand" : sval2);

                                                                                                        // The label is bound from the server preference's
                                                                                                        // info object, before the field gets its adapter and
                                                                                                        // listeners.
                                                                                                        BaseFragment.bindLabel((TextView) binding.TrackingServerLabel, getPreferences().getInfo("tracking_server"));

                                                                                                        // This reads binding.TrackingServerText again, the
                                                                                                        // same view whose text was just set, so the adapter
                                                                                                        // and listeners land on the already-filled field.
                                                                                                        AutoCompleteTextView serveraddr = (AutoCompleteTextView) binding.TrackingServerText;
                                                                                                        // Server suggestions come from a second string-array
                                                                                                        // resource through the same adapter type as the
                                                                                                        // period field.
                                                                                                        serveraddr.setAdapter(new PrefStringAdapter(requireContext(), getResources().getStringArray(2130903045)));
                                                                                                        serveraddr.setOnFocusChangeListener(new PrefFocusListener(this, 1));
                                                                                                        serveraddr.setOnClickListener(new PrefClickListener(this, 1));
                                                                                                        // The text watcher is added last, so the default or
                                                                                                        // stored address set above is not reported as a user
                                                                                                        // edit. This field gets no item-click listener,
                                                                                                        // unlike the period field.
                                                                                                        serveraddr.addTextChangedListener(new PrefTextWatcher(this, 2));

                                                                                                        // Returns the root held by the binding, the same
                                                                                                        // ScrollView that was inflated. The Kotlin check
                                                                                                        // throws if it is null, which would mean the binding
                                                                                                        // was built without its root.
                                                                                                        ScrollView root = (ScrollView) binding.Root;
                                                                                                        Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
                                                                                                        return root;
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
                    }
                }
            }
        }
        // Reached only when a lookup returned null. getResourceName turns missingId into its
        // resource name for the message, so the exception names the view rather than a bare
        // number.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }
}
