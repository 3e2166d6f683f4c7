/*
 * Shows the list of saved places. On view creation it finds the list view and sets the title from
 * the view model's chooseMode flag. It then fills the list from the view model's places through a
 * ScanListAdapter that is given two click listeners built from this fragment. places must already
 * hold a value at that point, or Objects.requireNonNull throws.
 */
package ru.ixsarix.weartracker.ui.places;

import E0.l_2;

import T4.n_2;

import X.v_2;

import a6.Logger;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import d0.A_2;

import g6.OnChangeListener;
import g6.ScanListAdapter;

import i6.PlacesListClickListener;
import i6.PlacesListViewModelLambda;
import i6.PlacesViewModel;

import j3.o_2;

import java.util.List;
import java.util.Objects;

import p2.ListBinding;

import p4.f_2;

public final class PlacesListFragment extends v_2 {

    public final String tag = "WearTracker.Places.List";
    public ListBinding binding;
    public A_2 errorHandler;
    public final l_2 viewModel = new l_2(
            n_2.a(PlacesViewModel.class),
            new PlacesListViewModelLambda(this, 0),
            new PlacesListViewModelLambda(this, 2),
            new PlacesListViewModelLambda(this, 1)
    );

    public final void log(String text) {
        Logger.getInstance().log(tag, text);
    }

    public final PlacesViewModel getViewModel() {
        return (PlacesViewModel) viewModel.getValue();
    }

    @Override
    public final View w(LayoutInflater inflater, ViewGroup container) {
        log("create view");
        View view = inflater.inflate(2131492924, container, false);
        RecyclerView placesList = (RecyclerView) f_2.c(view, 2131296779);
        // The layout must contain this RecyclerView, and its root must be a ScrollView for the
        // cast on the next line.
        if (placesList == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(2131296779)));
        }
        binding = new ListBinding(5, (ScrollView) view, placesList);

        errorHandler = o_2.b(I(), 2131296778);
        // chooseMode must be exactly TRUE for the first title; a false or missing value gives the
        // second title.
        getViewModel().title.g(l(Objects.equals(getViewModel().chooseMode.d(), Boolean.TRUE) ? 2131820924 : 2131820922));

        // ensures the fragment is attached to a context
        J();
        ((RecyclerView) binding.content).setLayoutManager(new LinearLayoutManager(1));
        ((RecyclerView) binding.content).setAdapter(new ScanListAdapter(
                J(),
                (List) Objects.requireNonNull(getViewModel().places.d()),
                new PlacesListClickListener(this, 0),
                new PlacesListClickListener(this, 1)
        ));

        I().f(new OnChangeListener(5, this), n());

        return (ScrollView) binding.root;
    }
}
