/*
 * Inflates the main preferences screen and checks each required child view in a fixed order.
 * Building stops at the first missing view with an exception naming it. Once every view is found,
 * it wraps them in a binding, clears the title and observes the shared preference updates for the
 * view's lifecycle. It fills the device id and version rows from the device info map, attaches row
 * click handlers and returns the root scroll view.
 */
package ru.ixsarix.weartracker.ui.pref;

import kotlin.jvm.internal.Intrinsics;

import callbacks.ConsumerCallback;

import config.AppConstants;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import observers.LiveDataObserver;

import databinding.PrefMainBinding;

import gestures.LongClickAction;

import base.BaseFragment;

import inputs.FieldTextWatcher;

import prefs.PrefClickListener;
import prefs.PrefObserver;

import java.util.Map;

import androidx.viewbinding.ViewBindings;

/**
 * Holds the binding built in w; it stays null until w has found every required view.
 */
public final class PrefMainFragment extends BaseFragment {
    public PrefMainBinding binding;
    public final PrefObserver stateObserver;
    public final PrefObserver prefObserver;

    /**
     * The two observers are built here from this fragment with selectors 0 and 1, so they exist
     * before any view is created.
     */
    public PrefMainFragment() {
        super("Pref.Main", 1);
        this.prefObserver = new PrefObserver(this, 0);
        this.stateObserver = new PrefObserver(this, 1);
    }

    // Builds the view binding and wires the preference views.
    @Override
    public final View w(LayoutInflater inflater, ViewGroup container) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        log.debug("create view");
        // The layout is inflated without attaching it to the container; the caller receives the
        // returned root and attaches it.
        View inflate = inflater.inflate(2131492925, container, false);
        // i always holds the id being looked up, so the exception at the end can name the first
        // view that was not found.
        int i = 2131296457;
        TextView textView = (TextView) ViewBindings.findChildViewById(inflate, 2131296457);
        if (textView != null) {
            i = 2131296458;
        // This view is only checked for presence; the lookup result is not passed to the binding.
        if (((LinearLayout) ViewBindings.findChildViewById(inflate, 2131296458)) != null) {
            i = 2131296459;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(inflate, 2131296459);
        if (textView2 != null) {
            i = 2131296460;
            TextView textView3 = (TextView) ViewBindings.findChildViewById(inflate, 2131296460);
        if (textView3 != null) {
            i = 2131296871;
        if (((TextView) ViewBindings.findChildViewById(inflate, 2131296871)) != null) {
            i = 2131296872;
            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(inflate, 2131296872);
        if (linearLayout != null) {
            i = 2131296874;
            TextView textView4 = (TextView) ViewBindings.findChildViewById(inflate, 2131296874);
        if (textView4 != null) {
            i = 2131296916;
        if (((TextView) ViewBindings.findChildViewById(inflate, 2131296916)) != null) {
            i = 2131296917;
            LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(inflate, 2131296917);
        if (linearLayout2 != null) {
            i = 2131296918;
            TextView textView5 = (TextView) ViewBindings.findChildViewById(inflate, 2131296918);
        if (textView5 != null) {
            i = 2131296960;
        if (((TextView) ViewBindings.findChildViewById(inflate, 2131296960)) != null) {
            i = 2131296961;
            LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(inflate, 2131296961);
        if (linearLayout3 != null) {
            i = 2131296968;
            TextView textView6 = (TextView) ViewBindings.findChildViewById(inflate, 2131296968);
        if (textView6 != null) {
            // The root is cast to ScrollView, so the inflated layout's top view must be a
            // ScrollView. The binding must be assigned here because every later step reads it
            // through the null checks.
            this.binding = new PrefMainBinding((ScrollView) inflate, textView, textView2, textView3, linearLayout, textView4, linearLayout2, textView5, linearLayout3, textView6);

            getPrefs().title.g("");
            // Observing with the view lifecycle owner ties this observer to the view, so it stops
            // when the view is destroyed rather than when the fragment is.
            getPrefs().updates.observe(getViewLifecycleOwner(), new LiveDataObserver(new ConsumerCallback(4, this), 4));


            // A null map and a map without the key both leave str null. Example: {"device_id":
            // "abc"} shows "abc" and attaches the listeners below, while a null map shows "n/a"
            // with no listeners.
            Map<String, String> value = (Map<String, String>) getPrefs().deviceInfo.getValue();
            String str = value != null ? (String) value.get("device_id") : null;
            if (str == null) {
                PrefMainBinding b = this.binding;
                // Each binding read is guarded like this; a null binding raises Kotlin's
                // uninitialized-property exception instead of a plain NullPointerException.
                if (b == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                b.deviceId.setText("n/a");
            } else {
                PrefMainBinding b2 = this.binding;
                if (b2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // The text is set before the text watcher is added at the end of this branch, so
                // filling in the stored id does not trigger the watcher.
                b2.deviceId.setText(str);
                PrefMainBinding b3 = this.binding;
                if (b3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                b3.deviceId.setOnClickListener(new PrefClickListener(this, 0));
                PrefMainBinding b4 = this.binding;
                if (b4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                b4.deviceId.setOnLongClickListener(new LongClickAction(3, this));
                PrefMainBinding b5 = this.binding;
                if (b5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                b5.deviceId.addTextChangedListener(new FieldTextWatcher(1, this));

            }

            Map<String, String> value2 = (Map<String, String>) getPrefs().deviceInfo.getValue();
            // The version is read from the map again, using the same null handling as the device
            // id.
            String str2 = value2 != null ? (String) value2.get("device_version") : null;
            if (str2 == null) {
                PrefMainBinding b6 = this.binding;
                if (b6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                b6.deviceVersion.setText("n/a");
            } else {
                PrefMainBinding b7 = this.binding;
                if (b7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // The constant is only read; the name is passed to the format as a literal.
                String appName = AppConstants.APP_NAME;
                // Formats a string resource with two arguments, the app name and the version read
                // from the map.
                b7.deviceVersion.setText(getString(2131820593, "WearTracker", str2));
            }

            PrefMainBinding b8 = this.binding;
            if (b8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            // Three row click handlers use selectors 1 to 3, and they are attached whether or not
            // device info exists.
            b8.thirdRow.setOnClickListener(new PrefClickListener(this, 1));
            PrefMainBinding b9 = this.binding;
            if (b9 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            b9.firstRow.setOnClickListener(new PrefClickListener(this, 2));
            PrefMainBinding b10 = this.binding;
            if (b10 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            b10.secondRow.setOnClickListener(new PrefClickListener(this, 3));
            PrefMainBinding b11 = this.binding;
            if (b11 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
            ScrollView root = b11.root;
            // Kotlin's non-null check on the root; it throws if the binding has no root view.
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

        // Reached only when a lookup returned null; getResourceName turns the failing id in i into
        // its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
    }



}
