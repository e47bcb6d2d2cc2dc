package com.valmenex.terminal.events;

/**
 * Posted on the event bus when autocomplete is switched on or off.
 */
public class AutocompleteStateChangedEvent {

    public AutocompleteStateChangedEvent() {
    }
}
