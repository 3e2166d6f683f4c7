package ru.ixsarix.weartracker;

import ru.ixsarix.weartracker.common.TrackerService;

/**
 * Mobile-side service. All of its behaviour comes from TrackerService, which is constructed with
 * false.
 */
public final class MobileService extends TrackerService {
    public MobileService() {
        super(false);
    }
}
