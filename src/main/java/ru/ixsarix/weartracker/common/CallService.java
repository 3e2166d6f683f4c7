package ru.ixsarix.weartracker.common;

import ru.ixsarix.lib.Logger;

import android.content.Intent;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

/**
 * Block service
 */
public class CallService extends CallScreeningService {
  public final String tag = "WearTracker.CallService";
  public final Logger logger;
  public final TrackerConfig settings;
  public boolean enabled;
  public final TrackerStat stats;

  public CallService() {
    logger = TrackerApp.Companion.getLogger();
    settings = TrackerApp.Companion.getConfig();
    this.stats = TrackerApp.Companion.getStat();
  }

  /**
   * Read settings
   */
  public final void updateEnabled() {
    boolean value = settings.getBlockIncomingCalls();
    // Logging only on change keeps repeated refresh commands quiet.
    if (value != this.enabled) {
      this.enabled = value;
      logger.i(this.tag, "isEnabled -> " + value);
    }
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    logger.i(this.tag, "create");
    // enabled stays false until this first read of the settings.
    updateEnabled();
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    logger.i(this.tag, "destroy");
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    logger.i(this.tag, "cmd: " + (intent != null ? intent.getAction() : null));
    // Only the "refresh" action rereads settings; a null intent or any other action is just
    // logged.
    if (intent != null && "refresh".equals(intent.getAction())) {
      updateEnabled();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public final void onScreenCall(final Call.Details callDetails) {
    // Call direction is only known from Android Q on; earlier calls count as incoming
    boolean incoming =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || callDetails.getCallDirection() == Call.Details.DIRECTION_INCOMING;
    StringBuilder sb = new StringBuilder();
    sb.append("call: ")
        .append("incoming=")
        .append(incoming)
        .append(" ")
        .append("handle=")
        .append(callDetails.getHandle());
    // Outgoing calls are only logged and are never blocked or counted.
    if (incoming) {
      if (this.enabled) {
        // The call is declined and leaves neither a call log entry nor a notification.
        CallResponse response =
            new CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .setSkipCallLog(true)
                .setSkipNotification(true)
                .build();
        sb.append(" -> ").append("reject");
        respondToCall(callDetails, response);

        // Receivers must filter on this exact action string to see rejections.
        Intent intent = new Intent("WearTracker Broadcast Message");
        intent.putExtra("msg", ":call");
        // a withheld number has no handle
        if (callDetails.getHandle() != null) intent.putExtra("cid", callDetails.getHandle().toString());
        intent.putExtra("txt", "rejected");
        sendBroadcast(intent);

        stats.incCalls(1);
      } else {
        sb.append(" -> ").append("block not enabled");
        // answered at once, so the system does not wait for the screening timeout
        respondToCall(callDetails, new CallResponse.Builder().build());
      }
    }
    // One log line is written per screened call, blocked or not.
    logger.i(this.tag, sb.toString());
  }
}
