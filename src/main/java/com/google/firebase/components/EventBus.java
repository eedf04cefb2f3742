/*
 * Routes each published event to the handlers subscribed for the exact class the event reports,
 * running each handler on the executor it subscribed with. Until enablePublishingAndFlushPending()
 * runs, publish only queues events. That call detaches the queue and replays it through publish,
 * which from then on delivers directly. Registration and the queue share the object's lock, while
 * delivery loops over a handler set outside it, so handlers can subscribe or unsubscribe while an
 * event is being delivered.
 */
package com.google.firebase.components;

import androidx.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Holds events until enablePublishingAndFlushPending() runs, then sends each one to the handlers for its exact type, on each
 * handler's own executor.
 */
class EventBus implements Publisher, Subscriber {
  /**
   * Keyed by event type; each value maps a handler to the executor it runs on. The outer HashMap
   * is read and changed only under the lock. The inner maps are concurrent, so their entries can
   * still be iterated after the lock is released.
   */
  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap;

  // Events published before enablePublishingAndFlushPending() runs are queued here; null once they have been delivered.
  @GuardedBy("this")
  private Queue<Event<?>> pendingEvents;

  private final Executor defaultExecutor;

  /**
   * pendingEvents starts non-null, so every event published from construction until enablement is
   * queued.
   */
  EventBus(Executor executor) {
    handlerMap = new HashMap<>();
    pendingEvents = new ArrayDeque<>();
    this.defaultExecutor = executor;
  }

  /**
   * Returns the live entry set. ConcurrentHashMap iteration is weakly consistent, so publish can
   * loop over it outside the lock while handlers change.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
    // Lookup is by exact class: a handler subscribed for String gets no event whose type is
    // CharSequence, as EventBusTest shows.
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlerMap.get(event.getType());
    if (handlers == null) {
      return Collections.emptySet();
    }
    return handlers.entrySet();
  }

  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    // Shares the lock with enablePublishingAndFlushPending(), so an event cannot be queued after the queue has been taken.
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }
    // Each entry goes to its own executor. With an inline executor the handler runs before publish
    // returns; with a pooled one, publish may return first.
    for (Map.Entry<EventHandler<Object>, Executor> entry : getHandlers(event)) {
      entry.getValue().execute(() -> ((EventHandler) entry.getKey()).handle(event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> cls, EventHandler<? super T> handler) {
    subscribe(cls, defaultExecutor, handler);
  }

  @Override
  public synchronized <T> void subscribe(Class<T> cls, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(cls);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);
    if (!this.handlerMap.containsKey(cls)) {
      this.handlerMap.put(cls, new ConcurrentHashMap<>());
    }
    // Subscribing a handler again replaces its executor.
    this.handlerMap.get(cls).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> cls, EventHandler<? super T> eventHandler) {
    Preconditions.checkNotNull(cls);
    Preconditions.checkNotNull(eventHandler);
    if (!this.handlerMap.containsKey(cls)) {
      return;
    }
    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = this.handlerMap.get(cls);
    // Removing a handler that is not present changes nothing.
    handlers.remove(eventHandler);
    // Empty sets are dropped, so the map holds only types with at least one handler.
    if (handlers.isEmpty()) {
      this.handlerMap.remove(cls);
    }
  }

  // Delivers the queued events; later events are published directly.
  final void enablePublishingAndFlushPending() {
    Queue<Event<?>> queue = null;
    // The queue is detached under the lock but replayed outside it. Events published meanwhile may
    // arrive before the queued ones.
    synchronized (this) {
      // A second call finds the field already null and replays nothing.
      if (this.pendingEvents != null) {
        queue = this.pendingEvents;
        this.pendingEvents = null;
      }
    }
    if (queue != null) {
      for (Event event : queue) {
        // pendingEvents is now null, so publish delivers these events instead of queueing them
        // again.
        publish(event);
      }
    }
  }
}
