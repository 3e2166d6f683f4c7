/*
 * Builds the home screen: it hides the phone box, wires four tappable areas and four view model
 * streams to shared listener and observer classes told apart by an index, and registers a menu
 * provider for the lifetime of the view.
 */
package ru.ixsarix.weartracker.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import data.ModelHolder
import logging.LoggerHolder
import pages.BaseFragment
import pages.HomeClickListener
import pages.HomeObserver
import pages.HomeViewModel
import ru.ixsarix.weartracker.MobileApp
import ru.ixsarix.weartracker.databinding.HomeBinding
import screens.OnChangeListener

class HomeFragment : BaseFragment<HomeViewModel>("Main.Home", 0) {
    private lateinit var binding: HomeBinding
    private lateinit var model: ModelHolder

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        logger.log("create view")

        binding = HomeBinding.inflate(inflater, container, false)
        loggerHolder as LoggerHolder
        // With the phone box gone it takes no taps, so the listener set on it below does not fire
        // while it stays hidden.
        binding.phoneBox.visibility = View.GONE

        // Throws if the application is not a MobileApp.
        model = (requireActivity().application as MobileApp).bridge

        binding.watchBox.setOnClickListener(HomeClickListener(this, 0))
        binding.watchPhone.setOnClickListener(HomeClickListener(this, 1))
        binding.phoneBox.setOnClickListener(HomeClickListener(this, 2))
        binding.bandsBox.setOnClickListener(HomeClickListener(this, 3))

        // postValue is applied later on the main thread, not at once, so the new value lands after
        // the observers below are attached.
        viewModel.watchInfo.postValue("")

        // Bound to the view lifecycle so a recreated view does not stack a second set of
        // observers.
        viewModel.watchStatus.observe(viewLifecycleOwner, HomeObserver(this, 0))

        viewModel.companionStatus.observe(viewLifecycleOwner, HomeObserver(this, 1))

        viewModel.deviceInfo.observe(viewLifecycleOwner, HomeObserver(this, 2))

        viewModel.dateTime.observe(viewLifecycleOwner, HomeObserver(this, 3))

        // The provider is removed when this view is destroyed, as a fragment on the back stack
        // makes its view again.
        requireActivity().addMenuProvider(OnChangeListener(1, this), viewLifecycleOwner)
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        logger.log("resume")
    }
}
