/*
 * Checks the ordering of lifecycle states and which event leads up or down from each, using only
 * State and Event's static helpers.
 */
package androidx.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle.Event;
import androidx.lifecycle.Lifecycle.State;
import org.junit.Test;

public class LifecycleTest {
  @Test
  public void statesAreOrderedFromDestroyedToResumed() {
    assertTrue(State.STARTED.isAtLeast(State.CREATED));
    assertTrue(State.STARTED.isAtLeast(State.STARTED));
    assertFalse(State.CREATED.isAtLeast(State.STARTED));
    assertFalse(State.DESTROYED.isAtLeast(State.INITIALIZED));
  }

  @Test
  public void eventsLeadBetweenNeighbouringStates() {
    for (State state : State.values()) {
      Event up = Event.upFrom(state);
      if (up != null) {
        // Going up moves exactly one state forward, and upTo of that target returns the same
        // event.
        assertEquals(State.values()[state.ordinal() + 1], up.getTargetState());
        assertEquals(up, Event.upTo(up.getTargetState()));
      }
      Event down = Event.downFrom(state);
      // ON_DESTROY is left out because it goes from CREATED straight to DESTROYED, skipping
      // INITIALIZED; the assertion after the loop covers it.
      if (down != null && down != Event.ON_DESTROY) {
        assertEquals(State.values()[state.ordinal() - 1], down.getTargetState());
      }
    }
    assertEquals(Event.ON_PAUSE, Event.downFrom(State.RESUMED));
    assertEquals(State.DESTROYED, Event.downFrom(State.CREATED).getTargetState());
    assertNull(Event.upFrom(State.RESUMED));
    assertNull(Event.upTo(State.INITIALIZED));
    assertNull(Event.downFrom(State.INITIALIZED));
    // ON_ANY stands for every event, so it has no single target state.
    assertThrows(IllegalArgumentException.class, Event.ON_ANY::getTargetState);
  }
}
