package com.evdenor.manager.iam;

/**
 * Parent of the in-app message actions: an event action from the feed or a push, and the message
 * action it is shown as.
 */
public abstract class EvdeNorAction {
}
