/*
 * Drives EventBus through its public calls, using executors that write what they run into a shared
 * log list. Because that happens synchronously, the order of delivery and the executor used can be
 * checked as soon as each call returns.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class EventBusTest {
    /** J17: events queue until enablePublishingAndFlushPending(), then reach the handlers of their exact type on each handler's executor. */
    @Test
    public void j17EventBus() {
        List<String> log = new ArrayList<>();
        // Runs each command inline, so handlers finish before publish returns.
        Executor direct = Runnable::run;
        // Writes its marker before running the command, so the log shows that the handler went
        // through this executor.
        Executor tagged = command -> {
            log.add("tagged:");
            command.run();
        };
        EventBus bus = new EventBus(direct);
        EventHandler<String> strings = event -> log.add("string " + event.getPayload());
        bus.subscribe(String.class, strings);
        bus.subscribe(Integer.class, tagged, event -> log.add("int " + event.getPayload()));

        bus.publish(new Event<>(String.class, "early"));
        // No handler is subscribed for CharSequence, so this event is queued and then dropped
        // during the flush.
        bus.publish(new Event<>(CharSequence.class, "other type"));
        assertEquals(0, log.size());
        bus.enablePublishingAndFlushPending();
        assertEquals(Arrays.asList("string early"), log);

        bus.publish(new Event<>(Integer.class, 7));
        assertEquals(Arrays.asList("string early", "tagged:", "int 7"), log);
    }

    /** Subscribing again replaces the executor; unsubscribing stops delivery. */
    @Test
    public void resubscribeReplacesExecutorAndUnsubscribeStops() {
        List<String> log = new ArrayList<>();
        EventBus bus = new EventBus(Runnable::run);
        bus.enablePublishingAndFlushPending();
        EventHandler<String> handler = event -> log.add(event.getPayload());
        bus.subscribe(String.class, handler);
        // This executor logs its marker and never runs the command, so once it replaces the
        // default the handler's own entry for "a" cannot appear.
        bus.subscribe(String.class, command -> log.add("second executor"), handler);
        bus.publish(new Event<>(String.class, "a"));
        assertEquals(Arrays.asList("second executor"), log);

        bus.unsubscribe(String.class, handler);
        bus.publish(new Event<>(String.class, "b"));
        // The log still has one entry: the unsubscribed handler never saw "b".
        assertEquals(1, log.size());
        // Subscribing again without an executor goes back to the inline default, so the handler
        // itself logs "c".
        bus.subscribe(String.class, handler);
        bus.publish(new Event<>(String.class, "c"));
        assertEquals(Arrays.asList("second executor", "c"), log);
    }
}
