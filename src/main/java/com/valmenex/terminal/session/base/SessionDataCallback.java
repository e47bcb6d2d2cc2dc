/*
 * Empty base type for the data counter callback passed to transport connect.
 */
package com.valmenex.terminal.session.base;

public abstract class SessionDataCallback {
}
