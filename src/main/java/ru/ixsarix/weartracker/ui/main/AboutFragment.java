/*
 * Shows the About screen. onCreateView inflates the layout, checks that all twelve required text
 * views exist and keeps the link and version views in an ActivityBandsBinding. It then sets the
 * screen title on HomeViewModel, fills the version line and attaches a click handler to the link
 * view. The constructor prepares a Scheduler around a SchedulerTask that holds this fragment, and
 * sets up the lazy view model, which is not created until its first getValue().
 */
package ru.ixsarix.weartracker.ui.main;

import androidx.lifecycle.ViewModelLazy;

import scheduling.Scheduler;

import mainbinding.ActivityBandsBinding;

import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;
import kotlin.jvm.internal.Reflection;

import androidx.fragment.app.Fragment;

import tasks.SchedulerTask;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import mainui.AboutViewModelProducer;
import mainui.HomeViewModel;

import androidx.navigation.Navigation;

import androidx.viewbinding.ViewBindings;

import logging.TagLogger;

import clicks.ClickHandler;

public final class AboutFragment extends Fragment {
    /**
     * Assigned in onCreateView; each later read throws an uninitialized-property exception if it
     * is still null.
     */
    public ActivityBandsBinding binding;
    public final TagLogger logger = new TagLogger("Main.About");
    public final Scheduler scheduler;
    /**
     * Lazy. The producers go to ViewModelLazy in positional order as store, factory, extras, so
     * the one built with 2 is the factory and the one built with 1 supplies the extras.
     */
    public final ViewModelLazy viewModel;

    public AboutFragment() {
        // Created along with the fragment, before any view exists; its task is given a reference
        // to this fragment.
        Scheduler scheduler = new Scheduler(new SchedulerTask(3, this));
        this.scheduler = scheduler;
        KClass viewModelClass = Reflection.getOrCreateKotlinClass(HomeViewModel.class);
        AboutViewModelProducer storeProducer = new AboutViewModelProducer(this, 0);
        AboutViewModelProducer extrasProducer = new AboutViewModelProducer(this, 1);
        AboutViewModelProducer factoryProducer = new AboutViewModelProducer(this, 2);
        this.viewModel = new ViewModelLazy(viewModelClass, storeProducer, factoryProducer, extrasProducer);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        this.logger.info("create view");
        // Inflated without attaching to container, because the fragment manager attaches the view
        // that is returned.
        View view = inflater.inflate(2131492920, container, false);
        // every required view must be present; i holds the id of the one being looked up
        int i = 2131296358;
        if (((TextView) ViewBindings.findChildViewById(view, 2131296358)) != null) {
            i = 2131296490;
            TextView linkView = (TextView) ViewBindings.findChildViewById(view, 2131296490);
            if (linkView != null) {
                i = 2131296491;
                if (((TextView) ViewBindings.findChildViewById(view, 2131296491)) != null) {
                    i = 2131296793;
                    if (((TextView) ViewBindings.findChildViewById(view, 2131296793)) != null) {
                        i = 2131296794;
                        if (((TextView) ViewBindings.findChildViewById(view, 2131296794)) != null) {
                            i = 2131296809;
                            if (((TextView) ViewBindings.findChildViewById(view, 2131296809)) != null) {
                                i = 2131296810;
                                if (((TextView) ViewBindings.findChildViewById(view, 2131296810)) != null) {
                                    i = 2131296933;
                                    if (((TextView) ViewBindings.findChildViewById(view, 2131296933)) != null) {
                                        i = 2131296934;
                                        if (((TextView) ViewBindings.findChildViewById(view, 2131296934)) != null) {
                                            i = 2131296988;
                                            TextView version = (TextView) ViewBindings.findChildViewById(view, 2131296988);
                                            if (version != null) {
                                                i = 2131297024;
                                                if (((TextView) ViewBindings.findChildViewById(view, 2131297024)) != null) {
                                                    i = 2131297025;
                                                    if (((TextView) ViewBindings.findChildViewById(view, 2131297025)) != null) {
                                                        // The root is cast to FrameLayout, so the layout's
                                                        // root must be one or this throws
                                                        // ClassCastException.
                                                        this.binding = new ActivityBandsBinding((FrameLayout) view, linkView, version, 18);
                                                        // The result is not stored here.
                                                        // Navigation.findNavController throws if the
                                                        // activity has no nav controller under that id,
                                                        // which aborts view creation.
                                                        Navigation.findNavController(requireActivity(), 2131296601);
                                                        ((HomeViewModel) this.viewModel.getValue()).title.setValue(getString(2131820578));
                                                        // The version line is a formatted string resource
                                                        // filled with the literal 1.2.11.M rather than
                                                        // AppConstants.version, so changing the value
                                                        // MobileApp assigns does not change this text.
                                                        ActivityBandsBinding versionBinding = this.binding;
                                                        if (versionBinding == null) {
                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                            throw null;
                                                        }
                                                        ((TextView) versionBinding.version).setText(getResources().getString(2131820579, "1.2.11.M"));
                                                        // The link view's click handler is built with 5 and
                                                        // this fragment.
                                                        ActivityBandsBinding linkBinding = this.binding;
                                                        if (linkBinding == null) {
                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                            throw null;
                                                        }
                                                        ((TextView) linkBinding.linkView).setOnClickListener(new ClickHandler(5, this));
                                                        ActivityBandsBinding rootBinding = this.binding;
                                                        if (rootBinding == null) {
                                                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                                                            throw null;
                                                        }
                                                        FrameLayout frameLayout = (FrameLayout) rootBinding.root;
                                                        Intrinsics.checkNotNullExpressionValue(frameLayout, "getRoot(...)");
                                                        return frameLayout;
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
        // Reached only when a lookup returned null. For example, if the version view is missing, i
        // holds its id and the message names its resource entry.
        String resourceName = view.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
