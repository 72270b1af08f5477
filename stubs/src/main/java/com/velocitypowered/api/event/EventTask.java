/* Stand-in for the Velocity API (com.velocitypowered.api), not the real one: only the members FoxGate and bStats call. */
package com.velocitypowered.api.event;

/** Work a listener hands back; the event manager waits for it before the next listener. */
public abstract class EventTask {
    public abstract boolean requiresAsync();

    public abstract void execute(Continuation continuation);

    public static EventTask async(Runnable task) {
        return new EventTask() {
            @Override
            public boolean requiresAsync() {
                return true;
            }

            @Override
            public void execute(Continuation continuation) {
                try {
                    task.run();
                } catch (Throwable e) {
                    continuation.resumeWithException(e);
                    return;
                }
                continuation.resume();
            }
        };
    }
}
