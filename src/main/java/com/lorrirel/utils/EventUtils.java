package com.lorrirel.utils;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility methods for simplifying event implementations.
 * Base classes for your Events. Also comes with an interface for subscribers / a helper framework if you want children to be automatically
 * subscribed to events.
 */
public class EventUtils {

  //Post & Subscribe Interface
  ///////////////////////////////////////////////////////////////////////////////////////////////////

  public static void post(SenderEvent<?> event) {
    // Always posts to the process-wide default bus, the same one that register and unregister use.
    EventBus.getDefault().post(event);
  }

  public static void register(Object subscriber) {
    // EventBusException is swallowed, so registering an object the bus rejects is a silent no-op.
    try {
      EventBus.getDefault().register(subscriber);
    } catch (EventBusException ignored) {
    }
  }

  public static void unregister(Object subscriber) {
    EventBus.getDefault().unregister(subscriber);
  }


  //Extend this if you want your Event-Container to provide a sender
  ///////////////////////////////////////////////////////////////////////////////////////////////////

  public static class SenderEvent<T> {
    public final T sender;

    public SenderEvent(T sender) {
      this.sender = sender;
    }

    public boolean isSender(T instance) {
      // Identity comparison, not equals.
      return sender == instance;
    }
  }


  // Interface and controller for implementing a nested Event Container Structure
  ///////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Must be implemented by all classes who handle Events.
   */
  public interface EventSubscriber {
    /**
     * Called when this instance of the EventSubscriber is about to listen to Events.
     */
    void onRegister(EventSubscriber by);

    /**
     * Called when this instance of the EventSubscriber is about to unregister listening to Events.
     * same as onRegister.
     */
    void onUnregister(EventSubscriber by);

    EventController getEventController();
  }

  public interface EventLinker {
    void setEventSubscriber(EventSubscriber eventSubscriber);
  }

  /**
   * Propagates listening state down a tree of subscribers. Starting registers the owner and then
   * starts every child. Stopping unregisters the owner and stops every child it had started.
   */
  public static class EventController {
    final Set<EventSubscriber> subscribedChildren = new HashSet<EventSubscriber>();

    private boolean subscribed = false;
    final Object subscriber;
    Set<EventSubscriber> allChildren;

    public EventController(EventSubscriber subscriber, Collection<? extends EventSubscriber> children) {
      this.subscriber = subscriber;
      this.allChildren = children != null ? new HashSet<EventSubscriber>(children) : new HashSet<EventSubscriber>();
    }

    public EventController(EventSubscriber subscriber) {
      this(subscriber, null);
    }

    /**
     * START Listening to Events for this instance and its children.
     */
    public void startListeningToEvents() {
      // The flag makes repeated start or stop calls no-ops, which also ends recursion when one
      // subscriber is reached through several parents.
      if (!subscribed) {
        subscribed = true;
        register(subscriber);
        updateChildren();
      }
    }

    public void stopListeningToEvents() {
      if (subscribed) {
        subscribed = false;
        unregister(subscriber);
        updateChildren();
      }
    }

    /**
     * Replaces all children Subscribers.
     */
    public void setChildrenSubscribers(Collection<? extends EventSubscriber> children) {
      this.allChildren = children != null ? new HashSet<EventSubscriber>(children) : new HashSet<EventSubscriber>();
      List<EventSubscriber> removed = new ArrayList<EventSubscriber>(subscribedChildren);
      removed.removeAll(allChildren);
      subscribedChildren.removeAll(removed);
      for (EventSubscriber child : removed) {
        child.getEventController().stopListeningToEvents();
      }
      updateChildren();
    }

    /**
     * Adds a single child subscriber.
     */
    public void addChildSubscriber(EventSubscriber child) {
      // A child added while stopped is only stored, and it is started on the next
      // startListeningToEvents.
      allChildren.add(child);
      updateChildren();
    }

    /**
     * Also removes Event Subscription.
     */
    public void removeChildSubscriber(EventSubscriber child) {
      allChildren.remove(child);
      // Only a child that this controller started is stopped here.
      if (subscribedChildren.contains(child)) {
        subscribedChildren.remove(child);
        child.getEventController().stopListeningToEvents();
      }
    }

    private void updateChildren() {
      if (!subscribed) {
        // Copy and clear first, so the set is already empty while the children are being stopped.
        List<EventSubscriber> oldSubscribers = new ArrayList<EventSubscriber>(subscribedChildren);
        subscribedChildren.clear();
        for (EventSubscriber child : oldSubscribers) {
          child.getEventController().stopListeningToEvents();
        }

      } else {
        //Add all missing subscribers
        Set<EventSubscriber> added = new HashSet<EventSubscriber>(allChildren);
        added.removeAll(subscribedChildren);
        subscribedChildren.addAll(added);
        for (EventSubscriber child : added) {
          child.getEventController().startListeningToEvents();
        }
      }
    }

    public boolean isListeningToEvents() {
      return subscribed;
    }
  }
}
