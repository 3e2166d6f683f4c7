/*
 * Inflates the SMS preferences screen, checks its required child views and wraps them in a holder.
 * It sets the title, then reads whether SMS is enabled and shows that state on a switch, with the
 * stored access rules applied. The same flag controls whether the white-list container is visible.
 * The stored white-list text goes into an input, and listeners are attached to both controls only
 * after their starting values are set.
 */
package ru.ixsarix.weartracker.ui.pref;

import holders.ViewBindingHolder;

import kotlin.jvm.internal.Intrinsics;

import util.DateFormatUtil;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import base.BaseFragment;

import inputs.FieldTextWatcher;
import inputs.SwitchListener;

import androidx.viewbinding.ViewBindings;

public final class PrefSmsFragment extends BaseFragment {
    public ViewBindingHolder binding;

    public PrefSmsFragment() {
        super("Pref.Sms", 1);
    }

    @Override
    public final void onResume() {
        // The Fragment framework checks mCalled after onResume and throws SuperNotCalledException
        // if it is false. Setting it directly meets that check without calling the superclass
        // method.
        this.mCalled = true;

        logEvent("resume");
    }







    // Builds the view binding and wires the SMS preference views.
    @Override
    public final View w(LayoutInflater inflater, ViewGroup container) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        log.debug("create view");
        View inflate = inflater.inflate(2131492926, container, false);
        // i tracks the id being looked up, so the final exception names whichever view was missing
        // first.
        int i = 2131296871;
        if (((TextView) ViewBindings.findChildViewById(inflate, 2131296871)) != null) {
            i = 2131296872;
            if (((LinearLayout) ViewBindings.findChildViewById(inflate, 2131296872)) != null) {
                i = 2131296873;
                SwitchCompat switchCompat = (SwitchCompat) ViewBindings.findChildViewById(inflate, 2131296873);
            if (switchCompat != null) {
                i = 2131296875;
                EditText editText = (EditText) ViewBindings.findChildViewById(inflate, 2131296875);
            if (editText != null) {
                i = 2131296876;
                LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(inflate, 2131296876);
            if (linearLayout != null) {
                i = 2131296877;
                TextView textView = (TextView) ViewBindings.findChildViewById(inflate, 2131296877);
            if (textView != null) {
                // The holder's fields are general-purpose, so later reads cast them back to
                // SwitchCompat, EditText, LinearLayout and TextView.
                this.binding = new ViewBindingHolder((ScrollView) inflate, switchCompat, editText, linearLayout, textView);


                getPrefs().title.g(getString(2131820953));

                // Only a stored Boolean true counts as enabled; null, false or a value of another
                // type all give false.
                boolean enabled = Intrinsics.areEqual(getPrefs().getValue("is_sms_enabled"), (Object) true);


                ViewBindingHolder binding = this.binding;
                if (binding == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((SwitchCompat) binding.toggle).setChecked(enabled);
                ViewBindingHolder binding2 = this.binding;
                if (binding2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                SwitchCompat smsEnabled = (SwitchCompat) binding2.toggle;
                // The access entry for the same key is applied to the switch.
                BaseFragment.applySwitchAccess(smsEnabled, getPrefs().getAccess("is_sms_enabled"));
                ViewBindingHolder binding3 = this.binding;
                if (binding3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((SwitchCompat) binding3.toggle).setOnCheckedChangeListener(new SwitchListener(1, this));



                // The white-list value is read before the view updates, then written into the
                // input once the container's visibility is set.
                String value = getPrefs().getString("sms_white_list");
                ViewBindingHolder binding4 = this.binding;
                if (binding4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((LinearLayout) binding4.container).setVisibility(DateFormatUtil.toVisibility(enabled));

                ViewBindingHolder binding5 = this.binding;
                if (binding5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((EditText) binding5.input).setText(value);
                ViewBindingHolder binding6 = this.binding;
                if (binding6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                TextView whiteListText = (TextView) binding6.label;
                // The white-list access entry is applied to the label, not to the input.
                BaseFragment.applyTextAccess(whiteListText, getPrefs().getAccess("sms_white_list"));
                ViewBindingHolder binding7 = this.binding;
                if (binding7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                ((EditText) binding7.input).addTextChangedListener(new FieldTextWatcher(2, this));

                ViewBindingHolder binding8 = this.binding;
                if (binding8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                // The root is cast back to ScrollView, so this layout's top view must be a
                // ScrollView.
                ScrollView root = (ScrollView) binding8.root;
                Intrinsics.checkNotNullExpressionValue(root, "getRoot(...)");
                return root;
            }
            }
            }
            }
            }
        }

        // Thrown only when a lookup returned null, with the missing view's resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
    }

}
