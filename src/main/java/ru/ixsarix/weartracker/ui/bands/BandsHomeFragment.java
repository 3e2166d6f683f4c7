/*
 * Manages the band screen: it restores the saved band on view creation, checks Bluetooth
 * permissions, bonds or unbinds a band, and shows the band's information and status. Bonding takes
 * the client through bondBand and confirmUnbond. It then saves the client to bandPrefs, hands it
 * to the view model's bondedClient and calls requestInfo while the scan progress shows with a 60 s
 * timeout. clientStateCallback reports client state changes and builds a status message, which it
 * posts through the main-looper handler. The fields scanner, binding, handler, navController and
 * scanListAdapter are only assigned in w, so methods that touch them must run after w.
 */
package ru.ixsarix.weartracker.ui.bands;

import K.j_2;

import X.v_2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelLazy;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import app.AppServices;
import app.BandPrefs;
import app.ScanSortKey;

import band.BandActivity;
import band.BandClient;
import band.BandClientStateCallbackRef;
import band.BandCommand;
import band.BcmInfo;
import band.CommandResult;
import band.ScanMode;

import bands.BandsHomeViewModel;
import bands.BondDialogListener;
import bands.ClickListener;
import bands.DelayedTask;
import bands.DialogCancelListener;
import bands.DialogClickListener;
import bands.ItemLongClickListener;
import bands.ScanListAdapter;
import bands.StateCallbackRef;
import bands.ViewModelFactory;

import ble.BluetoothPermissions;
import ble.BluetoothScanner;
import ble.TimeoutCallback;

import databinding.HomeBinding;

import g.b_2;

import identity.BandIdentityFactory;

import java.util.ArrayList;
import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.time.DurationUnit;

import observers.LiveDataObserver;

import ru.ixsarix.weartracker.R;

import tasks.MessageRunnable;

import util.DateFormatUtil;

/**
 * Keeps its view-bound state in plain fields filled by w, and shares bonded-band state with other
 * code through the view model and bandPrefs.
 */
public final class BandsHomeFragment extends v_2 {
    /**
     * Tag passed with every message that log sends to the app logger.
     */
    public final String logTag = "WearTracker.Bands.Home";
    /**
     * Holds the bonded band's name, address and BCM values so they survive restarts; w reads name
     * and address back when bondedClient has no client.
     */
    public final BandPrefs bandPrefs = AppServices.prefs();
    public HomeBinding binding;
    /**
     * Captured the first time showStatus runs, so a later non-error status can undo the red
     * colour.
     */
    public ColorStateList defaultTextColors;
    /**
     * Created on the main looper in w; it carries both the scan timeout and the status messages
     * built by clientStateCallback.
     */
    public Handler handler;
    public BluetoothScanner scanner;
    public ScanListAdapter scanListAdapter;
    public NavController navController;

    /**
     * Resolved lazily through getViewModel; all view-model access in this class goes through that
     * method.
     */
    public final ViewModelLazy viewModel = new ViewModelLazy(
            Reflection.getOrCreateKotlinClass(BandsHomeViewModel.class),
            new ViewModelFactory(this, 0),
            new ViewModelFactory(this, 2),
            new ViewModelFactory(this, 1)
    );

    /**
     * The same list instance is given to scanListAdapter, so clientStateCallback can use indexOf
     * on it to find a client's row.
     */
    public final ArrayList<BandClient> scanResults = new ArrayList<>();

    /**
     * Wrapped by scanTimeout below rather than posted directly.
     */
    public final TimeoutCallback timeoutTask = new TimeoutCallback(2, this);
    // the one posted timeout, so that hiding the progress removes it
    private final Runnable scanTimeout = new DelayedTask(timeoutTask, 1);

    public BandsHomeFragment() {
    }

    @Override
    public final void F(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        log("view created");
        // но проверяем разрешения каждый раз при переходе
        checkPermissions();
    }

    /**
     * Bonds client0, stopping at the first failed check: empty address, same address as the
     * current band, a confirmation dialog when force is set, or a refused unbind of the current
     * band.
     */
    public final void bondBand(BandClient client0, boolean force) {
        log("bond: " + client0.name + " " + client0.address);
        // An empty address means there is nothing to connect to, so only a toast is shown.
        if (!(client0.address.length() > 0)) {
            log("  x: no device id");
            String msg = m(R.string.bands_msg_bond_empty, client0.name);
            Intrinsics.checkNotNullExpressionValue(msg, "getString(...)");
            Toast.makeText(J(), msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Comparing addresses, not objects, also catches a new scan result for the band that is
        // already bonded; a null bonded client compares as null and never matches a non-empty
        // address.
        BandClient client1 = (BandClient) getViewModel().bondedClient.d();
        if (Objects.equals(client1 != null ? client1.address : null, client0.address)) {
            log("  x: already bonded");
            String msg = m(R.string.bands_msg_already_bonded, client0.address);
            Intrinsics.checkNotNullExpressionValue(msg, "getString(...)");
            Toast.makeText(J(), msg, Toast.LENGTH_LONG).show();
            return;
        }

        // With force set, only the dialog is shown and the method returns; BondDialogListener
        // keeps client0 for when the user confirms.
        if (force) {
            j_2 builder = new j_2(J());
            b_2 params = (b_2) builder.b;
            params.c = R.drawable.ic_connect_24;
            builder.h(R.string.bands_title_connect);
            params.g = m(R.string.bands_msg_connect, client0.address);
            builder.g(R.string.button_ok, new BondDialogListener(this, client0));
            builder.f(R.string.button_cancel, new DialogCancelListener(0));
            builder.i();
            return;
        } else if (!confirmUnbond(false)) {
            return;
        }

        BluetoothScanner scannerRef = this.scanner;
        if (scannerRef == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scanner");
            throw null;
        }
        // The scan is stopped before bonding so it does not run alongside the info request below.
        scannerRef.stopScan(null);

        // Prefs are written before the busy check, so the new band is stored even if the info
        // request is not sent.
        BandPrefs prefs = this.bandPrefs;
        prefs.name.set(client0.name);
        prefs.address.set(client0.address);
        BcmInfo info = client0.status.bcm;
        if (info != null) {
            prefs.bcmActive.set(info.active);
            prefs.bcmMode.set(info.mode);
        }

        // обновляем UI
        HomeBinding ui = this.binding;
        if (ui == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        ui.nameText.setText(client0.name);

        // The new client replaces the old one in the view model before its info is requested.
        getViewModel().bondedClient.g(client0);

        // читаем параметры с выбранного устройства
        log("getInfo");
        // A busy client is not asked again; the band stays bonded but without fresh information.
        if (client0.busy) {
            log("  x: client busy");
            showToast(R.string.bands_msg_busy);
            return;
        }

        // The progress bar and its 60 s timeout are shown only when requestInfo reports the
        // request was started.
        if (client0.requestInfo()) {
            showScanProgress();
        } else {
            showToast(R.string.bands_msg_cannot_connect);
        }
    }

    /**
     * Checks permissions in three stages (Bluetooth, then scan, then connect). It requests only
     * the group missing at the first failing stage with request code 1 and returns false; true
     * means all three passed. scanner is only assigned in w, so a call before w throws for the
     * uninitialized property.
     */
    public final boolean checkPermissions() {
        log("check permissions ...");

        BluetoothPermissions permissions = scanner;
        if (permissions == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scanner");
            throw null;
        }
        // Stage one asks the scanner itself, which is a BluetoothPermissions.
        var flag = permissions.hasBluetoothPermissions();
        log("  bluetooth: " + flag);
        if (!flag) {
            if (scanner == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scanner");
                throw null;
            }
            Activity activity = I();
            activity.requestPermissions(new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
            }, 1);
            return false;
        }

        permissions = scanner;
        if (permissions == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scanner");
            throw null;
        }
        flag = true;
        // Below Android 12 the scan and connect stages keep flag true and pass without any check.
        int ver = Build.VERSION.SDK_INT;
        if (ver >= Build.VERSION_CODES.S)
            flag = permissions.context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        log("  scan: " + flag);
        if (!flag) {
            if (scanner == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scanner");
                throw null;
            }
            Activity activity = I();
            // Android 12 and over
            if (ver >= Build.VERSION_CODES.S) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.BLUETOOTH_SCAN
                }, 1);
            }
            return false;
        }

        permissions = scanner;
        if (permissions == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scanner");
            throw null;
        }
        flag = true;
        if (ver >= Build.VERSION_CODES.S)
            flag = permissions.context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        log("  connect: " + flag);
        if (!flag) {
            if (scanner == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scanner");
                throw null;
            }
            Activity activity = I();
            // Android 12 and over
            if (ver >= Build.VERSION_CODES.S) {
                activity.requestPermissions(new String[]{
                        Manifest.permission.BLUETOOTH_CONNECT,
                }, 1);
            }
            return false;
        }

        // Reached only when no request was issued, so callers can go on with Bluetooth work right
        // away.
        return true;
    }

    /**
     * Returns false and shows a toast when bonded is null or busy. The null case is checked first,
     * so a null client never reaches the busy test.
     */
    public final boolean isBandReady(BandClient bonded) {
        if (bonded == null) {
            log("  x: no bonded band");
            showToast(R.string.bands_msg_no_bands);
            return false;
        } else if (bonded.busy) {
            log("  x: client busy");
            showToast(R.string.bands_msg_busy);
            return false;
        }
        return true;
    }

    /**
     * Resets the view model, the four band text fields and the saved name and address; the saved
     * BCM values are left as they are.
     */
    public final void clearBondedBand() {
        log("clear bonded band");
        getViewModel().bondedClient.g(null);
        binding.nameText.setText("");
        binding.addressText.setText("");
        binding.bcmText.setText("");
        binding.timeText.setText("");
        BandPrefs prefs = this.bandPrefs;
        // With both prefs empty, w does not rebuild a band on the next view creation.
        prefs.name.set("");
        prefs.address.set("");
    }

    /**
     * Fills the information and time texts with their templates using empty values, so stale data
     * is not shown while new data loads.
     */
    public final void showPlaceholders() {
        var placeholder = "";
        binding.bcmText.setText(m(R.string.bands_information, placeholder, "\n", placeholder));
        binding.timeText.setText(m(R.string.bands_time, placeholder, "\n", placeholder));
    }

    /**
     * Opens the configuration screen only when a band is bonded and its status already has BCM
     * info; otherwise a toast explains what is missing.
     */
    public final void openConfigure() {
        log("configure band");
        BandClient bonded = (BandClient) getViewModel().bondedClient.d();
        if (bonded == null) {
            log("  x: no bonded");
            showToast(R.string.bands_msg_no_bands);
            return;
        }
        var info = bonded.status.bcm;
        if (info == null) {
            log("  x: no bcm");
            showToast(R.string.bands_msg_no_bcm);
            return;
        }

        NavController nav = this.navController;
        if (nav == null) {
            Intrinsics.throwUninitializedPropertyAccessException("navController");
            throw null;
        }
        nav.navigate(R.id.navigation_band_config);
    }

    /**
     * Each call goes through the lazy holder, so the same view model instance is returned every
     * time.
     */
    public final BandsHomeViewModel getViewModel() {
        return (BandsHomeViewModel) viewModel.getValue();
    }

    public final void log(String message) {
        AppServices.logger().log(logTag, message);
    }

    /**
     * Receives client state changes and turns them into one status line, which it posts on the
     * handler; an empty message posts nothing. The switch uses ordinals of State and Source, so
     * reordering either enum changes which branch runs.
     */
    public static final void clientStateCallback(BandsHomeFragment fragment, BandClient client,
            BandClient.State state, BandClient.Source source) {
        String message = "";
        fragment.log("client state: s=" + state + " src=" + source);
        // Ordinals not handled here leave message empty, so those states post nothing.
        switch (state.ordinal()) {
            case 1:
                // State ordinal 1 reports an error only if the client has no command results yet.
                if (client.commands.isEmpty()) {
                    message = source + ": error";
                }
                break;
            // State ordinal 4 reads the result code of the command tied to the source. For
            // example, source ordinal 2 with BSC code A and BCM code B gives "source:A.B".
            case 4: {
                BandCommand command = null;
                BandCommand command2 = null;
                switch (source.ordinal()) {
                    case 1:
                        // Source ordinal 1 only refreshes the client's row; command stays null, so
                        // the message reads "source:null". If the client is not in scanResults,
                        // indexOf gives -1.
                        int index = fragment.scanResults.indexOf(client);
                        ScanListAdapter instance = fragment.scanListAdapter;
                        if (instance != null) {
                            instance.a.c(index);
                            break;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("scanListAdapter");
                            throw null;
                        }
                    // Source ordinal 2 carries both BSC and BCM codes and refreshes the band
                    // information from this client.
                    case 2:
                        CommandResult result1 = (CommandResult) client.commands.get(BandCommand.BSC);
                        command = result1 != null ? result1.code : null;
                        CommandResult result2 = (CommandResult) client.commands.get(BandCommand.BCM);
                        command2 = result2 != null ? result2.code : null;
                        fragment.updateBandInfo(client);
                        break;
                    // BCM settings are copied to prefs only when the BCM command returned OK and
                    // status has BCM info.
                    case 5: {
                        CommandResult result = (CommandResult) client.commands.get(BandCommand.BCM);
                        command = result != null ? result.code : null;
                        if (command == BandCommand.OK) {
                            BcmInfo info = client.status.bcm;
                            if (info != null) {
                                fragment.bandPrefs.bcmActive.set(info.active);
                                fragment.bandPrefs.bcmMode.set(info.mode);
                            }
                        }
                        break;
                    }
                    case 6: {
                        CommandResult result = (CommandResult) client.commands.get(BandCommand.BYE_BYE);
                        command = result != null ? result.code : null;
                        break;
                    }
                    default:
                        fragment.log("  x: unknown source");
                        break;
                }
                // The second code is appended after a dot only when present; otherwise the message
                // is just source, colon and first code.
                if (command2 != null)
                    message = "." + command2;
                message = source + ":" + command + message;
                break;
            }
            // The leading "!" makes showStatus print the rest of the text in red.
            case 5: {
                message = "!" + fragment.l(R.string.bands_state_error);
                break;
            }
            case 6: {
                message = fragment.l(R.string.bands_state_disconnected);
                Intrinsics.checkNotNull(message);
                break;
            }
        }
        if (message.length() > 0) {
            Handler handler = fragment.handler;
            if (handler == null) {
                Intrinsics.throwUninitializedPropertyAccessException("handler");
                throw null;
            }
            // Posting lets a callback from another thread update the views on the main looper.
            handler.post(new MessageRunnable(7, fragment, message));
        }
    }

    /**
     * Shows text in the status field; a leading "!" is cut off and the colour set to red. For
     * example, "!Error" shows as "Error" in red, while "OK" shows in the default colours. An empty
     * text makes the field not visible.
     */
    public final void showStatus(String text) {
        // Saved only once, before any red is applied, so the saved colours are the layout's own.
        if (defaultTextColors == null)
            defaultTextColors = binding.statusText.getTextColors();

        // for error display in red
        if (text.startsWith("!")) {
            binding.statusText.setText(text.substring(1));
            binding.statusText.setTextColor(Color.RED);
        } else {
            binding.statusText.setText(text);
            binding.statusText.setTextColor(defaultTextColors);
        }
        binding.statusText.setVisibility(DateFormatUtil.toVisibility(text.length() > 0));
    }

    /**
     * Swaps the scan label for the progress bar and schedules scanTimeout after 60000 ms.
     */
    public final void showScanProgress() {
        binding.scanLabel.setText("");
        binding.scanLabel.setVisibility(View.GONE);
        binding.scanProgress.setVisibility(View.VISIBLE);

        handler.postDelayed(scanTimeout,
                // timeout 60 seconds
                60*1000);
    }

    /**
     * Removing scanTimeout here keeps a finished request from firing the timeout later.
     */
    public final void hideScanProgress() {
        binding.scanProgress.setVisibility(View.GONE);

        handler.removeCallbacks(scanTimeout);
    }

    public final void showToast(int msgId) {
        Toast.makeText(J(), msgId, Toast.LENGTH_LONG).show();
    }

    /**
     * Decides whether the bonded band may be dropped. It returns true when there is no bonded
     * band, or when its BCM is inactive, in which case it is cleared first. With check set it
     * shows a confirmation dialog and returns false.
     */
    public final boolean confirmUnbond(boolean check) {
        BandClient client = (BandClient) getViewModel().bondedClient.d();
        // No bonded band means nothing to unbind, so the caller may go on.
        if (client == null) {
            return true;
        } else if (check) {
            // запрос подтверждения
            j_2 builder = new j_2(J());
            builder.h(R.string.bands_title_unbind);
            b_2 params = (b_2) builder.b;
            params.c = R.drawable.ic_connect_24;
            params.g = m(R.string.bands_msg_unbind, client.address);
            builder.g(R.string.button_ok, new DialogClickListener(this, 0));
            builder.f(R.string.button_cancel, new DialogCancelListener(0));
            builder.i();
            return false;
        }

        // отключаем связанный браслет
        log("unBond band");
        // Without BCM info the band's activity is unknown, so it is not removed.
        BcmInfo info = client.status.bcm;
        if (info == null) {
            log("  x: no bcm");
            showToast(R.string.bands_msg_bcm_no_info);
            return false;
        }
        // Only an inactive band (active == 0) is cleared at once; an active one gets a dialog
        // asking to turn it off, and false is returned.
        if (info.active == 0) {
            log("  -> band inactivate, removing");
            clearBondedBand();
            return true;
        } else {
            j_2 builder = new j_2(J());
            ((b_2) builder.b).c = R.drawable.ic_info_24;
            builder.h(R.string.bands_title_unbind);
            builder.e(R.string.bands_msg_need_off);
            builder.g(R.string.button_ok, new DialogClickListener(this, 1));
            builder.f(R.string.button_cancel, new DialogCancelListener(0));
            builder.i();
            return false;
        }
    }

    /**
     * Refreshes the name, address, BCM and time texts. BCM and activity come from client0, or from
     * the bonded client when client0 is null; name and address always come from the bonded client.
     */
    public final void updateBandInfo(BandClient client0) {
        showPlaceholders();

        var client = client0;
        if (client == null)
            client = (BandClient) getViewModel().bondedClient.d();
        // The null checks let a client with no status or no activities fall through to the
        // placeholders drawn above.
        BcmInfo bcm = client != null && client.status != null ? client.status.bcm : null;
        BandActivity activity = client != null && client.status != null && client.status.activities != null
                ? (BandActivity) client.status.activities.h() : null;

        BandClient bonded = (BandClient) getViewModel().bondedClient.d();
        if (bonded != null) {
            // обновляем UI
            String name = bonded.name;
            // A bonded band with an empty name is shown by its identity string instead.
            if (name.length() == 0) {
                name = bonded.identity.toString();
            }
            binding.nameText.setText(name);
            binding.addressText.setText(bonded.address);
        }

        if (bcm != null) {
            binding.bcmText.setText(m(R.string.bands_information,
                    l(bcm.active == 0 ? R.string.bands_inactive : R.string.bands_active),
                    "\n  ", bcm.describe()));
        }
        // The time text gets the elapsed milliseconds since activity.time; an activity 90 s old
        // gives 90000 before conversion.
        if (activity != null) {
            binding.timeText.setText(m(R.string.bands_time,
                    b5.a_2.f(M2.a_2.e(
                            System.currentTimeMillis() - activity.time,
                            DurationUnit.MILLISECONDS)), "\n  ", activity.describe()));
        }
        // Without BCM info the text shows the BCM command's result code when client0 has one, and
        // an empty value otherwise.
        if (bcm == null) {
            CommandResult result = client0 != null && client0.commands != null
                    ? (CommandResult) client0.commands.get(BandCommand.BCM) : null;
            String code = result != null ? result.code.toString() : "";
            binding.bcmText.setText(m(R.string.bands_information, code, "\n  ", ""));
        }
    }

    /**
     * Inflates the layout, binds its views and restores the bonded band from the view model or
     * prefs. It then sets the button listeners, observes the view model state, creates the scanner
     * and sets up the scan list.
     */
    @Override
    public final View w(LayoutInflater inflater, ViewGroup group) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        log("create view");

        View view = inflater.inflate(R.layout.fragment_bands_home, group, false);

        // look up the views of the layout, failing on the first missing one
        HomeBinding ui = null;
        // id keeps the last ID looked up, so after a break it names the view that was missing.
        int id;
        find:
        {
            id = R.id.band_address;
            TextView bandAddress = ViewBindings.findChildViewById(view, id);
            if (bandAddress == null) break find;
            id = R.id.band_bcm;
            TextView bandBcm = ViewBindings.findChildViewById(view, id);
            if (bandBcm == null) break find;
            id = R.id.band_name;
            TextView bandName = ViewBindings.findChildViewById(view, id);
            if (bandName == null) break find;
            id = R.id.band_time;
            TextView bandTime = ViewBindings.findChildViewById(view, id);
            if (bandTime == null) break find;
            id = R.id.bond_layout;
            if (ViewBindings.findChildViewById(view, id) == null) break find;
            id = R.id.bond_progress;
            ProgressBar bondProgress = ViewBindings.findChildViewById(view, id);
            if (bondProgress == null) break find;
            id = R.id.bond_status;
            TextView bondStatus = ViewBindings.findChildViewById(view, id);
            if (bondStatus == null) break find;
            id = R.id.bond_title;
            if (ViewBindings.findChildViewById(view, id) == null) break find;
            id = R.id.button_bond;
            ImageButton buttonBond = ViewBindings.findChildViewById(view, id);
            if (buttonBond == null) break find;
            id = R.id.button_configure;
            ImageButton buttonConfigure = ViewBindings.findChildViewById(view, id);
            if (buttonConfigure == null) break find;
            id = R.id.scan_button;
            ImageButton scanButton = ViewBindings.findChildViewById(view, id);
            if (scanButton == null) break find;
            id = R.id.scan_clear;
            ImageButton scanClear = ViewBindings.findChildViewById(view, id);
            if (scanClear == null) break find;
            id = R.id.scan_header;
            if (ViewBindings.findChildViewById(view, id) == null) break find;
            id = R.id.scan_layout;
            if (ViewBindings.findChildViewById(view, id) == null) break find;
            id = R.id.scan_list;
            RecyclerView scanList = ViewBindings.findChildViewById(view, id);
            if (scanList == null) break find;
            id = R.id.scan_progress;
            ProgressBar scanProgress = ViewBindings.findChildViewById(view, id);
            if (scanProgress == null) break find;
            id = R.id.scan_status;
            TextView scanStatus = ViewBindings.findChildViewById(view, id);
            if (scanStatus == null) break find;
            id = R.id.scan_title;
            if (ViewBindings.findChildViewById(view, id) == null) break find;
            id = R.id.unbond_button;
            ImageButton unbondButton = ViewBindings.findChildViewById(view, id);
            if (unbondButton == null) break find;
            // Only reached when every lookup found its view; bond_layout, bond_title, scan_header,
            // scan_layout and scan_title are checked for presence but not kept.
            ui = new HomeBinding((ConstraintLayout) view, bandAddress, bandBcm, bandName, bandTime,
                    bondProgress, bondStatus, buttonBond, buttonConfigure, scanButton, scanClear,
                    scanList, scanProgress, scanStatus, unbondButton);
        }
        // The exception text names the missing view's resource, built from id.
        if (ui == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        }
        this.binding = ui;
        navController = Navigation.findNavController(I(), R.id.nav_host_fragment_activity_main);

        // Created before any client is built below, so state callbacks always find a handler to
        // post on.
        handler = new Handler(Looper.getMainLooper());
        getViewModel().text.g(l(R.string.bands_msg_wait));
        showPlaceholders();

        // читаем сохранённое подключение BLE устройства
        BandClient client0 = (BandClient) getViewModel().bondedClient.d();
        // A band is rebuilt from prefs only if the view model has none and at least one of name
        // and address is non-empty.
        if (client0 == null) {
            String name = (String) bandPrefs.name.get();
            String address = (String) bandPrefs.address.get();
            if (!(name.length() == 0) || !(address.length() == 0)) {
                getViewModel().bondedClient.g(new BandClient(J(), name, address,
                        BandIdentityFactory.create(name, address),
                        new BandClientStateCallbackRef(3, this, BandsHomeFragment.class,
                                "clientStateCallback",
                                "clientStateCallback(Lru/ixsarix/weartracker/common/band/BandClient;Lru/ixsarix/weartracker/common/band/BandClient$State;Lru/ixsarix/weartracker/common/band/BandClient$Source;)V",
                                0, 2)
                ));
                // An empty saved name is shown as the identity built from name and address.
                binding.nameText.setText(name.length() == 0 ?
                                                BandIdentityFactory.create(name, address).toString() :
                                                name);
                binding.addressText.setText(address);
            }
        } else {
            binding.nameText.setText(client0.name);
            binding.addressText.setText(client0.address);
            updateBandInfo(client0);
        }
        binding.buttonOne.setOnClickListener(new ClickListener(this, 0));
        binding.buttonTwo.setOnClickListener(new ClickListener(this, 1));
        binding.buttonThree.setOnClickListener(new ClickListener(this, 2));
        binding.buttonThree.setOnLongClickListener(new ItemLongClickListener(0, this));
        binding.buttonFourth.setOnClickListener(new ClickListener(this, 3));

        // The observer is tied to n(), separate from the later scanner and list setup.
        getViewModel().state.e(n(), new LiveDataObserver(
                new StateCallbackRef(this, 0), 2
        ));

        Context context = J();
        // The scanner is created here, so checkPermissions and bondBand only work once this method
        // has run.
        this.scanner = new BluetoothScanner(context);
        scanner.scanMode = ScanMode.DEFAULT;

        binding.buttonFifth.setOnClickListener(new ClickListener(this, 4));

        // The adapter shares scanResults with this class, so changes to that list are what the
        // adapter shows.
        scanListAdapter = new ScanListAdapter(scanResults, new ScanSortKey(1), new ScanSortKey(1), new StateCallbackRef(this, 1));
        RecyclerView list = binding.scanList;
        list.setLayoutManager(new LinearLayoutManager(J()));
        list.setAdapter(this.scanListAdapter);

        return binding.getRoot();
    }

    /**
     * Stops any running scan when this runs, passing null to stopScan; it throws if w never
     * created the scanner.
     */
    @Override
    public final void x() {
        super.x();
        log("destroy view");
        BluetoothScanner scannerRef = scanner;
        if (scannerRef == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scanner");
            throw null;
        }
        scannerRef.stopScan(null);
    }

}
