/*
 * Marker type that extends FunctionBase and declares no methods of its own.
 */
package app.callback;

import functions.FunctionBase;

public interface Listener extends FunctionBase {
}
