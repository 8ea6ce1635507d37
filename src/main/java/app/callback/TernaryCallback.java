/*
 * FunctionBase subtype whose invoke takes source, target and error objects, returning an Object.
 */
package app.callback;

import functions.FunctionBase;

public interface TernaryCallback extends FunctionBase {

    public Object invoke(Object source, Object target, Object error);
}
