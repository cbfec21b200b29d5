package com.belrito.voipclient;

/**
 * Common type of every event handler that can be registered on an IVoIPDelegate. A handler
 * receives the events of each IVoIPDelegate handler interface it implements.
 */
public interface IBaseHandler {
}
