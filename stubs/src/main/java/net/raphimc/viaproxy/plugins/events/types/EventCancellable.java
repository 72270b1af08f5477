// Stand-in for ViaProxy's cancellable event base, not the real one.
package net.raphimc.viaproxy.plugins.events.types;

import net.lenni0451.lambdaevents.types.ICancellableEvent;

public abstract class EventCancellable implements ICancellableEvent {
    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
